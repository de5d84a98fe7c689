package ch.velvera.cashpal.vk;

import java.util.Locale;

import org.comtel2000.keyboard.control.KeyBoardBuilder;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * The Virtual Keyboard: a popup on top of the on-screen keyboard library (org.comtel2000
 * fx-onscreen-keyboard). The library's KeyboardPane holds the layouts and types each key into the
 * focus owner of the window the popup belongs to.
 * <p>
 * {@link #setVisible(TextInputControl)} shows it for a field, at the bottom of the field's window.
 * The node property "vkType" of the field selects the layout: "numeric" the number block,
 * "text" (also absent, "null" or any other value) the letters, "none" never shows the keyboard.
 * It hides when the field loses the focus or its window hides, and shows nothing while disabled.
 */
public class KeyBoardPopup extends org.comtel2000.keyboard.control.KeyBoardPopup {

    private boolean enabled = true;

    /**
     * The field the keyboard was last shown for, and its window. Their listeners stay until another
     * field takes over, so a caller that calls setVisible while the field loses the focus still
     * sees the keyboard hide.
     */
    private TextInputControl field;
    private Window fieldWindow;

    /**
     * Fires on every focus change of the current field and hides only on loss. Gaining focus
     * leaves the keyboard as it is.
     */
    private final ChangeListener<Boolean> focusListener = (obs, oldValue, newValue) -> {
        if (!newValue) hide();
    };
    private final EventHandler<WindowEvent> windowHiddenHandler = e -> hide();

    /**
     * A German (QWERTZ) keyboard of the default layer.
     */
    public KeyBoardPopup() {
        this(Locale.GERMAN, DefaultLayer.DEFAULT);
    }

    /**
     * @param locale the language of the letter layouts (the library has "de", "ru", else English)
     * @param layer the layout set: DEFAULT, or NUMBLOCK (letters with a number block at the side)
     */
    public KeyBoardPopup(Locale locale, DefaultLayer layer) {
        // The layer is mapped to the library's enum by name. Each constant of DefaultLayer needs a
        // library constant of the same name, or valueOf throws IllegalArgumentException.
        super(KeyBoardBuilder.create().initLocale(locale)
                .layer(org.comtel2000.keyboard.control.DefaultLayer.valueOf(layer.name())).build());
        // the close key of the layouts hides the keyboard
        setOnKeyboardCloseButton(e -> hide());
    }

    /**
     * @param enabled false hides the keyboard and makes {@link #setVisible(TextInputControl)} do nothing
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Disabling hides a keyboard that is already showing. Enabling shows nothing until the
        // next setVisible.
        if (!enabled) hide();
    }

    /**
     * Shows the keyboard for the field, centred at the bottom of the field's window, with the layout
     * its "vkType" property asks for. Afterwards getScene(), getWidth() and getHeight() give the
     * keyboard's size, so the caller may move it with setX/setY.
     * @param field the text field or text area the keys go to (it should have the focus)
     */
    public void setVisible(TextInputControl field) {
        // A field without a scene or a showing window has nowhere to put the keyboard.
        if (!enabled || field == null || field.getScene() == null) return;
        Scene scene = field.getScene();
        Window window = scene.getWindow();
        if (window == null || !window.isShowing()) return;

        Object vkType = field.getProperties().get(VK_TYPE);
        // Lowercased with the English locale, so "NUMERIC" matches under any default locale,
        // including Turkish with its dotless i.
        String type = vkType == null ? VK_TYPE_TEXT : vkType.toString().toLowerCase(Locale.ENGLISH);
        if ("none".equals(type)) {
            hide();
            return;
        }
        getKeyBoard().setKeyboardType(VK_TYPE_NUMERIC.equals(type)
                ? org.comtel2000.keyboard.control.KeyboardType.NUMERIC
                : org.comtel2000.keyboard.control.KeyboardType.TEXT);

        // A keyboard showing for another window is hidden first, so the show below attaches it to
        // the field's window.
        if (isShowing() && getOwnerWindow() != window) hide();
        // Listeners are swapped only when the field changes. Adding them again for the same field
        // would register them twice.
        if (this.field != field) {
            detach();
            this.field = field;
            this.fieldWindow = window;
            field.focusedProperty().addListener(focusListener);
            window.addEventHandler(WindowEvent.WINDOW_HIDDEN, windowHiddenHandler);
        }
        getKeyBoard().setOpacity(1.0);  // the library's fade-out may have left it transparent
        // Shown before positioning, since getWidth and getHeight are known only once it shows.
        if (!isShowing()) show(window);
        // Centred horizontally, e.g. a scene 1024 wide and a keyboard 800 wide put it 112 to the
        // right of the scene's left edge.
        setX(window.getX() + scene.getX() + (scene.getWidth() - getWidth()) / 2);
        // The bottom edge lines up with the scene's bottom edge.
        setY(window.getY() + scene.getY() + scene.getHeight() - getHeight());
    }

    /**
     * A double click on a text field or text area of the stage shows the keyboard for it.
     */
    @Override
    public void addDoubleClickEventFilter(Stage stage) {
        stage.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            // By the second click, the first click has already given the clicked field the focus,
            // so the focus owner is that field.
            if (e.getClickCount() == 2 && stage.getScene() != null) {
                Node node = stage.getScene().getFocusOwner();
                if (node instanceof TextInputControl) setVisible((TextInputControl) node);
            }
        });
    }

    /** Removes the listeners from the field and window the keyboard was last shown for. */
    private void detach() {
        if (field != null) field.focusedProperty().removeListener(focusListener);
        if (fieldWindow != null) fieldWindow.removeEventHandler(WindowEvent.WINDOW_HIDDEN, windowHiddenHandler);
        // Cleared so the next setVisible, even for the same field, registers its listeners again.
        field = null;
        fieldWindow = null;
    }
}
