package ch.velvera.cashpal.vk;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

/**
 * Supports repetitive activation repeating on long presses
 */
class RepeatableKeyButton extends KeyButton {

    /**
     * Interval in milliseconds between repeats once the initial delay has passed.
     */
    private final long REPEAT_DELAY = 40l;

    RepeatableKeyButton() {
        super();
        getStyleClass().add("repeatable-button");
    }
    
    @Override
    protected void initEventListener(final long delay) {

        /**
         * A time line to support repetitive function on long key press
         */
        buttonDelay = new Timeline(new KeyFrame(Duration.millis(delay), event -> {
            fireShortPressed();
            // Restarting REPEAT_DELAY before the end makes the next fire come 40 ms later. With
            // delay 500 it fires at 500, 540 and 580 ms.
            buttonDelay.playFrom(buttonDelay.getCycleDuration().subtract(Duration.millis(REPEAT_DELAY)));
        }));

        setOnDragDetected( e -> { 
            // dragging stops the repetition
            buttonDelay.stop();
            e.consume();
        });
        
        setOnMousePressed( e -> {

            if ( e.getButton().equals(MouseButton.PRIMARY) ) { // only the primary button triggers the key
                // Movable keys do not fire on press; the release fires them unless a drag stopped
                // the timeline.
                if (!isMovable()) fireShortPressed();
                buttonDelay.playFromStart();
            }            
            e.consume();
        });
        
        setOnMouseReleased( e -> {

            if (isMovable() && buttonDelay.getStatus() == Animation.Status.RUNNING) fireShortPressed(); //make sure that the key is pressed when short pressed

            buttonDelay.stop();
            setFocused(false);
            e.consume();
        });
    }
}
