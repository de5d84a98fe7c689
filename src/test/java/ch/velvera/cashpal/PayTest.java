package ch.velvera.cashpal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.velvera.cashpal.model.CashFlow;
import ch.velvera.cashpal.model.Customer;
import ch.velvera.cashpal.model.OrderItem;
import ch.velvera.cashpal.model.Rechnung;
import ch.velvera.cashpal.model.Tisch;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;

/**
 * Paying at the counter: cash and cards, change and tip, bill and copy, discounts, customers,
 * split bills and the interim bill (jobs P1-P5).
 */
class PayTest extends PayBase {

    /**
     * Matches the label, one or more spaces, the amount and " CHF" anywhere in the summary; (?s)
     * lets the match run across line breaks, and the whole summary becomes the failure message.
     */
    private void assertLine(String label, String amount) {
        String s = summary();
        assertTrue(s.matches("(?s).*" + label + " +" + amount + " CHF.*"), s);
    }

    /**
     * Lists the bill's cash flows in booking order (by uid) as "zwId amount". In these tests the
     * XXX line holds the booked gross before any discount (30.50 against a bill of 24.40),
     * payments are negative, and change and tip are positive.
     */
    private String cashFlows(Rechnung rg) {
        return query("select c from CashFlow c where c.rgNr = " + rg.getRgNr() + " order by c.uid", CashFlow.class).stream()
                .map(c -> c.getZwId() + " " + String.format("%.2f", c.getAmount())).collect(Collectors.joining(", "));
    }

    @Test
    void payCashWithBillAndCopy() throws Exception {
        startShop("rgcopy.store=on");
        book("Kaffee", "Pizza");
        press("Bezahlen");
        // A letter in the quantity field before paying; the payments below still go through.
        clickOn(find("#qty")).write("x");
        press("Bar");
        // A cash amount of 0 leaves the bill open, so the closing box (#vbAbschluss) stays hidden.
        pad("0");
        press("Bar");
        assertFalse(find("#vbAbschluss").isVisible());
        // 20.00 cash against 17.50 gives 2.50 change.
        pad("20");
        press("Bar");
        assertLine("Rückgeld", "2.50");
        press("Mit Rechnung");
        // Ticking the copy box prints the receipt twice, and the setting is kept as rgcopy=1 in
        // cashpal.cfg, which is checked at the end.
        clickOn(find("#cbCopy"));
        press("Fertig");

        List<Rechnung> bills = query("select r from Rechnung r", Rechnung.class);
        assertEquals(1, bills.size());
        Rechnung rg = bills.get(0);
        assertEquals(17.50, rg.getRgSum(), 0.001);
        assertEquals("Max", rg.getUserName());
        assertEquals("XXX 17.50, ZA1 -20.00, CHG 2.50", cashFlows(rg));
        for (OrderItem itm : query("select o from OrderItem o", OrderItem.class)) {
            assertEquals(rg.getRgNr(), itm.getRgNr());
        }
        EntityManager em = app.emf.createEntityManager();
        // The counter table's key is "OTC:" plus the user id; after paying, that table is no
        // longer open and the booking list is empty.
        assertFalse(em.find(Tisch.class, "OTC:" + max.getId()).isOpen());
        em.close();
        assertEquals(0, lookup("#orderTable").queryAs(TableView.class).getItems().size());

        String bill = received("RECHNUNG");
        // Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the
        // number of occurrences: the receipt number appears twice (original and copy), while the
        // KOPIE mark appears once.
        assertEquals(2, bill.split("Quittung Nr. K10-" + rg.getRgNr(), -1).length - 1, bill);
        assertEquals(1, bill.split("K O P I E", -1).length - 1, bill);
        assertTrue(bill.contains("*** D E M O ***"));
        // VAT is taken out of the gross: 4.50 / 1.077 = 4.18 net and 0.32 VAT; 13.00 / 1.025 =
        // 12.68 net and 0.32 VAT.
        assertTrue(bill.contains(vat("a) 7.70%", "4.18", "0.32", "4.50")), bill);
        assertTrue(bill.contains(vat("b) 2.50%", "12.68", "0.32", "13.00")), bill);
        assertTrue(bill.contains("Total  CHF *17.50"), bill);
        assertTrue(bill.contains(paid("R\u0081ckgeld", "2.50")), bill);
        assertTrue(received("DRAWER").startsWith("\u001bp"));
        String display = received("display");
        assertTrue(display.contains("Summe      CHF 17.50"), display);
        assertTrue(Files.readAllLines(Paths.get("cashpal.cfg")).contains("rgcopy=1"));
    }

