/*
 * Getter and setter contract for cash-flow rows, one pair per persisted column, implemented here
 * by CashFlowArch so callers can handle rows without knowing the concrete entity. The interface
 * defines no defaults or checks; whether null is substituted is up to each implementation.
 */
package ch.velvera.cashpal.model;

import java.sql.Timestamp;

public interface ICashFlow {

    public int getAccId();

    public String getAccName();

    public double getAmount();

    public String getCurrency();

    public int getUid();

    public Timestamp getOpenTs();

    public int getUserId();

    public String getUserName();

    public int getRgNr();

    public Timestamp getStoTs();

    public int getStoUserId();

    public String getStoUserName();

    public String getZahlWeg();

    public String getZwId();

    /**
     * The lowercase z in getzBonId and setzBonId must be matched exactly by each implementation.
     */
    public int getzBonId();

    public void setAccId(int accId);

    public void setAccName(String accName);

    public void setAmount(double amount);

    public void setCurrency(String currency);

    public void setUid(int id);

    /**
     * Sets OPEN_TS.
     */
    public void setOpenTs(Timestamp openTs);

    public void setUserId(int userId);

    public void setUserName(String userName);

    public void setRgNr(int rgNr);

    public void setStoTs(Timestamp stoTs);

    public void setStoUserId(int stoUserId);

    public void setStoUserName(String stoUserName);

    public void setZahlWeg(String zahlWeg);

    public void setZwId(String zwId);

    public void setzBonId(int zBonId);

}
