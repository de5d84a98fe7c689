/*
 * Drives the settings dialogs the way a user would and then checks three places: the configuration
 * properties from cfg(), DbSetting rows read back by JPQL, and the live fields on app. Each test
 * starts a fresh station, opens settings with PIN 1234 or through openLicensedSettings, works the
 * controls, presses Speichern and asserts the exact message that follows. On a demo station a page
 * first shows a hint box that must be closed with OK before its controls can be used, and some
 * controls stay disabled. Both the message texts and the node ids are matched exactly.
 */
package ch.velvera.cashpal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.velvera.cashpal.model.Room;
import ch.velvera.cashpal.model.Tisch;
import ch.velvera.cashpal.model.User;
import ch.velvera.cashpal.model.ZahlWeg;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

import org.junit.jupiter.api.Test;

/**
 * The settings menu, general settings with the Gastro/Retail switch, company data and licence,
 * system settings and payment methods, as a user works them.
 */
class SettingsTest extends SettingsAppTest {

    /**
     * Demo hint text, compared in full by assertEquals, so any change to the dialog wording breaks
     * these tests.
     */
    private static final String DEMO = "Im Demo-Modus können nicht alle Einstellungen verändert werden.";
    /**
     * First part of the prompt after a save, trailing newline included; tests append the question
     * ("Kasse beenden?" or "Kasse neu starten?") to match the whole message.
     */
    private static final String RESTART = "Die Änderungen sind erst beim nächsten Programmstart wirksam.\n";

    /**
     * Accepts either an id selector or a button text, because lookup resolves both, and checks the
     * first matching node.
     */
    private boolean disabled(String query) {
        return lookup(query).query().isDisabled();
    }

    /**
     * Reads one DbSetting value by its id through a parameterised JPQL query; the cast expects the
     * value column to hold a String.
     */
    private String setting(String id) {
        return (String) query("select s.value from DbSetting s where s.id = ?1", id);
    }

    @Test
    void menuOffersSystemAndTablesOnlyToAdministratorsAndHintsAtDemo() throws Exception {
        startFresh(station());
        // The last two arguments of addUser are the booking right and the active flag; the manager
        // flag lets the second half check what a manager sees.
        addUser("Chefin", "5555", true, true).setIsManager(true);

        openSettings("1234");
        assertTrue(showing("#btnAllg"));
        assertFalse(disabled("#btnSys"));
        assertFalse(disabled("Tischplan"));
        // On a demo station the general page opens with the DEMO hint, which must be acknowledged
        // before #cbMode appears.
        clickOn("#btnAllg");
        assertEquals(DEMO, message());
        press("OK");
        assertTrue(showing("#cbMode"));
        press("Abbrechen");
        press("Schliessen");
        // Schliessen leaves the settings menu, so its buttons are no longer in the scene.
        assertFalse(showing("#btnAllg"));

        // Logs the admin out to the PIN screen, so the manager can log on next.
        press("Administrator");
        openSettings("5555");
        assertTrue(showing("#btnAllg"));
        // The manager may open the general page, but System and the table plan stay locked, as do
        // mode and currency on that page, while the log-off delay remains editable.
        assertTrue(disabled("#btnSys"));
        assertTrue(disabled("Tischplan"));
        clickOn("#btnAllg");
        press("OK");
        assertTrue(disabled("#cbMode"));
        assertTrue(disabled("#cbCurrency"));
        assertFalse(disabled("#cbLogoff"));
    }

    @Test
    void generalSettingsAreStoredAndTheVatRatesReloaded() throws Exception {
        startFresh(station());
        openLicensedSettings();
        clickOn("#btnAllg");
        // The entry "30 Sekunden" is stored as the bare number "30" in the autologoff property.
        choose("#cbLogoff", "30 Sekunden");
        choose("#cbCurrency2", "EUR");
        type("#tfUst1", "8.1");
        press("Speichern");
        assertEquals(RESTART + "Kasse beenden?", message());
        // Nein keeps the program running and only closes the page; the changes are already stored
        // at this point.
        press("Nein");
        assertFalse(showing("#cbLogoff"));

        // The log-off delay goes to the configuration file, while currency2 and ust1 land in
        // DbSetting rows.
        assertEquals("30", cfg().getProperty("autologoff"));
        assertEquals("EUR", setting("currency2"));
        assertEquals("8.1", setting("ust1"));
        // The running app picks up both values without a restart: a second currency is now set,
        // and VAT rate 1 is reloaded as the double 8.1.
        assertTrue(app.has2currency);
        assertEquals(8.1, app.vatMap.get(1));
    }

