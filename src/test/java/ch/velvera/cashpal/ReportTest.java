/*
 * Builds a station with ClosingBase's goods and sells through the booking screen. It then opens
 * the closing menu and checks report lines with line(), passing a label and the expected figures.
 * The same sums are checked across report kinds: the interim report, the staff report, the day
 * closing built by dayClosing, and that closing reopened from the archive by search. The expected
 * figures come from the goods sold here: Bier 5.00 and Pizza 18.00 at 7.7 %, and Wasser 4.00 at
 * 2.5 %.
 */
package ch.velvera.cashpal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.velvera.cashpal.model.User;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;

import org.junit.jupiter.api.Test;

/**
 * The interim report (X) and the staff report, and the sums the reports build: by group and
 * VAT rate, by Sparte, and the storno sections, alike in the interim, day-closing and archive
 * reports.
 */
class ReportTest extends ClosingBase {

    @Test
    void interimReportShownAndPrinted() throws Exception {
        station();
        goods();
        addUser("Anna", "5555", true, true);
        logon("5555");
        sell(true, "Getränke", "Bier", "Bier", "Wasser");
        sell(false, "Speisen", "Pizza");
        // Logs on with PIN 1234 for the interim report, while Anna (5555) made both sales.
        switchUser("Anna", "1234");
        press("Abschluss");
        press("Zwischenabschluss");
        String r = report();
        assertTrue(r.startsWith("ZWISCHENABSCHLUSS"), r);
        // Anna's two bills, 5.00 + 5.00 + 4.00 = 14.00 and Pizza 18.00, make 32.00, both paid in
        // cash, with bill numbers 1 to 2.
        assertTrue(line(r, "Anna", "2", "32.00"), r);
        assertTrue(line(r, "Bruttoumsatz CHF", "32.00"), r);
        assertTrue(line(r, "Bar", "2", "32.00"), r);
        assertTrue(line(r, "RG-Nummer von/bis", "1", "2"), r);

        clearDevices();
        press("Drucken");
        String printed = received("RECHNUNG");
        assertTrue(printed.contains("*** D E M O ***"), printed);
        assertTrue(printed.contains("ZWISCHENABSCHLUSS"), printed);
        // The printed report pads the label to a fixed width in front of the amount.
        assertTrue(printed.contains("Bruttoumsatz CHF                     32.00"), printed);
    }

    @Test
    void staffReportOwnForWaiterAnyUserForManager() throws Exception {
        station();
        goods();
        User anna = addUser("Anna", "5555", true, true);
        User max = addUser("Max", "6666", true, true);
        max.setIsManager(true);
        save(max);
        logon("5555");
        sell(false, "Getränke", "Bier");
        press("Abschluss");
        // Anna is no manager: the interim report is locked for her, and the staff report shows
        // only her sales, with only her in the user choice.
        assertTrue(lookup("Zwischenabschluss").queryAs(Button.class).isDisabled());
        press("Personalabschluss");
        String r = report();
        assertTrue(r.startsWith("PERSONALABSCHLUSS\n\n" + anna.getId() + " Anna"), r);
        assertTrue(line(r, "Bruttoumsatz in CHF", "5.00"), r);
        ChoiceBox<?> users = lookup("#cbUser").queryAs(ChoiceBox.class);
        assertEquals(List.of(anna), users.getItems());
        press("Schliessen");
        press("Schliessen");

        // Switches to Max (6666), a manager, whose own report shows his Pizza at 18.00; picking
        // Anna in #cbUser rebuilds the report with her 5.00.
        switchUser("Anna", "6666");
        sell(false, "Speisen", "Pizza");
        press("Abschluss");
        press("Personalabschluss");
        r = report();
        assertTrue(r.startsWith("PERSONALABSCHLUSS\n\n" + max.getId() + " Max"), r);
        assertTrue(line(r, "Bruttoumsatz in CHF", "18.00"), r);
        clickOn("#cbUser");
        clickOn(anna.toString());
        r = report();
        assertTrue(r.startsWith("PERSONALABSCHLUSS\n\n" + anna.getId() + " Anna"), r);
        assertTrue(line(r, "Bruttoumsatz in CHF", "5.00"), r);
    }

    /**
     * Two rates in one group, and the group renamed between two sales, so that the grouped query
     * gives the same group and rate twice: each rate line sums net, VAT and gross of the whole
     * group, in the interim and the archive report.
     */
    @Test
    void sumsByGroupAndRate() throws Exception {
        station();
        goods();
        addUser("Anna", "5555", true, true);
        logon("5555");
        sell(false, "Getränke", "Bier", "Wasser");
        press("Anna");
        update("update WARENGRUPPEN set WG_NAME = 'Drinks' where WG_NAME = 'Getränke'");
        // The name is changed directly in the database, and the program's groups are then reloaded
        // on the FX thread through interact.
        interact(app::loadWgData);
        logon("5555");
        sell(false, "Getränke", "Bier");
        switchUser("Anna", "1234");
        press("Abschluss");
        press("Zwischenabschluss");
        assertGroupSums(report());
        press("Schliessen");
        // The closing is named "Tag 1", the name that is later clicked in the archive.
        assertTrue(line(dayClosing("Tag 1"), "Total Brutto", "14.00"));
        press("Schliessen");
        press("Abschluss-Archiv (Z-Bons)");
        press("Suchen");
        clickOn("Tag 1");
        press("Tagesabschluss");
        assertGroupSums(report());
    }

