/*
 * Tests CSV export and import of articles, goods groups, users and customers through the settings
 * screens, checking the database and the screen lists after each import. Each export keeps the
 * file name the dialog offers and each import picks a row of the file list. Every import here adds
 * the rows beside the existing ones, so every record shows up twice afterwards. A second test
 * checks that a demo station keeps the import button disabled on all four screens.
 */
package ch.velvera.cashpal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.velvera.cashpal.model.Customer;
import ch.velvera.cashpal.model.User;
import ch.velvera.cashpal.model.WarenGruppe;

import java.nio.file.Files;
import java.util.List;

import javafx.scene.Node;


import org.junit.jupiter.api.Test;

/**
 * CSV export and import of articles, groups, users and customers (S14). The import dialogs list
 * the CSV files of Data/Import by name.
 */
class CsvExchangeTest extends MasterDataBase {

    /**
     * Closes the master-data screen and then the settings menu under it, so the next step can
     * press Einstellungen again.
     */
    private void close() {
        press("Schliessen");
        press("Schliessen");
    }

    /** Import is offered on a licensed station only. */
    @Test
    void exportAndImportMasterData() throws Exception {
        startFresh("shutdown=0");
        // Import is offered on a licensed station only, so the demo flag is cleared before any
        // screen opens.
        app.isDemo = false;
        addUser("Anna", "2222", true, true);
        addUser("Ben", "", false, true);
        Customer c = new Customer();
        c.setName("Muster AG");
        c.setKdNr("K1");
        c.setRabatt(5.0);
        persist(c);

        openSettings("1234", "Warengruppen");
        press("Neu");
        fill("#tfName", "Kaffee");
        clickOn("#tfBtnText");
        press("OK");
        press("Schliessen");
        press("Artikel");
        press("Neu");
        fill("#tfName", "Espresso");
        clickOn("#tfBtnText");
        fill("#tfPreis", "4.20");
        choose("#cbWg", "Kaffee");
        press("OK");
        press("Neu");
        fill("#tfName", "Wasser");
        clickOn("#tfBtnText");
        choose("#cbWg", "Allgemein");
        press("OK");
        press("Export");
        // -1 keeps the name the dialog offers.
        fileDialog(-1);
        assertTrue(message("Die Aktion war erfolgreich."));
        press("Import");
        fileDialog(0);
        assertTrue(message("Die Aktion war erfolgreich."));
        // Wasser was put in Allgemein, which has uid 0; each article is listed twice because the
        // import adds copies.
        int kaffee = ((WarenGruppe) one("select w from WarenGruppe w where w.name = 'Kaffee'")).getUid();
        assertEquals(List.of("Espresso|4.2|" + kaffee, "Espresso|4.2|" + kaffee, "Wasser|0.0|0", "Wasser|0.0|0"),
                all("select concat(a.artText, '|', a.preis, '|', a.wgId) from Artikel a order by a.artText"));
        // The article table shows the imported rows without being reopened.
        assertEquals(4, rows("#artTable").size());
        close();

        press("Einstellungen");
        press("Warengruppen");
        press("Export");
        fileDialog(-1);
        assertTrue(message("Datei erfolgreich exportiert."));
        press("Import");
        // The import picks the second row of the file list here, not the first as for articles.
        fileDialog(1);
        assertTrue(message("Datei erfolgreich importiert."));
        assertEquals(List.of("Allgemein", "Allgemein", "Kaffee", "Kaffee"), all("select w.name from WarenGruppe w order by w.name"));
        close();

        press("Einstellungen");
        press("Benutzer");
        press("Export");
        fileDialog(-1);
        assertTrue(message("Datei erfolgreich exportiert."));
        press("Import");
        fileDialog(1);
        assertTrue(message("Datei erfolgreich importiert."));
        List<User> annas = all("select u from User u where u.userName = 'Anna'");
        assertEquals(2, annas.size());
        // The imported copy keeps the PIN, gets its own counter table named OTC: plus its id, and
        // is loaded into userData straight away.
        assertEquals("2222", annas.get(1).getUserPw());
        assertEquals(1L, one("select count(t) from Tisch t where t.tischNr = ?1", "OTC:" + annas.get(1).getId()));
        assertTrue(app.userData.containsKey(annas.get(1).getId()));
        // An empty PIN stays empty in both the original and the copy.
        assertEquals(List.of("", ""), all("select u.userPw from User u where u.userName = 'Ben'"));
        close();

        press("Einstellungen");
        press("Kunden");
        press("Export");
        fileDialog(-1);
        assertTrue(message("Datei erfolgreich exportiert."));
        // The customer file holds one line: number, name, empty fields, then the discount.
        assertEquals(List.of("K1|Muster AG||||||||||5.0"), Files.readAllLines(IMPORT.resolve("Kunden.csv")));
        press("Import");
        fileDialog(1);
        assertTrue(message("Datei erfolgreich importiert."));
        assertEquals(2, rows("#kdTable").size());
        assertEquals(2L, one("select count(c) from Customer c where c.kdNr = 'K1' and c.rabatt = 5.0"));
    }

    @Test
    void demoStationExportsButImportsNothing() throws Exception {
        startFresh("shutdown=0");
        logon("1234");
        for (String screen : new String[] {"Artikel", "Warengruppen", "Benutzer", "Kunden"}) {
            press("Einstellungen");
            press(screen);
            // The screen name is the assertion message, so a failure shows which screen offered
            // import.
            assertTrue(((Node) top("#btnImp")).isDisabled(), screen);
            close();
        }
    }
}
