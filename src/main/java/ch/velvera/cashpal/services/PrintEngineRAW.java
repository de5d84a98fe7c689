/*
 * Collects receipt text for a character-mode printer in a memory buffer and sends it as one raw
 * byte job. An order slip (Bon) is built by startBonJob, then addBonItem for each item, then
 * printBonJob; a bill is built by startBillJob, addBillItem per item, then printBillJob;
 * printReport builds and sends a report in one call. These paths share the printData buffer, which
 * printString, printStringCR and feed fill with 42-column lines, and pendingJob stays true from a
 * start call until the job is sent. The headers read settings and flags from the main application,
 * so setMainApp has to run before any printing.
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
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.Node;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import javax.persistence.EntityManager;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

import org.apache.pdfbox.pdmodel.PDDocument;

public final class PrintEngineRAW implements IPrintEngine {


/**
 * Service whose name equals the port string; it stays null when no service matches, and then every
 * printing method returns without output.
 */
private PrintService            				printer;
/**
 * Amounts with two decimals and grouping, using the default locale's symbols: 1234.5 becomes
 * "1,234.50" under an English locale.
 */
private DecimalFormat           				 dfCurr = new DecimalFormat("###,##0.00");
/**
 * Quantities and percentages with up to three decimals and no trailing zeros: 2.0 gives "2", 1.25
 * gives "1.25".
 */
private DecimalFormat           				df = new DecimalFormat("#.###");

/**
 * Bytes of the job being built; the start methods and printReport replace it, and it is set to
 * null once a job is sent or fails.
 */
ByteArrayOutputStream              printData = new ByteArrayOutputStream();
/**
 * AUTOSENSE leaves it to the print service to detect the data type of the byte array.
 */
DocFlavor dfl =  DocFlavor.BYTE_ARRAY.AUTOSENSE;

private String                  				myName;
private String                  				myPort;
private Main                    				mainApp;
private String                  				format;
private boolean                 				active;
/**
 * True from a start method until the print method sends or drops the job.
 */
private boolean                 				pendingJob;
private Tisch                   					myTable;
private Rechnung                  			myRechnung;
private IRechnung                   			myRechnungArch;
/**
 * Makes sure the storno heading appears once per slip, before the first cancelled item.
 */
private Boolean                 				firstStorno;
/**
 * Order ids of the first and last item on the current slip; zero means no item has been added yet.
 */
private int                        			firstBon;
private int                        			lastBon;
SimpleDateFormat 								dateFormat = new SimpleDateFormat("dd.MM.yyyy");
SimpleDateFormat 								timeFormat = new SimpleDateFormat("HH:mm");

private BufferedImage logo = null;

/**
 * Initialisiere Drucker
 *
 * @param prtName Druckername wie von Aplikation genutzt
 * @param prtPort Name (Windows) oder URI (Posix)
 * @param format Druckformat
 * @param active Drucker aktiv Javabool var
 */
public PrintEngineRAW(String prtName, String prtPort, String format, Boolean active) {

    myName = prtName;
    myPort = prtPort;
    this.format = format;
    this.active = active;
    // Every service is listed without filters, and the first one whose name equals prtPort exactly
    // becomes the printer.
    PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
    int n = 0;
    while (n < services.length) {
       if(services[n].getName().equals(prtPort) ){
          printer = services[n];
          break;
        }
      n++;
    }

}/**
 * Alternativer Constuktor für Druckerauswahl
 *
 * @param prtPort Name (Windows) oder URI (Posix)
 */
public PrintEngineRAW(String prtPort) {

    // active keeps its default false and format stays null, so from this instance only
    // printSampler, which checks nothing but the printer, produces output.
    myName = "DUMMY";
    myPort = prtPort;
    PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
    int n = 0;
    while (n < services.length) {
       if(services[n].getName().equals(prtPort) ){
          printer = services[n];
          break;
        }
      n++;
    }

}

public PrintEngineRAW() {
    // The no-argument constructor cannot be used; it always throws.
    throw new UnsupportedOperationException("Not supported yet.");
}


