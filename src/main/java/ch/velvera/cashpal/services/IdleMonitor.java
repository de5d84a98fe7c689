package ch.velvera.cashpal.services;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Runs an action once when no registered event arrived for the given time. Events restart the
 * countdown only while monitoring runs. A duration of 0 or less means the monitor never fires.
 */
public class IdleMonitor {

    private final Timeline idleTimeline;
    private final boolean off;

    public IdleMonitor(Duration idleTime, Runnable onIdle, boolean startNow) {
        // A null, zero or negative time switches the monitor off, and then startMonitoring never
        // plays the timeline.
        off = idleTime == null || idleTime.lessThanOrEqualTo(Duration.ZERO);
        // The KeyFrame still needs a positive time when off. The timeline is never started then.
        idleTimeline = new Timeline(new KeyFrame(off ? Duration.ONE : idleTime, e -> onIdle.run()));
        // One cycle only: after firing, the timeline stops, so events no longer restart it until
        // startMonitoring is called again.
        idleTimeline.setCycleCount(1);
        if (startNow) {
            startMonitoring();
        }
    }

    public void register(Node node, EventType<? extends Event> type) {
        node.addEventFilter(type, e -> {
            // Only a running countdown restarts. Events before startMonitoring, after
            // stopMonitoring or after firing change nothing.
            if (idleTimeline.getStatus() == Animation.Status.RUNNING) {
                idleTimeline.playFromStart();
            }
        });
    }

    public void startMonitoring() {
        if (!off) {
            idleTimeline.playFromStart();
        }
    }

    public void stopMonitoring() {
        idleTimeline.stop();
    }
}
