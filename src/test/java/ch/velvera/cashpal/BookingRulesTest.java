/*
 * Checks the rules that decide how booked lines are formed and where they go. These cover
 * cumulating repeated articles, side dishes, and discount lines attached to their article. They
 * also cover grouping kitchen bons per article, training mode, the admin's counter table, and the
 * idle log-off. Each test starts the app with its options, logs on with a PIN and books through
 * BookingTestBase helpers. It then compares shown(), the order list rendered as "|"-separated
 * lines with a type prefix, with printer output and stored rows.
 */
package ch.velvera.cashpal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.velvera.cashpal.model.OrderItem;
import ch.velvera.cashpal.model.User;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The rules booking rests on: cumulation, side dishes, discount and follow-on lines, the
 * Einzelbon grouping, training, the admin's counter table and the idle log-off after dropping
 * lines and parking.
 */
class BookingRulesTest extends BookingTestBase {

    @Test
    void sameArticleCumulatesOnlyOnTheLastUnsentLine() throws Exception {
        start("mode=Gastro");
        logon("5555");
        press("Direkt 0.00");
        book("Speisen", "Schnitzel");
        book("Speisen", "Schnitzel");
        // The two Bier cumulate to one line of 2, but the Bier booked after Send starts a new
        // line; the two Schnitzel stay separate.
        book("Getränke", "Bier", "Bier");
        press("Send");
        press("Bier");
        assertEquals(" 1 Schnitzel 24.00| 1 Schnitzel 24.00| 2 Bier 10.00| 1 Bier 5.00|", shown());
        // Stops the app so it can be restarted with cumulation switched off.
        stopApp();

        start("autokumul=OFF");
        logon("5555");
        book("Getränke", "Bier", "Bier");
        assertEquals(" 1 Bier 5.00| 1 Bier 5.00|", shown());
    }

    @Test
    void sideDishesOnlyFollowTheirArticle() throws Exception {
        start();
        logon("5555");
        // A side dish booked on its own is refused.
        book("Beilagen", "Pommes");
        assertTrue(message("Beilagen sind nicht direkt buchbar."));
        press("OK");
        book("Speisen", "Schnitzel");
        press("Pommes");
        press("Barcode");
        write("7610000000011");
        press("OK");
        // Salat after the barcode Bier is refused, because side dishes only follow their article.
        press("Salat");
        assertTrue(message("Beilagen sind nicht direkt buchbar."));
        press("OK");
        assertEquals(" 1 Schnitzel 24.00|B 1 Pommes 0.00| 1 Bier 5.00|", shown());
    }

    /** Gives the line in this row a discount of 10 %. */
    private void tenPercentOff(int row) {
        clickRow("orderTable", row);
        for (String k : new String[] {"1", "0", "%", "Rabatt in %"}) {
            press(k);
        }
    }

    @Test
    void discountLinesFollowTheirArticleAndGoWithIt() throws Exception {
        start();
        logon("5555");
        book("Speisen", "Schnitzel");
        press("Pommes");
        tenPercentOff(0);
        clickRow("orderTable", 0);
        press("5");
        // The 5 typed before Rabatt gives a fixed discount of 5.00.
        press("Rabatt");
        book("Getränke", "Bier", "Bier");
        tenPercentOff(4);
        // Discount lines sit under their article, ahead of its side dish: 10 % of 24.00 is -2.40
        // and 10 % of the 10.00 Bier line is -1.00.
        assertEquals(" 1 Schnitzel 24.00|R 1 ./. Rabatt -5.00|R 1 ./. Rabatt 10% -2.40|B 1 Pommes 0.00| 2 Bier 10.00"
                + "|R 1 ./. Rabatt 10% -1.00|", shown());

        clickRow("orderTable", 1);
        // Quantity and text cannot be changed on a discount line.
        assertTrue(lookup("Menge").queryButton().isDisabled());
        assertTrue(lookup("Text").queryButton().isDisabled());
        press("Löschen");
        clickRow("orderTable", 0);
        // Deleting the Schnitzel also removes its remaining discount and Pommes, leaving 10.00 -
        // 1.00 = 9.00.
        press("Löschen");
        assertEquals(" 2 Bier 10.00|R 1 ./. Rabatt 10% -1.00|", shown());
        assertEquals("9.00 CHF", label("#lblTotal"));
    }

