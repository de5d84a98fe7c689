/*
 * Works the table-plan editor through the UI. Shipped .tpl files are copied from ../../Data/Import
 * into IMPORT, loaded with "Plan laden ...", edited through context menus, renames and drags, and
 * then saved to the database or exported to a file. The database is read back with JPQL as Room
 * and Tisch rows. The editor refuses to save duplicate table names or while tables are open, and
 * it never deletes the only room. Switching the mode in the general settings loads the shipped
 * plan for the new mode.
 */
package ch.velvera.cashpal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.velvera.cashpal.model.Tisch;
import ch.velvera.cashpal.view.TischButton;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;


import org.junit.jupiter.api.Test;

/**
 * The table-plan editor, its .tpl files and the plans the program ships (S7, S8, S2).
 */
class TablePlanTest extends MasterDataBase {

    /**
     * Shipped plans are resolved relative to the working directory, two levels up.
     */
    static final Path SHIPPED = Paths.get("../../Data/Import");

    /**
     * Tab titles of the topmost plan window, joined by commas; an empty string when there are no
     * rooms.
     */
    private String tabs() {
        return ((TabPane) top("#tTabPane")).getTabs().stream().map(Tab::getText).collect(Collectors.joining(","));
    }

    /**
     * Finds a tab header by its label text, so that menu() can open the context menu of that room.
     */
    private Node tab(String name) {
        return lookup(".tab-label").match((Node l) -> name.equals(((javafx.scene.control.Labeled) l).getText())).query();
    }

    /**
     * Must be visible and attached to a scene, which skips buttons on hidden tabs and buttons
     * already removed.
     */
    private TischButton table(String nr) {
        return lookup((TischButton b) -> nr.equals(b.getText()) && b.isVisible() && b.getScene() != null).query();
    }

    /** Answers the text input (under the on-screen keyboard) with Enter. */
    private void text(String entry) {
        fill("#txtEntry", entry);
        type(javafx.scene.input.KeyCode.ENTER);
    }

    private void shipped(String plan) throws Exception {
        // Copies without REPLACE_EXISTING, so the copy fails if IMPORT already holds that file.
        Files.copy(SHIPPED.resolve(plan), IMPORT.resolve(plan));
    }

    @Test
    void editRoomsAndTablesAndSaveThePlan() throws Exception {
        startFresh("shutdown=0", "mode=Gastro");
        shipped("Tischplan_Gastro.tpl");
        openSettings("1234", "Tischplan");
        press("Plan laden ...");
        fileDialog(0);
        assertTrue(message("Tischplan erfolgreich geladen."));
        assertEquals("Restaurant,Terrasse", tabs());

        // Adds room Bar after the last tab, so it becomes the selected tab.
        menu(tab("Terrasse"), "Neuer Raum ...");
        text("Bar");
        // Right-clicks the content of the selected tab, here Bar, to add a table to it.
        rightClickOn(((TabPane) top("#tTabPane")).getSelectionModel().getSelectedItem().getContent());
        pick("Neuer Tisch ...");
        // The new table is named "Neu"; dragging it by 200/100 is later seen as posX > 100 and
        // posY > 50.
        drag(table("Neu")).dropBy(200, 100);
        menu(table("Neu"), "Umbenennen ...");
        text("B1");
        // The copy gives a second B1, so the first save is refused with the duplicate message.
        menu(table("B1"), "Kopieren ...");
        press("Speichern");
        assertTrue(message("Doppelte Tischnamen vorhanden (rot markiert). Bitte korrigieren."));
        List<TischButton> copies = lookup((TischButton b) -> "B1".equals(b.getText())).queryAllAs(TischButton.class)
                .stream().collect(Collectors.toList());
        // The second B1 is deleted, which leaves the name unique.
        menu(copies.get(1), "Löschen ...");
        press("Ja");
        // "<<---" moves Bar one place left, ahead of Terrasse; this gives the order Direkt,
        // Restaurant, Bar, Terrasse and room index 2 for B1.
        menu(tab("Bar"), "<<---");
        clickOn(tab("Terrasse"));
        menu(table("T4"), "Deaktivieren");
        press("Speichern");
        // Saving over the plan already in the database asks for confirmation first.
        assertTrue(lookup("Aktueller Tischplan überschreiben?").tryQuery().isPresent());
        press("Ja");

        assertEquals(List.of("Direkt", "Restaurant", "Bar", "Terrasse"), all("select r.name from Room r order by r.roomId"));
        Tisch b1 = (Tisch) one("select t from Tisch t where t.tischNr = 'B1'");
        assertEquals(2, b1.getRoomIndex());
        assertTrue(b1.getPosX() > 100 && b1.getPosY() > 50);
        assertFalse(((Tisch) one("select t from Tisch t where t.tischNr = 'T4'")).isActive());
        assertEquals(13L, one("select count(t) from Tisch t"));
    }

