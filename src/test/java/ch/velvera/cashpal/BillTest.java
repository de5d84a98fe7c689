/*
 * Exercises the bill screens of the daily closing: searching today's bills, reprinting, the
 * signature slip, changing the payment method, cancelling, and reprinting a bill from an archived
 * backup ZIP. Each test books and pays through the PayBase helpers. Printer output is read with
 * received, and clearDevices empties it first so only the next step's output is checked. Database
 * state is checked with JPQL queries. The archive test runs two daily closings with a failsafe
 * path. It then opens a tampered copy of the first backup and checks what the import writes to
 * Data and what it removes from Data/Temp.
 */
package ch.velvera.cashpal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.velvera.cashpal.model.CashFlow;
import ch.velvera.cashpal.model.OrderItem;
import ch.velvera.cashpal.model.Rechnung;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Today's bills (search, reprint, signature slip, payment change, storno) and archived bills
 * from a backup ZIP (jobs R1-R5).
 */
class BillTest extends PayBase {

    /** Waits until the bill list (filled by a background search) has this many rows. */
    private TableView<?> bills(int rows) throws Exception {
        // Polls for up to ten seconds until the item count equals rows, failing on timeout, and
        // returns the table so a row can be picked from it.
        TableView<?> t = (TableView<?>) find("#rgTable");
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> t.getItems().size() == rows);
        return t;
    }

    /**
     * Books one article and pays it with the chosen method without a printed bill.
     */
    private void payExactly(String article, String method) {
        book(article);
        press("Bezahlen");
        press(method);
        press("Ohne Rechnung");
        press("Fertig");
    }

    @Test
    void todaysBillsSearchReprintSignatureChangePaymentAndStorno() throws Exception {
        startShop();
        press("Einstellungen");
        press("Firma / Lizenz");
        press("OK");
        // Ctrl+A selects the existing text so that write replaces it; the slip checked further
        // down must show this text under its signature line.
        clickOn(find("#tfSig2")).push(KeyCode.CONTROL, KeyCode.A).write("Gast");
        press("Speichern");
        press("Schliessen");
        book("Kaffee");
        // Pays 5 cash for the bill that is later listed at 4.50.
        pay("5", "Bar");
        press("Mit Rechnung");
        press("Fertig");
        payExactly("Pizza", "Kreditkarte");
        clearDevices();

        press("Abschluss");
        press("Rechnungen");
        bills(2);
        ChoiceBox<?> art = (ChoiceBox<?>) find("#cbArt");
        ChoiceBox<?> user = (ChoiceBox<?>) find("#cbUser");
        // Moves both filters off their first entry so that Leeren has something to set back.
        interact(() -> art.getSelectionModel().select(1));
        interact(() -> user.getSelectionModel().select(1));
        // each choice box that the reset sets back starts a search
        press("Leeren");
        bills(2);
        // Waits out the searches that each reset choice box starts, then checks that the last one
        // to finish still leaves two rows.
        Thread.sleep(1000);
        bills(2);
        // A non-numeric bill number matches no bill.
        clickOn(find("#tfRgNr")).write("x");
        press("Suchen");
        bills(0);
        clickOn(find("#tfRgNr")).push(KeyCode.CONTROL, KeyCode.A).write("1");
        press("Suchen");
        clickOn(from(bills(1)).lookup("4.50").queryAs(Node.class));
        press("Drucken");
        String copy = received("RECHNUNG");
        // The reprint is marked as a copy and carries the bill number K10-1.
        assertTrue(copy.contains("**** K O P I E ****\nQuittung Nr. K10-1"), copy);
        assertTrue(copy.contains("R\u0081ckgeld"), copy);

        clearDevices();
        press("Signaturbeleg");
        String slip = received("RECHNUNG");
        assertTrue(slip.contains("__________________________________________\nGast"), slip);
        // The slip ends at the signature text and does not carry the closing greeting of a
        // receipt.
        assertFalse(slip.contains("Auf Wiedersehen"), slip);

        clearDevices();
        press("Zahlwege ändern");
        // While the payment is being changed, both discount buttons are disabled.
        assertTrue(find("#btnRabattProz").isDisabled() && find("#btnRabattCur").isDisabled());
        press("EC-Karte");
        press("Mit Rechnung");
        press("Fertig");
        String changed = received("RECHNUNG");
        assertTrue(changed.contains(paid("EC-Karte", "-4.50")), changed);
        assertFalse(changed.contains("Bar"), changed);
        // The change cancels the three earlier cash flows of bill 1 by setting stoTs, and writes
        // two new ones under the logged-on user.
        assertEquals(3, query("select c from CashFlow c where c.rgNr = 1 and c.stoTs is not null", CashFlow.class).size());
        assertEquals(2, query("select c from CashFlow c where c.rgNr = 1 and c.stoTs is null and c.userName = 'Max'",
                CashFlow.class).size());

        press("Stornieren");
        press("Ja");
        clickOn(find(".text-area")).write("Falsch gebucht");
        press("OK");
        Rechnung rg = query("select r from Rechnung r where r.rgNr = 1", Rechnung.class).get(0);
        assertNotNull(rg.getStoTs());
        assertEquals("Falsch gebucht", rg.getStoTxt());
        assertEquals("Max", rg.getStoUserName());
        // After the storno, no cash flow of bill 1 is active and its order line has storno type
        // "R".
        assertEquals(0, query("select c from CashFlow c where c.rgNr = 1 and c.stoTs is null", CashFlow.class).size());
        assertEquals("R", query("select o from OrderItem o where o.rgNr = 1", OrderItem.class).get(0).getStoType());
        // A second storno on the same bill is refused with a message.
        press("Stornieren");
        assertTrue(lookup("Diese Rechnung ist bereits storniert!").tryQuery().isPresent());
        press("OK");

        clickOn(find("#tfRgNr")).push(KeyCode.CONTROL, KeyCode.A).write("2");
        press("Suchen");
        clickOn(from(bills(1)).lookup("13.00").queryAs(Node.class));
        press("Stornieren");
        press("Ja");
        // Cancelling at the reason step leaves bill 2 without a storno timestamp.
        press("Abbrechen");
        assertNull(query("select r from Rechnung r where r.rgNr = 2", Rechnung.class).get(0).getStoTs());
        press("Zurück");
    }

    /**
     * pressWhenReady waits for dialogs that only show after the closing's background work.
     */
    private void closeDay() throws Exception {
        press("Abschluss");
        press("Tagesabschluss");
        press("Ja");
        pressWhenReady("OK");
        pressWhenReady("Schliessen");
        press("Schliessen");
    }

    @Test
    void archivedBillFromABackupZipIsReprinted() throws Exception {
        // Wipes and recreates the failsafe directory so each run starts empty.
        Path fs = Paths.get("fs").toAbsolutePath();
        deleteAll(fs);
        Files.createDirectories(fs);
        startShop("failsafe_path=" + fs);
        payExactly("Kaffee", "Bar");
        closeDay();
        payExactly("Pizza", "Bar");
        closeDay();

        press("Abschluss");
        press("Rechnungsarchiv");
        press("Suchen");
        // The archive search covers both closed days, so two bills are listed.
        bills(2);

        // The first closing's backup holds the first day's bills. Its copy beside the backups
        // also has an entry that would land outside Data/Temp; an old file waits in Data/Temp.
        Path zbon;
        try (Stream<Path> s = Files.walk(Paths.get("Data/Arch"))) {
            zbon = s.filter(p -> p.toString().endsWith("_ZBON_1.zip")).findFirst().get();
        }
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zbon));
                ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(Paths.get("Data/Arch/Kasse.zip")))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                out.putNextEntry(new ZipEntry(e.getName()));
                // ZipInputStream stops at the end of the current entry, so transferTo copies only
                // that entry's bytes.
                in.transferTo(out);
            }
            out.putNextEntry(new ZipEntry("../ausserhalb.txt"));
            out.write(1);
        }
        Files.write(Paths.get("Data/Temp/alt.txt"), new byte[] {1});

        press("Datenbank öffnen");
        chooseFile("Datenbank öffnen", Paths.get("Data/Arch/Kasse.zip"));
        // The label shows the file name once loading is done; the wait allows up to twenty
        // seconds.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> "Kasse.zip".equals(((Label) find("#lblDb")).getText()));
        // The import must neither write the escaping entry into Data nor keep the old file in
        // Data/Temp.
        assertFalse(Files.exists(Paths.get("Data/ausserhalb.txt")));
        assertFalse(Files.exists(Paths.get("Data/Temp/alt.txt")));
        press("Suchen");
        // The copied backup holds only the first day's bill, so one row is listed.
        clickOn(from(bills(1)).lookup("4.50").queryAs(Node.class));
        clearDevices();
        press("Drucken");
        String copy = received("RECHNUNG");
        assertTrue(copy.contains("**** K O P I E ****\nQuittung Nr. K10-1"), copy);

        press("Zurück");
        // Leaving the archive must empty Data/Temp.
        try (Stream<Path> s = Files.list(Paths.get("Data/Temp"))) {
            assertEquals(0, s.count());
        }
    }
}
