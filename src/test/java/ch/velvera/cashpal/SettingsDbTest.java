/*
 * Each test starts a fresh station and opens the System page as superadministrator with isDemo
 * off. It then drives a database tool through its buttons, file dialogs and message boxes, and
 * checks the result in the database, in the program's loaded data or in the written files.
 * withFile chains the common path: the button, the file dialog answered by its title, the message
 * read, and OK pressed to close it. Files go under Data/Export and Data/Import, and the CSV files
 * here use | as the separator.
 */
package ch.velvera.cashpal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.velvera.cashpal.model.OrderItem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;

/**
 * The database tools of the system settings, run by the superadministrator on a licensed station
 * (isDemo off, as a licence would set it; in demo they are locked): backup and restore, the reset
 * of the transaction data, SQL statements and scripts, and the Sparten and payment-method CSV
 * files.
 */
class SettingsDbTest extends SettingsAppTest {

    /**
     * The charset used to read and write the CSV files, so that Getränke survives the round trip.
     */
    private static final Charset CSV = Charset.forName("Cp1252");

    private void openSystem() {
        openLicensedSettings();
        press("System");
    }

    /** Presses the button, answers its file dialog and returns the message, closing it. */
    private String withFile(String button, String title, Path file, boolean save) throws Exception {
        press(button);
        if (save) {
            saveFile(title, file);
        } else {
            chooseFile(title, file);
        }
        String text = message();
        press("OK");
        return text;
    }

    /** Enters a statement in the SQL dialog; its on-screen keyboard stays open above it. */
    private void sqlCommand(String statement) {
        press("SQL-Befehl");
        type("#txtEntry", statement);
        clickOn(lookup((Button b) -> "OK".equals(b.getText())).queryAs(Button.class));
    }

