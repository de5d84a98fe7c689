/*
 * JPA entity for one live order line in table ORDER_ITEM, indexed on RG_NR, with a generated key.
 * The private reCalc keeps the price fields consistent: the setters for qty, ePreis, rounding,
 * vatSatz and the discount each recompute tPreis, nettoPreis and vatAmount, while all other
 * setters just store. The no-arg constructor only stamps the current time and runs no calculation,
 * so the derived fields keep their defaults until a price setter runs. The full constructor
 * computes them, and the copy constructor takes them over from the source.
 */
package ch.velvera.cashpal.model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(name = "ORDER_ITEM", indexes = {
@Index(name = "OI_IDX1", columnList = "RG_NR") })
public class OrderItem implements IOrderItem, Serializable {
	
	// Assigned by the persistence provider on insert; setSeq can also overwrite it.
	@Id
	@GeneratedValue
	@Column(name = "uid")
	private int uid;
	
	@Column(name = "ORDER_ID")
	private int orderId;
	
	// Defaults to 0.0, as does ePreis, so reCalc can unbox both even when only one of them has
	// been set.
	@Column(name = "QTY")
	private Double qty = 0.0;
	
	@Column(name = "FIX_PRICE")
	private boolean fixPrice;
	
	@Column(name = "BOOKED")
	private boolean booked = false;
	
	@Column(name = "ART_NR")
	private int artNr;
	
	@Column(name = "ART_NR_EXT")
	private String artNrExt;
	
	@Column(name = "ART_TEXT")
	private String artText;
	
	@Column(name = "E_PREIS")
	private Double ePreis = 0.0;
	
	@Column(name = "ART_TYPE")
	private String artType;
	
	// Non-null default because reCalc unboxes it in an if; setting null makes the next
	// recalculation throw NullPointerException.
	@Column(name = "ROUNDING")
	private Boolean rounding = false;
	
	@Column(name = "T_PREIS")
	private Double tPreis = 0.0;
	
	// Absolute discount amount; the column default gives 0.0 for rows inserted without it.
	@Column(name = "RABATT", columnDefinition="double default 0.0")
	private double rabatt;
	
	@Column(name = "NETTO_PREIS", columnDefinition="double default 0.0")
	private double nettoPreis;
	
	@Column(name = "TS")
	private Timestamp timeStamp;
	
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
	private int vatNr = 0;
	
	@Column(name = "VAT_PCT")
	private Double vatSatz = 0.0;

	// No initializer: stays null until reCalc runs, for example after the no-arg constructor.
	@Column(name = "VAT_SUM")
	private Double vatAmount;
	
	@Column(name = "RG_NR")
	private int rgNr = 0;
	
	@Column(name = "STO_TS")
	private Timestamp stoTs;
	
	@Column(name = "STO_TYPE")
	private String stoType;
	
	@Column(name = "STO_USER_ID")
	private int stoUserId;
	
	@Column(name = "STO_USER_NAME")
	private String stoUserName;
	
	@Column(name = "ZBON_ID")
	private int zBonId  = 0;
	
	@Column(name ="WG_ID")
	private int wgId;
	
	@Column(name ="WG_NAME")
	private String wgName;
	
	@Column(name ="ACC_ID")
	private int accId;
	
	@Column(name ="ACC_NAME")
	private String accName;
	
	// Stamps the creation time; no price calculation runs here.
	public OrderItem(){
		this.timeStamp = new Timestamp(new Date().getTime());
	}
	
	// Field-by-field copy that includes uid and the derived tPreis, nettoPreis and vatAmount, so
	// no reCalc is needed. Object fields such as the Timestamps are shared by reference.
	public OrderItem(OrderItem srcItem){
		this.uid = srcItem.uid;
		this.orderId = srcItem.getOrderId();
		this.qty = srcItem.qty;
		this.fixPrice = srcItem.fixPrice;
		this.booked = srcItem.booked;
		this.artNr = srcItem.artNr;
		this.artNrExt = srcItem.artNrExt;
		this.artText = srcItem.artText;
		this.ePreis = srcItem.ePreis;
		this.artType = srcItem.artType;
		this.rounding = srcItem.rounding;
		this.tPreis = srcItem.tPreis;
		this.timeStamp = srcItem.timeStamp;
		this.tisch = srcItem.tisch;
		this.stationId = srcItem.stationId;
		this.userId = srcItem.userId;
		this.userName = srcItem.userName;
		this.printerIndex = srcItem.printerIndex;
		this.vatNr = srcItem.vatNr;
		this.vatSatz = srcItem.vatSatz;
		this.vatAmount = srcItem.vatAmount;
		this.rgNr = srcItem.rgNr;
		this.stoTs = srcItem.stoTs;
		this.stoType = srcItem.stoType;
		this.stoUserId = srcItem.stoUserId;
		this.stoUserName = srcItem.stoUserName;
		this.zBonId = srcItem.zBonId;
		this.wgId = srcItem.wgId;
		this.wgName = srcItem.wgName;
		this.accId = srcItem.accId;
		this.accName = srcItem.accName;
		this.rabatt = srcItem.rabatt;
		this.nettoPreis = srcItem.nettoPreis;
	}
	