    private static void assertGroupSums(String r) {
        assertTrue(r.contains("WARENGRUPPEN"), r);
        // Bier 2 × 5.00 = 10.00 at 7.7 % gives 10.00 / 1.077 = 9.28 net and 0.72 VAT; Wasser 4.00
        // at 2.5 % gives 3.90 and 0.10; together that is 13.18, 0.82 and 14.00.
        assertTrue(line(r, "MWST   7.7%", "9.28", "0.72", "10.00"), r);
        assertTrue(line(r, "MWST   2.5%", "3.90", "0.10", "4.00"), r);
        assertTrue(line(r, "2 Total", "13.18", "0.82", "14.00"), r);
        assertTrue(line(r, "Total Brutto", "14.00"), r);
    }

    @Test
    void sumsBySparte() throws Exception {
        // Started with mode.abschluss=1; the reports then hold a SPARTEN section with Bier and
        // Wasser under Sparte 0 and Pizza under Sparte 7.
        station("mode.abschluss=1");
        goods();
        addUser("Anna", "5555", true, true);
        logon("5555");
        sell(false, "Getränke", "Bier", "Wasser", "Speisen", "Pizza");
        press("Abschluss");
        press("Personalabschluss");
        String r = report();
        assertTrue(r.contains("SPARTEN"), r);
        assertTrue(line(r, "0 Allgemein", "2", "9.00"), r);
        assertTrue(line(r, "7 Küche", "1", "18.00"), r);
        assertTrue(line(r, "Total WG / Sparten", "27.00"), r);
        press("Schliessen");
        press("Schliessen");
        switchUser("Anna", "1234");
        press("Abschluss");
        press("Zwischenabschluss");
        r = report();
        assertTrue(r.contains("SPARTEN"), r);
        assertTrue(line(r, "0 Allgemein", "2"), r);
        // In the interim report each Sparte gets a total with net and VAT: 5.00/1.077 + 4.00/1.025
        // = 8.54 net and 0.46 VAT; 18.00/1.077 = 16.71 net and 1.29 VAT.
        assertTrue(line(r, "0 Total", "8.54", "0.46", "9.00"), r);
        assertTrue(line(r, "7 Küche", "1"), r);
        assertTrue(line(r, "7 Total", "16.71", "1.29", "18.00"), r);
        press("Schliessen");
        r = dayClosing("Sparten");
        assertTrue(line(r, "0 Allgemein", "2"), r);
        assertTrue(line(r, "7 Total", "16.71", "1.29", "18.00"), r);
    }

    /**
     * A cancelled article and a cancelled bill are listed by who cancelled them and are left out
     * of the turnover, in the interim, the day-closing and the archive report.
     */
    @Test
    void stornoLines() throws Exception {
        station();
        goods();
        User anna = addUser("Anna", "5555", true, true);
        logon("5555");
        press("Getränke");
        press("Wasser");
        // Wasser is cancelled as an article (4.00, by Anna); Bier is sold, and its bill is
        // cancelled later.
        press("Storno");
        press("Nein");
        press(">>");
        press("Storno");
        sell(true, "Bier");
        sell(false, "Speisen", "Pizza");
        switchUser("Anna", "1234");
        press("Abschluss");
        press("Rechnungen");
        press("Suchen");
        // Picks the 5.00 Bier bill from the list; it is cancelled with the reason "falsch" by the
        // PIN 1234 user, who is listed as 1 Administrator.
        clickOn("5.00");
        press("Stornieren");
        press("Ja");
        clickOn("#txtEntry").write("falsch");
        press("OK");
        press("Zurück");
        press("Zwischenabschluss");
        assertStornos(report(), anna);
        press("Schliessen");
        assertStornos(dayClosing("Stornos"), anna);
        press("Schliessen");
        press("Abschluss-Archiv (Z-Bons)");
        press("Suchen");
        clickOn("Stornos");
        press("Tagesabschluss");
        assertStornos(report(), anna);
    }

    private static void assertStornos(String r, User anna) {
        assertTrue(line(r, "1 Administrator", "1", "5.00"), r);
        assertTrue(line(r, "Total Rechnungsstorno", "5.00"), r);
        assertTrue(line(r, anna.getId() + " Anna", "1", "4.00"), r);
        assertTrue(line(r, "Total Artikelstorno", "4.00"), r);
        // With both cancellations left out, only Pizza's 18.00 counts as turnover.
        assertTrue(line(r, "Total Brutto", "18.00"), r);
    }
}
