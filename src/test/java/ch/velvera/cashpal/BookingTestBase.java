package ch.velvera.cashpal;

import ch.velvera.cashpal.model.Artikel;
import ch.velvera.cashpal.model.OrderItem;
import ch.velvera.cashpal.model.Room;
import ch.velvera.cashpal.model.Tisch;
import ch.velvera.cashpal.model.User;
import ch.velvera.cashpal.model.WarenGruppe;
import ch.velvera.cashpal.view.TischButton;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.stage.Window;

import javax.persistence.EntityManager;

import org.testfx.util.WaitForAsyncUtils;

/**
 * The articles, tables and users the booking tests use, and the steps on the booking screen.
 */
abstract class BookingTestBase extends AppTest {

    /** The device settings and these lines, the articles, and the waiter Kellner (PIN 5555). */
    protected void start(String... cfg) throws Exception {
        // The device lines come first and the given lines after them. copyOf pads the array with
        // nulls that arraycopy then fills; 3 device lines and 2 given ones make 5 lines.
        String[] all = java.util.Arrays.copyOf(devices(), devices().length + cfg.length);
        System.arraycopy(cfg, 0, all, devices().length, cfg.length);
        startFresh(all);
        seedArticles();
        addUser("Kellner", "5555", true, true);
        // Cleared last, after seeding and the waiter, so a test reads from the devices only what
        // its own steps sent.
        clearDevices();
    }

    /**
     * Group "Getränke": "Bier" 5.00 (barcode 7610000000011, external price 4.50) and "Wasser"
     * 3.50, both on the BUFFET (Sammelbon). Group "Speisen": "Schnitzel" 24.00 with the side
     * dishes and "Diverses" without a price, on the KÜCHE (Einzelbon). Side-dish group
     * "Beilagen": "Pommes" 0.00 on the KÜCHE and "Salat" 2.00 on the BUFFET.
     */
    protected void seedArticles() {
        WarenGruppe drinks = new WarenGruppe("0|||1|Getränke");
        WarenGruppe food = new WarenGruppe("0|||2|Speisen");
        WarenGruppe sides = new WarenGruppe("1|||3|Beilagen");
        // article() reads wg.getUid(), so the groups are stored before any article is built.
        persist(drinks, food, sides);
        Artikel bier = article(drinks, "Bier", 5.0, 2);
        bier.setBarcode1("7610000000011");
        bier.setPreisExt(4.5);
        Artikel schnitzel = article(food, "Schnitzel", 24.0, 1);
        // The side dishes are found through the group's uid, which is why sides is persisted
        // above.
        schnitzel.setBeilagenGruppe(sides.getUid());
        Artikel diverses = article(food, "Diverses", 0.0, 1);
        // article() sets a fixed price for every article; Diverses alone takes its price at
        // booking.
        diverses.setFixPreis(false);
        persist(bier, article(drinks, "Wasser", 3.5, 2), schnitzel, diverses,
                article(sides, "Pommes", 0.0, 1), article(sides, "Salat", 2.0, 2));
        // Reloaded after the writes so the app's in-memory groups and articles include the seeded
        // ones.
        app.loadWgData();
        app.loadArtData();
    }

    /**
     * Number, text and button text are all the given text. VAT code 1 applies to ustInt and 2 to
     * ustExt.
     */
    private Artikel article(WarenGruppe wg, String text, double preis, int printer) {
        Artikel a = new Artikel();
        a.setWgId(wg.getUid());
        a.setArtNr(text);
        a.setArtText(text);
        a.setArtBtnText(text);
        a.setPreis(preis);
        a.setPrinterIndex(printer);
        a.setFixPreis(true);
        a.setUstInt(1);
        a.setUstExt(2);
        a.setActive(true);
        a.setVisible(true);
        a.setForeColor("0,0,0");
        a.setBackColor("255,255,255");
        return a;
    }

    /** Room 1 "Saal" with these tables side by side. */
    protected void addRoom(String... tables) {
        Room r = new Room();
        r.setRoomId(1);
        r.setSeq(1);
        r.setName("Saal");
        persist(r);
        for (int i = 0; i < tables.length; i++) {
            Tisch t = new Tisch(tables[i], "Saal", 1);
            t.setActive(true);
            // Each table is 120 wide and starts 140 after the previous one, leaving 20 between
            // them; the third (i = 2) starts at x = 300.
            t.setPosX(20 + 140 * i);
            t.setPosY(20);
            t.setSizeX(120);
            t.setSizeY(80);
            persist(t);
        }
    }

