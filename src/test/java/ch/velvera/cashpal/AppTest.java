package ch.velvera.cashpal;

import ch.velvera.cashpal.model.User;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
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
 * working directory, in demo mode, and offers the steps a user takes.
 */
abstract class AppTest extends FxRobot {

    protected Main app;

    /** A clean working directory with these cashpal.cfg lines, then the program started. */
    protected void startFresh(String... cfg) throws Exception {
        deleteAll(Paths.get("Data"));
        Files.write(Paths.get("cashpal.cfg"), List.of(cfg));
        startApp();
    }

    /** Starts the program and confirms the licence dialog that demo mode shows. */
    protected void startApp() throws Exception {
        FxToolkit.registerPrimaryStage();
        app = new Main();
        app.init();
        Platform.runLater(() -> {
            try {
                app.start(new Stage());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        WaitForAsyncUtils.waitForFxEvents();
        press("OK");
    }

    @AfterEach
    void stopApp() throws Exception {
        if (app != null) {
            FxToolkit.cleanupStages();
            if (app.emf.isOpen()) {
                app.emf.close();
            }
        }
    }

    /** Clicks the button with this text in the window that opened last. */
    protected void press(String text) {
        WaitForAsyncUtils.waitForFxEvents();
        List<Window> windows = Window.getWindows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            Node n = windows.get(i).getScene() == null ? null : from(windows.get(i).getScene().getRoot())
                    .lookup((Node b) -> b instanceof Button && text.equals(((Button) b).getText()) && b.isVisible()).query();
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
        return n != null && n.getScene() == app.primaryStage.getScene() && n.getScene().getWindow().isShowing();
    }

    /** A booking user with its counter table, stored as the user settings store it. */
    protected User addUser(String name, String pin, boolean booking, boolean active) {
        User u = new User("0|" + name + "|" + pin);
        u.setBooking(booking);
        u.setActive(active);
        EntityManager em = app.emf.createEntityManager();
        em.getTransaction().begin();
        em.persist(u);
        em.persist(new ch.velvera.cashpal.model.Tisch("OTC:" + u.getId(), "Direktverkauf", 0));
        em.getTransaction().commit();
        em.close();
        app.userData.put(u.getId(), u);
        return u;
    }

    static void deleteAll(Path p) throws IOException {
        if (Files.exists(p)) {
            try (Stream<Path> s = Files.walk(p)) {
                s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
