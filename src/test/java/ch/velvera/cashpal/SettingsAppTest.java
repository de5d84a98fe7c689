package ch.velvera.cashpal;

import ch.velvera.cashpal.model.Artikel;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.stage.Window;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.junit.jupiter.api.AfterEach;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Steps of the settings tests: the settings menu, choice boxes and text fields, the message
 * shown and the station's cashpal.cfg.
 */
abstract class SettingsAppTest extends AppTest {

    /** Frees the display port for the next program started in this JVM. */
    @AfterEach
    void closeDisplay() {
        if (app != null) {
            app.myDisplay.close();
        }
    }

    /**
     * The device settings and these lines; the tests' working directory is the remembered folder
     * of the import/export and image dialogs.
     */
    protected static String[] station(String... lines) {
        String dir = Paths.get("").toAbsolutePath().toString();
        List<String> all = new ArrayList<>(List.of(devices()));
        all.addAll(List.of("importdir=" + dir, "imgdir=" + dir));
        all.addAll(List.of(lines));
        return all.toArray(new String[0]);
    }

    /** Logs on with this PIN and opens the settings menu. */
    protected void openSettings(String pin) {
        logon(pin);
        press("Einstellungen");
    }

    /**
     * Opens the settings menu as the superadministrator of a licensed station (no licence can
     * exist here, so the flag a licence sets is set instead).
     */
    protected void openLicensedSettings() {
        app.isDemo = false;
        openSettings("1234");
    }

    /** Picks this item of a choice box as a user does. */
    protected void choose(String query, String item) {
        clickOn(query);
        clickOn(lookup(item).match((Node n) -> n.getScene().getWindow() instanceof ContextMenu).queryAs(Node.class));
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Replaces the text of a field by typing. */
    protected void type(String query, String text) {
        clickOn(query).push(KeyCode.CONTROL, KeyCode.A).write(text);
    }

    /**
     * The text of the message or question dialog that opened last, once it is there (up to 10
     * seconds: after a file dialog the program goes on a little later).
     */
    protected String message() throws InterruptedException {
        for (int t = 0; t < 50; t++) {
            WaitForAsyncUtils.waitForFxEvents();
            List<Window> windows = Window.getWindows();
            for (int i = windows.size() - 1; i >= 0; i--) {
                Scene s = windows.get(i).getScene();
                if (s != null && s != app.primaryStage.getScene()) {
                    Label l = from(s.getRoot()).lookup("#lblMessage").tryQueryAs(Label.class).orElse(null);
                    if (l != null) {
                        return l.getText();
                    }
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no message");
    }

    /** The station's settings file as the program wrote it. */
    protected static Properties cfg() throws Exception {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get("cashpal.cfg"))) {
            p.load(in);
        }
        return p;
    }

    /** A single value of the database, by JPQL with the parameters ?1, ?2 ... */
    protected Object query(String jpql, Object... params) {
        EntityManager em = app.emf.createEntityManager();
        try {
            Query q = em.createQuery(jpql);
            for (int i = 0; i < params.length; i++) {
                q.setParameter(i + 1, params[i]);
            }
            return q.getSingleResult();
        } finally {
            em.close();
        }
    }


    /** An article of 4.50 in group 0 on no printer, as the article import stores it. */
    protected void addArticle(String name) {
        String[] f = new String[36];
        Arrays.fill(f, "");
        f[0] = "0";
        f[2] = name;
        f[3] = name;
        f[8] = "4.50";
        f[14] = "0";
        f[34] = "1";
        f[35] = "2";
        persist(new Artikel(String.join("|", f)));
        app.loadArtData();
    }

    /** Runs native SQL on the program's database, as a data setup. */
    protected void sql(String statement) {
        EntityManager em = app.emf.createEntityManager();
        em.getTransaction().begin();
        em.createNativeQuery(statement).executeUpdate();
        em.getTransaction().commit();
        em.close();
    }
}
