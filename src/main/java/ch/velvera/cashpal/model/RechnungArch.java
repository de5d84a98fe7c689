/*
 * Maps the RECHNUNG_ARCH table with the same columns and accessors as Rechnung, and also
 * implements IRechnung. Unlike Rechnung, the key is not generated, no constructor sets rgTs, and
 * rabattArt has no initial value, so a caller must set rgNr and every wanted field before
 * persisting. An index on ZBON_ID supports lookups of all rows sharing one zBonId. Field access
 * applies here too, so loading a row fills the fields directly without calling the setters.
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
@Table(name = "RECHNUNG_ARCH",
       indexes = {@Index(name = "RGA_IDX1", columnList = "ZBON_ID")})
public class RechnungArch implements IRechnung, Serializable {

    // There is no @GeneratedValue, so rgNr must be set before persisting. If left at 0, two unset
    // rows share key 0 and the second insert fails on the primary key.
    @Id
    @Column(name = "RG_NR")
    private int rgNr;
    @Column(name = "ROOM")
    private String room;
    @Column(name = "TISCH")
    private String tischNr;
    @Column(name = "USER_NAME")
    private String userName;
    @Column(name = "USER_ID")
    private int userId;

    @Column(name = "RG_SUMME")
    private double rgSum;

    // Has no initializer, so rabattArt is null on a new instance, and getRabattArt returns it
    // unchanged. The columnDefinition default only affects schema generation.
    @Column(name = "RABATT_ART", columnDefinition = "varchar(255) default ''")
    private String rabattArt;
    @Column(name = "RABATT", columnDefinition = "double default 0.0")
    private double rabattAbs;
    @Column(name = "RABATT_PCT", columnDefinition = "double default 0.0")
    private double rabattPct;

    // These amount columns mirror Rechnung one for one, and nothing here checks that vatTotal
    // matches the three VAT sums.
    @Column(name = "VAT_TOTAL")
    private double vatTotal;

    @Column(name = "VAT1_BASIS", columnDefinition = "double default 0.0")
    private double vat1Basis;
    @Column(name = "VAT1_SUMME")
    private double vat1Sum;
    @Column(name = "VAT1_SATZ")
    private double vat1Satz;

    @Column(name = "VAT2_BASIS", columnDefinition = "double default 0.0")
    private double vat2Basis;
    @Column(name = "VAT2_SUMME")
    private double vat2Sum;
    @Column(name = "VAT2_SATZ")
    private double vat2Satz;

    @Column(name = "VAT3_BASIS", columnDefinition = "double default 0.0")
    private double vat3Basis;
    @Column(name = "VAT3_SUMME")
    private double vat3Sum;
    @Column(name = "VAT3_SATZ")
    private double vat3Satz;

    @Column(name = "NOVAT_BASIS", columnDefinition = "double default 0.0")
    private double novatBasis;

    @Column(name = "CURR")
    private String currency;
    @Column(name = "ALT_CURR")
    private String altCurrency;
    @Column(name = "ALT_CURR_TOTAL")
    private double altCurrTotal;
    @Column(name = "CURR_FACTOR")
    private double currFactor;
    @Column(name = "ALT_CURR_FACTOR")
    private double altCurrFactor;
    @Column(name = "STATION_ID")
    private String stationId;

    // No constructor fills this, so rgTs stays null until setRgTs copies a timestamp in or the
    // provider loads a row.
    @Column(name = "RG_TS")
    private Timestamp rgTs;
    @Column(name = "STO_TS")
    private Timestamp stoTs;
    @Column(name = "STO_REASON")
    private String stoTxt;
    @Column(name = "STO_USER_ID")
    private int stoUserId;
    @Column(name = "STO_USER_NAME")
    private String stoUserName;
    // This is the column behind the RGA_IDX1 index, so queries filtering on zBonId can use it.
    @Column(name = "ZBON_ID")
    private int zBonId;
    // Explicitly 0 when no customer number is copied in.
    @Column(name = "KD_NR")
    private int kdNr = 0;
    @Column(name = "KUNDE")
    private String kunde;

	// These are plain accessors. The provider bypasses them because the mapping annotations are on
	// the fields.
	public int getRgNr() {
		return rgNr;
	}
	public void setRgNr(int rgNr) {
		this.rgNr = rgNr;
	}
	public String getRoom() {
		return room;
	}
	public void setRoom(String room) {
		this.room = room;
	}
	public String getTischNr() {
		return tischNr;
	}
	public void setTischNr(String tischNr) {
		this.tischNr = tischNr;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}

	public double getRgSum() {
		return rgSum;
	}
	public void setRgSum(double rgSum) {
		this.rgSum = rgSum;
	}

    public double getVatTotal() {
        return vatTotal;
    }
    public void setVatTotal(double vat) { this.vatTotal = vat; }

	public double getVat1Sum() {
		return vat1Sum;
	}
	public void setVat1Sum(double vat1Sum) {
		this.vat1Sum = vat1Sum;
	}

	public double getVat1Satz() {
		return vat1Satz;
	}
	public void setVat1Satz(double vat1Satz) {
		this.vat1Satz = vat1Satz;
	}

	public double getVat2Sum() {
		return vat2Sum;
	}
	public void setVat2Sum(double vat2Sum) {
		this.vat2Sum = vat2Sum;
	}

	public double getVat2Satz() {
		return vat2Satz;
	}
	public void setVat2Satz(double vat2Satz) {
		this.vat2Satz = vat2Satz;
	}

	public double getVat3Sum() {
		return vat3Sum;
	}
	public void setVat3Sum(double vat3Sum) {
		this.vat3Sum = vat3Sum;
	}

	public double getVat3Satz() {
		return vat3Satz;
	}
	public void setVat3Satz(double vat3Satz) {
		this.vat3Satz = vat3Satz;
	}

	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getAltCurrency() {
		return altCurrency;
	}
	public void setAltCurrency(String altCurrency) {
		this.altCurrency = altCurrency;
	}

	public double getAltCurrTotal() {
		return altCurrTotal;
	}
	public void setAltCurrTotal(double altCurrTotal) {
		this.altCurrTotal = altCurrTotal;
	}

	public double getCurrFactor() { return currFactor; }
	public void setCurrFactor(double currFactor) { this.currFactor = currFactor; }

	public double getAltCurrFactor() { return altCurrFactor; }
	public void setAltCurrFactor(double altCurrFactor) {
		this.altCurrFactor = altCurrFactor;
	}

	public String getStationId() { return stationId; }
	public void setStationId(String stationId) { this.stationId = stationId; }

	public Timestamp getRgTs() {
		return rgTs;
	}
	public void setRgTs(Timestamp rgTs) {
		this.rgTs = rgTs;
	}

	public Timestamp getStoTs() {
		return stoTs;
	}
	public void setStoTs(Timestamp stoTs) {
		this.stoTs = stoTs;
	}

	public String getStoTxt() {
		return stoTxt;
	}
	public void setStoTxt(String stoTxt) {
		this.stoTxt = stoTxt;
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
	public void setStoUserName(String stoUserName) { this.stoUserName = stoUserName; }

	public int getzBonId() { return zBonId; }
	public void setzBonId(int zBonId) { this.zBonId = zBonId; }

    public int getKdNr() { return kdNr; }
    public void setKdNr(int kdNr) { this.kdNr = kdNr; }

    public double getRabattAbs() { return rabattAbs; }
    public void setRabattAbs(double rabattAbs) { this.rabattAbs = rabattAbs; }
    public double getRabattPct() { return rabattPct; }
    public void setRabattPct(double rabattPct) { this.rabattPct = rabattPct; }

    // Null-safe like the Rechnung version: a null KUNDE reads as an empty string.
    public String getKunde() { return kunde == null ? "" : kunde; }
    public void setKunde(String kunde) { this.kunde = kunde; }

    public double getVat1Basis() { return vat1Basis; }
    public void setVat1Basis(double vat1Basis) { this.vat1Basis = vat1Basis; }
    public double getVat2Basis() { return vat2Basis; }
    public void setVat2Basis(double vat2Basis) { this.vat2Basis = vat2Basis; }
    public double getVat3Basis() { return vat3Basis; }
    public void setVat3Basis(double vat3Basis) { this.vat3Basis = vat3Basis; }

    public double getNovatBasis() { return novatBasis; }
    public void setNovatBasis(double novatBasis) { this.novatBasis = novatBasis; }

    // Unlike getKunde, this returns the stored value unchanged, so callers get null when rabattArt
    // was never set or the column is null.
    public String getRabattArt() { return rabattArt; }
    public void setRabattArt(String rabattArt) { this.rabattArt = rabattArt; }

}
