/*
 * Shows and edits the receipt header settings (six address lines, each with a visibility checkbox,
 * the VAT id, the closing text, two signature labels and a signature-copy flag), the logo, and
 * read-only license details. setMainApp must run after the view is loaded, because it fills every
 * field from mainApp.dbProps, mainApp.picProps and mainApp.lic, and every handler uses mainApp.
 * setParent supplies the node that closing removes from mainApp.rootLayout. Only handleExitBtn
 * writes the fields back and persists them, while cancel just closes the view. Loading an accepted
 * license copies it to cashpal.lic and ends the application.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.PicData;
import ch.velvera.cashpal.services.cpConst;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;

public class SettingsFirmController implements Initializable  {
	
	/**
	 * Null until setMainApp runs, so every handler depends on setMainApp having been called first.
	 */
	private Main mainApp;
	/**
	 * The node that both close paths remove from mainApp.rootLayout; it is set through setParent.
	 */
	private Parent parent;
	/**
	 * Read inside the save runnable to decide whether to offer a restart; handleExitBtn sets it to
	 * false before queuing that runnable.
	 */
	private Boolean restart;
	
	@FXML
	private AnchorPane content;
	@FXML
	private Label lblMessage;
	@FXML
	private Label lblOwner;
	@FXML
	private Label lblEdition;
	@FXML
	private Label lblVersion;
	@FXML
	private Label lblValid;
	@FXML
	private Label lblSerial;
	@FXML
	private TextField tfAdr1;
	@FXML
	private CheckBox cbAdr1;
	@FXML
	private TextField tfAdr2;
	@FXML
	private CheckBox cbAdr2;
	@FXML
	private TextField tfAdr3;
	@FXML
	private CheckBox cbAdr3;
	@FXML
	private TextField tfAdr4;
	@FXML
	private CheckBox cbAdr4;
	@FXML
	private TextField tfAdr5;
	@FXML
	private CheckBox cbAdr5;
	@FXML
	private TextField tfAdr6;
	@FXML
	private CheckBox cbAdr6;
	@FXML
	private CheckBox cbSig;
	@FXML
	private TextField tfUstId;
	@FXML
	private TextField tfLastWords;
	@FXML
	private TextField tfSig1;
	@FXML
	private TextField tfSig2;
	@FXML
	private ImageView imgLogo;
	@FXML
	private Button btnLogo;
	@FXML
	private Button btnLizenz;

	
	/**
	 * Initializes the controller class.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
	}	
	
	public void setMainApp(Main mainApp) {
		
		this.mainApp = mainApp;
		
		// Each text falls back to a sample value when its key is missing from dbProps, so an empty
		// database still shows a filled-in example header; adr6 defaults to empty.
		tfAdr1.setText(mainApp.dbProps.getProperty("adr1","Musterfirma GmbH"));
		tfAdr2.setText(mainApp.dbProps.getProperty("adr2","Software & Systeme"));
		tfAdr3.setText(mainApp.dbProps.getProperty("adr3","Musterweg 1"));
		tfAdr4.setText(mainApp.dbProps.getProperty("adr4","CH-0000 Musterstadt"));
		tfAdr5.setText(mainApp.dbProps.getProperty("adr5","info@musterfirma.example"));
		tfAdr6.setText(mainApp.dbProps.getProperty("adr6",""));
		tfUstId.setText(mainApp.dbProps.getProperty("ustid","MWST CHE-123.456.789"));
		tfLastWords.setText(mainApp.dbProps.getProperty("lastwords","Vielen Dank für Ihren Besuch!"));
		tfSig1.setText(mainApp.dbProps.getProperty("signature1","Name"));
		tfSig2.setText(mainApp.dbProps.getProperty("signature2","Unterschrift"));
		// Flags are stored as strings, and any stored value other than exactly "0" counts as
		// checked; the address lines default to on, while sigcopyon defaults to off.
		cbAdr1.setSelected(mainApp.dbProps.getProperty("adr1on","1").compareTo("0") != 0);
		cbAdr2.setSelected(mainApp.dbProps.getProperty("adr2on","1").compareTo("0") != 0);
		cbAdr3.setSelected(mainApp.dbProps.getProperty("adr3on","1").compareTo("0") != 0);
		cbAdr4.setSelected(mainApp.dbProps.getProperty("adr4on","1").compareTo("0") != 0);
		cbAdr5.setSelected(mainApp.dbProps.getProperty("adr5on","1").compareTo("0") != 0);
		cbAdr6.setSelected(mainApp.dbProps.getProperty("adr6on","1").compareTo("0") != 0);
		cbSig.setSelected(mainApp.dbProps.getProperty("sigcopyon","0").compareTo("0") != 0);

		lblSerial.setText(Main.mySerial);

		// In demo mode the license labels get fixed text instead of values from mainApp.lic, and
		// the logo button is disabled.
		if (mainApp.isDemo) {

			btnLogo.setDisable(true);
			
			lblOwner.setText("DEMO");
			lblValid.setText("DEMO");
			lblEdition.setText("Standard");
			lblVersion.setText("1.2.0");

		} else {
			// Non-admins still see the license data but can neither load a license nor change the
			// logo.
			if (!mainApp.currentUser.isAdmin()) {
				// we are not admin, disable the LIZENZEN option
				btnLizenz.setDisable(true);
				btnLogo.setDisable(true);
			}
			
			lblOwner.setText(mainApp.lic.getFeature("license.owner"));

			// A valid.until value starting with 2099 is shown as unlimited instead of as a date.
			if (mainApp.lic.getFeature("valid.until").startsWith("2099")) {
				lblValid.setText("unbegrenzt");
			} else {
				// Reorders the value by fixed character positions into day.month.year: characters
				// 8–9 become the day, 5–6 the month and 0–3 the year. A value shorter than 10
				// characters throws StringIndexOutOfBoundsException.
				lblValid.setText(mainApp.lic.getFeature("valid.until").substring(8, 10) + "."
						+ mainApp.lic.getFeature("valid.until").substring(5, 7) + "."
						+ mainApp.lic.getFeature("valid.until").substring(0, 4));
			} 
			lblEdition.setText(mainApp.lic.getFeature("edition"));
			lblVersion.setText(mainApp.lic.getFeature("release.version"));
		}
		
		// A stored LOGO entry wins. Otherwise the bundled view/logo.png next to Main is shown, and
		// because handleExitBtn stores whatever image is displayed, saving also persists this
		// default.
		PicData pd = mainApp.picProps.getProperty("LOGO");
		if (pd != null) {
			imgLogo.setImage(pd.getAsImage());
		} else {
			// anzeige des default logos
			Image img = new Image(Main.class.getResourceAsStream("view/logo.png"));
			imgLogo.setImage(img);
	    }
		
		mainApp.cursorDefault();
		
		// The focus calls are queued until after the current event, ending on tfAdr1 so the first
		// address line holds the focus.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				tfAdr2.requestFocus();
				tfAdr1.requestFocus();
			}
		});
	
	}
	
	@FXML
	private void handleExitBtn(ActionEvent event) {
		restart = false;
		// The save work is queued with runLater, so it runs after this handler returns with the
		// wait cursor already set; the runnable restores the default cursor at its end.
		mainApp.cursorWait();
		
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				mainApp.dbProps.setProperty("adr1", tfAdr1.getText().trim());
				mainApp.dbProps.setProperty("adr2", tfAdr2.getText().trim());
				mainApp.dbProps.setProperty("adr3", tfAdr3.getText().trim());
				mainApp.dbProps.setProperty("adr4", tfAdr4.getText().trim());
				mainApp.dbProps.setProperty("adr5", tfAdr5.getText().trim());
				mainApp.dbProps.setProperty("adr6", tfAdr6.getText().trim());
				mainApp.dbProps.setProperty("ustid", tfUstId.getText().trim());
				mainApp.dbProps.setProperty("lastwords",tfLastWords.getText().trim());
				mainApp.dbProps.setProperty("signature1", tfSig1.getText().trim());
				mainApp.dbProps.setProperty("signature2",tfSig2.getText().trim());
				// Checkbox states are saved as "1" or "0" through getSelectedStr, matching the
				// test against "0" in setMainApp.
				mainApp.dbProps.setProperty("adr1on",getSelectedStr(cbAdr1.isSelected()));
				mainApp.dbProps.setProperty("adr2on",getSelectedStr(cbAdr2.isSelected()));
				mainApp.dbProps.setProperty("adr3on",getSelectedStr(cbAdr3.isSelected()));
				mainApp.dbProps.setProperty("adr4on",getSelectedStr(cbAdr4.isSelected()));
				mainApp.dbProps.setProperty("adr5on",getSelectedStr(cbAdr5.isSelected()));
				mainApp.dbProps.setProperty("adr6on",getSelectedStr(cbAdr6.isSelected()));
				mainApp.dbProps.setProperty("sigcopyon",getSelectedStr(cbSig.isSelected()));
				// Stores the currently displayed image under LOGO, whether it came from the
				// database, from the bundled default or from btnLogoLoad.
				mainApp.picProps.setProperty("LOGO", "", imgLogo.getImage());
				
				// Both property sets are persisted through the shared EntityManagerFactory;
				// nothing set above is stored until these calls.
				mainApp.dbProps.writeProps(mainApp.emf);
				mainApp.picProps.writeProps(mainApp.emf);
				
				if (restart) {
					// Dialog (abfrage)
					int res = mainApp.showYesNoDialog(null,"Die Änderungen sind erst beim nächsten Programmstart wirksam.\nKasse neu starten?");
					// Yes calls mainApp.shutDown with "/r /t 00"; any other answer just carries on
					// closing the view.
					if (res == cpConst.DLG_OK) {
						mainApp.shutDown("/r /t 00");
					} 
				}
				
				// The same close sequence as handleCancelBtn, run here after the save.
				mainApp.cursorDefault();
				mainApp.enableTimers();
				mainApp.rootLayout.getChildren().remove(parent);
			}
		});

	}
		
	@FXML
	public void btnLogoLoad(ActionEvent event){
		// create the extension filters
		FileChooser fc = new FileChooser();
		fc.setTitle("Logo-Datei öffnen");
		// The path is relative to the working directory.
		fc.setInitialDirectory(new File("Data/Img")); 
		fc.getExtensionFilters().addAll(
   		new FileChooser.ExtensionFilter("Image Files", "*.bmp", "*.png", "*.jpg", "*.gif"),
   		new FileChooser.ExtensionFilter("Alle Dateien", "*.*"));
		// show the dialog
		File f = fc.showOpenDialog(null);
		if (f != null) {
			// The chosen file is only displayed here. It reaches picProps only when the view is
			// closed through handleExitBtn, so cancel discards it.
			Image img = new Image(f.toURI().toString());
			imgLogo.setImage(img);
		}
	}
	
	@FXML
	public void btnLizenzLoad(ActionEvent event){
	   // create the extension filters
		FileChooser fc = new FileChooser();
		fc.setTitle("CashpalFX Lizenzdatei laden");
		fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Lizenzdatei","*.lic"));
		// show the dialog
		File f = fc.showOpenDialog(null);
		if (f != null) {
			Main.logger.info(mainApp.currentUser.toString()+" : Lade Lizenzdatei: "+f.getAbsolutePath());
			// The string "OK" means accepted; any other result is shown to the user as the error
			// text.
			String res = mainApp.checkLicense(f);
		    if (res.equals("OK")) {
		    	// The accepted file is copied to cashpal.lic in the working directory, replacing
		    	// any existing copy.
		    	File dest = new File("cashpal.lic");
		    	 try {
		    		Files.copy(f.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		    		// The labels are refreshed from mainApp.lic with the same formatting rules as
		    		// setMainApp.
		    		lblOwner.setText(mainApp.lic.getFeature("license.owner"));

					if (mainApp.lic.getFeature("valid.until").startsWith("2099")) {
						lblValid.setText("unbegrenzt");
					} else {
						lblValid.setText(mainApp.lic.getFeature("valid.until").substring(8, 10) + "."
								+ mainApp.lic.getFeature("valid.until").substring(5, 7) + "."
								+ mainApp.lic.getFeature("valid.until").substring(0, 4));
					} 
					lblEdition.setText(mainApp.lic.getFeature("edition"));
					lblVersion.setText(mainApp.lic.getFeature("release.version"));
		    		mainApp.showMsgDialog(null, "Lizenz erfolgreich geladen. Die Anwendung wird beendet und muss neu gestartet werden.",8);
		    		// Ends the JavaFX application after the message. A copy failure returns before
		    		// this line, leaving the application running.
		    		Platform.exit();
		    	} catch (IOException ex) {
		    		Main.logger.info(mainApp.currentUser.toString()+" : Fehler beim Kopieren: "+ex.getMessage());
		    		mainApp.showMsgDialog(null,"Fehler beim Kopieren der Lizenzdatei.",8);
		    		return;
		    	}
		    	 
		    } else {
				mainApp.showMsgDialog(null,"Fehler: "+res+".",8);
			}
		}
	}
	
	public void setParent(Parent parent) {
		this.parent = parent;
	}

	/**
	 * Maps true to "1" and false to "0", the form that setMainApp reads back.
	 */
	public String getSelectedStr(boolean sel) {
		return String.valueOf(sel ? 1 : 0);
	}

	@FXML
	private void handleCopyBtn(ActionEvent event) {
		// Replaces the system clipboard contents with the serial number as plain text.
		Clipboard clipboard = Clipboard.getSystemClipboard();
		ClipboardContent content = new ClipboardContent();
		content.putString(lblSerial.getText());
		clipboard.setContent(content);
	}
	
	@FXML
	private void handleCancelBtn(ActionEvent event) {
		// Closes without saving, so edits, including a newly chosen logo, are dropped.
		mainApp.enableTimers();
		mainApp.rootLayout.getChildren().remove(parent);
	}
	
}