@Override
public void startBonJob(Tisch tbl) {
    if (printer == null || !active) {
        return;
    }
    // Resets the order range so the first addBonItem call records its id.
    firstBon = 0;
    lastBon = 0;
    myTable = tbl;
    pendingJob = true;
    firstStorno = true;
    try {

        // A fresh buffer drops any bytes left from an earlier job.
        printData = new ByteArrayOutputStream();

        printStringCR(mainApp.dbProps.getProperty("adr1", "Beispiel AG"));
        String ti  = tbl.getTischNr();
        // Every table number starting with "OTC" is shortened to just "OTC" on the slip.
        if ( tbl.getTischNr().startsWith("OTC") ) ti = "OTC";
        // "Ti: " plus 6 left-aligned and 32 right-aligned columns gives the 42-column width;
        // longer values are cut off.
        printStringCR(String.format("Ti: %1$-6.6s%2$32.32s", ti, tbl.getUserName()));
        printStringCR("__________________________________________");
        // 10 + 27 + 5 = 42 columns, the width of the rule lines, as in the bill header.
        printStringCR(String.format("%1$-10.10s%2$27.27s%3$5.5s",dateFormat.format(new Date()), " " , timeFormat.format(new Date())));
        feed(1);

    } catch (Exception ex) {
        ex.printStackTrace();
    }
}

@Override
public void addBonItem(OrderItem itm) {

    if (printer == null || !active) {
        return;
    }
    // Only the first item sets firstBon, while each item moves lastBon, so the slip footer can
    // show the range.
    if (firstBon == 0) {
       firstBon = itm.getOrderId();
    }
    lastBon = itm.getOrderId();
    try {
        String ep = "";
        String tp = "";

        // A zero unit or total price prints as blank columns instead of 0.00.
        if (itm.getEPreis().doubleValue() != 0) {
            ep = dfCurr.format(itm.getEPreis());
        }
        if (itm.getTPreis().doubleValue() != 0) {
            tp = dfCurr.format(itm.getTPreis());
        }

        if ( ( itm.getStoTs() != null) && firstStorno ) {
            printStringCR("S T O R N O");
            feed(1); firstStorno = false;
        }


        // Items of type T or N print their text alone, uncut, with no quantity or prices.
        if (itm.getArtType().matches("T|N")) {  // Free text and FreeText with price found
            printStringCR(itm.getArtText());
        } else {
            String text = itm.getArtText().trim();
            String qty = df.format(itm.getQty());

            // Text over 21 characters gets its own line (3 + 1 + 37 = 41 columns), and the price
            // line below is printed with blank quantity and text.
            if (text.length() > 21) {
                printStringCR(String.format("%1$3.3s %2$-37.37s", qty, text));
                qty = "";
                text = "";
            }

            printStringCR(String.format("%1$3.3s %2$-21.21s%3$8.8s%4$9.9s", qty, text, ep, tp));
        }

    } catch (Exception ex) {
        ex.printStackTrace();
    }
}

@Override
public void printBonJob() {
    if (printer == null || !active) {
        return;
    }
    try {

      if ( mainApp.isDemo )  printStringCR("*** D E M O ***");
      if ( mainApp.isTraining)  printStringCR("** T R A I N I N G **");
        printStringCR("__________________________________________");
        String bonNr = String.valueOf(firstBon);
        // With firstBon 17 and lastBon 19 the footer shows "17-19"; a single order shows "17".
        if ( firstBon != lastBon ) bonNr += "-" + String.valueOf(lastBon);
        printStringCR(String.format("%1$-30.30s%2$12.12s", bonNr, myName));


           // The whole buffer goes to the service as one document with no print attributes.
           DocPrintJob printJob = printer.createPrintJob();

	   Doc doc = new SimpleDoc(printData.toByteArray(), dfl, null);

           printJob.print(doc, null);
	   // With the buffer null, a new job must begin with a start method.
	   printData = null;

        pendingJob = false;
    } catch (Exception ex) {
      // Any failure while finishing or sending is reported as the printer being offline, and the
      // job is dropped.
      mainApp.showMsgDialog(null, "Drucker " + myName + " (" + myPort + ") ist Offline!", cpConst.DLG_WARN);
      printData = null;
      pendingJob = false;
    }

}

