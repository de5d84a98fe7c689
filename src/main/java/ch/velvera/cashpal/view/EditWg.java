/*
 * Controller of the product group edit dialog: setWg loads a WarenGruppe, or a new one, into the
 * form and a preview button, listeners keep that preview in step with the Active box and the
 * button text, and handleOkButton checks the name and button text, writes every value into the
 * group and closes with an OK result. The two colour strings stay in fields of this class until OK
 * copies them into the group and into mainApp as defaults for later dialogs. setMainApp must come
 * before setWg, because it fills the category list and setWg reads the last colours from mainApp.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.WarenGruppe;
import ch.velvera.cashpal.services.cpConst;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

/**
 * Dialog zur Pflege einer Warengruppe 
 */
public class EditWg implements Initializable, Idialog {

    @FXML
    private Label lblHeader;
    @FXML
    private Label lblId;
    @FXML
    private TextField tfBtnText;
    @FXML
    private TextField tfName;
    @FXML
    private CheckBox cbVisible;
    @FXML
    private CheckBox cbActive;
    @FXML
    private ChoiceBox cbCategory;
    
    /**
     * Colour texts placed inside rgb(...) of the preview style, so each must be the
     * comma-separated channel list that CSS rgb() accepts.
     */
    private String foreColor;
    private String backColor;
    
    @FXML
    private Button wgButton;
    