    @Test
    void modeSwitchInDemoLoadsTheTablePlanUnlessTablesAreOpen() throws Exception {
        startFresh(station("mode=Gastro"));
        User waiter = addUser("Kellner", "5555", true, true);
        Room room = new Room();
        room.setName("Laden");
        room.setActive(true);
        // Writes a Retail plan with room Laden and tables P1 and P2 to Data/Import; the mode
        // switch below is expected to load it.
        assertTrue(app.serToFile(List.of(room, new Tisch("P1", "Laden", 1), new Tisch("P2", "Laden", 1)),
                "Data/Import/Tischplan_Retail.tpl"));
        Tisch open = new Tisch("T9", "Saal", 1);
        open.setOpen(true);
        // An open table elsewhere must block the first switch attempt.
        persist(open);

        openSettings("1234");
        clickOn("#btnAllg");
        press("OK");
        // In demo mode, VAT and locale are locked, but the mode can still be chosen.
        assertTrue(disabled("#tfUst1"));
        assertTrue(disabled("#cbLocale"));
        choose("#cbMode", "Retail");
        press("Speichern");
        // The refused switch leaves the dialog open and the stored mode at Gastro.
        assertEquals("Der Modus kann nicht geändert werden, da noch Vorgänge/Tische offen sind!", message());
        press("OK");
        assertTrue(showing("#cbMode"));
        assertEquals("Gastro", cfg().getProperty("mode"));

        // Closes every table straight in the TISCHE table, which lifts the block for the second
        // attempt.
        sql("update TISCHE set OPEN = false");
        choose("#cbMode", "Retail");
        press("Speichern");
        // A successful switch returns to PIN entry and updates both app.isRetail and the stored
        // mode.
        assertTrue(showing("#txtPin"));
        assertTrue(app.isRetail);
        assertEquals("Retail", cfg().getProperty("mode"));
        // Room 1 is now Laden with its two tables and T9 is gone, so the old tables were replaced;
        // the waiter also has a counter table named OTC:<id>.
        assertEquals("Laden", query("select r.name from Room r where r.roomId = 1"));
        assertEquals(2L, query("select count(*) from Tisch t where t.roomIndex = 1"));
        assertEquals(0L, query("select count(*) from Tisch t where t.tischNr = 'T9'"));
        assertEquals(1L, query("select count(*) from Tisch t where t.tischNr = ?1", "OTC:" + waiter.getId()));
    }

    @Test
    void companyDataShowsAtLogonAndALicenceFileIsRefused() throws Exception {
        startFresh(station());
        // The file content is not a valid licence, so loading it must fail.
        Path lic = Files.write(Paths.get("Data/Import/station.lic"), "keine Lizenz".getBytes());
        openSettings("1234");
        press("Firma / Lizenz");
        assertEquals(DEMO, message());
        press("OK");
        assertTrue(disabled("#btnLogo"));
        type("#tfAdr1", "Café Zürich AG");
        // The box starts ticked, so this click turns it off and adr2on is saved as "0".
        clickOn("#cbAdr2");
        type("#tfLastWords", "Merci vielmals");

        press("Lizenz laden");
        chooseFile("Lizenzdatei laden", lic);
        // A refused licence is reported with the prefix "Fehler: ", the station stays in demo
        // mode, and no cashpal.lic is written to the working directory.
        assertTrue(message().startsWith("Fehler: "), message());
        press("OK");
        assertTrue(app.isDemo);
        assertFalse(Files.exists(Paths.get("cashpal.lic")));

        press("Speichern");
        assertEquals("Café Zürich AG", setting("adr1"));
        assertEquals("0", setting("adr2on"));
        assertEquals("Merci vielmals", setting("lastwords"));
        press("Schliessen");
        press("Administrator");
        // After logging out, the logon screen shows the new first address line.
        assertEquals("Café Zürich AG", lookup("#lblAdr1").queryAs(Label.class).getText());
    }