@Override
public void startBillJob(IRechnung rg, Boolean copy) {
    if (printer == null || !active) {
        return;
    }
    myRechnungArch = rg;
    pendingJob = true;
    try {
       printData = new ByteArrayOutputStream();
        printStringCR(mainApp.dbProps.getProperty("adr1", "Beispiel AG"));

        if ( mainApp.dbProps.getProperty("adr2on", "1").compareTo("0") != 0  ) printStringCR(mainApp.dbProps.getProperty("adr2", "Beispiel AG"));
        if ( mainApp.dbProps.getProperty("adr3on", "1").compareTo("0") != 0  ) printStringCR(mainApp.dbProps.getProperty("adr3", "Beispiel AG"));
        if ( mainApp.dbProps.getProperty("adr4on", "1").compareTo("0") != 0  ) printStringCR(mainApp.dbProps.getProperty("adr4", "Beispiel AG"));
        if ( mainApp.dbProps.getProperty("adr5on", "1").compareTo("0") != 0  ) printStringCR(mainApp.dbProps.getProperty("adr5", "Beispiel AG"));
        if ( mainApp.dbProps.getProperty("adr6on", "1").compareTo("0") != 0  ) printStringCR(mainApp.dbProps.getProperty("adr6", "Beispiel AG"));
        feed(1);

      // A bill number above zero marks a real bill (Quittung in retail mode); zero or below prints
      // the PROBERECHNUNG header without a number.
      if (myRechnungArch.getRgNr() > 0 ) {
        if ( copy ) printStringCR("**** K O P I E ****");
        if ( mainApp.isRetail)  printStringCR("Quittung Nr. " + rg.getStationId() +  "-" + Long.toString(rg.getRgNr()));
        else printStringCR("Rechnung Nr. " + rg.getStationId() +  "-" + Long.toString(rg.getRgNr()));
        feed(1);
      }
      else {
            printStringCR("PROBERECHNUNG");  feed(1);
      }

      if ( rg.getKdNr() != 0 ) {

        // The customer is loaded with a short-lived EntityManager that is closed before the fields
        // are read; an unknown number skips the block.
        EntityManager em = mainApp.emf.createEntityManager();
        Customer cust =  em.find(Customer.class, rg.getKdNr());
        em.close();

        if ( cust != null ) {
          printStringCR("für Kd-Nr. " + cust.getKdNr());  feed(1);


        String zeile = cust.getVorName() + " " +  cust.getName();
        printStringCR(zeile.trim());
        // Expects these customer getters to return non-null strings, since isEmpty is called on
        // them.
        if ( !cust.getZusatz().isEmpty() ) printStringCR(cust.getZusatz());
        if ( !cust.getStrasse().isEmpty() ) printStringCR(cust.getStrasse());
        if ( !cust.getPlz().isEmpty() || !cust.getOrt().isEmpty() )  {
          zeile = cust.getPlz() + " " + cust.getOrt();
          printStringCR(zeile);
        }
        feed(1);
        };
      }

      // A cancelled bill states when, by whom and why it was cancelled.
      if ( rg.getStoTs() != null ) {
              printStringCR("*** STORNIERT ***");
              // "dd.MM.yyyy HH:mm" is exactly 16 characters, and 16 + 1 + 25 fills the 42 columns.
              printStringCR(String.format("%1$-16.16s %2$25.25s", dateFormat.format(rg.getStoTs()) + " " + timeFormat.format(rg.getStoTs()), rg.getStoUserName() ) );
              printStringCR(String.format("Grund: %1$-35.35s", rg.getStoTxt() ));
              feed(1);
            }

      if ( mainApp.isRetail ) {
        printStringCR(String.format("Es bediente Sie: %1$25.25s", rg.getUserName() ));
      }
      else {
          String label= rg.getTischNr();
          if (  rg.getTischNr().startsWith("OTC") ) label = "OTC";
          printStringCR(String.format("Ti: %1$-6.6s%2$32.32s", label, rg.getUserName()));
       }
       printStringCR("__________________________________________");
       printStringCR(String.format("%1$-10.10s%2$27.27s%3$5.5s",dateFormat.format(rg.getRgTs()), " " , timeFormat.format(rg.getRgTs())));
       feed(1);

    } catch (Exception ex) {
        ex.printStackTrace();
    }
}

