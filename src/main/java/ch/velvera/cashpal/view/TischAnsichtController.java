/*
 * Shows rooms as tabs of table buttons and lets the logged-in user pick a table or their own
 * direct-sale slot; the choice is returned by getTisch with dlgResult DLG_OK. drawTables rebuilds
 * the tabs and the myButtons map from the Room and Tisch rows, and refreshTables updates button
 * data, labels, visibility and the Direkt button's open sum. Picking an open table that another
 * user owns asks before taking it over and commits the new owner. An IdleMonitor, created once in
 * setMainApp and started in setDialogStage, closes the dialog with DLG_TIMEOUT. It is stopped when
 * a choice or exit starts and restarted if the choice is declined.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.Room;
import ch.velvera.cashpal.model.Tisch;
import ch.velvera.cashpal.services.IdleMonitor;
import ch.velvera.cashpal.services.cpConst;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.TilePane;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

public class TischAnsichtController implements Idialog, Initializable {

	private Main mainApp;
	private Stage dialogStage;
	private int dlgResult;
	private Tisch selTisch;
	double orgSceneX, orgSceneY;
	double orgTranslateX, orgTranslateY;

	@FXML
	private TabPane tTabPane;
	@FXML
	private Button btnUser;
	@FXML
	private Button btnOtc;
	@FXML
	private Label lblMessage;
	@FXML
	private Label lblUser;

	/**
	 * Keyed by table number and replaced on each drawTables; refreshTables updates only tables
	 * that already have a button.
	 */
	private HashMap<String, TischButton> myButtons;
	private DecimalFormat df = new DecimalFormat("###,##0.00");
	public IdleMonitor idleMonitor;
	public Runnable autoLogoff;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Created here because setMainApp passes it to the IdleMonitor, so initialize has to run
		// first.
		autoLogoff = new Runnable() {
			@Override
			public void run() {
				idleMonitor.stopMonitoring();
				dlgResult = cpConst.DLG_TIMEOUT;
				dialogStage.close();
			}
		};
	}

	@Override
	public void setMainApp(Main mainApp) {
		// The guard creates and registers the monitor only on the first call, while the tables are
		// redrawn on every call.
		if (this.mainApp == null) {
			this.mainApp = mainApp;
			int dur = 60;
			try {
				// The value is in seconds; a missing property gives 0, and a non-numeric value
				// falls back to 60.
				dur = Integer.parseInt(mainApp.props.getProperty("autologoff","0"));
			} catch (Exception ex) { dur = 60;}
			idleMonitor = new IdleMonitor(Duration.seconds(dur), autoLogoff, false);
			idleMonitor.register(tTabPane.getParent(), Event.ANY);
		}
		drawTables();
	}

	@FXML
	public void refreshTables() {
		// The wait cursor set here is reset only at the end of the deferred block below.
		mainApp.cursorWait();
		lblUser.setText(mainApp.currentUser.getUserName());
		if (mainApp.isRetail) {
			lblMessage.setText("Parkplatz wählen");
		} else {
			lblMessage.setText("Tisch wählen");
		}
		// The full redraw happens only when mainApp.reloadTische is set, and the flag is cleared
		// afterwards.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if (mainApp.reloadTische) {
					drawTables();
					mainApp.reloadTische = false;
				}

				EntityManager em = mainApp.emf.createEntityManager();
				TypedQuery<Tisch> query = em.createQuery("select t from Tisch t", Tisch.class);
				List<Tisch> t = query.getResultList();

				// Reset to green 0.00; it is changed only if the current user's own direct table
				// is found below.
				btnOtc.setId("green");
				btnOtc.setText("Direkt 0.00");

				for (Tisch tbl : t) {
					if (myButtons.containsKey(tbl.getTischNr())) {
						TischButton btn = myButtons.get(tbl.getTischNr());
						btn.setTable(tbl);
						// Only buttons in room index 0 are shown, relabelled or hidden here;
						// buttons in other rooms keep their state.
						if (btn.getTable().getRoomIndex() == 0) {
							btn.setVisible(true);

							if (btn.getTable().getTischNr().startsWith("OTC")) {
								// Direct tables are numbered "OTC:<userId>", so "OTC:7" is
								// labelled with user 7's name.
								btn.setLabel(mainApp.userData.get(Integer.parseInt(btn.getTable().getTischNr().split(":")[1])).getUserName());
							}

							// The user's own direct table is moved to the front of its tile pane,
							// and its open sum is shown on the Direkt button, red when not zero.
							if (btn.getTable().getTischNr().equals("OTC:" + mainApp.currentUser.getId())) {
								TilePane tp = (TilePane) btn.getParent();
								tp.getChildren().remove(btn);
								tp.getChildren().add(0, btn);
								btnOtc.setText("Direkt " + df.format(tbl.getOpenSum()));
								if (tbl.getOpenSum() != 0) {
									btnOtc.setId("red");
								} else {
									btnOtc.setId("green");
								}
							} else {
								// Users who are neither admin nor manager see none of the room-0
								// tables except their own direct table.
								if (!mainApp.currentUser.isAdmin() && !mainApp.currentUser.isIsManager()) {
									btn.setVisible(false);
								}
							}
						}
					}
				}
				em.close();
				mainApp.cursorDefault();
			}
		});
	}

	@FXML
	private void handleTableBtn(Tisch tbl) {
		idleMonitor.stopMonitoring();
		EntityManager em = mainApp.emf.createEntityManager();
		// The table is read again from the database, so the ownership check uses the current state
		// rather than the button's copy.
		Tisch tb = em.find(Tisch.class, tbl.getTischNr());
		// A takeover prompt appears only for an open table that another user owns when the current
		// user is not admin; in every other case the table is chosen at once.
		if (tb.isOpen() && tb.getUserId() != mainApp.currentUser.getId() && !mainApp.currentUser.isAdmin()) {
			if (mainApp.currentUser.isTraining()) {
				mainApp.showMsgDialog(dialogStage, "TRAINING kann keine Tische übernehmen.", cpConst.DLG_WARN);
				idleMonitor.startMonitoring();
			} else {
				int res = mainApp.showYesNoDialog(dialogStage, "Tisch gehört " + tb.getUserName() + "\n Übernehmen?");
				if (res == cpConst.DLG_OK) {
					Main.logger.info(mainApp.currentUser.toString() + " : Tischübernahme " + tb.getTischNr() + "(" + tb.getUserName() + ")");
					// tb is managed by em, so the commit writes the new owner.
					em.getTransaction().begin();
					tb.setUserId(mainApp.currentUser.getId());
					tb.setUserName(mainApp.currentUser.getUserName());
					em.getTransaction().commit();
					selTisch = tb;
					dlgResult = cpConst.DLG_OK;
					dialogStage.close();
				} else {
					idleMonitor.startMonitoring();
				}
			}
		} else {
			selTisch = tb;
			dlgResult = cpConst.DLG_OK;
			dialogStage.close();
		}
		em.close();
	}

	@FXML
	private void doOtc() {
		// Admins have no direct table, so the call does nothing.
		if (mainApp.currentUser.isAdmin()) return;
		
		idleMonitor.stopMonitoring();
		EntityManager em = mainApp.emf.createEntityManager();
		Tisch tb;
		// In training mode an unsaved, closed table is built, so nothing is read and it is always
		// chosen directly.
		if (!mainApp.isTraining) {
			tb = em.find(Tisch.class, "OTC:" + mainApp.currentUser.getId());
		} else {
			tb = new Tisch();
			tb.setOpen(false);
			tb.setUserId(mainApp.currentUser.getId());
			tb.setUserName(mainApp.currentUser.getUserName());
			tb.setTischNr("OTC:" + tb.getUserId());
		}

		if (tb.isOpen() && tb.getUserId() != mainApp.currentUser.getId() && !mainApp.currentUser.isAdmin()) {
			int res = mainApp.showYesNoDialog(dialogStage, "Tisch gehört " + tb.getUserName() + "\n Übernehmen?");
			if (res == cpConst.DLG_OK) {
				em.getTransaction().begin();
				tb.setUserId(mainApp.currentUser.getId());
				tb.setUserName(mainApp.currentUser.getUserName());
				em.getTransaction().commit();
				selTisch = tb;
				dlgResult = cpConst.DLG_OK;
				dialogStage.close();
			} else {
				idleMonitor.startMonitoring();
			}
		} else {
			selTisch = tb;
			dlgResult = cpConst.DLG_OK;
			dialogStage.close();
		}
		em.close();
	}

	public void setRoom(int room) {
		// An out-of-range room index is ignored.
		if (tTabPane.getTabs().size() > room) {
			tTabPane.getSelectionModel().select(room);
		}
	}

	@FXML
	private void handleExitButton(ActionEvent event) {
		idleMonitor.stopMonitoring();
		dlgResult = cpConst.DLG_CANCEL;
		dialogStage.close();
	}

	@Override
	public int getDlgResult() {
		return dlgResult;
	}

	@Override
	public void setDialogStage(Stage dialogStage) {
		this.dialogStage = dialogStage;
		// setMainApp must have run first, because it creates idleMonitor.
		idleMonitor.startMonitoring();
	}

	public Tisch getTisch() {
		return selTisch;
	}

	@SuppressWarnings("unused")
	public void drawTables() {
		// Each call throws away the tabs and the button map and rebuilds them from the database.
		EntityManager em = mainApp.emf.createEntityManager();
		myButtons = new HashMap<String, TischButton>();
		try {

			TypedQuery<Room> query = em.createQuery("select r from Room r", Room.class);
			List<Room> results = query.getResultList();
			tTabPane.getTabs().clear();
			Double mw = tTabPane.getWidth() - 300;
			for (Room r : results) {
				Tab tabitm = new Tab(r.getName());
				tTabPane.getTabs().add(tabitm);
				TilePane tip = new TilePane();
				Pane tp = new Pane();

				// Rooms with seq 0 get a centred 5×2 tile grid; other rooms place each button at
				// its stored position and size.
				if (r.getSeq() == 0) {
					tip.setPrefColumns(5);
					tip.setPrefRows(2);

					tip.setHgap(20);
					tip.setVgap(10);
					tip.setAlignment(Pos.CENTER);

					tabitm.setContent(tip);
				} else {
					tabitm.setContent(tp);
				}

				// A room's tables are matched by its room id and sorted by table number.
				TypedQuery<Tisch> qry = em.createQuery("select t from Tisch t where t.roomIndex = :P order by t.tischNr", Tisch.class);
				qry.setParameter("P", r.getRoomId());
				List<Tisch> lt = qry.getResultList();

				for (Tisch t : lt) {
					TischButton btn = new TischButton(0, t.getTischNr(), t, false);
					btn.setMainApp(mainApp);
					btn.setOnAction(new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent e) {
							// The table is read from the clicked button, so it reflects the latest
							// data set by refreshTables.
							TischButton btn = (TischButton) e.getSource();
							handleTableBtn(btn.getTable());
						}
					});

					if (r.getSeq() == 0) {
						tip.getChildren().add(btn);
					} else {
						btn.setTranslateX(t.getPosX());
						btn.setTranslateY(t.getPosY());
						btn.setPrefWidth(t.getSizeX());
						btn.setPrefHeight(t.getSizeY());
						tp.getChildren().add(btn);
					}
					myButtons.put(btn.getTable().getTischNr(), btn);
				}
			}
			em.close();

		} catch (Exception ex) {
			// On failure the tabs can be left partly built; the EntityManager is closed if it is
			// still open.
			if (em.isOpen()) {
				em.close();
			}
			ex.printStackTrace();
		}
	}

}
