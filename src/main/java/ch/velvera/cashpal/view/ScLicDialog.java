/*
 * Lets the user load a license file: the chosen file is checked by the main application and, if
 * accepted, copied into the working directory before the dialog closes. setMainApp, setDialogStage
 * and setMessage must be called before the dialog is shown, because the hyperlink handler and the
 * license check use mainApp, every button closes dialogStage, and setMessage fills both the
 * message and the serial labels. The result is 0 for cancel, 1 for OK and 14 after a license was
 * loaded and copied.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * FXML Controller class
 *
 */
public class ScLicDialog implements Initializable, Idialog{

    @FXML
    private Label lblMessage;
    @FXML
    private Label lblSerial;
    @FXML
    private Hyperlink hyperlink;
    
    private Stage dialogStage;
    private int dlgResult;
    private Main mainApp;


    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }    

    @FXML
    private void handleCancelButton(ActionEvent event) {
        // Literal codes are used here instead of cpConst values: 0 for cancel, 1 for OK, 14 for a
        // loaded license.
        dlgResult = 0;
        dialogStage.close();
    }
    
    @FXML
    private void handleOkButton(ActionEvent event) {
        dlgResult = 1;
        dialogStage.close();
    }
    
    @FXML
    private void handleCopyBtn(ActionEvent event) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        // Copies the serial text that setMessage placed in the label, so the user can paste it
        // elsewhere.
        content.putString(lblSerial.getText());
        clipboard.setContent(content);
    }    
    
    @FXML
    private void handleLicButton(ActionEvent event) {
        FileChooser fc = new FileChooser();
        fc.setTitle("CashpalFX Lizenzdatei laden");
        fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Lizenzdatei", "*.lic"));
        // A null owner means the chooser is not tied to this dialog's window. A null result means
        // the user cancelled the chooser, and nothing changes.
        File f = fc.showOpenDialog(null);
        if (f != null) {
            // Try to validify selected file
            Main.logger.info("Lade Lizenzdatei: " + f.getAbsolutePath());
            // checkLicense returns "OK" on success or an error text. An error is shown in the
            // label and the dialog stays open so the user can pick another option.
            String res = mainApp.checkLicense(f);
            if (!res.equals("OK")) { // Show Error from checkLicense 
                lblMessage.setText("Fehler: " + res + ".\nBitte wählen Sie eine Option.");
            }
            else {
                // validification OK, copy file to cashpal.lic
                File dest = new File("cashpal.lic");
                try {
                    // REPLACE_EXISTING overwrites any earlier license file. The relative
                    // destination path resolves against the process working directory.
                    Files.copy(f.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex)
                {
                    Main.logger.info("Fehler beim Kopieren: " + ex.getMessage());
                    lblMessage.setText("Fehler beim Kopieren der Lizenzdatei.\nBitte wählen Sie eine Option.");
                    // Returning here keeps the dialog open with the error shown and leaves
                    // dlgResult unchanged.
                    return;
                }
                // 14 tells the caller that a license was installed, as distinct from a plain OK
                // (1).
                dlgResult = 14;
                dialogStage.close();
            }
        }
    }
    
    @Override
    public int getDlgResult() {
        return dlgResult;
    }
    
    @Override
    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }    
    
   public void setMessage(String txt) {
        lblMessage.setText(txt);
        // The serial comes from the static Main.mySerial, not from mainApp, so this label does not
        // depend on setMainApp.
        lblSerial.setText(Main.mySerial);
    }

    @Override
    public void setMainApp(Main mainApp) {
        this.mainApp = mainApp;
        // The handler is attached here rather than in initialize because opening the page in a
        // browser needs mainApp's host services.
        hyperlink.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                mainApp.getHostServices().showDocument("http://www.vendor.example/app");
            }
        });
    }

}
