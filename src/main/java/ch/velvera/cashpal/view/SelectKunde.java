/*
 * JavaFX controller for a dialog that lets the user search, pick, add and edit customers stored
 * through JPA. The search handler runs a query and fills the observable list that backs the table.
 * The add and edit handlers open the edit dialog through mainApp and then persist or merge its
 * result. OK and Cancel record a result code and close the stage. initialize runs when the FXML
 * loads, but setMainApp and setDialogStage must run before any handler, because the handlers use
 * mainApp.emf and dialogStage.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.Customer;
import ch.velvera.cashpal.model.User;
import ch.velvera.cashpal.services.cpConst;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

public class SelectKunde implements Initializable, Idialog {

    private Main mainApp;
    private Boolean      restart;
    /**
     * Only the OK and Cancel handlers set this. Until one of them runs it holds the int default 0.
     */
    private int dlgResult;      // Ergebnis des Dialoges (ButtonID)
    private Customer cust = null;
    private Stage dialogStage;

    @FXML
    private Label lblMessage;        // Message

    @FXML
    private TextField tfUsrSrch;     // Suchfeld

     @FXML
    private TableView<Customer> kdTable;  // Kundenliste

    @FXML
    private TableColumn<User, String> kdId;         // Kolonne: Kundennummer
    @FXML
    private TableColumn<User, String> kdName;       // Kolonne: Name
    @FXML
    private TableColumn<User, String> kdPrename;       // Kolonne: Vorname
    @FXML
    private TableColumn<User, String> kdPlz;      // Kolonne: Plz
    @FXML
    private TableColumn<User, Boolean> kdOrt;      // Kolonne: Ort

    @FXML private Button btnOk;             // Button Ok
    @FXML private Button btnEdit;           // Button Editieren


    // Datenmodelle
    private ObservableList<Customer> kdData = FXCollections.observableArrayList();


    /**
     * Verzögerter Konstruktor (nachdem Felder mit @FXML  injiziert sind)
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // The table shows kdData directly, so clearing or adding to the list in the handlers
        // updates the rows.
        kdTable.setItems(kdData);

        // Each factory reads a Customer property by this exact name, e.g. "kdNr" through
        // getKdNr(), so these strings must match the model's accessors.
        kdId.setCellValueFactory(new PropertyValueFactory<>("kdNr"));
        kdName.setCellValueFactory(new PropertyValueFactory<>("name"));
        kdPrename.setCellValueFactory(new PropertyValueFactory<>("vorName"));
        kdPlz.setCellValueFactory(new PropertyValueFactory<>("plz"));
        kdOrt.setCellValueFactory(new PropertyValueFactory<>("ort"));

    }

    /**
     * Hauptanwendung auf diese Klasse verweisen
     * @param mainApp
     */
    @Override
    public void setMainApp(Main mainApp) {

        // The check lets the disable bindings be created only on the first call, while mainApp is
        // still null.
        if (this.mainApp == null) {
            // Ok und Editieren nur möglich, wenn Zeile selektiert
            btnOk.disableProperty().bind(
                    kdTable.getSelectionModel().selectedItemProperty().isNull()
            );

            btnEdit.disableProperty().bind(
                    kdTable.getSelectionModel().selectedItemProperty().isNull()
            );
        }

        this.mainApp = mainApp;
        mainApp.cursorDefault();
        tfUsrSrch.requestFocus();
    }


    /**
     * Kunde Übernehmen
     */
    public void setCustomer(Customer cust) {

        // A null customer, or one whose uid is 0, leaves the dialog unfiltered.
        if (cust == null || cust.getUid() == 0) return;

        // The search matches substrings, so customer number 12 also lists 112 or 120 if they
        // exist.
        tfUsrSrch.setText(cust.getKdNr());
        usrSrchBtn(null);

    }

    public Customer getSelKunde() {
        if (kdTable.getSelectionModel().isEmpty()) return null;

        return kdTable.getSelectionModel().getSelectedItem();
    }

    /**
     * Suchbutton gedrückt
     * @param event
     */
    @FXML
    private void usrSrchBtn(ActionEvent event) {

        kdData.clear();
        // The trimmed text is written back, so the field and the query parameter agree.
        tfUsrSrch.setText(tfUsrSrch.getText().trim());
        String whereClause = "";
        if (! tfUsrSrch.getText().isEmpty()) {
             // All three conditions share the one :srch parameter.
             whereClause = "where UPPER(c.name) like :srch  " +
                    "or UPPER(c.vorName) like :srch ";

            whereClause += " or UPPER(c.kdNr) like :srch ";
        }

        EntityManager em = mainApp.emf.createEntityManager();
        TypedQuery<Customer> query =
                em.createQuery("select c from Customer c " + whereClause + " order by c.name, c.vorName", Customer.class);
        if (!whereClause.isEmpty()) {
            // Typing "meier" becomes "%MEIER%", which matches case-insensitively anywhere in the
            // name, first name or customer number.
            query.setParameter("srch", "%" + tfUsrSrch.getText().toUpperCase() + "%");
        }
        List<Customer> usl = query.getResultList();
        // Suche jetzt alle raus ...

        for(Customer us: usl) {
            kdData.add(us);
        }

        // The results were already copied into kdData, so the entity manager can be closed.
        em.close();
        // This drops any column sort the user clicked, so the next sort starts from the table's
        // own state.
        kdTable.getSortOrder().clear();
        kdId.setSortType(TableColumn.SortType.ASCENDING);
        kdTable.sort();
        // Selecting the text means the next keystroke replaces the old search term.
        tfUsrSrch.selectAll();
        tfUsrSrch.requestFocus();


    }

    /**
     * Knopf Suchfeld löschen
     * @param event
     */
    @FXML
    private void usrSrchDel(ActionEvent event) {

        // Only the field is cleared; the table keeps its rows until the next search.
        tfUsrSrch.setText("");

    }

    @FXML
    private void usrAddBtn(ActionEvent event) {

        // A null return means the edit dialog was cancelled, so nothing is stored.
        Customer cust = mainApp.showEditKunde(null, dialogStage);
        if (cust == null) return;

        // alles vorbeireitet - Eintrag zuerst in die DB ... dann anzeigen
        EntityManager em = mainApp.emf.createEntityManager();
        em.getTransaction().begin();
        em.persist(cust);
        // von der DB zugeteilten Uid holen und einfügen

        if (cust.getKdNr().trim().isEmpty() || cust.getKdNr().equals("<NEU>")) cust.setKdNr(String.valueOf(cust.getUid()));

        // The commit comes after the number is set, so a blank or "<NEU>" number is stored as the
        // uid, e.g. uid 57 gives customer number "57".
        em.getTransaction().commit();
        em.close();

        // lokal dazupappen
        kdData.add(cust);
        // The new customer is appended and selected even if it does not match the current search
        // term.
        kdTable.scrollTo(kdData.size()-1);
        kdTable.getSelectionModel().select(cust);

    }

    @FXML
    private void handleOkBtn(ActionEvent event) {

        // Without a selection the dialog stays open and the result is unchanged.
        if (kdTable.getSelectionModel().isEmpty()) return;

        dlgResult = cpConst.DLG_OK;    // Nun evtl Daten holen
        dialogStage.close();
    }

    @FXML
    private void usrEditBtn(ActionEvent event) {

        if (kdTable.getSelectionModel().isEmpty()) return;

        // The selected row is passed in to be edited; a null result means cancel.
        Customer cust = mainApp.showEditKunde(kdTable.getSelectionModel().getSelectedItem(), dialogStage);
        if (cust == null) return;

        EntityManager em = mainApp.emf.createEntityManager();
        // begin change data

        em.getTransaction().begin();
        // merge writes the edited state into the existing database row.
        em.merge(cust);

        em.getTransaction().commit();
        em.close();

        // Tabelle neu zeichnen
        kdTable.getColumns().get(0).setVisible(false);
        // Hiding and re-showing the first column forces the cells to read their values again, so
        // the edits appear.
        kdTable.getColumns().get(0).setVisible(true);

    }


    @FXML
    private void handleCancelBtn(ActionEvent event) {
        // Cancel closes the dialog even when a row is selected.
        dlgResult = cpConst.DLG_CANCEL;
        dialogStage.close();
    }



    /**
     * Setzt die Stage dieses Dialoges (wird vom MainApp-Objekt aufgerufen)
     * @param stage
     */
    @Override
    public void setDialogStage(Stage stage) {
        this.dialogStage = stage;
    }

    @Override
    public int getDlgResult() {
        // Callers read this after the stage has closed to tell OK from Cancel.
        return dlgResult;
    }

}
