/*
 * A JavaFX dialog controller that lists Rechnung records loaded through JPA, filters them, and
 * lets the user reprint a bill, mark it as storno or replace its payment entries. initialize wires
 * the table columns and filter listeners, and setMainApp fills the choice boxes and loads every
 * Rechnung. srchBtn turns the filter fields into a JPQL where clause, runs the query on a
 * background thread through runInBackground, and refills rgData on the FX thread. btnZw and
 * btnStorno each write through their own EntityManager transaction, and printRg feeds order items
 * and open CashFlow rows to the print engine. The isInitialized flag stops searches started by
 * choice-box listeners while setMainApp resets the filters.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.CashFlow;
import ch.velvera.cashpal.model.ICashFlow;
import ch.velvera.cashpal.model.OrderItem;
import ch.velvera.cashpal.model.Rechnung;
import ch.velvera.cashpal.model.User;
import ch.velvera.cashpal.services.IPrintEngine;
import ch.velvera.cashpal.services.cpConst;

import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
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
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

/**
 * Controller for the FXML dialog; setMainApp and setDialogStage must both run before the buttons
 * are used, because the handlers dereference mainApp and dialogStage without checks.
 */
public class RgSelectController implements Idialog, Initializable {

    private Main                        mainApp;
    @FXML
    private Label                        lblMessage;
    @FXML
    private TableView<Rechnung>          rgTable;
    @FXML
    private TableColumn<Rechnung,String> rgNr;
    @FXML
    private TableColumn<Rechnung,Timestamp> rgTs;
    @FXML
    private TableColumn<Rechnung,Number> rgSum;
    @FXML
    private TableColumn<Rechnung,String> rgUser;
    @FXML
    private TableColumn<Rechnung,String> rgTisch;
    @FXML
    private TableColumn<Rechnung,String> rgStoUser;
    @FXML
    private Button                       okButton;
    @FXML
    private Button                       sigButton;
    @FXML
    private Button                       stoButton;
    @FXML
    private Button                       zwButton;
    @FXML
    private TextField                    tfRgNr;
    @FXML
    private TextField                    tfVon;
    @FXML
    private TextField                    tfBis;
    @FXML
    private ChoiceBox                    cbArt;
    @FXML
    private ChoiceBox<User>              cbUser;

    /**
     * Backing list of rgTable, cleared and refilled by setMainApp and by each search; the table's
     * sort order is cleared after each refill so rows keep the query's rgNr-descending order.
     */
    private ObservableList<Rechnung>     rgData;

    private Stage                       dialogStage;
    private int                         dlgResult;
    /**
     * Kept false while setMainApp resets the filters, so the choice-box listeners fired by that
     * reset do not start searches; setMainApp then loads the full list itself.
     */
    private  boolean                    isInitialized = false;
    
    public RgSelectController() {
        // The list is created here, before FXML injection, so initialize can hand it to the table.
        rgData = FXCollections.observableArrayList();
    }

