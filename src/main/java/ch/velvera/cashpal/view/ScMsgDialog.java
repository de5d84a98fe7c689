/*
 * Shows a message with a single OK button that stores DLG_OK and closes the stage passed to
 * setDialogStage, which must be set before the button is pressed. setMessage fills the label and
 * beeps through the AWT toolkit only when the type is DLG_WARN.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.services.cpConst;

import java.awt.Toolkit;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.stage.Stage;

/**
 * FXML Controller class
 *
 */
public class ScMsgDialog implements Initializable, Idialog {

    @FXML
    private Label lblMessage;

    private Stage dialogStage;
    private int dlgResult;
    private int msgType = 0;
    private Main mainApp;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @FXML
    private void handleOkButton(ActionEvent event) {
        // This is the only place dlgResult is set. If the window is closed without pressing OK, no
        // handler runs and the field keeps its default of 0.
        dlgResult = cpConst.DLG_OK;
        dialogStage.close();
    }

    @Override
    public int getDlgResult() {
        return dlgResult;
    }

    @Override
    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    public void setMessage(String txt, int type) {
        lblMessage.setText(txt);
        // Beep on error messages
        if (type == cpConst.DLG_WARN) {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    public Main getMainApp() {
        return mainApp;
    }

    @Override
    public void setMainApp(Main mainApp) {
        this.mainApp = mainApp;
    }
}
