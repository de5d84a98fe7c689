package ch.velvera.cashpal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.velvera.cashpal.model.OrderItem;
import ch.velvera.cashpal.model.Tisch;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;

import org.comtel2000.keyboard.control.KeyButton;
import org.junit.jupiter.api.Test;

/**
 * The booking jobs as a waiter does them: book from the buttons, by barcode and by text, change
 * unsent lines, send and cancel, take over, park and move tables, open the drawer, type on the
 * on-screen keyboard.
 */
class BookingJobsTest extends BookingTestBase {

    @Test
    void bookFromTheButtonsWithQuantityAndSideDishes() throws Exception {
        start();
        logon("5555");
        press("2");
        book("Getränke", "Bier");
        book("Speisen", "Schnitzel");
        press("Pommes");
        assertEquals(" 2 Bier 10.00| 1 Schnitzel 24.00|B 1 Pommes 0.00|", shown());
        assertEquals("34.00 CHF", label("#lblTotal"));
        assertEquals("1", label("#qty"));
        String display = received("display");
        assertTrue(display.contains("Bier") && display.contains("10.00"), display);
        assertTrue(display.matches("(?s).*Gesamt +CHF 34\\.00.*"), display);
    }

    @Test
    void bookByBarcodeAndByText() throws Exception {
        start();
        logon("5555");
        press("Barcode");
        write("7610000000011");
        press("OK");
        press("Barcode");
        write("999");
        press("OK");
        assertTrue(message("Artikel nicht gefunden:\n\n999"));
        press("OK");
        press("Suche");
        write("wass");
        press("OK");
        clickRow("artTable", 0);
        assertEquals(" 1 Bier 5.00| 1 Wasser 3.50|", shown());
    }

    @Test
    void changeQuantityPriceTextDiscountVatAndDeleteUnsentLines() throws Exception {
        start();
        logon("5555");
        book("Speisen", "Diverses");
        for (String k : new String[] {"1", "2", ".", "5", "Preis"}) {
            press(k);
        }
        book("Getränke", "Wasser", "Bier");
        assertEquals(" 1 Diverses 12.50| 1 Wasser 3.50| 1 Bier 5.00|", shown());
        clickRow("orderTable", 1);
        press("3");
        press("Menge");
        clickRow("orderTable", 2);
        for (String k : new String[] {"1", "0", "%", "Rabatt in %"}) {
            press(k);
        }
        clickRow("orderTable", 2);
        press("Text");
        write("ohne Eis");
        press("OK");
        clickRow("orderTable", 2);
        press("Extern");
        clickRow("orderTable", 2);
        assertEquals("Inhouse", lookup("#extButton").queryButton().getText());
        press("Abbrechen");
        clickRow("orderTable", 0);
        assertEquals("Extern", lookup("#extButton").queryButton().getText());
        press("Löschen");
        assertEquals(" 3 Wasser 10.50|X 1 Bier 5.00|T 1 ohne Eis 0.00|R 1 ./. Rabatt 10% -0.50|", shown());
        assertEquals(2, lines().get(1).getVatNr());

        press("Extern");
        press("Bier");
        assertEquals("X 1 Bier 4.50|", shown().substring(shown().lastIndexOf("X 1")));
        assertEquals("19.50 CHF", label("#lblTotal"));
    }

    @Test
    void sendPrintsBonsAndStornoCancelsSentLines() throws Exception {
        start("mode=Gastro");
        logon("5555");
        press("Direkt 0.00");
        book("Getränke", "Bier");
        book("Speisen", "Schnitzel");
        press("Send");
        String kitchen = received("KUECHE");
        assertTrue(kitchen.contains("*** D E M O ***") && kitchen.contains("Schnitzel"), kitchen);
        String buffet = received("BUFFET");
        assertTrue(buffet.contains("*** D E M O ***") && buffet.contains("Bier"), buffet);
        String otc = app.getCurrTabl().getTischNr();
        assertTrue(stored(otc).stream().allMatch(OrderItem::isBooked));
        assertEquals(29.0, table(otc).getOpenSum());

        clearDevices();
        press("Storno");
        clickRow("orderTable", 0);
        press("Storno");
        buffet = received("BUFFET");
        assertTrue(buffet.contains("** S T O R N O **") && buffet.contains("Bier"), buffet);
        assertEquals(" 1 Schnitzel 24.00|", shown());
        OrderItem bier = stored(otc).get(0);
        assertEquals("A", bier.getStoType());
        assertEquals(99999999, bier.getRgNr());
        assertTrue(received("display").contains("Storno"));
    }

