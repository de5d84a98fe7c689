/*
 * Tests the day closing (Z) on a station with a failsafe folder. The first test books two cash
 * sales, runs the closing as another user and checks the report, the moved rows, the archive and
 * export files, their failsafe copies and the printout. The second test checks the three refusals:
 * no bookings, a table still open, and a missing failsafe folder; none of them stores a Z-bon.
 */
package ch.velvera.cashpal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The day closing (Z): what it stores, moves, writes and prints, and when it is refused.
 */
class DayClosingTest extends ClosingBase {

    @Test
    void dayClosingStoresMovesWritesAndPrints() throws Exception {
        station();
        // Turns on the export of payment method ZA1 with prefix KASSE, which adds the file ending
        // ZA1_KASSE.csv below.
        update("update ZAHLWEGE set EXPORT = true, EXPORT_PREFIX = 'KASSE' where ID = 'ZA1'");
        goods();
        addUser("Anna", "5555", true, true);
        logon("5555");
        // Bier 5.00 with a bill and two Wasser at 4.00 without: 5.00 + 8.00 = 13.00 in two sales.
        sell(true, "Getränke", "Bier");
        sell(false, "Wasser", "Wasser");
        // Anna booked the sales; the closing is run by the user with PIN 1234.
        switchUser("Anna", "1234");
        press("Abschluss");
        String r = dayClosing("Erster Tag");
        assertTrue(r.startsWith("TAGESABSCHLUSS\n\nZ-BON Nr. 1\n\nErster Tag\n"), r);
        assertTrue(line(r, "Bruttoumsatz CHF", "2", "13.00"), r);
        assertTrue(line(r, "Bar", "2", "13.00"), r);

        assertEquals(1, count("select count(*) from ZBon where amount = 13.0 and rgCnt = 2 and remarks = 'Erster Tag'"));
        assertEquals(0, count("select count(*) from Rechnung"));
        assertEquals(0, count("select count(*) from CashFlow"));
        assertEquals(0, count("select count(*) from OrderItem"));
        // The closing empties the current bills, cash flow and order lines and moves the two bills
        // and two order lines into the archive under Z-bon 1.
        assertEquals(2, count("select count(*) from RechnungArch where zBonId = 1"));
        assertEquals(2, count("select count(*) from OrderItemArch where zBonId = 1"));

        LocalDate today = LocalDate.now();
        String month = today.getYear() + "/" + today.getMonthValue();
        // Export names start with K10_, the date as yyyyMMdd and the Z-bon number, e.g.
        // K10_20240131_Z1_.
        String day = "K10_" + today.format(DateTimeFormatter.BASIC_ISO_DATE) + "_Z1_";
        List<String> arch = files(Paths.get("Data/Arch/" + month));
        assertEquals(2, arch.size(), arch.toString());
        // A database zip is written before the closing and another one after Z-bon 1.
        assertTrue(arch.get(0).matches("K10_DB_.*_VOR_ABSCHL\\.zip") && arch.get(1).matches("K10_DB_.*_ZBON_1\\.zip"), arch.toString());
        List<String> export = files(Paths.get("Data/Export/" + month));
        assertEquals(List.of(day + "Abschluss.csv", day + "Cashflow.csv", day + "Journal.csv", day + "Kasse.log",
                day + "Rechnungen.csv", day + "ZA1_KASSE.csv"), export);
        assertEquals(arch, files(FAILSAFE.resolve("Arch/" + month)));
        assertEquals(export, files(FAILSAFE.resolve("Export/" + month)));
        Path dir = Paths.get("Data/Export/" + month);
        assertTrue(Files.readString(dir.resolve(day + "Kasse.log")).contains("Anna : Login"));
        // The login entry is in the exported Kasse.log and no longer in the running log.
        assertFalse(Files.readString(Paths.get("Data/Logs/cashpal.log")).contains("Anna : Login"));
        // Read as Cp1252 so that the umlaut in Getränke compares equal.
        List<String> journal = Files.readAllLines(dir.resolve(day + "Journal.csv"), java.nio.charset.Charset.forName("Cp1252"));
        assertEquals(3, journal.size());
        assertTrue(journal.get(1).contains(";Getränke;1"), journal.toString());
        assertEquals(3, Files.readAllLines(dir.resolve(day + "ZA1_KASSE.csv")).size());

        // Clears what the devices received so far, so only the reprint is read.
        clearDevices();
        press("Drucken");
        String printed = received("RECHNUNG");
        assertTrue(printed.contains("TAGESABSCHLUSS") && printed.contains("Z-BON Nr. 1") && printed.contains("Erster Tag"), printed);
    }

    @Test
    void dayClosingRefusedWithoutBillsWithOpenTablesAndWithoutFailsafe() throws Exception {
        station();
        goods();
        addUser("Anna", "5555", true, true);
        logon("1234");
        press("Abschluss");
        press("Tagesabschluss");
        // Refused first because nothing was booked.
        assertTrue(message("Keine Buchungen vorhanden!"));
        press("OK");
        press("Schliessen");

        switchUser("Administrator", "5555");
        press("Getränke");
        // Bier is booked but not paid, which leaves the table open.
        press("Bier");
        switchUser("Anna", "1234");
        press("Abschluss");
        press("Tagesabschluss");
        assertTrue(message("Bitte schliessen sie zuerst die noch offenen Vorgänge ab!"));
        press("OK");
        press("Schliessen");

        switchUser("Administrator", "5555");
        sell(false, "Wasser");
        switchUser("Anna", "1234");
        // Deleting the failsafe folder makes the last closing attempt fail on the path check.
        deleteAll(FAILSAFE);
        press("Abschluss");
        press("Tagesabschluss");
        assertTrue(message("Failsafe-Pfad '" + FAILSAFE.toAbsolutePath()
                + "' exisitert nicht. Datenträger einlegen oder Einstellungen anpassen."));
        press("OK");
        assertEquals(0, count("select count(*) from ZBon"));
        // Nothing was closed: no Z-bon, and the Wasser sale is still a current bill.
        assertEquals(1, count("select count(*) from Rechnung"));
    }
}
