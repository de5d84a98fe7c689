package ch.velvera.cashpal;

import ch.velvera.cashpal.model.Artikel;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.stage.Window;

import javax.persistence.EntityManager;

import org.testfx.util.WaitForAsyncUtils;

/**
 * Steps on the master-data screens: the settings menu, fields, choices and menus of the window on
 * top, messages, the desktop's file dialog and a look into the database.
 */
abstract class MasterDataBase extends AppTest {

    /** The folder the import and export dialogs open in (importdir of a new station). */
    static final Path IMPORT = Paths.get("Data/Import");

    /** Logs this PIN on and opens the settings screen with this button of the settings menu. */
    void openSettings(String pin, String screen) {
        logon(pin);
        press("Einstellungen");
        // The last child of rootLayout is the menu just opened. The search stays inside it so that
        // a key with the same text elsewhere is not hit.
        List<Node> layers = app.rootLayout.getChildrenUnmodifiable();
        Node b = from(layers.get(layers.size() - 1))
                .lookup((Node n) -> n instanceof Labeled && screen.equals(((Labeled) n).getText())).query();
        clickOn(b);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** The node of the window that opened last that this query finds. */
    <T extends Node> T top(String query) {
        WaitForAsyncUtils.waitForFxEvents();
        List<Window> windows = Window.getWindows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (windows.get(i).getScene() != null) {
                T n = from(windows.get(i).getScene().getRoot()).lookup(query).<T>tryQuery().orElse(null);
                if (n != null) {
                    return n;
                }
            }
        }
        throw new AssertionError("nothing for " + query);
    }

    /** Clicks what shows this text in the window that opened last (a menu entry, a choice, a cell). */
    void pick(String text) {
        WaitForAsyncUtils.waitForFxEvents();
        List<Window> windows = Window.getWindows();
        // Only the newest window is searched, with no fallback to older ones as in top().
        Node n = from(windows.get(windows.size() - 1).getScene().getRoot())
                .lookup((Node l) -> l instanceof Labeled && text.equals(((Labeled) l).getText()) && l.isVisible()).query();
        clickOn(n);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Opens the context menu of this node and picks the entry. */
    void menu(Node node, String entry) {
        rightClickOn(node);
        pick(entry);
    }

    /** Replaces the text of this field as a user does: click, go to the end, erase, type. */
    void fill(String query, String text) {
        TextInputControl f = top(query);
        clickOn(f);
        // END, then erasing as many characters as the field holds, empties it from the back.
        type(KeyCode.END);
        eraseText(f.getText().length());
        write(text);
    }

    /** Opens the choice box and picks the entry. */
    void choose(String query, String entry) {
        clickOn((Node) top(query));
        pick(entry);
    }

    /** Selects the table row whose cell shows this text. */
    void row(String table, String text) {
        Node t = top(table);
        Node cell = from(t).lookup((Node c) -> c instanceof Labeled && text.equals(((Labeled) c).getText())).query();
        clickOn(cell);
    }

    @SuppressWarnings("unchecked")
    <T> List<T> rows(String table) {
        return ((TableView<T>) top(table)).getItems();
    }

    /** True when this message shows; it is then confirmed. */
    boolean message(String text) {
        // Checked once, without waiting.
        boolean shown = lookup(text).tryQuery().isPresent();
        if (shown) {
            press("OK");
        }
        return shown;
    }

    /**
     * Confirms the desktop's file dialog (GTK, at the top left of the screen): picks the file in
     * this row of the list (-1: keeps the given name) and presses Save/Open.
     */
    void fileDialog(int row) {
        // The sleeps give the native dialog time to open and to close. Row n of the list is
        // clicked at y = 83 + 23 × n, e.g. row 1 at 106.
        sleep(1500);
        if (row >= 0) {
            clickOn(new Point2D(252, 83 + 23 * row));
        }
        clickOn(new Point2D(1046, 795));
        sleep(1000);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** A JPQL query's single result. */
    Object one(String jpql, Object... params) {
        EntityManager em = app.emf.createEntityManager();
        try {
            javax.persistence.Query q = em.createQuery(jpql);
            for (int i = 0; i < params.length; i++) {
                // JPQL positional parameters count from 1, so params[0] fills ?1.
                q.setParameter(i + 1, params[i]);
            }
            return q.getSingleResult();
        } finally {
            em.close();
        }
    }

    /** An active, visible article at 5.00, black on white. */
    static Artikel article(String text, int wgId, int seq) {
        Artikel a = new Artikel();
        a.setArtText(text);
        a.setArtBtnText(text);
        a.setPreis(5);
        a.setWgId(wgId);
        a.setBtnSeq(seq);
        a.setActive(true);
        a.setVisible(true);
        a.setForeColor("0,0,0");
        a.setBackColor("255,255,255");
        return a;
    }

}