    @Test
    void takeOverAnotherWaitersTable() throws Exception {
        start("mode=Gastro");
        addRoom("T1");
        addUser("Anna", "6666", true, true);
        logon("5555");
        pickTable("Saal", "T1");
        book("Getränke", "Bier");
        press("Send");
        press("Kellner");
        logon("6666");
        pickTable("Saal", "T1");
        assertTrue(message("Tisch gehört Kellner\n Übernehmen?"));
        press("Ja");
        assertEquals("T1", label("#lblTable"));
        assertEquals(" 1 Bier 5.00|", shown());
        assertEquals("Anna", table("T1").getUserName());
    }

    @Test
    void parkAndResumeInRetail() throws Exception {
        start();
        addRoom("3");
        logon("5555");
        book("Getränke", "Bier", "Wasser");
        press("Parken");
        pickTable("Saal", "3");
        assertEquals("OTC", label("#lblTable"));
        assertTrue(lines().isEmpty());
        Tisch slot = table("3");
        assertTrue(slot.isOpen());
        assertEquals(8.5, slot.getOpenSum());
        assertEquals(2, stored("3").size());
        assertTrue(received("display").contains("Transfer"));

        press("Resume");
        pickTable("Saal", "3");
        assertEquals("3", label("#lblTable"));
        assertEquals(" 1 Bier 5.00| 1 Wasser 3.50|", shown());
    }

    @Test
    void moveSelectedLinesToAnotherTable() throws Exception {
        start("mode=Gastro");
        addRoom("T1", "T2");
        logon("5555");
        pickTable("Saal", "T1");
        book("Getränke", "Bier", "Wasser");
        press("Send");
        press("Storno");
        clickRow("orderTable", 0);
        press("Tisch");
        pickTable("Saal", "T2");
        assertEquals("T1", label("#lblTable"));
        assertEquals(" 1 Wasser 3.50|", shown());
        List<OrderItem> moved = stored("T2");
        assertEquals("Bier", moved.get(0).getArtText());
        assertTrue(table("T2").isOpen());
        assertEquals(5.0, table("T2").getOpenSum());
    }

    @Test
    void drawerButtonOpensTheDrawer() throws Exception {
        start();
        logon("5555");
        press("Schublade");
        assertEquals("\u001bp\u0000\u0019\u00fa", received("DRAWER"));
    }

    @Test
    void onScreenKeyboardTypesTheSearchText() throws Exception {
        start();
        logon("5555");
        press("Suche");
        assertTrue(app.vkPopup.isShowing());
        for (String k : new String[] {"b", "i", "e", "r"}) {
            clickOn(key(k));
        }
        assertEquals("bier", lookup("#txtEntry").queryTextInputControl().getText());
        press("OK");
        clickRow("artTable", 0);
        assertFalse(app.vkPopup.isShowing());
        press("Suche");
        assertTrue(app.vkPopup.isShowing());
        press("Abbrechen");
        assertEquals(" 1 Bier 5.00|", shown());
    }

    /** The keyboard's key with this letter, in the layout that shows. */
    private Button key(String letter) {
        return from(app.vkPopup.getScene().getRoot()).lookup((KeyButton b) -> letter.equals(b.getText()) && shows(b)).query();
    }

    private static boolean shows(Node n) {
        return n == null || n.isVisible() && shows(n.getParent());
    }
}