@Override
public void addBillItem(IOrderItem itm) {

    if (printer == null || !active) {
        return;
    }
    // Items of type B with a zero total and text items of type T or N never appear on the bill.
    if ( itm.getArtType().equals("B") && itm.getTPreis().doubleValue() == 0) return;
    try {
        if (itm.getArtType().matches("T|N") ) return;
        String ep = "";
        String tp = "";

        String text = itm.getArtText().trim();
        String qty = df.format(itm.getQty());

        // Bill lines wrap at 19 characters, two fewer than slips, to make room for the space
        // before the total and the VAT letter.
        if (text.length() > 19) {
            printStringCR(String.format("%1$3.3s %2$-37.37s", qty, text));
            qty = "";
            text = "";
        }

        // Real Item or error
            // Preis immer anzeigen
            ep = dfCurr.format(itm.getEPreis());
            // Unlike slips, the bill prints prices even when they are zero.
            tp = dfCurr.format(itm.getTPreis());

        // With VAT the item line is 3 + 1 + 19 + 8 + 1 + 9 = 41 columns and the VAT letter ends it
        // at 42; VAT numbers 0 to 3 map to x, a, b, c, and any other number prints no letter and
        // no line end.
        if (mainApp.hasMwst) {
            printString(String.format("%1$3.3s %2$-19.19s%3$8.8s %4$9.9s", qty, text, ep, tp));
            switch (itm.getVatNr()) {
                case 0: printStringCR("x");break;
                case 1: printStringCR("a");break;
                case 2: printStringCR("b");break;
                case 3: printStringCR("c");break;
            }
        } else {
            // Without VAT one more text column gives 3 + 1 + 20 + 8 + 1 + 9 = 42.
            printStringCR(String.format("%1$3.3s %2$-20.20s%3$8.8s %4$9.9s", qty, text, ep, tp));
        }

    } catch (Exception ex) {
        ex.printStackTrace();
    }
}