    /** A main line set to quantity 0 still takes its side dish along in the storno dialog. */
    @Test
    void lineWithQuantityZeroMovesWithItsSideDish() throws Exception {
        start("mode=Gastro");
        logon("5555");
        press("Direkt 0.00");
        book("Speisen", "Schnitzel");
        press("Pommes");
        clickRow("orderTable", 0);
        press("0");
        press("Menge");
        press("Send");
        press("Storno");
        clickRow("orderTable", 0);
        // Selecting the zero-quantity Schnitzel moves its Pommes along, so two lines reach the
        // destination table.
        assertEquals(2, lookup("#destTable").queryTableView().getItems().size());
        press(">>");
        press("<<");
        assertEquals(0, lookup("#destTable").queryTableView().getItems().size());
        press("Zurück");
    }

    @Test
    void einzelbonPrintsEachArticleWithItsFollowLines() throws Exception {
        start("mode=Gastro");
        logon("5555");
        press("Direkt 0.00");
        book("Speisen", "Schnitzel");
        press("Salat");
        clickRow("orderTable", 0);
        press("Text");
        write("medium");
        press("OK");
        book("Speisen", "Schnitzel");
        press("Pommes");
        clickRow("orderTable", 3);
        press("Text");
        write("durch");
        press("OK");
        book("Getränke", "Bier");
        press("Send");

        // Splitting on the marker gives one part before the first bon plus one part per bon, which
        // makes three for two Schnitzel bons.
        String[] bons = received("KUECHE", "D E M O", 2).split("D E M O");
        assertEquals(3, bons.length);
        assertTrue(bons[1].contains("medium") && bons[1].contains("Salat") && !bons[1].contains("Pommes"), bons[1]);
        assertTrue(bons[2].contains("durch") && bons[2].contains("Pommes"), bons[2]);
        String buffet = received("BUFFET");
        assertTrue(buffet.contains("Bier") && !buffet.contains("Salat"), buffet);
        List<OrderItem> s = stored(app.getCurrTabl().getTischNr());
        assertEquals("Schnitzel medium Salat Schnitzel durch Pommes Bier",
                String.join(" ", s.stream().map(OrderItem::getArtText).toArray(String[]::new)));
        // Each follow-on line stores its article's uid as orderId: Salat points to the first
        // Schnitzel and Pommes to the second.
        assertEquals(s.get(0).getUid(), s.get(2).getOrderId());
        assertEquals(s.get(3).getUid(), s.get(5).getOrderId());
    }

    @Test
    void trainingPrintsMarkedBonsAndStoresNothing() throws Exception {
        start("mode=Gastro");
        User trainee = addTrainee("Azubi", "7777");
        logon("7777");
        press("Direkt 0.00");
        book("Getränke", "Bier", "Wasser");
        press("Send");
        String buffet = received("BUFFET");
        assertTrue(buffet.contains("** T R A I N I N G **"), buffet);

        clearDevices();
        press("Storno");
        clickRow("orderTable", 0);
        press("Storno");
        buffet = received("BUFFET");
        assertTrue(buffet.contains("** S T O R N O **") && buffet.contains("** T R A I N I N G **")
                && buffet.contains("Ti: OTC"), buffet);
        assertEquals(" 1 Wasser 3.50|", shown());
        // Training stores no order line and no counter table for the trainee.
        assertEquals(0L, app.emf.createEntityManager().createQuery("select count(*) from OrderItem").getSingleResult());
        assertNull(table("OTC:" + trainee.getId()));
    }

    @Test
    void adminBookingsAreStoredOnItsCounterTable() throws Exception {
        start();
        // PIN 1234 logs on the admin, whose bookings go to the counter table "OTC:1" and are still
        // there after logging on again.
        logon("1234");
        book("Getränke", "Bier");
        press("Administrator");
        logon("1234");
        assertEquals(" 1 Bier 5.00|", shown());
        assertEquals(1, stored("OTC:1").size());
        assertTrue(table("OTC:1").isOpen());
    }

    @Test
    void droppedLinesAndCancelledParkingKeepTheIdleLogoff() throws Exception {
        start("autologoff=3");
        logon("5555");
        book("Getränke", "Bier");
        press("Storno");
        // Confirming Storno drops the unsent lines.
        press("Ja");
        assertEquals("", shown());
        // Sleeps past the three-second log-off, then waitForFxEvents lets the FX thread finish
        // before the PIN field is checked.
        Thread.sleep(4500);
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(showing("#txtPin"));

        logon("5555");
        book("Getränke", "Bier");
        press("Parken");
        // Cancelling the parking must not log off at once; the idle log-off must still follow.
        press("Zurück");
        assertFalse(showing("#txtPin"));
        Thread.sleep(4500);
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(showing("#txtPin"));
    }
}
