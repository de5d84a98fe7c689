package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.Artikel;
import ch.velvera.cashpal.model.Sparte;
import ch.velvera.cashpal.model.WarenGruppe;
import ch.velvera.cashpal.services.IPrintEngine;
import ch.velvera.cashpal.services.cpConst;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.SortedSet;
import java.util.TreeSet;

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

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

/**
 * Dialog Controller for the Article Data Dialog allowing to edit / enter all
 * particular properties of an Article including the button colours.
 */
public class EditArt implements Initializable, Idialog {

	@FXML
	private Label lblHeader;
	@FXML
	private Label lblId;
	@FXML
	private TextField tfBtnText;
	@FXML
	private TextField tfExtId;
	@FXML
	private TextField tfName;
	@FXML
	private TextField tfBc1;
	@FXML
	private TextField tfBc2;
	@FXML
	private CheckBox cbVisible;
	@FXML
	private CheckBox cbActive;
	@FXML
	private CheckBox cbFix;
	@FXML
	private ChoiceBox<Sparte> cbSparte;
	@FXML
	private ChoiceBox cbCategory;
	@FXML
	private ChoiceBox cbWg;
	@FXML
	private ChoiceBox cbBeilage;
	@FXML
	private ChoiceBox cbPrinter;
	@FXML
	private ChoiceBox cbUstInt;
	@FXML
	private ChoiceBox cbUstExt;
	@FXML
	private Button artButton;
	@FXML
	private NumberTextField tfPreis;
	@FXML
	private NumberTextField tfPreisExt;

	private String foreColor;
	private String backColor;

	private Stage dialogStage;
	private int dlgResult;
	private WarenGruppe myWg;
	private Artikel myArt;

	// local reference to the main app
	private Main mainApp;

