/*
 * Controller of the user edit dialog: setUser fills the form from a given User or from a fresh
 * one, and handleOkButton checks the form field by field, writes the values back into that same
 * User object and closes the stage with an OK result, while handleCancelButton closes it with a
 * cancel result. The owner must call setMainApp before setUser, because setUser and the OK checks
 * read mainApp.currentUser and mainApp.userData, and must set the stage before either button is
 * used. Listeners keep the Admin, Manager and Training boxes mutually exclusive, and which of them
 * can be edited depends on the current user's admin flag and on whether the edited user is the
 * current user.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.User;
import ch.velvera.cashpal.services.cpConst;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Dialog zur Pflege eines Benutzers 
 */
public class EditUser implements Initializable, Idialog {

    @FXML
    private Label lblHeader;
    @FXML
    private Label lblId;
    @FXML
    private TextField tfId;
    @FXML
    private TextField tfSurName;
    @FXML
    private TextField tfPreName;
    @FXML
    private TextField tfName;
    @FXML
    private PasswordField tfPin1;
    @FXML
    private PasswordField tfPin2;
    @FXML
    private CheckBox cbManager;
    @FXML
    private CheckBox cbTraining;
    @FXML
    private CheckBox cbAdmin;
    @FXML
    private CheckBox cbActive;
    @FXML
    private CheckBox cbKasse;
    @FXML
    private CheckBox cbTimeTrack;
    
    private Stage dialogStage;
    /**
     * Result read by the caller after the stage closes; it keeps the int default of zero until OK
     * or Cancel sets it.
     */
    private int dlgResult;
    /**
     * The User being edited; for an existing user this is the caller's own object, so OK changes
     * it in place and getUser returns the same reference.
     */
    private User user;
    private Main mainApp;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Stores the value numeric under the key vkType in the properties map of each of the three
        // fields, for whatever code reads that key.
        tfId.getProperties().put("vkType", "numeric");
        tfPin1.getProperties().put("vkType", "numeric");
        tfPin2.getProperties().put("vkType", "numeric");
        
