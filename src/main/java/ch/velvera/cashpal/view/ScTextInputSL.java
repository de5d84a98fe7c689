/*
 * Single-line version of the text-input dialog, using a text field, with the same OK and Cancel
 * results and the same 255-character cut. initialize blocks selection by collapsing any non-empty
 * selection to a caret at the end, so a typed key appends instead of replacing selected text.
 * setVkType stores the keyboard kind in the field's properties. The focus listener added in
 * setDialogStage shows and positions the virtual keyboard through mainApp, so setMainApp must be
 * called before the field gains focus.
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
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * FXML Controller class
 *
 */
public class ScTextInputSL implements Initializable, Idialog {

    @FXML
    private Label lblHeader;
    @FXML
    private TextField txtEntry;

    private Stage dialogStage;
    private int dlgResult;
    private Main mainApp;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Prevent text from being selected
        txtEntry.selectedTextProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // ignore empty selections
                if (newValue != null && !newValue.isEmpty()) {
                    // The caret moves to the end and an empty range there replaces the selection.
                    // That empty selection calls this listener again, and the check above ignores
                    // it, so the listener does not loop.
                    txtEntry.positionCaret(txtEntry.getLength());
                    int caretAt = txtEntry.getCaretPosition();
                    txtEntry.selectRange(caretAt, caretAt);
                }
            }
        });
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
            // Same truncation as the multi-line dialog: the first 255 characters are kept.
            txtEntry.setText(txtEntry.getText().substring(0, 255));
        }
        // The text is cut before the result is set, so a caller that sees DLG_OK always reads at
        // most 255 characters.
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
        // Set up Virtual Keyboard
        txtEntry.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue, Boolean newPropertyValue) {
                if (newPropertyValue) {
                    mainApp.vkPopup.setVisible(txtEntry);
                    Point2D b = mainApp.rootLayout.localToScreen(0.0, 0.0);
                    // Places the keyboard's bottom at the bottom of the root scene: with the root
                    // top at 0, a scene height of 768 and a popup height of 300, y is 468.
                    mainApp.vkPopup.setY(b.getY() + mainApp.rootLayout.getScene().getHeight() - mainApp.vkPopup.getScene().getHeight());
                    mainApp.vkPopup.setX(b.getX() + (mainApp.rootLayout.getWidth() - mainApp.vkPopup.getWidth()) / 2);
                }
            }
        });
    }

    public void setTxtEntry(String txt) {
        txtEntry.setText(txt);
        // Puts the caret at the end so that new input appends to the preset text.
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

    /**
     * 0 selects the text keyboard, and any other value, for example 1 or -1, selects the numeric
     * one. The choice is stored under the vkType key of the field's properties.
     */
    public void setVkType(int type) {
        if (type == 0) {
            txtEntry.getProperties().put("vkType", "text");
        } else {
            txtEntry.getProperties().put("vkType", "numeric");
        }
    }
}
