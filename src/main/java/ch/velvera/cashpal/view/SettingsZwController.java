/*
 * Edits ten ZahlWeg entries held in mainApp.zwData under the keys ZA1 to ZA4 and CC1 to CC6. Each
 * entry shows as three checkboxes (active, cash, export), a text field and an export prefix field,
 * and the CC entries also have an image. setMainApp copies every entry into its controls,
 * setZwImage loads an image file into one CC slot, and handleExitBtn writes the controls back into
 * the same ZahlWeg objects before calling saveZwData. Both OK and Cancel close the dialog by
 * re-enabling timers and removing the node set through setParent from rootLayout, so setMainApp
 * and setParent must be called before either button is used.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.ZahlWeg;
import ch.velvera.cashpal.services.cpConst;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;

import javax.persistence.EntityManager;

/**
 * Controller for settings dialog
 */
public class SettingsZwController implements Initializable {
    /**
     * Set by setMainApp and read by every handler, so the dialog cannot work until setMainApp has
     * run.
     */
    private Main mainApp;  
    private EntityManager em;
    private Boolean restart;
    /**
     * Root node of this dialog inside mainApp.rootLayout; OK and Cancel remove exactly this node
     * to close the dialog.
     */
    private Parent parent;

    @FXML
    private Label lblMessage;
    @FXML 
    private CheckBox cbZa1Act;
    @FXML
    private TextField tfZa1;
    @FXML
    private CheckBox cbZa1Cash;
    @FXML
    private CheckBox cbZa1Exp;
    @FXML
    private TextField tfZa1Pre;
    @FXML 
    private CheckBox cbZa2Act;
    @FXML
    private TextField tfZa2;
    @FXML
    private CheckBox cbZa2Cash;
    @FXML
    private CheckBox cbZa2Exp;
    @FXML
    private TextField tfZa2Pre;      
    @FXML 
    private CheckBox cbZa3Act;
    @FXML
    private TextField tfZa3;
    @FXML
    private CheckBox cbZa3Cash;
    @FXML
    private CheckBox cbZa3Exp;
    @FXML
    private TextField tfZa3Pre;      
    @FXML 
    private CheckBox cbZa4Act;
    @FXML
    private TextField tfZa4;
    @FXML
    private CheckBox cbZa4Cash;
    @FXML
    private CheckBox cbZa4Exp;
    @FXML
    private TextField tfZa4Pre;      
    
    @FXML 
    private CheckBox cbCc1Act;
    @FXML
    private TextField tfCc1;
    @FXML
    private ImageView imgCc1;
    @FXML
    private CheckBox cbCc1Cash;
    @FXML
    private CheckBox cbCc1Exp;
    @FXML
    private TextField tfCc1Pre;  

    @FXML 
    private CheckBox cbCc2Act;
    @FXML
    private TextField tfCc2;
    @FXML
    private ImageView imgCc2;
    @FXML
    private CheckBox cbCc2Cash;
    @FXML
    private CheckBox cbCc2Exp;
    @FXML
    private TextField tfCc2Pre;  

    @FXML 
    private CheckBox cbCc3Act;
    @FXML
    private TextField tfCc3;
    @FXML
    private ImageView imgCc3;
    @FXML
    private CheckBox cbCc3Cash;
    @FXML
    private CheckBox cbCc3Exp;
    @FXML
    private TextField tfCc3Pre;  

    @FXML 
    private CheckBox cbCc4Act;
    @FXML
    private TextField tfCc4;
    @FXML
    private ImageView imgCc4;
    @FXML
    private CheckBox cbCc4Cash;
    @FXML
    private CheckBox cbCc4Exp;
    @FXML
    private TextField tfCc4Pre;  

    @FXML 
    private CheckBox cbCc5Act;
    @FXML
    private TextField tfCc5;
    @FXML
    private ImageView imgCc5;
    @FXML
    private CheckBox cbCc5Cash;
    @FXML
    private CheckBox cbCc5Exp;
    @FXML
    private TextField tfCc5Pre;  

    @FXML 
    private CheckBox cbCc6Act;
    @FXML
    private TextField tfCc6;
    @FXML
    private ImageView imgCc6;
    @FXML
    private CheckBox cbCc6Cash;
    @FXML
    private CheckBox cbCc6Exp;
    @FXML
    private TextField tfCc6Pre;  