        // Ticking Admin clears Manager and Training, and the two listeners below do the same for
        // their boxes, so at most one of the three stays ticked. Clearing a box fires its listener
        // with false, which does nothing, so the listeners never call each other in a loop.
        cbAdmin.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue ov, Boolean old_val, Boolean new_val) {
                if (new_val == true) {
                    cbManager.setSelected(false);
                    cbTraining.setSelected(false);
                }
            }
        });
        cbManager.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue ov, Boolean old_val, Boolean new_val) {
                if (new_val == true) {
                    cbAdmin.setSelected(false);
                    cbTraining.setSelected(false);
                }
            }
        });
        cbTraining.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue ov, Boolean old_val, Boolean new_val) {
                if (new_val == true) {
                    cbAdmin.setSelected(false);
                    cbManager.setSelected(false);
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
        // Internal id 1 can never be deactivated; the box is ticked again and the dialog stays
        // open.
        if (cbActive.selectedProperty().getValue() == false && user.getId() == 1) {
            mainApp.showMsgDialog(dialogStage, "Der Superadministrator kann nicht deaktiviert werden.", cpConst.DLG_INFO);
            cbActive.setSelected(true);
            cbActive.requestFocus();
            return;
        }
        // The logged-in user cannot untick Active on their own record.
        if (cbActive.selectedProperty().getValue() == false && user.getId() == mainApp.currentUser.getId()) {
            mainApp.showMsgDialog(dialogStage, "Sie können sich selbst nicht deaktivieren.", cpConst.DLG_INFO);
            cbActive.setSelected(true);
            cbActive.requestFocus();
            return;
        }

        // Each value is written to user as soon as it passes its check, so when a later check
        // returns, user already holds every value written before it.
        user.setActive(cbActive.selectedProperty().getValue());
        // externe UserID
        if (tfId.getText().trim().equals("")) {
            // An empty external id is stored as 0; any other text must parse as an int, so "12" is
            // stored as 12, while "12a" or "1.5" shows a message and keeps the dialog open.
            user.setUserId(0);
        } else {
            try {
                user.setUserId(Integer.parseInt(tfId.getText().trim()));
            } catch (Exception ex) {
                mainApp.showMsgDialog(dialogStage, "Die externe UserID muss numerisch sein.", cpConst.DLG_INFO);
                tfId.requestFocus();
                return;
            }
        }

        if (tfSurName.getText().trim().equals("")) {
            mainApp.showMsgDialog(dialogStage, "Der Nachname darf nicht leer sein.", cpConst.DLG_INFO);
            tfSurName.requestFocus();
            return;
        } else {
            // Names are trimmed, must not be empty and are cut to 255 characters by truncate.
            user.setUserSurName(truncate(tfSurName.getText().trim()));
        }
        if (tfPreName.getText().trim().equals("")) {
            mainApp.showMsgDialog(dialogStage, "Der Vorname darf nicht leer sein.", cpConst.DLG_INFO);
            tfPreName.requestFocus();
            return;
        } else {
            user.setUserPreName(truncate(tfPreName.getText().trim()));
        }
        if (tfName.getText().trim().equals("")) {
            mainApp.showMsgDialog(dialogStage, "Der Kurzname darf nicht leer sein.", cpConst.DLG_INFO);
            tfName.requestFocus();
            return;
        } else {
            user.setUserName(truncate(tfName.getText().trim()));
        }
        if (tfPin1.getText().trim().equals("")) {
            mainApp.showMsgDialog(dialogStage, "Der PIN darf nicht leer sein.", cpConst.DLG_INFO);
            tfPin1.requestFocus();
            return;
        } else {
            // PIN-Bereich 900-999 ist gesperrt
            try {
                // The PIN is parsed only for these checks; the trimmed text itself is what gets
                // compared and stored. Parsing ignores leading zeros, so "0950" gives 950 and is
                // refused, while "1950" passes.
                int x = Integer.parseInt(tfPin1.getText().trim());
                if (x >= 900 && x < 1000) {
                    mainApp.showMsgDialog(dialogStage, "Der PIN-Bereich 900 kann nicht verwendet werden.", cpConst.DLG_INFO);
                    tfPin1.requestFocus();
                    return;
                }
            } catch (Exception ex) {
                mainApp.showMsgDialog(dialogStage, "Der PIN muss numerisch sein.", cpConst.DLG_INFO);
                tfPin1.requestFocus();
                return;
            }
        }
        // The repeat must equal the trimmed PIN as text, so "0123" and "123" count as different.
        if (!tfPin1.getText().trim().equals(tfPin2.getText().trim())) {
            mainApp.showMsgDialog(dialogStage, "Der PIN ist nicht identisch mit Wiederholung.", cpConst.DLG_INFO);
            tfPin1.requestFocus();
            return;
        }
        // A PIN already held by any other user in mainApp.userData is refused, which keeps each
        // PIN unique; the edited user itself is skipped by comparing internal ids.
        for (User usr : mainApp.userData.values()) {
            if (usr.getId() != user.getId() && usr.getUserPw().equals(tfPin1.getText().trim())) {
                mainApp.showMsgDialog(dialogStage, "PIN ist schon einem anderen Benutzer zugeordnet.", cpConst.DLG_INFO);
                tfPin1.requestFocus();
                return;
            }
        }
        user.setUserPw(truncate(tfPin1.getText().trim()));

        // nur ein Administrator darf Admin-Rechte vergeben
        if (cbAdmin.selectedProperty().getValue() == true && mainApp.currentUser.isAdmin() == false) {
            // A non-admin can reach this even though setUser disables the Admin box: for an
            // existing admin the box stays ticked, so saving that user as a non-admin clears the
            // box here and returns after the fields above were already written to user.
            mainApp.showMsgDialog(dialogStage, "Administrator kann nur von einem Administrator gesetzt werden.", cpConst.DLG_INFO);
            cbAdmin.selectedProperty().set(false);
            cbAdmin.requestFocus();
            return;
        }

        // Flags are copied only once every check has passed; the Kasse box maps to the booking
        // flag.
        user.setAdmin(cbAdmin.selectedProperty().getValue());
        user.setIsManager(cbManager.selectedProperty().getValue());
        user.setTraining(cbTraining.selectedProperty().getValue());
        user.setBooking(cbKasse.selectedProperty().getValue());
        user.setTimetrack(cbTimeTrack.selectedProperty().getValue());

        dlgResult = cpConst.DLG_OK;
        dialogStage.close();
    }

    public int getDlgResult() {
        return dlgResult;
    }

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    /**
     * A null argument starts a new user: a fresh User, Active, Kasse and TimeTrack ticked,
     * external id "0" and empty texts. Otherwise every control is filled from usr, with the stored
     * PIN put in both PIN fields so an unchanged PIN passes the repeat check.
     */
    public void setUser(User usr) {
        if (usr == null) {
            this.user = new User();
            cbActive.setSelected(true);
            lblHeader.setText("Neuen Benutzer anlegen");
            lblId.setText("<NEU>");
            tfId.setText("0");
            tfName.setText("");
            tfPreName.setText("");
            tfSurName.setText("");
            cbAdmin.setSelected(false);
            cbManager.setSelected(false);
            cbTraining.setSelected(false);
            cbKasse.setSelected(true);
            cbTimeTrack.setSelected(true);
            tfPin1.setText("");
            tfPin2.setText("");
        } else {
            this.user = usr;
            cbActive.setSelected(user.isActive());
            lblHeader.setText("Benutzer ändern");
            lblId.setText(String.valueOf(user.getId()));
            tfId.setText(String.valueOf(user.getUserId()));
            tfName.setText(user.getUserName());
            tfPreName.setText(user.getUserPreName());
            tfSurName.setText(user.getUserSurName());
            tfPin1.setText(user.getUserPw());
            tfPin2.setText(user.getUserPw());
            cbAdmin.setSelected(user.isAdmin());
            cbManager.setSelected(user.isIsManager());
            cbTraining.setSelected(user.isTraining());
            cbKasse.setSelected(user.isBooking());
            cbTimeTrack.setSelected(user.isTimetrack());
        }
        // An admin may change the role boxes of anyone but themselves; a non-admin can never
        // change the Admin box and may change Manager and Training only for other users. For
        // example, an admin editing their own record gets all three boxes disabled.
        if (mainApp.currentUser.isAdmin()) {
            if (user.getId() == mainApp.currentUser.getId()) {
                // die eigenen Rechte kann man nicht ändern
                cbAdmin.setDisable(true);
                cbManager.setDisable(true);
                cbTraining.setDisable(true);
            } else {
                cbAdmin.setDisable(false);
                cbManager.setDisable(false);
                cbTraining.setDisable(false);
            }
        } else {
            cbAdmin.setDisable(true);
            if (user.getId() == mainApp.currentUser.getId()) {
                cbManager.setDisable(true);
                cbTraining.setDisable(true);
            } else {
                cbManager.setDisable(false);
                cbTraining.setDisable(false);
            }
        }
        // Focus starts on the surname, the first of the required name fields.
        tfSurName.requestFocus();
    }

    /**
     * After Cancel this may still hold values written by an earlier OK attempt that stopped at a
     * failed check.
     */
    public User getUser() {
        return user;
    }

    /**
     * setUser also sets the header, so call this after setUser for its text to remain.
     */
    public void setLabel(String txt) {
        lblHeader.setText(txt);
    }

    public void setMainApp(Main mainApp) {
        this.mainApp = mainApp;
    }
    
  // lange Eingaben zuschneiden
    public static String truncate(String value) {
        // Inputs longer than 255 chars are cut to the first 255, so a 300-char name is stored as
        // 255 chars.
        if (value != null && value.length() > 255) {
            value = value.substring(0, 255);
        }
        return value;
    }    

}
