/*
 * JPA entity for table ARTIKEL, one row per sale item with prices, barcodes, button text and
 * order, tax indexes, printer index and colours. JPA uses the empty constructor; the String
 * constructor builds an item from one pipe-separated record, fills a subset of columns and sets
 * display defaults for the rest. String getters return "" for a null column, and the colour,
 * active and visible getters substitute fixed defaults, so none of these getters return null.
 */
package ch.velvera.cashpal.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "ARTIKEL")
public class Artikel implements Serializable {

    /**
     * The persistence provider assigns this value on persist; objects built by the String
     * constructor hold 0 until then.
     */
    @Id
    @GeneratedValue
    @Column(name = "UID")
    private int uid;

    @Column(name = "WG_ID")
    private int wgId;

    @Column(name = "EXT_ART_NR")
    private String artNr;

    @Column(name = "TEXT")
    private String artText;

    @Column(name = "BTN_TEXT")
    private String artBtnText;

    @Column(name = "BTN_SEQ")
    private int btnSeq;

    @Column(name = "PREIS")
    private double preis;

    @Column(name = "PREIS_EXT")
    private double preisExt;

    @Column(name = "BARCODE1")
    private String barcode1;

    @Column(name = "BARCODE2")
    private String barcode2;

    @Column(name = "FIX_PREIS")
    private boolean fixPreis;

    @Column(name = "BEIL_GRP")
    private int beilagenGruppe;

    @Column(name = "ART_TYPE")
    private int artType;

    @Column(name = "UST_INDEX")
    private int ustInt;

    @Column(name = "UST_INDEX_EXT")
    private int ustExt;

    @Column(name = "PRINTER")
    private int printerIndex;

    /**
     * Boolean wrappers let a NULL column load as null; isActive and isVisible turn that null into
     * a default.
     */
    @Column(name = "ACTIVE")
    private Boolean active;

    @Column(name = "VISIBLE")
    private Boolean visible;

    /**
     * Colours are stored as "r,g,b" text, for example "0,0,0" for black and "255,255,255" for
     * white.
     */
    @Column(name = "FORE_COLOR")
    private String foreColor;

    @Column(name = "BACK_COLOR")
    private String backColor;

    @Column(name = "SPARTEN_ID")
    private int accId;

    public Artikel() {
    }

    /**
     * The pattern is escaped because split takes a regular expression and a bare pipe would match
     * the empty string. Fields are read at fixed positions 0 to 3, 8, 14 and 33 to 35, so a record
     * needs at least 36 fields or an ArrayIndexOutOfBoundsException follows. Non-numeric text at
     * 0, 8 or 14 throws NumberFormatException. split also drops trailing empty fields, which
     * lowers the count.
     */
    public Artikel(String data){
        String[] fields = data.split("\\|");
        this.wgId = Integer.parseInt(fields[0]);
        this.artNr = fields[1];
        this.artText = fields[2];
        this.artBtnText = fields[3];
        this.btnSeq = 0;
        this.preis = Double.parseDouble(fields[8]);
        this.printerIndex = Integer.parseInt(fields[14]);
        this.barcode1 = fields[34];
        this.barcode2 = fields[35];
        this.fixPreis = "False".equals(fields[33]);
        // Field 62 is optional: a record with 62 or fewer fields gets group 0. trim removes
        // surrounding whitespace, such as a trailing line-end character, before the number is
        // parsed.
        if(fields.length > 62){
            this.beilagenGruppe = Integer.parseInt(fields[62].trim());
        }
        else{
            this.beilagenGruppe = 0;
        }
        // Imported items start active and visible, black on white, with account id 0.
        this.active = true;
        this.visible = true;
        this.foreColor = "0,0,0";
        this.backColor = "255,255,255";
        this.accId = 0;
    }

    public int getWgId() {
        return wgId;
    }

    public void setWgId(int wgId) {
        this.wgId = wgId;
    }

    public String getArtNr() {
        if (artNr == null) {
            return "";
        }
        return artNr;
    }

    public void setArtNr(String artNr) {
        this.artNr = artNr;
    }

    public String getArtText() {
        if (artText == null) {
            return "";
        }
        return artText;
    }

    public void setArtText(String artText) {
        this.artText = artText;
    }

    public String getArtBtnText() {
        if (artBtnText == null) {
            return "";
        }
        return artBtnText;
    }

    public void setArtBtnText(String artBtnText) {
        this.artBtnText = artBtnText;
    }

    public double getPreisExt() {
        return preisExt;
    }

    public void setPreisExt(double preisExt) {
        this.preisExt = preisExt;
    }

    public int getBtnSeq() {
        return btnSeq;
    }

    public void setBtnSeq(int btnSeq) {
        this.btnSeq = btnSeq;
    }

    public double getPreis() {
        return preis;
    }

    public void setPreis(double preis) {
        this.preis = preis;
    }

    public String getBarcode1() {
        if (barcode1 == null) {
            return "";
        }
        return barcode1;
    }

    public void setBarcode1(String barcode1) {
        this.barcode1 = barcode1;
    }

    public String getBarcode2() {
        if (barcode2 == null) {
            return "";
        }
        return barcode2;
    }

    public void setBarcode2(String barcode2) {
        this.barcode2 = barcode2;
    }

    public boolean isFixPreis() {
        return fixPreis;
    }

    public void setFixPreis(boolean fixPreis) {
        this.fixPreis = fixPreis;
    }

    public int getBeilagenGruppe() {
        return beilagenGruppe;
    }

    public void setBeilagenGruppe(int beilagenGruppe) {
        this.beilagenGruppe = beilagenGruppe;
    }

    public int getArtType() {
        return artType;
    }

    public void setArtType(int artType) {
        this.artType = artType;
    }

    public int getPrinterIndex() {
        return printerIndex;
    }

    public void setPrinterIndex(int printerIndex) {
        this.printerIndex = printerIndex;
    }

    public int getUstInt() {
        return ustInt;
    }

    public void setUstInt(int ustInt) {
        this.ustInt = ustInt;
    }

    public int getUstExt() {
        return ustExt;
    }

    public void setUstExt(int ustExt) {
        this.ustExt = ustExt;
    }

    public int getUid() {
        return uid;
    }

    /**
     * Overwrites the generated key; used for a row already persisted, this changes which row the
     * entity refers to.
     */
    public void setUid(int id) {
        this.uid = id;
    }

    /**
     * A NULL ACTIVE column counts as active.
     */
    public Boolean isActive() {
        if (active == null) {
            return true;
        }
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * A NULL VISIBLE column counts as hidden, the opposite default to isActive.
     */
    public Boolean isVisible() {
        if (visible == null) {
            return false;
        }
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public String getForeColor() {
        if (foreColor == null) {
            return "0,0,0";
        }
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getBackColor() {
        if (backColor == null) {
            return "255,255,255";
        }
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public int getAccId() {
        return accId;
    }

    public void setAccId(int accId) {
        this.accId = accId;
    }

}
