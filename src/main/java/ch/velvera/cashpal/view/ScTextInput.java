/*
 * Collects multi-line free text, where OK stores DLG_OK and Cancel stores DLG_CANCEL, and both
 * close the stage. The caller sets the header, the initial text, the main app and the stage, then
 * reads getTxtEntry after the dialog closes. The text is readable even after cancel, so only
 * getDlgResult tells the two cases apart. setMainApp must be called before the area gains focus,
 * because the focus listener uses mainApp's keyboard popup and root layout.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.services.cpConst;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

/**
 * FXML Controller class
 *
 */
public class ScTextInput implements Initializable, Idialog {
    
    @FXML
    private Label lblHeader;
    @FXML
    private TextArea txtEntry;
    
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
        // Limit max chars for customText
        if (txtEntry.getText().length() > 255) {
            // Keeps only the first 255 characters, so 300 typed characters become 255 before the
            // caller reads them.
            txtEntry.setText(txtEntry.getText().substring(0, 255));
        }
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
        // Show Virtual Keyboard when the entry gets focus
        txtEntry.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue, Boolean newPropertyValue) {
                if (newPropertyValue) {
                    mainApp.vkPopup.setVisible(txtEntry);
                    // Runs only when focus is gained. The popup's bottom is aligned with the
                    // bottom of the root scene, and it is centred horizontally: with the root at
                    // screen x 100, width 1024 and a popup width of 800, x becomes 100 + 112 =
                    // 212.
                    Point2D b = mainApp.rootLayout.localToScreen(0.0, 0.0);
                    mainApp.vkPopup.setY(b.getY() + mainApp.rootLayout.getScene().getHeight() - mainApp.vkPopup.getScene().getHeight());
                    mainApp.vkPopup.setX(b.getX() + (mainApp.rootLayout.getWidth() - mainApp.vkPopup.getWidth()) / 2);
                }
            }
        });
    }

    public void setTxtEntry(String txt) {
        txtEntry.setText(txt);
        // Puts the caret at the end so that typing appends to the preset text.
        txtEntry.positionCaret(txtEntry.getLength());
    }
    
    public String getTxtEntry() {
        return txtEntry.getText();
    }
    
    public void setLabel(String txt) {
        lblHeader.setText(txt);
    }

    @Override
    public void setMainApp(Main mainApp) {
        this.mainApp = mainApp;
    }
}
