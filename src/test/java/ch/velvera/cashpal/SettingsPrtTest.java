package ch.velvera.cashpal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.velvera.cashpal.services.PrintEngineRAW;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javafx.scene.control.Button;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * The printer slots: stored, the engines rebuilt on the stand-in queues, the test page on ESC/P
 * and on RAW (the shipped PDF), the logo sent to an ESC/P printer.
 */
class SettingsPrtTest extends SettingsAppTest {

    /** Clicks the button with this text in printer row n. */
    private void pressInRow(String text, int n) {
        clickOn(lookup((Button b) -> text.equals(b.getText()) && b.getMinHeight() == n).queryAs(Button.class));
    }

    @Test
    void printerSlotsAreStoredAndTheEnginesRebuilt() throws Exception {
        startFresh(station());
        addArticle("Kaffee");
        openSettings("1234");
        press("Drucker");
        type("#tfPrinter2", "BAR");
        choose("#cbPrType2", "Einzelbon");
        clickOn("#cbEscPos3");
        clickOn("#cbPrActive4");
        assertTrue(lookup("#hbPrinter4").query().isDisabled());
        press("Speichern");

        Properties cfg = cfg();
        assertEquals("BAR", cfg.getProperty("printer2name"));
        assertEquals("Einzelbon", cfg.getProperty("printer2type"));
        assertEquals("0", cfg.getProperty("printer3escp"));
        assertEquals("0", cfg.getProperty("printer4on"));
        assertEquals("BAR", app.myPrinters[2].getName());
        assertEquals("Einzelbon", app.myPrinters[2].getFormat());
        assertTrue(app.myPrinters[3] instanceof PrintEngineRAW);
        assertFalse(app.myPrinters[4].isActive());

        // the interim bill goes to slot 3, now as plain text
        press("Schliessen");
        clearDevices();
        press("Kaffee");
        press("Zwischenrechnung");
        String bill = received("RECHNUNG");
        assertTrue(bill.contains("Kaffee"), bill);
        assertFalse(bill.contains("\u001b"), bill);
    }

    @Test
    void testPagesAndTheLogoReachTheirQueues() throws Exception {
        startFresh(station());
        Path pdf = Paths.get("Data/Img/testpage.pdf");
        Files.copy(Paths.get("../../Data/Img/testpage.pdf"), pdf, StandardCopyOption.REPLACE_EXISTING);
        Path logo = Paths.get("Data/Img/logo.bmp");
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "bmp", logo.toFile());
        openSettings("1234");
        press("Drucker");

        clearDevices();
        pressInRow("Testseite", 1);
        assertTrue(received("KUECHE").contains("Cashpal FX Test Page"));
        pressInRow("Testseite", 4);
        assertTrue(received("RAW").startsWith("%!PS"));

        clearDevices();
        pressInRow("Logo", 1);
        chooseFile("Logo-Datei", logo);
        assertTrue(received("KUECHE").contains("\u001cq\u0001"));

        Files.delete(pdf);
        pressInRow("Testseite", 4);
        assertEquals("Drucker DUMMY (" + PRT + "_RAW) ist Offline!", message());
        press("OK");
    }
}
