/*
 * Shows the settings menu and opens one full-size sub-screen per button on top of the main
 * application's root layout. Main passes itself in through setMainApp, which must come before any
 * click, because every handler reaches the application through that field. setMainApp also enables
 * the system and table buttons only for admin users. Each click handler follows the same order:
 * load an FXML file beside this class, append its root to rootLayout, anchor it on all four sides,
 * stop the application's timers, then give the sub-screen's controller the Main reference and its
 * own root node. Load failures are logged and leave the layout unchanged.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.services.cpConst;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;

/**
 * Controller for the settings menu view; apart from the injected buttons, its only state is the
 * Main reference set by setMainApp.
 */
public class SettingsMenuController implements Initializable {

    // Reference to the main application
    private Main mainApp;
    
    /**
     * FXMLLoader fills these buttons by matching each field name to an fx:id in the view;
     * setMainApp changes the state of btnSys and btnTisch.
     */
    @FXML
    private Button btnAllg;
    @FXML
    private Button btnFirm;
    /**
     * Enabled for admin users and disabled for all others, as decided in setMainApp.
     */
    @FXML
    private Button btnSys;
    @FXML
    private Button btnPrînt;
    /**
     * Enabled or disabled together with btnSys, depending on whether the current user is an admin.
     */
    @FXML
    private Button btnTisch;
    @FXML
    private Button btnArt;
    @FXML
    private Button btnGrp;
    @FXML
    private Button btnUsr;
    @FXML
    private Button btnZw;
    @FXML
    private Button btnKunden;
             
    /**
     * Does nothing: mainApp is still null at this point, so no state that depends on the current
     * user can be applied yet; setMainApp does that.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }        
       
    /**
     * Must be called after loading and before any button is clicked, since every handler
     * dereferences mainApp; a null app or a null currentUser throws a NullPointerException here.
     */
    public void setMainApp(Main app) {
        
        mainApp = app;
        
        // Both branches set the disabled state explicitly, so the result does not depend on what
        // the FXML declared: an admin gets both buttons enabled, and any other user gets both
        // disabled.
        if (mainApp.currentUser.isAdmin()) {
            btnSys.setDisable(false);
            btnTisch.setDisable(false);
        } else {
            btnSys.setDisable(true);
            btnTisch.setDisable(true);
        }     
    }
    
