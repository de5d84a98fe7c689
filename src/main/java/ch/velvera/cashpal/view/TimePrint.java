/*
 * Builds a printable daily time report for one user and one day in a TextFlow, and sends that
 * TextFlow to the main app's time printer when OK is pressed. setDialogStage shows a placeholder,
 * fills the user choice box and renders the report for the selected user. After that, the choice
 * box listener and the date listener added by setDate rebuild the report whenever either value
 * changes. Rendering runs on a background thread with its own EntityManager and builds Text nodes
 * in a detached TextFlow, then swaps them into the visible one on the FX thread. setMainApp must
 * run before setDialogStage, and the report uses whatever day the picker holds at that moment.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.TimeLog;
import ch.velvera.cashpal.model.User;
import ch.velvera.cashpal.services.IPrintEngine;
import ch.velvera.cashpal.services.cpConst;

import java.net.URL;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import javax.persistence.EntityManager;

public class TimePrint implements Initializable, Idialog {

	@FXML
	private Label lblHeader;
	@FXML
	private Button okButton;
	@FXML
	private Button cancelButton;
	@FXML
	private TextFlow tfAbr;
	@FXML
	private ChoiceBox<User> cbUser;
	@FXML
	private DatePicker dpDate;

	private Boolean running = false;
	private Boolean archiv = false;
	/**
	 * Kept false while setDialogStage refills the choice box, so that the selection listener (and
	 * the date listener) does not start a report for each intermediate selection.
	 */
	private Boolean initialized = false;
	private Stage dialogStage;
	/**
	 * Only the cancel handler sets this; printing leaves it unchanged and keeps the dialog open.
	 */
	private int dlgResult;
	private Main mainApp;

	/**
	 * Used for the creation stamp and for the first/last booking and row dates in the report.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	/**
	 * Formats hour.minute values with two decimals, e.g. 4.15 for four hours and fifteen minutes.
	 */
	private final DecimalFormat df = new DecimalFormat("0.00");
	private String comment = "";

	@Override
	public void initialize(URL url, ResourceBundle rb) {
	}

	@FXML
	private void handleCancelButton(ActionEvent event) {
		dlgResult = cpConst.DLG_CANCEL;
		dialogStage.close();
	}

	@FXML
	private void handleOkButton(ActionEvent event) {
	       // The visible TextFlow is printed as shown, so the output is whatever report was last
	       // swapped in.
	       IPrintEngine pe = mainApp.getTimePrinter();
	       pe.printReport(tfAbr);
	}


	@Override
    public int getDlgResult() {
    return dlgResult;
    }

	@Override
    public void setDialogStage(Stage dialogStage) {
		this.dialogStage = dialogStage;
		// Placeholder text that stays until the background report replaces tfAbr's children.
		String label = "Daten werden aufbereitet ...";
		tfAbr.getChildren().clear();
		Text txt = new Text(label);
		txt.setFill(Color.BLACK);
		txt.setFont(Font.font("Courier New", FontWeight.BOLD, 24));
		tfAbr.getChildren().add(txt);
		initialized=false;
		// Clearing first keeps users from being listed twice if setDialogStage is called again.
		cbUser.getItems().clear();
        populateUserFilter();
        initialized=true;
        // With no non-admin, non-training users nothing is selected and no report is made.
        if (!cbUser.getSelectionModel().isEmpty()) {
            doTimeAbschluss(cbUser.getSelectionModel().getSelectedItem().getId());
        }
	}


	@Override
	public void setMainApp(Main mainApp) {
		this.mainApp = mainApp;
	}


	/**
	 * The timestamp is reduced to its local date in the system zone; the listener added here
	 * rebuilds the report only once initialization has finished.
	 */
	public void setDate(Timestamp ts) {
		dpDate.setValue(ts.toLocalDateTime().toLocalDate());
		dpDate.valueProperty().addListener(new ChangeListener<LocalDate>() {
            @Override
            public void changed(ObservableValue ov, LocalDate t, LocalDate t1) {
               if (cbUser.getSelectionModel().getSelectedItem()!=null && initialized) {
            	   doTimeAbschluss(cbUser.getSelectionModel().getSelectedItem().getId());
            	   } 
               }
        });
		
	}
	
	
    private static HashMap sortByValues(HashMap map) { 
        List list = new LinkedList(map.entrySet());
        // Defined Custom Comparator here
        Collections.sort(list, new Comparator() {
             public int compare(Object o1, Object o2) {
                return ((Comparable) ((Map.Entry) (o2)).getValue())
                   .compareTo(((Map.Entry) (o1)).getValue());
             }
        });

        // Here I am copying the sorted list in HashMap
        // using LinkedHashMap to preserve the insertion order
        HashMap sortedHashMap = new LinkedHashMap();
        for (Iterator it = list.iterator(); it.hasNext();) {
               Map.Entry entry = (Map.Entry) it.next();
               sortedHashMap.put(entry.getKey(), entry.getValue());
        } 
        return sortedHashMap;
   } 
	

	
	/**
	 * Queries and renders the report for UserId and the picker's date, in this order: header,
	 * station and creator, first check-in and last check-out, one row per log entry, total and
	 * signature line.
	 */
	private void doTimeAbschluss(int UserId) {

		runInBackground(() -> {

			// The report is built in a TextFlow that is not in any scene, so it can be filled off
			// the FX thread; only the final swap touches tfAbr.
			TextFlow myTf = new TextFlow();
			EntityManager em = mainApp.emf.createEntityManager();         
     
			try {
				myTf.getChildren().clear();

				// Page Header
				if (!mainApp.dbProps.getProperty("adr1","n/a").isEmpty()) {
				Text text1 = new Text(mainApp.dbProps.getProperty("adr1","n/a")+"\n");
				text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
				myTf.getChildren().add(text1);
				}
				Text text1 = new Text("\nZEITABRECHNUNG\n\n");
				text1.setFill(Color.BLACK);
				text1.setFont(Font.font("Courier New", FontWeight.BOLD, 24));
				myTf.getChildren().add(text1);

				// Id and name are left-aligned and cut at 31 characters, and the date is
				// right-aligned in 10, giving a 42-column line like the rest of the report.
				text1 = new Text(String.format("%1$-31.31s %2$10.10s\n\n",
						UserId + " " + mainApp.userData.get(UserId).getUserName(),
						dpDate.getValue().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))));

				text1.setFill(Color.BLACK);
				text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
				myTf.getChildren().add(text1);
				Text text2 = new Text("##########################################\n\n");
				text2.setFill(Color.BLUE);
				text2.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
				myTf.getChildren().add(text2);

				// A 14-column label plus a 28-column right-aligned value fills 42 columns;
				// stationid defaults to K10.
				text1 = new Text(
						String.format("%1$-14.14s%2$28.28s\n", "Station-ID", mainApp.props.getProperty("stationid", "K10")));
				text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
				myTf.getChildren().add(text1);
				text1 = new Text(String.format("%1$-14.14s           %2$-10.10s  %3$-5.5s\n", 
						   "Erstellt am", dateFormat.format(new Date()), timeFormat.format(new Date())));
				          
				text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
				myTf.getChildren().add(text1);
				text1 = new Text(
						String.format("%1$-14.14s%2$28.28s\n", "Erstellt von", mainApp.currentUser.getUserName()));
				text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
				myTf.getChildren().add(text1);

				text1 = new Text("\n");
				myTf.getChildren().add(text1);

				
				// The date filter compares the cast inTs with LocalDate.toString(), which is
				// yyyy-MM-dd; min returns null when the user has no entry that day, which prints
				// n/a.
				Timestamp ts = (Timestamp) em.createQuery("select min (inTs) from TimeLog where userId ="+UserId+" and cast(inTs as date) = \'"+dpDate.getValue().toString() + "\'")
				.getSingleResult();
				if (ts!=null)
				{
					text1 = new Text(String.format("%1$-21.21s    %2$-10.10s  %3$-5.5s\n", 
						    "Erste Einbuchung", dateFormat.format(ts.getTime()), timeFormat.format(ts.getTime())));
				} else {
					text1 = new Text(String.format("%1$-21.21s    %2$-10.10s  %3$-5.5s\n", 
						    "Erste Einbuchung", "n/a", "n/a"));
				}
				
				text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
				myTf.getChildren().add(text1);
				// Takes the latest outTs among entries that started on the day, so a shift ending
				// after midnight still counts; the result is null when none has an outTs.
				ts = (Timestamp) em.createQuery("select max (outTs) from TimeLog where userId ="+UserId+" and cast(inTs as date) = \'"+dpDate.getValue().toString() + "\'")
						.getSingleResult();
						if (ts!=null)
						{
							text1 = new Text(String.format("%1$-21.21s    %2$-10.10s  %3$-5.5s\n", 
							           "Letzte Ausbuchung", dateFormat.format(ts.getTime()), timeFormat.format(ts.getTime())));
						} else {
							text1 = new Text(String.format("%1$-21.21s    %2$-10.10s  %3$-5.5s\n", 
								    "Letzte Ausbuchung", "n/a", "n/a"));
						}
						
						text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
						myTf.getChildren().add(text1);

				text1 = new Text("\n");
				myTf.getChildren().add(text1);

				text1 = new Text(
						"Datum           Ein         Aus       Zeit\n------------------------------------------\n");
				text1.setFill(Color.BLUE);
				text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
				myTf.getChildren().add(text1);

				// Only entries with no stoTs are listed, oldest first.
				List<TimeLog> al = em.createQuery(
						"select t from TimeLog t where stoTs is null and userId ="+UserId+" and cast(inTs as date) = '" + dpDate.getValue().toString() + "' order by inTs")
						.getResultList();

				// timeMin is read as hours.minutes, so whole hours and minutes are summed
				// separately rather than adding the decimals.
				int totHr = 0;
				int totMin = 0;
				String oldVal = "";
				boolean closed = true;
				for (TimeLog o : al) {
					// The date is printed only on the first row of a day; later rows for the same
					// date leave the column blank.
					String dat = dateFormat.format(o.getInTs());
					if (oldVal.equals(dat)) {
						dat = "";
					} else {
						oldVal = dat;
					}
					// An entry with no check-out shows ??:?? and marks the total as incomplete.
					String ots = "??:??";
					String its = timeFormat.format(o.getInTs());
					if (o.getOutTs() != null) {
						ots = timeFormat.format(o.getOutTs());
					} else {
						closed = false;
					}
					Double zwtot = 0.0;
					// A null timeMin prints 0.00 and adds nothing to the totals.
					if (o.getTimeMin() != null) {
						zwtot = o.getTimeMin();
						totHr = totHr + zwtot.intValue();
						// For example, 2.45 adds 2 hours and 45 minutes; rounding absorbs floating
						// error such as 0.4499.
						totMin = totMin + (int) Math.round((zwtot - zwtot.intValue()) * 100.0);
					}

					text1 = new Text(String.format("%1$-12.12s    %2$5.5s  ...  %3$5.5s   %4$6.6s\n", dat, its, ots,
							df.format(zwtot)));
					text1.setFont(Font.font("Courier New", FontWeight.NORMAL, 16));
					myTf.getChildren().add(text1);
				}

				String rem = "";
				if (!closed) {
					rem = " (unvollst.) ";
				}
				
				// Carries minutes over into hours: 1.45 plus 2.30 gives totHr 3 and totMin 75, so
				// 3 + 1 + 15 × 0.01 = 4.15.
				double tot =  (double) totHr + (double) (totMin / 60) + (double) (totMin % 60) * 0.01d;
				text1 = new Text(String.format("\n%1$-32.32s %2$9.9s\n\n", "Total Arbeitszeit"+rem, df.format(tot)));
				text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
				myTf.getChildren().add(text1);
				text1 = new Text("\n__________________________________________\n");
				text1.setFill(Color.BLACK);
				text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
				myTf.getChildren().add(text1);
				text1 = new Text("Visum                                     \n");
				text1.setFill(Color.BLACK);
				text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
				myTf.getChildren().add(text1);

				text1 = new Text("\n------------  Abschluss Ende  ------------\n");
				text1.setFill(Color.BLUE);
				text1.setFont(Font.font("Courier New", FontWeight.BOLD, 16));
				myTf.getChildren().add(text1);

				em.close();
				
			} catch (Exception ex) {
				// After a failure the catch only closes the EntityManager, so whatever was built
				// before the error is still shown below.
				em.close();
			}
			// The swap runs on the FX thread; adding the nodes to tfAbr takes them from myTf.
			Platform.runLater(() -> {
				tfAbr.getChildren().clear();
				tfAbr.getChildren().addAll(myTf.getChildren());
			});
		});
	}

	/**
	 * Runs the work on a new thread and returns at once; the dialog is disabled
	 * with a wait cursor until the task finishes.
	 */
	private void runInBackground(Runnable runnable) {
		dialogStage.getScene().getRoot().setDisable(true);
		dialogStage.getScene().setCursor(Cursor.WAIT);
		
		Task task = new Task() {
			@Override
			protected Object call() throws Exception {
				runnable.run();
				return null;
			}
		};
		// The UI is restored when the task ends, also when the runnable throws.
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent event) {
				dialogStage.getScene().getRoot().setDisable(false);
				dialogStage.getScene().setCursor(Cursor.DEFAULT);
			}
		});
		task.setOnFailed(task.getOnSucceeded());

		new Thread(task).start();
	}


    /**
     * Offers only users who are neither admin nor training, in the map's iteration order, and
     * preselects the logged-in user.
     */
    private void populateUserFilter() {
        for (User u : mainApp.userData.values()) {
           if (!u.isAdmin() && !u.isTraining()) {
              cbUser.getItems().add(u);
           } 
        }

        // Selecting an object that is not in the list, such as an admin user, leaves the selection
        // empty, so the first entry is taken instead.
        cbUser.getSelectionModel().select(mainApp.currentUser);
        if (cbUser.getSelectionModel().isEmpty()) {
           cbUser.getSelectionModel().select(0);
        }
        
        cbUser.valueProperty().addListener(new ChangeListener<User>() {
            @Override
            public void changed(ObservableValue ov, User t, User t1) {
               if (cbUser.getSelectionModel().getSelectedItem()!=null && initialized ) {
            	     doTimeAbschluss(cbUser.getSelectionModel().getSelectedItem().getId());
            	   } 
               }
        });
    }    
	
	
}