    @Test
    void billDiscountAndCustomerMadeOnTheWay() throws Exception {
        startShop();
        book("Kaffee", "Pizza", "Pizza");
        press("Bezahlen");
        pad("10");
        // 10 followed by "Rabatt %" takes 10 % of 30.50 = 3.05 off and leaves 27.45 open.
        press("Rabatt %");
        assertEquals("3.05", ((Label) find("#lblSum2")).getText());
        assertLine("Offen", "27.45");

        press("Kunde wählen");
        press("Neu");
        // Saving a new customer with an empty name is refused with a message; OK closes the
        // message, and the form stays open for the name.
        press("OK");
        assertTrue(lookup("Der Name darf nicht leer sein.").tryQuery().isPresent());
        press("OK");
        clickOn(find("#tfName")).write("Meier");
        // Ctrl+A selects the field's content so that the typed discount replaces it.
        clickOn(find("#tfRabatt")).push(KeyCode.CONTROL, KeyCode.A).write("10");
        press("OK");
        press("Ändern");
        clickOn(find("#tfRabatt")).push(KeyCode.CONTROL, KeyCode.A).write("20");
        press("OK");
        // Taking over the customer replaces the 10 % bill discount with the customer's 20 %: 30.50
        // - 6.10 = 24.40.
        press("Übernehmen");
        Customer cust = query("select c from Customer c", Customer.class).get(0);
        assertEquals(20.0, cust.getRabatt(), 0.001);
        assertEquals("1 Meier, ", ((Label) find("#lblHeader")).getText());
        assertLine("Offen", "24.40");

        pad("30");
        // 30.00 by card against 24.40 open; the 5.60 over is booked as tip, not as change.
        press("EC-Karte");
        assertLine("Tip", "5.60");
        press("Ohne Rechnung");
        press("Fertig");

        Rechnung rg = query("select r from Rechnung r", Rechnung.class).get(0);
        assertEquals(cust.getUid(), rg.getKdNr());
        assertTrue(rg.getKunde().startsWith("1|Meier|"), rg.getKunde());
        assertEquals("P", rg.getRabattArt());
        assertEquals(6.10, rg.getRabattAbs(), 0.001);
        assertEquals(24.40, rg.getRgSum(), 0.001);
        // VAT on the discounted items: Kaffee 3.60 × 0.077 / 1.077 = 0.26, and the two Pizzas
        // 20.80 × 0.025 / 1.025 = 0.51.
        assertEquals(0.26, rg.getVat1Sum(), 0.001);
        assertEquals(0.51, rg.getVat2Sum(), 0.001);
        assertEquals("XXX 30.50, CC1 -30.00, TIP 5.60", cashFlows(rg));
        double netto = 0;
        for (OrderItem itm : query("select o from OrderItem o", OrderItem.class)) {
            netto += itm.getNettoPreis();
        }
        // The items' net prices add up to the discounted bill, so the discount is spread over
        // them.
        assertEquals(24.40, netto, 0.001);
        // Paid by card without a bill, so neither the printer nor the drawer receives anything.
        assertEquals("", received("RECHNUNG"));
        assertEquals("", received("DRAWER"));
    }