    /** A booking user in training; trainees have no counter table. */
    protected User addTrainee(String name, String pin) {
        User u = new User("0|" + name + "|" + pin);
        u.setActive(true);
        u.setTraining(true);
        persist(u);
        // Also put into the app's user map, keyed by id, next to the database row.
        app.userData.put(u.getId(), u);
        return u;
    }


    /** The stored lines of a table, in booking order. */
    protected List<OrderItem> stored(String tisch) {
        // A new EntityManager per call, closed in finally, so no entity from an earlier read is
        // handed back.
        EntityManager em = app.emf.createEntityManager();
        try {
            // Ordering by uid gives booking order.
            return em.createQuery("select o from OrderItem o where o.tisch = :t order by o.uid", OrderItem.class)
                    .setParameter("t", tisch).getResultList();
        } finally {
            em.close();
        }
    }

    protected Tisch table(String tisch) {
        EntityManager em = app.emf.createEntityManager();
        try {
            // Null when no table has this number.
            return em.find(Tisch.class, tisch);
        } finally {
            em.close();
        }
    }

    /** Presses the group button, then the article buttons. */
    protected void book(String group, String... articles) {
        press(group);
        for (String a : articles) {
            press(a);
        }
    }

    /** The lines on the booking screen. */
    protected List<OrderItem> lines() {
        // Lets pending FX events run so the list holds the lines of the last press.
        WaitForAsyncUtils.waitForFxEvents();
        return from(app.rootLayout).lookup("#orderTable").<OrderItem>queryTableView().getItems();
    }

    /** "type qty text total" of each line on the booking screen, e.g. "B 1 Pommes 0.00". */
    protected String shown() {
        StringBuilder sb = new StringBuilder();
        for (OrderItem o : lines()) {
            // Each line ends in "|" and the quantity is cut to a whole number, e.g. "B 1 Pommes
            // 0.00|".
            sb.append(String.format("%s %s %s %.2f|", o.getArtType(), o.getQty().intValue(), o.getArtText(), o.getTPreis()));
        }
        return sb.toString();
    }

    protected String label(String id) {
        return from(app.rootLayout).lookup(id).queryAs(Label.class).getText();
    }

    /** Clicks row index of the table with this fx:id in the window that opened last. */
    protected void clickRow(String tableId, int index) {
        WaitForAsyncUtils.waitForFxEvents();
        List<Window> windows = Window.getWindows();
        // Searched from the newest window back, so the last opened window with this table wins.
        for (int i = windows.size() - 1; i >= 0; i--) {
            Parent root = windows.get(i).getScene() == null ? null : windows.get(i).getScene().getRoot();
            TableView<?> tv = root == null ? null : from(root).lookup("#" + tableId).tryQueryAs(TableView.class).orElse(null);
            if (tv != null) {
                // Only rows with an item, because the empty filler rows of a TableView carry
                // indexes too.
                Node row = from(tv).lookup((TableRow<?> r) -> r.getIndex() == index && r.getItem() != null).query();
                clickOn(row);
                WaitForAsyncUtils.waitForFxEvents();
                return;
            }
        }
        throw new AssertionError("no table " + tableId);
    }

    /** In the table picker: the room's tab, then the table. */
    protected void pickTable(String room, String tischNr) {
        WaitForAsyncUtils.waitForFxEvents();
        clickOn(room);
        clickOn(lookup((TischButton b) -> b.getTable().getTischNr().equals(tischNr)).queryAs(TischButton.class));
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** True when a showing window has a text node with exactly this text. */
    protected boolean message(String text) {
        WaitForAsyncUtils.waitForFxEvents();
        // A match that is not visible counts as false.
        return lookup(text).tryQuery().map(Node::isVisible).orElse(false);
    }

    /** What the device received once it holds this text n times (up to 15 seconds). */
    protected static String received(String device, String text, int n) throws Exception {
        String s = "";
        // Counts matches by splitting with limit -1 so trailing ones count: "x;x;" split on "x"
        // gives 3 parts, so 2 matches. The text is quoted and matches literally. There are at most
        // 30 reads.
        for (int i = 0; i < 30 && s.split(java.util.regex.Pattern.quote(text), -1).length - 1 < n; i++) {
            s = received(device);
            // An empty read ends the wait early, and "" is returned.
            if (s.isEmpty()) {
                break;
            }
        }
        return s;
    }
}
