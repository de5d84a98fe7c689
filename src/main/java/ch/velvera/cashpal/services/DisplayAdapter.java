/*
 * Drives a serial text display through a jSerialComm port. open picks the COM name out of a
 * descriptive port name, opens the port at 9600 baud and sends an initial control sequence; after
 * that the write, toUpper and toLower methods send CP850 text, mostly padded or cut to 20
 * characters, preceded by positioning bytes. The active flag gates output, and any IOException
 * clears it, so output silently stops until open succeeds again. A JavaFX Timeline armed by
 * showBye shows the idle message after a timeout, and each write, toUpper and toLower method stops
 * it so newer output is not replaced.
 */
package ch.velvera.cashpal.services;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.util.Duration;

public class DisplayAdapter {

    /**
     * False until open or setActive(true) sets it, and cleared by close, setActive(false) or any
     * failed write.
     */
    private Boolean active = false;
    private SerialPort myPort;
    private OutputStream os;
    /**
     * Holds the last clock sequence built by setTime; showTime appends to it and sends the whole
     * buffer.
     */
    ByteArrayOutputStream dispData = new ByteArrayOutputStream();
    /**
     * Always two decimals with grouping, using the default locale's symbols; e.g. 1234.5 gives
     * "1,234.50" with English symbols.
     */
    private DecimalFormat df = new DecimalFormat("###,##0.00");
    private String idleUpper;
    private String idleLower;
    private String byeUpper;
    private String byeLower;
    /**
     * Starts as an empty Timeline, so the stop calls in the output methods have an object to act
     * on before setByeMsg replaces it.
     */
    private Timeline idleTimeline = new Timeline();

    public DisplayAdapter() {
    }

    /**
     * Returns descriptive names, the form in which open looks for "(COMn)".
     */
    public List<String> list() {
        List<String> sl = new ArrayList<>();
        SerialPort pList[] = SerialPort.getCommPorts();
        for (SerialPort p : pList) {
            sl.add(p.getDescriptivePortName());
        }
        return sl;
    }

    public Boolean getActive() {
        return active;
    }

    /**
     * True only sets the flag and opens nothing; false also closes the current port but keeps the
     * reference.
     */
    public void setActive(Boolean active) {
        if (active) {
            this.active = true;
        } else {
            if (myPort != null) {
                myPort.closePort();
            }
            this.active = false;
        }
    }

    public void close() {
        active = false;
        if (myPort != null) {
            myPort.closePort();
        }
    }

    /**
     * Any previously opened port is closed first, so an open that fails leaves the adapter
     * inactive instead of still writing to the old port.
     */
    public void open(String port) {

        setActive(false);

        // the port name is taken from the descriptive name, e.g. "... (COM3)"
        String prt = "";
        Matcher m = Pattern.compile("\\((COM\\d+)\\)").matcher(port);
        if (m.find()) {
            prt = m.group(1);
        } else {
            // A name without a "(COMn)" part ends here, inactive from the call above.
            return;
        }

        try {
            myPort = SerialPort.getCommPort(prt);
            // 9600 baud, 8 data bits, one stop bit and no parity, in jSerialComm's constants.
            myPort.setComPortParameters(9600, 8, 1, 0);
            myPort.openPort();
            os = myPort.getOutputStream();

            // active is set before the display is initialised, so a failed initialisation leaves the
            // adapter inactive.
            active = true;
            initDisp();
        } catch (Exception ex) {
            active = false;
        }
    }

    /**
     * Sends the text with no padding or positioning; characters CP850 cannot map become the
     * charset's replacement byte.
     */
    public void write(String text) {
        idleTimeline.stop();
        if (!active) {
            return;
        }

        try {
            os.write(text.getBytes("CP850"));
        } catch (IOException ex) {
            active = false;
        }
    }

    /**
     * The text is followed by 0xA then 0xD, line feed before carriage return.
     */
    public void writeCR(String text) {
        idleTimeline.stop();
        if (!active) {
            return;
        }

        try {
            os.write(text.getBytes("CP850"));
            os.write(0xA);
            os.write(0xD);
        } catch (IOException ex) {
            active = false;
        }
    }

    /**
     * Checks neither active nor the idle timer; a write failure clears active.
     */
    public void initDisp() {
        try {
            os.write(0xC);
            os.write(0x1F);
            os.write(0x03);
            os.write(0x1F);
            os.write(0x43);
            os.write(0x00);
        } catch (IOException ex) {
            active = false;
        }
    }