    @Test
    void planFileRoundTripAndTheSavingRules() throws Exception {
        startFresh("shutdown=0", "mode=Gastro");
        shipped("Tischplan_Retail.tpl");
        openSettings("1234", "Tischplan");
        // No plan is loaded yet, so there are no tabs.
        assertEquals("", tabs());
        press("Plan laden ...");
        fileDialog(0);
        assertTrue(message("Tischplan erfolgreich geladen."));
        assertEquals("Parkplätze", tabs());
        menu(table("P8"), "Umbenennen ...");
        text("P9");
        press("Plan sichern ...");
        fileDialog(-1);
        assertTrue(message("Datei erfolgreich exportiert."));
        // Reads the exported file back; it holds nine objects, the last being the renamed table.
        List<Object> saved = app.fileToSer(IMPORT.resolve("Tischplan.tpl").toString());
        assertEquals(9, saved.size());
        assertEquals("P9", ((Tisch) saved.get(8)).getTischNr());

        menu(tab("Parkplätze"), "Löschen ...");
        assertTrue(message("Der einzige/letzte Raum kann nicht gelöscht werden!"));
        // An open table in room 0 blocks saving.
        Tisch open = new Tisch("X", "Direktverkauf", 0);
        open.setOpen(true);
        persist(open);
        press("Speichern");
        assertTrue(message("Es sind noch offene Tische vorhanden. Speichern nicht möglich."));
        // The refused save leaves the Room table with a single row.
        assertEquals(1L, one("select count(r) from Room r"));
    }

    /** The switch between Gastro and Retail loads the shipped plans (a demo station does). */
    @Test
    void modeSwitchLoadsTheShippedPlans() throws Exception {
        startFresh("shutdown=0", "mode=Gastro");
        shipped("Tischplan_Gastro.tpl");
        shipped("Tischplan_Retail.tpl");
        addUser("Kellner", "5555", true, true);
        openSettings("1234", "Allgemein");
        // The demo hint must be dismissed first; message() returns whether it matched.
        assertTrue(message("Im Demo-Modus können nicht alle Einstellungen verändert werden."));
        choose("#cbMode", "Retail");
        press("Speichern");
        assertTrue(showing("#txtPin"));
        assertTrue(app.isRetail);
        // Switching to Retail replaces the rooms with Direkt and Parkplätze from the shipped
        // Retail plan.
        assertEquals(List.of("Direkt", "Parkplätze"), all("select r.name from Room r order by r.roomId"));
        assertEquals(9L, one("select count(t) from Tisch t"));

        openSettings("1234", "Allgemein");
        message("Im Demo-Modus können nicht alle Einstellungen verändert werden.");
        choose("#cbMode", "Gastro");
        press("Speichern");
        // Switching back to Gastro loads the shipped Gastro rooms again.
        assertEquals(List.of("Direkt", "Restaurant", "Terrasse"), all("select r.name from Room r order by r.roomId"));
        logon("5555");
        clickOn("Terrasse");
        // A waiter can open T2 from the reloaded Gastro plan, so the plan is usable and not only
        // stored.
        clickOn(table("T2"));
        assertTrue(showing("#orderTable"));
        assertEquals("T2", app.getCurrTabl().getTischNr());
    }
}
