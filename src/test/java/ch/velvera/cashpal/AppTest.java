package ch.velvera.cashpal;

import ch.velvera.cashpal.model.User;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the program as its launcher does (init, then start on a new stage) in the tests'
 * working directory, in demo mode, and offers the steps a user takes. The system's file dialog
 * is driven with xdotool, since it is a native window that the robot can click but not give the
 * keyboard to.
 */
abstract class AppTest extends FxRobot {

    protected Main app;

    /**
     * Both can be set as system properties. The default directory is relative to the tests'
     * working directory.
     */
    static final Path DEVICES = Paths.get(System.getProperty("devices.dir", "../devices"));
    static final String PRT = System.getProperty("devices.prefix", "CP");

    /**
     * cashpal.cfg lines for the device stand-ins (stubs/devices.sh): kitchen (Einzelbon), buffet
     * (Sammelbon) and bill printer in slots 1-3 on ESC/P, a plain (RAW) time printer in slot 4,
     * the cash drawer and the customer display.
     */
    protected static String[] devices() {
        // Slots 1-3 use ESC/P and slot 4 does not (escp=0). Its queue ends in _RAW, which
        // clearDevices and received name.
        return new String[] {"shutdown=0", "serverip=127.0.0.1",
            "printer1=" + PRT + "_KUECHE", "printer1name=KÜCHE", "printer1type=Einzelbon", "printer1on=1", "printer1escp=1",
            "printer2=" + PRT + "_BUFFET", "printer2name=BUFFET", "printer2type=Sammelbon", "printer2on=1", "printer2escp=1",
            "printer3=" + PRT + "_RECHNUNG", "printer3name=RECHNUNG", "printer3type=Rechnung", "printer3on=1", "printer3escp=1",
            "printer4=" + PRT + "_RAW", "printer4name=BÜRO", "printer4type=Zeiterfassung", "printer4on=1", "printer4escp=0",
            "cashdrawer=" + PRT + "_DRAWER",
            "custdisplay=Kundenanzeige (" + System.getProperty("devices.com", "COM3") + ")"};
    }

    /** Empties what the printers, the drawer and the display received. */
    protected static void clearDevices() throws IOException {
        // Truncated rather than deleted, so the files exist for Files.size in received and hold
        // only output sent after this call.
        for (String q : new String[] {"KUECHE", "BUFFET", "RECHNUNG", "DRAWER", "RAW"}) {
            Files.write(DEVICES.resolve(PRT + "_" + q + ".bin"), new byte[0]);
        }
        Files.write(DEVICES.resolve("display.bin"), new byte[0]);
    }