    @Test
    void systemSettingsAreReadOnlyInDemo() throws Exception {
        startFresh(station());
        openSettings("1234");
        press("System");
        assertEquals("Die folgenden Einstellungen können im Demo-Modus nicht verändert werden.", message());
        press("OK");
        // On a demo station the whole system page is read-only, including the backup and SQL
        // buttons.
        assertTrue(disabled("#tfStationID"));
        assertTrue(lookup("Backup erstellen").query().isDisabled());
        assertTrue(lookup("SQL-Befehl").query().isDisabled());
        press("Abbrechen");
        assertFalse(showing("#tfStationID"));
    }

    @Test
    void systemSettingsAreCheckedAndReloadDrawerAndDisplay() throws Exception {
        startFresh(station());
        openLicensedSettings();
        press("System");
        assertEquals("Standalone", lookup("#cbRunlevel").queryAs(ChoiceBox.class).getValue());
        // Each row holds a field, the message expected when it is blank, and a valid value to
        // enter afterwards; #tfSdCode reuses the Exit-Code message.
        String[][] checks = {{"#tfStationID", "Die Station-ID darf nicht leer sein.", "K20"},
            {"#tfExitCode", "Der Exit-Code darf nicht leer sein.", "987"},
            {"#tfSdCode", "Der Exit-Code darf nicht leer sein.", "0"}};
        for (String[] c : checks) {
            // A single space already counts as empty for this check.
            type(c[0], " ");
            press("Speichern");
            assertEquals(c[1], message());
            press("OK");
            // Filling in a valid value means the next pass fails only on the next field.
            type(c[0], c[2]);
        }
        choose("#cbDrawer", "AUS");
        // Clears the device queues right before saving, so received("display") only sees output
        // sent while the settings reload.
        clearDevices();
        press("Speichern");
        assertEquals(RESTART + "Kasse neu starten?", message());
        press("Nein");

        assertEquals("K20", cfg().getProperty("stationid"));
        assertEquals("AUS", cfg().getProperty("cashdrawer"));
        // The runlevel is stored encrypted and decrypts to the value shown in the dialog.
        assertEquals("Standalone", app.encryptor.decrypt(cfg().getProperty("runlevel")));
        // Setting the drawer to AUS turns off the live drawer object at once.
        assertFalse(app.myDrawer.isActive());
        assertFalse(received("display").isEmpty());
    }

    @Test
    void paymentMethodWithCaptionAndImageAppearsOnThePayScreen() throws Exception {
        startFresh(station());
        addArticle("Kaffee");
        Path img = Paths.get("Data/Img/twint.png");
        // Uses the bundled logo.png as the payment image.
        Files.copy(Main.class.getResourceAsStream("view/logo.png"), img);

        openSettings("1234");
        press("Zahlwege");
        clickOn("#cbCc3Act");
        type("#tfCc3", "Twint");
        // The payment rows share the button text "Bild...", so row 3 is picked by a min height
        // equal to its row number.
        clickOn(lookup((Button b) -> "Bild...".equals(b.getText()) && b.getMinHeight() == 3).queryAs(Button.class));
        chooseFile("Logo-Datei", img);
        press("Speichern");
        // Reads CC3 straight from the database through a new EntityManager to confirm what was
        // stored.
        ZahlWeg cc3 = app.emf.createEntityManager().find(ZahlWeg.class, "CC3");
        assertTrue(cc3.getActive());
        assertEquals("Twint", cc3.getText());
        assertNotNull(cc3.getPic());

        press("Schliessen");
        press("Kaffee");
        press("Bezahlen");
        // On the pay screen, slot 3 shows the caption and the image, and it is enabled because it
        // was activated above.
        Button btn = lookup("#ccBtn3").queryAs(Button.class);
        assertEquals("Twint", btn.getText());
        assertFalse(btn.isDisabled());
        assertNotNull(((ImageView) btn.getGraphic()).getImage());
        press("Zurück");
    }
}