    @Test
    void splitPaysTheMovedLinesAndInterimBillStoresNothing() throws Exception {
        startShop();
        book("Kaffee", "Pizza");
        // The interim bill prints a PROBERECHNUNG with the total but no receipt number, and stores
        // no Rechnung.
        press("Zwischenrechnung");
        String interim = received("RECHNUNG");
        assertTrue(interim.contains("PROBERECHNUNG"), interim);
        assertTrue(interim.contains("Total  CHF *17.50"), interim);
        assertFalse(interim.contains("Quittung"), interim);
        assertEquals(0, query("select r from Rechnung r", Rechnung.class).size());
        // Cleared here so that the later receipt check sees only the split payment.
        clearDevices();

        press("Storno");
        press("Bezahlen");
        // The #orderTable looked up in the window holding #destTable lists both booked lines.
        TableView<?> left = from(find("#destTable").getScene().getRoot()).lookup("#orderTable").queryAs(TableView.class);
        assertEquals(2, left.getItems().size());
        // Clicking Pizza moves it over, and only the moved line is paid: 13.00 by Kreditkarte,
        // with no amount typed.
        clickOn(from(left).lookup("Pizza").queryAs(Node.class));
        press("Bezahlen");
        press("Kreditkarte");
        press("Mit Rechnung");
        press("Fertig");

        Rechnung rg = query("select r from Rechnung r", Rechnung.class).get(0);
        assertEquals(13.00, rg.getRgSum(), 0.001);
        assertEquals("XXX 13.00, CC2 -13.00", cashFlows(rg));
        // Kaffee stays open with rgNr 0, and it is still on the booking screen.
        List<OrderItem> open = query("select o from OrderItem o where o.rgNr = 0", OrderItem.class);
        assertEquals(1, open.size());
        assertEquals("Kaffee", open.get(0).getArtText());
        assertEquals(1, lookup("#orderTable").queryAs(TableView.class).getItems().size());
        String bill = received("RECHNUNG");
        assertTrue(bill.contains(paid("Kreditkarte", "-13.00")), bill);
        assertFalse(bill.contains("Kaffee"), bill);
    }

    /** A customer's discount is not given once a part is paid. */
    @Test
    void vatSplitOverThreeRatesPartialCashThenCardTip() throws Exception {
        startShop();
        Customer meier = new Customer();
        meier.setName("Meier");
        meier.setKdNr("K1");
        meier.setRabatt(10.0);
        persist(meier);
        book("Kaffee", "Pizza", "Gutschein");
        press("Bezahlen");
        // Zurück leaves the pay dialog without storing a bill, and all three lines stay booked.
        press("Zurück");
        assertEquals(0, query("select r from Rechnung r", Rechnung.class).size());
        assertEquals(3, lookup("#orderTable").queryAs(TableView.class).getItems().size());

        press("Bezahlen");
        pad("10");
        // 10.00 cash out of 27.50 leaves 17.50 open.
        press("Bar");
        assertLine("Offen", "17.50");
        press("Kunde wählen");
        press("Suchen");
        clickOn(from(find("#kdTable")).lookup("Meier").queryAs(Node.class));
        press("Übernehmen");
        // With a part already paid, Meier's 10 % gives nothing: lblSum2 reads 0.00 and 17.50 stays
        // open.
        assertEquals("0.00", ((Label) find("#lblSum2")).getText());
        assertLine("Offen", "17.50");
        pad("20");
        press("EC-Karte");
        assertLine("Tip", "2.50");
        press("Mit Rechnung");
        press("Fertig");

        Rechnung rg = query("select r from Rechnung r", Rechnung.class).get(0);
        assertEquals("XXX 27.50, ZA1 -10.00, CC1 -20.00, TIP 2.50", cashFlows(rg));
        assertEquals(0.64, rg.getVatTotal(), 0.001);
        // Gutschein carries no VAT, so its 10.00 goes into the no-VAT basis and the x) 0.00% line,
        // while the VAT sum is 0.32 + 0.32 = 0.64.
        assertEquals(10.00, rg.getNovatBasis(), 0.001);
        String bill = received("RECHNUNG");
        assertTrue(bill.contains(vat("a) 7.70%", "4.18", "0.32", "4.50")), bill);
        assertTrue(bill.contains(vat("b) 2.50%", "12.68", "0.32", "13.00")), bill);
        assertTrue(bill.contains(vat("x) 0.00%", "10.00", "0.00", "10.00")), bill);
        assertTrue(bill.contains(vat("Summe", "26.86", "0.64", "27.50")), bill);
        assertTrue(received("DRAWER").startsWith("\u001bp"));
    }

