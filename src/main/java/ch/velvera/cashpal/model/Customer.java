/*
 * JPA entity for table KUNDEN with customer number, name, address, phones, email, six generic text
 * fields, a remark and a discount. Every String getter returns "" for a null column and getRabatt
 * returns 0.0, so callers can join or format values without null checks. uid has a getter but no
 * setter: the provider assigns it on persist, and it stays 0 on a new object until then.
 */
package ch.velvera.cashpal.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "KUNDEN")
public class Customer implements Serializable {

    @Id
    @GeneratedValue
    @Column(name = "UID")
    private int uid;

    @Column(name = "KD_NR")
    private String kdNr;

    @Column(name = "NAME")
    private String name;

    @Column(name = "VORNAME")
    private String vorName;

    @Column(name = "ZUSATZ")
    private String zusatz;

    @Column(name = "STRASSE")
    private String strasse;

    @Column(name = "LAND")
    private String land;

    @Column(name = "PLZ")
    private String plz;

    @Column(name = "ORT")
    private String ort;

    @Column(name = "TEL1")
    private String tel1;

    @Column(name = "TEL2")
    private String tel2;

    @Column(name = "EMAIL")
    private String email;

    /**
     * FELD1 to FELD6 are generic text columns; this class gives them no fixed meaning and treats
     * all six the same.
     */
    @Column(name = "FELD1")
    private String feld1;

    @Column(name = "FELD2")
    private String feld2;

    @Column(name = "FELD3")
    private String feld3;

    @Column(name = "FELD4")
    private String feld4;

    @Column(name = "FELD5")
    private String feld5;

    @Column(name = "FELD6")
    private String feld6;

    /**
     * The column definition applies only when the schema is generated: the column becomes TEXT
     * with an empty-string default in the database.
     */
    @Column(name = "BEMERK", columnDefinition = "TEXT default ''")
    private String bemerk;

    /**
     * The Double wrapper lets a NULL column load; the getter maps it to 0.0, and because the
     * setter takes a primitive, null cannot be written back through it.
     */
    @Column(name = "RABATT")
    private Double rabatt;

    public int getUid() {
        return uid;
    }

    public String getKdNr() {
        if (kdNr == null) {
            return "";
        }
        return kdNr;
    }

    public void setKdNr(String kdNr) {
        this.kdNr = kdNr;
    }

    public String getName() {
        if (name == null) {
            return "";
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVorName() {
        if (vorName == null) {
            return "";
        }
        return vorName;
    }

    public void setVorName(String vorName) {
        this.vorName = vorName;
    }

    public String getZusatz() {
        if (zusatz == null) {
            return "";
        }
        return zusatz;
    }

    public void setZusatz(String zusatz) {
        this.zusatz = zusatz;
    }

    public String getStrasse() {
        if (strasse == null) {
            return "";
        }
        return strasse;
    }

    public void setStrasse(String strasse) {
        this.strasse = strasse;
    }

    public String getLand() {
        if (land == null) {
            return "";
        }
        return land;
    }

    public void setLand(String land) {
        this.land = land;
    }

    public String getPlz() {
        if (plz == null) {
            return "";
        }
        return plz;
    }

    public void setPlz(String plz) {
        this.plz = plz;
    }

    public String getTel1() {
        if (tel1 == null) {
            return "";
        }
        return tel1;
    }

    public void setTel1(String tel1) {
        this.tel1 = tel1;
    }

    public String getTel2() {
        if (tel2 == null) {
            return "";
        }
        return tel2;
    }

    public void setTel2(String tel2) {
        this.tel2 = tel2;
    }

    public String getEmail() {
        if (email == null) {
            return "";
        }
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFeld1() {
        if (feld1 == null) {
            return "";
        }
        return feld1;
    }

    public void setFeld1(String feld1) {
        this.feld1 = feld1;
    }

    public String getFeld2() {
        if (feld2 == null) {
            return "";
        }
        return feld2;
    }

    public void setFeld2(String feld2) {
        this.feld2 = feld2;
    }

    public String getFeld3() {
        if (feld3 == null) {
            return "";
        }
        return feld3;
    }

    public void setFeld3(String feld3) {
        this.feld3 = feld3;
    }

    public String getFeld4() {
        if (feld4 == null) {
            return "";
        }
        return feld4;
    }

    public void setFeld4(String feld4) {
        this.feld4 = feld4;
    }

    public String getFeld5() {
        if (feld5 == null) {
            return "";
        }
        return feld5;
    }

    public void setFeld5(String feld5) {
        this.feld5 = feld5;
    }

    public String getFeld6() {
        if (feld6 == null) {
            return "";
        }
        return feld6;
    }

    public void setFeld6(String feld6) {
        this.feld6 = feld6;
    }

    public String getBemerk() {
        if (bemerk == null) {
            return "";
        }
        return bemerk;
    }

    public void setBemerk(String bemerk) {
        this.bemerk = bemerk;
    }

    public double getRabatt() {
        if (rabatt == null) {
            return 0.0;
        }
        return rabatt;
    }

    public void setRabatt(double rabatt) {
        this.rabatt = rabatt;
    }

    /**
     * Follows the same rule as the other string getters: a NULL ORT gives "".
     */
    public String getOrt() {
        if (ort == null) {
            return "";
        }
        return ort;
    }

    public void setOrt(String ort) {
        this.ort = ort;
    }

}
