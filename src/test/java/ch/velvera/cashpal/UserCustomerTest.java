/*
 * Drives the settings screens through the UI to check user and customer master data: creating
 * users with names, roles and PIN, the validation messages for bad input, the refusals when
 * deleting, training mode, and customer create, search, edit and delete. Every test begins with
 * startFresh, opens the settings with a PIN and a section, acts through button labels and field
 * ids, then checks the stored entities with JPQL through one. The helpers fill the name fields,
 * enter a PIN twice and confirm, and look up a user and the counter table numbered "OTC:" plus
 * that user's id.
 */
package ch.velvera.cashpal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.velvera.cashpal.model.Customer;
import ch.velvera.cashpal.model.User;
import ch.velvera.cashpal.view.ArtButton;

import javafx.scene.control.CheckBox;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;

/**
 * Users, training mode and customers in the settings (S11, I5, S13).
 */
class UserCustomerTest extends MasterDataBase {

    /**
     * The given name goes into both #tfPreName and #tfName; user() later finds the saved user by a
     * userName equal to that name.
     */
    private void names(String surname, String name) {
        fill("#tfSurName", surname);
        fill("#tfPreName", name);
        fill("#tfName", name);
    }

    /**
     * Also presses OK, so each call submits the form; userChecks calls it again after each error
     * message, with the dialog still open.
     */
    private void pins(String pin, String repeat) {
        fill("#tfPin1", pin);
        fill("#tfPin2", repeat);
        press("OK");
    }

    private User user(String name) {
        return (User) one("select u from User u where u.userName = ?1", name);
    }

    /**
     * A user's counter table has tischNr "OTC:" followed by the user's id, e.g. id 2 gives
     * "OTC:2"; JPQL count returns a Long.
     */
    private long counterTables(User u) {
        return (Long) one("select count(t) from Tisch t where t.tischNr = ?1", "OTC:" + u.getId());
    }

    @Test
    void addUserWithPinRolesAndCounterTable() throws Exception {
        startFresh("shutdown=0");
        openSettings("1234", "Benutzer");
        press("Neu");
        names("Muster", "Anna");
        clickOn("#cbAdmin");
        clickOn("#cbManager");
        // Clicking the manager box clears the admin box, so the two are not kept selected
        // together.
        assertFalse(((CheckBox) top("#cbAdmin")).isSelected());
        clickOn("#cbTimeTrack");
        pins("2222", "2222");
        User anna = user("Anna");
        // Booking is expected without being clicked, and time tracking is expected off after one
        // click, so both boxes were on when the form opened.
        assertTrue(anna.isIsManager() && anna.isBooking() && !anna.isAdmin() && !anna.isTimetrack());
        // Saving the new user created exactly one counter table.
        assertEquals(1L, counterTables(anna));
        press("Schliessen");
        press("Schliessen");
        // Leaves the settings so the next logon can take Anna's PIN.
        press("Administrator");
        logon("2222");
        assertTrue(showing("#orderTable"));
        // After logon the current table is Anna's own counter table.
        assertEquals("OTC:" + anna.getId(), app.getCurrTabl().getTischNr());
    }

    @Test
    void userChecks() throws Exception {
        startFresh("shutdown=0");
        openSettings("1234", "Benutzer");
        press("Neu");
        press("OK");
        // An empty form is refused on the surname first.
        assertTrue(message("Der Nachname darf nicht leer sein."));
        names("Muster", "Anna");
        pins("2222", "2223");
        assertTrue(message("Der PIN ist nicht identisch mit Wiederholung."));
        pins("1234", "1234");
        // 1234 is the PIN already used to open the settings.
        assertTrue(message("PIN ist schon einem anderen Benutzer zugeordnet."));
        pins("950", "950");
        // 950 lies in the reserved 900 range.
        assertTrue(message("Der PIN-Bereich 900 kann nicht verwendet werden."));
        pins("12a", "12a");
        assertTrue(message("Der PIN muss numerisch sein."));
        press("Abbrechen");
        // Cancel stores nothing, so only the preset administrator is left.
        assertEquals(1L, one("select count(u) from User u"));
    }

