/*
 * Modal picker that offers the fixed palette as buttons, each previewing one color, and returns
 * the chosen "r,g,b" string. setColors builds the buttons, and its mode depends on whether foreCol
 * is empty. In that case a text color is chosen against the given back color; otherwise a
 * background is chosen under the given fore color. A click stores the color, sets DLG_OK and
 * closes the stage.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.services.cpConst;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.TilePane;
import javafx.stage.Stage;

public class ColorSelectController implements Idialog, Initializable {

    // Reference to the main application.
    private Main mainApp;

    @FXML
    private Label lblMessage;
    // Buttons
    @FXML
    private TilePane tpColors;

    private Stage dialogStage;

    private int dlgResult;
    private String selColor;
    private String foreColor;
    private String backColor;
    
    /**
     * Each entry is a "r,g,b" string placed into CSS rgb(). The buttons appear in this order.
     */
    private static String[] palette = {"0,0,0","255,255,255","255,0,0","0,255,0","0,0,255","255,255,0","255,0,255","0,255,255","128,0,0","0,128,0","0,0,128","128,128,0","128,0,128","0,128,128",
                "192,192,192","128,128,128","153,153,255","153,51,102","255,255,204","204,255,255","102,0,102","255,128,128","0,102,204","204,204,255","0,204,255","204,255,204",
                "255,255,153","153,204,255","255,153,204","204,153,255","255,204,153","51,102,255","51,204,204","153,204,0","255,204,0","255,153,0","255,102,0","102,102,153","150,150,150",
                "0,51,102","51,153,102","0,51,0","51,51,0","153,51,0","51,51,153","51,51,51"};

	@Override
    public void initialize(URL url, ResourceBundle rb) {
  }


	@Override
    public void setMainApp(Main mainApp) {
        this.mainApp = mainApp;
    }

	public void setColors (String foreCol, String backCol) {
		foreColor = foreCol;
		backColor = backCol;
		// remove existing buttons
		tpColors.getChildren().clear();
		// An empty foreCol selects text-color mode. A null value would throw a
		// NullPointerException here.
		if (foreColor.isEmpty()) {
			lblMessage.setText("Schriftfarbe wählen");
		} else {
			lblMessage.setText("Hintergrundfarbe wählen");
		}
		// build buttons
		for (String col: palette) {
			Button btn = new Button();
			btn.setId("wgButton");
			btn.setMaxHeight(60);
			btn.setMaxWidth(85);
			if (foreColor.isEmpty()) {
				btn.setStyle("-fx-background-color: white,grey,rgb(" + backColor + "); -fx-text-fill: rgb(" + col + ");");
			} else {
				btn.setStyle("-fx-background-color: white,grey,rgb(" + col + "); -fx-text-fill: rgb(" + foreColor + ");");
			}
			// The button text is the color string itself, and the handler reads it back as the
			// value to return.
			btn.setText(col);
			btn.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                		colBtn(btn.getText());
                }
			});
			tpColors.getChildren().add(btn);
		}
	}


	@FXML
    void handleCancelBtn(ActionEvent event) {
        dlgResult = cpConst.DLG_CANCEL;
        dialogStage.close();
    }

    /**
     * Needs dialogStage to be set before any color is clicked.
     */
    void colBtn(String txt) {
    		selColor = txt;
        dlgResult = cpConst.DLG_OK;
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

	public String getSelColor() {
		return selColor;
	}

}
