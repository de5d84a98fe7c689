/*
 * Starts the application from an empty station and drives the logon screen: PIN checks, the
 * booking screen a user reaches, the exit PIN and the idle log-off. Users are added with addUser,
 * whose last two flags are the booking right and the active flag, and logon enters a PIN. A second
 * start without startFresh shows that the database from the first run is reused, with its seed
 * rows not added twice. The exit test traps System.exit with a SecurityManager so that the
 * shutdown can be observed.
 */
package ch.velvera.cashpal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.velvera.cashpal.model.Room;
import ch.velvera.cashpal.model.Tisch;
import ch.velvera.cashpal.model.User;
import ch.velvera.cashpal.view.TischButton;

import java.security.Permission;

import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.stage.Window;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Start, logon by PIN, the exit PIN, logout and the idle log-off, the table picker.
 */
class StartLogonTest extends AppTest {

    /**
     * Text of the PIN field; after a refused or finished logon it is expected to be empty.
     */
    private String pin() {
        return lookup("#txtPin").queryAs(TextInputControl.class).getText();
    }

    /**
     * Label on the booking screen; for a counter table it reads "OTC" even though the table number
     * is OTC:<user id>.
     */
    private String table() {
        return lookup("#lblTable").queryAs(Label.class).getText();
    }

    @Test
    void startShowsLicenceThenLogonAndReusesTheDatabase() throws Exception {
        startFresh("shutdown=0");
        assertTrue(app.isDemo);
        assertTrue(showing("#txtPin"));
        assertEquals("Musterfirma GmbH", lookup("#lblAdr1").queryAs(Label.class).getText());
        assertTrue(lookup("#vbDemo").query().isVisible());
        // Stopping and restarting without startFresh makes the second start read the database the
        // first one created.
        stopApp();

        startApp();
        EntityManager em = app.emf.createEntityManager();
        // A count of 1 shows that the seed user and group were not inserted a second time.
        assertEquals(1L, em.createQuery("select count(*) from User").getSingleResult());
        assertEquals(1L, em.createQuery("select count(*) from WarenGruppe").getSingleResult());
        em.close();
        // Payment methods are loaded into zwData, keyed by their codes.
        assertTrue(app.zwData.keySet().containsAll(java.util.List.of("ZA1", "ZA4", "CC1", "CC6", "CHG", "TIP")));
        assertEquals("Allgemein", app.wgData.get(0).getName());
        assertEquals("Allgemein", app.accData.get(0).getAccName());
    }

    @Test
    void adminReachesBookingOnCounterTableAndLogsOut() throws Exception {
        startFresh("shutdown=0", "mode=Gastro");
        logon("1234");
        assertTrue(showing("#orderTable"));
        assertFalse(showing("#txtPin"));
        assertEquals("OTC", table());
        // In Gastro mode the admin lands straight on its own counter table, which carries user id
        // 1.
        assertEquals("OTC:1", app.getCurrTabl().getTischNr());
        assertTrue(app.isAdmin.get());

        press("Administrator");
        assertTrue(showing("#txtPin"));
        assertFalse(showing("#orderTable"));
    }

    @Test
    void pinChecks() throws Exception {
        startFresh("shutdown=0");
        addUser("Inaktiv", "4711", true, false);
        addUser("Ohne Buchung", "4712", false, true);
        // Covers an unknown PIN, an inactive user and a user without booking right; each is
        // refused and leaves an empty PIN field.
        for (String pin : new String[] {"9999", "4711", "4712"}) {
            logon(pin);
            assertTrue(showing("#txtPin"), pin);
            assertEquals("", pin(), pin);
        }
    }

    @Test
    void waiterPicksTableInGastroMode() throws Exception {
        startFresh("shutdown=0", "mode=Gastro");
        addUser("Kellner", "5555", true, true);
        EntityManager em = app.emf.createEntityManager();
        em.getTransaction().begin();
        Room r = new Room();
        // Room 1 with a table of a given position and size, so that the table is drawn and can be
        // clicked in the picker.
        r.setRoomId(1);
        r.setSeq(1);
        r.setName("Saal");
        em.persist(r);
        Tisch t = new Tisch("T1", "Saal", 1);
        t.setActive(true);
        t.setPosX(20);
        t.setPosY(20);
        t.setSizeX(100);
        t.setSizeY(80);
        em.persist(t);
        em.getTransaction().commit();
        em.close();

        logon("5555");
        clickOn("Saal");
        // Matches the button by the number of its table, not by its text.
        clickOn(lookup((TischButton b) -> b.getTable().getTischNr().equals("T1")).queryAs(TischButton.class));
        // Opening the table runs through later FX events, so the test waits before checking the
        // screen.
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(showing("#orderTable"));
        assertEquals("T1", table());
    }

    @Test
    void directSaleOpensTheWaitersCounterTable() throws Exception {
        startFresh("shutdown=0", "mode=Gastro");
        User u = addUser("Kellner", "5555", true, true);
        logon("5555");
        // The "Direkt" button opens the logged-on waiter's own counter table, OTC:<user id>.
        press("Direkt 0.00");
        assertTrue(showing("#orderTable"));
        assertEquals("OTC", table());
        assertEquals("OTC:" + u.getId(), app.getCurrTabl().getTischNr());
    }

    @Test
    void exitPinAsksAndNoKeepsTheProgram() throws Exception {
        startFresh("shutdown=0");
        // 987 is the exit PIN; answering Nein keeps the program running, clears the PIN and leaves
        // the EntityManagerFactory open.
        logon("987");
        assertTrue(lookup("Wollen Sie Cashpal beenden?").tryQuery().isPresent());
        press("Nein");
        assertEquals("", pin());
        assertTrue(app.emf.isOpen());

        // An array lets the anonymous class record the exit code.
        int[] status = {-1};
        // Allows every permission but refuses any exit, recording its code first, so
        // System.exit(0) can be observed without ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            logon("987");
            press("Ja");
        } catch (RuntimeException ex) {
            // the exit, refused by the test, surfaces here
        } finally {
            // The refused exit may be thrown on the FX thread; clearExceptions drops it so TestFX
            // does not report it later, and the manager is removed even on failure.
            WaitForAsyncUtils.waitForFxEvents();
            WaitForAsyncUtils.clearExceptions();
            System.setSecurityManager(null);
        }
        // Exit code 0 and a closed factory show that the database was shut down before the exit.
        assertEquals(0, status[0]);
        assertFalse(app.emf.isOpen());
    }

    @Test
    void idleLogoffReturnsToLogon() throws Exception {
        // autologoff=2 sets an idle limit shorter than the 3 s sleep below.
        startFresh("shutdown=0", "autologoff=2", "mode=Gastro");
        logon("1234");
        assertTrue(showing("#orderTable"));
        Thread.sleep(3000);
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(showing("#txtPin"));
        assertFalse(showing("#orderTable"));

        // clicks in the table picker keep it open past the idle time; left alone, it logs off
        addUser("Kellner", "5555", true, true);
        logon("5555");
        Window picker = lookup("#tTabPane").query().getScene().getWindow();
        // Five clicks 800 ms apart span 4 s, longer than the limit, and each click restarts the
        // idle timer.
        for (int i = 0; i < 5; i++) {
            clickOn("Tisch wählen");
            Thread.sleep(800);
        }
        assertTrue(picker.isShowing());
        // With no input for 3 s, the picker closes and the PIN screen returns.
        Thread.sleep(3000);
        WaitForAsyncUtils.waitForFxEvents();
        assertFalse(picker.isShowing());
        assertTrue(showing("#txtPin"));
    }
}
