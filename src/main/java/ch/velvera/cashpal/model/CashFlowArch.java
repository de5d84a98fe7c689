/*
 * JPA entity for table CASHFLOW_ARCH, holding archived cash-flow rows with receipt number, payment
 * way, amount, currency, user, timestamps, account and ZBON_ID. It implements ICashFlow, so code
 * written against that interface reads and writes these rows like those of any other
 * implementation. The indexes on RG_NR and ZBON_ID serve lookups by receipt number and by that id.
 * All accessors are plain field access, with no null substitution.
 */
package ch.velvera.cashpal.model;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * CashFlow Entity Archive
 */
@Entity
@Table(name = "CASHFLOW_ARCH", indexes = {
        @Index(name = "CFA_IDX1", columnList = "RG_NR"),
        @Index(name = "CFA_IDX2", columnList = "ZBON_ID")
})
public class CashFlowArch implements ICashFlow, Serializable {

    // There is no @GeneratedValue, so the caller must set uid before persisting; a uid already in
    // the table breaks the primary key.
    @Id
    private int uid;

    @Column(name = "RG_NR")
    private int rgNr;

    @Column(name = "ZW_ID")
    private String zwId;

    @Column(name = "ZAHLWEG")
    private String zahlWeg;

    @Column(name = "AMOUNT")
    private double amount;

    @Column(name = "CURRENCY")
    private String currency;

    @Column(name = "USER_NAME")
    private String userName;

    @Column(name = "USER_ID")
    private int userId;

    @Column(name = "OPEN_TS")
    private Timestamp openTs;

    @Column(name = "STO_TS")
    private Timestamp stoTs;

    @Column(name = "STO_USER_ID")
    private int stoUserId;

    @Column(name = "STO_USER_NAME")
    private String stoUserName;

    @Column(name = "ACC_ID")
    private int accId;

    @Column(name = "ACC_NAME")
    private String accName;

    // The accessors keep the lowercase z (getzBonId, setzBonId), as ICashFlow declares them.
    @Column(name = "ZBON_ID")
    private int zBonId;

    // Unlike the Artikel and Customer getters, these return stored nulls unchanged, so string and
    // timestamp values may be null.
    @Override
    public int getUid() {
        return uid;
    }

    @Override
    public void setUid(int id) {
        this.uid = id;
    }

    @Override
    public int getRgNr() {
        return rgNr;
    }

    @Override
    public void setRgNr(int rgNr) {
        this.rgNr = rgNr;
    }

    @Override
    public String getZwId() {
        return zwId;
    }

    @Override
    public void setZwId(String zwId) {
        this.zwId = zwId;
    }

    @Override
    public String getZahlWeg() {
        return zahlWeg;
    }

    @Override
    public void setZahlWeg(String zahlWeg) {
        this.zahlWeg = zahlWeg;
    }

    @Override
    public double getAmount() {
        return amount;
    }

    @Override
    public void setAmount(double amount) {
        this.amount = amount;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public int getUserId() {
        return userId;
    }

    @Override
    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public Timestamp getOpenTs() {
        return openTs;
    }

    // Same column as CashFlow.openTs.
    @Override
    public void setOpenTs(Timestamp openTs) {
        this.openTs = openTs;
    }

    @Override
    public int getzBonId() {
        return zBonId;
    }

    @Override
    public void setzBonId(int zBonId) {
        this.zBonId = zBonId;
    }

    @Override
    public Timestamp getStoTs() {
        return stoTs;
    }

    @Override
    public void setStoTs(Timestamp stoTs) {
        this.stoTs = stoTs;
    }

    @Override
    public int getStoUserId() {
        return stoUserId;
    }

    @Override
    public void setStoUserId(int stoUserId) {
        this.stoUserId = stoUserId;
    }

    @Override
    public String getStoUserName() {
        return stoUserName;
    }

    @Override
    public void setStoUserName(String stoUserName) {
        this.stoUserName = stoUserName;
    }

    @Override
    public int getAccId() {
        return accId;
    }

    @Override
    public void setAccId(int accId) {
        this.accId = accId;
    }

    @Override
    public String getAccName() {
        return accName;
    }

    @Override
    public void setAccName(String accName) {
        this.accName = accName;
    }

}
