/*
 * Runs the logon screen: a PIN typed through the on-screen number buttons or the password field is
 * matched against the active users in mainApp.userData, and the result is one of four things. It
 * can end the application, shut the station down, clock the user in or out through TimeLog rows in
 * JPA, or open the booking view. setMainApp must run before any handler, because every handler
 * reads mainApp, and the handlers change the shared flags isLoggedIn, isTraining and currentUser
 * on it.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.PicData;
import ch.velvera.cashpal.model.TimeLog;
import ch.velvera.cashpal.model.User;
import ch.velvera.cashpal.services.cpConst;

import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

/**
 * Logon Bildschirm
 *
 */
public class LogonController implements Initializable {

	/**
	 * Assigned once, by the first setMainApp call; the handlers dereference it directly.
	 */
	private Main mainApp;

	@FXML
	private PasswordField txtPin;
	@FXML
	private ImageView imgLogo;
	@FXML
	private Label lblAdr1;
	@FXML
	private Label lblAdr2;
	@FXML
	private Label lblAdr3;
	@FXML
	private Label lblAdr4;
	@FXML
	private Label lblAdr5;
	@FXML
	private Label lblAdr6;
	@FXML
	private Label lblVersion;
	@FXML
	private Label lblOwner;
	@FXML
	private VBox vbDemo;
	@FXML
	private DigitalClock lblClock;
	@FXML
	private Button btnTime;


	/**
	 * The constructor is called before the initialize() method.
	 */
	public LogonController() {
		super();
	}

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		String vkType = "none";  // virtual keyboard type: full alpha, full numerics, email type, numeric phone type

