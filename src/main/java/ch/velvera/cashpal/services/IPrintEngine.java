/*
 * Declares what a print backend provides: two job kinds, each begun by a start method taking
 * header data, fed one item per add call and finished by a print method, plus logo saving, sample
 * and report printing, and queries for activity, pending jobs, format and name.
 */
package ch.velvera.cashpal.services;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.ICashFlow;
import ch.velvera.cashpal.model.IOrderItem;
import ch.velvera.cashpal.model.IRechnung;
import ch.velvera.cashpal.model.OrderItem;
import ch.velvera.cashpal.model.Tisch;

import java.io.File;
import java.util.ArrayList;

import javafx.scene.text.TextFlow;

public interface IPrintEngine {

    void startBonJob(Tisch tisch);

    void printBonJob();

    void addBonItem(OrderItem item);

    void startBillJob(IRechnung rechnung, Boolean offn);

    void printBillJob(ArrayList<ICashFlow> flows, Boolean offn);

    void addBillItem(IOrderItem item);

    void saveLogo(File file);

    void printSampler();

    void printReport(TextFlow report);

    void setMainApp(Main mainApp);

    boolean isActive();

    boolean hasPendingJob();

    String getFormat();

    String getName();
}