    private Stage dialogStage;
    private int dlgResult;
    private WarenGruppe myWg;
    private Main mainApp;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        cbActive.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue ov, Boolean old_val, Boolean new_val) {
                // The preview button is disabled while Active is unticked.
                wgButton.setDisable(!new_val);
            }
        });
        
        // Eingabe Button-Text nur wenn zuvor leer mit Namen vorbesetzen
        tfBtnText.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue, Boolean newPropertyValue) {
                 // Only when the field gains focus while still empty is it filled with the trimmed
                 // name; text already typed is kept.
                 if (newPropertyValue && tfBtnText.getText().isEmpty()) {
                     tfBtnText.setText(tfName.getText().trim());
                 }
            }
        });
        // live Anzeige
        tfBtnText.textProperty().addListener((observable, oldValue, newValue) -> {
            // Every change of the button text shows on the preview at once, including the setText
            // calls in setWg and handleOkButton.
            wgButton.setText(newValue);
        });        
    }

    @FXML
    private void handleCancelButton(ActionEvent event) {
        dlgResult = cpConst.DLG_CANCEL;
        dialogStage.close();
    }

    @FXML
    private void handleOkButton(ActionEvent event) {
        
        // The trimmed text is written back before the check, so "  " counts as empty and the field
        // shows exactly what gets stored.
        tfName.setText(tfName.getText().trim());
        if (tfName.getText().isEmpty()) {
            mainApp.showMsgDialog(dialogStage, "Der Name darf nicht leer sein.", cpConst.DLG_INFO);
            tfName.requestFocus();
            return;
        } else {
            myWg.setName(truncate(tfName.getText()));
        }
        
        tfBtnText.setText(tfBtnText.getText().trim());
        if (tfBtnText.getText().isEmpty()) {
            mainApp.showMsgDialog(dialogStage, "Der Button-Text darf nicht leer sein.", cpConst.DLG_INFO);
            tfBtnText.requestFocus();
            return;
        } else {
            myWg.setBtnText(truncate(tfBtnText.getText()));
        }
        
        // Flags are written after validation, so a failed check leaves the group unchanged.
        myWg.setActive(cbActive.selectedProperty().getValue()); 
        myWg.setVisible(cbVisible.selectedProperty().getValue());
        myWg.setForeColor(foreColor);
        myWg.setBackColor(backColor);
        // Kept in mainApp so the next new group, and any group without colours of its own, starts
        // with this pair.
        mainApp.lastForeColor = foreColor;
        mainApp.lastBackColor = backColor;
        
        // The type is the selected index in the list that setMainApp builds from mainApp.wgTypes,
        // so the order of that list decides which number is stored.
        myWg.setType(cbCategory.getSelectionModel().getSelectedIndex());

        dlgResult = cpConst.DLG_OK;
        dialogStage.close();
    }

    public int getDlgResult() {
        return dlgResult;
    }

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    public void setWg(WarenGruppe wg) {
        // A new group starts with both boxes ticked, the first category chosen and the last used
        // colours on the preview.
        if (wg == null) {
            this.myWg = new WarenGruppe();
            cbActive.setSelected(true);
            cbVisible.setSelected(true);
            cbCategory.getSelectionModel().select(0);
            lblHeader.setText("Neue Warengruppe anlegen");
            lblId.setText("<NEU>");
            tfName.setText("");
            tfBtnText.setText("");
            foreColor = mainApp.lastForeColor;
            backColor = mainApp.lastBackColor;
            wgButton.setStyle("-fx-background-color: white,grey,rgb("+backColor+"); -fx-text-fill: rgb("+foreColor+");");
            wgButton.setWrapText(true);
            wgButton.setAlignment(Pos.TOP_CENTER);
            wgButton.setText("<NEU>");
        } else {
            this.myWg = wg;
            cbActive.setSelected(wg.isActive());
            wgButton.setDisable(!wg.isActive());
            cbVisible.setSelected(wg.isVisible());
            cbCategory.getSelectionModel().select(wg.getType());
            lblHeader.setText("Warengruppe ändern");
            lblId.setText(String.valueOf(wg.getUid()));
            tfName.setText(wg.getName());
            tfBtnText.setText(wg.getBtnText());
            wgButton.setWrapText(true);
            wgButton.setAlignment(Pos.TOP_CENTER);
            // If either stored colour is blank, both fall back to the last used pair, so the
            // preview never mixes one stored and one default colour.
            if (wg.getForeColor().trim().isEmpty() || wg.getBackColor().trim().isEmpty()) {
                foreColor = mainApp.lastForeColor;
                backColor = mainApp.lastBackColor;
            } else {
                foreColor = wg.getForeColor();
                backColor = wg.getBackColor();
            }
            wgButton.setStyle("-fx-background-color: white,grey,rgb("+backColor+"); -fx-text-fill: rgb("+foreColor+");");
            wgButton.setText(wg.getBtnText());
        }
        tfName.requestFocus();
    }

    public WarenGruppe getWg() {
        return myWg;
    }

    public void setLabel(String txt) {
        lblHeader.setText(txt);
    }

    public void setMainApp(Main mainApp) {
        this.mainApp = mainApp;
        // Items are appended, so a second call would list each type twice.
        for (String s : mainApp.wgTypes) {
            cbCategory.getItems().add(s);
        }
        cbCategory.getSelectionModel().select(0);
    }

    @FXML
    public void btnFontColor() {
        // A null result leaves both colours and the preview unchanged; otherwise only the text
        // colour is replaced and the background is kept.
        String color = mainApp.showColorSelect(this.dialogStage, "", backColor);
        if (color != null) {
            wgButton.setStyle("-fx-background-color: white,grey,rgb("+backColor+"); -fx-text-fill: rgb("+color+");");
            foreColor = color;
        }
    }

    @FXML
    public void btnBackColor() {
        // Same as btnFontColor, but only the background colour is replaced.
        String color = mainApp.showColorSelect(this.dialogStage, foreColor, "");
        if (color != null) {
            wgButton.setStyle("-fx-background-color: white,grey,rgb("+color+"); -fx-text-fill: rgb("+foreColor+");");
            backColor = color;
        }
    }    
        
   /**
    * Scales each channel from 0..1 to 0..255 and drops the fraction, so a red of 0.5 gives 127 and
    * pure white gives "255, 255, 255".
    */
   public String getRGB(Color c){
        return String.format("%d, %d, %d", 
            (int)(c.getRed() * 255),
            (int)(c.getGreen() * 255),
            (int)(c.getBlue() * 255)
        );
    }

    // lange Eingaben zuschneiden
    public static String truncate(String value) {
        // Inputs longer than 255 chars keep their first 255.
        if (value != null && value.length() > 255) {
            value = value.substring(0, 255);
        }
        return value;
    }
    
}
