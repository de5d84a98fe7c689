/*
 * Menu of closing and archive actions that hands each button press to the main application.
 * setMainApp must run after FXML injection, because it binds three buttons' disabled state to the
 * main application's admin and manager flags. Each action handler pauses the main application's
 * timers, opens the matching view and then resumes them. The day-closing handler first runs three
 * count queries and opens the closing view only when nothing is still open, bookings exist, the
 * failsafe path exists and the user confirms.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.services.cpConst;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;

import javax.persistence.EntityManager;

public class AbschlussMenuController implements Initializable {

	// Reference to the main application.
    private Main mainApp;

	@FXML
	private Button btnZwAb;
	@FXML
	private Button btnPersAb;
	@FXML
	private Button btnTagAb;
	@FXML
	private Button btnRgArchiv;
	@FXML
	private Button btnArchiv;
	@FXML
	private Button btnRg;


	/**
	 * Initializes the controller class.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
	}

	public void setMainApp(Main ma) {
		mainApp = ma;

		// disable/enable buttons
		btnZwAb.disableProperty().bind(mainApp.isAdmin.not().and(mainApp.isManager.not()));
		btnTagAb.disableProperty().bind(mainApp.isAdmin.not().and(mainApp.isManager.not()));
		btnArchiv.disableProperty().bind(mainApp.isAdmin.not().and(mainApp.isManager.not()));

	}

	@FXML
	void btnZwAbClick(ActionEvent event) {
		// Timers are paused before the view opens and resumed once the call returns.
		mainApp.disableTimers();
		mainApp.showAbschluss(null, "Zwischenabschluss", 0);
		mainApp.enableTimers();
	}

	@FXML
	void btnArchivClick(ActionEvent event) {
		mainApp.disableTimers();
		mainApp.showZbSel();
		mainApp.enableTimers();
	}

	@FXML
	void btnPersAbClick(ActionEvent event) {
		mainApp.disableTimers();
		mainApp.showAbschluss(null, "Personalabschluss", 0);
		mainApp.enableTimers();
	}

	@FXML
	void btnCloseClick(ActionEvent event) {
		mainApp.hideAbschlussMenu();
	}

	@FXML
	void btnRgClick(ActionEvent event) {
		mainApp.disableTimers();
		mainApp.showRgSel();
		mainApp.enableTimers();
	}

	@FXML
	void btnRgArchivClick(ActionEvent event) {
		mainApp.disableTimers();
		mainApp.showRgArchivSel();
		mainApp.enableTimers();
		}

	@FXML
	void btnTagAbClick(ActionEvent event) {
		// A fresh EntityManager is used only for the three counts and is closed before any dialog
		// opens.
		EntityManager em1 = mainApp.emf.createEntityManager();
		mainApp.disableTimers();
		// Counts tables that are still open or whose openSum is not zero.
		Number n = (Number) em1.createQuery("select count(*) from Tisch where open is true or openSum <> 0").getSingleResult();	// orders
		Number m = (Number) em1.createQuery("select count(*) from OrderItem where rgNr = 0").getSingleResult();	// items
		Number o = (Number) em1.createQuery("select count(*) from Rechnung where zBonId = 0").getSingleResult();	// checks
		em1.close();
		// check if unfinished business
		if ((n.intValue() <= 0) && (m.intValue() <= 0)) {
			if (o.intValue() != 0) {
				// The path comes from the failsafe_path property, with "f:/" as the default, and
				// must exist on disk before the dialog is offered.
				File f = new File(mainApp.props.getProperty("failsafe_path", "f:/"));
				if (f.exists()) {
					int dlgResult = mainApp.showYesNoDialog(null, "Alle Vorgänge sind abgeschlossen. Tagesabschluss jetzt durchführen?");
					switch( dlgResult ) {
						// Only DLG_OK opens the closing view. Any other result leaves things
						// unchanged.
						case cpConst.DLG_OK:
							mainApp.showAbschluss(null, "Tagesabschluss", 0);
							break;
						default:
							break;
					}
				} else {
					mainApp.showMsgDialog(null, "Failsafe-Pfad '" + f.getAbsolutePath() + "' exisitert nicht. Datenträger einlegen oder Einstellungen anpassen.", cpConst.DLG_WARN);
				}

			} else {
				mainApp.showMsgDialog(null, "Keine Buchungen vorhanden!", cpConst.DLG_WARN);
			}
		} else {
			mainApp.showMsgDialog(null, "Bitte schliessen sie zuerst die noch offenen Vorgänge ab!", cpConst.DLG_WARN);
		}
		// Every branch falls through to here, so timers are resumed whichever message was shown.
		mainApp.enableTimers();
	}

}
