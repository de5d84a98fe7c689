/*
 * Searches archived invoices, shows them in a table and reprints a selected one, reading either
 * the current database or one extracted from a backup ZIP. srchBtn turns the text fields and both
 * choice boxes into a JPQL where clause, runs the query through runInBackground and fills rgData
 * on the FX thread. actualDb decides whether queries go through mainApp.emf or the temporary
 * factory emt; btnOpen switches it, and populateFilter then reloads the user filter and resets the
 * search. setMainApp must run after FXML initialization and before any search, because every query
 * dereferences mainApp.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.CashFlowArch;
import ch.velvera.cashpal.model.ICashFlow;
import ch.velvera.cashpal.model.OrderItemArch;
import ch.velvera.cashpal.model.RechnungArch;
import ch.velvera.cashpal.model.User;
import ch.velvera.cashpal.services.IPrintEngine;
import ch.velvera.cashpal.services.cpConst;

import java.io.File;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.TypedQuery;

/**
 * Implementing Idialog lets the caller hand over the stage with setDialogStage and read the result
 * with getDlgResult after the dialog closes.
 */
public class RgArchivSelectController implements Idialog,Initializable {

    private Main mainApp;
    @FXML private Label lblMessage;
    @FXML private Label lblDb;
    @FXML private TableView<RechnungArch> rgTable;
    @FXML private TableColumn<RechnungArch, String> rgNr;
    @FXML private TableColumn<RechnungArch, Timestamp> rgTs;
    @FXML private TableColumn<RechnungArch, Number> rgSum;
    @FXML private TableColumn<RechnungArch, String> rgUser;
    @FXML private TableColumn<RechnungArch, String> rgTisch;
    @FXML private TableColumn<RechnungArch, String> rgStoUser;
    @FXML private Button okButton;
    @FXML private TextField tfRgNr;
    @FXML private TextField tfVon;
    @FXML private TextField tfBis;
    @FXML private ChoiceBox cbArt;
    @FXML private ChoiceBox<User> cbUser;

    /**
     * Bound to the table once in initialize, so clearing or adding to this list updates the table
     * directly.
     */
    private ObservableList<RechnungArch> rgData = FXCollections.observableArrayList();

    private Stage dialogStage;

