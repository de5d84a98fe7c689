package ch.velvera.cashpal;

import ch.velvera.cashpal.model.Artikel;
import ch.velvera.cashpal.model.Sparte;
import ch.velvera.cashpal.model.WarenGruppe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import javax.persistence.EntityManager;

import org.apache.log4j.FileAppender;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Steps of the closing and report tests: a station with the device stand-ins and a failsafe
 * folder in the working directory, a small range of goods, sales booked and paid in cash on the
 * booking screen, and the text of the report dialog.
 */
abstract class ClosingBase extends AppTest {

    /**
     * Relative to the working directory, like the failsafe_path=Failsafe line below.
     */
    static final Path FAILSAFE = Paths.get("Failsafe");

    /**
     * Starts a fresh station: devices, no on-screen keyboard, the failsafe path (an existing
     * folder) and these further cashpal.cfg lines.
     */
    protected void station(String... more) throws Exception {
        // Deleted and created again, so each test starts with an existing, empty folder.
        deleteAll(FAILSAFE);
        Files.createDirectories(FAILSAFE);
        // Copied into an ArrayList because the List.of result cannot take further lines.
        List<String> cfg = new ArrayList<>(List.of(devices()));
        cfg.add("oskeyboard=off");
        cfg.add("failsafe_path=Failsafe");
        cfg.addAll(List.of(more));
        startFresh(cfg.toArray(new String[0]));
        // the log file of an earlier test in this JVM went with its Data folder: open it anew
        ((FileAppender) Main.logger.getAppender("app")).activateOptions();
        clearDevices();
    }

    /**
     * Groups "Getränke" (Bier 5.00 at VAT 1, Wasser 4.00 at VAT 2) and "Speisen" (Pizza 18.00 at
     * VAT 1, Sparte 7 "Küche"); Bier and Wasser are in Sparte 0.
     */
    protected void goods() {
        // All in one transaction; the groups are persisted before the articles, which read their
        // uid.
        EntityManager em = app.emf.createEntityManager();
        em.getTransaction().begin();
        WarenGruppe drinks = new WarenGruppe("0|||1|Getränke");
        WarenGruppe food = new WarenGruppe("0|||2|Speisen");
        em.persist(drinks);
        em.persist(food);
        // Account 7 is the one Pizza's accId points to; Bier and Wasser use 0.
        Sparte kitchen = new Sparte();
        kitchen.setAccNr(7);
        kitchen.setAccName("Küche");
        em.persist(kitchen);
        em.persist(article("Bier", 5.0, drinks, 1, 0));
        em.persist(article("Wasser", 4.0, drinks, 2, 0));
        em.persist(article("Pizza", 18.0, food, 1, 7));
        em.getTransaction().commit();
        em.close();
        // Reloaded after the commit so the booking screen shows the new keys.
        app.loadDbData();
    }

    private static Artikel article(String name, double price, WarenGruppe wg, int vat, int sparte) {
        Artikel a = new Artikel();
        a.setArtNr(name);
        a.setArtText(name);
        a.setArtBtnText(name);
        a.setPreis(price);
        a.setWgId(wg.getUid());
        a.setUstInt(vat);
        a.setAccId(sparte);
        a.setFixPreis(true);
        a.setActive(true);
        a.setVisible(true);
        a.setForeColor("0,0,0");
        a.setBackColor("255,255,255");
        return a;
    }

    /** Books these buttons (groups or articles) and pays the whole table in cash, with or without bill. */
    protected void sell(boolean bill, String... buttons) {
        for (String b : buttons) {
            press(b);
        }
        press("Bezahlen");
        press("Bar");
        press(bill ? "Mit Rechnung" : "Ohne Rechnung");
        press("Fertig");
    }

    /** Logs the user with this name out and the one with this PIN on. */
    protected void switchUser(String name, String pin) {
        press(name);
        logon(pin);
    }

    /** Runs the day closing from the Abschluss menu with this comment and returns the report. */
    protected String dayClosing(String comment) throws Exception {
        press("Tagesabschluss");
        press("Ja");
        clickOn("#txtEntry").write(comment);
        press("OK");
        return report();
    }

    /** The text of the report dialog once its background task has built it. */
    protected String report() throws Exception {
        // Up to 80 tries 250 ms apart, about 20 seconds.
        for (int i = 0; i < 80; i++) {
            WaitForAsyncUtils.waitForFxEvents();
            TextFlow tf = lookup("#tfAbr").queryAs(TextFlow.class);
            StringBuilder sb = new StringBuilder();
            for (Node n : tf.getChildren()) {
                // Every child is taken to be a Text node; any other node fails the cast.
                sb.append(((Text) n).getText());
            }
            // Done once the placeholder "Daten werden" is gone and the dialog is enabled again.
            if (!sb.toString().startsWith("Daten werden") && !tf.getScene().getRoot().isDisabled()) {
                WaitForAsyncUtils.waitForFxEvents();
                return sb.toString();
            }
            Thread.sleep(250);
        }
        throw new AssertionError("report not built");
    }

    /** True when the report has a line of these fields, separated by blanks. */
    protected static boolean line(String report, String... fields) {
        // Fields "Bar", "2", "13.00" give (?m)^\QBar\E +\Q2\E +\Q13.00\E *$: a whole line, one or
        // more blanks between fields, trailing blanks allowed.
        String re = Arrays.stream(fields).map(Pattern::quote).collect(Collectors.joining(" +", "(?m)^", " *$"));
        return Pattern.compile(re).matcher(report).find();
    }

    /** True once a message with this text shows (up to 10 seconds). */
    protected boolean message(String text) throws Exception {
        // 40 tries 250 ms apart, about 10 seconds; stops as soon as the text is found.
        for (int i = 0; i < 40 && lookup(text).tryQuery().isEmpty(); i++) {
            Thread.sleep(250);
            WaitForAsyncUtils.waitForFxEvents();
        }
        return lookup(text).tryQuery().isPresent();
    }

    /** The names of the files in this folder, sorted. */
    protected static List<String> files(Path dir) throws Exception {
        // try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    protected long count(String jpql) {
        EntityManager em = app.emf.createEntityManager();
        try {
            // Read through Number so any numeric count type works.
            return ((Number) em.createQuery(jpql).getSingleResult()).longValue();
        } finally {
            em.close();
        }
    }

    /** Stores an entity changed after it was added (a user given a role). */
    protected void save(Object entity) {
        EntityManager em = app.emf.createEntityManager();
        em.getTransaction().begin();
        // merge, since the entity was stored through another EntityManager.
        em.merge(entity);
        em.getTransaction().commit();
        em.close();
    }

    /** Runs an update in its own transaction (setup of settings the tests do not drive). */
    protected void update(String sql) {
        EntityManager em = app.emf.createEntityManager();
        em.getTransaction().begin();
        em.createNativeQuery(sql).executeUpdate();
        em.getTransaction().commit();
        em.close();
    }
}
