/*
 * Integer codes for dialog kinds and results; showMsgDialog gets DLG_WARN for the offline printer
 * messages, and the values are compared by number, so each code's value matters.
 */
package ch.velvera.cashpal.services;

public interface cpConst  {
public final static int DLG_OK = 1;
public final static int DLG_CANCEL = 0;
public final static int DLG_DELETE = 2;
public final static int DLG_ADD_TEXT = 3;
public final static int DLG_DISCOUNT = 4;
public final static int DLG_CHG_OUTDOOR = 5;
public final static int DLG_PAY = 6;
public final static int DLG_TABLE = 7;
public final static int DLG_WARN = 8;
public final static int DLG_INFO = 9;
public final static int DLG_PAY_BILL = 10;
public final static int DLG_PAY_NO_BILL = 11;
public final static int DLG_TIMEOUT = 11;
public final static int DLG_PAY_BILL_COPY = 13;
public final static int DLG_LIC_OK = 14;
}
