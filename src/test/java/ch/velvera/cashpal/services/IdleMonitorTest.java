/*
 * Checks that IdleMonitor never runs its action when its duration is zero, or when it is stopped
 * right after construction. The helper builds the monitor on the JavaFX thread with a counter as
 * the action, waits 1.5 seconds on the test thread, then returns the counter for the test to read.
 */
package ch.velvera.cashpal.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.util.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

/**
 * The idle log-off: 0 seconds means off, and a stopped monitor stays quiet.
 */
class IdleMonitorTest {

    @BeforeAll
    static void toolkit() throws Exception {
        // Starts the JavaFX toolkit so Platform.runLater has an application thread to run on.
        FxToolkit.registerPrimaryStage();
    }

    private AtomicInteger run(Duration d, boolean stopAfterStart) throws Exception {
        AtomicInteger fired = new AtomicInteger();
        Platform.runLater(() -> {
            IdleMonitor m = new IdleMonitor(d, fired::incrementAndGet, true);
            if (stopAfterStart) {
                m.stopMonitoring();
            }
        });
        // 1500 ms is five times the 300 ms duration, so a monitor that fires would have fired by
        // then.
        Thread.sleep(1500);
        return fired;
    }

    @Test
    void zeroSecondsNeverFires() throws Exception {
        assertEquals(0, run(Duration.ZERO, false).get());
    }

    @Test
    void stoppedMonitorDoesNotFire() throws Exception {
        assertEquals(0, run(Duration.millis(300), true).get());
    }
}
