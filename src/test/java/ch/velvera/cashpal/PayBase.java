package ch.velvera.cashpal;

import ch.velvera.cashpal.model.Artikel;
import ch.velvera.cashpal.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Window;

import javax.persistence.EntityManager;

import org.testfx.util.WaitForAsyncUtils;

/**
 * A shop with three articles (Kaffee 4.50 at 7.7 %, Pizza 13.00 at 2.5 %, Gutschein 10.00
 * without VAT) and a booking manager, Max (PIN 5555), logged on at his counter table; and the
 * steps of paying.
 */
abstract class PayBase extends AppTest {

    protected User max;

    /** Starts with the device stand-ins and these extra cashpal.cfg lines, then logs Max on. */
    protected void startShop(String... cfg) throws Exception {
        List<String> lines = new ArrayList<>(Arrays.asList(devices()));
        lines.addAll(Arrays.asList(cfg));
        startFresh(lines.toArray(new String[0]));
        max = addUser("Max", "5555", true, true);
        max.setIsManager(true);
        EntityManager em = app.emf.createEntityManager();
        em.getTransaction().begin();
        em.merge(max);
        em.persist(article("Kaffee", 4.50, 1));
        em.persist(article("Pizza", 13.00, 2));
        em.persist(article("Gutschein", 10.00, 0));
        em.getTransaction().commit();
        em.close();
        app.loadArtData();
        clearDevices();
        logon("5555");
    }

    private static Artikel article(String text, double price, int vat) {
        Artikel a = new Artikel();
        a.setArtText(text);
        a.setArtBtnText(text);
        a.setArtNr(text);
        a.setPreis(price);
        a.setUstInt(vat);
        a.setUstExt(vat);
        a.setActive(true);
        a.setVisible(true);
        a.setForeColor("0,0,0");
        a.setBackColor("255,255,255");
        return a;
    }

    /** Presses these article buttons on the booking screen. */
    protected void book(String... articles) {
        for (String a : articles) {
            press(a);
        }
    }

    /** Types an amount on the pay dialog's number pad, after "C" put the open amount there. */
    protected void pad(String amount) {
        press("C");
        for (char c : amount.toCharArray()) {
            press(String.valueOf(c));
        }
    }

    /**
     * Waits (30 seconds at most) until the button with this text in the window that opened last
     * shows enabled, then clicks it.
     */
    protected void pressWhenReady(String text) throws TimeoutException {
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> {
            Node b = button(text);
            return b != null && !b.isDisabled();
        });
        press(text);
    }

    private Node button(String text) {
        return first(root -> from(root).lookup((Node n) -> n instanceof Button && text.equals(((Button) n).getText())
                && n.isVisible()).tryQuery());
    }

    /** Opens the pay dialog from the booking screen, pays this amount with this method. */
    protected void pay(String amount, String method) {
        press("Bezahlen");
        pad(amount);
        press(method);
    }

    /** The first node that matches the query, looked up from the window that opened last on. */
    protected Node find(String query) {
        WaitForAsyncUtils.waitForFxEvents();
        Node n = first(root -> from(root).lookup(query).tryQuery());
        if (n == null) {
            throw new AssertionError("no node " + query);
        }
        return n;
    }

    private Node first(Function<Node, Optional<Node>> query) {
        List<Window> windows = Window.getWindows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (windows.get(i).getScene() != null) {
                Optional<Node> n = query.apply(windows.get(i).getScene().getRoot());
                if (n.isPresent()) {
                    return n.get();
                }
            }
        }
        return null;
    }

    /** The pay dialog's summary as it reads. */
    protected String summary() {
        StringBuilder sb = new StringBuilder();
        for (Node n : ((TextFlow) find("#tfAbr")).getChildren()) {
            sb.append(((Text) n).getText());
        }
        return sb.toString();
    }

    /** A line of the receipt's VAT table. */
    protected static String vat(String rate, String net, String vat, String gross) {
        return String.format("%1$-12.12s%2$10.10s%3$10.10s%4$10.10s", rate, net, vat, gross);
    }

    /** A payment line of the receipt. */
    protected static String paid(String method, String amount) {
        return String.format("%1$-23.23s %2$-8.8s %3$9.9s", method, "CHF", amount);
    }

    /** The query's results from the program's database. */
    protected <T> List<T> query(String jpql, Class<T> type) {
        EntityManager em = app.emf.createEntityManager();
        try {
            return em.createQuery(jpql, type).getResultList();
        } finally {
            em.close();
        }
    }
}