    public void toUpper(String text) {
        idleTimeline.stop();
        if (!active) {
            return;
        }

        // Left-aligned and padded or cut to exactly 20 characters; e.g. "Total" becomes "Total"
        // plus 15 spaces.
        String txt20 = String.format("%1$-20.20s", text);

        try {
            os.write(0xB);
            os.write(txt20.getBytes("CP850"));
        } catch (IOException ex) {
            active = false;
        }
    }

    public void toUpper(String text, Double amount) {
        idleTimeline.stop();
        if (!active) {
            return;
        }

        text = text.trim();
        String amt = df.format(amount);
        // x is the room left for text after the amount and one space. E.g. 4.5 gives "4.50" and x
        // = 15; "Coffee" is padded by the loop until text plus amount reach 19, so 15 characters,
        // and " 4.50" makes 20. An 18-character text is cut to 13 characters plus "..", again 15.
        int x = (20 - amt.length()) - 1;
        if (text.length() > x) {
            text = text.substring(0, x - 2);
            text = text + "..";
        } else {
            for (int y = text.length() + amt.length(); y < 19; y++) {
                text = text + " ";
            }
        }

        String txt20 = text + " " + amt;

        try {
            os.write(0xB);
            os.write(txt20.getBytes("CP850"));
        } catch (IOException ex) {
            active = false;
        }
    }


    /**
     * Same layout with the currency and a space put before the amount; "CHF" and 4.5 give "CHF
     * 4.50", leaving x = 11 characters for text.
     */
    public void toUpper(String text, String curr, Double amount) {
        idleTimeline.stop();
        if (!active) {
            return;
        }

        text = text.trim();
        String amt = df.format(amount);
        amt = curr + " " + amt;
        int x = (20 - amt.length()) - 1;
        if (text.length() > x) {
            text = text.substring(0, x - 2);
            text = text + "..";
        } else {
            for (int y = text.length() + amt.length(); y < 19; y++) {
                text = text + " ";
            }
        }

        String txt20 = text + " " + amt;

        try {
            os.write(0xB);
            os.write(txt20.getBytes("CP850"));
        } catch (IOException ex) {
            active = false;
        }
    }


    public void toUpperR(String text) {
        idleTimeline.stop();
        if (!active) {
            return;
        }

        // Right-aligned: padded on the left to 20, and longer text keeps only its first 20
        // characters.
        String txt20 = String.format("%1$20.20s", text);

        try {
            os.write(0xB);
            os.write(txt20.getBytes("CP850"));
        } catch (IOException ex) {
            active = false;
        }
    }

    public void toUpperC(String text) {
        idleTimeline.stop();
        if (!active) {
            return;
        }

        text = text.trim();
        int x = text.length();
        // Half the free width goes before the text and the format fills the rest after it; "HELLO"
        // gets 7 spaces before and 8 after. Text over 20 characters gives a negative count, adds
        // nothing and is cut to its first 20.
        int spcs = (20 - x) / 2;
        for (int i = 0; i < spcs; i++) {
            text = " " + text;
        }
        String txt20 = String.format("%1$-20.20s", text);

        try {
            os.write(0xB);
            os.write(txt20.getBytes("CP850"));
        } catch (IOException ex) {
            active = false;
        }
    }

    /**
     * The buffer is not rebuilt here: two bytes are appended to what setTime left and everything
     * is sent, so each further call also resends the earlier appended bytes; before any setTime
     * only these two bytes go out.
     */
    public void showTime() {
        if (!active) {
            return;
        }

        try {
            dispData.write(0x1F);
            dispData.write(0x55);

            os.write(dispData.toByteArray());
        } catch (IOException ex) {
            active = false;
        }
    }

    public void setTime() {
        if (!active) {
            return;
        }

        try {
            // Hour (0 to 23) and minute are written as single raw byte values, not digits; 14:05
            // sends 14 and 5. The buffer is replaced first so showTime builds on this sequence.
            Calendar rightNow = Calendar.getInstance();
            dispData = new ByteArrayOutputStream();
            dispData.write(0x1F);
            dispData.write(0x54);
            dispData.write(rightNow.get(Calendar.HOUR_OF_DAY));
            dispData.write(rightNow.get(Calendar.MINUTE));

            os.write(dispData.toByteArray());
        } catch (IOException ex) {
            active = false;
        }
    }