@Override
public void printBillJob(ArrayList<ICashFlow> cfl, Boolean signature)  {
   if (printer == null || !active) {
           return;
       }

    try {

          if ( mainApp.isDemo)  printStringCR("*** D E M O ***");
          String rabatt ="";
          // Type A shows the amount with currency and type P the percentage, such as "10% Rabatt";
          // either way the printed deduction is getRabattAbs negated.
          if ( myRechnungArch.getRabattArt().equals("A") )  rabatt = "Rabatt " + dfCurr.format(myRechnungArch.getRabattAbs()) + " " + myRechnungArch.getCurrency();
          if ( myRechnungArch.getRabattArt().equals("P") )  rabatt = df.format(myRechnungArch.getRabattPct()) + "% Rabatt";
          if ( !rabatt.isEmpty() ) {
              feed(1);
              // Widths 28 and 29 end the discount amount in the same column as the item totals: 41
              // with a VAT letter after it, 42 without.
              if ( mainApp.hasMwst) {
                printStringCR(String.format("%1$3.3s %2$-28.28s%3$9.9s", "./.", rabatt, dfCurr.format(myRechnungArch.getRabattAbs() * -1)));
              }
              else {
                printStringCR(String.format("%1$3.3s %2$-29.29s%3$9.9s", "./.", rabatt, dfCurr.format(myRechnungArch.getRabattAbs() * -1)));
              }
          }

          // The VAT table appears only on numbered bills when VAT is enabled.
          if ( myRechnungArch.getRgNr() > 0 && mainApp.hasMwst  ) {
             printStringCR("__________________________________________");
             printStringCR(String.format("%1$-12.12s%2$10.10s%3$10.10s%4$10.10s", "MwSt-Satz", "Netto", "MwSt", "Brutto"));

             // Each basis includes the tax, so net is basis minus tax: a basis of 107.70 with 7.70
             // tax gives 100.00 net.
             double netSum = 0;
             double totSum = 0;
             String lastVat = "";
             double lastVatSum = 0;
             double lastVatSatz = 0;
             double lastVatBasis = 0;
             // Rows are collected first so the Summe line can be printed only when more than one
             // rate occurs.
             ArrayList zeilen = new ArrayList();

             // A rate gets a row only when its basis is non-zero.
             if ( myRechnungArch.getVat1Basis() != 0 ) {
                lastVat = "a) "; lastVatSum = myRechnungArch.getVat1Sum(); lastVatSatz = myRechnungArch.getVat1Satz(); lastVatBasis = myRechnungArch.getVat1Basis();
                netSum = myRechnungArch.getVat1Basis() - myRechnungArch.getVat1Sum();
                totSum = myRechnungArch.getVat1Basis();
                zeilen.add(String.format("%1$-12.12s%2$10.10s%3$10.10s%4$10.10s", "a) "
                                +dfCurr.format(myRechnungArch.getVat1Satz()) +"%", dfCurr.format(netSum), dfCurr.format(myRechnungArch.getVat1Sum()), dfCurr.format(totSum)));
             }
             if ( myRechnungArch.getVat2Basis() != 0  ) {
                lastVat = "b) "; lastVatSum = myRechnungArch.getVat2Sum(); lastVatSatz = myRechnungArch.getVat2Satz(); lastVatBasis = myRechnungArch.getVat2Basis();
               netSum = myRechnungArch.getVat2Basis() - myRechnungArch.getVat2Sum();
               totSum = myRechnungArch.getVat2Basis();
                zeilen.add(String.format("%1$-12.12s%2$10.10s%3$10.10s%4$10.10s", "b) "
                                +dfCurr.format(myRechnungArch.getVat2Satz()) +"%", dfCurr.format(netSum), dfCurr.format(myRechnungArch.getVat2Sum()), dfCurr.format(totSum)));
             }
             if ( myRechnungArch.getVat3Basis() != 0  ) {
               lastVat = "c) "; lastVatSum = myRechnungArch.getVat3Sum(); lastVatSatz = myRechnungArch.getVat3Satz(); lastVatBasis = myRechnungArch.getVat1Basis();
               netSum = myRechnungArch.getVat3Basis() - myRechnungArch.getVat3Sum();
               totSum = myRechnungArch.getVat3Basis();
                zeilen.add(String.format("%1$-12.12s%2$10.10s%3$10.10s%4$10.10s", "c) "
                                +dfCurr.format(myRechnungArch.getVat3Satz()) +"%", dfCurr.format(netSum), dfCurr.format(myRechnungArch.getVat3Sum()), dfCurr.format(totSum)));
             }
             // The untaxed amount is shown as rate x) at 0.00% with no tax.
             if ( myRechnungArch.getNovatBasis() != 0  ) {
               lastVat = "x) "; lastVatSum = 0; lastVatSatz = 0; lastVatBasis = myRechnungArch.getNovatBasis();
               netSum = myRechnungArch.getNovatBasis(); totSum = netSum;
              zeilen.add(String.format("%1$-12.12s%2$10.10s%3$10.10s%4$10.10s", "x) "
                                +dfCurr.format(0.0) +"%", dfCurr.format(netSum), dfCurr.format(0.0), dfCurr.format(totSum)));
             }

             for (Object z: zeilen) {
               printStringCR((String) z);
             }
             if ( zeilen.size() > 1 ) {
                // The total net is the bill sum minus the total VAT.
                printStringCR(String.format("%1$-12.12s%2$10.10s%3$10.10s%4$10.10s", "Summe", dfCurr.format(myRechnungArch.getRgSum() - myRechnungArch.getVatTotal()), dfCurr.format(myRechnungArch.getVatTotal()), dfCurr.format(myRechnungArch.getRgSum())));
             }
          }

          printStringCR("==========================================");
         feed(1);
         // A negative sum prints as a credit (Gutschrift) with the sign removed.
         if ( myRechnungArch.getRgSum() >= 0 ) printStringCR("Total  " + myRechnungArch.getCurrency() + " *" + dfCurr.format(myRechnungArch.getRgSum()));
         else printStringCR("Gutschrift  " + myRechnungArch.getCurrency() + " *" + dfCurr.format(myRechnungArch.getRgSum() * -1));


         // The alternative currency total is right-aligned in 42 columns when one is set and the
         // app uses two currencies; otherwise a blank line is printed there.
         if ( !myRechnungArch.getAltCurrency().trim().equals("") && mainApp.has2currency ) printStringCR(String.format("%1$42.42s", myRechnungArch.getAltCurrency() + " *" + dfCurr.format(myRechnungArch.getAltCurrTotal())));
         else feed(1);

         if ( cfl.size() > 0  ){
             printStringCR("__________________________________________");
           for (ICashFlow cf: cfl) {

             // A payment row named "SUMME" with a non-zero amount is left out; every other row
             // prints method, currency and amount.
             if ( cf.getZahlWeg().equals("SUMME") && cf.getAmount() != 0 ) ;
             else printStringCR(String.format("%1$-23.23s %2$-8.8s %3$9.9s", cf.getZahlWeg(), cf.getCurrency(), dfCurr.format(cf.getAmount())));
           }
         };

         printStringCR("__________________________________________");


          // A plain receipt ends with station id, closing text and VAT id; the signature variant
          // puts the VAT id in the footer line and adds two captioned lines to sign on.
          if ( !signature ) { //Beleg/Quittung
                 // The station id comes from the local properties, not the database properties
                 // used elsewhere.
                 printStringCR(String.format("%1$-30.30s%2$12.12s", mainApp.props.getProperty("stationid", "K10"), myName));
                feed(1);

                printStringCR(mainApp.dbProps.getProperty("lastwords", "Vielen Dank für Ihren Besuch!"));
                feed(1);
                printStringCR(mainApp.dbProps.getProperty("ustid", "MWST CHE-123.456.789"));

                } else { // Extra Unterschrift

                printStringCR(String.format("%1$-30.30s%2$12.12s", mainApp.dbProps.getProperty("ustid", "MWST CHE-123.456.789"), myName));

                feed(2);
                printStringCR("__________________________________________");
                printStringCR(mainApp.dbProps.getProperty("signature1", "Zi-Nr/Name"));
                feed(1);
                printStringCR("__________________________________________");
                printStringCR(mainApp.dbProps.getProperty("signature2", "Unterschrift"));
         }

           DocPrintJob printJob = printer.createPrintJob();

	   Doc doc = new SimpleDoc(printData.toByteArray(), dfl, null);

           printJob.print(doc, null);
	   printData = null;

        pendingJob = false;
    } catch (Exception ex) {
      mainApp.showMsgDialog(null, "Drucker " + myName + " (" + myPort + ") ist Offline!", cpConst.DLG_WARN);
      printData = null;
      pendingJob = false;
    }

    }



