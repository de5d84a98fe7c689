/*
 * With timetrack on, logging on as a tracked user first asks to clock in or out. Clocking in adds
 * a TimeLog row without outTs, and clocking out closes it with bookType 'A'. The report test seeds
 * two closed stints for today and clocks in for an open one. It then fires the hidden time button
 * and checks the screen report and the RAW printer output, whose times are in hours.minutes.
 */
package ch.velvera.cashpal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.velvera.cashpal.model.TimeLog;
import ch.velvera.cashpal.model.User;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;

import javafx.application.Platform;
import javafx.scene.control.Button;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;

/**
 * Time tracking ("timetrack" on): clocking in and out at the logon, and the daily time report on
 * screen and on the time printer.
 */
class TimeTrackTest extends ClosingBase {

    /**
     * Sets the timetrack flag and saves the user, so that the logon prompt applies to them.
     */
    private User tracked(String name, String pin, boolean booking) {
        User u = addUser(name, pin, booking, true);
        u.setTimetrack(true);
        save(u);
        return u;
    }

    @Test
    void clockInAndOutAtLogon() throws Exception {
        station("timetrack=EIN");
        User tom = tracked("Tom", "6666", false);
        User anna = tracked("Anna", "5555", true);
        // Tom has no booking right, so after clocking in he is returned to the PIN screen.
        logon("6666");
        assertTrue(message("Tom\n-- ABWESEND --\nJetzt einstempeln?"));
        press("Ja");
        assertTrue(showing("#txtPin"));
        assertEquals(1, count("select count(*) from TimeLog where outTs is null and userId = " + tom.getId()));
        logon("6666");
        assertTrue(lookup(n -> n instanceof javafx.scene.control.Labeled
                && ((javafx.scene.control.Labeled) n).getText().matches("Tom\nAnwesend seit .* \nJetzt ausstempeln\\?")).tryQuery().isPresent());
        press("Ja");
        assertEquals(1, count("select count(*) from TimeLog where outTs is not null and bookType = 'A' and userId = " + tom.getId()));

        // a booking user who declines to clock in books nothing
        logon("5555");
        // Anna declines; she still sees the booking screen, but her button is marked red, she is
        // not logged in, and no TimeLog row is written.
        press("Nein");
        assertTrue(showing("#orderTable"));
        assertEquals("red", lookup("Anna").queryAs(Button.class).getId());
        assertFalse(app.isLoggedIn);
        assertEquals(0, count("select count(*) from TimeLog where userId = " + anna.getId()));
    }

    /**
     * Two closed stints today (1:40 and 0:50 add up to 2:30, in hours.minutes) and the open one
     * from the logon; the time button (hidden in demo mode, so fired here) shows and prints it.
     */
    @Test
    void dailyTimeReportShownAndPrinted() throws Exception {
        station("timetrack=EIN");
        User anna = tracked("Anna", "5555", true);
        EntityManager em = app.emf.createEntityManager();
        em.getTransaction().begin();
        // 07:00 to 08:40 gives 1:40 and 09:00 to 09:50 gives 0:50, so the closed stints total
        // 2:30.
        for (String[] t : new String[][] {{"07:00", "08:40"}, {"09:00", "09:50"}}) {
            TimeLog tl = new TimeLog(anna.getId());
            tl.setInTs(Timestamp.valueOf(LocalDate.now().atTime(LocalTime.parse(t[0]))));
            tl.setOutTs(Timestamp.valueOf(LocalDate.now().atTime(LocalTime.parse(t[1]))));
            em.persist(tl);
        }
        em.getTransaction().commit();
        em.close();
        logon("5555");
        press("Ja");
        assertTrue(showing("#orderTable"));
        assertTrue(app.isLoggedIn);
        press("Anna");

        // The PIN is typed on the on-screen keypad, digit by digit.
        for (char c : "5555".toCharArray()) {
            press(String.valueOf(c));
        }
        // Hidden buttons cannot be clicked, so fire() is run on the FX thread instead.
        Platform.runLater(lookup("#btnTime").queryAs(Button.class)::fire);
        press("Nein");
        String r = report();
        assertTrue(r.contains("ZEITABRECHNUNG"), r);
        assertTrue(line(r, anna.getId() + " Anna", LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"))), r);
        assertTrue(r.contains("07:00  ...  08:40     1.40"), r);
        assertTrue(r.contains("09:00  ...  09:50     0.50"), r);
        // The open stint has no end, so it shows ??:?? with 0.00, and the total is flagged as
        // incomplete.
        assertTrue(r.contains("  ...  ??:??     0.00"), r);
        assertTrue(line(r, "Total Arbeitszeit (unvollst.)", "2.30"), r);

        // Clears the queues before printing, so received("RAW") only holds the report.
        clearDevices();
        press("Drucken");
        String printed = received("RAW");
        assertTrue(printed.contains("ZEITABRECHNUNG") && printed.contains("Total Arbeitszeit (unvollst.)         2.30"), printed);
    }
}
