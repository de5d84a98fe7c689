/*
 * Holds the controls of a form with four payment-method rows and six credit-card rows. Each row
 * has an active checkbox, a text field, cash and expense checkboxes and a second text field, and
 * each card row also has an image view. FXMLLoader fills each field by matching an fx:id in the
 * FXML to the field name. The fields stay null until the FXML is loaded, and a renamed field is no
 * longer injected. The class keeps no other state and exposes one action handler, setZwImage, that
 * the FXML can bind by name.
 */
package ch.velvera.cashpal.view;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;

public class ZahlWegController {

    /**
     * Each group of five fields shares one digit, so cbZa1Act through tfZa1Pre make up the first
     * payment-method row, and groups 2 to 4 repeat that shape.
     */
    @FXML
    private CheckBox cbZa1Act;         // <- Aktiv
    @FXML
    private TextField tfZa1;           // <- Bezeichnung
    @FXML
    private CheckBox cbZa1Cash;        // <- Bar
    @FXML
    private CheckBox cbZa1Exp;         // <- Ausgaben
    @FXML
    private TextField tfZa1Pre;        // <- Vorbelegung

    @FXML
    private CheckBox cbZa2Act;         // <- Aktiv
    @FXML
    private TextField tfZa2;           // <- Bezeichnung
    @FXML
    private CheckBox cbZa2Cash;        // <- Bar
    @FXML
    private CheckBox cbZa2Exp;         // <- Ausgaben
    @FXML
    private TextField tfZa2Pre;        // <- Vorbelegung

    @FXML
    private CheckBox cbZa3Act;         // <- Aktiv
    @FXML
    private TextField tfZa3;           // <- Bezeichnung
    @FXML
    private CheckBox cbZa3Cash;        // <- Bar
    @FXML
    private CheckBox cbZa3Exp;         // <- Ausgaben
    @FXML
    private TextField tfZa3Pre;        // <- Vorbelegung

    @FXML
    private CheckBox cbZa4Act;         // <- Aktiv
    @FXML
    private TextField tfZa4;           // <- Bezeichnung
    @FXML
    private CheckBox cbZa4Cash;        // <- Bar
    @FXML
    private CheckBox cbZa4Exp;         // <- Ausgaben
    @FXML
    private TextField tfZa4Pre;        // <- Vorbelegung

    // CreditCards
    @FXML
    private CheckBox cbCc1Act;         // <- Aktiv
    /**
     * Card groups hold six fields instead of five, the extra one being the image view declared
     * below.
     */
    @FXML
    private TextField tfCc1;           // <- Bezeichnung
    @FXML
    private ImageView imgCc1;         // <- Image
    @FXML
    private CheckBox cbCc1Cash;        // <- Bar
    @FXML
    private CheckBox cbCc1Exp;         // <- Ausgaben
    @FXML
    private TextField tfCc1Pre;        // <- Vorbelegung

    @FXML
    private CheckBox cbCc2Act;         // <- Aktiv
    @FXML
    private TextField tfCc2;           // <- Bezeichnung
    @FXML
    private ImageView imgCc2;         // <- Image
    @FXML
    private CheckBox cbCc2Cash;        // <- Bar
    @FXML
    private CheckBox cbCc2Exp;         // <- Ausgaben
    @FXML
    private TextField tfCc2Pre;        // <- Vorbelegung

    @FXML
    private CheckBox cbCc3Act;         // <- Aktiv
    @FXML
    private TextField tfCc3;           // <- Bezeichnung
    @FXML
    private ImageView imgCc3;         // <- Image
    @FXML
    private CheckBox cbCc3Cash;        // <- Bar
    @FXML
    private CheckBox cbCc3Exp;         // <- Ausgaben
    @FXML
    private TextField tfCc3Pre;        // <- Vorbelegung

    @FXML
    private CheckBox cbCc4Act;         // <- Aktiv
    @FXML
    private TextField tfCc4;           // <- Bezeichnung
    @FXML
    private ImageView imgCc4;         // <- Image
    @FXML
    private CheckBox cbCc4Cash;        // <- Bar
    @FXML
    private CheckBox cbCc4Exp;         // <- Ausgaben
    @FXML
    private TextField tfCc4Pre;        // <- Vorbelegung

    @FXML
    private CheckBox cbCc5Act;         // <- Aktiv
    @FXML
    private TextField tfCc5;           // <- Bezeichnung
    @FXML
    private ImageView imgCc5;         // <- Image
    @FXML
    private CheckBox cbCc5Cash;        // <- Bar
    @FXML
    private CheckBox cbCc5Exp;         // <- Ausgaben
    @FXML
    private TextField tfCc5Pre;        // <- Vorbelegung

    /**
     * The sixth card group is the last, so adding a seventh row needs new fx:id entries in the
     * FXML and a matching set of fields here.
     */
    @FXML
    private CheckBox cbCc6Act;         // <- Aktiv
    @FXML
    private TextField tfCc6;           // <- Bezeichnung
    @FXML
    private ImageView imgCc6;         // <- Image
    @FXML
    private CheckBox cbCc6Cash;        // <- Bar
    @FXML
    private CheckBox cbCc6Exp;         // <- Ausgaben
    @FXML
    private TextField tfCc6Pre;        // <- Vorbelegung

    @FXML
    void setZwImage(ActionEvent event) {

   }

}
