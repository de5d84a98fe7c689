/*
 * Builds the cash register's closing reports as fixed-width text in a JavaFX dialog. For the
 * day-end close it also books the open period into a new ZBon, exports it to CSV and moves it to
 * the archive tables. The caller first sets the header text and mode with setLabel and passes the
 * main application with setMainApp. It then calls setDialogStage, which picks the report by the
 * exact header text ("Personalabschluss", "Zwischenabschluss" or "Tagesabschluss") and by the
 * archiv flag. Each report body runs on a worker thread through runInBackground, reads live tables
 * through mainApp.emf or archive tables through the factory given to setLabel, fills a detached
 * TextFlow, and hands the finished nodes to tfAbr with Platform.runLater. The OK button prints
 * whatever tfAbr shows, and in the personal report a change of the user choice box reruns the
 * report for the chosen user.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.CashFlow;
import ch.velvera.cashpal.model.CashFlowArch;
import ch.velvera.cashpal.model.OrderItem;
import ch.velvera.cashpal.model.Rechnung;
import ch.velvera.cashpal.model.RechnungArch;
import ch.velvera.cashpal.model.User;
import ch.velvera.cashpal.model.ZBon;
import ch.velvera.cashpal.model.ZahlWeg;
import ch.velvera.cashpal.services.IPrintEngine;
import ch.velvera.cashpal.services.cpConst;

import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.log4j.RollingFileAppender;

/**
 * Keeps the mode chosen by setLabel in fields that the report bodies read later on the worker
 * thread. archiv picks the archive factory eml and the *Arch entities, idVon and idBis bound the
 * ZBon ids, and lblHeader's text picks the report. All of them must be set before setDialogStage,
 * because setDialogStage starts the first report at once and nothing re-reads the settings
 * afterwards.
 */
public class AbschlussController implements Initializable, Idialog
{
    @FXML
    private Label lblHeader;
    @FXML
    private Button okButton;
    @FXML
    private Button cancelButton;
    @FXML
    private TextFlow tfAbr;
    @FXML
    private ChoiceBox<User> cbUser;
    
    private Boolean running = false;
    /**
     * True only after the four-argument setLabel, and the two-argument one resets it to false. It
     * switches the personal and day reports to their archive variants and makes populateUserFilter
     * read its users from eml instead of the live database.
     */
    private Boolean archiv = false;
    /**
     * Gate for the choice-box listener. It is false while setDialogStage clears and refills
     * cbUser, so the selection changes made there start no report. It is true afterwards, so only
     * later picks by the user rerun the personal report.
     */
    private Boolean initialized = false;
    private Stage dialogStage;
    /**
     * Stays at the int default 0 unless cancel is pressed. The OK button prints the report but
     * leaves this value as it is.
     */
    private int dlgResult;
    /**
     * Inclusive ZBon id range for every archive query, through "between idVon and idBis". Equal
     * bounds mean a single ZBon, which also switches the archive headers from range wording to
     * single-ZBon wording and makes doArchivAbschluss load that ZBon's stored header data.
     */
    private int idVon;
    private int idBis;
    private Main mainApp;
    /**
     * Day.month.four-digit-year pattern. The reports pass both new Date() and Timestamp.getTime();
     * the long from getTime is boxed to Long, and DateFormat.format(Object) reads a Number as
     * epoch milliseconds, so both forms print the same way.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Hours and minutes are split by a colon but seconds by a dot, so fourteen hours, five minutes
     * and nine seconds print as 14:05.09. The eight characters fill the %-8.8s time column of the
     * header rows exactly.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm.ss");

    /**
     * Money format with grouped thousands and exactly two decimals. 1234.5 becomes 1,234.50 in a
     * locale that groups with a comma and uses a point, and 0 becomes 0.00. The grouping and
     * decimal symbols come from the default locale.
     */
    private DecimalFormat dfCurr = new DecimalFormat("###,##0.00");
    /**
     * Quantity format with at most four decimals and no trailing zeros: 3.0 prints as 3, 2.5 as
     * 2.5, and 0.33333 as 0.3333 under DecimalFormat's default HALF_EVEN rounding.
     */
    private final DecimalFormat df= new DecimalFormat("#.####");
    /**
     * Remark typed at the start of the day close. doTagesAbschluss writes it on the calling thread
     * before the worker starts, and the worker reads it for the start log line and the ZBon
     * remarks. It is not null once doTagesAbschluss has set it.
     */
    private String comment="";
    /**
     * Factory of the archive database, set only by the four-argument setLabel. The archive reports
     * and populateUserFilter in archive mode open their EntityManagers from it, while the live
     * reports use mainApp.emf.
     */
    private EntityManagerFactory eml;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {

    }

    /**
     * called when user clicks cancel
     */
    @FXML
    private void handleCancelButton(ActionEvent event)
    {
        // Records the cancel before closing, so a caller reading getDlgResult after the stage has
        // closed sees DLG_CANCEL.
        dlgResult = cpConst.DLG_CANCEL;
        dialogStage.close();
    }
    /**
     * called when user clicks ok
     */
    @FXML
    private void handleOkButton(ActionEvent event)
    {
		// Prints the nodes tfAbr holds at this moment. While a report runs, runInBackground
		// disables the whole scene, so OK can only be pressed once the finished report (or, after
		// an error, the partial one) is in tfAbr. The dialog stays open and dlgResult is not
		// touched.
		IPrintEngine pe = mainApp.getRgPrinter();
        pe.printReport(tfAbr);
    }
	    /**
     * returns the result from the dialog
     * 
     * @return dlgResult
     */
    @Override
    public int getDlgResult()
    {
        // handleCancelButton is the only method in this class that assigns dlgResult; otherwise
        // the int default 0 comes back.
        return dlgResult;
    }
	/**
     * sets the dialog stage
     * 
     * @param dialogStage
     *            the stage
     */
	@Override
    public void setDialogStage(Stage dialogStage)
    {
		// Entry point that starts a report, so setMainApp and setLabel must have run first:
		// mainApp, lblHeader's text, archiv, idVon, idBis and eml are all read from here on. The
		// bold placeholder text stays in tfAbr until the worker hands over the finished report on
		// the FX thread.
		this.dialogStage = dialogStage;
        String label = "Daten werden aufbereitet ...";
        this.tfAbr.getChildren().clear();
        Text txt = new Text(label);
        txt.setFill(Color.BLACK);
        txt.setFont(Font.font("Courier New", FontWeight.BOLD, 24));
        this.tfAbr.getChildren().add(txt);
        // Cleared before cbUser's items are cleared, so a listener added by an earlier
        // populateUserFilter sees initialized false while the list empties and starts no report.
        this.initialized = false;
        this.cbUser.getItems().clear();
		// Personalabschluss
        if (lblHeader.getText().equals("Personalabschluss"))
        {
            // Admins and managers may pick among the listed users; anyone else gets a list holding
            // only themselves, already selected.
            if(mainApp.isAdmin.getValue() || mainApp.isManager.getValue())
            {
                this.populateUserFilter();
            }
            else
            {
                // This branch attaches no listener, so for a normal user the choice box only shows
                // whom the report is for.
                cbUser.getItems().add(mainApp.currentUser);
                cbUser.getSelectionModel().select(0);
            }
            // Set only after the list is filled and the preselection made, so the preselection
            // itself does not start a second report.
            this.initialized = true;
            // The first report is built for the logged-in user, whatever entry the choice box
            // ended up showing. Archive mode runs the same report against the archive database for
            // the ZBon range.
            if(!archiv) this.doPersonalAbschluss(mainApp.currentUser.getId());
            else this.doArchPersonalAbschluss(mainApp.currentUser.getId());
        }
		// Zwischenabschluss
        if (lblHeader.getText().equals("Zwischenabschluss"))
        {
            // Intermediate report. It only reads data and has no archive variant, so archiv and
            // the id range play no part here.
            this.doZwischenAbschluss();
        }
		// Tagesabschluss
        if (lblHeader.getText().equals("Tagesabschluss"))
        {
            label = "Abschluss wird durchgeführt ...";
            // Without archiv this books the real day close; with archiv it only reports on
            // archived ZBons from idVon to idBis.
            if(!this.archiv) this.doTagesAbschluss();
            else this.doArchivAbschluss();
        }
    }
    
    public void setLabel(String txt, int id)
    {
        // The header text doubles as the report selector. setDialogStage compares it with exact
        // strings, so any other text starts no report at all.
        this.lblHeader.setText(txt);
        // Live mode. The single id is stored as both bounds, though the live reports shown here do
        // not read idVon or idBis.
        this.archiv = false;
        this.idVon = id;
        this.idBis = id;
    }
    
    public void setLabel(String txt, int idVon, int idBis, EntityManagerFactory emx)
    {
        // Archive mode. The factory must be in place before setDialogStage, because
        // populateUserFilter and the archive reports open their EntityManagers from it.
        this.eml = emx;
        this.lblHeader.setText(txt);
        this.archiv = true;
        this.idVon = idVon;
        this.idBis = idBis;
    }
    
    /**
     * used to set the main application
     * 
     * @param mainApp
     */
    @Override
    public void setMainApp(Main mainApp)
    {
        // Must be called before setDialogStage. The reports use its factory, properties, user
        // data, payment-type map, current user and print engine.
        this.mainApp = mainApp;
    }

    /**
     * Returns a LinkedHashMap whose iteration order is by value, largest first, so {A=5.0, B=12.0,
     * C=7.5} comes back in the order B, C, A. The values must be mutually Comparable.
     * Collections.sort is stable, so equal values keep the order in which the source HashMap
     * iterated them.
     */
    private static HashMap sortByValues(HashMap map)
    {
        // The entries are copied into a list because a HashMap has no order that could be sorted
        // in place.
        List list = new LinkedList(map.entrySet());
        // Custom comparator: descending by value
        Collections.sort(list, new Comparator()
        {

            @Override
            public int compare(Object o1, Object o2)
            {
                // Comparing o2 with o1, the reverse of natural order, is what makes the sort
                // descending.
                return ((Comparable) ((Map.Entry) (o2)).getValue())
                        .compareTo(((Map.Entry) (o1)).getValue());
            }
        });

        // Copy the sorted list into a LinkedHashMap to preserve the insertion order
        HashMap sortedHashMap = new LinkedHashMap();
        // Inserting in list order fixes the sorted order for later iteration. The keys come from a
        // map and are already unique, so nothing is overwritten.
        for (Iterator it = list.iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            sortedHashMap.put(entry.getKey(), entry.getValue());
        }
        return sortedHashMap;
    }
    