@Override
public void printSampler() {
   // Ignores the active flag and the raw buffer: a PDF test page, read from a path relative to the
   // working directory, is rendered with PDFBox through an AWT print job bound to this service.
   if (printer == null ) return;
   try {

          PDDocument doc = PDDocument.load("Data/Img/testpage.pdf");
          PrinterJob printJob = PrinterJob.getPrinterJob();
          printJob.setPrintService(printer);
          doc.silentPrint(printJob);
          doc.close();


    } catch(Exception ex){
      mainApp.showMsgDialog(null, "Drucker " + myName + " (" + myPort + ") ist Offline!", cpConst.DLG_WARN);
    };

}

@Override
public void setMainApp(Main app) {
    // Must be set before printing, because headers, flags, dialogs and customer lookups go through
    // it.
    mainApp = app;
}

@Override
public void saveLogo(File fi) {
}

@Override
public String getFormat() { return format; }

@Override
public boolean isActive() { return active; }

@Override
public boolean hasPendingJob() { return pendingJob; }

/**
 * Appends text in code page 850 without a line end; addBillItem uses it so the VAT letter can
 * finish the line.
 */
public void printString(String txt) {
  try {
    printData.write(txt.getBytes("CP850")) ;
  } catch (IOException ex) {
    Logger.getLogger(PrintEngineRAW.class.getName()).log(Level.SEVERE, null, ex);
    }
}

/**
 * Adds CR LF before encoding, so each call produces exactly one printed line.
 */
public void printStringCR(String txt) {
  try {
     txt += "\r\n";
    printData.write(txt.getBytes("CP850")) ;  //CR and LF
  } catch (IOException ex) {
    Logger.getLogger(PrintEngineRAW.class.getName()).log(Level.SEVERE, null, ex);
    }
}

/**
 * Encodes with the platform charset, which gives the same bytes for CR and LF as code page 850;
 * zero or negative counts write nothing.
 */
public void feed(int lines) {
    try {
      String txt = "\r\n";
      for (int i=0; i < lines; i++ ) printData.write(txt.getBytes()) ;  //CR and LF
    } catch (IOException ex) {
      Logger.getLogger(PrintEngineRAW.class.getName()).log(Level.SEVERE, null, ex);
      }

}

@Override
public String getName() { return myName;}

@Override
public void printReport(TextFlow tfReport) {

     if (printer == null || !active) {
         return;
     }
     try {
        printData = new ByteArrayOutputStream();


       if ( mainApp.isDemo )  printStringCR("*** D E M O ***");
       if ( mainApp.isTraining)  printStringCR("** T R A I N I N G **");
       // Every child of the flow is cast to Text, so any other node type throws and ends the
       // report without printing it.
       for ( Node nd : tfReport.getChildren() ) {
          Text txt = (Text) nd;
          // The line ends are printed as "\r\n"; the Text nodes on the screen are left as they are.
         printString(txt.getText().replace("\n", "\r\n"));
       }

       DocPrintJob printJob = printer.createPrintJob();
       Doc doc = new SimpleDoc(printData.toByteArray(), dfl, null);
       printJob.print(doc, null);
       printData = null;
       pendingJob = false;
    } catch (Exception ex) {
    ex.printStackTrace();
      }
}



}
