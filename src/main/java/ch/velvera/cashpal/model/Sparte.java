/*
 * Maps one row of SPARTEN as a JPA entity with a provider-generated accId key, plus a number, a
 * name and a type column.
 */
package ch.velvera.cashpal.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "SPARTEN")
public class Sparte implements Serializable {

    @Id
    @GeneratedValue
    @Column(name = "ACC_ID")
    private int accId;

    @Column(name = "ACC_NR")
    private int accNr;
    @Column(name = "ACC_NAME")
    private String accName;
    @Column(name = "ACC_TYPE")
    private int accType;

    public Sparte() {}
    public Sparte(String data) {
    }

    public int getAccId() {
        return accId;
    }
    public void setAccId(int accId) {
        this.accId = accId;
    }

    public int getAccNr() {
        return accNr;
    }
    public void setAccNr(int accNr) {
        this.accNr = accNr;
    }

    /**
     * Returns an empty string for a null name, while toString prints null literally.
     */
    public String getAccName() {
        return accName == null ? "" : accName;
    }
    public void setAccName(String accName) {
        this.accName = accName;
    }

    /**
     * Joins number and name with a dash: accNr 3200 and accName Bar give "3200 - Bar", and a null
     * name gives "3200 - null".
     */
    @Override
    public String toString() {
        if (this.accName == null) {
            return this.accNr + " - null";
        }
        return this.accNr + " - " + this.accName;
    }

}
