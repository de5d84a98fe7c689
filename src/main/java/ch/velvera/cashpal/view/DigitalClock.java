/*
 * Label that shows the current date and time and updates itself each second. A Timeline started in
 * the constructor drives the updates.
 */
package ch.velvera.cashpal.view;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.control.Label;
import javafx.util.Duration;

/**
 * Custom control based on a Label to display a digital clock.
 */

public class DigitalClock extends Label {

  private static DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
  private static DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");

  public DigitalClock() {
    bindToTime();
  }

  private void bindToTime() {
    // The frame at zero seconds sets the text. The empty frame at one second fixes the cycle
    // length at one second, so the text refreshes at the start of each cycle.
    Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(0), event -> setText(LocalDateTime.now().format(DATE_TIME_FORMATTER)), new KeyValue[0]), new KeyFrame(Duration.seconds(1), new KeyValue[0]));
    // With INDEFINITE cycles the clock keeps running, and no shown code stops it.
    timeline.setCycleCount(Animation.INDEFINITE);
    timeline.play();
  }
}