	// qty, ePreis, rounding and vatSatz must be non-null, or unboxing in reCalc throws
	// NullPointerException; tPreis is derived, not passed in.
	public OrderItem(int orderId, Double qty, boolean fixPrice, int artNr, String artNrExt, String artText, Double ePreis,
			String artType, Boolean rounding, String tisch,String stationId, int userId, String userName, int printerIndex,
			int vatNr,Double vatSatz, int wgId, String wgName, int accId, String accName) {
		this.orderId = orderId;
		this.qty = qty;
		this.fixPrice = fixPrice;
		this.artNr = artNr;
		this.artNrExt = artNrExt;
		this.artText = artText;
		this.ePreis = ePreis;
		this.artType = artType;
		this.rounding = rounding;
		this.tPreis = tPreis;
		this.timeStamp = new Timestamp(new Date().getTime());
		this.tisch = tisch;
		this.stationId = stationId;
		this.userId = userId;
		this.userName = userName;
		this.printerIndex = printerIndex;
		this.vatNr = vatNr;
		this.vatSatz = vatSatz;
		this.wgId = wgId;
		this.wgName = wgName;
		this.accId = accId;
		this.accName = accName;
		tPreis = qty * ePreis;
		// reCalc replaces the product just computed with the rounded price and fills nettoPreis
		// and vatAmount; rabatt is still 0 at this point.
		reCalc();
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public Double getQty() {
		return qty;
	}

	// Recalculates at once, and an absolute discount set earlier stays an amount: a 0.70 discount
	// remains 0.70 when qty doubles.
	public void setQty(Double qty) {
		this.qty = qty;
		reCalc();
	}

	public boolean isFixPrice() {
		return fixPrice;
	}

	public void setFixPrice(boolean fixPrice) {
		this.fixPrice = fixPrice;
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
		this.reCalc();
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
		reCalc();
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
		this.reCalc();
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

	public String getStoType() {
		return stoType;
	}

	public void setStoType(String stoType) {
		this.stoType = stoType;
	}
	
	public boolean isBooked() {
		return booked;
	}

	public void setBooked(boolean booked) {
		this.booked = booked;
	}

	public int getUid() {
		return uid;
	}
	
	// Overwrites the generated key directly.
	public void setSeq(int seq){
		this.uid = seq;
	}
	
	public int getVatNr() {
		return vatNr;
	}

	public void setVatNr(int vatNr) {
		this.vatNr = vatNr;
	}
	
	// Worked example: ePreis 2.37 and qty 3 give 7.11. With rounding, 7.11*20 = 142.2 rounds to
	// 142, so tPreis is 7.10; without rounding it stays 7.11. With rabatt 0, nettoPreis is 7.10,
	// and at vatSatz 8.1 the VAT contained in it is 7.10/108.1*8.1 = 0.532, stored as 0.53.
	private void reCalc(){
		tPreis = ePreis * qty;
		if (rounding){
			tPreis = (double)Math.round(tPreis*20)/20;							//Auf 5-er Schweizer Rappen runden
		}else{
			tPreis = (double)Math.round(tPreis*100)/100;	
		}
		// The discount is taken off after the price is rounded, and the net is rounded to cents,
		// not to 0.05, even when rounding is on.
		nettoPreis = tPreis - rabatt;
		nettoPreis = (double)Math.round(nettoPreis*100)/100;
		// Treats nettoPreis as an amount that already includes vatSatz percent of tax and extracts
		// that tax part, rounded to cents.
		vatAmount = (double)Math.round((nettoPreis / (100.0d + vatSatz)) * vatSatz * 100)/100;
	}

	public double getRabatt() {
		return rabatt;
	}
	//should alway be set as the absolute amount
	public void setRabatt(double rabattAbs) {
		this.rabatt = rabattAbs;
		reCalc();
	}

	public double getNettoPreis() {
		return nettoPreis;
	}
	
	// Turns a percentage of the current tPreis into an absolute rabatt, rounded the same way as
	// tPreis. For example, 10 on 7.10 gives 0.71, which becomes 0.70 with rounding on; reCalc then
	// yields nettoPreis 6.40. The percentage itself is not stored, so later qty or price changes
	// keep the amount, not the percentage.
	public void setRabattPct(double rabatt) {
		this.rabatt = (tPreis / 100) * rabatt;
		if (rounding){
			this.rabatt = (double)Math.round(this.rabatt*20)/20;	
		}else{
			this.rabatt = (double)Math.round(this.rabatt*100)/100;	
		}
		reCalc();
	}	
}
