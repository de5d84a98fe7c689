/*
 * Read-only view of one Rechnung record keyed by getRgNr, with its total, timestamps, sto* data,
 * user and customer. It has three VAT slots, each with rate, sum and basis, plus a basis with no
 * VAT. It also has the discount as amount and as percentage, and a main and an alternate currency
 * with their factors. No setters are declared, so implementations decide how values are filled.
 */
package ch.velvera.cashpal.model;

import java.sql.Timestamp;

public interface IRechnung {
	
	public int getRgNr();

	public double getRgSum();

	public Timestamp getRgTs();

	public String getRoom();

	public String getStationId();

	Timestamp getStoTs();
	
	public String getStoTxt();

	public int getStoUserId();

	public String getStoUserName();

	public String getTischNr();

	public double getVat1Satz();

	public double getVat1Sum();

	public double getVat2Satz();

	public double getVat2Sum();

	public double getVat3Satz();

	public double getVat3Sum();

	double getVatTotal();

	public double getRabattAbs();
	public double getRabattPct();

	public int getzBonId();

	public String getUserName();
	
	public int getUserId();

	public int getKdNr();
	
	public String getKunde();
	
	double getCurrFactor();
	
	String getCurrency();

	public String getAltCurrency();
	public double getAltCurrFactor();
	public double getAltCurrTotal();
	
	public double getNovatBasis();
	public double getVat1Basis();
	public double getVat2Basis();
	public double getVat3Basis();
	
	public String getRabattArt();
}