    /**
     * Opens the general settings sub-screen from SettingsAllg.fxml, after a demo-mode warning if
     * needed.
     */
    @FXML
    void btnAllgClick(ActionEvent event) {
        
        // settingsView öffnen (details):         
        // über zugefügte ptr auf Main
        
        if (mainApp.isDemo) {
            // The method does not return after this warning, so the screen is still opened in demo
            // mode.
            mainApp.showMsgDialog(null, "Im Demo-Modus können nicht alle Einstellungen verändert werden.", cpConst.DLG_WARN);
        }

        try {           
            // SETTINGS_ALLG SUBSCREEN-Dialog aufrufen und ihm ptr auf Main übergeben
            FXMLLoader myLoader = new FXMLLoader(getClass().getResource("SettingsAllg.fxml"));                     
            // If loading throws an IOException, control jumps to the catch before anything is
            // added, so rootLayout and the timers stay as they were.
            Parent loadScreen = (Parent) myLoader.load();
            
            // Appended as the last child, so it is drawn above the settings menu and everything
            // else already in rootLayout.
            mainApp.rootLayout.getChildren().add(loadScreen);
             
            // A value of zero on all four sides stretches the sub-screen over the whole parent;
            // these constraints take effect when the parent lays out its children as an
            // AnchorPane.
            AnchorPane.setBottomAnchor(loadScreen, 0.0);
            AnchorPane.setLeftAnchor(loadScreen, 0.0);
            AnchorPane.setTopAnchor(loadScreen, 0.0);
            AnchorPane.setRightAnchor(loadScreen, 0.0);
           
            // The cast requires the FXML to name SettingsAllgController as its controller; any
            // other controller throws a ClassCastException, which the IOException catch does not
            // handle.
            SettingsAllgController ctr = (SettingsAllgController) myLoader.getController();
           
            // Timers are stopped only after loading succeeded and before the sub-screen gets
            // control, so a failed load leaves them running.
            mainApp.disableTimers();
            
            // setMainApp comes first, then setParent with the node just added, so the sub-screen
            // holds both the application and its own root inside rootLayout.
            ctr.setMainApp(mainApp);
            ctr.setParent(loadScreen);
            
        } catch (IOException ex) {
            // Logged with level SEVERE and no message text; the user sees no dialog, and the
            // settings menu stays on screen.
            Logger.getLogger(SettingsMenuController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same sequence as btnAllgClick, loading SettingsArt.fxml into a SettingsArtController, with
     * no demo-mode warning.
     */
    @FXML
    void btnArtClick(ActionEvent event) {
        
        // settingsView öffnen (details):         
        // über zugefügte ptr auf Main
              
        try {           
            // SETTINGS_ARTDIALOG SUBSCREEN-Dialog aufrufen und ihm ptr auf Main übergeben
            FXMLLoader myLoader = new FXMLLoader(getClass().getResource("SettingsArt.fxml"));
                     
            Parent loadScreen =(Parent) myLoader.load();
            
            mainApp.rootLayout.getChildren().add(loadScreen);
             
            AnchorPane.setBottomAnchor(loadScreen, 0.0);
            AnchorPane.setLeftAnchor(loadScreen, 0.0);
            AnchorPane.setTopAnchor(loadScreen, 0.0);
            AnchorPane.setRightAnchor(loadScreen, 0.0);
           
            SettingsArtController ctr = (SettingsArtController) myLoader.getController();
           
            mainApp.disableTimers();
            
            ctr.setMainApp(mainApp);
            ctr.setParent(loadScreen);
            
        } catch (IOException ex) {
            Logger.getLogger(SettingsMenuController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same sequence, loading TischEdit.fxml into a TischEditController; in addition, the tables
     * are drawn once the new node has been laid out.
     */
    @FXML
    void btnTischClick(ActionEvent event) {
        
        // settingsView öffnen (details):         
        // über zugefügte ptr auf Main
        
        try {           
            // SETTINGS_TISCH SUBSCREEN-Dialog aufrufen und ihm ptr auf Main übergeben
            FXMLLoader myLoader = new FXMLLoader(getClass().getResource("TischEdit.fxml"));       
              
            Parent loadScreen = (Parent) myLoader.load();

            mainApp.rootLayout.getChildren().add(loadScreen);
             
            AnchorPane.setBottomAnchor(loadScreen, 0.0);
            AnchorPane.setLeftAnchor(loadScreen, 0.0);
            AnchorPane.setTopAnchor(loadScreen, 0.0);
            AnchorPane.setRightAnchor(loadScreen, 0.0);
           
            TischEditController ctr = (TischEditController) myLoader.getController();
            
            mainApp.disableTimers();
            
            ctr.setMainApp(mainApp);
            ctr.setParent(loadScreen);
            
            // Layout erst berechnen, damit die Tische mit den richtigen Grössen gezeichnet werden
            mainApp.rootLayout.layout();
            // Runs last, after the controller has received its Main reference and root node and
            // after the layout pass just above.
            ctr.drawTables();
        
        } catch (IOException ex) {
            Logger.getLogger(SettingsMenuController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Hiding the menu is left entirely to Main.hideSettingsMenu; this controller removes no node
     * itself.
     */
    @FXML
    void btnCloseClick(ActionEvent event) {
        mainApp.hideSettingsMenu();
    }

    /**
     * Same sequence, loading SettingsFirm.fxml into a SettingsFirmController, preceded by the same
     * demo-mode warning as btnAllgClick.
     */
    @FXML
    void btnFirmClick(ActionEvent event) {                               
                
        if (mainApp.isDemo) {
            // As in btnAllgClick, the method continues after the warning and still opens the
            // screen.
            mainApp.showMsgDialog(null, "Im Demo-Modus können nicht alle Einstellungen verändert werden.", cpConst.DLG_WARN);
        }
  
        // settingsView öffnen (details):         
        // über zugefügte ptr auf Main
        
        try {           
            // SETTINGS_FIRM SUBSCREEN-Dialog aufrufen und ihm ptr auf Main übergeben
            FXMLLoader myLoader = new FXMLLoader(getClass().getResource("SettingsFirm.fxml"));                     
            Parent loadScreen =(Parent)myLoader.load();
            
            mainApp.rootLayout.getChildren().add(loadScreen);
             
            AnchorPane.setBottomAnchor(loadScreen, 0.0);
            AnchorPane.setLeftAnchor(loadScreen, 0.0);
            AnchorPane.setTopAnchor(loadScreen, 0.0);
            AnchorPane.setRightAnchor(loadScreen, 0.0);
           
            SettingsFirmController ctr = (SettingsFirmController) myLoader.getController();
           
            mainApp.disableTimers();
            
            ctr.setMainApp(mainApp);
            ctr.setParent(loadScreen);
            
        } catch (IOException ex) {
            Logger.getLogger(SettingsMenuController.class.getName()).log(Level.SEVERE, null, ex);
        }                
    }

    /**
     * Same sequence, loading SettingsWg.fxml into a SettingsWgController, with no demo-mode
     * warning.
     */
    @FXML
    void btnGrpClick(ActionEvent event) {
        
        // settingsView öffnen (details):         
        // über zugefügte ptr auf Main
        
        try {           
            // SETTINGS_GRP SUBSCREEN-Dialog aufrufen und ihm ptr auf Main übergeben
            FXMLLoader myLoader = new FXMLLoader(getClass().getResource("SettingsWg.fxml"));                     
            Parent loadScreen =(Parent) myLoader.load();
            
            mainApp.rootLayout.getChildren().add(loadScreen);
             
            AnchorPane.setBottomAnchor(loadScreen, 0.0);
            AnchorPane.setLeftAnchor(loadScreen, 0.0);
            AnchorPane.setTopAnchor(loadScreen, 0.0);
            AnchorPane.setRightAnchor(loadScreen, 0.0);
           
            SettingsWgController ctr = (SettingsWgController) myLoader.getController();
           
            mainApp.disableTimers();
            
            ctr.setMainApp(mainApp);
            ctr.setParent(loadScreen);
            
        } catch (IOException ex) {
            Logger.getLogger(SettingsMenuController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same sequence, loading SettingsPrt.fxml into a SettingsPrtController, with no demo-mode
     * warning.
     */
    @FXML
    void btnPrintClick(ActionEvent event) {
        
        // settingsView öffnen (details):         
        // über zugefügte ptr auf Main
        
        try {           
            // SETTINGS_PRT SUBSCREEN-Dialog aufrufen und ihm ptr auf Main übergeben
            FXMLLoader myLoader = new FXMLLoader(getClass().getResource("SettingsPrt.fxml"));                     
            Parent loadScreen =(Parent) myLoader.load();
            
            mainApp.rootLayout.getChildren().add(loadScreen);
             
            AnchorPane.setBottomAnchor(loadScreen, 0.0);
            AnchorPane.setLeftAnchor(loadScreen, 0.0);
            AnchorPane.setTopAnchor(loadScreen, 0.0);
            AnchorPane.setRightAnchor(loadScreen, 0.0);
           
            SettingsPrtController ctr = (SettingsPrtController) myLoader.getController();
           
            mainApp.disableTimers();
            
            ctr.setMainApp(mainApp);
            ctr.setParent(loadScreen);
            
        } catch (IOException ex) {
            Logger.getLogger(SettingsMenuController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same sequence, loading SettingsSys.fxml into a SettingsSysController; its demo-mode warning
     * has its own wording.
     */
    @FXML
    void btnSysClick(ActionEvent event) {
        
        if (mainApp.isDemo) {
            // The screen is still opened after this warning, so in demo mode the user sees it
            // after the message.
            mainApp.showMsgDialog(null, "Die folgenden Einstellungen können im Demo-Modus nicht verändert werden.", cpConst.DLG_WARN);
        }
        
        // settingsView öffnen (details):         
        // über zugefügte ptr auf Main
        
        try {           
            // SETTINGS_SYS SUBSCREEN-Dialog aufrufen und ihm ptr auf Main übergeben
            FXMLLoader myLoader = new FXMLLoader(getClass().getResource("SettingsSys.fxml"));                     
            Parent loadScreen =(Parent) myLoader.load();
            
            mainApp.rootLayout.getChildren().add(loadScreen);
             
            AnchorPane.setBottomAnchor(loadScreen, 0.0);
            AnchorPane.setLeftAnchor(loadScreen, 0.0);
            AnchorPane.setTopAnchor(loadScreen, 0.0);
            AnchorPane.setRightAnchor(loadScreen, 0.0);
           
            SettingsSysController ctr = (SettingsSysController) myLoader.getController();
           
            mainApp.disableTimers();
            
            ctr.setMainApp(mainApp);
            ctr.setParent(loadScreen);
            
        } catch (IOException ex) {
            Logger.getLogger(SettingsMenuController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same sequence, loading SettingsUsr.fxml into a SettingsUsrController, with no demo-mode
     * warning.
     */
    @FXML
    void btnUsrClick(ActionEvent event) {    
            
        // settingsView öffnen (details):         
        // über zugefügte ptr auf Main
        
        try {           
            // SETTINGS_USR SUBSCREEN-Dialog aufrufen und ihm ptr auf Main übergeben
            FXMLLoader myLoader = new FXMLLoader(getClass().getResource("SettingsUsr.fxml"));      
              
            Parent loadScreen =(Parent) myLoader.load();
            
            mainApp.rootLayout.getChildren().add(loadScreen);
             
            AnchorPane.setBottomAnchor(loadScreen, 0.0);
            AnchorPane.setLeftAnchor(loadScreen, 0.0);
            AnchorPane.setTopAnchor(loadScreen, 0.0);
            AnchorPane.setRightAnchor(loadScreen, 0.0);
           
            SettingsUsrController ctr = (SettingsUsrController) myLoader.getController();
           
            mainApp.disableTimers();
            
            ctr.setMainApp(mainApp);
            ctr.setParent(loadScreen);
            
        } catch (IOException ex) {
            Logger.getLogger(SettingsMenuController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same sequence, loading SettingsZw.fxml into a SettingsZwController, with no demo-mode
     * warning.
     */
    @FXML
    void btnZwClick(ActionEvent event) {
        
        // settingsView öffnen (details):         
        // über zugefügte ptr auf Main
        
        try {           
            // SETTINGS_ZW SUBSCREEN-Dialog aufrufen und ihm ptr auf Main übergeben
            FXMLLoader myLoader = new FXMLLoader(getClass().getResource("SettingsZw.fxml"));                     
            Parent loadScreen =(Parent) myLoader.load();
            
            mainApp.rootLayout.getChildren().add(loadScreen);
             
            AnchorPane.setBottomAnchor(loadScreen, 0.0);
            AnchorPane.setLeftAnchor(loadScreen, 0.0);
            AnchorPane.setTopAnchor(loadScreen, 0.0);
            AnchorPane.setRightAnchor(loadScreen, 0.0);
           
            SettingsZwController ctr = (SettingsZwController) myLoader.getController();
           
            mainApp.disableTimers();
            
            ctr.setMainApp(mainApp);
            ctr.setParent(loadScreen);
            
        } catch (IOException ex) {
            Logger.getLogger(SettingsMenuController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
     /**
      * Same sequence, loading SettingsKunden.fxml into a SettingsKundenController, with no
      * demo-mode warning.
      */
     @FXML
    void btnKdClick(ActionEvent event) {
        
        // settingsView öffnen (details):         
        // über zugefügte ptr auf Main
        
        try {           
            // SETTINGS_KUNDEN SUBSCREEN-Dialog aufrufen und ihm ptr auf Main übergeben
            FXMLLoader myLoader = new FXMLLoader(getClass().getResource("SettingsKunden.fxml"));                     
            Parent loadScreen =(Parent) myLoader.load();
            
            mainApp.rootLayout.getChildren().add(loadScreen);
             
            AnchorPane.setBottomAnchor(loadScreen, 0.0);
            AnchorPane.setLeftAnchor(loadScreen, 0.0);
            AnchorPane.setTopAnchor(loadScreen, 0.0);
            AnchorPane.setRightAnchor(loadScreen, 0.0);
           
            SettingsKundenController ctr = (SettingsKundenController) myLoader.getController();
           
            mainApp.disableTimers();
            
            ctr.setMainApp(mainApp);
            ctr.setParent(loadScreen);
            
        } catch (IOException ex) {
            // A failure here, as in every handler, only logs; the timers are not stopped because
            // disableTimers was never reached.
            Logger.getLogger(SettingsMenuController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
