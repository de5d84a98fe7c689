/*
 * Builds receipt-printer byte streams in memory and sends each finished stream as one raw job to
 * the javax.print service whose name equals the configured port. Slips run startBonJob, then
 * addBonItem per item, then printBonJob. Bills run startBillJob, then addBillItem, then
 * printBillJob. Both sequences share the printData buffer and pendingJob; slips also share the
 * order-id range and the storno flag. Reports, the test page, logo upload and the drawer pulse
 * each build and send their own buffer in one call. Small helpers append control bytes and CP437
 * text to printData.
 */
package ch.velvera.cashpal.services;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.Customer;
import ch.velvera.cashpal.model.ICashFlow;
import ch.velvera.cashpal.model.IOrderItem;
import ch.velvera.cashpal.model.IRechnung;
import ch.velvera.cashpal.model.OrderItem;
import ch.velvera.cashpal.model.Rechnung;
import ch.velvera.cashpal.model.Tisch;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;

import javafx.scene.Node;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import javax.imageio.ImageIO;
import javax.persistence.EntityManager;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public final class PrintEngineESCP implements IPrintEngine {

    /**
     * Stays null when no print service name equals the port given to a constructor. The job
     * methods then do nothing; printSampler and saveLogo test only this field, not active.
     */
    private javax.print.PrintService printer;     // Instance of the printer

    /**
     * Money format with two decimals and grouping, e.g. 1234.5 gives 1,234.50 with the default
     * locale's separators. It is used for unit prices, totals, VAT rows, discounts and payments.
     */
    private DecimalFormat dfCurr = new DecimalFormat("###,##0.00");
    /**
     * Quantity and percentage format with up to three decimals and no trailing zeros: 2 gives 2,
     * 2.5 gives 2.5.
     */
    private DecimalFormat df = new DecimalFormat("#.###");

    /**
     * Shared output buffer. Start methods and one-call jobs replace it with a new stream, the
     * helpers append to it, and after a successful send it is set to null, so helper calls belong
     * between a start method and its print method.
     */
    ByteArrayOutputStream printData = new ByteArrayOutputStream();
    /**
     * Flavor for every SimpleDoc built here: the buffer goes out as a byte array and the document
     * type is left for the print service to sense.
     */
    javax.print.DocFlavor dfl = javax.print.DocFlavor.BYTE_ARRAY.AUTOSENSE;

    /**
     * myName is printed at the foot of slips and bills and appears in offline dialogs. myPort is
     * the exact service name searched for.
     */
    private String myName, myPort;
    private Main mainApp;
    private String format;
    private boolean active;
    /**
     * True from a start method until its print method sends or drops the buffer; hasPendingJob
     * reports it.
     */
    private boolean pendingJob = false;
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Image last read by saveLogo; only that method uses it.
     */
    private BufferedImage logo = null;

    private Tisch myTable;
    private Rechnung myRechnung;
    /**
     * Bill set by startBillJob and read by printBillJob for the discount, the VAT rows, the totals
     * and the second currency.
     */
    private IRechnung myRechnungArch;

    /**
     * Reset to true by startBonJob, so the storno banner prints once, above the first cancelled
     * item of a slip.
     */
    private Boolean firstStorno = true;
    /**
     * Order ids of the first and last item on the current slip; 0 means no item has been added
     * yet.
     */
    private int firstBon;
    private int lastBon;

    /**
     * Keeps the first print service whose name equals prtPort exactly. prtName is only a label and
     * format is returned by getFormat. The active flag is stored as given, even when no service
     * matched.
     */
    public PrintEngineESCP(final String prtName, final String prtPort, final String format, final Boolean active) {
        myName = prtName;
        myPort = prtPort;
        this.format = format;
        this.active = active;
        // With both arguments null, the lookup returns every installed service regardless of
        // flavor or attributes.
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        for (int i = 0; i < services.length; i++) {
            if (services[i].getName().equals(prtPort)) {
                printer = services[i];
                break;
            }
        }
    }

    /**
     * Drawer-only variant. active ends true only when a service named prtPort is found: each
     * non-matching service sets it false, a match sets it true and breaks out, and with no
     * services it keeps the default false.
     */
    public PrintEngineESCP(final String prtPort) {  // Use this for Cash Drawer ONLY!

        myName = "DRAWER";
        myPort = prtPort;
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        for (int i = 0; i < services.length; i++) {
            if (services[i].getName().equals(prtPort)) {
                printer = services[i];
                this.active = true;
                break;
            }
            this.active = false;
        }
    }

    public PrintEngineESCP()
   {
        throw new UnsupportedOperationException("Not supported yet."); 
   }

    /**
     * Starts a slip for tbl. It clears the order-id range and the storno flag, opens a fresh
     * buffer, and writes the centered header, a 42-character rule, the current date and time, and
     * any demo or training banner. Nothing is sent until printBonJob.
     */
    @Override
    public void startBonJob(final Tisch tbl) {
        if (printer != null && active) {

            firstBon = 0;
            lastBon = 0;

            myTable = tbl;
            pendingJob = true;      
            firstStorno = true;

            try {
                printData = new ByteArrayOutputStream();
                resetToDefault();
                escInit();

                setJustification(1);
                printStringCR(mainApp.dbProps.getProperty("adr1", "Beispiel Gastro"));
                feed(1);
                // Fields are cut to 4 + 6 + 32 = 42 columns. Any table number starting with OTC
                // shows as OTC, e.g. OTC17 prints OTC, and the user name is right-aligned.
                printStringCR(String.format("Ti: %1$-6.6s%2$32.32s", tbl.getTischNr().startsWith("OTC") ? "OTC" : tbl.getTischNr(), tbl.getUserName()));
                setJustification(0);
                printStringCR("__________________________________________");
                // Date left in 30 columns and time right-aligned in 12, filling the 42-column
                // line.
                printStringCR(String.format("%1$-30.30s%2$12.12s", dateFormat.format(new Date()), timeFormat.format(new Date())));

                if (mainApp.isDemo) {
                    setJustification(1);
                    setFontB();
                    // setSize(1,1) writes 17 (see setSize). Font, size and justification are
                    // restored right after the banner so the following lines print normally.
                    setSize(1, 1);
                    printStringCR("*** D E M O ***");
                    setJustification(0);
                    setFontA();
                    setSize(0, 0);
                }

                if (mainApp.isTraining) {
                    setJustification(1);
                    setFontB();
                    setSize(1, 1);
                    printStringCR("** T R A I N I N G **");
                    setJustification(0);
                    setFontA();
                    setSize(0, 0);
                }

                feed(1);

            } catch (Exception ex) {
                // Errors at slip start are only printed to standard error; pendingJob stays true.
                ex.printStackTrace();

            }
        }
    }

    
    /**
     * Prints a report in one call. Each child of the flow is cast to Text and written without a
     * line end, so line breaks must be inside the texts themselves. A non-Text child throws inside
     * the try block and nothing is sent. The demo and training banners come first.
     */
    @Override
    public void printReport(final TextFlow tfReport) {
       
        Text txt;
        
        if (printer != null && active) {
            try {
                // Replaces printData, so a report printed while a slip or bill is open discards
                // that job's bytes.
                printData = new ByteArrayOutputStream();
                resetToDefault();
                escInit();
                setJustification(1);
                
                if (mainApp.isDemo) {
                    setFontB();
                    setSize(1, 1);
                    printStringCR("*** D E M O ***");
                    setFontA();
                    setSize(0, 0);
                }

                if (mainApp.isTraining) {
                    setFontB();
                    setSize(1, 1);
                    printStringCR("** T R A I N I N G **");
                    setFontA();
                    setSize(0, 0);
                }                
                
                for (Node nd : tfReport.getChildren()){
                    txt = (Text)nd;
                    // Exact comparison: only size 24.0 selects font B at double width
                    // (setSize(2,1)); a size such as 22 or 24.5 prints in font A at normal size.
                    if (txt.getFont().getSize() == 24.0) {            
                        setFontB();
                        setSize(2, 1);
                    } else {
                        setFontA();
                        setSize(0, 0);
                    }
                    // The style name must equal Bold exactly; any other style turns bold off
                    // again, so bold never leaks into the next text.
                    if ((txt.getFont().getStyle()).equals("Bold")) setBold(true);
                    else setBold(false);

                    printString(txt.getText());
                }
                
                feedAndCut(5);

                javax.print.DocPrintJob printJob = printer.createPrintJob();
                // The whole buffer goes to the service as one SimpleDoc with no attributes.
                javax.print.Doc doc = new javax.print.SimpleDoc(printData.toByteArray(), dfl, null);
                printJob.print(doc, null);

                // The buffer is dropped after sending, so the next job must begin with a method
                // that creates a new one.
                printData = null;
                pendingJob = false;

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Appends one line to the open slip and tracks the order-id range. Zero unit or total prices
     * print as blank columns. Items whose type is exactly T or N print as a centered, enlarged
     * text line without quantity or prices.
     */
    @Override
    public void addBonItem(final OrderItem itm) {
        if (printer != null && active) {
            // An order id of 0 leaves firstBon at 0, so the next item's id becomes firstBon.
            if (firstBon == 0) {
                firstBon = itm.getOrderId();
            }
            lastBon = itm.getOrderId();
            try {
                String ep = "";
                String tp = "";

                if (itm.getEPreis().doubleValue() != 0.0) {
                    ep = dfCurr.format(itm.getEPreis());
                }
                if (itm.getTPreis().doubleValue() != 0.0) {
                    tp = dfCurr.format(itm.getTPreis());
                }
                // A cancelled item (stoTs set) triggers the STORNO banner only for the first such
                // item since startBonJob. Later cancelled items print as plain lines.
                if (itm.getStoTs() != null){
                  if (firstStorno){
                    setFontB();
                    setSize(1, 1);
                    setJustification(1); 
                    printStringCR("** S T O R N O **");
                    setFontA();
                    setSize(0, 0);
                    setJustification(0);
                    feed(1);
                    firstStorno = false;
                  }
                }

                // matches needs the whole type to equal T or N, so TN or an empty type goes to the
                // item branch.
                if (itm.getArtType().matches("T|N")) {
                    setFontB();
                    setSize(1, 1);
                    setJustification(1);
                    printStringCR(itm.getArtText());
                    setFontA();
                    setSize(0, 0);
                    setJustification(0);
                } else {

                    String text = itm.getArtText().trim();
                    String qty = df.format(itm.getQty());
                    // Text over 21 characters gets a line of its own first, 3 + 1 + 37 = 41
                    // columns. The price line then follows with blank quantity and text. Example:
                    // a 30-character name prints in full, then the prices alone on the next line.
                    if (text.length() > 21) {
                        printStringCR(String.format("%1$3.3s %2$-37.37s", qty, text));
                        qty = "";
                        text = "";
                    }
                    // 3 + 1 + 21 + 8 + 9 = 42 columns. The precision also cuts long quantities,
                    // e.g. 1.25 shows as 1.2.
                    printStringCR(String.format("%1$3.3s %2$-21.21s%3$8.8s%4$9.9s", qty, text, ep, tp));
                }

            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }
    }

    /**
     * Closes the slip with a rule, the order-id range and the engine name, then feeds, cuts and
     * sends the buffer as one job.
     */
    @Override
    public void printBonJob() {
        if (printer != null && active) {
            try {
                printStringCR("__________________________________________");
                String bonNr = String.valueOf(firstBon);
                // A single order gives just its number; several give a range, e.g. firstBon 1203
                // and lastBon 1207 print 1203-1207.
                if (firstBon != lastBon) bonNr += "-" + String.valueOf(lastBon);
                printStringCR(String.format("%1$-30.30s%2$12.12s", bonNr, myName));
                
                feedAndCut(5);

                javax.print.DocPrintJob printJob = printer.createPrintJob();
                javax.print.Doc doc = new javax.print.SimpleDoc(printData.toByteArray(), dfl, null);
                printJob.print(doc, null);

                printData = null;
                pendingJob = false;

            } catch (Exception ex) {
                // Any exception, including one from print, shows the offline warning with name and
                // port. The slip is discarded, not retried.
                mainApp.showMsgDialog(null, "Drucker " + myName + " (" + myPort + ") ist Offline!", cpConst.DLG_WARN);
                printData = null;
                pendingJob = false;

            }
        }
    }

    /**
     * Opens a bill for rg. It writes a fresh buffer with the logo command, up to six address
     * lines, the title, an optional customer block, the cancellation block and the table or server
     * line, and ends with a rule and the bill timestamp. copy adds a KOPIE line. Only printBillJob
     * sends it.
     */
    @Override
    public void startBillJob(final IRechnung rg, final Boolean copy) {
        if (printer != null && active) {

            myRechnungArch = rg;
            pendingJob = true;

            try {
                printData = new ByteArrayOutputStream();

                resetToDefault();
                escInit();
                setJustification(1);

                // Appends the logo command with argument 1, the same argument printSampler uses;
                // no image bytes are written here.
                printLogo(1);

                // Each address line prints unless its on-flag property is exactly 0. A missing
                // flag counts as 1 (shown), and a missing text falls back to the sample name.
                if (mainApp.dbProps.getProperty("adr1on", "1").compareTo("0") != 0) {
                    printStringCR(mainApp.dbProps.getProperty("adr1", "Beispiel Gastro"));
                }
                if (mainApp.dbProps.getProperty("adr2on", "1").compareTo("0") != 0) {
                    printStringCR(mainApp.dbProps.getProperty("adr2", "Beispiel Gastro"));
                }
                if (mainApp.dbProps.getProperty("adr3on", "1").compareTo("0") != 0) {
                    printStringCR(mainApp.dbProps.getProperty("adr3", "Beispiel Gastro"));
                }
                if (mainApp.dbProps.getProperty("adr4on", "1").compareTo("0") != 0) {
                    printStringCR(mainApp.dbProps.getProperty("adr4", "Beispiel Gastro"));
                }
                if (mainApp.dbProps.getProperty("adr5on", "1").compareTo("0") != 0) {
                    printStringCR(mainApp.dbProps.getProperty("adr5", "Beispiel Gastro"));
                }
                if (mainApp.dbProps.getProperty("adr6on", "1").compareTo("0") != 0) {
                    printStringCR(mainApp.dbProps.getProperty("adr6", "Beispiel Gastro"));
                }

                feed(1);

                
                // Numbered bills (rgNr > 0) get Quittung in retail mode, else Rechnung, with the
                // station id and number, e.g. station K10 and number 57 give Rechnung Nr. K10-57.
                // Unnumbered bills print the training banner in training mode, otherwise
                // PROBERECHNUNG.
                if (myRechnungArch.getRgNr() > 0) {                
                    setBold(true);
                    if (copy) printStringCR("**** K O P I E ****");
                    if (mainApp.isRetail) printStringCR("Quittung Nr. " + rg.getStationId()+"-"+Long.toString(rg.getRgNr()));
                    else printStringCR("Rechnung Nr. " + rg.getStationId()+"-"+Long.toString(rg.getRgNr()));
                    setBold(false);
                    feed(1);
                } else if (mainApp.isTraining) {  
                    if (copy) {
                       setBold(true);
                       if (copy) printStringCR("**** K O P I E ****");
                       setBold(false);
                    }
                    setJustification(1);
                    setFontB();
                    setSize(1, 1);
                    printStringCR("** T R A I N I N G **");
                    setJustification(0);
                    setFontA();
                    setSize(0, 0);
                    feed(1);
                } else {
                    setFontB();
                    setSize(1, 1);
                    printStringCR("PROBERECHNUNG");
                    setFontA();
                    setSize(0, 0);
                    feed(1);
                }
                
                // Customer number 0 means no customer. Otherwise the customer is loaded by primary
                // key through a short-lived EntityManager, closed right after find, and an unknown
                // number prints nothing.
                if (rg.getKdNr() != 0) {
                    EntityManager em = mainApp.emf.createEntityManager();
                    Customer cust = em.find(Customer.class, rg.getKdNr());
                    em.close();
                    if (cust != null) {
                        setJustification(1);
                        printStringCR("f\u00fcr Kd-Nr. " + cust.getKdNr());
                        feed(1);
                        setBold(true);
                        // trim drops the joining space when the first or last name is empty.
                        String zeile = cust.getVorName() + " " + cust.getName();
                        printStringCR(zeile.trim());
                        if (!cust.getZusatz().isEmpty()) {
                            printStringCR(cust.getZusatz());
                        }
                        if (!cust.getStrasse().isEmpty()) {
                            printStringCR(cust.getStrasse());
                        }
                        // The postcode and place line prints when at least one of the two is
                        // non-empty.
                        if (!cust.getPlz().isEmpty() || !cust.getOrt().isEmpty()) {
                            zeile = cust.getPlz() + " " + cust.getOrt();
                            printStringCR(zeile);
                        }
                        setBold(false);
                        feed(1);
                    }
                }

                // A cancelled bill gets a banner, then the cancel date and time cut to 16 columns
                // with the user right-aligned in 25, and then the reason cut to 35 characters
                // after Grund:.
                if (rg.getStoTs() != null){
                    setFontB();
                    setSize(1, 1);
                    printStringCR("*** STORNIERT ***");
                    setFontA();
                    setSize(0, 0);
                    printStringCR(String.format("%1$-16.16s %2$25.25s", dateFormat.format(rg.getStoTs()) + " " + timeFormat.format(rg.getStoTs()), rg.getStoUserName()));
                    printStringCR(String.format("Grund: %1$-35.35s", rg.getStoTxt()));
                    feed(1);
                }
                // Retail prints the server name. Otherwise the table number is printed, with
                // OTC-prefixed tables shortened to OTC, and the user right-aligned within 42
                // columns.
                if (mainApp.isRetail) {
                    printStringCR(String.format("Es bediente Sie: %1$25.25s", rg.getUserName()));
                } else {
                    String label = rg.getTischNr();
                    if (rg.getTischNr().startsWith("OTC")) {
                        label = "OTC";
                    }
                    printStringCR(String.format("Ti: %1$-6.6s%2$32.32s", label, rg.getUserName()));
                }
                setJustification(0);
                printStringCR("__________________________________________");
                // Uses the bill's rgTs, not the current time, so copies keep the original date.
                printStringCR(String.format("%1$-30.30s%2$12.12s", dateFormat.format(rg.getRgTs()), timeFormat.format(rg.getRgTs())));

                feed(1);
            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }
    }

    /**
     * Appends one bill line. Types T and N print nothing here, unlike on slips. Texts over 19
     * characters go on their own line first, as in addBonItem, and prices always print, zeros
     * included.
     */
    @Override
    public void addBillItem(final IOrderItem itm) {
        if (printer != null && active) {
            try {
                // Only a type of exactly B with a zero total is skipped; a B line with a nonzero
                // total prints normally.
                if (itm.getArtType().equals("B")){
                  if (itm.getTPreis().doubleValue() == 0.0) return;
                }

                if (!itm.getArtType().matches("T|N")) {
                    String ep = "";
                    String tp = "";
                    String text = itm.getArtText().trim();
                    String qty = df.format(itm.getQty());
                    if (text.length() > 19) {
                        printStringCR(String.format("%1$3.3s %2$-37.37s", qty, text));
                        qty = "";
                        text = "";
                    }
                    ep = dfCurr.format(itm.getEPreis());
                    tp = dfCurr.format(itm.getTPreis());

                    // With VAT on, the line is 3 + 1 + 19 + 8 + 1 + 9 = 41 columns followed by a
                    // VAT letter in font B. vatNr 0 to 3 give x, a, b, c, matching the rows of the
                    // VAT table in printBillJob. Without VAT the text column widens to 20, giving
                    // 42 columns.
                    if (mainApp.hasMwst) {
                        printString(String.format("%1$3.3s %2$-19.19s%3$8.8s %4$9.9s", qty, text, ep, tp));
                        setFontB();
                        switch (itm.getVatNr()) {
                            case 0:
                                printStringCR("x");
                                break;
                            case 1:
                                printStringCR("a");
                                break;
                            case 2:
                                printStringCR("b");
                                break;
                            case 3:
                                printStringCR("c");
                                break;
                        }
                    } else {
                        printStringCR(String.format("%1$3.3s %2$-20.20s%3$8.8s %4$9.9s", qty, text, ep, tp));
                    }
                    setFontA();

                }
            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }
    }

    /**
     * Finishes the bill from startBillJob. It writes the discount line, the VAT table for numbered
     * bills when VAT is on, the enlarged right-aligned total, an optional second-currency total,
     * the payments from cfl, and either a footer or a signature block. It then feeds, cuts and
     * sends the buffer.
     */
    @Override
    public void printBillJob(final ArrayList<ICashFlow> cfl, final Boolean signature) {
        if (printer != null && active) {
            try {
                if (mainApp.isDemo) {
                    setJustification(1);
                    setFontB();
                    setSize(1, 1);
                    printStringCR("*** D E M O ***");
                    setJustification(0);
                    setFontA();
                    setSize(0, 0);
                }

                // RabattArt A shows the absolute amount with currency, P the percentage, and any
                // other value prints no discount line. In both cases the amount column shows
                // getRabattAbs negated, e.g. 5 becomes -5.00.
                String rabatt = "";
                if (myRechnungArch.getRabattArt().equals("A")) {
                    rabatt = "Rabatt " + dfCurr.format(myRechnungArch.getRabattAbs()) + " " + myRechnungArch.getCurrency();
                }
                if (myRechnungArch.getRabattArt().equals("P")) {
                    rabatt = df.format(myRechnungArch.getRabattPct()) + "% Rabatt";
                }
                if (!rabatt.isEmpty()) {
                    feed(1);
                    setBold(true);
                    // The discount text is one column narrower with VAT on (41 columns) than
                    // without (42), in step with the item lines.
                    if (mainApp.hasMwst) {
                        printStringCR(String.format("%1$3.3s %2$-28.28s%3$9.9s", "./.", rabatt, dfCurr.format(myRechnungArch.getRabattAbs() * -1.0)));
                    } else {
                        printStringCR(String.format("%1$3.3s %2$-29.29s%3$9.9s", "./.", rabatt, dfCurr.format(myRechnungArch.getRabattAbs() * -1.0)));
                    }
                    setBold(false);
                }

                if (myRechnungArch.getRgNr() > 0){
                    if (mainApp.hasMwst) {
                        printStringCR("__________________________________________");
                        printStringCR(String.format("%1$-12.12s%2$10.10s%3$10.10s%4$10.10s", "MwSt-Satz", "Netto", "MwSt", "Brutto"));

                        // Each rate with a nonzero gross basis adds one row of 12 + 10 + 10 + 10 =
                        // 42 columns. Net is basis minus VAT, e.g. basis 107.70 and VAT 7.70 give
                        // net 100.00.
                        double netSum = 0.0;
                        double totSum = 0.0;

                        String lastVat = "";
                        double lastVatSum = 0.0;
                        double lastVatSatz = 0.0;
                        double lastVatBasis = 0.0;

                        // Rows are collected first so the Summe row can be added only when more
                        // than one rate occurs.
                        ArrayList zeilen = new ArrayList();

                        if (myRechnungArch.getVat1Basis() != 0.0) {
                            lastVat = "a) ";
                            lastVatSum = myRechnungArch.getVat1Sum();
                            lastVatSatz = myRechnungArch.getVat1Satz();
                            lastVatBasis = myRechnungArch.getVat1Basis();
                            netSum = myRechnungArch.getVat1Basis() - myRechnungArch.getVat1Sum();
                            totSum = myRechnungArch.getVat1Basis();

                            zeilen.add(String.format("%1$-12.12s%2$10.10s%3$10.10s%4$10.10s", "a) " + dfCurr.format(myRechnungArch.getVat1Satz()) + "%", dfCurr.format(netSum), dfCurr.format(myRechnungArch.getVat1Sum()), dfCurr.format(totSum)));
                        }
                        if (myRechnungArch.getVat2Basis() != 0.0) {
                            lastVat = "b) ";
                            lastVatSum = myRechnungArch.getVat2Sum();
                            lastVatSatz = myRechnungArch.getVat2Satz();
                            lastVatBasis = myRechnungArch.getVat2Basis();
                            netSum = myRechnungArch.getVat2Basis() - myRechnungArch.getVat2Sum();
                            totSum = myRechnungArch.getVat2Basis();

                            zeilen.add(String.format("%1$-12.12s%2$10.10s%3$10.10s%4$10.10s", "b) " + dfCurr.format(myRechnungArch.getVat2Satz()) + "%", dfCurr.format(netSum), dfCurr.format(myRechnungArch.getVat2Sum()), dfCurr.format(totSum)));
                        }
                        if (myRechnungArch.getVat3Basis() != 0.0) {
                            lastVat = "c) ";
                            lastVatSum = myRechnungArch.getVat3Sum();
                            lastVatSatz = myRechnungArch.getVat3Satz();
                            lastVatBasis = myRechnungArch.getVat1Basis();
                            netSum = myRechnungArch.getVat3Basis() - myRechnungArch.getVat3Sum();
                            totSum = myRechnungArch.getVat3Basis();

                            zeilen.add(String.format("%1$-12.12s%2$10.10s%3$10.10s%4$10.10s", "c) " + dfCurr.format(myRechnungArch.getVat3Satz()) + "%", dfCurr.format(netSum), dfCurr.format(myRechnungArch.getVat3Sum()), dfCurr.format(totSum)));
                        }
                        // Amounts without VAT form the x) row, with the rate and the VAT amount
                        // shown as 0.00.
                        if (myRechnungArch.getNovatBasis() != 0.0) {
                            lastVat = "x) ";
                            lastVatSum = 0.0;
                            lastVatSatz = 0.0;
                            lastVatBasis = myRechnungArch.getNovatBasis();
                            netSum = myRechnungArch.getNovatBasis();
                            totSum = netSum;

                            zeilen.add(String.format("%1$-12.12s%2$10.10s%3$10.10s%4$10.10s", "x) " + dfCurr.format(0.0) + "%", dfCurr.format(netSum), dfCurr.format(0.0), dfCurr.format(totSum)));
                        }

                        for (Object z : zeilen) {
                            printStringCR((String) z);
                        }
                        if (zeilen.size() > 1) {
                            // Net here is bill total minus total VAT, e.g. 215.40 - 15.40 gives
                            // 200.00.
                            printStringCR(String.format("%1$-12.12s%2$10.10s%3$10.10s%4$10.10s", "Summe", dfCurr.format(myRechnungArch.getRgSum() - myRechnungArch.getVatTotal()), dfCurr.format(myRechnungArch.getVatTotal()), dfCurr.format(myRechnungArch.getRgSum())));
                        }
                    }
                }
                printStringCR("==========================================");

                feed(1);
                setFontB();
                setSize(1, 1);
                setJustification(2);
                
                // A negative sum prints as Gutschrift with the sign removed, e.g. -12.50 prints as
                // *12.50.
                if (myRechnungArch.getRgSum() >= 0.0) {
                 printStringCR("Total  " + myRechnungArch.getCurrency() + " *" + dfCurr.format(myRechnungArch.getRgSum()));
                }
                else {
                 printStringCR("Gutschrift  " + myRechnungArch.getCurrency() + " *" + dfCurr.format(myRechnungArch.getRgSum() * -1.0));
                }
                
                setFontA();
                setSize(0, 0);
                setJustification(1);

                // The second-currency total prints right-aligned in 42 columns only when the bill
                // has a non-blank alternate currency and the app has two currencies. Otherwise a
                // blank feed takes its place.
                if (!myRechnungArch.getAltCurrency().trim().equals("") && mainApp.has2currency) {
                    printStringCR(String.format("%1$42.42s", myRechnungArch.getAltCurrency() + " *" + dfCurr.format(myRechnungArch.getAltCurrTotal())));

                } else {
                    feed(1);
                }

                if (cfl.size() > 0) {
                    printStringCR("__________________________________________");

                    for (ICashFlow cf : cfl) {
                        // An entry named SUMME prints only when its amount is 0. Every other entry
                        // prints method, currency and amount in 23 + 1 + 8 + 1 + 9 = 42 columns.
                        if (cf.getZahlWeg().equals("SUMME") && cf.getAmount() != 0.0) continue;
                        printStringCR(String.format("%1$-23.23s %2$-8.8s %3$9.9s", cf.getZahlWeg(), cf.getCurrency(), dfCurr.format(cf.getAmount())));
                    }
                }
                printStringCR("__________________________________________");
                // Without a signature, the station id (default K10) and engine name, the closing
                // words and the VAT id are printed. With a signature, the VAT id takes the
                // station's place and two ruled lines with their captions are left for signing.
                if (!signature) {
                    printStringCR(String.format("%1$-30.30s%2$12.12s", mainApp.props.getProperty("stationid", "K10"), myName));
                    feed(1);
                    printStringCR(mainApp.dbProps.getProperty("lastwords", "Vielen Dank f\u00fcr Ihren Besuch!"));
                    feed(1);
                    printStringCR(mainApp.dbProps.getProperty("ustid", "MWST CHE-123.456.789"));
                }
                else {
                    printStringCR(String.format("%1$-30.30s%2$12.12s", mainApp.dbProps.getProperty("ustid", "MWST CHE-123.456.789"), myName));
                    feed(2);
                    setJustification(0);
                    printStringCR("__________________________________________");
                    printStringCR(mainApp.dbProps.getProperty("signature1", "Zi-Nr/Name"));
                    feed(1);
                    printStringCR("__________________________________________");
                    printStringCR(mainApp.dbProps.getProperty("signature2", "Unterschrift"));
                }
                feedAndCut(5);

                javax.print.DocPrintJob printJob = printer.createPrintJob();
                javax.print.Doc doc = new javax.print.SimpleDoc(printData.toByteArray(), dfl, null);
                printJob.print(doc, null);

                printData = null;
                pendingJob = false;
                
            } catch (Exception ex) {
                mainApp.showMsgDialog(null, "Drucker " + myName + " (" + myPort + ") ist Offline!", cpConst.DLG_WARN);
                printData = null;
                pendingJob = false;

            }
        }
    }

    /**
     * Writes 0x1B and @. Every job that starts a new buffer writes it right after resetToDefault.
     */
    public void escInit() throws IOException {
        printData.write( 0x1B );
        printData.write( "@".getBytes() );
    }

    /**
     * Appends explicit settings for inverse, bold, underline, left justification, size 0,0, font A
     * and default spacing, so a new job does not inherit what an earlier one left set.
     */
    public void resetToDefault() throws IOException {
        this.setInverse(false);
        this.setBold(false);
        this.setUnderline(0);
        this.setJustification(0);
        this.setSize(0, 0);
        this.setFontA();
        this.setDefaultLineSpacing();
    }

 
    /**
     * Encodes as CP437: characters outside that code page become the encoder's replacement byte. A
     * single 0x0A line feed follows the text.
     */
    public void printStringCR(final String str) throws IOException { // LF
        printData.write(str.getBytes("CP437")); 
        printData.write('\n');
    }

    /**
     * Same encoding as printStringCR without the line end, so callers supply their own newlines.
     */
    public void printString(final String str) throws IOException {
        printData.write(str.getBytes("CP437"));
    }

    /**
     * Uses the platform default charset, not CP437, so non-ASCII text can come out differently
     * than through printString.
     */
    public void storeString(final String str) throws IOException {
        printData.write(str.getBytes());
    }


    public void storeChar(final int hex) {
        printData.write(hex);
    }


    /**
     * Writes only a line feed, closing text placed by storeString and storeChar.
     */
    public void printStorage() {
        printData.write('\n');
    }


    /**
     * Appends four bytes: 0x1C, p, the given number and 0. No image data is written here.
     */
    public void printLogo(final int logo) {
        printData.write( 0x1C );
        printData.write('p');
        printData.write(logo);
        printData.write(0);
    }
    
    
    /**
     * Converts an image file into one-bit columns and sends it as its own print job. It replaces
     * printData, so it must not run while a slip or bill is open.
     */
    @Override
    public void saveLogo(final File lf) {
        try {
            // If the file cannot be read, or holds no image ImageIO can decode (read gives null),
            // the method returns quietly and nothing is sent to the printer.
            logo = ImageIO.read(new File(lf.getAbsolutePath()));
        } catch (Exception ex) {
            return;
        }
        if (logo == null) {
            return;
        }
        // Bits come column by column, top to bottom, the same order the loop below consumes them.
        BitSet imageBits = this.getBitsImageData(logo);
        //////////////////////////  Set the bytes on the image Logo width
        int bytesWidth = logo.getWidth() / 8;
        if (logo.getWidth() % 8 > 0) {
            bytesWidth++;
        }
        //////////////////////////  Set the bytes on the image Logo height
        int bytesHeight = logo.getHeight() / 8;
        if (logo.getHeight() % 8 > 0) {
            bytesHeight++;
        }
        //////////////////////////  Obtain the LSB and MSB of width and height
        byte widthLSB = (byte) (bytesWidth & 0xFF);
        byte widthMSB = (byte) ((bytesWidth >> 8) & 0xFF);
        byte heightLSB = (byte) (bytesHeight & 0xFF);
        byte heightMSB = (byte) ((bytesHeight >> 8) & 0xFF);
        
        /// generate image raster: 
        
        if (printer == null ) return;

        try {
           printData = new ByteArrayOutputStream();
           resetToDefault();
           escInit();
           
           printData.write(0x1C);
           printData.write(0x71);
           printData.write(0x01);
           printData.write(widthLSB);
           printData.write(widthMSB);
           printData.write(heightLSB);
           printData.write(heightMSB);

           //// scan image width by x, convert to byte stripes:
           
           int bitPos = 0;
           // x runs to the padded width, 104 for a 100-pixel image. Columns past the image get
           // bytesHeight zero bytes each.
           for (int x = 0; x < bytesWidth * 8; x++) {
              if (x < logo.getWidth()) {
                //// for each x column, get a pixel byte stripe vertically: 
                for (int y = 0; y < bytesHeight; y++) {
                    byte By = 0;
                    int res;
                    // Eight vertical pixels form one byte with the top pixel in the high bit,
                    // weights 128 down to 1. v halves even for rows below the image, so those rows
                    // stay 0.
                    int v = 128;
                    for (int i = y * 8; i < (y * 8) + 8; i++) {
                        // the image height need not be a multiple of 8
                        if (i < logo.getHeight()) {
                            Boolean bit = imageBits.get(bitPos);
                            bitPos++;
                            // a set bit is a dark pixel
                            res = (bit.compareTo(false)) * v;
                            // By is a byte, so adding 128 wraps to -128. The low eight bits of the
                            // sum stay correct, and & 0xff writes them as a value from 0 to 255.
                            By += res;
                        }
                        v /= 2;
                    }
                    printData.write(By & 0xff);
                    
                }
              } else {
                //// if width of image is shorter, complete line by zero:
                for (int z = 0; z < bytesHeight; z++) {
                  printData.write(0);
                }
              }
           }
           
           javax.print.DocPrintJob printJob = printer.createPrintJob();
           javax.print.Doc doc = new javax.print.SimpleDoc(printData.toByteArray(), dfl, null);
           printJob.print(doc, null);
           
        } catch (Exception ex) {
            // A failed send shows a cancellation dialog; the buffer is not cleared.
            mainApp.showMsgDialog(null, "Vorgang abgebrochen!", cpConst.DLG_WARN);
        }    
    }
    

    /**
     * Appends 0x1B, d and the count. write keeps only the low eight bits, so counts above 255
     * wrap.
     */
    public void feed(final int feed) throws IOException {
        printData.write( 0x1B );
        printData.write("d".getBytes());
        printData.write(feed);
    }

    /**
     * Default-charset text followed by the same three bytes as feed.
     */
    public void printAndFeed(final String str, final int feed) throws IOException {
        printData.write(str.getBytes());
        printData.write( 0x1B );
        printData.write("d".getBytes());
        printData.write(feed);
    }

    /**
     * Appends 0x1B, E and 1 for on or 0 for off.
     */
    public void setBold(final Boolean bool) throws IOException {
        printData.write( 0x1B );
        printData.write("E".getBytes());
        printData.write(bool ? 1 : 0);
    }

    /**
     * Appends 0x1D, B and 1 for on or 0 for off.
     */
    public void setInverse(final Boolean bool) throws IOException {
        printData.write( 0x1D );
        printData.write("B".getBytes());
        printData.write(bool ? 1 : 0);
    }

    /**
     * Appends 0x1B and ! followed by 64 for on or 0 for off.
     */
    public void setItalic(final Boolean bool) throws IOException {
        if (bool) {
            printData.write( 0x1B );
            printData.write("!".getBytes());
            printData.write(64);
        } else {
            printData.write( 0x1B );
            printData.write("!".getBytes());
            printData.write(0);
        }
    }

    /**
     * Appends 0x1B, - and val. printSampler uses 1 and 2 and turns it off with 0.
     */
    public void setUnderline(final int val) throws IOException {
        printData.write( 0x1B );
        printData.write("-".getBytes());
        printData.write(val);
    }

    /**
     * The setting stays until changed, so blocks that center or right-align text set 0 again
     * afterwards.
     */
    public void setJustification(final int val) throws IOException {
        printData.write(0x1B); // Esc
        printData.write("a".getBytes());
        printData.write(val);
        // 0 left 
        // 1 center
        // 2 right
    }

    /**
     * Appends four 0x1D ( k sequences: the data, then errCorrect, then moduleSize, then a closing
     * sequence. The high length byte is always 0, and the length counts chars while getBytes uses
     * the default charset, so str must be single-byte text short enough to keep str.length() + 3
     * below 256.
     */
    public void printQR(final String str, final int errCorrect, final int moduleSize) throws IOException {
        //<29> <28> <6B> <pL> <pH> <49> <50> <n> <d1>...<dk>  
        printData.write(0x1D);
        printData.write("(k".getBytes());
        // E.g. a 20-character string gives 23: the data plus the three bytes written after the
        // 0x00.
        printData.write(str.length()+3);
        printData.write(0x00);
        printData.write(0x31);
        printData.write(0x50);
        printData.write(0x30);
        printData.write(str.getBytes());
        
        //   <29> <28> <6B> <03> <00> <49> <45> <n>  
        printData.write(0x1D);
        printData.write("(k".getBytes());
        printData.write(3);
        printData.write(0x00);
        printData.write(0x31);
        printData.write(0x45);
        printData.write(errCorrect); // L=48, M=49, Q=50, H=51
        
        //   <29> <28> <6B> <03> <00> <49> <43> <n>  
        printData.write(0x1D);
        printData.write("(k".getBytes());
        printData.write(3);
        printData.write(0x00);
        printData.write(0x31);
        printData.write(0x43);
        printData.write(moduleSize);
        
        //   <29> <28> <6B> <03> <00> <49> <51> <n> 
        printData.write(0x1D);
        printData.write("(k".getBytes());
        printData.write(3);
        printData.write(0x00);
        printData.write(0x31);
        printData.write(0x51);
        printData.write(0x30);
    } 

    /**
     * Writes the text position, text font, height and width settings, then the type, a one-byte
     * length, the data and a trailing 0. printSampler centers a 13-digit code with it.
     */
    public void printBarcode(final String code, final int type, final int h, final int w, final int font, final int pos) throws IOException {
        // Set position of the readable text
        printData.write(0x1D);
        printData.write("H".getBytes());
        printData.write(pos); //pos  0=OFF 1=Above 2=Bottom 3=Above/Bottom 
    // Set font of the readable text
        printData.write(0x1D);
        printData.write("f".getBytes());
        printData.write(font);
    // Set barcode height
        printData.write(0x1D);
        printData.write("h".getBytes());
        printData.write(h);
    // Set barcode width
        printData.write(0x1D);
        printData.write("w".getBytes());
        printData.write(w);
    // Print barcode
        printData.write(0x1D);
        printData.write("k".getBytes());
        printData.write(type);
        // The length byte counts chars, so the code must be single-byte characters and shorter
        // than 256.
        printData.write(code.length());
        printData.write(code.getBytes());
        printData.write(0x00);
    }

    // PDF417 settings:
    
    public void printPSDCode(final String code, final int type, final int h, final int w, final int cols, final int rows, final int error) throws IOException {
        // Set data
        printData.write(0x1D);
        // Each setting is its own 0x1D ( k sequence with a two-byte length: 3 bytes, or 4 for the
        // error setting, which carries an extra 0x30. A final print sequence follows. The data
        // length is code.length() + 3, as in printQR.
        printData.write("(k".getBytes());
        printData.write(code.length() + 3); // data length plus the 3 function bytes
        printData.write(0x00);
        printData.write(0x30);
        printData.write(0x50);
        printData.write(0x30);
        printData.write(code.getBytes());

        // Set Number Left/Right
        printData.write(0x1D);
        printData.write("(k".getBytes());
        printData.write(3);
        printData.write(0x00); 
        printData.write(0x30);
        printData.write(0x41);
        printData.write(cols);
        
        // Set Number Rows
        printData.write(0x1D);
        printData.write("(k".getBytes());
        printData.write(3);
        printData.write(0x00); 
        printData.write(0x30);
        printData.write(0x42);
        printData.write(rows);
        
        // Set Char Width
        printData.write(0x1D);
        printData.write("(k".getBytes());
        printData.write(3);
        printData.write(0x00); 
        printData.write(0x30);
        printData.write(0x43);
        printData.write(w);
        
        // Set Char Height
        printData.write(0x1D);
        printData.write("(k".getBytes());
        printData.write(3);
        printData.write(0x00); 
        printData.write(0x30);
        printData.write(0x44);
        printData.write(h);

        // Set Error Correction
        printData.write(0x1D);
        printData.write("(k".getBytes());
        printData.write(4);
        printData.write(0x00); 
        printData.write(0x30);
        printData.write(0x45);
        printData.write(0x30);
        printData.write(error);
        
        // Set Code Type
        printData.write(0x1D);
        printData.write("(k".getBytes());
        printData.write(3);
        printData.write(0x00); 
        printData.write(0x30);
        printData.write(0x46);
        printData.write(type);
        
        // Print Symbol
        printData.write(0x1D);
        printData.write("(k".getBytes());
        printData.write(3);
        printData.write(0x00); 
        printData.write(0x30);
        printData.write(0x51);
        printData.write(0x30);
    }

    /**
     * The count byte is the array length for modes 0 and 1 and a third of it for any other mode,
     * e.g. 24 values give 8. The high count byte is always 0. Each int in the array is written as
     * one byte.
     */
    public void storeCustomChar(final int[] columnArray, final int mode) throws IOException {
        printData.write( 0x1B );
        printData.write("*".getBytes());
        printData.write(mode);
        printData.write((mode == 0 || mode == 1) ? columnArray.length : (columnArray.length / 3));
        printData.write(0);

        for (int i = 0; i < columnArray.length; i++) {
            printData.write(columnArray[i]);
        }
    }

    /**
     * Appends 0x1B, 3 and the spacing. setDefaultLineSpacing writes only 0x1B and 2, with no
     * argument.
     */
    public void setLineSpacing(final int spacing) throws IOException {
        printData.write( 0x1B );
        printData.write("3".getBytes());
        printData.write(spacing);
    }

    public void setDefaultLineSpacing() throws IOException {
        printData.write( 0x1B );
        printData.write("2".getBytes());
    }

    /**
     * Writes 0x1D, V, 48, 0. Slip, bill, report and sampler jobs end with feedAndCut(5), which
     * feeds and then cuts.
     */
    public void cut() throws IOException {
        printData.write( 0x1D );
        printData.write("V".getBytes());
        printData.write(48);
        printData.write(0x00);
    }


    public void feedAndCut(final int feed) throws IOException {
        this.feed(feed);
        this.cut();
    }


    public void setFontA() throws IOException {
        printData.write( 0x1B );
        printData.write("M".getBytes());
        printData.write(0);
    }

    public void setFontB() throws IOException {
        printData.write( 0x1B );
        printData.write("M".getBytes());
        printData.write(1);
    }

    /**
     * Width goes into the high nibble and height into the low one: setSize(2,1) writes 33 and
     * setSize(1,1) writes 17. Values above 15 spill into the other nibble.
     */
    public void setSize(final int width, final int height) throws IOException {
        final int size = width * 16 + height;
        printData.write( 0x1D );
        printData.write("!".getBytes());
        printData.write(size);
    }

    /**
     * Appends a fixed eight-byte sequence starting with 0x1B, ( and A.
     */
    public void beep() throws IOException {
        printData.write( 0x1B );
        printData.write("(A".getBytes());
        printData.write(4);
        printData.write(0);
        printData.write(48);
        printData.write(55);
        printData.write(3);
        printData.write(15);
    }

    /**
     * Builds and sends its own five-byte job, replacing printData, and sets the buffer to null
     * afterwards while leaving pendingJob as it was. It needs a found printer and the active flag,
     * which the drawer constructor sets only on a match.
     */
    public void openDrawer() {
        if (printer == null || !active ) return;
        try {
            this.printData = new ByteArrayOutputStream();
            printData.write( 0x1B );
            printData.write("p".getBytes());
            printData.write(0);
            printData.write(25);
            printData.write(250);
            javax.print.DocPrintJob printJob = this.printer.createPrintJob();
            javax.print.Doc doc = new javax.print.SimpleDoc(this.printData.toByteArray(), this.dfl, null);
            printJob.print(doc, null);
            printData = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    
    /**
     * Prints a test page in one job: stored bytes and text, the logo command, fonts A and B at
     * three sizes with column rulers, style settings, the three justifications, a barcode and a
     * footer. Unlike the other jobs it checks only printer, not active, and leaves printData and
     * pendingJob unchanged.
     */
    @Override
    public void printSampler() { 
       
        if (printer == null ) 
        {
            return;
        }

        try {
               printData = new ByteArrayOutputStream();
               resetToDefault();
               escInit();

               resetToDefault();
               escInit();
               // Storer Test
               storeChar(0xb2);
               storeChar(0xb1);
               storeChar(0xb0);
               storeString("Cashpal FX Test Page");
               printStorage();

               // Image test
               setJustification(1);
               
               printLogo(1);

               setJustification(0);
               // Font test
               setFontA();
               setSize(0, 0);
               printData.write("Font A is now selected!\n".getBytes());
               // The ruler marks every fifth column with + and every tenth with a digit. It is 42
               // columns in font A and 56 in the font B ruler below, matching the 42-character
               // lines of slips and bills.
               printData.write("0....+....1....+....2....+....3....+....4.\n".getBytes("CP437"));
               printData.write("Font Size 0, 0\n".getBytes());
               setSize(1, 2);
               printData.write("Font Size 1, 2\n" .getBytes());
               setSize(2, 1);
               printData.write("Font Size 2, 1\n".getBytes());
               
               setFontB();
               setSize(0, 0);
               printData.write("0....+....1....+....2....+....3....+....4....+....5....+\n".getBytes("CP437"));
               printData.write("Font B is now selected!\n".getBytes());
               printData.write("Font Size 0, 0\n".getBytes());
               setSize(1, 2);
               printData.write("Font Size 1, 2\n".getBytes());
               setSize(2, 1);
               printData.write("Font Size 2, 1\n".getBytes());
               
               setFontA();
               setSize(0, 0);
               // Style test
               printStringCR("printString();");
               setBold(true);
               printStringCR("setBold(true)");
               setBold(false);
               
               setUnderline(1);
               printStringCR("setUnderline(1)");
               setUnderline(2);
               printStringCR("setUnderline(2)");
               setUnderline(0);
               setItalic(true);
               printStringCR("setItalic(true)");
               setItalic(false);
               setInverse(true);
               printStringCR("setInverse(true)");
               setInverse(false);
               setJustification(0);
               // The embedded newline splits each entry into two printed lines under the same
               // justification.
               printStringCR("setJustification(0)\n//left - default");
               setJustification(1);
               printStringCR("setJustification(1)\n//center");
               setJustification(2);
               printStringCR("setJustification(2)\n//right");
               setJustification(1);
            // Barcode test
               printBarcode("7632185698715", 67, 0x50, 5, 0, 2);
               setJustification(0);
               feed(1);
               
               setFontB();
               // Font B fits 56 columns here, so both 28-wide halves share one line.
               printStringCR(String.format("%1$-28s%2$28s", "CashpalFX V1.2", "(c)2019 www.kassen.example") );
               feedAndCut(5);

               javax.print.DocPrintJob printJob = printer.createPrintJob(); 
               javax.print.Doc doc = new javax.print.SimpleDoc(printData.toByteArray(), dfl, null);
               printJob.print(doc, null);
            
          } catch (Exception ex) {
            mainApp.showMsgDialog(null, "Drucker " + myName+ " (" + myPort +") ist Offline!", cpConst.DLG_WARN);
          }
    }
 
    /**
     * Must be called before any job: the job methods read mode flags and properties from mainApp
     * and report failures through its dialogs.
     */
    @Override
    public void setMainApp(final Main app) {
        mainApp = app;
    }

    /**
     * A pixel counts as dark when 0.3 R + 0.59 G + 0.11 B, truncated, is below 127. Pure red gives
     * 76 (dark) and grey 128 gives 128 (light); alpha is ignored. The bit index is x * height + y,
     * the column-major order saveLogo reads.
     */
    private BitSet getBitsImageData(final BufferedImage image) {
        int threshold = 127;
        int index = 0;
        int dimenssions = image.getWidth() * image.getHeight();
        BitSet imageBitsData = new BitSet(dimenssions);
        // mark every pixel whose luminance is below the threshold
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int color = image.getRGB(x, y);
                int red = (color & 0x00ff0000) >> 16;
                int green = (color & 0x0000ff00) >> 8;
                int blue = color & 0x000000ff;
                int luminance = (int) (red * 0.3 + green * 0.59 + blue * 0.11);
                imageBitsData.set(index, luminance < threshold);
                index++;
            }
        }
        return imageBitsData;
    }

    private byte[] buildPOSCommand(final byte[] command, final byte... args) {
        byte[] posCommand = new byte[command.length + args.length];
        System.arraycopy(command, 0, posCommand, 0, command.length);
        System.arraycopy(args, 0, posCommand, command.length, args.length);
        return posCommand;
    }

    @Override
    public String getFormat() {
        return format;
    }

    @Override
    public boolean isActive() {
        return active;
    }
    
    @Override
    public boolean hasPendingJob() {
        return pendingJob;
    }

    @Override
    public String getName() {
        return myName;
    }
}