    @Test
    void discountIsRoundedSpreadOverItemsAndCappedAtTheSum() throws Exception {
        startShop();
        book("Kaffee", "Pizza", "Gutschein");
        press("Bezahlen");
        pad("15");
        // 15 % of 27.50 is 4.125, which is booked as 4.15 and leaves 23.35.
        press("Rabatt %");
        assertLine("Offen", "23.35");
        press("EC-Karte");
        press("Ohne Rechnung");
        press("Fertig");

        Rechnung rg = query("select r from Rechnung r", Rechnung.class).get(0);
        assertEquals(4.15, rg.getRabattAbs(), 0.001);
        assertEquals(23.35, rg.getRgSum(), 0.001);
        assertEquals(0.54, rg.getVatTotal(), 0.001);
        assertEquals(23.35, rg.getVat1Basis() + rg.getVat2Basis() + rg.getNovatBasis(), 0.001);
        // The discount is spread in proportion to price: 4.15 × 4.50/27.50 = 0.68, 4.15 × 13/27.50
        // = 1.96 and 4.15 × 10/27.50 = 1.51, which add back up to 4.15.
        assertEquals("0.68 1.96 1.51", query("select o from OrderItem o order by o.uid", OrderItem.class).stream()
                .map(o -> String.format("%.2f", o.getRabatt())).collect(Collectors.joining(" ")));

        book("Kaffee", "Pizza", "Gutschein");
        press("Bezahlen");
        pad("40");
        // A 40.00 discount on 27.50 is capped at the sum: lblSum1 reads 100.00, nothing is left to
        // pay, and the closing box shows at once.
        press("Rabatt CHF");
        assertLine("Rückgeld", "0.00");
        assertEquals("100.00", ((Label) find("#lblSum1")).getText());
        assertTrue(find("#vbAbschluss").isVisible());
        press("Ohne Rechnung");
        press("Fertig");
        Rechnung all = query("select r from Rechnung r where r.rgNr > " + rg.getRgNr(), Rechnung.class).get(0);
        assertEquals(27.50, all.getRabattAbs(), 0.001);
        assertEquals(0.0, all.getRgSum(), 0.001);
        assertEquals(0.0, all.getVatTotal(), 0.001);
        // A bill reduced to zero is still stored as a normal bill, without a storno time.
        assertNull(all.getStoTs());

        book("Kaffee", "Pizza", "Gutschein");
        press("Bezahlen");
        pad("150");
        // 150 % is capped the same way: lblSum2 shows 27.50 off and lblSum1 reads 100.00.
        press("Rabatt %");
        assertLine("Rückgeld", "0.00");
        assertEquals("27.50", ((Label) find("#lblSum2")).getText());
        assertEquals("100.00", ((Label) find("#lblSum1")).getText());
        press("Ohne Rechnung");
        press("Fertig");
        Rechnung last = query("select r from Rechnung r where r.rgNr > " + all.getRgNr(), Rechnung.class).get(0);
        assertEquals(27.50, last.getRabattAbs(), 0.001);
        assertEquals(0.0, last.getRgSum(), 0.001);
    }
}