    /**
     * Only handleCancelBtn assigns it, to DLG_CANCEL; until then it holds the int default 0.
     */
    private int dlgResult;
    /**
     * Checked by srchBtn; it is set false while the code itself changes cbArt or cbUser, so their
     * listeners do not start a query on each change.
     */
    private boolean isInitialized = false;
    /**
     * True sends every query to mainApp.emf, false sends them to emt.
     */
    private boolean actualDb = true;
    /**
     * Factory on the database extracted from a backup; it is closed on cancel, when switching
     * back, and before another backup is opened.
     */
    private EntityManagerFactory emt;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        rgTable.setItems(rgData);
        rgNr.setCellValueFactory(new PropertyValueFactory<>("rgNr"));
        rgTs.setCellValueFactory(new PropertyValueFactory<>("rgTs"));
        rgTs.setCellFactory(column -> new TableCell<RechnungArch, Timestamp>() {
                @Override
                public void updateItem(Timestamp ts, boolean empty) {
                    super.updateItem(ts, empty);
                    if (empty) {
                        setText(null);
                    } else {
                        // A new formatter is created per cell update, so no formatter instance is
                        // shared between cells.
                        setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ts));
                    }
                }
            });
        rgSum.setCellValueFactory(new PropertyValueFactory<>("rgSum"));
        rgSum.setCellFactory(column -> new TableCell<RechnungArch, Number>() {
                @Override
                public void updateItem(Number price, boolean empty) {
                    super.updateItem(price, empty);
                    if (empty) {
                        setText(null);
                    } else {
                        // Rounds to two decimals with the default locale, e.g. 12.5 becomes
                        // "12.50" (the separator depends on the locale).
                        setText(String.format("%.2f", price.doubleValue()));
                    }
                }
            });
        rgUser.setCellValueFactory(new PropertyValueFactory<>("userName"));
        // temporäre Tische haben einen Code, der mit 'OTC' beginnt
        rgTisch.setCellValueFactory(new PropertyValueFactory<>("tischNr"));
        rgTisch.setCellFactory(column -> new TableCell<RechnungArch, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Null and empty rows stay blank; a code such as "OTC17" is shown as just "OTC",
                // and other codes are shown unchanged.
                if (item == null || empty) {
                    setText(null);
                } else if (item.startsWith("OTC")) {
                    setText("OTC");
                } else {
                    setText(item);
                }
            }
        });
        rgStoUser.setCellValueFactory(new PropertyValueFactory<>("stoUserName"));

        tfRgNr.getProperties().put("vkType", "numeric");
        tfVon.getProperties().put("vkType", "numeric");
        tfBis.getProperties().put("vkType", "numeric");

        // When the upper-amount field gains focus while empty, it takes the lower amount, so an
        // exact-amount search needs only one entry, e.g. Von 20 fills Bis with 20.
        tfBis.focusedProperty().addListener(new ChangeListener<Boolean>(){
                @Override
                public void changed(ObservableValue<? extends Boolean> observable,
                                    Boolean oldPropertyValue, Boolean newPropertyValue)
                    {
                        if (newPropertyValue && tfBis.getText().isEmpty()){
                            tfBis.setText(tfVon.getText().trim());
                        }
                    }
            });

        // Each choice change reruns the search at once; srchBtn ignores it while isInitialized is
        // false.
        cbArt.valueProperty().addListener(
            new ChangeListener<String>() {
                public void changed(ObservableValue ov, String t, String t1) {
                    srchBtn(null);
                }
            }
        );

        cbUser.valueProperty().addListener(
            new ChangeListener<User>() {
                public void changed(ObservableValue ov, User t, User t1) {
                    srchBtn(null);
                }
            }
        );

        // disable Dialog Button when no selection
        okButton.disableProperty().bind(rgTable.getSelectionModel().selectedItemProperty().isNull());
    }

    /**
     * Requires the FXML fields to be injected; it resets the dialog to the current database and
     * loads the user filter from it.
     */
    public void setMainApp(Main mainApp) {
        this.mainApp = mainApp;

        // The guard keeps a repeated call from adding the three entries twice; srchBtn relies on
        // their order: index 0 all, 1 normal, 2 cancelled.
        if (cbArt.getItems().size() == 0) {
            cbArt.getItems().add("<ALLE>");
            cbArt.getItems().add("Normal");
            cbArt.getItems().add("Storno");
        }

        isInitialized = false;
        cbUser.getItems().clear();
        User alle = new User();
        alle.setId(0);
        alle.setUserName("<ALLE>");
        lblDb.setText("Aktuelle Datenbank");
        actualDb = true;
        // populateFilter uses mainApp, so the field must be assigned before this call.
        populateFilter();

        isInitialized = true;
    }

    @FXML
    void handleCancelBtn(ActionEvent event) {
        // The temporary factory is closed before the files under Data/Temp, where btnOpen's JDBC
        // URL points, are deleted.
        if (emt != null && emt.isOpen()) {
            emt.close();
        }
        // delete all temp files
        File tmpDir = new File("Data/Temp");
        if (tmpDir.exists()) {
            for (File f : tmpDir.listFiles()) {
                f.delete();
            }
        }

        dlgResult = cpConst.DLG_CANCEL;
        dialogStage.close();
    }


    @FXML
    void srchBtn(ActionEvent event) {
        // Skips searches triggered by listeners while the filters are being set up.
        if (!isInitialized) { return; }

        // Cleared before validation, so an unparsable entry leaves the table empty.
        rgData.clear();

        String whereClause = "";

        // Each active filter either starts the clause with "where" or appends " and"; e.g. RgNr
        // 105 and Von 10 give "where rgNr = 105 and rgSum >= 10.0".
        if (!tfRgNr.getText().trim().isEmpty()) {
            try {
                int i = Integer.parseInt(tfRgNr.getText().trim());
                whereClause = "where rgNr = " + i;
            } catch (Exception ex) {
                // On a parse error the focus goes back to the bad field and no query runs.
                tfRgNr.requestFocus();
                return;
            }
        } else {
            // Whitespace-only input is normalized to an empty field.
            tfRgNr.setText("");
        }

        if (!tfVon.getText().trim().isEmpty()) {
            try {
                Double d = Double.parseDouble(tfVon.getText().trim());
                if (whereClause.isEmpty()) {
                    whereClause = "where rgSum >= " + d.toString();
                } else {
                    whereClause += (" and rgSum >= " + d.toString());
                }
            } catch (Exception ex) {
                tfVon.requestFocus();
                return;
            }
        } else {
            tfVon.setText("");
        }

        if (!tfBis.getText().trim().isEmpty()) {
            try {
                Double d = Double.parseDouble(tfBis.getText().trim());

                if (whereClause.isEmpty()) {
                    whereClause = "where rgSum <= " + d.toString();
                } else {
                    whereClause += (" and rgSum <= " + d.toString());
                }
            } catch (Exception ex) {
                tfBis.requestFocus();
                return;
            }
        } else {
            tfBis.setText("");
        }

        // Index 1 keeps invoices without a cancellation timestamp, index 2 keeps cancelled ones;
        // index 0 or no selection (-1) adds no condition.
        if (cbArt.getSelectionModel().getSelectedIndex() > 0) {
            if (cbArt.getSelectionModel().getSelectedIndex() == 1) {
                if (whereClause.isEmpty()) {
                    whereClause = "where stoTs is null ";
                } else {
                    whereClause += " and stoTs is null ";
                }
            } else {
                if (whereClause.isEmpty()) {
                    whereClause = "where stoTs is not null ";
                } else {
                    whereClause += " and stoTs is not null ";
                }
            }
        }

        // Index 0 is the "<ALLE>" placeholder added by populateFilter, so only a real user adds a
        // userId condition.
        if (cbUser.getSelectionModel().getSelectedIndex() > 0) {
            if (whereClause.isEmpty()) {
                whereClause = "where userId = " + cbUser.getSelectionModel().getSelectedItem().getId();
            } else {
                whereClause += " and userId = " + cbUser.getSelectionModel().getSelectedItem().getId();
            }
        }

        // Copied into an effectively final local so the lambda can capture it.
        String wc = whereClause;
        runInBackground(() -> {
                // Runs on the worker thread; a manager from mainApp.emf is always opened first,
                // then closed and replaced when a backup is being viewed.
                EntityManager em = mainApp.emf.createEntityManager();
                if (!actualDb) {
                    em.close();
                    em = emt.createEntityManager();
                }

                // Returns at most 400 invoices, highest invoice number first.
                TypedQuery<RechnungArch> query = em.createQuery("select r from RechnungArch r " + wc + " order by rgNr desc", RechnungArch.class).setMaxResults(400);
                List<RechnungArch> rl = query.getResultList();
                em.close();
                // The table must be changed on the FX thread; clearing the sort order keeps the
                // query's descending order visible.
                Platform.runLater(
                    () -> {
                        for(RechnungArch r : rl) {
                            rgData.add(r);
                        }
                        rgTable.getSortOrder().clear();
                        tfRgNr.requestFocus();
                    }
                );
            }
        );
    }

    @FXML
    void srchDel(ActionEvent event) {
        // Resets every filter to its neutral value and leaves the table empty without searching.
        tfRgNr.setText("");
        tfVon.setText("");
        tfBis.setText("");

        // The guard stops the two selections below from each firing a search through the
        // listeners.
        isInitialized = false;
        cbArt.getSelectionModel().select(0);
        cbUser.getSelectionModel().select(0);
        isInitialized = true;

        rgData.clear();
    }

    @FXML
    void btnPrint(ActionEvent event) {
        // Runs on the FX thread and reads from the same database the table shows; it uses the
        // table's selected invoice.
        IPrintEngine pe = mainApp.getRgPrinter();
        EntityManager em = mainApp.emf.createEntityManager();
        if (!actualDb) {
            em.close();
            em = emt.createEntityManager();
        }

        // get orderItemList for selected RgNr
        TypedQuery<OrderItemArch> query = em.createQuery("select o from OrderItemArch o where o.rgNr = " + rgTable.getSelectionModel().getSelectedItem().getRgNr() + " order by o.uid" , OrderItemArch.class);
        List<OrderItemArch> oi = query.getResultList();
        // get CashFlowList
        TypedQuery<CashFlowArch> query2 = em.createQuery("select c from CashFlowArch c where c.stoTs is null and c.rgNr = " + rgTable.getSelectionModel().getSelectedItem().getRgNr(), CashFlowArch.class);
        List<CashFlowArch> cfList = query2.getResultList();
        ArrayList<ICashFlow> icf = new ArrayList<>();
        em.close();

        // The elements are copied because Java generics do not accept a List of CashFlowArch where
        // an ArrayList of ICashFlow is expected.
        for (CashFlowArch c : cfList) {
            icf.add(c);
        }
        // fill print job with order items
        for (OrderItemArch oitm : oi) {
            // The job is started lazily at the first item, only if no job is pending, the engine
            // is active and its format is exactly "Rechnung" (matches tests the whole string);
            // with no order items no job is started here.
            if (!pe.hasPendingJob() && pe.isActive() && pe.getFormat().matches("Rechnung")) {
                // initialize print job
                pe.startBillJob(rgTable.getSelectionModel().getSelectedItem(), true);
            }
            if (pe.isActive()) {
                pe.addBillItem(oitm);
            }
        }
        // Finishes the job with the collected cash flows.
        if (pe.isActive()) {
            pe.printBillJob(icf, false);
        }
    }

    @Override
    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    @Override
    public int getDlgResult() {
        return dlgResult;
    }

    /**
     * Before the task is executed, the UI is disabled and a wait cursor is set.
     * After the task ends, also when it fails, the UI becomes enabled again.
     * @param runnable
     */
    private void runInBackground(Runnable runnable) {

        // The whole dialog is disabled and shows a wait cursor until the task ends.
        dialogStage.getScene().getRoot().setDisable(true);
        dialogStage.getScene().setCursor(Cursor.WAIT);

        // run in a background thread
        Task task = new Task() {
                @Override
                protected Object call() throws Exception {
                    runnable.run();
                    return null;
                }
            };
        // Worker state handlers run on the FX thread, so the scene can be re-enabled here.
        task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent event) {
                    dialogStage.getScene().getRoot().setDisable(false);
                    dialogStage.getScene().setCursor(Cursor.DEFAULT);
                }
            });
        // Reusing the same handler restores the UI after a failure as well; the exception itself
        // is not shown.
        task.setOnFailed(task.getOnSucceeded());
        new Thread(task).start();
    }

    @FXML
    void btnOpen(ActionEvent event) {// DB Backup ZIP öffnen

        // While a backup is shown, the user may first switch back to the current database;
        // answering no continues to the file chooser.
        if (!actualDb) {
            if (mainApp.showYesNoDialog(null, "Wollen Sie zur aktuellen Datenbank wechseln?") == cpConst.DLG_OK) {
                actualDb = true;
                lblDb.setText("Aktuelle Datenbank");
                if (emt != null && emt.isOpen()) {
                    emt.close();
                }
                populateFilter();
                return;
            }
        }

        FileChooser fc = new FileChooser();
        fc.setTitle("Datenbank öffnen");
        // Starts in the "backupdir" setting, falling back to c:/ when it is unset or missing.
        File dir = new File(mainApp.props.getProperty("backupdir", "c:/"));
        if (!dir.exists()) {
            dir = new File("c:/");
        }
        fc.setInitialDirectory(dir);
        fc.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("ZIP-Files", "*.zip"),
            new FileChooser.ExtensionFilter("Alle Dateien", "*.*"));
        File f = fc.showOpenDialog(null);
        // A cancelled chooser returns null and leaves the state unchanged.
        if (f != null) {// Zip Datei entpacken wenn möglich
            // The previous backup factory is closed before unzipTemp extracts the new file.
            if (emt != null && emt.isOpen()) {
                emt.close();
            }
            if (mainApp.unzipTemp(f)) {
                Map<String, String> properties = new HashMap<>();
                // IFEXISTS=TRUE makes H2 refuse to create a new empty database, so a missing
                // extracted file fails at open time.
                properties.put("javax.persistence.jdbc.url", "jdbc:h2:./Data/Temp/cashpal;IFEXISTS=TRUE");
                try {
                    // Opens the CashpalAU persistence unit with only the JDBC URL overridden to
                    // the extracted copy.
                    emt = Persistence.createEntityManagerFactory("CashpalAU", properties);

                    lblDb.setText(f.getName());
                    actualDb = false;
                    populateFilter();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    mainApp.showMsgDialog(dialogStage, "!!! Datenbank " + f.getName() + " konnte nicht geöffnet werden !!!", cpConst.DLG_WARN);
                    actualDb = true;
                    lblDb.setText("Aktuelle Datenbank");
                    if (emt != null && emt.isOpen()) {
                        emt.close();
                    }
                    populateFilter();
                }
            } else {
                mainApp.showMsgDialog(dialogStage, "!!! Datenbank " + f.getName() + " konnte nicht extrahiert werden !!!", cpConst.DLG_WARN);
                actualDb = true;
                lblDb.setText("Aktuelle Datenbank");
                if (emt != null && emt.isOpen()) {
                    emt.close();
                }
                populateFilter();
            }
        }
    }

    /**
     * Rebuilds the user choice from the selected database with "<ALLE>" (id 0) first, leaving out
     * admin and training users, then calls srchDel, which selects index 0 in both choices and
     * clears the table.
     */
    private void populateFilter() {
        isInitialized = false;
        cbUser.getItems().clear();
        User alle = new User();
        alle.setId(0);
        alle.setUserName("<ALLE>");
        cbUser.getItems().add(alle);
        // fill filter with user list from selected database
        EntityManager em = mainApp.emf.createEntityManager();
        if (!actualDb) {
            em.close();
            em = emt.createEntityManager();
        }
        TypedQuery<User> tq = em.createQuery("select u from User u", User.class);
        List<User> ul = tq.getResultList();
        em.close();
        for (User u : ul) {
            if (!u.isAdmin() && !u.isTraining()) {
                cbUser.getItems().add(u);
            }
        }
        rgData.clear();
        isInitialized = true;
        srchDel(null);
    }
} // end of class
