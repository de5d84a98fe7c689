/*
 * Shared contract for one order line, implemented by the live OrderItem entity and by the
 * OrderItemArch entity, so callers can read either one through a single type. It holds quantity
 * and prices, VAT rate and amount, the discount, who entered the line and where, the sto* fields,
 * and the wg and acc grouping ids.
 */
package ch.velvera.cashpal.model;

import java.sql.Timestamp;

public interface IOrderItem {

	int getOrderId();
	void setOrderId(int id);
	Double getQty();
	void setQty(Double qty);
	boolean isFixPrice();
	void setFixPrice(boolean flag);
	int getArtNr();
	void setArtNr(int artNr);
	String getArtNrExt();
	void setArtNrExt(String artNr);
	String getArtText();
	void setArtText(String text);
	Double getEPreis();
	void setEPreis(Double ePreis);
	String getArtType();
	void setArtType(String type);
	Boolean getRounding();
	void setRounding(Boolean value);
	/**
	 * Read-only here: OrderItem derives it from qty and ePreis, while OrderItemArch just returns
	 * the value it holds.
	 */
	Double getTPreis();
	Timestamp getTimeStamp();
	void setTimeStamp(Timestamp ts);
	Timestamp getStoTs();
	void setStoTs(Timestamp ts);
	String getTisch();
	void setTisch(String tisch);
	String getStationId();
	void setStationId(String station);
	int getUserId();
	void setUserId(int userid);
	String getUserName();
	void setUserName(String user);
	int getPrinterIndex();
	void setPrinterIndex(int index);
	Double getVatSatz();
	void setVatSatz(Double VatSatz);
	Double getVatAmount();
	int getRgNr();
	void setRgNr(int ID);
	/**
	 * Both implementations hold an absolute amount, not a percentage; OrderItem subtracts it from
	 * tPreis to get getNettoPreis.
	 */
	double getRabatt();
	void setRabatt(double abs);
	double getNettoPreis();
	
	int getStoUserId();
	void setStoUserId(int userid);
	String getStoUserName();
	void setStoUserName(String user);
	
	String getStoType();
	void setStoType(String stoType);
	boolean isBooked();
	void setBooked(boolean isBooked);
	
	int getzBonId();
	void setzBonId(int zBonId);
	
    int getWgId();
    void setWgId(int accId);
    String getWgName();
    void setWgName(String accName);
    
    int getAccId();
    void setAccId(int accId);
    String getAccName();
    void setAccName(String accName);
    
    /**
     * The persistence key; the interface offers no setter for it.
     */
    int getUid();
    
	int getVatNr();
	void setVatNr(int vatNr);
}