    /** Deleting is offered on a licensed station only. */
    @Test
    void deleteRefusedForRootOneselfAndOpenTables() throws Exception {
        startFresh("shutdown=0");
        app.isDemo = false;
        User chef = addUser("Chef", "7777", true, true);
        chef.setAdmin(true);
        EntityManager em = app.emf.createEntityManager();
        em.getTransaction().begin();
        em.merge(chef);
        em.createQuery("delete from Tisch t where t.tischNr = ?1").setParameter(1, "OTC:" + chef.getId()).executeUpdate();
        User busy = addUser("Busy", "5555", true, true);
        // Marking Busy's counter table open gives it the one open record the refusal message
        // counts.
        em.createQuery("update Tisch t set t.open = true where t.tischNr = ?1").setParameter(1, "OTC:" + busy.getId()).executeUpdate();
        em.getTransaction().commit();
        em.close();
        // Frei is left unchanged as the user that can be deleted.
        User free = addUser("Frei", "6666", true, true);

        openSettings("1234", "Benutzer");
        press("Suchen");
        row("#userTable", "Administrator");
        press("Löschen");
        assertTrue(message("Der Superadministrator kann nicht gelöscht werden!"));
        row("#userTable", "Busy");
        press("Löschen");
        assertTrue(message("Dieser Benutzer hat noch 1 offene Vorgänge. Löschen nicht möglich!"));
        row("#userTable", "Frei");
        press("Löschen");
        assertTrue(lookup("Benutzer 'Frei' löschen?").tryQuery().isPresent());
        press("Ja");
        assertEquals(0L, one("select count(u) from User u where u.userName = 'Frei'"));
        // Deleting the user also removed its counter table.
        assertEquals(0L, counterTables(free));
        press("Schliessen");
        press("Schliessen");
        press("Administrator");

        openSettings("7777", "Benutzer");
        press("Suchen");
        row("#userTable", "Chef");
        press("Löschen");
        assertTrue(message("Sie können sich selbst nicht löschen!"));
        // Administrator, Chef and Busy remain.
        assertEquals(3L, one("select count(u) from User u"));
    }

    @Test
    void trainingUserBooksWithoutStoring() throws Exception {
        startFresh("shutdown=0");
        persist(article("Espresso", 0, 1));
        // Reloads the data so the new article gets a button.
        app.loadDbData();
        openSettings("1234", "Benutzer");
        press("Neu");
        names("Trainee", "Tina");
        clickOn("#cbTraining");
        pins("3333", "3333");
        assertTrue(user("Tina").isTraining());
        // Unlike the user in the first test, a training user gets no counter table.
        assertEquals(0L, counterTables(user("Tina")));
        press("Schliessen");
        press("Schliessen");
        press("Administrator");

        logon("3333");
        assertTrue(app.isTraining);
        // The user button id "orange" shows training mode.
        assertEquals("orange", lookup("Tina").query().getId());
        ArtButton espresso = lookup((ArtButton b) -> "Espresso".equals(b.getText())).query();
        clickOn(espresso);
        clickOn(espresso);
        // Two clicks on the same article give one row, not two.
        assertEquals(1, rows("#orderTable").size());
        press("Tina");
        assertTrue(showing("#txtPin"));
        // Leaving to the PIN screen stored no order item, as training mode books without storing.
        assertEquals(0L, one("select count(o) from OrderItem o"));
    }

    /** Deleting is offered on a licensed station only. */
    @Test
    void customersAddSearchEditDelete() throws Exception {
        startFresh("shutdown=0");
        app.isDemo = false;
        openSettings("1234", "Kunden");
        press("Neu");
        press("OK");
        assertTrue(message("Der Name darf nicht leer sein."));
        fill("#tfName", "Muster AG");
        fill("#tfRabatt", "5");
        press("OK");
        press("Neu");
        fill("#tfName", "Beck");
        press("OK");
        Customer muster = (Customer) one("select c from Customer c where c.name = 'Muster AG'");
        // The customer number is the generated uid written as text.
        assertEquals(String.valueOf(muster.getUid()), muster.getKdNr());
        // The discount field text "5" is stored as 5.0.
        assertEquals(5.0, muster.getRabatt());

        fill("#tfUsrSrch", "must");
        press("Suchen");
        // The lower-case term "must" matches only "Muster AG", so Beck is not listed.
        assertEquals(1, rows("#kdTable").size());
        row("#kdTable", "Muster AG");
        press("Bearbeiten");
        fill("#tfOrt", "Bern");
        press("OK");
        assertEquals("Bern", ((Customer) one("select c from Customer c where c.name = 'Muster AG'")).getOrt());

        press("Zurücksetzen");
        // Reset clears the search term, so Beck is listed again.
        press("Suchen");
        row("#kdTable", "Beck");
        press("Löschen");
        assertTrue(lookup("Kunde 'Beck' löschen?").tryQuery().isPresent());
        press("Ja");
        assertEquals(1L, one("select count(c) from Customer c"));
    }
}
