/*
 * Searches, adds, edits, deletes, imports and exports customer records stored through JPA. Search
 * results go into kdData, the list that initialize binds to kdTable. Add and delete change both
 * the database and kdData, each in its own EntityManager and transaction, so the table matches
 * without a new search. setMainApp must run after loading because the handlers use mainApp; it
 * also disables import and delete for non-admins and in demo mode. Import and export hand the file
 * work to mainApp and remember the last directory in the program config.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.Customer;
import ch.velvera.cashpal.model.User;
import ch.velvera.cashpal.services.cpConst;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

public class SettingsKundenController implements Initializable  {

	/**
	 * Null until setMainApp runs; every handler dereferences it.
	 */
	private Main mainApp;
	private Boolean restart;
	/**
	 * The node removed from mainApp.rootLayout on cancel, set through setParent.
	 */
	private Parent parent;
	
	@FXML
	private Label lblMessage;
	
	// obere gruppe
	@FXML
	private TextField tfUsrSrch;
	@FXML
	private TextField tfKdNr;
	@FXML
	private ChoiceBox cbActSel;
	@FXML
	private ChoiceBox cbStage;
	
	// Datentabelle Kunden
	@FXML
	private TableView<Customer> kdTable;
	@FXML
    private TableColumn<User, String> kdId;
	@FXML
    private TableColumn<User, String> kdName;
	@FXML
    private TableColumn<User, String> kdPrename;
	@FXML
    private TableColumn<User, String> kdPlz;
	@FXML
    private TableColumn<User, Boolean> kdOrt;
	@FXML
	private Button btnImp;
	@FXML
	private Button btnDel;
	@FXML
	private Button btnEdit;
	
	// Obervable list der trefferliste
	private ObservableList<Customer> kdData = FXCollections.observableArrayList();
	
	/**
	 * Initializes the controller class.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
        // tabellenspalten      
        kdTable.setItems(kdData);
        // PropertyValueFactory reads each row through the matching property or getter found by
        // reflection; for example, "kdNr" reads getKdNr() on each Customer.
        kdId.setCellValueFactory(new PropertyValueFactory("kdNr"));
        kdName.setCellValueFactory(new PropertyValueFactory("name"));
        kdPrename.setCellValueFactory(new PropertyValueFactory("vorName"));
        kdPlz.setCellValueFactory(new PropertyValueFactory("plz"));
        kdOrt.setCellValueFactory(new PropertyValueFactory("ort"));
	}	

	public void setMainApp(Main mainApp) {
		this.mainApp = mainApp;
		mainApp.cursorDefault();
		tfUsrSrch.requestFocus();

		// Import and delete are disabled for non-admins and in demo mode; add, edit and export
		// stay available.
		if (!mainApp.currentUser.isAdmin() || mainApp.isDemo) {			
				btnImp.setDisable(true);
				btnDel.setDisable(true);
		} 
	}

	@FXML
	private void usrSrchBtn(ActionEvent event) {
		// Emptied first, so each search replaces the earlier results instead of adding to them.
		kdData.clear();
		
		// The trimmed text is written back, so the emptiness checks and the bound parameter below
		// all use the same value.
		tfUsrSrch.setText(tfUsrSrch.getText().trim());
		String whereClause = "";
		if (!tfUsrSrch.getText().isEmpty()) {
			if (whereClause.isEmpty()) {
				// The name filter matches either the name or the first name, case-insensitively,
				// by comparing uppercased columns with an uppercased %term% pattern.
				whereClause = "where (UPPER(c.name) like :name  "
						+ "or UPPER(c.vorName) like :name) ";
			} else {
				whereClause = "and (UPPER(c.name) like :name  "
						+ "or UPPER(c.vorName) like :name) ";
			}
		}
		// A customer-number filter is combined with a name filter through "and".
		if (!tfKdNr.getText().isEmpty()) {
			if (whereClause.isEmpty()) {
				whereClause = "where UPPER(c.kdNr) like :kdNr  "
						+ "or UPPER(c.kdNr) like :kdNr ";
			} else {
				whereClause += "and UPPER(c.kdNr) like :kdNr ";
			}
		}

		EntityManager em = mainApp.emf.createEntityManager();
		// Example: name "mü" with an empty number gives "select c from Customer c where
		// (UPPER(c.name) like :name or UPPER(c.vorName) like :name) order by c.name, c.vorName",
		// with :name bound to "%MÜ%".
		TypedQuery<Customer> query = em.createQuery("select c from Customer c "+whereClause+ " order by c.name, c.vorName", Customer.class);
		// Suchbegriffe als Parameter binden
		if (!tfUsrSrch.getText().isEmpty()) {
			query.setParameter("name", "%" + tfUsrSrch.getText().toUpperCase() + "%");
		}
		if (!tfKdNr.getText().isEmpty()) {
			query.setParameter("kdNr", "%" + tfKdNr.getText().toUpperCase() + "%");
		}
		for (Customer us : query.getResultList()) {
			kdData.add(us);
		}
		em.close();
		// Clears any column sort the user chose, so sort() leaves the rows in the query's order by
		// name and then first name.
		kdTable.getSortOrder().clear();
		kdId.setSortType(TableColumn.SortType.ASCENDING);
		// sortieren der Liste
		kdTable.sort();

		// Selecting the text lets the next search be typed straight over the old term.
		tfUsrSrch.selectAll();
		tfUsrSrch.requestFocus();
	}
	   
	@FXML
	private void usrSrchDel(ActionEvent event) {
		// Only the filters are cleared; the table keeps its results until the next search.
		tfUsrSrch.setText("");
		tfKdNr.setText("");
	}
	
	@FXML
	private void usrAddBtn(ActionEvent event) {
		// this will open a popup to edit
		Customer cust = mainApp.showEditKunde(null,null);
		// A null result from the edit dialog counts as cancel, and nothing is written.
		if (cust == null) {
			// cancel...
			return;
		}
		
		EntityManager em = mainApp.emf.createEntityManager();
		em.getTransaction().begin();
		em.persist(cust);
		// set KNR = UID if there is none (or if we import with KNR = <NEU>)
		if (cust.getKdNr().trim().isEmpty() || cust.getKdNr().equals("<NEU>")) {
			cust.setKdNr(String.valueOf(cust.getUid()));
		}
		em.getTransaction().commit();
		em.close();
		
		// The new customer is appended and scrolled into view without re-sorting.
		kdData.add(cust);
		kdTable.scrollTo(kdData.size()-1);
	}
	
	@FXML
	private void usrDelBtn(ActionEvent event) {
		if (kdTable.getSelectionModel().isEmpty()) {
			return;
		}
		// Opened before the confirmation and closed whichever answer is given.
		EntityManager em = mainApp.emf.createEntityManager();
		int res = mainApp.showYesNoDialog(null,"Kunde '" + kdTable.getSelectionModel().getSelectedItem().getName() + "' löschen?");
		if (res == cpConst.DLG_OK) {
			em.getTransaction().begin();
			Query qry = em.createQuery("DELETE FROM Customer t WHERE t.uid = :p");
			// A bulk JPQL delete by uid; the row leaves kdData only when at least one record was
			// deleted, located by the selected index.
			int deletedCount = qry.setParameter("p", kdTable.getSelectionModel().getSelectedItem().getUid()).executeUpdate();
			em.getTransaction().commit();
			if (deletedCount > 0) {
				kdData.remove(kdTable.getSelectionModel().getSelectedIndex());
			}
		} 
		em.close();
	}
	
	@FXML
	private void usrEditBtn(ActionEvent event) {
		if (kdTable.getSelectionModel().isEmpty()) {
			return;
		}
		Customer cust = mainApp.showEditKunde(kdTable.getSelectionModel().getSelectedItem(),null);
		if (cust == null) {
			// cancel...
			return;
		}
		EntityManager em = mainApp.emf.createEntityManager();
		em.getTransaction().begin();
		// Only the database is updated here, and kdData keeps its existing entries.
		em.merge(cust);
		em.getTransaction().commit();
		em.close();
	
		// redraw table
		kdTable.getColumns().get(0).setVisible(false);
		kdTable.getColumns().get(0).setVisible(true);
	}
	
	@FXML
	private void handleCancelBtn(ActionEvent event) {
		mainApp.enableTimers();
		mainApp.rootLayout.getChildren().remove(parent);
	}
	 
	public void setParent(Parent parent) {
		this.parent = parent;
	}
	
	@FXML
	private void impBtn(ActionEvent event) {
		FileChooser fc = new FileChooser();
		fc.setTitle("Kundendaten importieren");
		// The remembered directory is used, falling back to c:/ when the key is unset or the
		// directory no longer exists.
		File dir = new File(mainApp.props.getProperty("importdir", "c:/"));
		if (!dir.exists()) {
			dir = new File("c:/");
		}
		
		fc.setInitialDirectory(dir);
		fc.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("CSV-Files", "*.csv"),
				new FileChooser.ExtensionFilter("Alle Dateien", "*.*"));
		// show the dialog
		File f = fc.showOpenDialog(null);
		if (f != null) {
			// store the dir
			mainApp.props.setProperty("importdir",f.getParentFile().getAbsolutePath());
			mainApp.writeProperties("cashpal.cfg");
			// mainApp.readKundenData does the parsing. On success the search reruns with the
			// current filters, so imported rows show up.
			Boolean res = mainApp.readKundenData(f.getAbsolutePath());

			if (!res) {
				mainApp.showMsgDialog(null,"Der Import ist fehlgeschlagen.",cpConst.DLG_WARN);
			} else {
				mainApp.showMsgDialog(null,"Datei erfolgreich importiert.",cpConst.DLG_WARN);
				usrSrchBtn(null);
			}
		} 
	}
	
	@FXML
	private void expBtn(ActionEvent event) {
		FileChooser fc = new FileChooser();
		fc.setTitle("Kundendaten exportieren");
		// Shares the importdir key with impBtn, so both dialogs open in the last used folder.
		File dir = new File(mainApp.props.getProperty("importdir", "c:/"));
		if (!dir.exists()) {
			dir = new File("c:/");
		}
		
		fc.setInitialDirectory(dir);
		fc.setInitialFileName("Kunden.csv");
		fc.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("CSV-Files", "*.csv"),
				new FileChooser.ExtensionFilter("Alle Dateien", "*.*"));
		// show the dialog
		File f = fc.showSaveDialog(null);
		if (f != null) {
			// store the dir
			mainApp.props.setProperty("importdir",f.getParentFile().getAbsolutePath());
			mainApp.writeProperties("cashpal.cfg");
			// mainApp.writeKundenData writes the file, and its boolean result picks the message;
			// both messages use DLG_WARN.
			Boolean res = mainApp.writeKundenData(f.getAbsolutePath());

			if (!res) {
				mainApp.showMsgDialog(null,"Der Export ist fehlgeschlagen!",cpConst.DLG_WARN);
			} else {
				mainApp.showMsgDialog(null,"Datei erfolgreich exportiert.",cpConst.DLG_WARN);
			}
		} 
	}
}
