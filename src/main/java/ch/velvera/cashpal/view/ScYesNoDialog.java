/*
 * Asks a yes/no question: setMessage shows the text, OK stores DLG_OK and Cancel stores
 * DLG_CANCEL, and each closes the stage given to setDialogStage, which must be set before a button
 * is pressed. The caller reads getDlgResult after the stage closes.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.services.cpConst;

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
public class ScYesNoDialog implements Initializable, Idialog {

    @FXML
    private Label lblMessage;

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
        dlgResult = cpConst.DLG_CANCEL;
        dialogStage.close();
    }
    
    @FXML
    private void handleOkButton(ActionEvent event) {
        dlgResult = cpConst.DLG_OK;
        dialogStage.close();
    }
    
    
    @Override
    public int getDlgResult() {
        // If the window was closed without a button press, no handler ran and this returns the
        // field's default of 0.
        return dlgResult;
    }
    
    @Override
    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }    
    
    public void setMessage(String txt) {
        lblMessage.setText(txt);
    }

    public void setMainApp(Main mainApp) {
        this.mainApp = mainApp;
    }

}