		// Stores "none" in the PIN field's property map under the key "vkType".
		txtPin.getProperties().put("vkType", vkType);
	}


	/**
	 * Behandelt einen der Zahlenknöpfe
	 * @param event 
	 */
	@FXML
	private void handleNumKeypad(ActionEvent event) {
		// Appends the pressed button's label, so pressing "7" after "12" gives "127"; no length
		// limit is applied.
		String value = ((Button)event.getSource()).getText();
		txtPin.setText(txtPin.getText() + value);
	}

	/**
	 * Behandelt den Logon-Button
	 * @param event 
	 */
	@FXML
	private void handleOkButton(ActionEvent event) {
		boolean isBooking = false;  //kann auf buchungsmaske wechseln
		int res = 0;
		TypedQuery<TimeLog> tq;
		List<TimeLog> ul;
		EntityManager em;
		// A blank or whitespace-only PIN does nothing.
		if (txtPin.getText().trim().equals("")) return;
		
		// Kasse beenden
		if (!mainApp.props.getProperty("exitcode", "987").equals("0") && txtPin.getText().trim().equals(mainApp.props.getProperty("exitcode", "987"))) {
			// The exit code defaults to "987" when the property is missing, and a configured "0"
			// disables it. Because this test runs before user matching, a user whose PIN equals
			// the exit code never gets logged in here.
			res = mainApp.showYesNoDialog(null, "Wollen Sie Cashpal beenden?");
			if (res==cpConst.DLG_OK) {
				Main.logger.info("Applikation beendet");
				mainApp.cursorWait();
				mainApp.myDisplay.toUpperC("Kasse beendet!");
				mainApp.myDisplay.toLowerC("");
				// Closing the factory and exiting are deferred with runLater, so the current event
				// handler finishes first.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						mainApp.emf.close();
						System.exit(0);
					}
				});
			} else {
				txtPin.setText("");
			}
			return;
		}
		// Station herunterfahren, mit Bestätigung. Der Eintrag '0' schaltet die Funktion aus.
		if (!mainApp.props.getProperty("shutdown", "999").equals("0") && txtPin.getText().trim().equals(mainApp.props.getProperty("shutdown", "999"))) {
			// Same pattern as the exit code, with default "999"; on confirmation the option string
			// is passed to mainApp.shutDown.
			res = mainApp.showYesNoDialog(null, "Station herunterfahren?");
			if (res==cpConst.DLG_OK) {
				mainApp.myDisplay.toUpperC("Kasse beendet!");
				mainApp.myDisplay.toLowerC("");
				Main.logger.info("Station herunterfahren");
				mainApp.shutDown("/s /t " + "00");
				return;
			} else {
				txtPin.setText("");
				return;
			}
		}

		// Reset before matching, so it stays false when no active user has this PIN.
		mainApp.isLoggedIn = false;
		// die userliste durchgehen
		for ( User usr : mainApp.userData.values() ) {
			// nur aktiver User mit passendem Pin
			if (! usr.getUserPw().equals(txtPin.getText().trim()) || ! usr.isActive())  continue;

			// String.matches needs the whole runlevel to match, so "Server" qualifies but
			// "Server2" does not.
			if ( mainApp.doTimeTrack.get() && usr.isTimetrack() && mainApp.runlevel.matches("Standalone|Server") ) {
				em = mainApp.emf.createEntityManager();
				tq = em.createQuery("select t from TimeLog t where t.outTs is null and t.userId = " + usr.getId(), TimeLog.class);
				ul = tq.getResultList();
				// The entity manager is closed here, which detaches the results; that is why
				// clocking out reloads the row with em.find before changing it.
				em.close();
				if ( !ul.isEmpty() ) {
					mainApp.isLoggedIn = true;
					// A booking user with an open entry is not asked to clock out and goes on to
					// the booking view; only non-booking users get the prompt.
					isBooking = usr.isBooking();  // = false dann ausstempeln
					if ( !isBooking ) {
						res = mainApp.showYesNoDialog(null, usr.getUserName() + "\nAnwesend seit " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(ul.get(0).getInTs()) + " \nJetzt ausstempeln?");
						if (res==cpConst.DLG_OK) {
							em = mainApp.emf.createEntityManager();
							em.getTransaction().begin();
							TimeLog tl = em.find(TimeLog.class, ul.get(0).getUid());
							tl.setOutTs(new Timestamp(new Date().getTime()));
							tl.setBookText("");
							tl.setBookType("A");  // automatisch
							tl.setUserName(usr.getUserName());
							em.merge(tl);
							em.getTransaction().commit();
							em.close();
							mainApp.isLoggedIn = false;
							// After clocking out, break skips the booking switch. A declined
							// prompt reaches the same break further down, because such a user
							// cannot book.
							break;
						}
					}
				} else { // Einstempeln
					// kein offener Eintrag in der TimeLog Tabelle: User ist abwesend, also einstempeln
					res = mainApp.showYesNoDialog(null, usr.getUserName() + "\n-- ABWESEND --\nJetzt einstempeln?");
					if (res==cpConst.DLG_OK) {
						em = mainApp.emf.createEntityManager();
						em.getTransaction().begin();
						TimeLog tl = new TimeLog(usr.getId());
						tl.setUserName(usr.getUserName());
						tl.setBookText("");
						tl.setBookType("A");  // automatisch
						em.persist(tl);
						em.getTransaction().commit();
						em.close();
						// Only a confirmed clock-in marks the user as logged in; declining leaves
						// isLoggedIn false.
						mainApp.isLoggedIn = true;
					}
				}
			}
			// der User darf buchen: auf die Buchungsmaske wechseln
			if (usr.isBooking()) {
				// The booking switch runs whatever the time tracking result was, as long as the
				// user may book.
				mainApp.hideLogonView();
				mainApp.setUser(usr);
				Main.logger.info(usr.toString() + " : Login");
				if (usr.isTraining())
					mainApp.isTraining = true;
				else
					mainApp.isTraining = false;
				// Retail mode and admins skip table choice and get a counter table built from the
				// user id, for example user 5 gets "OTC:5". Everyone else picks a table in a
				// dialog.
				if (mainApp.isRetail || usr.isAdmin())
					mainApp.setBookingTisch("OTC:" + usr.getId());
				else {
					res = mainApp.showTischDialog();  // res: tischnr; 0 oder 11: abgebrochen
					// On cancel or timeout, the logon view is shown again and a logout is logged.
					if (res==cpConst.DLG_CANCEL || res ==cpConst.DLG_TIMEOUT) {
						txtPin.setText("");
						Main.logger.info(usr.toString() + " : Logout");
						mainApp.showLogonView();
						return;
					}
				}
				mainApp.cursorWait();
				// The view switch is deferred with a wait cursor, and the cursor is restored only
				// after showMainBookingView returns.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						mainApp.showMainBookingView();
						mainApp.cursorDefault();
					}
				});
			}
			// Only the first match is handled, so with duplicate PINs the user that comes first in
			// userData.values() wins.
			break;  // nur der erste passende User
		}  // loop der Userliste
		// The PIN is cleared on every path that reaches the end of the handler.
		txtPin.setText("");
		return;
	}

	/**
	 * Behandelt den Stempelknopf
	 * @param event 
	 */
	@FXML
	private void handleTimeButton(ActionEvent event) {
		TimeLog tq;
		EntityManager em;
		if (txtPin.getText().trim().equals("")) return;

		// die userliste durchgehen
		for ( User usr : mainApp.userData.values() ) {
			// This loop has no break, so each active user with this PIN is processed in turn.
			if (! usr.getUserPw().equals(txtPin.getText().trim()) || ! usr.isActive())  continue;

			// Mitarbeiter
			if ( usr.isTimetrack() && mainApp.runlevel.matches("Standalone|Server") ) {
				em = mainApp.emf.createEntityManager();
				try {
					// getSingleResult throws when there is no open row or more than one; both
					// cases are caught and treated as no open entry, which leads to the clock-in
					// branch.
					tq = (TimeLog) em.createQuery("select t from TimeLog t where t.outTs is null and t.userId = " + usr.getId()).getSingleResult();
				} catch (Exception ex) {
					tq = null;
				}
				em.close();
				if ( tq != null ) {
					int res = mainApp.showYesNoDialog(null, usr.getUserName() + "\nAnwesend seit " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(tq.getInTs()) + " \nJetzt ausstempeln?");
					if (res==cpConst.DLG_OK) {
						em = mainApp.emf.createEntityManager();
						em.getTransaction().begin();
						TimeLog tl = em.find(TimeLog.class, tq.getUid());
						tl.setOutTs(new Timestamp(new Date().getTime()));
						tl.setBookText("");
						tl.setBookType("A");  // automatisch
						tl.setUserName(usr.getUserName());
						em.merge(tl);
						em.getTransaction().commit();
						em.close();
					}
				} else { // Einstempeln

					// kein offener Eintrag in der TimeLog Tabelle: User ist abwesend, also einstempeln
					int res = mainApp.showYesNoDialog(null, usr.getUserName() + "\n-- ABWESEND --\nJetzt einstempeln?");
					// tq is set before the answer is checked, so the print below always gets a
					// TimeLog, whether or not one was persisted.
					tq = new TimeLog(usr.getId());
					if (res==cpConst.DLG_OK) {
						em = mainApp.emf.createEntityManager();
						em.getTransaction().begin();
						tq = new TimeLog(usr.getId());
						tq.setUserName(usr.getUserName());
						tq.setBookText("");
						tq.setBookType("A");  // automatisch
						em.persist(tq);
						em.getTransaction().commit();
						em.close();	}
				}
				// The printed time is the entry's in-time: the existing one on clock-out, the new
				// entry's on clock-in.
				mainApp.currentUser = usr;
				mainApp.showTimePrint(null, tq.getInTs());
			// Manager + Admin
			} else if (usr.isIsManager() || usr.isAdmin()) {
				// Managers and admins without time tracking get a print stamped with the current
				// time.
				mainApp.currentUser = usr;
				mainApp.showTimePrint(null, new Timestamp(new Date().getTime()));
			}
		}
		txtPin.setText("");
		return;
	}

	
	@FXML
	private void handleClrButton(ActionEvent event) {
		txtPin.setText("");
	}

	
	/**
	 * Is called by the main application to give a reference back to itself.
	 *
	 * @param mainApp
	 */
	public void setMainApp(Main mainApp) {
		// The demo or license labels and the time button setup run only on the first call. Later
		// calls only reset the PIN, the address lines and the logo.
		if (this.mainApp == null) {
			this.mainApp = mainApp;
			if (mainApp.isDemo) {
				vbDemo.setVisible(true);
				lblVersion.setText("Standard " + "1.2.0");
				lblOwner.setText("DEMO");
				btnTime.setVisible(false);
			} else {
				// Edition and owner come from the license features, and the time button's
				// visibility is then bound to doTimeTrack. In demo mode the button is simply
				// hidden.
				lblVersion.setText(mainApp.lic.getFeature("edition") + " " + "1.2.0");
				lblOwner.setText(mainApp.lic.getFeature("license.owner"));
				vbDemo.setVisible(false);
				// Steuert, ob der Stempelknopf zu sehen ist oder nicht
				btnTime.visibleProperty().bind(mainApp.doTimeTrack);
			}
		}

		txtPin.setText("");

		// The six address lines come from dbProps with built-in defaults; the sixth defaults to
		// empty.
		lblAdr1.setText(mainApp.dbProps.getProperty("adr1", "Musterfirma GmbH"));
		lblAdr2.setText(mainApp.dbProps.getProperty("adr2", "Beratung und Treuhand"));
		lblAdr3.setText(mainApp.dbProps.getProperty("adr3", "Musterweg 1"));
		lblAdr4.setText(mainApp.dbProps.getProperty("adr4", "CH-1234 Musterdorf"));
		lblAdr5.setText(mainApp.dbProps.getProperty("adr5", "info@musterfirma.example"));
		lblAdr6.setText(mainApp.dbProps.getProperty("adr6", ""));

		// A LOGO picture from picProps takes precedence; otherwise view/logo.png is loaded as a
		// resource relative to Main.
		PicData pd = mainApp.picProps.getProperty("LOGO");
		if (pd != null) {
			imgLogo.setImage(pd.getAsImage());
		} else {
			imgLogo.setImage(new Image(Main.class.getResourceAsStream("view/logo.png")));
		}
		// An image 800 px wide gets fitWidth 590. A 400 px image gets fitWidth 0, which shows it
		// at its own width.
		if (imgLogo.getImage().getWidth()>590)  //zu breite Logos begrenzen
			imgLogo.setFitWidth(590);
		else
			imgLogo.setFitWidth(0);

	}

	/**
	 * Empties the PIN and sets the field's cursor to Cursor.DISAPPEAR.
	 */
	public void clearPin() {
		this.txtPin.setText("");
		this.txtPin.setCursor(Cursor.DISAPPEAR);
	}

}
