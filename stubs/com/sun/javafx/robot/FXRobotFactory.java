package com.sun.javafx.robot;

import javafx.scene.Scene;

/**
 * Stand-in for the JavaFX 8 internal class of the same name (jfxrt.jar), which OpenJFX 9+ no
 * longer has. It keeps view/PayOrder's number pad working: that pad types its button text into
 * the focused field through an {@link FXRobot}.
 */
public class FXRobotFactory {

    /**
     * @param scene the scene whose focus owner receives the key events
     * @return a robot for that scene
     */
    public static FXRobot createRobot(Scene scene) {
        return new FXRobot(scene);
    }
}