    /**
     * Initializes the controller class. This method is automatically called
     * after the fxml file has been loaded.  
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }    
    
    /**
     * Is called by the main application to give a reference back to itself.
     * @param mainApp
     */
    public void setMainApp(Main mainApp) {
        // Must run after FXML injection, because it writes into the @FXML controls; each key's
        // ZahlWeg is read once and its active, text, cash, export and prefix values are copied
        // into the matching row of controls.
        this.mainApp = mainApp;
        
        // list settings
        ZahlWeg zw = mainApp.zwData.get("ZA1");
        cbZa1Act.setSelected(zw.getActive());
        tfZa1.setText(zw.getText());
        cbZa1Cash.setSelected(zw.getCash());        
        cbZa1Exp.setSelected(zw.getExport());  
        tfZa1Pre.setText(zw.getExportPrefix());

        zw = mainApp.zwData.get("ZA2");
        cbZa2Act.setSelected(zw.getActive());
        tfZa2.setText(zw.getText());
        cbZa2Cash.setSelected(zw.getCash());        
        cbZa2Exp.setSelected(zw.getExport());  
        tfZa2Pre.setText(zw.getExportPrefix());
        
        zw = mainApp.zwData.get("ZA3");
        cbZa3Act.setSelected(zw.getActive());
        tfZa3.setText(zw.getText());
        cbZa3Cash.setSelected(zw.getCash());        
        cbZa3Exp.setSelected(zw.getExport());  
        tfZa3Pre.setText(zw.getExportPrefix());
        
        zw = mainApp.zwData.get("ZA4");
        cbZa4Act.setSelected(zw.getActive());
        tfZa4.setText(zw.getText());
        cbZa4Cash.setSelected(zw.getCash());        
        cbZa4Exp.setSelected(zw.getExport());  
        tfZa4Pre.setText(zw.getExportPrefix());
        
        // The CC entries carry the same five values as ZA1 to ZA4 plus an optional picture shown
        // in the row's ImageView.
        zw = mainApp.zwData.get("CC1");
        cbCc1Act.setSelected(zw.getActive());
        tfCc1.setText(zw.getText()); 
        cbCc1Cash.setSelected(zw.getCash());        
        cbCc1Exp.setSelected(zw.getExport());  
        tfCc1Pre.setText(zw.getExportPrefix());
        // When the entry has no picture the ImageView is left untouched, so it keeps whatever
        // image the FXML gave it.
        if(zw.getPic() != null) {
            imgCc1.setImage(zw.getAsImage());
        }        
        
        zw = mainApp.zwData.get("CC2");
        cbCc2Act.setSelected(zw.getActive());
        tfCc2.setText(zw.getText()); 
        cbCc2Cash.setSelected(zw.getCash());        
        cbCc2Exp.setSelected(zw.getExport());  
        tfCc2Pre.setText(zw.getExportPrefix());
        if(zw.getPic() != null) {
            imgCc2.setImage(zw.getAsImage());
        } 
        
        zw = mainApp.zwData.get("CC3");
        cbCc3Act.setSelected(zw.getActive());
        tfCc3.setText(zw.getText()); 
        cbCc3Cash.setSelected(zw.getCash());        
        cbCc3Exp.setSelected(zw.getExport());  
        tfCc3Pre.setText(zw.getExportPrefix());
        if(zw.getPic() != null) {
            imgCc3.setImage(zw.getAsImage());
        }        

        zw = mainApp.zwData.get("CC4");
        cbCc4Act.setSelected(zw.getActive());
        tfCc4.setText(zw.getText()); 
        cbCc4Cash.setSelected(zw.getCash());        
        cbCc4Exp.setSelected(zw.getExport());  
        tfCc4Pre.setText(zw.getExportPrefix());
        if(zw.getPic() != null) {
            imgCc4.setImage(zw.getAsImage());
        }        
        
        zw = mainApp.zwData.get("CC5");
        cbCc5Act.setSelected(zw.getActive());
        tfCc5.setText(zw.getText()); 
        cbCc5Cash.setSelected(zw.getCash());        
        cbCc5Exp.setSelected(zw.getExport());  
        tfCc5Pre.setText(zw.getExportPrefix());
        if(zw.getPic() != null) {
            imgCc5.setImage(zw.getAsImage());
        }        

        zw = mainApp.zwData.get("CC6");
        cbCc6Act.setSelected(zw.getActive());
        tfCc6.setText(zw.getText()); 
        cbCc6Cash.setSelected(zw.getCash());        
        cbCc6Exp.setSelected(zw.getExport());  
        tfCc6Pre.setText(zw.getExportPrefix());
        if(zw.getPic() != null) {
            imgCc6.setImage(zw.getAsImage());
        }        
        
        // Ends the wait cursor that the caller is expected to have set before opening the dialog.
        mainApp.cursorDefault();     
     }
    