    /**
     * What a queue ("KUECHE", "BUFFET", "RECHNUNG", "DRAWER", "RAW") or "display" received, once
     * it arrived and stopped growing (up to 15 seconds); "" when nothing came.
     */
    protected static String received(String device) throws Exception {
        Path f = DEVICES.resolve(device.equals("display") ? "display.bin" : PRT + "_" + device + ".bin");
        // Starts at -1 so the first read can never count as unchanged.
        long size = -1;
        for (int i = 0; i < 60; i++) {
            Thread.sleep(250);
            long now = Files.size(f);
            // Done when the file is not empty and has kept its size for 250 ms. After 60 tries (15
            // s) it returns whatever is there, possibly "".
            if (now > 0 && now == size) {
                break;
            }
            size = now;
        }
        // ISO-8859-1 maps each byte to one char, so printer control bytes come through one to one.
        return new String(Files.readAllBytes(f), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** A clean working directory with these cashpal.cfg lines, then the program started. */
    protected void startFresh(String... cfg) throws Exception {
        // Data is removed before the program starts, so the run begins without the data of earlier
        // tests.
        deleteAll(Paths.get("Data"));
        // Written as ISO-8859-1, so KÜCHE and BÜRO keep their umlauts as single bytes.
        Files.write(Paths.get("cashpal.cfg"), List.of(cfg), java.nio.charset.StandardCharsets.ISO_8859_1);
        startApp();
    }

    /** Starts the program and confirms the licence dialog that demo mode shows. */
    protected void startApp() throws Exception {
        // Starts the FX toolkit before any Stage is created.
        FxToolkit.registerPrimaryStage();
        app = new Main();
        // init runs on the test thread and start on the FX thread, as the launcher does.
        app.init();
        Platform.runLater(() -> {
            try {
                app.start(new Stage());
            } catch (Exception ex) {
                // This exception is raised on the FX thread and does not reach the test. A failed
                // start only shows when press("OK") finds no button.
                throw new IllegalStateException(ex);
            }
        });
        WaitForAsyncUtils.waitForFxEvents();
        press("OK");
    }

    @AfterEach
    void stopApp() throws Exception {
        // app is null when startApp failed before creating it.
        if (app != null) {
            FxToolkit.cleanupStages();
            app.myDisplay.close();
            if (app.emf.isOpen()) {
                app.emf.close();
            }
        }
    }

    /** Clicks the button with this text in the window that opened last. */
    protected void press(String text) {
        WaitForAsyncUtils.waitForFxEvents();
        List<Window> windows = Window.getWindows();
        // Newest window first, so a dialog's button wins over a button with the same text in the
        // main window.
        for (int i = windows.size() - 1; i >= 0; i--) {
            // A window without a scene is skipped.
            Node n = windows.get(i).getScene() == null ? null : from(windows.get(i).getScene().getRoot())
                    .lookup((Node b) -> b instanceof Button && text.equals(((Button) b).getText()) && b.isVisible()).tryQuery().orElse(null);
            if (n != null) {
                clickOn(n);
                WaitForAsyncUtils.waitForFxEvents();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Types a PIN on the logon screen's keypad and confirms it. */
    protected void logon(String pin) {
        for (char c : pin.toCharArray()) {
            press(String.valueOf(c));
        }
        press("OK");
    }

    /** True when the view of this node is in the main window. */
    protected boolean showing(String query) {
        WaitForAsyncUtils.waitForFxEvents();
        Node n = lookup(query).tryQuery().orElse(null);
        // A node of a dialog or of a hidden scene does not count.
        return n != null && n.getScene() == app.primaryStage.getScene() && n.getScene().getWindow().isShowing();
    }

    /** A booking user with its counter table, stored as the user settings store it. */
    protected User addUser(String name, String pin, boolean booking, boolean active) {
        // Built from the stored user-settings form, fields separated by "|".
        User u = new User("0|" + name + "|" + pin);
        u.setBooking(booking);
        u.setActive(active);
        EntityManager em = app.emf.createEntityManager();
        // The user and its counter table go in one transaction, so both are stored or neither is.
        em.getTransaction().begin();
        em.persist(u);
        em.persist(new ch.velvera.cashpal.model.Tisch("OTC:" + u.getId(), "Direktverkauf", 0));
        em.getTransaction().commit();
        em.close();
        app.userData.put(u.getId(), u);
        return u;
    }

    /** Stores these objects as they are. */
    protected void persist(Object... objects) {
        EntityManager em = app.emf.createEntityManager();
        em.getTransaction().begin();
        for (Object o : objects) {
            em.persist(o);
        }
        em.getTransaction().commit();
        em.close();
    }

    /** The result of a JPQL query. */
    @SuppressWarnings("unchecked")
    protected <T> List<T> all(String jpql) {
        EntityManager em = app.emf.createEntityManager();
        try {
            // The list is read before the EntityManager closes in finally.
            return em.createQuery(jpql).getResultList();
        } finally {
            em.close();
        }
    }

    /** Answers the open dialog with this title with the file's full path, typed as a location. */
    protected void chooseFile(String title, Path file) throws Exception {
        // Ctrl+L opens the location entry of the file dialog.
        answerFileDialog(title, "ctrl+l", file);
    }

    /** Answers the save dialog with this title with the file's full path, typed as its name. */
    protected void saveFile(String title, Path file) throws Exception {
        answerFileDialog(title, "ctrl+a", file);
    }

    private void answerFileDialog(String title, String key, Path file) throws Exception {
        // --sync waits until the dialog appears. xdotool fails the test after 20 seconds.
        xdotool("search", "--sync", "--onlyvisible", "--name", title, "windowfocus", "--sync");
        // typed twice: keys that come while the dialog is still filling its lists get lost
        for (int i = 0; i < 2; i++) {
            Thread.sleep(1000);
            xdotool("key", key);
            // Selects what the entry holds, so the typed path replaces it.
            xdotool("key", "ctrl+a");
            xdotool("type", "--delay", "20", file.toAbsolutePath().toString());
        }
        // Return (into the dialog only) until it closes: the first may only close the completion
        for (int i = 0; i < 30 && xdotool("search", "--onlyvisible", "--name", title) == 0; i++) {
            // Return is sent every fifth pass (1.5 s). The loop stops when search no longer finds
            // the window, or after 30 passes of 300 ms (9 s).
            if (i % 5 == 0) {
                xdotool("search", "--onlyvisible", "--name", title, "windowfocus", "key", "Return");
            }
            Thread.sleep(300);
        }
        WaitForAsyncUtils.waitForFxEvents();
    }

    private static int xdotool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "xdotool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // Output is discarded, since search prints window ids. Errors go to the test's console.
        Process p = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // A hung xdotool is killed and fails the test.
        if (!p.waitFor(20, TimeUnit.SECONDS)) {
            p.destroy();
            throw new AssertionError("no file dialog: " + String.join(" ", args));
        }
        return p.exitValue();
    }

    static void deleteAll(Path p) throws IOException {
        if (Files.exists(p)) {
            try (Stream<Path> s = Files.walk(p)) {
                // Reverse order deletes files before their directories. File::delete ignores
                // failures.
                s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