    /**
     * Reports everything not yet closed (zbon id 0) without changing any data. Its sections match
     * the day close, but they are built from aggregate queries, so nothing is stamped, exported or
     * moved, and it can run any number of times.
     */
    private void doZwischenAbschluss()
    {
        // The lambda runs on the worker thread from runInBackground. It works only on the detached
        // myTf, which is not part of any scene, and moves the nodes into the visible tfAbr through
        // Platform.runLater at the end.
        this.runInBackground(() -> {
            TextFlow myTf = new TextFlow();
            // One EntityManager per run, closed both at the end of the try and in the catch.
            EntityManager em = mainApp.emf.createEntityManager();
            try
            {
                String label = "";
                myTf.getChildren().clear();
                Text text1 = new Text("ZWISCHENABSCHLUSS\n");
                text1.setFill(Color.BLACK);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 24));
                myTf.getChildren().add(text1);
                Text text2 = new Text("##########################################\n\n");
                text2.setFill(Color.BLUE);
                text2.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text2);
                // Adressblock
                if(!mainApp.dbProps.getProperty("adr1", "n/a").isEmpty())
                {
                    // getProperty falls back to n/a only when the key is missing. An absent
                    // address line therefore prints n/a, while a line set to an empty string is
                    // skipped.
                    text1 = new Text(mainApp.dbProps.getProperty("adr1", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if(!mainApp.dbProps.getProperty("adr2", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr2", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if(!mainApp.dbProps.getProperty("adr3", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr3", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if(!mainApp.dbProps.getProperty("adr4", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr4", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if(!mainApp.dbProps.getProperty("adr5", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr5", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if(!mainApp.dbProps.getProperty("adr6", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr6", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                text1 = new Text("\n");
                myTf.getChildren().add(text1);
                // The widths 14, eight spaces, 10, two spaces and 8 add up to 42 characters, the
                // width of the ruler lines, so every row lines up under the monospaced Courier New
                // font.
                text1 = new Text(String.format("%1$-14.14s        %2$-10.10s  %3$-8.8s\n", "Erstellt am",
                        dateFormat.format(new Date()), timeFormat.format(new Date())));
                text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text1);
                // Erste Buchung
                Timestamp ts = (Timestamp) em.createQuery("select min (timeStamp) from OrderItem where zbon_id = 0").getSingleResult();
                // Without any open item the first booking shows n/a, and the last booking below
                // does the same.
                if (ts != null)
                {
                    text1 = new Text(String.format("%1$-14.14s        %2$-10.10s  %3$-8.8s\n",
                            "Erste Buchung",
                            dateFormat.format(ts.getTime()),
                            timeFormat.format(ts.getTime())));
                }
                else
                {
                    text1 = new Text(String.format("%1$-14.14s        %2$-10.10s  %3$-8.8s\n", "Erste Buchung", "n/a",
                            "n/a"));
                }
                text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text1);
                
                // Letzte Buchung
                ts =  (Timestamp) em.createQuery("select max (timeStamp) from OrderItem where zbon_id = 0").getSingleResult();
                if (ts != null)
                {
                    text1 = new Text(String.format("%1$-14.14s        %2$-10.10s  %3$-8.8s\n",
                            "Letzte Buchung",
                            dateFormat.format(ts.getTime()),
                            timeFormat.format(ts.getTime())));
                }
                else
                {
                    text1 = new Text(String.format("%1$-14.14s        %2$-10.10s  %3$-8.8s\n", "Letzte Buchung", "n/a",
                            "n/a"));
                }
                text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text1);
                //Rechnungsnummern
                List<Object[]> al = em.createQuery("select count(*), min(id), max(id) from Rechnung where zbon_id = 0").getResultList();
                for (Object[] o:al)
                {
                    if (o[1] == null) break;
                    // %3$8.8s right-aligns the count in eight characters, so 17 is printed after
                    // six spaces.
                    text1 = new Text(String.format("%1$-17.17s     %2$-10.10s  %3$8.8s\n", "Anzahl Rechnungen",
                            "", o[0].toString()));
                    text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                    myTf.getChildren().add(text1);
                    text1 = new Text(String.format("%1$-17.17s     %2$10.10s  %3$8.8s\n", "RG-Nummer von/bis",
                            o[1].toString(), o[2].toString()));
                    text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                    myTf.getChildren().add(text1);
                }
                text1 = new Text("\n");
                myTf.getChildren().add(text1);
                // stationid comes from the local properties and falls back to K10. %28.28s
                // right-aligns it and cuts it to 28 characters.
                label = String.format("%1$-14.14s%2$28.28s\n", "Station-ID", mainApp.props.getProperty("stationid", "K10"));
                text1 = new Text(label);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Names whoever runs the report.
                label = String.format("%1$-14.14s%2$28.28s\n", "Erstellt von", mainApp.currentUser.getUserName());
                text1 = new Text(label);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Umsatz
                text1 = new Text("\n");
                myTf.getChildren().add(text1);
                text1 = new Text("UMSATZ\n------------------------------------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Only invoices without a cancel timestamp count as sales. Grouping by userName
                // gives one line per user name with its invoice count and sum.
                al = em.createQuery("select userName, count(*), sum(rgSum) from Rechnung where stoTs is null and zbon_id = 0 group by userName").getResultList();
                for (Object[] o:al)
                {
                    // 24 + 1 + 5 + 1 + 11 = 42 characters. A name longer than 24 characters is cut
                    // by the precision in %-24.24s.
                    text1 = new Text(String.format("%1$-24.24s %2$5.5s %3$11.11s\n", o[0].toString(),
                            o[1].toString(), dfCurr.format(o[2])));
                    text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                    myTf.getChildren().add(text1);
                }
                Double tot = 0d;
                // sum over no rows is null and selects the else branch. The value is read as a
                // Number, which also covers a Long or BigDecimal.
                Number n = (Number) em.createQuery("select sum(rgSum) from Rechnung where stoTs is null and zbon_id = 0").getSingleResult();
                if (n != null)
                {
                    label = String.format("\n%1$-32.32s %2$9.9s\n\n", "Bruttoumsatz " + mainApp.dbProps.getProperty("currency", "CHF"),
                            dfCurr.format(n));
                    // tot keeps the gross total for the net line further down; it stays 0 when
                    // nothing was sold.
                    tot = n.doubleValue();
                }
                else
                {
                    // The zero case prints the label without the currency.
                    label = String.format("\n%1$-32.32s %2$9.9s\n\n", "Bruttoumsatz ", "0.00");
                }
                text1 = new Text(label);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                //MWST
                Double vatot = 0d;
                if (mainApp.hasMwst)
                {                    
                    // Merges the three VAT slots of all invoices by rate, so one rate found in
                    // different slots becomes a single line. For example, rate 7.7 with 10.00 in
                    // slot 1 and 2.00 in slot 2 totals 12.00.
                    HashMap<Double, Double> vatmap = new HashMap();
                    // Each slot is grouped by its own rate column. The three queries differ only
                    // in which slot they read.
                    al = em.createQuery("select r.vat1Satz, sum(r.vat1Sum) from Rechnung r where r.stoTs is null and r.zBonId = 0 group by vat1Satz").getResultList();
                    for (Object[] o:al)
                    {
                        // A null rate marks an unused slot, and such rows are left out of both the
                        // map and vatot.
                        if (o[0] != null)
                        {
                            // The cast keeps the key a Double, so equal rates from different slots
                            // hit the same entry.
                            if (vatmap.containsKey((Double) o[0]))
                            {
                                vatmap.put((Double) o[0], vatmap.get((Double) o[0]) + (Double) o[1]);
                            }
                            else
                            {
                                vatmap.put((Double) o[0], (Double) o[1]);
                            }
                            // vatot sums the VAT of all slots and is subtracted from tot for the
                            // net line.
                            vatot = vatot + (Double) o[1];
                        }
                        
                    }
                    // Second slot, merged into the same map and total.
                    al = em.createQuery("select r.vat2Satz, sum(r.vat2Sum) from Rechnung r where r.stoTs is null and r.zBonId = 0 group by vat2Satz").getResultList();
                    for (Object[] o:al)
                    {
                        if (o[0] != null)
                        {
                            if (vatmap.containsKey((Double) o[0]))
                            {
                                vatmap.put((Double) o[0], vatmap.get((Double) o[0]) + (Double) o[1]);
                            }
                            else
                            {
                                vatmap.put((Double) o[0], (Double) o[1]);
                            }
                            vatot = vatot + (Double) o[1];
                        }
                    }
                    
                    // Third slot, merged the same way.
                    al = em.createQuery("select r.vat3Satz, sum(r.vat3Sum) from Rechnung r where r.stoTs is null and r.zBonId = 0 group by vat3Satz").getResultList();
                    for (Object[] o:al)
                    {
                        if (o[0] != null)
                        {
                            if (vatmap.containsKey((Double) o[0]))
                            {
                                vatmap.put((Double) o[0], vatmap.get((Double) o[0]) + (Double) o[1]);
                            }
                            else
                            {
                                vatmap.put((Double) o[0], (Double) o[1]);
                            }
                            vatot = vatot + (Double) o[1];
                        }
                    }
                    
                    // HashMap order is unspecified, so the rate lines do not come out sorted by
                    // rate.
                    Iterator it = vatmap.entrySet().iterator();
                    while (it.hasNext())
                    {
                        Map.Entry entry = (Map.Entry) it.next();
                        // The rate key is printed with %s, so 8.0 shows as 8.0% and 7.7 as 7.7%.
                        text1 = new Text(String.format("./. MWST %1$-10.10s  %2$21.21s\n", String.format("%s",
                                entry.getKey()) + "%", dfCurr.format(entry.getValue())));
                        text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                        myTf.getChildren().add(text1);
                    }
                }
                // Net equals gross minus all VAT. Without MWST vatot stays 0, so net equals gross.
                text1 = new Text(String.format("\n%1$-24.24s %2$17.17s\n\n", "Nettoumsatz " + mainApp.dbProps.getProperty("currency", "CHF"), dfCurr.format(tot - vatot)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Zahlungsmittel
                text1 = new Text("CASHFLOW " + mainApp.dbProps.getProperty("currency", "CHF") + "\n------------------------------------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // ttl sums every payment type and ttl2 only the cash types and CHG. Both hold the
                // stored sums and are negated when printed.
                Double ttl = 0d, ttl2 = 0d;
                // Selects home-currency payment rows of the open period that are neither cancelled
                // nor of type XXX, grouped per payment type. order by 3 sorts by the stored sum
                // ascending; since the sums are printed negated, the largest printed amount comes
                // first.
                al = em.createQuery("select zwId, count(*), sum(amount) from CashFlow where stoTs is null and zbon_id = 0 and zwId not in ('XXX') and currency = '" + mainApp.dbProps.getProperty("currency", "CHF") + "'group by zahlWeg order by 3").getResultList();
                for (Object[] o:al)
                {
                    // The sums are printed times -1, so a stored -250.00 is listed as 250.00.
                    ttl = ttl + (Double) o[2];
                    // zwData maps the payment-type id to its descriptor. An id without an entry
                    // makes get return null, the call throws into the catch, and the report ends
                    // at this point.
                    text1 = new Text(String.format("%1$-24.24s %2$5.5s %3$11.11s\n", mainApp.zwData.get(o[0].
                            toString()).
                            getText(), o[1].toString(), dfCurr.format((Double) o[2] * -1)));
                    // Cash types and CHG rows count towards Bareinnahmen and are set in bold.
                    if (mainApp.zwData.get(o[0].toString()).getCash() || o[0].toString().equals("CHG"))
                    {
                        ttl2 = ttl2 + (Double) o[2];
                        text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    }
                    else
                    {
                        text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                    }
                    myTf.getChildren().add(text1);
                }
                // The totals are negated like the lines, so they match the listed amounts.
                text1 = new Text(String.format("\n%1$-32.32s %2$9.9s\n", "Total " + mainApp.dbProps.getProperty("currency", "CHF"), dfCurr.format(ttl * -1)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Cash-only total, negated the same way.
                text1 = new Text(String.format("%1$-32.32s %2$9.9s\n\n", "Bareinnahmen " + mainApp.dbProps.getProperty("currency", "CHF"), dfCurr.format(ttl2 * -1)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Zahlungsmittel Fremdwährung
                if (mainApp.has2currency)
                {
                    // Reset so the foreign-currency section starts from zero.
                    ttl = 0d; ttl2 = 0d;
                    text1 = new Text("CASHFLOW FREMDWÄHRUNG\n------------------------------------------\n");
                    text1.setFill(Color.BLUE);
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                    ttl = 0d;
                    // Same query for every currency other than the home one. min(currency) yields
                    // one currency name per group.
                    al = em.createQuery("select zwId, count(*), sum(amount), min(currency) from CashFlow where stoTs is null and zbon_id = 0 and zwId not in ('XXX') and currency <> '" + mainApp.dbProps.getProperty("currency", "CHF") + "'group by zahlWeg order by 3").getResultList();
                    String str = "";
                    for (Object[] o:al)
                    {
                        ttl = ttl + (Double) o[2];
                        text1 = new Text(String.format("%1$-24.24s %2$5.5s %3$11.11s\n",
                                mainApp.zwData.get(o[0].toString()).getText(), o[1].toString(),
                                dfCurr.format((Double) o[2] * -1)));
                        if (mainApp.zwData.get(o[0].toString()).getCash() || o[0].toString().equals("CHG"))
                        {
                            ttl2 = ttl2 + (Double) o[2];
                            text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                        } 
                        else
                        {
                            text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                        }
                        myTf.getChildren().add(text1);
                        // str ends up as the currency of the last row and labels both totals
                        // below. With no rows it stays empty and the labels carry no currency.
                        str = o[3].toString();
                    }
                    // Foreign rows of several currencies would all add into one total under the
                    // last row's label.
                    text1 = new Text(String.format("\n%1$-32.32s %2$9.9s\n", "Total " + str, dfCurr.format(ttl * -1)));
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                    text1 = new Text(String.format("%1$-32.32s %2$9.9s\n\n", "Bareinnahmen " + str, dfCurr.format(ttl2 * -1)));            
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                //Summen W'gruppen
                String wgDetails;
                // mode.abschluss 0, which is also the default when unset, groups by product group;
                // any other value groups by Sparte through accId.
                if (mainApp.props.getProperty("mode.abschluss", "0").equals("0")) {
                    // Counts invoiced (rgNr > 0), open, uncancelled items, leaves out article
                    // types T and N, and keeps type B only when tPreis is not 0. Grouping by id
                    // and rate with order by 1, 3 puts all rows of one group next to each other,
                    // ordered by rate, which the control break below relies on.
                    wgDetails = "select o.wgId, o.wgName, o.vatSatz, sum(vatAmount), sum(o.qty), sum(o.nettoPreis) from OrderItem o where o.stoTs is null and o.zBonId = 0 and o.rgNr > 0 and o.artType not in ('T', 'N') and (o.artType != 'B' or (o.artType = 'B' and o.tPreis <> 0)) group by o.wgId, o.wgName, o.vatSatz  order by 1, 3";
                    text1 = new Text("WARENGRUPPEN\n------------------------------------------\n");
                }
                else {
                    // Same filter and shape with the Sparte id and name.
                    wgDetails = "select o.accId, o.accName, o.vatSatz, sum(vatAmount), sum(o.qty), sum(o.nettoPreis) from OrderItem o where o.stoTs is null and o.zBonId = 0 and o.rgNr > 0 and o.artType not in ('T', 'N')  and (o.artType != 'B' or (o.artType = 'B' and o.tPreis <> 0)) group by o.accId, o.accName, o.vatSatz order by 1, 3";
                    text1 = new Text("SPARTEN\n------------------------------------------\n");
                }
                // Each row holds group id, name, rate, VAT sum, quantity sum and price sum, read
                // as o[0] to o[5].
                al = em.createQuery(wgDetails).getResultList();

                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                ttl = 0d;
                // -1 marks that no group has been seen yet, so the keyOld<0 test assumes group ids
                // are 0 or more.
                int keyOld=-1;
                String wgOld="";
                Double vttl = 0d;
                // tot, qty and vatot are per group and reset at each group change; ttl and vttl
                // run across all groups.
                ttl = 0d; tot = 0d; Double qty = 0d; vatot = 0d;
                // Per-group maps keyed by rate: vatmap holds the VAT sum, vatmapa the quantity and
                // vatmapn the price sum.
                HashMap<Double, Double>vatmap = new HashMap();
                HashMap<Double, Double>vatmapa = new HashMap();
                HashMap<Double, Double>vatmapn = new HashMap();
                for (Object[] o:al)
                {
                    // First row: it remembers its group without printing anything.
                    if (keyOld<0)
                    {
                        keyOld = (Integer) o[0];
                        wgOld = o[1].toString();
                    }
                    else
                    {
                        // A group change prints the finished group before the current row is
                        // added, then opens the next group with this row.
                        if (keyOld != (Integer) o[0])
                        {
                            // Group heading with the group's total quantity, 31 + 1 + 10 = 42
                            // characters.
                            text1 = new Text(String.format("%1$-31.31s %2$10.10s\n", Integer.toString(keyOld) + " " + wgOld, df.format(qty)));
                            text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                            myTf.getChildren().add(text1);
                            // VAT total
                            if (mainApp.hasMwst)
                            {
                                Iterator it = vatmap.entrySet().iterator();
                                while (it.hasNext())
                                {
                                    Map.Entry entry = (Map.Entry) it.next();
                                    // Columns: rate, price sum minus VAT, VAT, price sum. With
                                    // 108.10 gross and 8.10 VAT at one rate the line reads 100.00,
                                    // 8.10 and 108.10. "MWST " and widths 6, 9, 9 and 9 with their
                                    // spaces again make 42 characters.
                                    text1 = new Text (String.format("MWST %1$6.6s  %2$9.9s %3$9.9s %4$9.9s\n", String.format("%s", entry.getKey()) + "%", dfCurr.format(vatmapn.get(entry.getKey())-vatmap.get(entry.getKey())), dfCurr.format(entry.getValue()), dfCurr.format(vatmapn.get(entry.getKey()))));
                                    text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                                    myTf.getChildren().add(text1);
                                }
                            }
                            // Group total in the same columns; keyOld + " Total" is cut to 11
                            // characters.
                            text1 = new Text(String.format("%1$-11.11s  %2$9.9s %3$9.9s %4$9.9s\n\n", keyOld + " Total", dfCurr.format(tot - vatot), dfCurr.format(vatot), dfCurr.format(tot)));
                            text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                            myTf.getChildren().add(text1);
                            // The current row opens the new group, and the maps are recreated so
                            // no rate carries over from the previous group.
                            keyOld = (Integer) o[0];
                            wgOld = o[1].toString();
                            tot = 0d; qty = 0d; vatot = 0d;
                            vatmap = new HashMap();
                            vatmapa = new HashMap();
                            vatmapn = new HashMap();
                        }
                    }
                    // Every row, the first one included, is added after the break check, so the
                    // row that triggered the break counts towards its own group.
                    tot = tot + (Double) o[5];
                    ttl = ttl + (Double) o[5];
                    qty = qty + (Double) o[4];
                    // Rows of one group differ by rate, so within a group each rate normally
                    // arrives once and takes the else branch.
                    if (vatmap.containsKey((Double) o[2]))
                    {
                        vatmap.put((Double) o[2], vatmap.get((Double) o[2]) + (Double) o[3]);
                        vatmapa.put((Double) o[2], vatmapa.get((Double) o[2]) + (Double) o[4]);
                        vatmapn.put((Double) o[2], vatmapn.get((Double) o[2]) + (Double) o[5]);
                    }
                    else
                    {
                        vatmap.put((Double) o[2], (Double) o[3]);
                        vatmapa.put((Double) o[2], (Double) o[4]);
                        vatmapn.put((Double) o[2], (Double) o[5]);
                    }
                    // vttl collects the VAT over all groups for the Total MwSt line.
                    vttl = vttl + (Double) o[3];
                    vatot = vatot + (Double) o[3];
                }
                // Letzte Warengruppe
                if (!al.isEmpty())
                {
                    // The control break prints only on a change, so the last group is printed here
                    // after the loop. An empty result prints no group at all.
                    text1 = new Text(String.format("%1$-31.31s %2$10.10s\n", Integer.toString(keyOld) + " " + wgOld, df.format(qty)));
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                    // VAT total
                    Iterator it = vatmap.entrySet().iterator();
                    if (mainApp.hasMwst)
                    {
                        while (it.hasNext())
                        {
                            Map.Entry entry = (Map.Entry) it.next();
                            // Same rate line as the one inside the loop.
                            text1 = new Text (String.format("MWST %1$6.6s  %2$9.9s %3$9.9s %4$9.9s\n", String.format("%s", entry.getKey()) + "%", dfCurr.format(vatmapn.get(entry.getKey())-vatmap.get(entry.getKey())), dfCurr.format(entry.getValue()), dfCurr.format(vatmapn.get(entry.getKey()))));
                            text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                            myTf.getChildren().add(text1);
                        }
                    }
                    // Closing line of the last group; the grand totals follow even when no group
                    // was printed.
                    text1 = new Text(String.format("%1$-11.11s  %2$9.9s %3$9.9s %4$9.9s\n\n", keyOld + " Total", dfCurr.format(tot - vatot), dfCurr.format(vatot), dfCurr.format(tot)));
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }                
                // Total Brutto is the sum of all group price sums.
                text1 = new Text(String.format("%1$-32.32s %2$9.9s\n", "Total Brutto", dfCurr.format(ttl)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Total MwSt appears only with MWST.
                if (mainApp.hasMwst)
                {
                    text1 = new Text(String.format("%1$-32.32s %2$9.9s\n", "Total MwSt", dfCurr.format(vttl)));
                    text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                    myTf.getChildren().add(text1);
                }
                // Net over all groups is ttl - vttl. vttl is summed whether or not MWST is on, so
                // stored VAT amounts are subtracted either way.
                text1 = new Text(String.format("%1$-32.32s %2$9.9s\n\n", "Total Netto", dfCurr.format(ttl - vttl)));
                text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text1);
                // Offene Vorgänge
                text1 = new Text("OFFENE VORGÄNGE\n------------------------------------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                ttl = 0d;
                // Tables with an open amount above 0, one line per user and largest open sum
                // first. This section reads the current Tisch state and has no zbon filter.
                al = em.createQuery("select userId, min(userName), count(*), sum(openSum) from Tisch where openSum > 0 group by userId order by 4 desc").getResultList();
                String str = "";
                for (Object[] o:al)
                {
                    ttl = ttl + (Double) o[3];
                    // The first column joins user id and name, cut to 24 characters.
                    text1 = new Text (String.format("%1$-24.24s %2$5.5s %3$11.11s\n", o[0].toString() + " " + o[1].toString(), o[2].toString(), dfCurr.format((Double) o[3])));
                    text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                    myTf.getChildren().add(text1);
                    str = o[3].toString();
                }
                text1 = new Text (String.format("\n%1$-32.32s %2$9.9s\n\n", "Total offene Vorgänge", dfCurr.format(ttl)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Rechnungsstornos
                text1 = new Text("RECHNUNGSSTORNO\n------------------------------------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                ttl = 0d;
                // Cancelled invoices of the open period, grouped by the user who cancelled them,
                // largest sum first.
                al = em.createQuery("select stoUserId, min(stoUserName), count(*), sum(rgSum) from Rechnung where zbon_id = 0 and stoTs is not null group by stoUserId order by 4 desc").getResultList();
                for (Object[] o:al)
                {
                    // A row with no cancelling user id is left out of both the list and the total.
                    if (o[0] != null)
                    {
                        ttl = ttl + (Double) o[3];
                        text1 = new Text(String.format("%1$-24.24s %2$5.5s %3$11.11s\n", o[0].toString() + " " + o[1].toString(), o[2].toString(), dfCurr.format((Double) o[3])));
                        text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                        myTf.getChildren().add(text1);
                        str = o[3].toString();
                    }
                }
                text1 = new Text(String.format("\n%1$-32.32s %2$9.9s\n\n", "Total Rechnungsstorno", dfCurr.format(ttl)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Artikelstornos
                text1 = new Text("ARTIKELSTORNO\n------------------------------------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                ttl = 0d;
                // Article cancellations (stoType A) with a known cancelling user name, summing the
                // item prices per user.
                al = em.createQuery("select stoUserId, min(stoUserName), count(*), sum(nettoPreis) from OrderItem where zbon_id = 0  and stoType = 'A' and stoUserName is not null group by stoUserId order by 4 desc").getResultList();
                for (Object[] o:al)                
                {
                    if (o[0] != null)
                    {
                        ttl = ttl + (Double) o[3];
                        text1 = new Text(String.format("%1$-24.24s %2$5.5s %3$11.11s\n",
                                o[0].toString() + " " + o[1].toString(), o[2].toString(), dfCurr.format((Double) o[3])));
                        text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                        myTf.getChildren().add(text1);
                        str = o[3].toString();
                    }
                }
                text1 = new Text(String.format("\n%1$-32.32s %2$9.9s\n\n", "Total Artikelstorno", dfCurr.format(ttl)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Abschluss
                ttl = 0d;
                // Closing rule that marks the end of the printed report.
                text1 = new Text("\n------------  Abschluss Ende  ------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);                                
                ttl = 0d;
                // Closed here and in the catch. The catch only prints the stack trace, so after a
                // failure the report built up to that point is shown without an error line.
                em.close();
            }
            catch (Exception ex)
            {
                em.close();
                ex.printStackTrace();
            }
            // Resets the cursor through the main application whether the report finished or
            // failed.
            mainApp.cursorDefault();
            // Scene nodes may only be changed on the FX thread, so the finished text is moved into
            // tfAbr there, replacing the placeholder.
            Platform.runLater(() ->
            {
                tfAbr.getChildren().clear();
                tfAbr.getChildren().addAll(myTf.getChildren());
            });
        });
    }

    /**
     * Covers the same live period (zbon id 0) as the intermediate report, but every query is
     * limited to one user id. Compared with that report, it has no invoice-number range and no VAT
     * section, and it lists product groups or Sparten without a split by rate.
     */
    private void doPersonalAbschluss(int userId)
    {
        this.runInBackground(() -> {
            TextFlow myTf = new TextFlow();
            // Live data only; the archive counterpart is doArchPersonalAbschluss.
            EntityManager em = mainApp.emf.createEntityManager();
            try
            {
                String label = "";
                myTf.getChildren().clear();
                Text text1 = new Text("PERSONALABSCHLUSS\n\n");
                text1.setFill(Color.BLACK);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 24));
                myTf.getChildren().add(text1);
                // The name comes from userData by id. An id missing from that map throws into the
                // catch before any other section is built.
                text1 = new Text(userId + " " + mainApp.userData.get(userId).getUserName() + "\n\n");
                text1.setFill(Color.BLACK);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                Text text2 = new Text("##########################################\n\n");
                text2.setFill(Color.BLUE);
                text2.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text2);
                // Adressblock
                if(!mainApp.dbProps.getProperty("adr1", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr1", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if(!mainApp.dbProps.getProperty("adr2", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr2", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if(!mainApp.dbProps.getProperty("adr3", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr3", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if(!mainApp.dbProps.getProperty("adr4", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr4", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if(!mainApp.dbProps.getProperty("adr5", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr5", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if(!mainApp.dbProps.getProperty("adr6", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr6", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                text1 = new Text("\n");
                myTf.getChildren().add(text1);
                text1 = new Text(String.format("%1$-14.14s        %2$-10.10s  %3$-8.8s\n", "Erstellt am",
                        dateFormat.format(new Date()), timeFormat.format(new Date())));
                text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text1);
                // Erste Buchung
                Timestamp ts = (Timestamp) em.createQuery("select min (timeStamp) from OrderItem where zbon_id = 0 and userId =" + userId).getSingleResult();
                if (ts != null)
                {
                    text1 = new Text(String.format("%1$-14.14s        %2$-10.10s  %3$-8.8s\n",
                            "Erste Buchung",
                            dateFormat.format(ts.getTime()),
                            timeFormat.format(ts.getTime())));
                }
                else
                {
                    text1 = new Text(String.format("%1$-14.14s        %2$-10.10s  %3$-8.8s\n", "Erste Buchung", "n/a",
                            "n/a"));
                }
                text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text1);
                
                // Letzte Buchung
                ts =  (Timestamp) em.createQuery("select max (timeStamp) from OrderItem where zbon_id = 0  and userId =" + userId).getSingleResult();
                if (ts != null)
                {
                    text1 = new Text(String.format("%1$-14.14s        %2$-10.10s  %3$-8.8s\n",
                            "Letzte Buchung",
                            dateFormat.format(ts.getTime()),
                            timeFormat.format(ts.getTime())));
                }
                else
                {
                    text1 = new Text(String.format("%1$-14.14s        %2$-10.10s  %3$-8.8s\n", "Letzte Buchung", "n/a",
                            "n/a"));
                }
                text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text1);
                text1 = new Text("\n");
                myTf.getChildren().add(text1);
                label = String.format("%1$-14.14s%2$28.28s\n", "Station-ID", mainApp.props.getProperty("stationid", "K10"));
                text1 = new Text(label);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                label = String.format("%1$-14.14s%2$28.28s\n", "Erstellt von", mainApp.currentUser.getUserName());
                text1 = new Text(label);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Umsatz
                text1 = new Text("\n");
                myTf.getChildren().add(text1);
                text1 = new Text("UMSATZ\n------------------------------------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Grouping by userName within one user id gives a single line, or several if
                // stored invoices carry different names for that id.
                List<Object[]> al = em.createQuery("select userName, count(*), sum(rgSum) from Rechnung where stoTs is null and zbon_id = 0 and userId = " + userId + " group by userName").getResultList();
                for (Object[] o:al)
                {
                    text1 = new Text(String.format("%1$-24.24s %2$5.5s %3$11.11s\n", o[0].toString(),
                            o[1].toString(), dfCurr.format(o[2])));
                    text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                    myTf.getChildren().add(text1);
                }
                // Sum of the user's uncancelled invoices; null when there are none, which selects
                // the zero branch.
                Number n = (Number) em.createQuery("select sum(rgSum) from Rechnung where stoTs is null and zbon_id = 0 and userId = " + userId).getSingleResult();
                if (n != null)
                {
                    // Unlike the intermediate report, the label here reads "Bruttoumsatz in" plus
                    // the currency.
                    label = String.format("\n%1$-32.32s %2$9.9s\n\n", "Bruttoumsatz in " + mainApp.dbProps.getProperty("currency", "CHF"),
                            dfCurr.format(n));
                }
                else
                {
                    label = String.format("\n%1$-32.32s %2$9.9s\n\n", "Bruttoumsatz ", "0.00");
                }
                text1 = new Text(label);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Zahlungsmittel
                text1 = new Text("CASHFLOW " + mainApp.dbProps.getProperty("currency", "CHF") + "\n------------------------------------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                Double ttl = 0d, ttl2 = 0d;
                // Home-currency payments of this user, grouped per payment type. Lines and totals
                // are negated as in the intermediate report.
                al = em.createQuery("select zwId, count(*), sum(amount) from CashFlow where stoTs is null and zbon_id = 0 and zwId not in ('XXX') and currency = '" + mainApp.dbProps.getProperty("currency", "CHF") + "' and userId = " + userId + " group by zahlWeg order by 3").getResultList();
                for (Object[] o:al)
                {
                    ttl = ttl + (Double) o[2];
                    text1 = new Text(String.format("%1$-24.24s %2$5.5s %3$11.11s\n",
                            mainApp.zwData.get(o[0].toString()).getText(), o[1].toString(),
                            dfCurr.format((Double) o[2] * -1)));
                    // Cash types and CHG make up this user's Bareinnahmen.
                    if (mainApp.zwData.get(o[0].toString()).getCash() || o[0].toString().equals("CHG"))
                    {
                        ttl2 = ttl2 + (Double) o[2];
                        text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    }
                    else
                    {
                        text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                    }
                    myTf.getChildren().add(text1);
                }
                text1 = new Text(String.format("\n%1$-32.32s %2$9.9s\n", "Total " + mainApp.dbProps.getProperty("currency", "CHF"), dfCurr.format(ttl * -1)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                text1 = new Text(String.format("%1$-32.32s %2$9.9s\n\n", "Bareinnahmen " + mainApp.dbProps.getProperty("currency", "CHF"), dfCurr.format(ttl2 * -1)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Zahlungsmittel Fremdwährung
                if (mainApp.has2currency)
                {
                    ttl = 0d; ttl2 = 0d;
                    text1 = new Text("CASHFLOW FREMDWÄHRUNG\n------------------------------------------\n");
                    text1.setFill(Color.BLUE);
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                    ttl = 0d;
                    // Foreign-currency payments of this user. str labels the totals with the
                    // currency of the last row.
                    al = em.createQuery("select zwId, count(*), sum(amount), min(currency) from CashFlow where stoTs is null and zbon_id = 0 and zwId not in ('XXX') and currency <> '" + mainApp.dbProps.getProperty("currency", "CHF") + "' and userId = " + userId + " group by zahlWeg order by 3").getResultList();
                    String str = "";
                    for (Object[] o:al)
                    {
                        ttl = ttl + (Double) o[2];
                        text1 = new Text(String.format("%1$-24.24s %2$5.5s %3$11.11s\n",
                                mainApp.zwData.get(o[0].toString()).getText(), o[1].toString(),
                                dfCurr.format((Double) o[2] * -1)));
                        if (mainApp.zwData.get(o[0].toString()).getCash() || o[0].toString().equals("CHG"))
                        {
                            ttl2 = ttl2 + (Double) o[2];
                            text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                        }
                        else
                        {
                            text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                        }
                        myTf.getChildren().add(text1);
                        str = o[3].toString();
                    }
                    text1 = new Text(String.format("\n%1$-32.32s %2$9.9s\n", "Total " + str, dfCurr.format(ttl * -1)));
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                    text1 = new Text(String.format("%1$-32.32s %2$9.9s\n\n", "Bareinnahmen " + str, dfCurr.format(ttl2 * -1)));            
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                //Summen W'gruppen/Sparte
                String wgDetails;
                // mode.abschluss picks product groups or Sparten as in the other reports.
                if (mainApp.props.getProperty("mode.abschluss", "0").equals("0")) {
                    // Grouped by id only, one line per group with no rate split. The same item
                    // filter as in the intermediate report applies, plus the user id.
                    wgDetails = "select o.wgId, o.wgName, sum(o.qty),  sum(o.nettoPreis) from OrderItem o where o.stoTs is null and o.zBonId = 0 and o.rgNr > 0  and o.artType not in ('T', 'N') and (o.artType != 'B' or (o.artType = 'B' and o.tPreis <> 0)) and userId = " + userId + " group by o.wgId order by 1";
                    text1 = new Text("WARENGRUPPEN\n------------------------------------------\n");
                }
                else {
                    // Sparte variant of the same query.
                    wgDetails = "select o.accId, o.accName, sum(o.qty),  sum(o.nettoPreis) from OrderItem o where o.stoTs is null and o.zBonId = 0 and o.rgNr > 0  and o.artType not in ('T', 'N') and (o.artType != 'B' or (o.artType = 'B' and o.tPreis <> 0)) and userId = " + userId + " group by o.accId order by 1";
                    text1 = new Text("SPARTEN\n------------------------------------------\n");
                }
                al = em.createQuery(wgDetails).getResultList();
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                ttl = 0d;
                for (Object[] o:al)
                {
                    // Quantity goes through df (up to four decimals) and amount through dfCurr;
                    // ttl sums the amounts.
                    text1 = new Text(String.format("%1$-24.24s %2$5.5s %3$11.11s\n",
                            o[0].toString() + " " + o[1].toString(), df.format(o[2]), dfCurr.format(o[3])));
                    text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                    myTf.getChildren().add(text1);
                    ttl = ttl + (Double) o[3];
                }
                // Total over the listed groups.
                text1 = new Text(String.format("\n%1$-32.32s %2$9.9s\n\n", "Total WG / Sparten", dfCurr.format(ttl)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Offene Vorgänge
                text1 = new Text("OFFENE VORGÄNGE\n------------------------------------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                ttl = 0d;
                // Open tables of this user only.
                al =em.createQuery("select userId, min(userName), count(*), sum(openSum) from Tisch where openSum > 0 and userId = " + userId + " group by userId order by 4 desc").getResultList();
                String str = "";
                for (Object[] o:al)
                {
                    ttl = ttl + (Double) o[3];
                    text1 = new Text (String.format("%1$-24.24s %2$5.5s %3$11.11s\n", o[0].toString() + " " + o[1].toString(), o[2].toString(), dfCurr.format((Double) o[3])));
                    text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                    myTf.getChildren().add(text1);
                    str = o[3].toString();
                }
                text1 = new Text (String.format("\n%1$-32.32s %2$9.9s\n\n", "Total offene Vorgänge", dfCurr.format(ttl)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Rechnungsstornos
                text1 = new Text("RECHNUNGSSTORNO\n------------------------------------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                ttl = 0d;
                // Invoices whose cancelling user is this user; this query carries no stoTs
                // condition.
                al = em.createQuery("select stoUserId, min(stoUserName), count(*), sum(rgSum) from Rechnung where zbon_id = 0 and stoUserId = " + userId + " group by stoUserId order by 4 desc").getResultList();
                for (Object[] o:al)
                {
                    if (o[0] != null)
                    {
                        ttl = ttl + (Double) o[3];
                        text1 = new Text(String.format("%1$-24.24s %2$5.5s %3$11.11s\n", o[0].toString() + " " + o[1].toString(), o[2].toString(), dfCurr.format((Double) o[3])));
                        text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                        myTf.getChildren().add(text1);
                        str = o[3].toString();
                    }
                }
                text1 = new Text(String.format("\n%1$-32.32s %2$9.9s\n\n", "Total Rechnungsstorno", dfCurr.format(ttl)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Artikelstornos
                text1 = new Text("ARTIKELSTORNO\n------------------------------------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                ttl = 0d;
                // Article cancellations (stoType A) made by this user.
                al = em.createQuery("select stoUserId, min(stoUserName), count(*), sum(nettoPreis) from OrderItem where zbon_id = 0 and stoUserId= " + userId + " and stoType = 'A' group by stoUserId order by 4 desc").getResultList();
                for (Object[] o:al)
                {
                    if (o[0] != null)
                    {
                        ttl = ttl + (Double) o[3];
                        text1 = new Text(String.format("%1$-24.24s %2$5.5s %3$11.11s\n",
                                o[0].toString() + " " + o[1].toString(), o[2].toString(), dfCurr.format((Double) o[3])));
                        text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                        myTf.getChildren().add(text1);
                        str = o[3].toString();
                    }
                }
                text1 = new Text(String.format("\n%1$-32.32s %2$9.9s\n\n", "Total Artikelstorno", dfCurr.format(ttl)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                ttl = 0d;
                // Abschluss
                text1 = new Text("\n------------  Abschluss Ende  ------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);                                
                em.close();
            }
            catch (Exception ex)
            {
                // After a failure the partial text is still shown, with no error line.
                em.close();
                ex.printStackTrace();
            }
            // Replaces whatever tfAbr shows, including an earlier report for another user picked
            // in the choice box.
            Platform.runLater(() ->
            {
                tfAbr.getChildren().clear();
                tfAbr.getChildren().addAll(myTf.getChildren());
            });
        });
    }
    
    /**
     * Personal report over archived data. The archive factory eml, the *Arch entities and the ZBon
     * range idVon to idBis take the place of the live period. Unlike the live version, it has no
     * open-tables section.
     */
    private void doArchPersonalAbschluss(int userId)
    {
        this.runInBackground(() -> {
            TextFlow myTf = new TextFlow();
            // Archive EntityManager, closed at the end of the try or in the catch.
            EntityManager em = eml.createEntityManager();
            try
            {
                String label = "";
                myTf.getChildren().clear();
                Text text1 ;
                // The header names the range for several ZBons and the ZBon number for one.
                if(idVon != idBis) text1 = new Text("PERSONALAUSWERTUNG\nZBON " + idVon + " bis " + idBis + "\n\n");
                else text1 = new Text("ZBON #" + idVon + "\nPERSONALABSCHLUSS" + "\n\n");
                text1.setFill(Color.BLACK);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 24));
                myTf.getChildren().add(text1);
                // The user name comes from the archive database. find returns null for an unknown
                // id, and the call then throws into the catch.
                text1 = new Text(userId + " " + em.find(User.class, userId).getUserName() + "\n\n");
                text1.setFill(Color.BLACK);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                Text text2 = new Text("##########################################\n\n");
                text2.setFill(Color.BLUE);
                text2.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text2);
                // Adressblock
                if(!mainApp.dbProps.getProperty("adr1", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr1", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if(!mainApp.dbProps.getProperty("adr2", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr2", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if(!mainApp.dbProps.getProperty("adr3", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr3", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if(!mainApp.dbProps.getProperty("adr4", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr4", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if(!mainApp.dbProps.getProperty("adr5", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr5", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if(!mainApp.dbProps.getProperty("adr6", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr6", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                text1 = new Text("\n");
                myTf.getChildren().add(text1);
                text1 = new Text(String.format("%1$-14.14s        %2$-10.10s  %3$-8.8s\n", "Erstellt am",
                        dateFormat.format(new Date()), timeFormat.format(new Date())));
                text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text1);
                // Erste Buchung
                Timestamp ts = (Timestamp) em.createQuery("select min (timeStamp) from OrderItemArch where zbon_id between " + idVon + " and " + idBis + " and userId =" + userId).getSingleResult();
                if (ts != null)
                {
                    text1 = new Text(String.format("%1$-14.14s        %2$-10.10s  %3$-8.8s\n",
                            "Erste Buchung",
                            dateFormat.format(ts.getTime()),
                            timeFormat.format(ts.getTime())));
                }
                else
                {
                    text1 = new Text(String.format("%1$-14.14s        %2$-10.10s  %3$-8.8s\n", "Erste Buchung", "n/a",
                            "n/a"));
                }
                text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text1);
                
                // Letzte Buchung
                ts =  (Timestamp) em.createQuery("select max (timeStamp) from OrderItemArch where zbon_id between " + idVon + " and " + idBis + " and userId =" + userId).getSingleResult();
                if (ts != null)
                {
                    text1 = new Text(String.format("%1$-14.14s        %2$-10.10s  %3$-8.8s\n",
                            "Letzte Buchung",
                            dateFormat.format(ts.getTime()),
                            timeFormat.format(ts.getTime())));
                }
                else
                {
                    text1 = new Text(String.format("%1$-14.14s        %2$-10.10s  %3$-8.8s\n", "Letzte Buchung", "n/a",
                            "n/a"));
                }
                text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text1);
                text1 = new Text("\n");
                myTf.getChildren().add(text1);
                label = String.format("%1$-14.14s%2$28.28s\n", "Station-ID", mainApp.props.getProperty("stationid", "K10"));
                text1 = new Text(label);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                label = String.format("%1$-14.14s%2$28.28s\n", "Erstellt von", mainApp.currentUser.getUserName());
                text1 = new Text(label);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Umsatz
                text1 = new Text("\n");
                myTf.getChildren().add(text1);
                text1 = new Text("UMSATZ\n------------------------------------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Sales of the user over all ZBons in the range, counting only uncancelled
                // invoices.
                List<Object[]> al = em.createQuery("select userName, count(*), sum(rgSum) from RechnungArch where stoTs is null and zbon_id  between " + idVon + " and " + idBis + "  and userId = " + userId + " group by userName").getResultList();
                for (Object[] o:al)
                {
                    text1 = new Text(String.format("%1$-24.24s %2$5.5s %3$11.11s\n", o[0].toString(),
                            o[1].toString(), dfCurr.format(o[2])));
                    text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                    myTf.getChildren().add(text1);
                }
                // A null sum with no rows selects the zero branch.
                Number n = (Number) em.createQuery("select sum(rgSum) from RechnungArch where stoTs is null and zbon_id between " + idVon + " and " + idBis + " and userId = " + userId).getSingleResult();
                if (n != null)
                {
                    label = String.format("\n%1$-32.32s %2$9.9s\n\n", "Bruttoumsatz in " + mainApp.dbProps.getProperty("currency", "CHF"),
                            dfCurr.format(n));
                }
                else
                {
                    label = String.format("\n%1$-32.32s %2$9.9s\n\n", "Bruttoumsatz ", "0.00");
                }
                text1 = new Text(label);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Zahlungsmittel
                text1 = new Text("CASHFLOW " + mainApp.dbProps.getProperty("currency", "CHF") + "\n------------------------------------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                Double ttl = 0d, ttl2 = 0d;
                // Payments from the archive table in the home currency, per payment type, printed
                // negated.
                al = em.createQuery("select zwId, count(*), sum(amount) from CashFlowArch where stoTs is null and zbon_id between " + idVon + " and " + idBis + " and zwId not in ('XXX') and currency = '" + mainApp.dbProps.getProperty("currency", "CHF") + "' and userId = " + userId + " group by zahlWeg order by 3").getResultList();
                for (Object[] o:al)
                {
                    ttl = ttl + (Double) o[2];
                    text1 = new Text(String.format("%1$-24.24s %2$5.5s %3$11.11s\n",
                            mainApp.zwData.get(o[0].toString()).getText(), o[1].toString(),
                            dfCurr.format((Double) o[2] * -1)));
                    if (mainApp.zwData.get(o[0].toString()).getCash() || o[0].toString().equals("CHG"))
                    {
                        ttl2 = ttl2 + (Double) o[2];
                        text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    }
                    else
                    {
                        text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                    }
                    myTf.getChildren().add(text1);
                }
                text1 = new Text(String.format("\n%1$-32.32s %2$9.9s\n", "Total " + mainApp.dbProps.getProperty("currency", "CHF"), dfCurr.format(ttl * -1)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                text1 = new Text(String.format("%1$-32.32s %2$9.9s\n\n", "Bareinnahmen " + mainApp.dbProps.getProperty("currency", "CHF"), dfCurr.format(ttl2 * -1)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Zahlungsmittel Fremdwährung
                if (mainApp.has2currency)
                {
                    ttl = 0d; ttl2 = 0d;
                    text1 = new Text("CASHFLOW FREMDWÄHRUNG\n------------------------------------------\n");
                    text1.setFill(Color.BLUE);
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                    ttl = 0d;
                    // Foreign-currency part; str names the currency of the last row.
                    al = em.createQuery("select zwId, count(*), sum(amount), min(currency) from CashFlowArch where stoTs is null and zbon_id between " + idVon + " and " + idBis + " and zwId not in ('XXX') and currency <> '" + mainApp.dbProps.getProperty("currency", "CHF") + "' and userId = " + userId + " group by zahlWeg order by 3").getResultList();
                    String str = "";
                    for (Object[] o:al)
                    {
                        ttl = ttl + (Double) o[2];
                        text1 = new Text(String.format("%1$-24.24s %2$5.5s %3$11.11s\n",
                                mainApp.zwData.get(o[0].toString()).getText(), o[1].toString(),
                                dfCurr.format((Double) o[2] * -1)));
                        if (mainApp.zwData.get(o[0].toString()).getCash() || o[0].toString().equals("CHG"))
                        {
                            ttl2 = ttl2 + (Double) o[2];
                            text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                        }
                        else
                        {
                            text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                        }
                        myTf.getChildren().add(text1);
                        str = o[3].toString();
                    }
                    text1 = new Text(String.format("\n%1$-32.32s %2$9.9s\n", "Total " + str, dfCurr.format(ttl * -1)));
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                    text1 = new Text(String.format("%1$-32.32s %2$9.9s\n\n", "Bareinnahmen " + str, dfCurr.format(ttl2 * -1)));            
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                //Summen W'gruppen/Sparte
                String wgDetails;
                if (mainApp.props.getProperty("mode.abschluss", "0").equals("0")) {
                    // Product groups of this user over the range, not split by rate.
                    wgDetails = "select o.wgId, o.wgName, sum(o.qty),  sum(o.nettoPreis) from OrderItemArch o where o.stoTs is null and o.zBonId  between " + idVon + " and " + idBis + " and o.rgNr > 0  and o.artType not in ('T', 'N') and (o.artType != 'B' or (o.artType = 'B' and o.tPreis <> 0))  and userId = " + userId + " group by o.wgId order by 1";
                    text1 = new Text("WARENGRUPPEN\n------------------------------------------\n");
                }
                else {
                    wgDetails = "select o.accId, o.accName, sum(o.qty),  sum(o.nettoPreis) from OrderItemArch o where o.stoTs is null and o.zBonId  between " + idVon + " and " + idBis + " and o.rgNr > 0  and o.artType not in ('T', 'N') and (o.artType != 'B' or (o.artType = 'B' and o.tPreis <> 0))  and userId = " + userId + " group by o.accId order by 1";
                    text1 = new Text("SPARTEN\n------------------------------------------\n");
                }                
                al = em.createQuery(wgDetails).getResultList();
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                ttl = 0d;
                // Quantities through df, amounts through dfCurr, summed into ttl.
                for (Object[] o:al)
                {
                    text1 = new Text(String.format("%1$-24.24s %2$5.5s %3$11.11s\n",
                            o[0].toString() + " " + o[1].toString(), df.format(o[2]), dfCurr.format(o[3])));
                    text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                    myTf.getChildren().add(text1);
                    ttl = ttl + (Double) o[3];
                }
                // This label is the same in both modes.
                text1 = new Text(String.format("\n%1$-32.32s %2$9.9s\n\n", "Total W'Gruppen", dfCurr.format(ttl)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Rechnungsstornos
                text1 = new Text("RECHNUNGSSTORNO\n------------------------------------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                ttl = 0d;
                // Invoices whose cancelling user is this user, within the range.
                al = em.createQuery("select stoUserId, min(stoUserName), count(*), sum(rgSum) from RechnungArch where zbon_id  between " + idVon + " and " + idBis + " and stoUserId = " + userId + " group by stoUserId order by 4 desc").getResultList();
                String str = "";
                for (Object[] o:al)
                {
                    if (o[0] != null)
                    {
                        ttl = ttl + (Double) o[3];
                        text1 = new Text(String.format("%1$-24.24s %2$5.5s %3$11.11s\n", o[0].toString() + " " + o[1].toString(), o[2].toString(), dfCurr.format((Double) o[3])));
                        text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                        myTf.getChildren().add(text1);
                        str = o[3].toString();
                    }
                }
                text1 = new Text(String.format("\n%1$-32.32s %2$9.9s\n\n", "Total Rechnungsstorno", dfCurr.format(ttl)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Artikelstornos
                text1 = new Text("ARTIKELSTORNO\n------------------------------------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                ttl = 0d;
                // Article cancellations by this user within the range.
                al = em.createQuery("select stoUserId, min(stoUserName), count(*), sum(nettoPreis) from OrderItemArch where zbon_id  between " + idVon + " and " + idBis + " and stoUserId= " + userId + "  and stoType = 'A' group by stoUserId order by 4 desc").getResultList();
                for (Object[] o:al)
                {
                    if (o[0] != null)
                    {
                        ttl = ttl + (Double) o[3];
                        text1 = new Text(String.format("%1$-24.24s %2$5.5s %3$11.11s\n",
                                o[0].toString() + " " + o[1].toString(), o[2].toString(), dfCurr.format((Double) o[3])));
                        text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                        myTf.getChildren().add(text1);
                        str = o[3].toString();
                    }
                }                
                text1 = new Text(String.format("\n%1$-32.32s %2$9.9s\n\n", "Total Artikelstorno", dfCurr.format(ttl)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                ttl = 0d;
                // Abschluss
                text1 = new Text("\n------------  Abschluss Ende  ------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);                                
                em.close();
            }
            catch (Exception ex)
            {
                em.close();
                ex.printStackTrace();
            }
            // Hands the text over on the FX thread.
            Platform.runLater(() ->
            {
                tfAbr.getChildren().clear();
                tfAbr.getChildren().addAll(myTf.getChildren());
            });
        });
    }
    
    /**
     * Runs the day-end close (Tagesabschluss), and the order of steps matters. First a database
     * backup. Then a new ZBon is persisted and every open Rechnung, CashFlow and invoiced
     * OrderItem (zbon id 0) is stamped with its id. Then the CSV exports are written, the rows are
     * moved to the archive tables, and after their commit a second backup is taken. The stamping
     * and moving share one transaction, so a failure rolls them back together.
     */
    private void doTagesAbschluss()
    {
        // The comment is asked for before the worker starts, so it is known when the ZBon is
        // created. A null answer becomes an empty string, which prints no remark line.
        comment = mainApp.showTextinputDialogSL(mainApp.getPrimaryStage(), "Optionaler Kommentar", "", 0);
        if (comment == null) comment="";
        this.runInBackground(() -> {
            // The start is logged with the user and the comment before any data changes.
            mainApp.logger.info(mainApp.currentUser.toString() + " : Start Tagesabschluss " + comment);
            TextFlow myTf = new TextFlow();
            // Calendar.MONTH counts from 0, hence the +1: the third month gives folder 3, without
            // zero padding, as in Data/Arch/<year>/3.
            int year = Calendar.getInstance().get(Calendar.YEAR);
            int month = Calendar.getInstance().get(Calendar.MONTH)+1;
        
            // Relative paths, resolved against the working directory of the running program.
            File fa = new File("Data/Arch/" + year + "/"+ month);
            File fe = new File("Data/Export/" + year + "/"+ month);
            // Failsafe copies go under the failsafe_path property, which defaults to f:/.
            File fsa = new File(mainApp.props.getProperty("failsafe_path", "f:/")+"/Arch/" + year + "/"+ month);
            File fse = new File(mainApp.props.getProperty("failsafe_path", "f:/")+"/Export/" + year + "/"+ month);
            EntityManager em = mainApp.emf.createEntityManager();
            try
            {
                // All four month folders are created when missing, before the first file is
                // written.
                if(!fa.exists())fa.mkdirs();
                if(!fe.exists())fe.mkdirs();
                if(!fsa.exists())fsa.mkdirs();
                if(!fse.exists())fse.mkdirs();
                // Backup Vor ZBON
                em.getTransaction().begin();
                // One time-stamped prefix names both backups, so the backups before and after one
                // close sit next to each other in the archive folder.
                String bckPrefix = "Data/Arch/" + year + "/"+ month + "/"
                        + mainApp.props.getProperty("stationid", "K10")
                        + "_DB_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
                // H2's BACKUP TO writes a zip of the database. It runs in its own short
                // transaction, committed before the ZBon exists.
                Query q = em.createNativeQuery("BACKUP to '" + bckPrefix + "_VOR_ABSCHL.zip'");
                q.executeUpdate();
                em.getTransaction().commit();
                String label = "";
                myTf.getChildren().clear();
                Text text1 = new Text("TAGESABSCHLUSS\n\n");
                text1.setFill(Color.BLACK);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 24));
                myTf.getChildren().add(text1);
                // The transaction opened here stays open until the commit before the second backup.
                // Every entity change below, up to the table moves, belongs to it.
                em.getTransaction().begin();
                // The new ZBon is filled step by step below with timestamps, invoice range, totals
                // and station. It is managed after persist, so those later setter calls are
                // written at commit.
                ZBon zb = new ZBon();
                zb.setUserId(mainApp.currentUser.getId());
                zb.setUserName(mainApp.currentUser.getUserName());
                zb.setCurrency(mainApp.dbProps.getProperty("currency", "CHF"));
                zb.setRemarks(comment);
                // The id is read right after persist, both to print it and to stamp every row, so
                // the code needs it assigned at persist time.
                em.persist(zb);
                // The ZBon number heads the printed report.
                text1 = new Text("Z-BON Nr. " + zb.getZbonId() + "\n\n");
                text1.setFill(Color.BLACK);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 24));
                myTf.getChildren().add(text1);
                // Empty or blank remarks add no lines.
                if(!zb.getRemarks().trim().isEmpty())
                {
                    text1 = new Text(zb.getRemarks().trim() + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                    text1 = new Text("\n");
                    myTf.getChildren().add(text1);
                }
                Text text2 = new Text("##########################################\n\n");
                text2.setFill(Color.BLUE);
                text2.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text2);
                // Adressblock
                if(!mainApp.dbProps.getProperty("adr1", "n/a").isEmpty())
                {
                    // Same address block as in the other reports: a missing key prints n/a and an
                    // empty value is skipped.
                    text1 = new Text(mainApp.dbProps.getProperty("adr1", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if(!mainApp.dbProps.getProperty("adr2", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr2", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if(!mainApp.dbProps.getProperty("adr3", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr3", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if(!mainApp.dbProps.getProperty("adr4", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr4", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if(!mainApp.dbProps.getProperty("adr5", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr5", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if(!mainApp.dbProps.getProperty("adr6", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr6", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                text1 = new Text("\n");
                myTf.getChildren().add(text1);
                text1 = new Text(String.format("%1$-14.14s        %2$-10.10s  %3$-8.8s\n", "Erstellt am",
                        dateFormat.format(new Date()), timeFormat.format(new Date())));
                text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text1);
                // Erste Buchung
                Timestamp ts = (Timestamp) em.createQuery("select min (timeStamp) from OrderItem where zbon_id = 0").getSingleResult();
                if (ts != null)
                {
                    text1 = new Text(String.format("%1$-14.14s        %2$-10.10s  %3$-8.8s\n",
                            "Erste Buchung",
                            dateFormat.format(ts.getTime()),
                            timeFormat.format(ts.getTime())));
                    // The earliest open item time becomes the ZBon's first timestamp. With no
                    // items it stays unset and n/a is printed.
                    zb.setFirstTs(ts);
                }
                else
                {
                    text1 = new Text(String.format("%1$-14.14s        %2$-10.10s  %3$-8.8s\n", "Erste Buchung", "n/a",
                            "n/a"));
                }
                text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text1);
                // Letzte Buchung
                ts =  (Timestamp) em.createQuery("select max (timeStamp) from OrderItem where zbon_id = 0").getSingleResult();
                if (ts != null)
                {
                    text1 = new Text(String.format("%1$-14.14s        %2$-10.10s  %3$-8.8s\n",
                            "Letzte Buchung",
                            dateFormat.format(ts.getTime()),
                            timeFormat.format(ts.getTime())));
                    // The latest open item time goes onto the ZBon the same way.
                    zb.setLastTs(ts);
                }
                else
                {
                    text1 = new Text(String.format("%1$-14.14s        %2$-10.10s  %3$-8.8s\n", "Letzte Buchung", "n/a",
                            "n/a"));
                }
                text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text1);
                //Rechnungsnummern
                List<Object[]> al = em.createQuery("select count(*), min(id), max(id) from Rechnung where zbon_id = 0").getResultList();
                
                for (Object[] o:al)
                {
                    if (o[1] == null) break;
                    // The invoice id range and count of all open invoices, cancelled ones
                    // included, are stored on the ZBon.
                    zb.setFirstRg((Integer) o[1]);
                    zb.setLastRg((Integer) o[2]);
                    // count arrives as a Long; going through toString and parseInt turns it into
                    // the int the setter takes.
                    zb.setRgCnt(Integer.parseInt(o[0].toString()));
                    // Here the range line comes before the count, the reverse of the intermediate
                    // report.
                    text1 = new Text(String.format("%1$-17.17s     %2$10.10s  %3$8.8s\n", "RG-Nummer von/bis",
                            o[1].toString(), o[2].toString()));
                    text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                    myTf.getChildren().add(text1);
                    text1 = new Text(String.format("%1$-17.17s     %2$-10.10s  %3$8.8s\n", "Anzahl Rechnungen",
                            "", o[0].toString()));
                    text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                    myTf.getChildren().add(text1);
                }
                
                text1 = new Text("\n");
                myTf.getChildren().add(text1);
                // The station id is stored on the ZBon, and the archive report for a single ZBon
                // prints it from there.
                zb.setStationId(mainApp.props.getProperty("stationid", "K10"));
                label = String.format("%1$-14.14s%2$28.28s\n", "Station-ID", mainApp.props.getProperty("stationid", "K10"));
                text1 = new Text(label);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                label = String.format("%1$-14.14s%2$28.28s\n", "Erstellt von", mainApp.currentUser.getUserName());
                text1 = new Text(label);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Umsatz
                text1 = new Text("\n");
                myTf.getChildren().add(text1);
                text1 = new Text("UMSATZ\n------------------------------------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Entities, not aggregates, are loaded because each one is also stamped with the
                // new ZBon id in the same loop.
                TypedQuery<Rechnung> tq = em.createQuery("select r from Rechnung r where r.zBonId = 0", Rechnung.class);
                List<Rechnung> rl = tq.getResultList();
                // um holds gross per user name, am the invoice count per user name and vatmap the
                // VAT per rate.
                HashMap<String, Double>um = new HashMap();
                HashMap<Double, Double>vatmap = new HashMap();
                HashMap<String, Integer>am = new HashMap();
                Double tot = 0d, vatot = 0d, rabtot = 0d;
                int anz = 0;
                for(Rechnung r:rl)
                {
                    // Cancelled invoices add nothing to the totals but are still stamped below, so
                    // they move to the archive with this ZBon.
                    if(r.getStoTs() == null)
                    {
                        anz++;
                        tot = tot + r.getRgSum();
                        rabtot = rabtot + r.getRabattAbs();
                        if(um.containsKey(r.getUserName()))
                        {
                            um.put(r.getUserName(), um.get(r.getUserName()) + r.getRgSum());
                            am.put(r.getUserName(), am.get(r.getUserName())+1);
                        }
                        else
                        {
                            um.put(r.getUserName(), r.getRgSum());
                            am.put(r.getUserName(), 1);
                        }
                        // All three slots are merged by rate value as they come. Rate 7.7
                        // appearing in slots 1 and 3 ends up as one entry holding both sums.
                        if(vatmap.containsKey(r.getVat1Satz()))
                        {
                            vatmap.put(r.getVat1Satz(), vatmap.get(r.getVat1Satz()) + r.getVat1Sum());
                        }
                        else
                        {
                            vatmap.put(r.getVat1Satz(), r.getVat1Sum());
                        }
                        if(vatmap.containsKey(r.getVat2Satz()))
                        {
                            vatmap.put(r.getVat2Satz(), vatmap.get(r.getVat2Satz()) + r.getVat2Sum());
                        }
                        else
                        {
                            vatmap.put(r.getVat2Satz(), r.getVat2Sum());
                        }
                        if(vatmap.containsKey(r.getVat3Satz()))
                        {
                            vatmap.put(r.getVat3Satz(), vatmap.get(r.getVat3Satz()) + r.getVat3Sum());
                        }
                        else
                        {
                            vatmap.put(r.getVat3Satz(), r.getVat3Sum());
                        }
                        // vatot is the VAT over all slots, and it fixes the ZBon's VAT and net
                        // amounts.
                        vatot = vatot
                                + r.getVat1Sum()
                                + r.getVat2Sum()
                                + r.getVat3Sum();
                    }
                    // Every open invoice is stamped, whether cancelled or not.
                    r.setzBonId(zb.getZbonId());
                }
                // ZBon totals: 500.00 gross with 35.00 VAT stores 465.00 as net.
                zb.setAmount(tot);
                zb.setVatTotal(vatot);
                zb.setNetAmount(tot-vatot);
                // Users are listed by gross, largest first.
                Map<String, Double> umap = sortByValues(um);
                // Kumuliert nach User
                for(Iterator it = umap.entrySet().iterator(); it.hasNext();)
                {
                    Map.Entry entry = (Map.Entry) it.next();
                    text1 = new Text(String.format("%1$-24.24s %2$5.5s %3$11.11s\n", entry.getKey(),
                            am.get(entry.getKey()), dfCurr.format(entry.getValue())));
                    text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                    myTf.getChildren().add(text1);
                }
                // Count of uncancelled invoices and their gross.
                text1 = new Text(String.format("\n%1$-24.24s %2$5.5s %3$11.11s\n\n", "Bruttoumsatz " + zb.getCurrency(),
                            anz, dfCurr.format(tot)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                
                // Kumulierte VAT
                if (mainApp.hasMwst)
                {
                    // Rates come out in HashMap order.
                    for(Iterator it = vatmap.entrySet().iterator(); it.hasNext();)
                    {
                        Map.Entry entry = (Map.Entry) it.next();
                            text1 = new Text(String.format("./. MWST %1$-10.10s  %2$21.21s\n", String.format("%s",
                                    entry.getKey()) + "%", dfCurr.format(entry.getValue())));
                        text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                        myTf.getChildren().add(text1);
                    }
                }
                // The net shown is the figure just stored on the ZBon.
                text1 = new Text(String.format("\n%1$-24.24s %2$17.17s\n\n", "Nettoumsatz " + zb.getCurrency(),
                        dfCurr.format(zb.getNetAmount())));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Zahlungsmittel
                text1 = new Text("CASHFLOW " + mainApp.dbProps.getProperty("currency", "CHF") + "\n------------------------------------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                
                // All open payment rows are loaded so each can be stamped, including cancelled and
                // XXX rows that are not counted.
                TypedQuery<CashFlow> cq = em.createQuery("select c from CashFlow c where c.zBonId = 0", CashFlow.class);
                List<CashFlow> cl = cq.getResultList();
                // tot and anz are reused for the payment totals; totf and anzf count the
                // foreign-currency rows.
                tot = 0d; anz = 0;
                Double totf = 0d; int anzf = 0;
                String cur = "";
                HashMap<String, Double> zm = new HashMap(); 
                HashMap<String, Double> zmf = new HashMap();
                HashMap<String, Integer> zma = new HashMap();
                HashMap<String, Integer> zmaf = new HashMap();
                // One pass both sums the counted rows and stamps every row.
                for(CashFlow c:cl)
                {
                    if((c.getStoTs() == null) && (!c.getZwId().equals("XXX"))) // Stornos und Umbuchungen (XXX) nicht mitzählen
                    {
                        // Rows in the ZBon currency go to zm and zma, every other currency to zmf
                        // and zmaf.
                        if (c.getCurrency().equals(zb.getCurrency()))
                        {
                            anz++;
                            tot = tot + c.getAmount();
                            if(zm.containsKey(c.getZwId()))
                            {
                                // Amounts are negated while summing, so the maps already hold the
                                // printed values: rows of -30.00 and -20.00 give 50.00.
                                zm.put(c.getZwId(), zm.get(c.getZwId()) + (c.getAmount()* -1));
                                zma.put(c.getZwId(), zma.get(c.getZwId()) + 1);
                            }
                            else
                            {
                                zm.put(c.getZwId(), (c.getAmount()* -1));
                                zma.put(c.getZwId(), 1);
                            }
                        }
                        else
                        {
                            // cur becomes the currency of the last foreign row; when it is not
                            // empty, at least one foreign row was counted.
                            cur = c.getCurrency();
                            anzf++;
                            totf = totf + c.getAmount();
                            if(zmf.containsKey(c.getZwId()))
                            {
                                zmf.put(c.getZwId(), zmf.get(c.getZwId()) + (c.getAmount() * -1));
                                zmaf.put(c.getZwId(), zmaf.get(c.getZwId()) + 1);
                            }
                            else
                            {
                                zmf.put(c.getZwId(), (c.getAmount()* -1));
                                zmaf.put(c.getZwId(), 1);
                            }
                        }
                    }
                    // Every payment row is stamped with the ZBon id, counted or not.
                    c.setzBonId(zb.getZbonId());
                    
                }
                // ttl sums all listed values and ttl2 only cash types and CHG.
                Double ttl = 0d, ttl2 = 0d;
                // Payment types sorted largest first, since the maps hold the negated, printed
                // values.
                Map<String, Double> cmap = sortByValues(zm);
                for(Iterator it = cmap.entrySet().iterator(); it.hasNext();)
                {
                    Map.Entry entry = (Map.Entry) it.next();
                    ttl = ttl + (Double) entry.getValue();
                    text1 = new Text (String.format("%1$-24.24s %2$5.5s %3$11.11s\n", mainApp.zwData.get(entry.getKey().
                            toString()).
                            getText(), zma.get(entry.getKey()), dfCurr.format((Double) entry.getValue())));
                    // Cash types and CHG make up Bareinnahmen.
                    if (mainApp.zwData.get(entry.getKey()).getCash() || entry.getKey().equals("CHG"))
                    {
                        ttl2 = ttl2 + (Double) entry.getValue();
                        text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    }
                    else
                    {
                        text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                    }
                    myTf.getChildren().add(text1);
                }
                // No further negation here, because ttl already sums printed values.
                text1 = new Text (String.format("\n%1$-32.32s %2$9.9s\n", "Total " + zb.getCurrency(), dfCurr.format(ttl)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Cash total in the ZBon currency.
                text1 = new Text (String.format("%1$-32.32s %2$9.9s\n\n", "Bareinnahmen " + zb.getCurrency(), dfCurr.format(ttl2)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Zahlungsmittel Fremdwährung
                if(!cur.isEmpty())
                {

                    // The foreign section appears only when a foreign row was counted, and its
                    // totals carry the label cur.
                    ttl = 0d; ttl2 = 0d;
                    text1 = new Text("CASHFLOW FREMDWÄHRUNG\n------------------------------------------\n");
                    text1.setFill(Color.BLUE);
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                    // Foreign payment types, largest first.
                    Map<String, Double> fmap = sortByValues(zmf);
                    for(Iterator it = fmap.entrySet().iterator(); it.hasNext();)
                    {
                        Map.Entry entry = (Map.Entry) it.next();
                        ttl = ttl + (Double) entry.getValue();
                        text1 = new Text (String.format("%1$-24.24s %2$5.5s %3$11.11s\n", mainApp.zwData.get(entry.getKey().
                                toString()).
                                getText(), zmaf.get(entry.getKey()), dfCurr.format(entry.getValue())));
                        if (mainApp.zwData.get(entry.getKey()).getCash() || entry.getKey().equals("CHG"))
                        {
                            ttl2 = ttl2 + (Double) entry.getValue();
                            text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                        } 
                        else
                        {
                            text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                        }
                        myTf.getChildren().add(text1);
                    }
                    text1 = new Text (String.format("\n%1$-32.32s %2$9.9s\n", "Total " + cur, dfCurr.format(ttl)));
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                    text1 = new Text (String.format("%1$-32.32s %2$9.9s\n\n", "Bareinnahmen " + cur, dfCurr.format(ttl2)));            
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                //Summen W'gruppen/Sparte                
                if (mainApp.props.getProperty("mode.abschluss", "0").equals("0")) {
                    // Heading follows mode.abschluss; the grouping key in the loop follows the
                    // same property.
                    text1 = new Text("WARENGRUPPEN\n------------------------------------------\n");
                }
                else {
                    text1 = new Text("SPARTEN\n------------------------------------------\n");
                }                
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // ttl sums the item prices, ttl2 the tPreis values, vatttl the item VAT.
                ttl = 0d; ttl2 = 0d;
                Double vatttl = 0d;
                // Summen je Warengruppe / Sparte und MwSt-Satz
                TypedQuery<OrderItem> oq = em.createQuery("select o from OrderItem o where o.zBonId = 0 and o.rgNr > 0", OrderItem.class);
                // Items with rgNr > 0 and zbon id 0, each stamped in the loop.
                List<OrderItem> ol = oq.getResultList();
                // hm and hma hold price sum and quantity per group key "id name". The vatmap* maps
                // use the key "id:rate" for quantity, VAT, price sum and price minus VAT.
                HashMap<String, Double>hma = new HashMap();
                HashMap<String, Double>hm = new HashMap();
                HashMap<String, Double>vatmapa = new HashMap();
                HashMap<String, Double>vatmaps = new HashMap();
                HashMap<String, Double>vatmapb = new HashMap();
                HashMap<String, Double>vatmapn = new HashMap();
                // Builds per-group and per-rate sums in Java, since every item has to be touched
                // for stamping anyway.
                for (OrderItem o:ol)
                {
                    // The same item filter as the query in the intermediate report: not cancelled,
                    // type not exactly T or N (matches needs the whole string to match), and type
                    // B only with a non-zero tPreis.
                    if((o.getStoTs() == null) && (!o.getArtType().matches("T|N")) && (((!o.getArtType().equals("B") || (o.getArtType().equals("B") && o.getTPreis()!=0) ))))
                    {
                        // Both branches below overwrite these, so the defaults never reach the
                        // output.
                        String wg = "* <n/a>";
                        int wgNr = 0;
                        if (mainApp.props.getProperty("mode.abschluss", "0").equals("0")) {
                            // The group key joins id and name, so id 12 with name Foo gives "12
                            // Foo".
                            wg = o.getWgId()  +" " + o.getWgName(); wgNr = o.getWgId(); }
                        else {
                            wg = o.getAccId()  +" " + o.getAccName(); wgNr = o.getAccId(); }
                        // hm and hma grow together, so a key present in one is present in the
                        // other.
                        if(hm.containsKey(wg))
                        {
                            hm.put(wg, hm.get(wg) + o.getNettoPreis());
                            hma.put(wg, hma.get(wg) + o.getQty());
                        }
                        else
                        {
                            hm.put(wg, o.getNettoPreis());
                            hma.put(wg, o.getQty());
                        }
                        // The rate key joins group number and rate, so group 12 at rate 7.7 gives
                        // "12:7.7".
                        if(vatmapa.containsKey(Integer.toString(wgNr)+":"+Double.toString(o.getVatSatz())))
                        {
                            vatmapa.put(Integer.toString(wgNr)+":"+Double.toString(o.getVatSatz()), vatmapa.get(Integer.toString(wgNr)+":"+Double.toString(o.getVatSatz())) + o.getQty());
                            vatmaps.put(Integer.toString(wgNr)+":"+Double.toString(o.getVatSatz()), vatmaps.get(Integer.toString(wgNr)+":"+Double.toString(o.getVatSatz())) + o.getVatAmount());
                            vatmapb.put(Integer.toString(wgNr)+":"+Double.toString(o.getVatSatz()), vatmapb.get(Integer.toString(wgNr)+":"+Double.toString(o.getVatSatz())) + o.getNettoPreis());
                            // vatmapn keeps price minus VAT, the net column of the rate line.
                            vatmapn.put(Integer.toString(wgNr)+":"+Double.toString(o.getVatSatz()), vatmapn.get(Integer.toString(wgNr)+":"+Double.toString(o.getVatSatz())) + o.getNettoPreis() - o.getVatAmount());
                        }
                        else
                        {
                            vatmapa.put(Integer.toString(wgNr)+":"+Double.toString(o.getVatSatz()), o.getQty());
                            vatmaps.put(Integer.toString(wgNr)+":"+Double.toString(o.getVatSatz()), o.getVatAmount());
                            vatmapb.put(Integer.toString(wgNr)+":"+Double.toString(o.getVatSatz()), o.getNettoPreis());
                            vatmapn.put(Integer.toString(wgNr)+":"+Double.toString(o.getVatSatz()), (o.getNettoPreis() - o.getVatAmount()));
                        }
                        // ttl and vatttl are the grand totals for the Total lines.
                        ttl = ttl + o.getNettoPreis();
                        ttl2 = ttl2 + o.getTPreis();
                        vatttl = vatttl + o.getVatAmount();
                    }
                    // Stamped whatever the filter decided, so T, N and cancelled items move with
                    // this ZBon as well.
                    o.setzBonId(zb.getZbonId());
                }
                String dtmp;
                // TreeSet sorts the keys as text, so "10 Foo" comes before "9 Bar".
                SortedSet<String> keys = new TreeSet<>(hm.keySet());
                for (String key : keys)
                { 
                    // Group heading with its quantity.
                    text1 = new Text(String.format("%1$-31.31s %2$10.10s\n", key, df.format(hma.get(key)), dfCurr.format(hm.get(key))));
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                    // tot is this group's price sum, used for the total line.
                    tot = hm.get(key);
                    SortedSet<String> vkeys;
                    // vatmapa's keys are walked in text order to find the rate entries that belong
                    // to this group.
                    if (mainApp.hasMwst) {
                        vatot = 0d;
                        vkeys = new TreeSet<>(vatmapa.keySet());
                        for (String vkey : vkeys) {
                            // The part before ":" is compared with the key text up to the first
                            // whitespace, so group "12 Foo" takes "12:7.7" but not "120:7.7".
                            if(vkey.split(":")[0].equals(key.split("\\s")[0])) {
                                // The rate text after the colon is printed as it was formed by
                                // Double.toString.
                                dtmp = vkey.split(":")[1];
                                // Rate line with rate, net, VAT and gross taken from the matching
                                // maps.
                                text1 = new Text(String.format("MWST %1$6.6s  %2$9.9s %3$9.9s %4$9.9s\n", dtmp + "%", dfCurr.format(vatmapn.get(vkey)), dfCurr.format(vatmaps.get(vkey)), dfCurr.format(vatmapb.get(vkey))));
                                text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                                myTf.getChildren().add(text1);
                                // vatot sums this group's VAT; without MWST it stays 0 and the
                                // total line shows the gross as net.
                                vatot = vatot + vatmaps.get(vkey);
                            }
                        }
                    }
                    else {vatot = 0d; };
                    // split with limit 2 keeps the id before the first whitespace for the total
                    // label.
                    text1 = new Text(String.format("%1$-11.11s  %2$9.9s %3$9.9s %4$9.9s\n\n", key.split("\\s",2)[0] + " Total", dfCurr.format(tot - vatot), dfCurr.format(vatot), dfCurr.format(tot)));
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                // Total Brutto over all counted items.
                text1 = new Text(String.format("%1$-32.32s %2$9.9s\n", "Total Brutto", dfCurr.format(ttl)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                if (mainApp.hasMwst) {
                    text1 = new Text(String.format("%1$-32.32s %2$9.9s\n", "Total MwSt", dfCurr.format(vatttl)));
                    text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                    myTf.getChildren().add(text1);
                }
                // Net over all items. Total MwSt shows only with MWST, but vatttl is subtracted
                // either way.
                text1 = new Text(String.format("%1$-32.32s %2$9.9s\n\n", "Total Netto", dfCurr.format(ttl - vatttl)));
                text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text1);
                
                // Rechnungsstornos
                String str = "";
                // The cancellation sections run as queries against the rows already stamped with
                // this ZBon's id.
                text1 = new Text("RECHNUNGSSTORNO\n------------------------------------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                ttl = 0d;
                // The query uses the new ZBon id, so it finds the invoices stamped above. JPA's
                // default AUTO flush mode writes those pending changes before a query runs in the
                // open transaction.
                al = em.createQuery("select stoUserId, min(stoUserName), count(*), sum(rgSum) from Rechnung where zbon_id = " + zb.getZbonId() + " and stoTs is not null group by stoUserId order by 4 desc").getResultList();
                for (Object[] o:al)
                {
                    // Rows with no cancelling user id are skipped.
                    if (o[0] != null) {
                        ttl = ttl + (Double) o[3];
                        text1 = new Text(String.format("%1$-24.24s %2$5.5s %3$11.11s\n", o[0].toString() + " " + o[1].toString(), o[2].toString(), dfCurr.format((Double) o[3])));
                        text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                        myTf.getChildren().add(text1);
                        str = o[3].toString();
                    }
                }
                text1 = new Text(String.format("\n%1$-32.32s %2$9.9s\n\n", "Total Rechnungsstorno", dfCurr.format(ttl)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Artikelstornos
                text1 = new Text("ARTIKELSTORNO\n------------------------------------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                ttl = 0d;
                // Cancelled articles (stoType A) stamped with this ZBon, per cancelling user.
                al = em.createQuery("select stoUserId, min(stoUserName), count(*), sum(nettoPreis) from OrderItem where zbon_id = " + zb.getZbonId() + " and stoType = 'A' and stoTs is not null group by stoUserId order by 4 desc").getResultList();
                for (Object[] o:al)
                {
                    if (o[0] != null)
                    {
                        ttl = ttl + (Double) o[3];
                        text1 = new Text(String.format("%1$-24.24s %2$5.5s %3$11.11s\n",
                                o[0].toString() + " " + o[1].toString(), o[2].toString(), dfCurr.format((Double) o[3])));
                        text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                        myTf.getChildren().add(text1);
                        str = o[3].toString();
                    }
                }
                text1 = new Text(String.format("\n%1$-32.32s %2$9.9s\n\n", "Total Artikelstorno", dfCurr.format(ttl)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Abschluss
                ttl = 0d;
                text1 = new Text("\n------------  Abschluss Ende  ------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);                                
                // Exporte schreiben
                String fname = "Data/Export/" + year + "/"+ month + "/"
                                + mainApp.props.getProperty("stationid", "K10") +
                        "_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_Z" + zb.getZbonId() + "_Abschluss.csv";
                // H2's CSVWRITE writes the query result to the file, separated by semicolons,
                // encoded as CP1252, with an empty field delimiter so values are not quoted.
                // export.format.zbon picks the columns and defaults to all of them.
                q = em.createNativeQuery("call CSVWRITE('" + fname + "', " +
                        "'SELECT " + mainApp.dbProps.getProperty("export.format.zbon", "*") + " FROM ZBon where zbon_id = " + zb.getZbonId() + "', " +
                        "'charset=CP1252 fieldSeparator=; fieldDelimiter=')");
                // The export runs inside the still-open close transaction.
                q.executeUpdate();
                // File names follow <station>_<yyyyMMdd>_Z<id>_<part>.csv in the month's export
                // folder.
                fname = "Data/Export/" + year + "/"+ month + "/"
                                + mainApp.props.getProperty("stationid", "K10") +
                        "_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_Z" + zb.getZbonId() + "_Journal.csv";
                // Journal - Wareneinzeln oder Sparten
                if (mainApp.props.getProperty("mode.abschluss", "0").equals("0")) {
                // The journal column list depends on mode.abschluss and comes from
                // export.format.journal or export.format.journal.sparten.
                q = em.createNativeQuery("call CSVWRITE('" + fname + "', " +
                            "'SELECT " + mainApp.dbProps.getProperty("export.format.journal", "*") + " FROM ORDER_ITEM where zbon_id = " + zb.getZbonId() + "', " +
                        "'charset=CP1252 fieldSeparator=; fieldDelimiter=')");                    
                }
                else {
                    q = em.createNativeQuery("call CSVWRITE('" + fname + "', " +
                                "'SELECT " + mainApp.dbProps.getProperty("export.format.journal.sparten", "*") + " FROM ORDER_ITEM where zbon_id = " 
                                + zb.getZbonId() + "', " +
                            "'charset=CP1252 fieldSeparator=; fieldDelimiter=')");
                }
                // The journal lists all items stamped with this ZBon, cancelled ones included.
                q.executeUpdate();
                
                fname = "Data/Export/" + year + "/"+ month + "/"
                                + mainApp.props.getProperty("stationid", "K10") +
                        "_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_Z" + zb.getZbonId() + "_Rechnungen.csv";
                // Invoices of this ZBon with the rechnung column list.
                q = em.createNativeQuery("call CSVWRITE('" + fname + "', " +
                        "'SELECT " + mainApp.dbProps.getProperty("export.format.rechnung", "*") + " FROM RECHNUNG where zbon_id = " + zb.getZbonId() + "', " +
                        "'charset=CP1252 fieldSeparator=; fieldDelimiter=')");
                q.executeUpdate();
                fname = "Data/Export/" + year + "/"+ month + "/"
                                + mainApp.props.getProperty("stationid", "K10") +
                        "_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_Z" + zb.getZbonId() + "_Cashflow.csv";
                // All payment rows of this ZBon, cancelled ones included.
                q = em.createNativeQuery("call CSVWRITE('" + fname + "', " +
                        "'SELECT " + mainApp.dbProps.getProperty("export.format.cashflow", "*") + " FROM CASHFLOW where zbon_id = " + zb.getZbonId() + "', " +
                        "'charset=CP1252 fieldSeparator=; fieldDelimiter=')");
                q.executeUpdate();
                // One extra file for each payment type whose export flag is set.
                for (ZahlWeg zw:mainApp.zwData.values())
                {
                    // The file name adds the payment-type id and its export prefix.
                    if (zw.getExport())
                    {
                    fname = "Data/Export/" + year + "/"+ month + "/"
                                + mainApp.props.getProperty("stationid", "K10") +
                            "_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_Z" + zb.getZbonId() + "_" +
                            zw.getId() + "_" + zw.getExportPrefix() +".csv";
                        // Inside the outer quoted SQL string, '' stands for one quote, so the
                        // inner query compares zw_id with the quoted id. This file holds only
                        // uncancelled rows.
                        q = em.createNativeQuery("call CSVWRITE('" + fname + "', " +
                                "'SELECT " + mainApp.dbProps.getProperty("export.format.cashflow", "*") + 
                                    " FROM CASHFLOW where STO_TS is null and zbon_id = " + 
                                    zb.getZbonId() + " and zw_id = ''" + zw.getId() + "'' ' , " +
                            "'charset=CP1252 fieldSeparator=; fieldDelimiter=')");
                        q.executeUpdate();
                    }
                }
                // Tabellen Umziehen
                // Nur Rechnungsknoten
                q = em.createNativeQuery("insert into order_item_arch select * from order_item where rg_nr > 0");
                // Copies first, then deletes, both inside the same transaction.
                q.executeUpdate();
                // Only items with rg_nr > 0 move; the rest stay in order_item. insert ... select *
                // needs the archive table to have the same columns in the same order as the live
                // one.
                q = em.createNativeQuery("delete from order_item where rg_nr > 0");
                q.executeUpdate();
                // Invoices move as a whole table: every row still in rechnung goes to the archive.
                q = em.createNativeQuery("insert into rechnung_arch select * from rechnung");
                q.executeUpdate();
                // After this, rechnung is empty.
                q = em.createNativeQuery("delete from rechnung");
                q.executeUpdate();
                // Payment rows move as a whole table, just like the invoices.
                q = em.createNativeQuery("insert into cashflow_arch select * from cashflow");
                q.executeUpdate();
                // After this, cashflow is empty.
                q = em.createNativeQuery("delete from cashflow");
                q.executeUpdate();
                // After this commit the moved rows are gone from the live tables, so a failure
                // from here on, in the second backup or the log steps, leaves the close in place.
                em.getTransaction().commit();
                // Backup in Backupfile (H2 backs up committed data only)
                em.getTransaction().begin();
                // Second backup, named with the ZBon id.
                q = em.createNativeQuery("BACKUP to '" + bckPrefix + "_ZBON_" + zb.getZbonId() +  ".zip'");
                q.executeUpdate();
                // The backup runs in a transaction of its own.
                em.getTransaction().commit();
                // Closed before the log steps, so an error in them reaches the catch with em
                // already closed.
                em.close();
                mainApp.logger.info(mainApp.currentUser.toString() + " : Z" +zb.getZbonId()+" Tagesabschluss beendet");
                // Log rollover und sichern
                RollingFileAppender rfa = (RollingFileAppender) mainApp.logger.getAppender("app");
                // rollOver moves the current log to its first backup, the cashpal.log.1 file read
                // below, so each close starts a fresh log.
                rfa.rollOver();
                // This path has to match the appender's configured file plus the .1 suffix.
                File lf = new File("Data/Logs/cashpal.log.1");
                if(lf.exists())
                {
                    // The rolled log is copied into the export folder, named like the CSV files.
                    Files.copy(lf.toPath(), new File(fe.getAbsolutePath() + "/" + 
                             mainApp.props.getProperty("stationid", "K10") +
                        "_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_Z" + zb.getZbonId() +
                            "_Kasse.log").toPath(), StandardCopyOption.REPLACE_EXISTING);
                    // Deleted after copying so the next rollover starts without it.
                    lf.delete();
                }
            }
            catch (Exception ex)
            {
                // On failure the close transaction is rolled back (unless the closing was already
                // committed and its manager closed), and the partial report is kept with an error
                // banner inserted at the top. The pre-close backup and any CSV files already
                // written stay in place.
                if (em.isOpen()) {
                    if (em.getTransaction().isActive()) {
                        em.getTransaction().rollback();
                    }
                    em.close();
                }
                // The failure is logged with the exception message.
                mainApp.logger.info(mainApp.currentUser.toString() + " : Tagesabschluss fehlgeschlagen " + ex.getMessage());
                Text text1 = new Text("!!! FEHLER IM ABSCHLUSS !!!\n\n");
                text1.setFill(Color.RED);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 24));
                // Index 0 puts the banner above the partial report.
                myTf.getChildren().add(0, text1);
            }
            // Archiv und Exporte in den Failsafe-Pfad kopieren
            try
            {
                // Runs after success and failure alike. Every file in the month's archive folder
                // is copied to the failsafe folder, replacing files of the same name; the first
                // failed copy stops the rest.
                for(File fi:fa.listFiles()) Files.copy(fi.toPath(), new File(fsa.getAbsolutePath() + "/" + fi.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                // The export folder is copied the same way.
                for(File fi:fe.listFiles()) Files.copy(fi.toPath(), new File(fse.getAbsolutePath() + "/" + fi.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // Shows the report, or the partial one with its banner, in place of the placeholder.
            Platform.runLater(() ->
            {
                tfAbr.getChildren().clear();
                tfAbr.getChildren().addAll(myTf.getChildren());
            });
            
        });
    }
    
    /**
     * Reports on archived ZBons idVon to idBis from the archive database and only reads. A single
     * ZBon uses that ZBon's stored header data; a range uses sums across the ZBon rows.
     */
    private void doArchivAbschluss()
    {
        this.runInBackground(() -> {
            TextFlow myTf = new TextFlow();
            // Closed once after the try, whether it succeeded or not.
            EntityManager em = eml.createEntityManager();
            String label = "";
            myTf.getChildren().clear();
            try
            {
                Text text1;
                // A placeholder, replaced in both branches.
                ZBon zb = new ZBon();
                // Equal bounds select the single-ZBon layout.
                if (idVon == idBis)
                {
                    text1 = new Text("ARCHIVABSCHLUSS\n\n");
                    text1.setFill(Color.BLACK);
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 24));
                    myTf.getChildren().add(text1);
                    text1 = new Text("Z-BON Nr. " + idVon + "\n\n");
                    text1.setFill(Color.BLACK);
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 24));
                    myTf.getChildren().add(text1);
                    // find returns null for a missing id; the next call then throws and the error
                    // banner is shown.
                    zb = em.find(ZBon.class, idVon);
                    // Remarks print only when non-blank.
                    if (!zb.getRemarks().trim().isEmpty())
                    {
                        text1 = new Text(zb.getRemarks().trim() + "\n");
                        text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                        myTf.getChildren().add(text1);
                        text1 = new Text("\n");
                        myTf.getChildren().add(text1);
                    }
                }
                else
                {
                    text1 = new Text("ARCHIVAUSWERTUNG\n\n");
                    text1.setFill(Color.BLACK);
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 24));
                    myTf.getChildren().add(text1);
                    text1 = new Text("ZBON " + idVon + " bis " + idBis + " \n\n");
                    text1.setFill(Color.BLACK);
                    myTf.getChildren().add(text1);
                    // A native aggregate over the ZBon rows of the range. The casts expect the
                    // types the driver returns, such as BigInteger for the summed count.
                    Object[] o = (Object[]) em.
                         createNativeQuery("select sum(RG_CNT), min(FIRST_RG_NR), max(LAST_RG_NR), min(FIRST_TS), max(LAST_TS), min(CURRENCY), sum(AMOUNT), sum(AMOUNT_NET) from ZBon where zbon_id between "
                                 + idVon + " and " + idBis)
                         .getSingleResult();
                    // This ZBon is built in memory and never persisted.
                    zb = new ZBon();
                    // Two ZBons with 40 and 35 invoices give 75.
                    zb.setRgCnt((((BigInteger) o[0]).intValue()));
                    // The range spans the lowest first and highest last invoice number.
                    zb.setFirstRg((Integer) o[1]);
                    zb.setLastRg((Integer) o[2]);
                    zb.setFirstTs((Timestamp) o[3]);
                    zb.setLastTs((Timestamp) o[4]);
                    zb.setCurrency((String) o[5]);
                    zb.setAmount((Double) o[6]);
                    zb.setNetAmount((Double) o[7]);
                }
                // Restyles the Text added last: the range line in the range case, and in the
                // single case the ZBon number or the blank line after the remarks.
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 24));
                Text text2 = new Text("##########################################\n\n");
                text2.setFill(Color.BLUE);
                text2.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text2);
                // Adressblock
                if (!mainApp.dbProps.getProperty("adr1", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr1", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if (!mainApp.dbProps.getProperty("adr2", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr2", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if (!mainApp.dbProps.getProperty("adr3", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr3", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if (!mainApp.dbProps.getProperty("adr4", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr4", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if (!mainApp.dbProps.getProperty("adr5", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr5", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                if (!mainApp.dbProps.getProperty("adr6", "n/a").isEmpty())
                {
                    text1 = new Text(mainApp.dbProps.getProperty("adr6", "n/a") + "\n");
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                text1 = new Text("\n");
                myTf.getChildren().add(text1);
                text1 = new Text(String.format("%1$-14.14s        %2$-10.10s  %3$-8.8s\n", "Erstellt am",
                        dateFormat.format(new Date()), timeFormat.format(new Date())));
                text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text1);
                // Times come from the ZBon, either stored or as the min and max across the range.
                text1 = new Text(String.format("%1$-14.14s        %2$-10.10s  %3$-8.8s\n", "Erste Buchung",
                     dateFormat.format(zb.getFirstTs()),
                            timeFormat.format(zb.getFirstTs())));
                text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text1);
                
                // Letzte Buchung
                text1 = new Text(String.format("%1$-14.14s        %2$-10.10s  %3$-8.8s\n",
                            "Letzte Buchung",
                            dateFormat.format(zb.getLastTs()),
                            timeFormat.format(zb.getLastTs())));
                text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text1);
                text1 = new Text(String.format("%1$-17.17s     %2$10.10s  %3$8.8s\n", "RG-Nummer von/bis",
                        zb.getFirstRg(), zb.getLastRg()));
                text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text1);
                text1 = new Text(String.format("%1$-17.17s     %2$-10.10s  %3$8.8s\n", "Anzahl Rechnungen",
                        "", zb.getRgCnt()));
                text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text1);
                text1 = new Text("\n");
                myTf.getChildren().add(text1);
                // A single ZBon shows the station and user stored on it; a range shows the current
                // station and user.
                if (idVon == idBis)
                {
                    // Station stored at close time.
                    label = String.format("%1$-14.14s%2$28.28s\n", "Station-ID", zb.getStationId());
                    text1 = new Text(label);
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                    label = String.format("%1$-14.14s%2$28.28s\n", "Erstellt von", zb.getUserName());
                    text1 = new Text(label);
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                else
                {
                    // A range has no single station, so the local one is shown.
                    label = String.format("%1$-14.14s%2$28.28s\n", "Station-ID", mainApp.props.
                            getProperty("stationid", "K10"));
                    text1 = new Text(label);
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                    label = String.format("%1$-14.14s%2$28.28s\n", "Erstellt von", mainApp.currentUser.getUserName());
                    text1 = new Text(label);
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                // Umsatz
                text1 = new Text("\n");
                myTf.getChildren().add(text1);
                text1 = new Text("UMSATZ\n------------------------------------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Rechnungsdaten
                TypedQuery<RechnungArch> tq = em.createQuery("select r from RechnungArch r where r.zBonId between " + idVon + " and " + idBis, RechnungArch.class);
                List<RechnungArch> rl = tq.getResultList();
                HashMap<String, Double>um = new HashMap();
                HashMap<Double, Double>vatmap = new HashMap();
                HashMap<String, Integer>am = new HashMap();
                Double tot = 0d, vatot = 0d, rabtot = 0d;
                int anz = 0;
                // Sums are built per entity as in the day close, but no stamping is done here.
                for(RechnungArch r:rl)
                {
                    if(r.getStoTs() == null)
                    {
                        anz++;
                        tot = tot + r.getRgSum();
                        rabtot = rabtot + r.getRabattAbs();
                        if(um.containsKey(r.getUserName()))
                        {
                            um.put(r.getUserName(), um.get(r.getUserName()) + r.getRgSum());
                            am.put(r.getUserName(), am.get(r.getUserName())+1);
                        }
                        else
                        {
                            um.put(r.getUserName(), r.getRgSum());
                            am.put(r.getUserName(), 1);
                        }
                        if(vatmap.containsKey(r.getVat1Satz()))
                        {
                            vatmap.put(r.getVat1Satz(), vatmap.get(r.getVat1Satz()) + r.getVat1Sum());
                        }
                        else
                        {
                            vatmap.put(r.getVat1Satz(), r.getVat1Sum());
                        }
                        if(vatmap.containsKey(r.getVat2Satz()))
                        {
                            vatmap.put(r.getVat2Satz(), vatmap.get(r.getVat2Satz()) + r.getVat2Sum());
                        }
                        else
                        {
                            vatmap.put(r.getVat2Satz(), r.getVat2Sum());
                        }
                        if(vatmap.containsKey(r.getVat3Satz()))
                        {
                            vatmap.put(r.getVat3Satz(), vatmap.get(r.getVat3Satz()) + r.getVat3Sum());
                        }
                        else
                        {
                            vatmap.put(r.getVat3Satz(), r.getVat3Sum());
                        }
                        vatot = vatot
                                + r.getVat1Sum()
                                + r.getVat2Sum()
                                + r.getVat3Sum();
                    }
                }
                
                // Gross per user, largest first.
                Map<String, Double> umap = sortByValues(um);
                // Kumuliert nach User
                for(Iterator it = umap.entrySet().iterator(); it.hasNext();)
                {
                    Map.Entry entry = (Map.Entry) it.next();
                    text1 = new Text(String.format("%1$-24.24s %2$5.5s %3$11.11s\n", entry.getKey(),
                            am.get(entry.getKey()), dfCurr.format(entry.getValue())));
                    text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                    myTf.getChildren().add(text1);
                }
                // Count of uncancelled invoices and their gross.
                text1 = new Text(String.format("\n%1$-24.24s %2$5.5s %3$11.11s\n\n", "Bruttoumsatz " + zb.getCurrency(),
                            anz, dfCurr.format(tot)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                
                // Kumulierte VAT
                if (mainApp.hasMwst)
                {
                    for(Iterator it = vatmap.entrySet().iterator(); it.hasNext();)
                    {
                        Map.Entry entry = (Map.Entry) it.next();
                        text1 = new Text(String.format("./. MWST %1$-10.10s  %2$21.21s\n", String.format("%s",
                                    entry.getKey()) + "%", dfCurr.format(entry.getValue())));
                        text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                        myTf.getChildren().add(text1);
                    }
                }
                // The net is the ZBon's stored amount (or its sum over the range), not recomputed
                // from the VAT gathered above.
                text1 = new Text(String.format("\n%1$-24.24s %2$17.17s\n\n", "Nettoumsatz " + zb.getCurrency(),
                        dfCurr.format(zb.getNetAmount())));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Zahlungsmittel
                text1 = new Text("CASHFLOW " + mainApp.dbProps.getProperty("currency", "CHF") + "\n------------------------------------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Archived payment rows of the range, counted the same way as in the day close.
                TypedQuery<CashFlowArch> cq = em.createQuery("select c from CashFlowArch c where c.zBonId between " + idVon + " and " + idBis, CashFlowArch.class);
                List<CashFlowArch> cl = cq.getResultList();
                tot = 0d; anz = 0;
                Double totf = 0d; int anzf = 0;
                String cur = "";
                HashMap<String, Double> zm = new HashMap(); 
                HashMap<String, Double> zmf = new HashMap();
                HashMap<String, Integer> zma = new HashMap();
                HashMap<String, Integer> zmaf = new HashMap();
                for(CashFlowArch c:cl)
                {
                    if((c.getStoTs() == null) && (!c.getZwId().equals("XXX"))) // Stornos und Umbuchungen (XXX) nicht mitzählen
                    {
                        // For a range, zb's currency is min(CURRENCY) across the ZBons.
                        if (c.getCurrency().equals(zb.getCurrency()))
                        {
                            anz++;
                            tot = tot + c.getAmount();
                            if(zm.containsKey(c.getZwId()))
                            {
                                zm.put(c.getZwId(), zm.get(c.getZwId()) + (c.getAmount()* -1));
                                zma.put(c.getZwId(), zma.get(c.getZwId()) + 1);
                            }
                            else
                            {
                                zm.put(c.getZwId(), (c.getAmount()* -1));
                                zma.put(c.getZwId(), 1);
                            }
                        }
                        else
                        {
                            // cur becomes the last foreign currency seen.
                            cur = c.getCurrency();
                            anzf++;
                            totf = totf + c.getAmount();
                            if(zmf.containsKey(c.getZwId()))
                            {
                                zmf.put(c.getZwId(), zmf.get(c.getZwId()) + (c.getAmount() * -1));
                                zmaf.put(c.getZwId(), zmaf.get(c.getZwId()) + 1);
                            }
                            else
                            {
                                zmf.put(c.getZwId(), (c.getAmount()* -1));
                                zmaf.put(c.getZwId(), 1);
                            }
                        }
                    }
                }
                Double ttl = 0d, ttl2 = 0d;
                // Payment types by amount, largest first.
                Map<String, Double> cmap = sortByValues(zm);
                for(Iterator it = cmap.entrySet().iterator(); it.hasNext();)
                {
                    Map.Entry entry = (Map.Entry) it.next();
                    ttl = ttl + (Double) entry.getValue();
                    text1 = new Text (String.format("%1$-24.24s %2$5.5s %3$11.11s\n", mainApp.zwData.get(entry.getKey().
                            toString()).
                            getText(), zma.get(entry.getKey()), dfCurr.format((Double) entry.getValue())));
                    if (mainApp.zwData.get(entry.getKey()).getCash() || entry.getKey().equals("CHG"))
                    {
                        ttl2 = ttl2 + (Double) entry.getValue();
                        text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    }
                    else
                    {
                        text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                    }
                    myTf.getChildren().add(text1);
                }
                text1 = new Text (String.format("\n%1$-32.32s %2$9.9s\n", "Total " + zb.getCurrency(), dfCurr.format(ttl)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                text1 = new Text (String.format("%1$-32.32s %2$9.9s\n\n", "Bareinnahmen " + zb.getCurrency(), dfCurr.format(ttl2)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Zahlungsmittel Fremdwährung
                if(!cur.isEmpty())
                {
                    // Reset for the foreign section.
                    ttl = 0d; ttl2 = 0d;
                    text1 = new Text("CASHFLOW FREMDWÄHRUNG\n------------------------------------------\n");
                    text1.setFill(Color.BLUE);
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                    // Foreign payment types, largest first.
                    Map<String, Double> fmap = sortByValues(zmf);
                    for(Iterator it = fmap.entrySet().iterator(); it.hasNext();)
                    {
                        Map.Entry entry = (Map.Entry) it.next();
                        ttl = ttl + (Double) entry.getValue();
                        text1 = new Text (String.format("%1$-24.24s %2$5.5s %3$11.11s\n", mainApp.zwData.get(entry.getKey().
                                toString()).
                                getText(), zmaf.get(entry.getKey()), dfCurr.format(entry.getValue())));
                        if (mainApp.zwData.get(entry.getKey()).getCash() || entry.getKey().equals("CHG"))
                        {
                            ttl2 = ttl2 + (Double) entry.getValue();
                            text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                        } 
                        else
                        {
                            text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                        }
                        myTf.getChildren().add(text1);
                    }
                    text1 = new Text (String.format("\n%1$-32.32s %2$9.9s\n", "Total " + cur, dfCurr.format(ttl)));
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                    text1 = new Text (String.format("%1$-32.32s %2$9.9s\n\n", "Bareinnahmen " + cur, dfCurr.format(ttl2)));            
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                }
                //Summen W'gruppen
                List<Object[]> al;
                // Aggregated in the query, grouped by group and rate as in the intermediate
                // report.
                if (mainApp.props.getProperty("mode.abschluss", "0").equals("0")) {
                    text1 = new Text("WARENGRUPPEN\n------------------------------------------\n");
                    // Same filter as live, over the archive range.
                    al = em.createQuery("select o.wgId, o.wgName, o.vatSatz, sum(vatAmount), sum(o.qty), sum(o.nettoPreis) from OrderItemArch o where o.stoTs is null and o.zBonId between " + idVon + " and " + idBis + " and o.rgNr > 0 and o.artType not in ('T','N') and (o.artType != 'B' or (o.artType = 'B' and o.tPreis <> 0)) group by o.wgId, o.wgName, o.vatSatz  order by 1, 3").getResultList();
                }
                else {
                    text1 = new Text("SPARTEN\n------------------------------------------\n");
                    al = em.createQuery("select o.accId, o.accName, o.vatSatz, sum(vatAmount), sum(o.qty), sum(o.nettoPreis) from OrderItemArch o where o.stoTs is null and o.zBonId between " + idVon + " and " + idBis + " and o.rgNr > 0 and o.artType not in ('T', 'N')  and (o.artType != 'B' or (o.artType = 'B' and o.tPreis <> 0)) group by o.accId, o.accName, o.vatSatz order by 1, 3").getResultList();
                }                
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                ttl = 0d;
                // The same control break as in the intermediate report.
                int keyOld=-1;
                String wgOld="";
                Double vttl = 0d;
                ttl = 0d; tot = 0d; Double qty = 0d; vatot = 0d;
                vatmap = new HashMap();
                HashMap<Double, Double>vatmapa = new HashMap();
                HashMap<Double, Double>vatmapn = new HashMap();
                // Rows of one group arrive together, ordered by rate.
                for (Object[] o:al)
                {
                    if (keyOld<0)
                    {
                        keyOld = (Integer) o[0];
                        wgOld = o[1].toString();
                    }
                    else
                    {
                        // A group change prints the finished group and resets the per-group sums.
                        if (keyOld != (Integer) o[0])
                        {
                            text1 = new Text(String.format("%1$-31.31s %2$10.10s\n", Integer.toString(keyOld) + " " + wgOld, df.format(qty)));
                            text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                            myTf.getChildren().add(text1);
                            // VAT total
                            if (mainApp.hasMwst)
                            {
                                Iterator it = vatmap.entrySet().iterator();
                                while (it.hasNext())
                                {
                                    Map.Entry entry = (Map.Entry) it.next();
                                    text1 = new Text (String.format("MWST %1$6.6s  %2$9.9s %3$9.9s %4$9.9s\n", String.format("%s", entry.getKey()) + "%", dfCurr.format(vatmapn.get(entry.getKey())-vatmap.get(entry.getKey())), dfCurr.format(entry.getValue()), dfCurr.format(vatmapn.get(entry.getKey()))));
                                    text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                                    myTf.getChildren().add(text1);
                                }
                            }
                            text1 = new Text(String.format("%1$-11.11s  %2$9.9s %3$9.9s %4$9.9s\n\n", keyOld + " Total", dfCurr.format(tot - vatot), dfCurr.format(vatot), dfCurr.format(tot)));
                            text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                            myTf.getChildren().add(text1);
                            keyOld = (Integer) o[0];
                            wgOld = o[1].toString();
                            tot = 0d; qty = 0d; vatot = 0d;
                            vatmap = new HashMap();
                            vatmapa = new HashMap();
                            vatmapn = new HashMap();
                        }
                    }
                    // The current row counts toward its group.
                    tot = tot + (Double) o[5];
                    ttl = ttl + (Double) o[5];
                    qty = qty + (Double) o[4];
                    if (vatmap.containsKey((Double) o[2]))
                    {
                        vatmap.put((Double) o[2], vatmap.get((Double) o[2]) + (Double) o[3]);
                        vatmapa.put((Double) o[2], vatmapa.get((Double) o[2]) + (Double) o[4]);
                        vatmapn.put((Double) o[2], vatmapn.get((Double) o[2]) + (Double) o[5]);
                    }
                    else
                    {
                        vatmap.put((Double) o[2], (Double) o[3]);
                        vatmapa.put((Double) o[2], (Double) o[4]);
                        vatmapn.put((Double) o[2], (Double) o[5]);
                    }
                    vttl = vttl + (Double) o[3];
                    vatot = vatot + (Double) o[3];
                }
                // The last group is printed after the loop.
                if (!al.isEmpty())    
                {
                    // Heading of the last group.
                    text1 = new Text(String.format("%1$-31.31s %2$10.10s\n", Integer.toString(keyOld) + " " + wgOld, df.format(qty)));
                    text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                    myTf.getChildren().add(text1);
                    // VAT total
                    Iterator it = vatmap.entrySet().iterator();
                    if (mainApp.hasMwst)
                    {
                        while (it.hasNext())
                        {
                            Map.Entry entry = (Map.Entry) it.next();
                            text1 = new Text (String.format("MWST %1$6.6s  %2$9.9s %3$9.9s %4$9.9s\n", String.format("%s", entry.getKey()) + "%", dfCurr.format(vatmapn.get(entry.getKey())-vatmap.get(entry.getKey())), dfCurr.format(entry.getValue()), dfCurr.format(vatmapn.get(entry.getKey()))));
                            text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                            myTf.getChildren().add(text1);
                        }
                    }
                    text1 = new Text(String.format("%1$-11.11s  %2$9.9s %3$9.9s %4$9.9s\n\n", keyOld + " Total", dfCurr.format(tot - vatot), dfCurr.format(vatot), dfCurr.format(tot)));
                    text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                    myTf.getChildren().add(text1);
                }                
                // Grand totals over all groups of the range.
                text1 = new Text(String.format("%1$-32.32s %2$9.9s\n", "Total Brutto", dfCurr.format(ttl)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                if (mainApp.hasMwst) {
                    text1 = new Text(String.format("%1$-32.32s %2$9.9s\n", "Total MwSt", dfCurr.format(vttl)));
                    text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                    myTf.getChildren().add(text1);
                }
                // Net over the range.
                text1 = new Text(String.format("%1$-32.32s %2$9.9s\n\n", "Total Netto", dfCurr.format(ttl - vttl)));
                text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                myTf.getChildren().add(text1);
                
                // Rechnungsstornos
                text1 = new Text("RECHNUNGSSTORNO\n------------------------------------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                ttl = 0d;
                // Cancelled archived invoices of the range, per cancelling user.
                al = em.createQuery("select stoUserId, min(stoUserName), count(*), sum(rgSum) from RechnungArch where zbon_id between " + idVon + " and " + idBis + " and stoTs is not null group by stoUserId order by 4 desc").getResultList();
                String str = "";
                for (Object[] o:al)                
                {
                    if (o[0] != null)
                    {
                        ttl = ttl + (Double) o[3];
                        text1 = new Text(String.format("%1$-24.24s %2$5.5s %3$11.11s\n",
                                o[0].toString() + " " + o[1].toString(), o[2].toString(), dfCurr.format((Double) o[3])));
                        text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                        myTf.getChildren().add(text1);
                        str = o[3].toString();
                    }
                }
                text1 = new Text(String.format("\n%1$-32.32s %2$9.9s\n\n", "Total Rechnungsstorno", dfCurr.format(ttl)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Artikelstornos
                text1 = new Text("ARTIKELSTORNO\n------------------------------------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                ttl = 0d;
                // Cancelled archived articles of the range.
                al = em.createQuery("select stoUserId, min(stoUserName), count(*), sum(nettoPreis) from OrderItemArch where zbon_id between " + idVon + " and " + idBis + " and stoType = 'A' and stoTs is not null group by stoUserId order by 4 desc").getResultList();
                for (Object[] o:al)                
                {
                    if (o[0] != null)
                    {
                        ttl = ttl + (Double) o[3];
                        text1 = new Text(String.format("%1$-24.24s %2$5.5s %3$11.11s\n",
                                o[0].toString() + " " + o[1].toString(), o[2].toString(), dfCurr.format((Double) o[3])));
                        text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
                        myTf.getChildren().add(text1);
                        str = o[3].toString();
                    }
                }
                text1 = new Text(String.format("\n%1$-32.32s %2$9.9s\n\n", "Total Artikelstorno", dfCurr.format(ttl)));
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);
                // Abschluss
                ttl = 0d;
                text1 = new Text("\n------------  Abschluss Ende  ------------\n");
                text1.setFill(Color.BLUE);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
                myTf.getChildren().add(text1);                                
            }
            catch (Exception ex)
            {
                // The banner goes on top of the partial report.
                Text text1 = new Text("!!! FEHLER BEI AUSWERTUNG !!!\n\n");
                text1.setFill(Color.RED);
                text1.setFont(Font.font("Courier New", FontWeight.BOLD, 24));
                // Index 0 puts it first.
                myTf.getChildren().add(0, text1);
                // The stack trace goes to standard error.
                ex.printStackTrace();
            }
            // Closed after both paths.
            em.close();
            // Hands the text over on the FX thread.
            Platform.runLater(() ->
            {
                tfAbr.getChildren().clear();
                tfAbr.getChildren().addAll(myTf.getChildren());
            });
        });
    }

    /**
     * Runs one report body off the FX thread. It is called on the FX thread, disables the whole
     * dialog and shows a wait cursor; only onSucceeded turns both back. The report bodies catch
     * their own exceptions inside, so they normally end in success.
     */
    private void runInBackground(Runnable runnable)
    {
        // Disabling the root also disables OK and cancel while the report runs.
        dialogStage.getScene().getRoot().setDisable(true);
        // Shows the wait cursor over the dialog.
        dialogStage.getScene().setCursor(Cursor.WAIT);
        // A raw Task whose call just runs the body; the returned null is not used.
        Task task = new Task()
        {
            @Override
            protected Object call() throws Exception
            {
                // Runs on the task's own thread.
                runnable.run();
                return null;
            }
        };
        // onSucceeded runs on the FX thread, so the scene may be changed there; a task that fails
        // instead leaves the dialog disabled.
        task.setOnSucceeded(new EventHandler<WorkerStateEvent>()
        {
            @Override
            public void handle(WorkerStateEvent event)
            {
                // Re-enables the dialog.
                dialogStage.getScene().getRoot().setDisable(false);
                dialogStage.getScene().setCursor(Cursor.DEFAULT);
            }
        });
        // A new thread per report.
        new Thread(task).start();
    }

    /**
     * Fills cbUser with the users an admin or manager may pick, preselects the current user, and
     * attaches the listener that reruns the personal report.
     */
    private void populateUserFilter()
    {
        // Users come from the live database, or from the archive one in archive mode.
        EntityManager em = mainApp.emf.createEntityManager();
        if (archiv)
        {
            // Archive mode takes users from eml.
            em = eml.createEntityManager();
        }
        // All users are read and then filtered in Java.
        TypedQuery<User> tq = em.createQuery("select u from User u", User.class);
        List<User> ul = tq.getResultList();
        em.close();
        for (User u : ul)
        {
            // Admins and training users are left out.
            if ((!u.isAdmin()) && (!u.isTraining()))
            {
                cbUser.getItems().add(u);
            }
        }
        // The current user is preselected, found by id among the users read above. An admin is
        // not in the list, so the selection stays empty and falls back to the first entry.
        cbUser.getItems().stream().filter(u -> u.getId() == mainApp.currentUser.getId()).forEach(cbUser.getSelectionModel()::select);
        // Falls back to the first entry when the current user is not in the list.
        if (cbUser.getSelectionModel().isEmpty())
        {
            cbUser.getSelectionModel().select(0);
        }
        // The listener reacts to every later change of the chosen user.
        cbUser.valueProperty().addListener(new ChangeListener<User>()
        {
            @Override
            public void changed(ObservableValue ov, User t, User t1)
            {
                // Reruns only for the personal report, with an actual selection, and after
                // setDialogStage has set initialized.
                if (lblHeader.getText().equals("Personalabschluss") && cbUser.getSelectionModel().getSelectedItem() != null
                    && initialized)
                {
                    // archiv picks the live or the archive personal report for the selected user
                    // id.
                    if (!archiv)
                    {
                        doPersonalAbschluss(cbUser.getSelectionModel().getSelectedItem().getId());
                    }
                    else
                    {
                        doArchPersonalAbschluss(cbUser.getSelectionModel().getSelectedItem().getId());
                    }
                }
            }
        });
    }
}
