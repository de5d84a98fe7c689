/*
 * Backs the general settings screen of the cash register. initialize fills every choice box with
 * fixed German labels. setMainApp must run next: it locks fields for demo or non-admin users, and
 * it loads values from mainApp.dbProps and mainApp.props, mapping each stored code to its label.
 * The save button maps the labels back to codes, writes both stores, and may ask for a program
 * exit or switch to the logon view. Cancel discards the edits. Both buttons remove the node given
 * to setParent from mainApp.rootLayout.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.services.cpConst;
import ch.velvera.cashpal.vk.KeyBoardPopup;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.AnchorPane;

import javax.persistence.EntityManager;

public class SettingsAllgController implements Initializable {

	// Reference to the main application
	private Main mainApp;

	/**
	 * Set to false at the start of each save and to true when the screen mode or the auto-logoff
	 * value changes; if it is true, the user is asked whether to exit the program.
	 */
	private Boolean restart;
	/**
	 * Set to true only after a successful mode switch in demo mode, and never reset, so it stays
	 * true for the life of this controller instance.
	 */
	private Boolean logout = false;
	/**
	 * The node of this view inside rootLayout, removed by both buttons; setParent must be called
	 * before either button is used.
	 */
	private Parent parent;

	@FXML
	private AnchorPane content;

	@FXML
	private ChoiceBox<String> cbCurrency;
	@FXML
	private ChoiceBox<String> cbCurrency2;
	@FXML
	private ChoiceBox<String> cbMwst;
	@FXML
	private NumberTextField tfKurs;
	@FXML
	private NumberTextField tfKurs2;
	@FXML
	private NumberTextField tfUst1;
	@FXML
	private NumberTextField tfUst2;
	@FXML
	private NumberTextField tfUst3;

	@FXML
	private NumberTextField tfUstC1;
	@FXML
	private NumberTextField tfUstC2;
	@FXML
	private NumberTextField tfUstC3;
	@FXML
	private ChoiceBox<String> cbOSKeyboard;

	@FXML
	private ChoiceBox<String> cbRunden;
	@FXML
	private ChoiceBox<String> cbAutoKumul;

	@FXML
	private ChoiceBox<String> cbSprache;
	@FXML
	private ChoiceBox<String> cbLocale;
	@FXML
	private ChoiceBox<String> cbScreen;
	
	@FXML
	private ChoiceBox<String> cbLogoff;

	@FXML
	private ChoiceBox<String> cbMode;

	@FXML
	private ChoiceBox<String> cbRgCopy;

	@FXML
	private ChoiceBox<String> cbAbschluss;
	
	/**
	 * The constructor is called before the initialize() method.
	 */
	public SettingsAllgController() {
	}

	/**
	 * Initializes the controller class. This method is automatically called
	 * after the fxml file has been loaded.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// These labels are the exact strings that setMainApp selects and handleExitBtn switches
		// on, so renaming an item here means changing both places as well, or the selection stays
		// empty or falls to a default branch.
		cbCurrency.getItems().add("CHF");
		cbCurrency.getItems().add("EUR");
		cbCurrency.getItems().add("USD");

		// "<KEINE>" is the entry that the save treats as having no second currency, which clears
		// mainApp.has2currency.
		cbCurrency2.getItems().add("<KEINE>");
		cbCurrency2.getItems().add("EUR");
		cbCurrency2.getItems().add("CHF");
		cbCurrency2.getItems().add("USD");

		cbMwst.getItems().add("EIN");
		cbMwst.getItems().add("AUS");

		cbRunden.getItems().add("EIN");
		cbRunden.getItems().add("AUS");

		cbAutoKumul.getItems().add("EIN");
		cbAutoKumul.getItems().add("AUS");

		cbSprache.getItems().add("Deutsch");

		cbLocale.getItems().add("Schweiz");
		cbLocale.getItems().add("Deutschland");

		cbScreen.getItems().add("Desktop");
		cbScreen.getItems().add("Tablet");

		cbOSKeyboard.getItems().add("EIN");
		cbOSKeyboard.getItems().add("AUS");

		// These labels map to seconds in the props key "autologoff": AUS=0, 30 Sekunden=30, 1
		// Minute=60, 2 Minuten=120, 5 Minuten=300, 10 Minuten=600.
		cbLogoff.getItems().add("AUS");
		cbLogoff.getItems().add("30 Sekunden");
		cbLogoff.getItems().add("1 Minute");
		cbLogoff.getItems().add("2 Minuten");
		cbLogoff.getItems().add("5 Minuten");
		cbLogoff.getItems().add("10 Minuten");

		cbMode.getItems().add("Gastro");
		cbMode.getItems().add("Retail");
		
		cbRgCopy.getItems().add("EIN");
		cbRgCopy.getItems().add("AUS");

		// Warengruppen is stored as "0" and Sparten as "1" under the props key "mode.abschluss".
		cbAbschluss.getItems().add("Warengruppen");
		cbAbschluss.getItems().add("Sparten");

	}

	/**
	 * Is called by the main application to give a reference back to itself.
	 *
	 * @param mainApp
	 */
	public void setMainApp(Main mainApp) {
		this.mainApp = mainApp;

		// Demo mode or a non-admin user locks the VAT rates, language and locale; a non-admin user
		// also loses kurs2, both currencies, the VAT switch, mode, Abschluss and rounding. tfKurs,
		// screen, keyboard, logoff, autokumul and rgcopy stay enabled here for every user.
		// mainApp.currentUser must be set before this call.
		if (mainApp.isDemo || !mainApp.currentUser.isAdmin()) {
			tfUst1.setDisable(true);
			tfUst2.setDisable(true);
			tfUst3.setDisable(true);
			tfUstC1.setDisable(true);
			tfUstC2.setDisable(true);
			tfUstC3.setDisable(true);
			cbSprache.setDisable(true);
			cbLocale.setDisable(true);
		}
		if (!mainApp.currentUser.isAdmin()) {
			tfKurs2.setDisable(true);
			tfUst1.setDisable(true);
			tfUst2.setDisable(true);
			tfUst3.setDisable(true);
			tfUstC1.setDisable(true);
			tfUstC2.setDisable(true);
			tfUstC3.setDisable(true);
			cbMwst.setDisable(true);
			cbCurrency.setDisable(true);
			cbCurrency2.setDisable(true);
			cbSprache.setDisable(true);
			cbLocale.setDisable(true);
			cbMode.setDisable(true);
			cbAbschluss.setDisable(true);
			cbRunden.setDisable(true);
		}

		// Allgemeine Einstellungsparameter
		tfKurs.setText(mainApp.dbProps.getProperty("kurs", "1.15"));
		tfKurs2.setText(mainApp.dbProps.getProperty("kurs2", "1.00"));
		tfUst1.setText(mainApp.dbProps.getProperty("ust1", "7.7"));
		tfUst2.setText(mainApp.dbProps.getProperty("ust2", "2.5"));
		tfUst3.setText(mainApp.dbProps.getProperty("ust3", "3.7"));

		tfUstC1.setText(mainApp.dbProps.getProperty("ustC1", "4"));
		tfUstC2.setText(mainApp.dbProps.getProperty("ustC2", "5"));
		tfUstC3.setText(mainApp.dbProps.getProperty("ustC3", "6"));

		// A stored value that is not among the items leaves the selection empty, so the empty
		// check below falls back to a default. Without it, the switches in handleExitBtn would run
		// on a null item.
		cbCurrency.getSelectionModel().select(mainApp.dbProps.getProperty("currency", "CHF"));
		if (cbCurrency.getSelectionModel().isEmpty()) {
			cbCurrency.getSelectionModel().select("CHF");
		}
		cbCurrency2.getSelectionModel().select(mainApp.dbProps.getProperty("currency2", "EUR"));
		if (cbCurrency2.getSelectionModel().isEmpty()) {
			cbCurrency2.getSelectionModel().select("EUR");
		}
		cbMwst.getSelectionModel().select(mainApp.dbProps.getProperty("ust", "EIN"));
		if (cbMwst.getSelectionModel().isEmpty()) {
			cbMwst.getSelectionModel().select("EIN");
		}
		// Rundungsmodus
		switch (mainApp.props.getProperty("rounding", "ON")) {
		case "OFF":
			cbRunden.getSelectionModel().select("AUS");
			break;
		default:
			cbRunden.getSelectionModel().select("EIN");
			break;
		}

		// The default runs the other way here: only an exact "ON" selects EIN, and any other
		// value, for example "on", selects AUS.
		switch (mainApp.props.getProperty("autokumul", "ON")) {
		case "ON":
			cbAutoKumul.getSelectionModel().select("EIN");
			break;
		default:
			cbAutoKumul.getSelectionModel().select("AUS");
			break;
		}

		// Sprache
		switch (mainApp.props.getProperty("lang", "Deutsch")) {
		case "de":
			cbSprache.getSelectionModel().select("Deutsch");
			break;
		default:
			cbSprache.getSelectionModel().select("Deutsch");
			break;
		} // Sprache

		// ISO - Kuerzel des Landes - z.B. CH, DE ...
		switch (mainApp.props.getProperty("locale", "CH")) {
		case "DE":
			cbLocale.getSelectionModel().select("Deutschland");
			break;
		default:
			cbLocale.getSelectionModel().select("Schweiz");
			break;
		} // ISO - Kuerzel des Landes

		// Screen Modus
		switch (mainApp.props.getProperty("screen", "Desk")) {
		case "Desk":
			cbScreen.getSelectionModel().select("Desktop");
			break;
		default:
			cbScreen.getSelectionModel().select("Tablet");
			break;
		} // Screen Modus

		// OS Keyboard
		switch (mainApp.props.getProperty("oskeyboard", "on")) {
		case "off":
			cbOSKeyboard.getSelectionModel().select("AUS");
			break;
		default:
			cbOSKeyboard.getSelectionModel().select("EIN");
			break;
		} // OS Keyboard

		// Auto-Logoff
		switch (mainApp.props.getProperty("autologoff", "0")) {
		case "0": // Aus
			cbLogoff.getSelectionModel().select("AUS");
			break;
		case "30": // 30s
			cbLogoff.getSelectionModel().select("30 Sekunden");
			break;
		case "60": // 1min
			cbLogoff.getSelectionModel().select("1 Minute");
			break;
		case "120": // 2min
			cbLogoff.getSelectionModel().select("2 Minuten");
			break;
		case "300": // 5min
			cbLogoff.getSelectionModel().select("5 Minuten");
			break;
		case "600": // 10min
			cbLogoff.getSelectionModel().select("10 Minuten");
			break;
		default:
			cbLogoff.getSelectionModel().select("1 Minute");
			break;
		} // Auto-Logoff

		// Modus
		cbMode.getSelectionModel().select(mainApp.props.getProperty("mode", "Retail"));
		if (cbMode.getSelectionModel().isEmpty()) {
			cbMode.getSelectionModel().select("Retail");
		}

		// Typ fuer die virtuelle Tastatur
		tfKurs.getProperties().put("vkType", "numeric");
		tfKurs2.getProperties().put("vkType", "numeric");
		tfUst1.getProperties().put("vkType", "numeric");
		tfUst2.getProperties().put("vkType", "numeric");
		tfUst3.getProperties().put("vkType", "numeric");
		tfUstC1.getProperties().put("vkType", "numeric");
		tfUstC2.getProperties().put("vkType", "numeric");
		tfUstC3.getProperties().put("vkType", "numeric");

		// RG Copy
		switch (mainApp.props.getProperty("rgcopy.store", "off")) {
		case "on":
			cbRgCopy.getSelectionModel().select("EIN");
			break;
		default:
			cbRgCopy.getSelectionModel().select("AUS");
			break;
		}

		// Abschluss
		switch (mainApp.props.getProperty("mode.abschluss", "0")) {
		case "1":
			cbAbschluss.getSelectionModel().select("Sparten");
			break;
		default:
			cbAbschluss.getSelectionModel().select("Warengruppen");
			break;
		}

		mainApp.cursorDefault();
	}

	@FXML
	private void handleCancelBtn(ActionEvent event) {
		// Nothing is written here: the edits are dropped, timers resume and the view is removed.
		mainApp.enableTimers();
		mainApp.rootLayout.getChildren().remove(parent);
	} // handleCancelBtn

	@FXML
	private void handleExitBtn(ActionEvent event) {

		restart = false;
		// The save runs later on the FX application thread through runLater, after this handler
		// has returned.
		mainApp.cursorWait();

		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				String oldVal = "";

				// Currency and VAT values go into dbProps straight from the selections.
				// has2currency and hasMwst are recomputed from the stored values, so they apply
				// without a restart.
				mainApp.dbProps.setProperty("currency", cbCurrency.getSelectionModel().getSelectedItem());
				mainApp.dbProps.setProperty("currency2", cbCurrency2.getSelectionModel().getSelectedItem());
				if (mainApp.dbProps.getProperty("currency2", "EUR").equals("<KEINE>")) {
					mainApp.has2currency = false;
				} else {
					mainApp.has2currency = true;
				}
				mainApp.dbProps.setProperty("ust", cbMwst.getSelectionModel().getSelectedItem());
				if (mainApp.dbProps.getProperty("ust", "EIN").equals("AUS")) {
					mainApp.hasMwst = false;
				} else {
					mainApp.hasMwst = true;
				}
				// Rates are stored as trimmed text; no numeric check happens in this method.
				mainApp.dbProps.setProperty("kurs", tfKurs.getText().trim());
				mainApp.dbProps.setProperty("kurs2", tfKurs2.getText().trim());
				mainApp.dbProps.setProperty("ust1", tfUst1.getText().trim());
				mainApp.dbProps.setProperty("ust2", tfUst2.getText().trim());
				mainApp.dbProps.setProperty("ust3", tfUst3.getText().trim());

				mainApp.dbProps.setProperty("ustC1", tfUstC1.getText().trim());
				mainApp.dbProps.setProperty("ustC2", tfUstC2.getText().trim());
				mainApp.dbProps.setProperty("ustC3", tfUstC3.getText().trim());

				// The old screen code is captured before it is overwritten; for example, Desk to
				// Tab sets restart.
				oldVal = mainApp.props.getProperty("screen", "Desk");

				// Each switch on a selected item relies on setMainApp having selected one, because
				// a switch on a null String throws NullPointerException.
				switch (cbScreen.getSelectionModel().getSelectedItem()) {
				case "Tablet":
					mainApp.props.setProperty("screen", "Tab");
					break;
				default:
					mainApp.props.setProperty("screen", "Desk");
					break;
				}
				if (!oldVal.equals(mainApp.props.getProperty("screen", "Desk"))) {
					restart = true;
				}
				// doRounding and doKumul on mainApp are updated at once along with the stored
				// code.
				switch (cbRunden.getSelectionModel().getSelectedItem()) {
				case "EIN":
					mainApp.props.setProperty("rounding", "ON");
					mainApp.doRounding = true;
					break;
				default:
					mainApp.props.setProperty("rounding", "OFF");
					mainApp.doRounding = false;
					break;
				}
				switch (cbAutoKumul.getSelectionModel().getSelectedItem()) {
				case "EIN":
					mainApp.props.setProperty("autokumul", "ON");
					mainApp.doKumul = true;
					break;
				default:
					mainApp.props.setProperty("autokumul", "OFF");
					mainApp.doKumul = false;
					break;
				}
				// Only "Deutsch" exists, and it is stored as "de" under "lang".
				switch (cbSprache.getSelectionModel().getSelectedItem()) {
				case "Deutsch":
					mainApp.props.setProperty("lang", "de");
					break;
				default:
					break;
				}
				switch (cbLocale.getSelectionModel().getSelectedItem()) {
				case "Schweiz":
					mainApp.props.setProperty("locale", "CH");
					break;
				case "Deutschland":
					mainApp.props.setProperty("locale", "DE");
					break;
				default:
					break;
				}
				// EIN creates a popup when none exists, then enables it; AUS disables the existing
				// popup.
				switch (cbOSKeyboard.getSelectionModel().getSelectedItem()) {
				case "EIN":
					mainApp.props.setProperty("oskeyboard", "on");
					// A station without a keyboard popup gets one here, which is then enabled.
					if (mainApp.vkPopup == null) {
						mainApp.vkPopup = new KeyBoardPopup();
					}

					mainApp.vkPopup.setEnabled(true);
					break;
				case "AUS":
					mainApp.props.setProperty("oskeyboard", "off");

					mainApp.vkPopup.setEnabled(false);
					break;
				default:
					break;
				}

				/*--- 'Auto Logoff' mit 'vorher' vergleichen ---*/
				oldVal = mainApp.props.getProperty("autologoff", "0");

				/*--- Parameter schreiben ---*/
				switch (cbLogoff.getSelectionModel().getSelectedItem()) {
				case "AUS":
					mainApp.props.setProperty("autologoff", "0");
					break;
				case "30 Sekunden":
					mainApp.props.setProperty("autologoff", "30");
					break;
				case "1 Minute":
					mainApp.props.setProperty("autologoff", "60");
					break;
				case "2 Minuten":
					mainApp.props.setProperty("autologoff", "120");
					break;
				case "5 Minuten":
					mainApp.props.setProperty("autologoff", "300");
					break;
				case "10 Minuten":
					mainApp.props.setProperty("autologoff", "600");
					break;
				default:
					break;
				} // Auto Logoff

				/*--- wurde 'Auto Logoff' geändert? ---*/
				if (!oldVal.equals(mainApp.props.getProperty("autologoff", "0"))) {
					restart = true;
				} // if 'Auto Logoff' geändert

				oldVal = mainApp.props.getProperty("mode", "Retail");

				// The mode switch is checked and applied only in demo mode. Otherwise the new mode
				// is just stored below with no check and no table plan reload.
				if (!oldVal.equals(cbMode.getSelectionModel().getSelectedItem()) && mainApp.isDemo) {

					// Counts open tables (open, or a non-zero openSum) and order items with rgNr
					// 0; either count above zero blocks the switch.
					EntityManager em1 = mainApp.emf.createEntityManager();
					Number n = (Number) em1.createQuery("select count(*) from Tisch where open is true or openSum <> 0")
							.getSingleResult();
					/*--- es gibt offene Bestellungen ---*/
					Number m = (Number) em1.createQuery("select count(*) from OrderItem where rgNr = 0")
							.getSingleResult();

					em1.close();

					// This path returns before the mode, rgcopy and Abschluss are stored and
					// before anything is written to cashpal.cfg or persisted through emf, although
					// the earlier in-memory changes to dbProps, props and the mainApp flags
					// already hold.
					if ((n.intValue() > 0) || (m.intValue() > 0)) {
						/*--- 'Modus' auf 'vorher' setzen */
						cbMode.getSelectionModel().select(oldVal);

						mainApp.showMsgDialog(null,
								"Der Modus kann nicht geändert werden, da noch Vorgänge/Tische offen sind!",
								cpConst.DLG_WARN);
						// noch Tische offen --> Modus nicht ändern
						mainApp.cursorDefault();
						cbMode.requestFocus();
						return;
					} else {
						// Loads the table plan file for the new mode, sets isRetail and
						// reloadTische, then sets logout so that the logon view is shown after
						// saving.
						if (cbMode.getSelectionModel().getSelectedItem().equalsIgnoreCase("Retail")) {
							/*--- Retail ---*/
							mainApp.readTischData("Data/Import/Tischplan_Retail.tpl");
							mainApp.isRetail = true;
							mainApp.reloadTische = true;
						} else {
							/*--- Gastro ---*/
							mainApp.readTischData("Data/Import/Tischplan_Gastro.tpl");
							mainApp.isRetail = false;
							mainApp.reloadTische = true;
						}

						logout = true;
					}
				} // if 'Mode' geändert

				// The mode is stored even outside demo mode, where no check or reload took place.
				mainApp.props.setProperty("mode", cbMode.getSelectionModel().getSelectedItem());

				switch (cbRgCopy.getSelectionModel().getSelectedItem()) {
				case "EIN":
					mainApp.props.setProperty("rgcopy.store", "on");
					break;
				default:
					mainApp.props.setProperty("rgcopy.store", "off");
					break;
				}

				switch (cbAbschluss.getSelectionModel().getSelectedItem()) {
				case "Sparten":
					mainApp.props.setProperty("mode.abschluss", "1");
					break;
				default:
					mainApp.props.setProperty("mode.abschluss", "0");
					break;
				}

				// Props are written to cashpal.cfg first, then dbProps are persisted through emf,
				// and loadVat is called only after the new VAT rates are stored.
				mainApp.writeProperties("cashpal.cfg");
				mainApp.dbProps.writeProps(mainApp.emf);
				mainApp.loadVat();

				// On OK, Platform.exit is requested; the lines below still run in this call.
				// Otherwise the changes stay stored and apply at the next program start.
				if (restart) {
					int res = mainApp.showYesNoDialog(null,
							"Die Änderungen sind erst beim nächsten Programmstart wirksam.\nKasse beenden?");
					if (res == cpConst.DLG_OK) {
						Platform.exit();
					}
				} // if restart
				
				mainApp.cursorDefault();
				mainApp.enableTimers();
				mainApp.rootLayout.getChildren().remove(parent);

				// After a mode switch, the settings menu and the booking view are hidden and the
				// logon view is shown.
				if (logout) {
					mainApp.hideSettingsMenu();
					mainApp.showLogonView();
					mainApp.hideMainBookingView();
				}
			}
		});/*--- Platform.runLater() ---*/
	} // handleExitBtn

	// pass the Parent to the controller
	public void setParent(Parent parent) {
		// Must be called with the node of this view in rootLayout, so that both buttons can remove
		// it.
		this.parent = parent;
	}
	
} // SettingsAllgController