    /**
     * Runs after FXML injection, before mainApp is set, so only column factories and listeners are
     * wired here.
     */
    public void initialize(URL url, ResourceBundle rb) {
        rgTable.setItems(rgData);

        rgTable.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
            }
        });

        // PropertyValueFactory finds a property or getter by this name on Rechnung, so renaming
        // the model accessor breaks the column silently.
        rgNr.setCellValueFactory(new PropertyValueFactory<>("rgNr"));
        rgTs.setCellValueFactory(new PropertyValueFactory<>("rgTs"));
        // Timestamps are shown as year-month-day with 24-hour hours, minutes and seconds, using a
        // new SimpleDateFormat for each cell update.
        rgTs.setCellFactory(col -> {
            return new TableCell<Rechnung,Timestamp>() {
                @Override
                public void updateItem(Timestamp ts, boolean empty) {
                    super.updateItem(ts, empty);
                    if (empty) {
                        setText(null);
                    } else {
                    setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ts));
                    }
                }
            };
        });

        rgSum.setCellValueFactory(new PropertyValueFactory<>("rgSum"));
        // Sums are shown with two decimals, so 12.5 becomes "12.50"; String.format uses the
        // default locale, so the decimal separator may be a comma.
        rgSum.setCellFactory(col -> {
            return new TableCell<Rechnung,Number>() {
                @Override
                public void updateItem(Number price, boolean empty) {
                    super.updateItem(price, empty);
                    if (empty) {
                        setText(null);
                    } else {
                    setText(String.format("%.2f", price.doubleValue()));
                    }
                }
            };
        });


        rgUser.setCellValueFactory(new PropertyValueFactory<>("userName"));
        rgTisch.setCellValueFactory(new PropertyValueFactory<>("tischNr"));
            // Any table value starting with "OTC" is shown as just "OTC", so "OTC17" appears as
            // "OTC"; a null value or an empty row clears the text.
            rgTisch.setCellFactory(col -> {
                    return new TableCell<Rechnung, String>() {
                            @Override
                            protected void updateItem(String item, boolean empty) {
                                    super.updateItem(item, empty);
                                    if ((item != null) && !empty) {
                                            if (item.startsWith("OTC")) {
                                                setText("OTC");
                                            } else {
                                                setText(item);
                                            }
                                    } else {
                                            setText(null);
                                    }
                            }
                    };
             });

        rgStoUser.setCellValueFactory(new PropertyValueFactory<>("stoUserName"));
        // Each of the three filter fields gets a "vkType" entry with the value "numeric" in its
        // node property map; the entry only matters to code that reads those properties.
        tfRgNr.getProperties().put("vkType", "numeric");
        tfVon.getProperties().put("vkType", "numeric");
        tfBis.getProperties().put("vkType", "numeric");

        // prefill "bis" with the "von" value when it gets focus while empty
        tfBis.focusedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue, Boolean newPropertyValue)
            {
                // Fires only when the field gains focus and is still empty, so von "10" fills bis
                // with "10" and turns the range into a search for one exact sum.
                if (newPropertyValue) {
                    if ( tfBis.getText().isEmpty() ) {
                        tfBis.setText( tfVon.getText().trim() );
                    }
                }
            }
        });

        // Every change of either choice box starts a new search at once, without pressing the
        // search button.
        cbArt.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue observable, String oldValue, String newValue) {
                srchBtn(null);
            }
        });

        cbUser.valueProperty().addListener(new ChangeListener<User>() {
            @Override
            public void changed(ObservableValue observable, User oldValue, User newValue) {
                srchBtn(null);
            }
        });


    }

    /**
     * This method can run each time the dialog is reused: the user list is rebuilt from scratch,
     * while cbArt is filled only on the first call because of the size check.
     */
    @Override
    public void setMainApp( Main mainApp ) {

        this.isInitialized = false;
        this.mainApp = mainApp;

        cbUser.getItems().clear();

        // A pseudo-user named "<ALLE>" with id 0 sits at index 0; srchBtn treats index 0 as no
        // user filter, so id 0 never reaches a query.
        User alle = new User();
        alle.setId(0);
        alle.setUserName("<ALLE>");
        cbUser.getItems().add(alle);

        // Admin and training users are left out of the filter choices.
        for ( User u : mainApp.userData.values() ) {
            if ( ! u.isAdmin() && ! u.isTraining() ) cbUser.getItems().add( u );
        } 
        // srchBtn depends on these indexes: 0 means no filter, 1 adds "stoTs is null" and 2 adds
        // "stoTs is not null".
        if ( cbArt.getItems().size() == 0 ) {
            cbArt.getItems().add("<ALLE>");
            cbArt.getItems().add("Normal");
            cbArt.getItems().add("Storno");
        }
        // Selecting index 0 in both boxes fires their listeners, but srchBtn returns at once
        // because isInitialized is still false.
        srchDel(null);

        rgData.clear();

        // Searches are enabled before the load below, which unlike srchBtn runs synchronously on
        // the FX thread.
        this.isInitialized = true;

        EntityManager em        = mainApp.emf.createEntityManager();
        TypedQuery<Rechnung> query = em.createQuery("select r from Rechnung r order by rgNr desc", Rechnung.class);
        List<Rechnung> rl = query.getResultList();
        for (Rechnung r : rl ) {
            rgData.add( r );
        }
        em.close();

        rgTable.getSortOrder().clear();
        // Storno and payment-change buttons need a selected row and a user who is admin or
        // manager; bind replaces any earlier binding, so repeated setMainApp calls do not stack.
        stoButton.disableProperty().bind( Bindings.isNull(rgTable.getSelectionModel().selectedItemProperty()).or(mainApp.isAdmin.not().and(mainApp.isManager.not())) );
        zwButton.disableProperty().bind( Bindings.isNull(rgTable.getSelectionModel().selectedItemProperty()).or(mainApp.isAdmin.not().and(mainApp.isManager.not())) );

        rgStoUser.setCellValueFactory(new PropertyValueFactory<>("stoUserName"));

        // Print and signature buttons only need a selected row.
        okButton.disableProperty().bind(Bindings.isNull(rgTable.getSelectionModel().selectedItemProperty()));
        sigButton.disableProperty().bind(Bindings.isNull(rgTable.getSelectionModel().selectedItemProperty()));

    }

    @FXML
    void handleCancelBtn(ActionEvent event) {
        // This is the only place in the class that writes dlgResult.
        this.dlgResult = cpConst.DLG_CANCEL;
        dialogStage.close();
    }

    /**
     * Opens the pay dialog for the selected bill; any result other than DLG_CANCEL replaces its
     * payment entries in one transaction and may print afterwards.
     */
    @FXML
    void btnZw(ActionEvent event) {

        PayOrder controller = (PayOrder) mainApp.dlgController.getController(Main.PayDialogID);
        controller.setMainApp( mainApp );
        controller.setRg( rgTable.getSelectionModel().getSelectedItem() );

        // res chooses what happens next: DLG_CANCEL changes nothing, and every other value
        // rewrites the payments.
        int res = mainApp.showPayDialog( dialogStage );

        switch (res) {

            case cpConst.DLG_CANCEL:
                break;

            default:

                EntityManager em    = mainApp.emf.createEntityManager();

                try {

                    em.getTransaction().begin();
        
                    // Zahlwege Storno
                    TypedQuery<CashFlow> query = em.createQuery("select c from CashFlow c where stoTs is null and rgNr = " + rgTable.getSelectionModel().getSelectedItem().getRgNr(), CashFlow.class);
                    // Only rows with stoTs null are stamped, so entries replaced by an earlier
                    // change keep their first storno stamp; they are managed entities, so commit
                    // writes the setter changes without a merge.
                    List<CashFlow> cfl = query.getResultList();                
                    for ( CashFlow c : cfl ) {
                        c.setStoTs( new Timestamp( new Date().getTime() ) );
                        c.setStoUserId( mainApp.currentUser.getId() );
                        c.setStoUserName( mainApp.currentUser.getUserName() );
                    }
                    
                    // new payment entries
                    List<CashFlow> cfList = controller.getCashFlow();
                    ArrayList<ICashFlow> icf = new ArrayList<>();
                    // New entries take the rgNr, user id and user name stored on the bill, not the
                    // current user, so they stay attributed to the bill's user.
                    for (CashFlow cf : cfList ) {
                        icf.add( cf );
                        cf.setRgNr( rgTable.getSelectionModel().getSelectedItem().getRgNr() );
                        cf.setUserId( rgTable.getSelectionModel().getSelectedItem().getUserId() );
                        cf.setUserName( rgTable.getSelectionModel().getSelectedItem().getUserName() );
                        em.persist( cf );
                    }
                    
                    em.getTransaction().commit();
                    em.close();

                } catch (Exception ex ) {
                    // A failure anywhere rolls back both the storno stamps and the new entries,
                    // shows a warning and skips printing.
                    em.getTransaction().rollback();
                    em.close();
                    mainApp.showMsgDialog( dialogStage, "Zahlwege ändern ist fehlgeschlagen!", cpConst.DLG_WARN);
                    return;
                }

                // DLG_PAY_BILL prints one bill with copy=false; DLG_PAY_BILL_COPY prints that bill
                // and then a copy with a signature, two prints in total.
                if ( (res == cpConst.DLG_PAY_BILL) || (res == cpConst.DLG_PAY_BILL_COPY) ) {
                    printRg(false, false);
                }
                if ( res == cpConst.DLG_PAY_BILL_COPY ) {
                    printRg(true, true);
                }
        }

    }

    @FXML
    void srchBtn(ActionEvent event) {

        // Guard against listener-triggered searches during setMainApp's reset.
        if ( ! isInitialized ) {
            return;
        }
        
        // The list is cleared before validation, so an invalid entry leaves the table empty until
        // the input is corrected.
        rgData.clear();
        
        String whereClause = "";

        if ( ! tfRgNr.getText().trim().isEmpty() ) {
            try {
                // Non-numeric input aborts the search and puts focus back on the field;
                // whitespace-only input is reset to "" in the else branch.
                int i = Integer.parseInt( tfRgNr.getText().trim() ); 
                whereClause = "where rgNr = " + i;
            } catch (Exception ex ) {
                tfRgNr.requestFocus();
                return;
            }
        } else {
            tfRgNr.setText("");
        }

        if ( ! tfVon.getText().trim().isEmpty() ) {
            try {
                // Double.toString writes the bound in Java notation, so the input "10" becomes
                // "rgSum >= 10.0".
                Double d = Double.parseDouble( tfVon.getText().trim() ); 
                if ( whereClause.isEmpty() ) {
                    whereClause = "where rgSum >= " + d.toString();
                } else {
                    whereClause += " and rgSum >= " + d.toString();
                }
            } catch (Exception ex ) {
                tfVon.requestFocus();
                return;
            }
        } else {
            tfVon.setText("");
        }

        if ( ! tfBis.getText().trim().isEmpty() ) {
            try {
                Double d = Double.parseDouble( tfBis.getText().trim() ); 
                if ( whereClause.isEmpty() ) {
                    whereClause = "where rgSum <= " + d.toString();
                } else {
                    whereClause += " and rgSum <= " + d.toString();
                }
            } catch (Exception ex ) {
                tfBis.requestFocus();
                return;
            }
        } else {
            tfBis.setText("");
        }

        // Index 1 (Normal) keeps bills without a storno timestamp, and index 2 (Storno) keeps only
        // stamped ones.
        if ( cbArt.getSelectionModel().getSelectedIndex() > 0 ) {
            if ( cbArt.getSelectionModel().getSelectedIndex() == 1 ) {
                if ( whereClause.isEmpty() ) {
                    whereClause = "where stoTs is null ";
                } else {
                    whereClause += "and stoTs is null ";
                }
            } else {
                if ( whereClause.isEmpty() ) {
                    whereClause = "where stoTs is not null ";
                } else {
                    whereClause += "and stoTs is not null ";
                }

            }
        }

        // Index 0 is the "<ALLE>" entry, so only a real user adds a userId filter.
        if ( cbUser.getSelectionModel().getSelectedIndex() > 0 ) {
            if ( whereClause.isEmpty() ) {
                whereClause = "where userId = " + cbUser.getSelectionModel().getSelectedItem().getId();
            } else {
                whereClause += "and userId = " + cbUser.getSelectionModel().getSelectedItem().getId();
            }

        }

        // The EntityManager and query are built on the FX thread, run on the background thread,
        // and the manager is closed in the runLater block after the rows are copied.
        EntityManager em        = mainApp.emf.createEntityManager();
        
        javax.persistence.TypedQuery<Rechnung> query = em.createQuery("select r from Rechnung r " + whereClause + " order by rgNr desc", Rechnung.class);

        // runInBackground returns before the query finishes; the dialog stays disabled until the
        // task ends.
        runInBackground( () -> {

            List<Rechnung> rl = query.getResultList();
            // Rows go back to the FX thread because rgData is the table's live item list.
            Platform.runLater( () -> {

                // A search started while this one ran (each choice box of a reset starts one) has
                // cleared the list too, so the rows are cleared again before they are added.
                rgData.clear();
                for (Rechnung r : rl ) {
                    rgData.add( r );
                }
                em.close();

                // Clearing the sort order keeps the query's rgNr-descending order even if the user
                // clicked a column header.
                rgTable.getSortOrder().clear();     

                // Focus returns to the number field so a new bill number can be typed at once.
                tfRgNr.requestFocus();
            });
        });

    }

    @FXML
    void srchDel(ActionEvent event) {
        tfRgNr.setText("");
        tfVon.setText("");
        tfBis.setText("");
        cbArt.getSelectionModel().select(0);
        cbUser.getSelectionModel().select(0); 
    }

    @FXML
    void btnPrint(ActionEvent event) {
        // Prints a copy without a signature.
        printRg(false, true);
    }

    @FXML
    void btnSig(ActionEvent event) {
        // Prints a copy with a signature.
        printRg(true, true);
    }

    @FXML
    void btnStorno(ActionEvent event) {

        // A bill that already has a storno timestamp is rejected before any dialog opens.
        if (rgTable.getSelectionModel().getSelectedItem().getStoTs()  != null) {
            mainApp.showMsgDialog(dialogStage, "Diese Rechnung ist bereits storniert!", cpConst.DLG_WARN);
            return;
        }
        
        mainApp.vkPopup.hide();
        // Every answer other than DLG_OK falls to default and leaves the bill unchanged.
        switch ( mainApp.showYesNoDialog( dialogStage, "Rechnung Nr. " + rgTable.getSelectionModel().getSelectedItem().getRgNr() + " stornieren?") ) {

            default:
                break;

            case cpConst.DLG_OK:

                String grund = mainApp.showTextinputDialog( dialogStage, "Stornogrund eingeben", "");
                
                // A null reason ends the storno, while an empty reason is accepted and stored
                // trimmed.
                if ( Objects.isNull(grund) ) {
                    break;
                }
                
                EntityManager       em      = mainApp.emf.createEntityManager();
                try {
                    em.getTransaction().begin();

                    Rechnung rg = rgTable.getSelectionModel().getSelectedItem();

                    Main.logger.info( mainApp.currentUser.toString() + " : Rechnungsstorno (" + rg.getRgNr() + ")" );

                    rg.setStoTxt( grund.trim() );
                    rg.setStoUserId( mainApp.currentUser.getId() );
                    rg.setStoUserName( mainApp.currentUser.getUserName() );
                    rg.setStoTs( new Timestamp( new Date().getTime() ) );
                    // merge is needed because rg comes from the table and was loaded by an
                    // EntityManager that is already closed; the setters above also change the row
                    // object itself.
                    em.merge(rg);

                    TypedQuery<CashFlow> tcf = em.createQuery("select c from CashFlow c where c.rgNr = " + rg.getRgNr(), CashFlow.class);
                    List<CashFlow> cfl = tcf.getResultList();
                    // Every CashFlow of the bill, including ones already stamped by a payment
                    // change, gets the bill's storno time and user.
                    for (CashFlow c : cfl) {
                        c.setStoTs( rg.getStoTs() );
                        c.setStoUserId( rg.getStoUserId() );
                        c.setStoUserName( rg.getStoUserName() );
                    }
                    
                    TypedQuery<OrderItem> toi = em.createQuery("select o from OrderItem o where o.rgNr = " + rg.getRgNr(), OrderItem.class);
                    List<OrderItem> coi = toi.getResultList();
                    for (OrderItem oi : coi) {
                        // Order items are flagged with stoType "R" and stamped with the same time
                        // and user as the bill.
                        oi.setStoType("R");
                        oi.setStoTs( rg.getStoTs() );
                        oi.setStoUserId( rg.getStoUserId() );
                        oi.setStoUserName( rg.getStoUserName() );
                    }


                    em.getTransaction().commit();
                    em.close();


                } finally {

                    // After a successful commit the transaction is inactive and em is closed, so
                    // both checks do nothing; if a step threw, this rolls back and closes, and the
                    // exception then skips the refresh below.
                    if (em.getTransaction().isActive()) em.getTransaction().rollback();
                    if (em.isOpen()) em.close();

                }

                // toggle column visibility to refresh the table
                TableColumn col = rgTable.getColumns().get(0);

                // The edited Rechnung is the same object held in rgData, so re-rendering the
                // columns shows its new storno user.
                col.setVisible(false);
                col.setVisible(true);


        }

    }

    @Override
    public void setDialogStage(Stage dialogStage) {
        this.dialogStage    = dialogStage;
    }

    @Override
    public int getDlgResult() {
        // Holds DLG_CANCEL after the cancel button and otherwise its last value, initially 0.
        return dlgResult;
    }
    
    /**
     * Disables the dialog and shows a wait cursor, then runs the runnable on a new background
     * thread. It returns at once, before the runnable has finished. The dialog
     * is enabled again when the task ends, also when it fails.
     */
    private void runInBackground(Runnable runnable) {

        // Disabling the root blocks further clicks and choice-box changes, so no second search can
        // start while the query runs.
        dialogStage.getScene().getRoot().setDisable(true);
        dialogStage.getScene().setCursor(Cursor.WAIT);

        Task task               = new Task<Void>() {
            @Override 
            protected Void call() throws Exception {
                runnable.run();
                return null;
            }
        };
        task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent event) {
                dialogStage.getScene().getRoot().setDisable(false);
                dialogStage.getScene().setCursor(Cursor.DEFAULT);
            }
        });
        // Failure reuses the success handler so the dialog is always enabled again; if the
        // runnable throws, its runLater block is never scheduled and the table stays empty.
        task.setOnFailed(task.getOnSucceeded());

        new Thread(task).start();
    }    

    /**
     * Loads the selected bill's order items in uid order and its CashFlow rows without a storno
     * stamp, then sends them to the bill printer with the signature and copy flags.
     */
    private void printRg (boolean signature, boolean copy) {

            IPrintEngine        pe      = mainApp.getRgPrinter();
            
            EntityManager em = mainApp.emf.createEntityManager();
            
            TypedQuery<OrderItem> query = em.createQuery("select o from OrderItem o where o.rgNr = " + rgTable.getSelectionModel().getSelectedItem().getRgNr() + " order by o.uid", OrderItem.class);
            List<OrderItem> oi = query.getResultList();

            TypedQuery<CashFlow> query2 = em.createQuery("select c from CashFlow c where c.stoTs is null and c.rgNr = " + rgTable.getSelectionModel().getSelectedItem().getRgNr(), CashFlow.class);
            List<CashFlow> cfList = query2.getResultList();
            
            em.close();

            // build CashFlow list
            ArrayList<ICashFlow> icf = new ArrayList<>();
            for (CashFlow c : cfList ) {
                icf.add( c );
            }

            // print order
            for (OrderItem oitm : oi) {
                // The start condition is checked before each item; whether a later item starts
                // another job depends on what hasPendingJob reports. matches is a full regex
                // match, so the format must be exactly "Rechnung".
                if ( (pe.hasPendingJob() == false) && pe.isActive() && pe.getFormat().matches("Rechnung") ) {
                    pe.startBillJob( rgTable.getSelectionModel().getSelectedItem(), copy );
                }

                if(pe.isActive()) {
                    pe.addBillItem( oitm );
                }

            }

            // A bill with no order items starts no job here, yet printBillJob is still called
            // whenever the engine is active.
            if (pe.isActive()) {
                pe.printBillJob(icf, signature );
            }

    }  




}
