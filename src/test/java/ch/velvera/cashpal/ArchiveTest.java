package ch.velvera.cashpal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.velvera.cashpal.model.User;
import ch.velvera.cashpal.model.ZBon;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Point2D;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The Z-bon archive: search, reprint of one closing or a range, the staff report of a range, the
 * CSV export to a chosen folder and the archive of a backup ZIP. Anna is a manager, so she may
 * close the day and open the archive.
 */
class ArchiveTest extends ClosingBase {

    /** Two closings: Z1 "Tag 1" with a beer and water (9.00), Z2 "Tag 2" with a pizza (18.00). */
    private void twoDays(String... cfg) throws Exception {
        station(cfg);
        goods();
        User anna = addUser("Anna", "5555", true, true);
        // Only a manager may close the day and open the archive.
        anna.setIsManager(true);
        save(anna);
        logon("5555");
        sell(false, "Getränke", "Bier", "Wasser");
        press("Abschluss");
        dayClosing("Tag 1");
        press("Schliessen");
        press("Schliessen");
        sell(false, "Speisen", "Pizza");
        press("Abschluss");
        dayClosing("Tag 2");
        press("Schliessen");
        press("Abschluss-Archiv (Z-Bons)");
    }

    /** Searches and waits until the background search has filled the table. */
    private void search() throws Exception {
        press("Suchen");
        // The search disables the window's root while it runs. There is no timeout, so a search
        // that never ends hangs the test.
        while (table().getScene().getRoot().isDisabled()) {
            Thread.sleep(100);
        }
        WaitForAsyncUtils.waitForFxEvents();
    }

    private TableView<ZBon> table() {
        return lookup("#zbTable").queryAs(TableView.class);
    }

    /**
     * Clicks the native file dialog's confirm button (bottom right of the GTK dialog), which
     * takes the folder it opened in, or the file it selected first.
     */
    private void confirmNativeDialog() {
        // Fixed screen coordinates. They hold only for the screen size and dialog placement of the
        // test display.
        moveTo(new Point2D(1046, 792)).clickOn(MouseButton.PRIMARY);
    }

    @Test
    void searchReprintOneAndRange() throws Exception {
        twoDays();
        clickOn("#tfZbNr").write("1");
        search();
        // Searching by Z number 1 finds only Z1. After the reset, both closings come back newest
        // first.
        assertEquals(List.of(1), table().getItems().stream().map(ZBon::getZbonId).collect(Collectors.toList()));
        press("Zurücksetzen");
        search();
        assertEquals(List.of(2, 1), table().getItems().stream().map(ZBon::getZbonId).collect(Collectors.toList()));

        clickOn("Tag 1");
        press("Tagesabschluss");
        String r = report();
        assertTrue(r.startsWith("ARCHIVABSCHLUSS\n\nZ-BON Nr. 1\n\nTag 1\n"), r);
        assertTrue(line(r, "Bruttoumsatz CHF", "1", "9.00"), r);
        // Cleared so only the reprint is checked.
        clearDevices();
        press("Drucken");
        assertTrue(received("RECHNUNG").contains("ARCHIVABSCHLUSS"));
        press("Schliessen");

        // the range from the newest row down to an older one
        clickOn("Tag 2");
        // Tag 2 is the start of the range, and the label shows its number and today's date.
        press("A><B");
        assertEquals("Z2 " + LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")),
                lookup("#lblVon").queryAs(Label.class).getText());
        clickOn("Tag 1");
        press("Tagesabschluss");
        r = report();
        assertTrue(r.startsWith("ARCHIVAUSWERTUNG\n\nZBON 1 bis 2"), r);
        // Both closings together: 9.00 + 18.00 = 27.00.
        assertTrue(line(r, "Bruttoumsatz CHF", "2", "27.00"), r);
        assertTrue(line(r, "RG-Nummer von/bis", "1", "2"), r);
        press("Schliessen");
        press("Personalabschluss");
        r = report();
        assertTrue(r.startsWith("PERSONALAUSWERTUNG\nZBON 1 bis 2"), r);
        assertTrue(line(r, "Bruttoumsatz in CHF", "27.00"), r);
    }

    @Test
    void exportOneClosingToChosenFolder() throws Exception {
        Path out = Paths.get("Data/Export");
        twoDays();
        search();
        clickOn("Tag 1");
        press("Exportieren");
        confirmNativeDialog();
        press("Nein");
        assertTrue(message("Alle Daten erfolgreich exportiert."));
        press("OK");
        // One folder for the year plus four CSV files for Z1.
        assertEquals(List.of(String.valueOf(LocalDate.now().getYear()), "K10_Z1_Abschluss.csv", "K10_Z1_Cashflow.csv",
                "K10_Z1_Journal.csv", "K10_Z1_Rechnungen.csv"), files(out));
        // The export is read as Cp1252.
        List<String> journal = Files.readAllLines(out.resolve("K10_Z1_Journal.csv"), java.nio.charset.Charset.forName("Cp1252"));
        // The header and the two items of day 1, beer and water.
        assertEquals(3, journal.size(), journal.toString());
        assertTrue(journal.get(0).startsWith("UID;ACC_ID;ACC_NAME;"), journal.get(0));
        // The chosen folder is kept as exportdir.
        assertEquals(out.toAbsolutePath().toString(), app.props.getProperty("exportdir"));
    }

    @Test
    void archiveOfABackupZip() throws Exception {
        twoDays();
        // Backups lie under Data/Arch/year/month, and the month has no leading zero (7, not 07).
        Path arch = Paths.get("Data/Arch/" + LocalDate.now().getYear() + "/" + LocalDate.now().getMonthValue());
        String zip = files(arch).stream().filter(n -> n.endsWith("_ZBON_1.zip")).findFirst().get();
        press("Datenbank öffnen");
        chooseFile("Datenbank öffnen", arch.resolve(zip));
        assertTrue(lookup("#lblDb").queryAs(Label.class).getText().endsWith("_ZBON_1.zip"));
        search();
        // The backup taken at Z1 holds only that closing.
        assertEquals(1, table().getItems().size());
        clickOn("Tag 1");
        press("Tagesabschluss");
        assertTrue(line(report(), "Bruttoumsatz CHF", "1", "9.00"));
        press("Schliessen");
        press("Schliessen");
        // Leaving the archive of the backup removes what was unpacked into Data/Temp.
        assertEquals(List.of(), files(Paths.get("Data/Temp")));
    }
}