    /**
     * Handles when OK button has been clicked
     */
    @FXML
    private void handleExitBtn(ActionEvent event) {       
        // OK handler: the wait cursor is set here and cleared at the end of the deferred block,
        // after saving.
        restart = false;
        mainApp.cursorWait();

        // Platform.runLater lets the current click event finish first, so the wait cursor set
        // above can show before the ten entries are written and saved.
        Platform.runLater(new Runnable() {
            public void run() {
                String oldVal = "";                
                // Writes back into the same ZahlWeg objects that setMainApp read, so the changes
                // are visible in mainApp.zwData even before saveZwData runs.
                ZahlWeg zw = mainApp.zwData.get("ZA1");
                zw.setActive(cbZa1Act.isSelected());
                zw.setCash(cbZa1Cash.isSelected());
                zw.setExport(cbZa1Exp.isSelected());

                // Text and prefix are trimmed before storing, e.g. "  Karte " is stored as
                // "Karte".
                zw.setText(tfZa1.getText().trim()); 
                zw.setExportPrefix(tfZa1Pre.getText().trim());

                zw = mainApp.zwData.get("ZA2");
                zw.setActive(cbZa2Act.isSelected());
                zw.setCash(cbZa2Cash.isSelected());
                zw.setExport(cbZa2Exp.isSelected());
                
                zw.setText(tfZa2.getText().trim()); 
                zw.setExportPrefix(tfZa2Pre.getText().trim());
                
                zw = mainApp.zwData.get("ZA3");
                zw.setActive(cbZa3Act.isSelected());
                zw.setCash(cbZa3Cash.isSelected());
                zw.setExport(cbZa3Exp.isSelected());
                
                zw.setText(tfZa3.getText().trim()); 
                zw.setExportPrefix(tfZa3Pre.getText().trim());
                
                zw = mainApp.zwData.get("ZA4");
                zw.setActive(cbZa4Act.isSelected());
                zw.setCash(cbZa4Cash.isSelected());
                zw.setExport(cbZa4Exp.isSelected());
                
                zw.setText(tfZa4.getText().trim()); 
                zw.setExportPrefix(tfZa4Pre.getText().trim());

                zw = mainApp.zwData.get("CC1");
                zw.setActive(cbCc1Act.isSelected());
                zw.setCash(cbCc1Cash.isSelected());
                zw.setExport(cbCc1Exp.isSelected());
                
                zw.setText(tfCc1.getText().trim()); 
                zw.setExportPrefix(tfCc1Pre.getText().trim());
                // An image is written back only when the view holds one, so a CC slot with no
                // picture leaves the entry's stored picture unchanged.
                if(imgCc1.getImage() != null) {
                    zw.setAsImage(imgCc1.getImage());
                }

                zw = mainApp.zwData.get("CC2");
                zw.setActive(cbCc2Act.isSelected());
                zw.setCash(cbCc2Cash.isSelected());
                zw.setExport(cbCc2Exp.isSelected());
                
                zw.setText(tfCc2.getText().trim()); 
                zw.setExportPrefix(tfCc2Pre.getText().trim());
                if(imgCc2.getImage() != null) {
                    zw.setAsImage(imgCc2.getImage());
                }

                zw = mainApp.zwData.get("CC3");
                zw.setActive(cbCc3Act.isSelected());
                zw.setCash(cbCc3Cash.isSelected());
                zw.setExport(cbCc3Exp.isSelected());
                
                zw.setText(tfCc3.getText().trim());    
                zw.setExportPrefix(tfCc3Pre.getText().trim());
                if(imgCc3.getImage() != null) {
                    zw.setAsImage(imgCc3.getImage());
                }

                zw = mainApp.zwData.get("CC4");
                zw.setActive(cbCc4Act.isSelected());
                zw.setCash(cbCc4Cash.isSelected());
                zw.setExport(cbCc4Exp.isSelected());
                
                zw.setText(tfCc4.getText().trim());   
                zw.setExportPrefix(tfCc4Pre.getText().trim());
                if(imgCc4.getImage() != null) {
                    zw.setAsImage(imgCc4.getImage());
                }

                zw = mainApp.zwData.get("CC5");
                zw.setActive(cbCc5Act.isSelected());
                zw.setCash(cbCc5Cash.isSelected());
                zw.setExport(cbCc5Exp.isSelected());
                
                zw.setText(tfCc5.getText().trim());   
                zw.setExportPrefix(tfCc5Pre.getText().trim());
                if(imgCc5.getImage() != null) {
                    zw.setAsImage(imgCc5.getImage());
                }

                zw = mainApp.zwData.get("CC6");
                zw.setActive(cbCc6Act.isSelected());
                zw.setCash(cbCc6Cash.isSelected());
                zw.setExport(cbCc6Exp.isSelected());
                
                zw.setText(tfCc6.getText().trim());    
                zw.setExportPrefix(tfCc6Pre.getText().trim());
                if(imgCc6.getImage() != null) {
                    zw.setAsImage(imgCc6.getImage());
                }                
                
                // Saves once, after all ten entries have been updated from the controls.
                mainApp.saveZwData();
                
                if(restart) {
                    int res = mainApp.showYesNoDialog(null, "Die Änderungen sind erst beim nächsten Programmstart wirksam.\nKasse neu starten?");
                    if(res == cpConst.DLG_OK) {
                        mainApp.shutDown("/r /t 00");                   
                    }                   
                }
                 // set cursor back default   
                mainApp.cursorDefault();
                
                // Closing by removing the dialog node from rootLayout and re-enabling timers
                // matches what handleCancelBtn does.
                mainApp.enableTimers();     
                mainApp.rootLayout.getChildren().remove(parent);                
            }
        });
    }

