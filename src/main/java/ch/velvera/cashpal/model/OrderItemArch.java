/*
 * JPA entity for archived order lines in table ORDER_ITEM_ARCH, mirroring OrderItem's columns and
 * indexed on both RG_NR and ZBON_ID. Unlike OrderItem it is a plain holder: no setter recomputes
 * anything. tPreis and vatAmount have no setter, so they only hold what the persistence provider
 * loads or what the fields held when stored. Fields have no initializers, so the Double fields
 * stay null until set, and only the implicit no-arg constructor exists, which stamps no time.
 */
package ch.velvera.cashpal.model;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(name = "ORDER_ITEM_ARCH", indexes = {
		@Index(name = "OIA_IDX1", columnList = "RG_NR"),
		@Index(name = "OIA_IDX2", columnList = "ZBON_ID")	} )
public class OrderItemArch implements IOrderItem, Serializable {
	
	// No @GeneratedValue, so the provider does not generate the key; the value in the field when
	// the entity is persisted is used.
	@Id
	@Column(name = "UID")
	private int uid;
	
	@Column(name = "ORDER_ID")
	private int orderId;
	
	@Column(name = "QTY")
	private Double qty;
	
	@Column(name = "FIX_PRICE")
	private boolean fixPrice;
	
	@Column(name = "BOOKED")
	private boolean booked;
	
	@Column(name = "ART_NR")
	private int artNr;
	
	@Column(name = "ART_NR_EXT")
	private String artNrExt;
	
	@Column(name = "ART_TEXT")
	private String artText;
	
	@Column(name = "E_PREIS")
	private Double ePreis;
	
	@Column(name = "ART_TYPE")
	private String artType;
	
	// Only stored; it triggers no rounding in this class.
	@Column(name = "ROUNDING")
	private Boolean rounding;
	
	// No setter and no calculation fill it; it changes only through persistence.
	@Column(name = "T_PREIS")
	private Double tPreis;
	
	@Column(name = "RABATT", columnDefinition="double default 0.0")
	private double rabatt;
	
	@Column(name = "NETTO_PREIS", columnDefinition="double default 0.0")
	private double nettoPreis;
	
	@Column(name = "TS")
	private Timestamp timeStamp;
	
	@Column(name = "STO_TS")
	private Timestamp stoTs;
	
	@Column(name = "TISCH")
	private String tisch;
		
	@Column(name = "STATION_ID")
	private String stationId;
	
	@Column(name = "USER_ID")
	private int userId;
	
	@Column(name = "USER_NAME")
	private String userName;
	
	@Column(name = "PRINTER")
	private int printerIndex;
	
	@Column(name = "VAT_NR")
	private int vatNr;
	
	@Column(name = "VAT_PCT")
	private Double vatSatz;

	@Column(name = "VAT_SUM")
	private Double vatAmount;
	
	@Column(name = "RG_NR")
	private int rgNr;
	
	@Column(name = "STO_TYPE")
	private String stoType;
	
	@Column(name = "STO_USER_ID")
	private int stoUserId;
	
	@Column(name = "STO_USER_NAME")
	private String stoUserName;
	
	@Column(name = "ZBON_ID")
	private int zBonId;
	
	@Column(name = "WG_ID")
	private int wgId;
	
	@Column(name ="WG_NAME")
	private String wgName;
	
	@Column(name ="ACC_ID")
	private int accId;
	
	@Column(name ="ACC_NAME")
	private String accName;
	
	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public Double getQty() {
		return qty;
	}

	// Stores only; unlike OrderItem.setQty, no derived price is recomputed.
	public void setQty(Double qty) {
		this.qty = qty;
	}

	public boolean isFixPrice() {
		return fixPrice;
	}

	public void setFixPrice(boolean fixPrice) {
		this.fixPrice = fixPrice;
	}

	public boolean isBooked() {
		return booked;
	}

	public void setBooked(boolean isBooked) {
		this.booked = isBooked;
	}

	public int getArtNr() {
		return artNr;
	}

	public void setArtNr(int artNr) {
		this.artNr = artNr;
	}
	
	public String getArtNrExt() {
		return artNrExt;
	}

	public void setArtNrExt(String artNr) {
		this.artNrExt = artNr;
	}

	public String getArtText() {
		return artText;
	}

	public void setArtText(String artText) {
		this.artText = artText;
	}

	public Double getEPreis() {
		return ePreis;
	}

	public void setEPreis(Double ePreis) {
		this.ePreis = ePreis;
	}

	public String getArtType() {
		return artType;
	}

	public void setArtType(String artType) {
		this.artType = artType;
	}

	public Boolean getRounding() {
		return rounding;
	}

	public void setRounding(Boolean rounding) {
		this.rounding = rounding;
	}

	public Double getTPreis() {
		return tPreis;
	}

	public Timestamp getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Timestamp timeStamp) {
		this.timeStamp = timeStamp;
	}

	public Timestamp getStoTs() {
		return stoTs;
	}

	public void setStoTs(Timestamp stoTs) {
		this.stoTs = stoTs;
	}

	public String getTisch() {
		return tisch;
	}

	public void setTisch(String tisch) {
		this.tisch = tisch;
	}

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String station) {
		this.stationId = station;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userid) {
		this.userId = userid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String user) {
		this.userName = user;
	}

	public int getPrinterIndex() {
		return printerIndex;
	}

	public void setPrinterIndex(int index) {
		this.printerIndex = index;
	}

	public Double getVatSatz() {
		return vatSatz;
	}

	public void setVatSatz(Double vatSatz) {
		this.vatSatz = vatSatz;
	}

	public Double getVatAmount() {
		return vatAmount;
	}

	public int getRgNr() {
		return rgNr;
	}

	public void setRgNr(int rgNr) {
		this.rgNr = rgNr;
	}

	public String getStoType() {
		return stoType;
	}

	public void setStoType(String stoType) {
		this.stoType = stoType;
	}

	public int getStoUserId() {
		return stoUserId;
	}

	public void setStoUserId(int stoUserId) {
		this.stoUserId = stoUserId;
	}

	public String getStoUserName() {
		return stoUserName;
	}

	public void setStoUserName(String stoUserName) {
		this.stoUserName = stoUserName;
	}

	public int getzBonId() {
		return zBonId;
	}

	public void setzBonId(int zBonId) {
		this.zBonId = zBonId;
	}

	public int getWgId() {
		return wgId;
	}

	public void setWgId(int wgId) {
		this.wgId = wgId;
	}

	public String getWgName() {
		return wgName;
	}

	public void setWgName(String wgName) {
		this.wgName = wgName;
	}

	public int getAccId() {
		return accId;
	}

	public void setAccId(int accId) {
		this.accId = accId;
	}

	public String getAccName() {
		return accName;
	}

	public void setAccName(String accName) {
		this.accName = accName;
	}

	public int getUid() {
		return uid;
	}
	
	public int getVatNr() {
		return vatNr;
	}

	public void setVatNr(int vatNr) {
		this.vatNr = vatNr;
	}

	public double getRabatt() {
		return rabatt;
	}
	//should alway be set as the absolute amount
	public void setRabatt(double rabattAbs) {
		// Stores as given; nettoPreis is not adjusted and has to be set separately through
		// setNettoPreis if it should change.
		this.rabatt = rabattAbs;
	}

	public double getNettoPreis() {
		return nettoPreis;
	}

	// nettoPreis is set directly here instead of being derived from tPreis and rabatt as in
	// OrderItem.
	public void setNettoPreis(double preis) {
		this.nettoPreis = preis;
	}


}