    public void toLower(String text) {
        idleTimeline.stop();
        if (!active) {
            return;
        }
        // Every toLower variant sends the same four-byte prefix where the toUpper variants send
        // 0xB, and lays out the text like the toUpper method with the same arguments.
        String txt20 = String.format("%1$-20.20s", text);

        try {
            os.write(0x1F);
            os.write(0x24);
            os.write(1);
            os.write(0x2);
            os.write(txt20.getBytes("CP850"));
        } catch (IOException ex) {
            active = false;
        }
    }

    public void toLowerR(String text) {
        idleTimeline.stop();
        if (!active) {
            return;
        }

        // Right-aligned to 20 like toUpperR.
        String txt20 = String.format("%1$20.20s", text);

        try {
            os.write(0x1F);
            os.write(0x24);
            os.write(1);
            os.write(0x2);
            os.write(txt20.getBytes("CP850"));
        } catch (IOException ex) {
            active = false;
        }
    }

    public void toLowerC(String text) {
        idleTimeline.stop();
        if (!active) {
            return;
        }
        text = text.trim();
        int x = text.length();
        // Centred as in toUpperC.
        int spcs = (20 - x) / 2;
        for (int i = 0; i < spcs; i++) {
            text = " " + text;
        }
        String txt20 = String.format("%1$-20.20s", text);

        try {
            os.write(0x1F);
            os.write(0x24);
            os.write(1);
            os.write(0x2);
            os.write(txt20.getBytes("CP850"));
        } catch (IOException ex) {
            active = false;
        }
    }

    public void toLower(String text, Double amount) {
        idleTimeline.stop();
        if (!active) {
            return;
        }

        text = text.trim();
        String amt = df.format(amount);
        // Same text and amount layout and truncation as toUpper(String, Double).
        int x = (20 - amt.length()) - 1;
        if (text.length() > x) {
            text = text.substring(0, x - 2);
            text = text + "..";
        } else {
            for (int y = text.length() + amt.length(); y < 19; y++) {
                text = text + " ";
            }
        }

        String txt20 = text + " " + amt;

        try {
            os.write(0x1F);
            os.write(0x24);
            os.write(1);
            os.write(0x2);
            os.write(txt20.getBytes("CP850"));
        } catch (IOException ex) {
            active = false;
        }
    }

    public void toLower(String text, String curr, Double amount) {
        idleTimeline.stop();
        if (!active) {
            return;
        }

        text = text.trim();
        String amt = df.format(amount);
        // Same layout as toUpper(String, String, Double).
        amt = curr + " " + amt;
        int x = (20 - amt.length()) - 1;
        if (text.length() > x) {
            text = text.substring(0, x - 2);
            text = text + "..";
        } else {
            for (int y = text.length() + amt.length(); y < 19; y++) {
                text = text + " ";
            }
        }

        String txt20 = text + " " + amt;

        try {
            os.write(0x1F);
            os.write(0x24);
            os.write(1);
            os.write(0x2);
            os.write(txt20.getBytes("CP850"));
        } catch (IOException ex) {
            active = false;
        }
    }

    /**
     * Only stored; nothing is shown until showIdle runs, directly or from the bye timer.
     */
    public void setIdleMsg(String upper, String lower) {
        idleUpper = upper;
        idleLower = lower;
    }

    /**
     * timeout is in seconds, and each call replaces the timer with a new one that fires once.
     */
    public void setByeMsg(String upper, String lower, int timeout) {
        byeUpper = upper;
        byeLower = lower;
        // after the bye message has been shown for the timeout, fall back to the idle message
        idleTimeline = new Timeline(new KeyFrame(Duration.seconds(timeout), new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Runs on the JavaFX application thread, so these serial writes happen there.
                showIdle();
            }
        }, new KeyValue[0]));
        idleTimeline.setCycleCount(1);
    }

    /**
     * Stopping first means a direct call also cancels a pending fallback from showBye.
     */
    public void showIdle() {
        idleTimeline.stop();
        toUpperC(idleUpper);
        toLowerC(idleLower);
    }

    public void showBye() {
        toUpperC(byeUpper);
        toLowerC(byeLower);
        // The timer must start after the two writes, because toUpperC and toLowerC stop it.
        idleTimeline.playFromStart();
    }
}