    @Test
    void backupAndRestoreTheDatabase() throws Exception {
        startFresh(station());
        openSystem();
        Path zip = Paths.get("Data/Export/CashpalDB.zip").toAbsolutePath();
        assertEquals("Der Backup wurde erfolgreich erstellt.",
                withFile("Backup erstellen", "Datenbank Backup", zip, true));
        assertTrue(Files.size(zip) > 0);

        addUser("Nach dem Backup", "5555", true, true);
        press("Backup zurückladen");
        chooseFile("Datenbank Restore", zip);
        assertEquals("WARNUNG!\nDie aktuelle Datenbank wird überschrieben! Fortfahren?", message());
        press("Ja");
        assertEquals("Der Restore wurde erfolgreich geladen.", message());
        press("OK");
        // After a restore the program is back at PIN entry, and the user added after the backup is
        // gone from both the table and userData.
        assertTrue(showing("#txtPin"));
        assertEquals(1L, query("select count(*) from User"));
        assertEquals(1, app.userData.size());

        // a copy cut short in its last bytes fails, and the station keeps its database
        byte[] all = Files.readAllBytes(zip);
        // In a ZIP with no archive comment, the end record is the last 22 bytes, and its four
        // little-endian bytes at offset 16 (length - 6) give where the central directory starts.
        int directory = ByteBuffer.wrap(all, all.length - 6, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        Path cut = zip.resolveSibling("Kurz.zip");
        // Keeps the file only up to 8 bytes before that directory, so the last entry's data is cut
        // and the directory is lost.
        Files.write(cut, Arrays.copyOf(all, directory - 8));
        openSystem();
        press("Backup zurückladen");
        chooseFile("Datenbank Restore", cut);
        // The overwrite warning is read and confirmed as before; the restore then fails and the
        // one user stays.
        message();
        press("Ja");
        assertEquals("Der Restore ist fehlgeschlagen.", message());
        press("OK");
        assertEquals(1L, query("select count(*) from User"));
    }

    @Test
    void resetIsRefusedWhileBookingsExistAndRestartsTheCounters() throws Exception {
        startFresh(station());
        // Two stored order items count as bookings and block the reset until a day closing.
        persist(new OrderItem(), new OrderItem());
        openSystem();
        press("Datenbank zurücksetzen");
        assertEquals("Buchungen vorhanden. Bitte führen Sie zuerst den Tagesabschluss durch!", message());
        press("OK");

        // Deleting them directly lets the reset run; it restarts the id counters, so the next
        // OrderItem gets uid 1.
        sql("delete from ORDER_ITEM");
        press("Datenbank zurücksetzen");
        assertEquals("WARNUNG!\nArchivdaten werden gelöscht und Zähler zurückgesetzt. Fortfahren?", message());
        press("Ja");
        assertEquals("Die Datenbank wurde erfolgreich bereinigt.", message());
        press("OK");
        OrderItem next = new OrderItem();
        persist(next);
        assertEquals(1, next.getUid());
    }

    @Test
    void sqlStatementsAndScriptsRunForUserOneOnly() throws Exception {
        startFresh(station());
        openSystem();
        sqlCommand("update ZAHLWEGE set TEXT = 'Kasse' where ID = 'ZA2'");
        assertEquals("SQL erfolgreich abgesetzt!", message());
        press("OK");
        assertEquals("Kasse", query("select z.text from ZahlWeg z where z.id = 'ZA2'"));

        // A query is not accepted as a statement and is answered with an error; message() is read
        // again to give the assert its text.
        sqlCommand("select 1");
        assertTrue(message().startsWith("Fehler: "), message());
        press("OK");

        Path script = Paths.get("Data/Import/wartung.sql");
        // A blank line between the statements does not make the script fail.
        Files.write(script, List.of("update ZAHLWEGE set TEXT = 'Rechnung' where ID = 'ZA3'", "",
                "update ZAHLWEGE set ACTIVE = true where ID = 'ZA3'"));
        assertEquals("Script erfolgreich ausgeführt.", withFile("SQL-Script", "SQL-Script", script, false));
        assertEquals("Rechnung", query("select z.text from ZahlWeg z where z.id = 'ZA3'"));

        // A script whose second line is not SQL fails, and its first update is not kept, so ZA4
        // still reads Zahlart 4.
        Files.write(script, List.of("update ZAHLWEGE set TEXT = 'Halb' where ID = 'ZA4'", "kein SQL"));
        assertTrue(withFile("SQL-Script", "SQL-Script", script, false).startsWith("Fehler: "));
        assertEquals("Zahlart 4", query("select z.text from ZahlWeg z where z.id = 'ZA4'"));

        press("Abbrechen");
        press("Schliessen");
        // A second admin with PIN 5555 does not see the SQL button.
        press("Administrator");
        addUser("Zweiter Admin", "5555", true, true).setAdmin(true);
        openSettings("5555");
        press("System");
        assertFalse(lookup("SQL-Befehl").query().isVisible());
    }

    @Test
    void spartenAndPaymentMethodsGoToCsvAndComeBack() throws Exception {
        startFresh(station());
        openSystem();
        Path sparten = Paths.get("Data/Export/Sparten.csv").toAbsolutePath();
        assertEquals("Datei erfolgreich exportiert.", withFile("Sparten Export", "Sparten exportieren", sparten, true));
        // A new station has only Sparte 0 Allgemein, written as id|name.
        assertEquals(List.of("0|Allgemein"), Files.readAllLines(sparten, CSV));

        Files.write(sparten, List.of("0|Allgemein", "3|Getränke"), CSV);
        assertEquals("Datei erfolgreich importiert.",
                withFile("Sparten Import", "Sparten importieren", sparten, false));
        // The import adds Sparte 3 to the table and to accData, keyed by its number.
        assertEquals("Getränke", app.accData.get(3).getAccName());
        assertEquals(2L, query("select count(*) from Sparte"));

        Path zw = Paths.get("Data/Export/Zahlwege.csv").toAbsolutePath();
        assertEquals("Datei erfolgreich exportiert.", withFile("Zahlwege Export", "Zahlwege exportieren", zw, true));
        List<String> lines = Files.readAllLines(zw, CSV);
        // A payment-method line has seven fields, with the last (the export prefix) empty here;
        // CC3 is then rewritten with a new text, set active and given the prefix TW.
        assertTrue(lines.contains("CC3|0|Karte 3|false|false|false|"), lines.toString());

        lines.replaceAll(l -> l.startsWith("CC3|") ? "CC3|0|Twint|true|false|true|TW" : l);
        Files.write(zw, lines, CSV);
        assertEquals("Datei erfolgreich importiert.", withFile("Zahlwege Import", "Zahlwege importieren", zw, false));
        assertEquals("Twint", app.zwData.get("CC3").getText());
        assertTrue(app.zwData.get("CC3").getActive());
        assertEquals("TW", app.zwData.get("CC3").getExportPrefix());

        // A line with a non-number in its second field is refused, and CC3 keeps its imported
        // values.
        Files.write(zw, List.of("CC3|keine Zahl|Twint"), CSV);
        assertEquals("Der Import ist fehlgeschlagen.", withFile("Zahlwege Import", "Zahlwege importieren", zw, false));
        assertEquals("Twint", query("select z.text from ZahlWeg z where z.id = 'CC3'"));
    }
}