    /**
     * Returns text "0" or "1" for boolean setting
     * @param sel
     */
    public String getSelectedStr(boolean sel) {
        // Maps the flag to a digit string, e.g. true gives "1" and false gives "0".
        return String.valueOf(sel ? 1 : 0);
    }

    /**
     * Opens an image file for the provided zahlweg
     */
    @FXML
    void setZwImage(ActionEvent event) {
        // The pressing button's minHeight tells which CC slot to fill, e.g. a button with
        // minHeight 3 loads into imgCc3; any value other than 1 to 6 still saves the folder but
        // sets no image.
        Double ind = ((Button) event.getSource()).getMinHeight();
        // Dateidialog zum Import
        FileChooser fc = new FileChooser();
        fc.setTitle("Logo-Datei öffnen");

        // set initial dir
        File dir = new File(mainApp.props.getProperty("imgdir", "c:/"));

        // Falls back to the fixed root when the remembered folder is gone.
        if(!dir.exists()) dir = new File("c:/");
        fc.setInitialDirectory(dir);

        // The first filter limits the dialog to bmp, png, jpg and gif files, and the second lets
        // the user choose any file.
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Image Files", "*.bmp", "*.png", "*.jpg", "*.gif"),
                new FileChooser.ExtensionFilter("Alle Dateien", "*.*"));
        // The dialog is opened with no owner window and returns null when the user cancels, which
        // skips everything below.
        File f = fc.showOpenDialog(null);

        if(f != null) {

            // The chosen file's folder is stored as "imgdir" and written to cashpal.cfg at once,
            // so the next call starts in that folder even if the dialog is later cancelled.
            mainApp.props.setProperty("imgdir", f.getParentFile().getAbsolutePath());
            mainApp.writeProperties("cashpal.cfg");

            // The file is loaded through its URI string, which is the URL form that the Image
            // constructor accepts.
            Image img = new Image(f.toURI().toString());
            // Only the ImageView changes here; the ZahlWeg entry receives the image only when
            // handleExitBtn runs.
            if(ind == 1) {
                imgCc1.setImage(img);
            }
            if(ind == 2) {
                imgCc2.setImage(img);
            }
            if(ind == 3) {
                imgCc3.setImage(img);
            }
            if(ind == 4) {
                imgCc4.setImage(img);
            }
            if(ind == 5) {
                imgCc5.setImage(img);
            }
            if(ind == 6) {
                imgCc6.setImage(img);
            }
        }
    }

    /**
     * Cancels the dialog
     */
    @FXML
    private void handleCancelBtn(ActionEvent event) {       
        // Cancel discards all edits, since only handleExitBtn copies the control values into
        // zwData; an image folder already saved by setZwImage stays saved.
        mainApp.enableTimers();
        mainApp.rootLayout.getChildren().remove(parent);
    }
    
    // für Anwendung als Dialog
    public void setParent(Parent parent) {
        // Must be called with the dialog's root node before OK or Cancel, because both remove this
        // node from rootLayout to close the dialog.
        this.parent = parent;
    }
}
