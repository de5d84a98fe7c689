/*
 * Provides the printer settings view for eight printer slots, each with a system printer, a label,
 * a receipt type, an active flag and an ESC/POS flag. initialize fills the choice lists, then
 * setMainApp copies the stored properties into the controls, so the FXML loader must run before
 * setMainApp. The OK handler writes every control back under printerN keys, saves cashpal.cfg and
 * reloads the printers. Cancel only closes the view. The per-slot buttons and checkboxes find
 * their slot number in their own minHeight and use it to print a test page, upload a logo or
 * enable the slot's row.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.services.IPrintEngine;
import ch.velvera.cashpal.services.PrintEngineESCP;
import ch.velvera.cashpal.services.PrintEngineRAW;
import ch.velvera.cashpal.services.cpConst;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.print.Printer;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

public class SettingsPrtController implements Initializable {
	/**
	 * Gives access to the shared props, the config file, the cursor, the timers and rootLayout; it
	 * is set in setMainApp, and every handler relies on it afterwards.
	 */
	private Main mainApp;
	/**
	 * Read after saving to decide whether to ask for a restart; handleExitBtn sets it to false
	 * before the save runs.
	 */
	private Boolean restart;
	/**
	 * Root node of this view; both close handlers remove it from mainApp.rootLayout.
	 */
	private Parent parent;
	/**
	 * Holds the system printer name for each slot, stored under the key printerN, where N is the
	 * digit at the end of the field name.
	 */
	@FXML
	private ChoiceBox<String> cbPrinter1,
			cbPrinter8,
			cbPrinter2,
			cbPrinter3,
			cbPrinter4,
			cbPrinter5,
			cbPrinter6,
			cbPrinter7;
	/**
	 * Holds the user label for each slot, stored trimmed under printerNname.
	 */
	@FXML
	private TextField tfPrinter1,
			tfPrinter2,
			tfPrinter3,
			tfPrinter4,
			tfPrinter5,
			tfPrinter6,
			tfPrinter7,
			tfPrinter8;
	/**
	 * Holds the receipt type for each slot, stored under printerNtype.
	 */
	@FXML
	private ChoiceBox<String> cbPrType1,
			cbPrType2,
			cbPrType3,
			cbPrType4,
			cbPrType5,
			cbPrType6,
			cbPrType7,
			cbPrType8;
	/**
	 * cbPrActiveN maps to printerNon and enables the slot's row; cbEscPosN maps to printerNescp,
	 * picks the ESC/POS engine for test pages and must be checked before a logo can be uploaded.
	 */
	@FXML
	private CheckBox cbPrActive1,
			cbPrActive2,
			cbPrActive3,
			cbPrActive4,
			cbPrActive5,
			cbPrActive6,
			cbPrActive7,
			cbPrActive8,
			cbEscPos1,
			cbEscPos2,
			cbEscPos3,
			cbEscPos4,
			cbEscPos5,
			cbEscPos6,
			cbEscPos7,
			cbEscPos8;
	/**
	 * Row of settings controls for each slot, disabled while the slot is inactive.
	 */
	@FXML
	private HBox hbPrinter1,
			hbPrinter2,
			hbPrinter3,
			hbPrinter4,
			hbPrinter5,
			hbPrinter6,
			hbPrinter7,
			hbPrinter8;

	//~ Methode wird von Java aufgerufen, um die FXML-Datei zu initialisieren.
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Offers every printer the system reports in all eight slots, in the same order, so an
		// installed printer can be assigned to any slot. If no printer is installed, the lists
		// stay empty.
		for (Iterator<Printer> it = Printer.getAllPrinters().iterator(); it.hasNext(); ) {
			Printer prt = it.next();
			cbPrinter1.getItems().add(prt.getName());
			cbPrinter2.getItems().add(prt.getName());
			cbPrinter3.getItems().add(prt.getName());
			cbPrinter4.getItems().add(prt.getName());
			cbPrinter5.getItems().add(prt.getName());
			cbPrinter6.getItems().add(prt.getName());
			cbPrinter7.getItems().add(prt.getName());
			cbPrinter8.getItems().add(prt.getName());
		}
		// These four labels are stored literally as printerNtype, so changing their text breaks
		// the match with values that are already saved.
		cbPrType1.getItems().add("Einzelbon");
		cbPrType1.getItems().add("Sammelbon");
		cbPrType1.getItems().add("Rechnung");
		cbPrType1.getItems().add("Zeiterfassung");
		// Copies the four labels from slot 1 into the other slots, which is why slot 1 must be
		// filled first.
		cbPrType2.getItems().addAll(cbPrType1.getItems());
		cbPrType3.getItems().addAll(cbPrType1.getItems());
		cbPrType4.getItems().addAll(cbPrType1.getItems());
		cbPrType5.getItems().addAll(cbPrType1.getItems());
		cbPrType6.getItems().addAll(cbPrType1.getItems());
		cbPrType7.getItems().addAll(cbPrType1.getItems());
		cbPrType8.getItems().addAll(cbPrType1.getItems());
	}

	//~ Is called by the main application to give a reference back to itself.
	public void setMainApp(Main mainApp) {
		this.mainApp = mainApp;
		// Selects the saved printer name. If nothing is saved, the empty default matches no listed
		// printer.
		cbPrinter1.getSelectionModel().select(mainApp.props.getProperty("printer1", ""));
		cbPrinter2.getSelectionModel().select(mainApp.props.getProperty("printer2", ""));
		cbPrinter3.getSelectionModel().select(mainApp.props.getProperty("printer3", ""));
		cbPrinter4.getSelectionModel().select(mainApp.props.getProperty("printer4", ""));
		cbPrinter5.getSelectionModel().select(mainApp.props.getProperty("printer5", ""));
		cbPrinter6.getSelectionModel().select(mainApp.props.getProperty("printer6", ""));
		cbPrinter7.getSelectionModel().select(mainApp.props.getProperty("printer7", ""));
		cbPrinter8.getSelectionModel().select(mainApp.props.getProperty("printer8", ""));
		// Only the first three slots have preset labels. The others default to empty text.
		tfPrinter1.setText(mainApp.props.getProperty("printer1name", "KÜCHE"));
		tfPrinter2.setText(mainApp.props.getProperty("printer2name", "BUFFET"));
		tfPrinter3.setText(mainApp.props.getProperty("printer3name", "RECHNUNG"));
		tfPrinter4.setText(mainApp.props.getProperty("printer4name", ""));
		tfPrinter5.setText(mainApp.props.getProperty("printer5name", ""));
		tfPrinter6.setText(mainApp.props.getProperty("printer6name", ""));
		tfPrinter7.setText(mainApp.props.getProperty("printer7name", ""));
		tfPrinter8.setText(mainApp.props.getProperty("printer8name", ""));
		cbPrType1.getSelectionModel().select(mainApp.props.getProperty("printer1type", "Einzelbon"));
		cbPrType2.getSelectionModel().select(mainApp.props.getProperty("printer2type", "Einzelbon"));
		cbPrType3.getSelectionModel().select(mainApp.props.getProperty("printer3type", "Einzelbon"));
		cbPrType4.getSelectionModel().select(mainApp.props.getProperty("printer4type", "Einzelbon"));
		cbPrType5.getSelectionModel().select(mainApp.props.getProperty("printer5type", "Einzelbon"));
		cbPrType6.getSelectionModel().select(mainApp.props.getProperty("printer6type", "Einzelbon"));
		cbPrType7.getSelectionModel().select(mainApp.props.getProperty("printer7type", "Einzelbon"));
		cbPrType8.getSelectionModel().select(mainApp.props.getProperty("printer8type", "Einzelbon"));
		// A slot counts as active when its stored value is anything but "0"; getSelectedStr writes
		// "1" or "0".
		cbPrActive1.setSelected(mainApp.props.getProperty("printer1on", "0").compareTo("0") != 0);
		// The row is enabled only when compareTo returns exactly 1. For the stored "1", '1' minus
		// '0' gives 1, so the row is enabled; for "0" the result is 0 and the row is disabled.
		hbPrinter1.setDisable(!(mainApp.props.getProperty("printer1on", "0").compareTo("0") == 1));
		cbPrActive2.setSelected(mainApp.props.getProperty("printer2on", "0").compareTo("0") != 0);
		hbPrinter2.setDisable(!(mainApp.props.getProperty("printer2on", "0").compareTo("0") == 1));
		cbPrActive3.setSelected(mainApp.props.getProperty("printer3on", "0").compareTo("0") != 0);
		hbPrinter3.setDisable(!(mainApp.props.getProperty("printer3on", "0").compareTo("0") == 1));
		cbPrActive4.setSelected(mainApp.props.getProperty("printer4on", "0").compareTo("0") != 0);
		hbPrinter4.setDisable(!(mainApp.props.getProperty("printer4on", "0").compareTo("0") == 1));
		cbPrActive5.setSelected(mainApp.props.getProperty("printer5on", "0").compareTo("0") != 0);
		hbPrinter5.setDisable(!(mainApp.props.getProperty("printer5on", "0").compareTo("0") == 1));
		cbPrActive6.setSelected(mainApp.props.getProperty("printer6on", "0").compareTo("0") != 0);
		hbPrinter6.setDisable(!(mainApp.props.getProperty("printer6on", "0").compareTo("0") == 1));
		cbPrActive7.setSelected(mainApp.props.getProperty("printer7on", "0").compareTo("0") != 0);
		hbPrinter7.setDisable(!(mainApp.props.getProperty("printer7on", "0").compareTo("0") == 1));
		cbPrActive8.setSelected(mainApp.props.getProperty("printer8on", "0").compareTo("0") != 0);
		hbPrinter8.setDisable(!(mainApp.props.getProperty("printer8on", "0").compareTo("0") == 1));
		// ESC/POS flags are read like the active flags, but they do not affect any row's enabled
		// state.
		cbEscPos1.setSelected(mainApp.props.getProperty("printer1escp", "0").compareTo("0") != 0);
		cbEscPos2.setSelected(mainApp.props.getProperty("printer2escp", "0").compareTo("0") != 0);
		cbEscPos3.setSelected(mainApp.props.getProperty("printer3escp", "0").compareTo("0") != 0);
		cbEscPos4.setSelected(mainApp.props.getProperty("printer4escp", "0").compareTo("0") != 0);
		cbEscPos5.setSelected(mainApp.props.getProperty("printer5escp", "0").compareTo("0") != 0);
		cbEscPos6.setSelected(mainApp.props.getProperty("printer6escp", "0").compareTo("0") != 0);
		cbEscPos7.setSelected(mainApp.props.getProperty("printer7escp", "0").compareTo("0") != 0);
		cbEscPos8.setSelected(mainApp.props.getProperty("printer8escp", "0").compareTo("0") != 0);
		// Resets the cursor, which is presumably set to busy while this view opens.
		mainApp.cursorDefault();
	}

	//~ Ok-Button
	@FXML
	private void handleExitBtn(ActionEvent event) {
		// Restart stays false on this path, so the dialog below is skipped after the save.
		restart = false;
		// Shows the busy cursor now. The save runs in runLater, after this handler returns, and
		// cursorDefault resets the cursor at the end.
		mainApp.cursorWait();
		Platform.runLater(new Runnable() {
			public void run() {
				// Declared but not read in the shown code.
				String oldVal = "";
				// Properties rejects null values, so a slot whose printer or type has no selection
				// makes setProperty throw here, before anything is written.
				mainApp.props.setProperty("printer1", cbPrinter1.getSelectionModel().getSelectedItem());
				mainApp.props.setProperty("printer2", cbPrinter2.getSelectionModel().getSelectedItem());
				mainApp.props.setProperty("printer3", cbPrinter3.getSelectionModel().getSelectedItem());
				mainApp.props.setProperty("printer4", cbPrinter4.getSelectionModel().getSelectedItem());
				mainApp.props.setProperty("printer5", cbPrinter5.getSelectionModel().getSelectedItem());
				mainApp.props.setProperty("printer6", cbPrinter6.getSelectionModel().getSelectedItem());
				mainApp.props.setProperty("printer7", cbPrinter7.getSelectionModel().getSelectedItem());
				mainApp.props.setProperty("printer8", cbPrinter8.getSelectionModel().getSelectedItem());
				mainApp.props.setProperty("printer1type", cbPrType1.getSelectionModel().getSelectedItem());
				mainApp.props.setProperty("printer2type", cbPrType2.getSelectionModel().getSelectedItem());
				mainApp.props.setProperty("printer3type", cbPrType3.getSelectionModel().getSelectedItem());
				mainApp.props.setProperty("printer4type", cbPrType4.getSelectionModel().getSelectedItem());
				mainApp.props.setProperty("printer5type", cbPrType5.getSelectionModel().getSelectedItem());
				mainApp.props.setProperty("printer6type", cbPrType6.getSelectionModel().getSelectedItem());
				mainApp.props.setProperty("printer7type", cbPrType7.getSelectionModel().getSelectedItem());
				mainApp.props.setProperty("printer8type", cbPrType8.getSelectionModel().getSelectedItem());
				mainApp.props.setProperty("printer1name", tfPrinter1.getText().trim());
				mainApp.props.setProperty("printer2name", tfPrinter2.getText().trim());
				mainApp.props.setProperty("printer3name", tfPrinter3.getText().trim());
				mainApp.props.setProperty("printer4name", tfPrinter4.getText().trim());
				mainApp.props.setProperty("printer5name", tfPrinter5.getText().trim());
				mainApp.props.setProperty("printer6name", tfPrinter6.getText().trim());
				mainApp.props.setProperty("printer7name", tfPrinter7.getText().trim());
				mainApp.props.setProperty("printer8name", tfPrinter8.getText().trim());
				// Stores the booleans as "1" or "0", the form that setMainApp tests against "0".
				mainApp.props.setProperty("printer1on", getSelectedStr(cbPrActive1.isSelected()));
				mainApp.props.setProperty("printer2on", getSelectedStr(cbPrActive2.isSelected()));
				mainApp.props.setProperty("printer3on", getSelectedStr(cbPrActive3.isSelected()));
				mainApp.props.setProperty("printer4on", getSelectedStr(cbPrActive4.isSelected()));
				mainApp.props.setProperty("printer5on", getSelectedStr(cbPrActive5.isSelected()));
				mainApp.props.setProperty("printer6on", getSelectedStr(cbPrActive6.isSelected()));
				mainApp.props.setProperty("printer7on", getSelectedStr(cbPrActive7.isSelected()));
				mainApp.props.setProperty("printer8on", getSelectedStr(cbPrActive8.isSelected()));
				mainApp.props.setProperty("printer1escp", getSelectedStr(cbEscPos1.isSelected()));
				mainApp.props.setProperty("printer2escp", getSelectedStr(cbEscPos2.isSelected()));
				mainApp.props.setProperty("printer3escp", getSelectedStr(cbEscPos3.isSelected()));
				mainApp.props.setProperty("printer4escp", getSelectedStr(cbEscPos4.isSelected()));
				mainApp.props.setProperty("printer5escp", getSelectedStr(cbEscPos5.isSelected()));
				mainApp.props.setProperty("printer6escp", getSelectedStr(cbEscPos6.isSelected()));
				mainApp.props.setProperty("printer7escp", getSelectedStr(cbEscPos7.isSelected()));
				mainApp.props.setProperty("printer8escp", getSelectedStr(cbEscPos8.isSelected()));
				// The file is written before loadPrinters runs, so the printers reload from the
				// settings just saved.
				mainApp.writeProperties("cashpal.cfg");
				mainApp.loadPrinters();
				if (restart) {
					// If confirmed, the "/r /t 00" argument is passed to shutDown.
					int res = mainApp.showYesNoDialog(null, "Die Änderungen sind erst beim nächsten Programmstart wirksam.\nKasse neu starten?");
					if (res == cpConst.DLG_OK) {
						mainApp.shutDown("/r /t 00");
					}
				}
				// Resets the cursor, restarts the timers and removes the view in every case, after
				// the save and any restart prompt.
				mainApp.cursorDefault();
				mainApp.enableTimers();
				mainApp.rootLayout.getChildren().remove(parent);
			}
		});
	}

	//~ Set logo-button
	@FXML
	public void setPrtLogo(ActionEvent event) {
		// The slot number is stored in the button's minHeight; for example, minHeight 3.0 gives
		// slot 3.
		Button b = (Button) event.getSource();
		int ind;
		Double d = b.getMinHeight();
		ind = d.intValue();
		// Logo upload applies only to a slot marked ESC/POS. An unchecked slot or a number outside
		// 1 to 8 returns without opening a dialog.
		switch (ind) {
			case 1:
				if (!cbEscPos1.isSelected()) {
					return;
				}
				break;
			case 2:
				if (!cbEscPos2.isSelected()) {
					return;
				}
				break;
			case 3:
				if (!cbEscPos3.isSelected()) {
					return;
				}
				break;
			case 4:
				if (!cbEscPos4.isSelected()) {
					return;
				}
				break;
			case 5:
				if (!cbEscPos5.isSelected()) {
					return;
				}
				break;
			case 6:
				if (!cbEscPos6.isSelected()) {
					return;
				}
				break;
			case 7:
				if (!cbEscPos7.isSelected()) {
					return;
				}
				break;
			case 8:
				if (!cbEscPos8.isSelected()) {
					return;
				}
				break;
			default:
				return;
		}
		FileChooser fc = new FileChooser();
		fc.setTitle("Logo-Datei öffnen");
		// Starts from the last logo folder saved under imgdir, or from "c:/" if that folder no
		// longer exists. The initial directory is set only when the path really is a directory.
		File dir = new File(mainApp.props.getProperty("imgdir", "c:/"));
		if (!dir.exists()) {
			dir = new File("c:/");
		}
		if (dir.isDirectory()) {
			fc.setInitialDirectory(dir);
		}
		fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Image Files", "*.bmp", "*.jpg", "*.gif"),
				new FileChooser.ExtensionFilter("Alle Dateien", "*.*"));
		// Passing null gives the dialog no owner window. Cancelling returns null and nothing is
		// stored.
		File f = fc.showOpenDialog(null);
		if (f != null) {
			// Remembers the chosen file's folder and saves the config at once, so the next dialog
			// opens there even if the settings are cancelled.
			mainApp.props.setProperty("imgdir", f.getParentFile().getAbsolutePath());
			mainApp.writeProperties("cashpal.cfg");
			IPrintEngine pe;
			// Always builds an ESC/POS engine, because the first switch already rejected
			// non-ESC/POS slots. If the slot has no printer selected, toString throws a
			// NullPointerException.
			switch (ind) {
				case 1:
					pe = new PrintEngineESCP(cbPrinter1.getSelectionModel().getSelectedItem().toString());
					break;
				case 2:
					pe = new PrintEngineESCP(cbPrinter2.getSelectionModel().getSelectedItem().toString());
					break;
				case 3:
					pe = new PrintEngineESCP(cbPrinter3.getSelectionModel().getSelectedItem().toString());
					break;
				case 4:
					pe = new PrintEngineESCP(cbPrinter4.getSelectionModel().getSelectedItem().toString());
					break;
				case 5:
					pe = new PrintEngineESCP(cbPrinter5.getSelectionModel().getSelectedItem().toString());
					break;
				case 6:
					pe = new PrintEngineESCP(cbPrinter6.getSelectionModel().getSelectedItem().toString());
					break;
				case 7:
					pe = new PrintEngineESCP(cbPrinter7.getSelectionModel().getSelectedItem().toString());
					break;
				case 8:
					pe = new PrintEngineESCP(cbPrinter8.getSelectionModel().getSelectedItem().toString());
					break;
				default:
					return;
			}
			// The engine receives mainApp before saveLogo is called, matching the order used for
			// test pages.
			pe.setMainApp(mainApp);
			pe.saveLogo(f);
		}
	}

	//~ Druckt eine Testseite
	@FXML
	public void prtTestPage(ActionEvent event) {
		// Reads the slot number from minHeight, as setPrtLogo does.
		Button b = (Button) event.getSource();
		int ind;
		Double d = b.getMinHeight();
		ind = d.intValue();
		IPrintEngine pe;
		// Uses the printer currently selected in the view, even if it has not been saved yet. A
		// checked ESC/POS box selects PrintEngineESCP; otherwise PrintEngineRAW is used.
		switch (ind) {
			case 1:
				if (cbEscPos1.isSelected()) {
					pe = new PrintEngineESCP(cbPrinter1.getSelectionModel().getSelectedItem().toString());
				} else {
					pe = new PrintEngineRAW(cbPrinter1.getSelectionModel().getSelectedItem().toString());
				}
				break;
			case 2:
				if (cbEscPos2.isSelected()) {
					pe = new PrintEngineESCP(cbPrinter2.getSelectionModel().getSelectedItem().toString());
				} else {
					pe = new PrintEngineRAW(cbPrinter2.getSelectionModel().getSelectedItem().toString());
				}
				break;
			case 3:
				if (cbEscPos3.isSelected()) {
					pe = new PrintEngineESCP(cbPrinter3.getSelectionModel().getSelectedItem().toString());
				} else {
					pe = new PrintEngineRAW(cbPrinter3.getSelectionModel().getSelectedItem().toString());
				}
				break;
			case 4:
				if (cbEscPos4.isSelected()) {
					pe = new PrintEngineESCP(cbPrinter4.getSelectionModel().getSelectedItem().toString());
				} else {
					pe = new PrintEngineRAW(cbPrinter4.getSelectionModel().getSelectedItem().toString());
				}
				break;
			case 5:
				if (cbEscPos5.isSelected()) {
					pe = new PrintEngineESCP(cbPrinter5.getSelectionModel().getSelectedItem().toString());
				} else {
					pe = new PrintEngineRAW(cbPrinter5.getSelectionModel().getSelectedItem().toString());
				}
				break;
			case 6:
				if (cbEscPos6.isSelected()) {
					pe = new PrintEngineESCP(cbPrinter6.getSelectionModel().getSelectedItem().toString());
				} else {
					pe = new PrintEngineRAW(cbPrinter6.getSelectionModel().getSelectedItem().toString());
				}
				break;
			case 7:
				if (cbEscPos7.isSelected()) {
					pe = new PrintEngineESCP(cbPrinter7.getSelectionModel().getSelectedItem().toString());
				} else {
					pe = new PrintEngineRAW(cbPrinter7.getSelectionModel().getSelectedItem().toString());
				}
				break;
			case 8:
				if (cbEscPos8.isSelected()) {
					pe = new PrintEngineESCP(cbPrinter8.getSelectionModel().getSelectedItem().toString());
				} else {
					pe = new PrintEngineRAW(cbPrinter8.getSelectionModel().getSelectedItem().toString());
				}
				break;
			default:
				// A minHeight outside 1 to 8 prints nothing.
				return;
		}
		pe.setMainApp(mainApp);
		pe.printSampler();
	}

	//~ Gibt die Einstellungen eines Druckers je nach Aktiv-Checkbox frei oder sperrt sie
	@FXML
	public void setPrActive(ActionEvent event) {
		// The slot number is stored in the checkbox's minHeight. Numbers outside 1 to 8 match no
		// case and leave every row unchanged.
		CheckBox cb = (CheckBox) event.getSource();
		int ind;
		Double d = cb.getMinHeight();
		ind = d.intValue();
		switch (ind) {
			case 1:
				// Acts on the checkbox's new state only; printerNon is written only when OK is
				// pressed.
				if (cb.isSelected()) {
					hbPrinter1.setDisable(false);
				} else {
					hbPrinter1.setDisable(true);
				}
				break;
			case 2:
				if (cb.isSelected()) {
					hbPrinter2.setDisable(false);
				} else {
					hbPrinter2.setDisable(true);
				}
				break;
			case 3:
				if (cb.isSelected()) {
					hbPrinter3.setDisable(false);
				} else {
					hbPrinter3.setDisable(true);
				}
				break;
			case 4:
				if (cb.isSelected()) {
					hbPrinter4.setDisable(false);
				} else {
					hbPrinter4.setDisable(true);
				}
				break;
			case 5:
				if (cb.isSelected()) {
					hbPrinter5.setDisable(false);
				} else {
					hbPrinter5.setDisable(true);
				}
				break;
			case 6:
				if (cb.isSelected()) {
					hbPrinter6.setDisable(false);
				} else {
					hbPrinter6.setDisable(true);
				}
				break;
			case 7:
				if (cb.isSelected()) {
					hbPrinter7.setDisable(false);
				} else {
					hbPrinter7.setDisable(true);
				}
				break;
			case 8:
				if (cb.isSelected()) {
					hbPrinter8.setDisable(false);
				} else {
					hbPrinter8.setDisable(true);
				}
				break;
		}
	}

	//~ Liefert 1, falls sel true ist, sonst 0
	public String getSelectedStr(boolean sel) {
		// Produces the "1" or "0" strings that setMainApp compares with "0". For example, true
		// gives "1".
		return String.valueOf(sel ? 1 : 0);
	}

	//~ Cancel-Button
	@FXML
	private void handleCancelBtn(ActionEvent event) {
		// Discards all edits: nothing is written to props or to cashpal.cfg, so reopening the view
		// shows the last saved values.
		mainApp.enableTimers();
		mainApp.rootLayout.getChildren().remove(parent);
	}

	/**
	 * Must be called before either close button is used, because both remove this node from
	 * rootLayout.
	 */
	public void setParent(Parent parent) {
		this.parent = parent;
	}
}
