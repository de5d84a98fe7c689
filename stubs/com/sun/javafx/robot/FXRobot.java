package com.sun.javafx.robot;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Stand-in for the JavaFX 8 internal robot of the same name (jfxrt.jar), which OpenJFX 9+ no
 * longer has. It keeps view/PayOrder's number pad working: the key methods fire KEY_PRESSED,
 * KEY_TYPED (with the character) and KEY_RELEASED into the scene's focus owner, so a focused
 * text field handles them as keys of a real keyboard (selected text is replaced).
 * Only the key methods PayOrder calls are here; get one from {@link FXRobotFactory#createRobot(Scene)}.
 */
public class FXRobot {

    private final Scene scene;

    FXRobot(Scene scene) {
        this.scene = scene;
    }

    public void keyPress(KeyCode code) {
        fire(KeyEvent.KEY_PRESSED, KeyEvent.CHAR_UNDEFINED, text(code), code);
    }

    /**
     * @param code the key (PayOrder passes KeyCode.UNDEFINED)
     * @param keyChar the character typed, e.g. "5" or "."
     */
    public void keyType(KeyCode code, String keyChar) {
        // a KEY_TYPED event carries the character; its key code is always UNDEFINED
        fire(KeyEvent.KEY_TYPED, keyChar, "", KeyCode.UNDEFINED);
    }

    public void keyRelease(KeyCode code) {
        fire(KeyEvent.KEY_RELEASED, KeyEvent.CHAR_UNDEFINED, text(code), code);
    }

    private static String text(KeyCode code) {
        return code == KeyCode.UNDEFINED ? "" : code.getChar();
    }

    private void fire(EventType<KeyEvent> type, String character, String text, KeyCode code) {
        Node target = scene.getFocusOwner();
        if (target == null) return;
        Event.fireEvent(target, new KeyEvent(type, character, text, code, false, false, false, false));
    }
}
