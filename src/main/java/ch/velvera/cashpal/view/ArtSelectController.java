/*
 * Modal picker that lists Artikel in a table and returns the one clicked. The caller sets the
 * stage, the main application and the rows via setArtData. A click on a row stores that article,
 * sets DLG_OK and closes the stage, while cancel sets DLG_CANCEL. Afterwards the caller reads
 * getDlgResult and then getSelArt.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.Artikel;
import ch.velvera.cashpal.services.cpConst;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class ArtSelectController implements Idialog, Initializable {

    // Reference to the main application.
    private Main mainApp;

    @FXML
    private Label lblMessage;
	@FXML
    private TableView<Artikel> artTable;
    @FXML
    private TableColumn<Artikel, String> artId;
    @FXML
    private TableColumn<Artikel, String> artText;
    @FXML
    private TableColumn<Artikel, Number> artWg;
    @FXML
    private TableColumn<Artikel, Number> artPreis;

	private ObservableList<Artikel> artData = FXCollections.observableArrayList();
    private Stage dialogStage;

    private int dlgResult;
    private Artikel selArt;

	@Override
    public void initialize(URL url, ResourceBundle rb) {
		// The table is bound once to artData, so refilling that list in setArtData updates the
		// rows shown.
		this.artTable.setItems(this.artData);

		this.artTable.setOnMouseClicked(new EventHandler<MouseEvent>()
	  {
		 @Override
		 public void handle(MouseEvent event) {
			 // The selected index is -1 when no row is selected, so such clicks are ignored.
			 if ( artTable.getSelectionModel().selectedIndexProperty().intValue() > -1 ) {
				 selArt = artTable.getSelectionModel().getSelectedItem();
				 dlgResult = cpConst.DLG_OK;
				 dialogStage.close();
			 }
		 }
	  });


		// name table columns
		artId.setCellValueFactory(new PropertyValueFactory<Artikel,String>("uid"));
		artText.setCellValueFactory(new PropertyValueFactory<Artikel,String>("artText"));

		// The cell shows the group's name, looked up with the wgId value in mainApp.wgData,
		// instead of the raw id.
		artWg.setCellValueFactory(new PropertyValueFactory<Artikel,Number>("wgId"));
		artWg.setCellFactory(col -> new TableCell<Artikel, Number>() {
            @Override
            public void updateItem(Number wgid, boolean empty) {
                super.updateItem(wgid, empty);
                // Cells are reused, so empty ones must have their text cleared or stale values
                // would remain.
                if (empty) {
                    setText(null);
                } else {
                	setText(mainApp.wgData.get(wgid.intValue()).getName());
                }
            }
		});

		artPreis.setCellValueFactory(new PropertyValueFactory<Artikel,Number>("preis"));
		artPreis.setCellFactory(col -> new TableCell<Artikel, Number>() {
            @Override
            public void updateItem(Number price, boolean empty) {
                super.updateItem(price, empty);
                if (empty) {
                    setText(null);
                } else {
                	// Shows two decimals, so 3.5 becomes "3.50". String.format uses the default
                	// locale, which decides the decimal separator.
                	setText(String.format("%.2f",price.doubleValue()));
                }
            }
		});

    }


	@Override
    public void setMainApp(Main mainApp) {
        this.mainApp = mainApp;
    }

	/**
	 * Clears the list and then adds each article, replacing whatever was shown before.
	 */
	public void setArtData(ArrayList<Artikel> arts) {
		artData.clear();
		for (Artikel a:arts) {
			artData.add(a);
		}

	}

	@FXML
    void handleCancelBtn(ActionEvent event) {
        dlgResult = cpConst.DLG_CANCEL;
        dialogStage.close();
    }

	@Override
	public void setDialogStage(Stage dialogStage) {
		this.dialogStage = dialogStage;
	}

	@Override
	public int getDlgResult() {
		return dlgResult;
	}

	public Artikel getSelArt(){
		return selArt;
	}

}
