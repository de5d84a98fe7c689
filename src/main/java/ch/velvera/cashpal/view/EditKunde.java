package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.Customer;
import ch.velvera.cashpal.services.cpConst;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Dialog Controller for the Customer Data Dialog allowing to edit / enter the
 * data of customer data
 */
public class EditKunde implements Initializable, Idialog {

	@FXML
	private Label lblHeader;
	@FXML
	private Label lblId;
	@FXML
	private TextField tfKdNr;
	@FXML
	private TextField tfName;
	@FXML
	private TextField tfVorName;
	@FXML
	private TextField tfZusatz;
	@FXML
	private TextField tfStrasse;
	@FXML
	private TextField tfPlz;
	@FXML
	private TextField tfOrt;
	@FXML
	private TextField tfTel1;
	@FXML
	private TextField tfTel2;
	@FXML
	private TextField tfEmail;
	@FXML
	private NumberTextField tfRabatt;
	@FXML
	private TextArea taRemarks;

	private Stage dialogStage;
	private int dlgResult;
	private Customer cust;

	// local reference to the main app
	private Main mainApp;

	/**
	 * Initializes the controller class.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {

		// mark the discount field as numeric
		tfRabatt.getProperties().put("vkType", "numeric");
	}

	/**
	 * Called when the user clicks cancel.
	 *
	 * @param event
	 */
	@FXML
	private void handleCancelButton(ActionEvent event) {
		dlgResult = cpConst.DLG_CANCEL;
		dialogStage.close();
	}

	/**
	 * Called when the user clicks ok.
	 *
	 * @param event
	 */
	@FXML
	private void handleOkButton(ActionEvent event) {

		// copy the data to the customer storage
		// Check customer number. Note that this is
		// stored as a String.
		if (tfKdNr.getText().trim().equals("")) {
			cust.setKdNr("");
		} else {
			// Trimmed, but unlike the other text fields not passed through truncate.
			cust.setKdNr(tfKdNr.getText().trim());
		}

		// make sure that the customer exist and has
		// some name
		if (tfName.getText().trim().equals("")) {
			mainApp.showMsgDialog(dialogStage, "Der Name darf nicht leer sein.", cpConst.DLG_INFO);
			tfName.requestFocus();
			return;
		} else {
			cust.setName(truncate(tfName.getText().trim()));
		}

		// copy all other data to the customer data
		cust.setVorName(truncate(tfVorName.getText().trim()));
		cust.setZusatz(truncate(tfZusatz.getText().trim()));
		cust.setStrasse(truncate(tfStrasse.getText().trim()));
		cust.setPlz(truncate(tfPlz.getText().trim()));
		cust.setOrt(truncate(tfOrt.getText().trim()));
		cust.setTel1(truncate(tfTel1.getText().trim()));
		cust.setTel2(truncate(tfTel2.getText().trim()));
		cust.setEmail(truncate(tfEmail.getText().trim()));
		// Rabatt
		if (tfRabatt.getText().trim().equals("")) {
			cust.setRabatt(0.0);
			tfRabatt.setText("0.0");
		} else {
			try {
				cust.setRabatt(Double.parseDouble(tfRabatt.getText().trim()));
			} catch (Exception ex) {
				mainApp.showMsgDialog(dialogStage, "Das Rabatt-Feld hat ein falsches Format.", cpConst.DLG_INFO);
				tfRabatt.requestFocus();
				return;
			}
		}
		// copy the comments
		cust.setBemerk(truncate(taRemarks.getText().trim()));

		// done
		dlgResult = cpConst.DLG_OK;
		dialogStage.close();
	}

	/**
	 * Used to return to the calling routine if OkButton has been pressed (edit
	 * success) or not pressed (edit canceled).
	 *
	 * @return 1 if OK button has been pressed, otherwise 0.
	 */
	@Override
	public int getDlgResult() {
		return dlgResult;
	}

	/**
	 * Store the stage (dialog box) so we can directly access it.
	 *
	 * @param dialogStage
	 */
	@Override
	public void setDialogStage(Stage dialogStage) {
		this.dialogStage = dialogStage;
	}

	/**
	 * Sets the customer to be edited in the dialog. Simulating here a neutral erase
	 * of the customer data.
	 *
	 * @param cust customer to be edited.
	 *
	 */
	public void setCust(Customer cust) {
		// simulate a neutral erase
		if (cust == null) {
			// A new Customer gets no uid here, so lblId shows <NEU> instead.
			this.cust = new Customer();
			lblHeader.setText("Neuen Kunden anlegen");
			lblId.setText("<NEU>");
			// This placeholder is a real field value: unless the user clears or replaces it,
			// handleOkButton stores "<NEU>" as the customer number.
			tfKdNr.setText("<NEU>");
			tfName.setText("");
			tfVorName.setText("");
			tfZusatz.setText("");
			tfStrasse.setText("");
			tfPlz.setText("");
			tfOrt.setText("");
			tfTel1.setText("");
			tfTel2.setText("");
			tfEmail.setText("");
			tfRabatt.setText("0.0");
			taRemarks.setText("");
		} else {
			// copy the customer data for editing
			this.cust = cust;
			lblHeader.setText("Kunde ändern");
			lblId.setText(String.valueOf(cust.getUid()));
			tfKdNr.setText(cust.getKdNr());
			tfName.setText(cust.getName());
			tfVorName.setText(cust.getVorName());
			tfZusatz.setText(cust.getZusatz());
			tfStrasse.setText(cust.getStrasse());
			tfPlz.setText(cust.getPlz());
			tfOrt.setText(cust.getOrt());
			tfTel1.setText(cust.getTel1());
			tfTel2.setText(cust.getTel2());
			tfEmail.setText(cust.getEmail());
			// Double.toString gives a form such as "5.0", which parseDouble reads back on OK.
			tfRabatt.setText(Double.toString(cust.getRabatt()));
			taRemarks.setText(cust.getBemerk());
		}
		// set the focus to the text field
		tfName.requestFocus();
	}

	/**
	 * Returns the current customer in the dialog. It might be some changed or not.
	 *
	 * @return the current customer.
	 */
	public Customer getCust() {
		return cust;
	}

	/**
	 * Allows the mainApp to set the label in the on-top bar
	 *
	 */
	public void setLabel(String txt) {
		lblHeader.setText(txt);
	}

	/**
	 * Allows access to the main app
	 *
	 */
	@Override
	public void setMainApp(Main mainApp) {

		// set reference to the main app
		this.mainApp = mainApp;
	}

	/**
	 * Truncate a string to a maximum of 255 characters.
	 *
	 * @param value
	 * 
	 * @return
	 */
	public static String truncate(String value) {
		// null is returned unchanged; longer text keeps its first 255 characters, so 300
		// characters become 255.
		if (value != null && value.length() > 255) {
			value = value.substring(0, 255);
		}
		return value;
	}

}