	/**
	 * Initializes the controller class.
	 */
	@Override
    public void initialize(URL url, ResourceBundle rb) {

		// Add a listener to the Active checkbox
		// to enable / disable button
		cbActive.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
            public void changed(ObservableValue ov, Boolean old_val, Boolean new_val) {
				// The preview button mirrors the active flag: an inactive article shows a disabled
				// button.
				artButton.setDisable(!new_val);
			}
		});

		// Add a listener to the Button text field
		// to prefill it with the article name when it gets the focus while empty
		tfBtnText.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue,
					Boolean newPropertyValue) {
				// Only on gaining focus and only while empty, so text the user typed is not
				// replaced.
				if (newPropertyValue && tfBtnText.getText().isEmpty()) {
					tfBtnText.setText(tfName.getText().trim());
				}
			}
		});

		// Add a listener to the buttontext text field
		// to set the button text
		tfBtnText.textProperty().addListener((observable, oldValue, newValue) -> {
			artButton.setText(newValue);
		});

		// add the none-entry to the beilage choice box
		cbBeilage.getItems().add("<KEINE>");
		cbBeilage.getSelectionModel().select(0);

		// add the none-entries to both ust choice boxes
		cbUstInt.getItems().add("<KEINE>");
		cbUstInt.getSelectionModel().select(0);
		cbUstExt.getItems().add("<KEINE>");
		cbUstExt.getSelectionModel().select(0);

		// add the none-entry to printer choice box
		cbPrinter.getItems().add("<AUS>");
		cbPrinter.getSelectionModel().select(0);

		// mark the price fields as numeric
		tfPreis.getProperties().put("vkType", "numeric");
		tfPreisExt.getProperties().put("vkType", "numeric");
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
		// Check article number (external ID). Note that this is
		// stored as a String.
		tfExtId.setText(tfExtId.getText().trim());
		// The trimmed text is written back so the field shows what gets stored; longer values are
		// cut to 255 characters.
		myArt.setArtNr(truncate(tfExtId.getText()));

		// transfer active state
		myArt.setActive(cbActive.selectedProperty().getValue());
		myArt.setVisible(cbVisible.selectedProperty().getValue());

		// check if WG is selected
		if (cbWg.getSelectionModel().getSelectedIndex() < 0) {
			mainApp.showMsgDialog(dialogStage, "Bitte geben Sie eine Warengruppe an.", cpConst.DLG_INFO);
			cbWg.requestFocus();
			return;
		} else {
			myArt.setWgId(mainApp.getWgId(cbWg.getSelectionModel().getSelectedItem().toString()));
			// Remembered so the next new article starts with the same group; the other last*
			// fields below work the same way.
			mainApp.lastWgEdit = myArt.getWgId();
		}

		// make sure that the article starts with
		// some text (do this for external and internal
		// article name)
		tfName.setText(tfName.getText().trim());

		if (tfName.getText().isEmpty()) {
			mainApp.showMsgDialog(dialogStage, "Der Text darf nicht leer sein.", cpConst.DLG_INFO);
			tfName.requestFocus();
			return;
		}
		myArt.setArtText(truncate(tfName.getText()));

		// make sure the button text starts with some characters
		tfBtnText.setText(tfBtnText.getText().trim());

		if (tfBtnText.getText().isEmpty()) {
			mainApp.showMsgDialog(dialogStage, "Der Button-Text darf nicht leer sein.", cpConst.DLG_INFO);
			tfBtnText.requestFocus();
			return;
		}
		myArt.setArtBtnText(truncate(tfBtnText.getText()));

		try {
			// parseDouble expects a dot as decimal separator. Any text it rejects shows a message
			// and leaves the dialog open.
			myArt.setPreis(Double.parseDouble(tfPreis.getText().trim()));
		} catch (Exception ex) {
			mainApp.showMsgDialog(dialogStage, "Der Preis hat ein falsches Format.", cpConst.DLG_INFO);
			tfPreis.requestFocus();
			return;
		}
		try {
			myArt.setPreisExt(Double.parseDouble(tfPreisExt.getText().trim()));
		} catch (Exception ex) {
			mainApp.showMsgDialog(dialogStage, "Der externe Preis hat ein falsches Format.", cpConst.DLG_INFO);
			tfPreisExt.requestFocus();
			return;
		}

		// set accId
		myArt.setAccId(cbSparte.getSelectionModel().getSelectedItem().getAccNr());
		mainApp.lastSparte = myArt.getAccId();

		// category
		myArt.setArtType(cbCategory.getSelectionModel().getSelectedIndex());
		// is the category 2 -> set the fixed flag to true
		if (myArt.getArtType() == 2) {
			myArt.setFixPreis(true);
		} else {
			// flag for fixed price
			myArt.setFixPreis(cbFix.selectedProperty().getValue());
		}
		mainApp.lastArtCategory = myArt.getArtType();

		// Beilagengruppe is saved as its id
		if (cbBeilage.getSelectionModel().getSelectedIndex() > 0) {
			myArt.setBeilagenGruppe(mainApp.getWgId(cbBeilage.getSelectionModel().getSelectedItem().toString()));
		} else {
			myArt.setBeilagenGruppe(0);
		} 
		mainApp.lastBeilagenGrp = myArt.getBeilagenGruppe();

		// bar codes
		myArt.setBarcode1(tfBc1.getText());
		myArt.setBarcode2(tfBc2.getText());
		// Stored as the list index, not the rate: 0 is <KEINE> and 1 to 3 are ust1 to ust3 as
		// added in setMainApp. Reordering those entries changes the meaning of stored values.
		myArt.setUstInt(cbUstInt.getSelectionModel().getSelectedIndex());
		mainApp.lastUstInt = myArt.getUstInt();

		myArt.setUstExt(cbUstExt.getSelectionModel().getSelectedIndex());
		mainApp.lastUstExt = myArt.getUstExt();

        // Index 0 is <AUS> and the rest follow myPrinters with entries named dummy left out. A
        // stored index therefore only matches a myPrinters position when no dummy comes before it.
        myArt.setPrinterIndex(cbPrinter.getSelectionModel().getSelectedIndex());
        mainApp.lastPrinterInd = myArt.getPrinterIndex();

		// store the color selection for the next use
		myArt.setForeColor(foreColor);
		myArt.setBackColor(backColor);
		mainApp.lastForeColor = foreColor;
		mainApp.lastBackColor = backColor;
		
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
	 * Sets the article to be edited in the dialog. Simulating
	 * here a neutral erase of the article data
	 *
	 * @param art article to be edited.
	 *
	 */
	public void setArt(Artikel art) {
		// This method uses mainApp throughout, so setMainApp must run first.
		if (art == null) {
			lblHeader.setText("Neuen Artikel anlegen");
			myArt = new Artikel();
			// generate a new and empty article
			tfExtId.setText("");
			lblId.setText("");
			cbActive.setSelected(true);
			cbVisible.setSelected(true);
			cbWg.getSelectionModel().select(mainApp.lastWgEdit);
			tfName.setText("");
			tfBtnText.setText("");
			tfPreis.setText("0.00");
			cbFix.setSelected(false);
			tfPreisExt.setText("0.00");
			cbSparte.getSelectionModel().select(mainApp.accData.get(mainApp.lastSparte));
			// When no Sparte has the key lastSparte, the selection stays empty. The first entry is
			// then taken, because handleOkButton reads the selected Sparte without a null check.
			if (cbSparte.getSelectionModel().isEmpty()) {
				cbSparte.getSelectionModel().select(0);
			}
			// Overrides the selection made above. lastWgEdit must be present in wgData here, as
			// the result is used without a null check.
			cbWg.getSelectionModel().select(mainApp.wgData.get(mainApp.lastWgEdit).getName());
			cbCategory.getSelectionModel().select(mainApp.lastArtCategory);
			// A lastBeilagenGrp above 0 must likewise be present in wgData.
			if (mainApp.lastBeilagenGrp>0) {
				cbBeilage.getSelectionModel().select(mainApp.wgData.get(mainApp.lastBeilagenGrp).getName());
			}
			else {
				cbBeilage.getSelectionModel().select(0);
			}
			tfBc1.setText("");
			tfBc2.setText("");
			cbUstInt.getSelectionModel().select(mainApp.lastUstInt);
			cbUstExt.getSelectionModel().select(mainApp.lastUstExt);
			cbPrinter.getSelectionModel().select(mainApp.lastPrinterInd);
			// reset button colours and text
			foreColor = mainApp.lastForeColor;
			backColor = mainApp.lastBackColor;
			// Colours are strings of the form "r, g, b" (see getRGB) placed inside rgb(). The
			// article colour is the last of three stacked background layers.
			artButton.setStyle("-fx-background-color: white,grey,rgb(" + backColor + "); -fx-text-fill: rgb(" + foreColor + ");");
			artButton.setWrapText(true);
			artButton.setAlignment(Pos.TOP_CENTER);
			// Placeholder until a button text is typed, after which the text listener replaces it.
			artButton.setText("<NEU>");
		} else {
			myArt = art;
			lblHeader.setText("Artikel ändern");
			tfExtId.setText(art.getArtNr());
			lblId.setText(String.valueOf(art.getUid()));
			cbActive.setSelected(art.isActive());
			cbVisible.setSelected(art.isVisible());
			cbSparte.getSelectionModel().select(mainApp.accData.get(art.getAccId()));
			// A Sparte that is gone leaves no selection; the first entry is taken, as for a new
			// article.
			if (cbSparte.getSelectionModel().isEmpty()) {
				cbSparte.getSelectionModel().select(0);
			}
			// when the group is not found, no selection
			WarenGruppe wg = mainApp.wgData.get(art.getWgId());
			if (wg != null) {
				cbWg.getSelectionModel().select(mainApp.wgData.get(art.getWgId()).getName());
			} else {
				cbWg.getSelectionModel().clearSelection();
			}
			tfName.setText(art.getArtText());
			tfBtnText.setText(art.getArtBtnText());
			tfPreis.setText(String.format(Locale.ROOT, "%.2f", art.getPreis()));
			cbFix.setSelected(art.isFixPreis());
			tfPreisExt.setText(String.format(Locale.ROOT, "%.2f", art.getPreisExt()));
			cbCategory.getSelectionModel().select(art.getArtType());
			// A Beilagen group that is gone counts as none.
			if (art.getBeilagenGruppe() == 0 || mainApp.wgData.get(art.getBeilagenGruppe()) == null) {
				cbBeilage.getSelectionModel().select(0); // <KEINE>
			} else {
				cbBeilage.getSelectionModel().select(mainApp.wgData.get(art.getBeilagenGruppe()).getName());
			}
			tfBc1.setText(art.getBarcode1());
			tfBc2.setText(art.getBarcode2());
			cbUstInt.getSelectionModel().select(art.getUstInt());
			cbUstExt.getSelectionModel().select(art.getUstExt());
			cbPrinter.getSelectionModel().select(art.getPrinterIndex());

			// set button text
			artButton.setWrapText(true);
			artButton.setAlignment(Pos.TOP_CENTER);
			// use stored colour or standard if empty
			if ((art.getForeColor().trim().isEmpty()) || (art.getBackColor().trim().isEmpty())) {
				foreColor = mainApp.lastForeColor;
				backColor	= mainApp.lastBackColor;
			} else {
				foreColor = art.getForeColor();
				backColor	= art.getBackColor();
			}
			artButton.setStyle("-fx-background-color: white,grey,rgb(" + backColor + "); -fx-text-fill: rgb(" + foreColor + ");");
			artButton.setText(art.getArtBtnText());
		}
		// set the focus to the text field
		tfName.requestFocus();
	}

	/**
	 * Returns the current article in the dialog. It might be some changed or not.
	 *
	 * @return the current article.
	 */
	public Artikel getArt() {
		return myArt;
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

		// reinit article types
		cbCategory.getItems().clear();
		// add all types from artTypes array
		for (String s : mainApp.artTypes) {
			cbCategory.getItems().add(s);
		}

		// reinit beilagen group
		cbBeilage.getItems().clear();
		// Re-added after clear so that index 0 is <KEINE>, which handleOkButton and setArt rely
		// on.
		cbBeilage.getItems().add("<KEINE>");

		// fill in the sparten, ordered
		cbSparte.getItems().clear();
		// TreeSet sorts the keys so the Sparten appear in ascending key order, whatever order
		// accData iterates in.
		SortedSet<Integer> keys = new TreeSet<Integer>(mainApp.accData.keySet());
		for (Integer key : keys) {
			cbSparte.getItems().add(mainApp.accData.get(key));
		}

		// create a drop-down selection for the Warengruppen
		cbWg.getItems().clear();
		// read the Warengruppen and present them in the select field
		EntityManager em = mainApp.emf.createEntityManager();
		TypedQuery<WarenGruppe> query = em.createQuery("select w from WarenGruppe w order by uid", WarenGruppe.class);
		List<WarenGruppe> wgl = query.getResultList();
		// copy the data to the selection table
		for (WarenGruppe wg : wgl) {
			cbWg.getItems().add(wg.getName());
			// Only groups of type B are offered as Beilagen groups, while every group appears in
			// cbWg, ordered by uid.
			if (wg.getArtType().equals("B")) {
				cbBeilage.getItems().add(wg.getName());
			}
		}
		// Only names are kept from the query result, so the manager can be closed right after
		// reading.
		em.close();

		// load the VAT rates
		cbUstInt.getItems().clear();
		cbUstExt.getItems().clear();
		cbUstInt.getItems().add("<KEINE>");
		cbUstExt.getItems().add("<KEINE>");
		// These fallback rates apply when the property is missing. Each rate goes into both boxes,
		// so the same index means the same rate internally and externally.
		cbUstInt.getItems().add(mainApp.dbProps.getProperty("ust1", "8.0") + "%");
		cbUstExt.getItems().add(mainApp.dbProps.getProperty("ust1", "8.0") + "%");
		cbUstInt.getItems().add(mainApp.dbProps.getProperty("ust2", "2.5") + "%");
		cbUstExt.getItems().add(mainApp.dbProps.getProperty("ust2", "2.5") + "%");
		cbUstInt.getItems().add(mainApp.dbProps.getProperty("ust3", "3.8") + "%");
		cbUstExt.getItems().add(mainApp.dbProps.getProperty("ust3", "3.8") + "%");

		// load printer settings
		cbPrinter.getItems().clear();
		cbPrinter.getItems().add("<AUS>");
		for (IPrintEngine pe : mainApp.myPrinters) {
            String pn = pe.getName().trim();
            if (!pn.equalsIgnoreCase("dummy")) {
                // A blank name still takes a slot as "< >", keeping the indices of later printers
                // in line with the list.
                if (pn.isEmpty()) {
                    cbPrinter.getItems().add("< >");
                } else {
                    cbPrinter.getItems().add(pn);
                }
            }
		}
	}

	/**
	 * Handler to open a font color choice dialog
	 */
	@FXML
	public void btnFontColor() {
		String color = mainApp.showColorSelect(dialogStage, "", backColor);
		// On null, the current colour and button style are kept.
		if (color != null) {
			artButton.setStyle("-fx-background-color: white,grey,rgb(" + backColor + "); -fx-text-fill: rgb(" + color + ");");
			foreColor = color;
		}
	}

	/**
	 * Handler to open a background color choice dialog
	 */
	@FXML
	public void btnBackColor() {
		String color = mainApp.showColorSelect(dialogStage, foreColor, "");
		// On null, the current colour and button style are kept.
		if (color != null) {
			artButton.setStyle("-fx-background-color: white,grey,rgb(" + color + "); -fx-text-fill: rgb(" + foreColor + ");");
			backColor = color;
		}
	}

	/**
	 * convert a color to string (wihout rgb() )
	 *
	 */
	public String getRGB(Color c) {
		// Channels are cut, not rounded: 0.5 gives 127 (127.5 truncated), so Color(1.0, 0.5, 0.0)
		// becomes "255, 127, 0".
		return String.format("%d, %d, %d", (int) (c.getRed() * 255), (int) (c.getGreen() * 255), (int) (c.getBlue() * 255));
	}

	/**
	 * Truncate a string to a maximum of 255 characters.
	 *
	 * @param value
	 * @return
	 */
	public static String truncate(String value) {
		// null is returned unchanged; a 300-character value keeps its first 255 characters.
		if (value != null && value.length() > 255) {
			value = value.substring(0, 255);
		}
		return value;
	}

}
