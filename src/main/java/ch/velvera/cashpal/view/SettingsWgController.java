/*
 * JavaFX controller for a settings pane that lists WarenGruppe records from JPA, filters them, and
 * lets the user add, edit, delete, import and export them as CSV. The FXML loader calls initialize
 * first to wire the table columns and two filter boxes; setMainApp must follow, because every
 * search, the type column and the category filter read mainApp. Each search builds a JPQL query
 * from the filter controls and refills wgData, which backs the table. Add, edit, delete and import
 * set hasChanged, so closing the pane reloads the main application's group and article data.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.Artikel;
import ch.velvera.cashpal.model.WarenGruppe;
import ch.velvera.cashpal.services.cpConst;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

public class SettingsWgController implements Initializable {

	private Main mainApp;
	private Boolean restart;
	private Parent parent;
	/**
	 * Set after any add, edit, delete or successful import; handleCancelBtn reloads the main data
	 * only if this or reload is true.
	 */
	boolean hasChanged = false;
	boolean reload = false;

	@FXML
	private Label lblMessage;
	@FXML
	private TextField tfSrch;
	@FXML
	private ChoiceBox cbActSel;
	@FXML
	private ChoiceBox cbVisible;
	@FXML
	private ChoiceBox cbCategory;
	@FXML
	private TableView<WarenGruppe> wgTable;
	@FXML
	private TableColumn<WarenGruppe, Boolean> wgActive;
	@FXML
	private TableColumn<WarenGruppe, String> wgId;
	@FXML
	private TableColumn<WarenGruppe, String> wgName;
	@FXML
	private TableColumn<WarenGruppe, Integer> wgType;
	@FXML
	private TableColumn<WarenGruppe, String> wgColor;
	@FXML
	private TableColumn<WarenGruppe, Boolean> wgVisible;
	@FXML
	private Button btnImp;

	/**
	 * Backing list of the table; srchBtn clears and refills it, while add and delete change it
	 * directly so no new query is needed.
	 */
	private ObservableList<WarenGruppe> wgData = FXCollections.observableArrayList();

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Bind the table to the data list.
		wgTable.setItems(wgData);

		// define CellFactories
		wgActive.setCellValueFactory(new PropertyValueFactory<WarenGruppe, Boolean>("isActive"));
		// The checkbox shows a new property copied from the row's isActive value, so it reflects
		// the stored flag and is not bound to the object.
		wgActive.setCellFactory(column -> {
			return new CheckBoxTableCell<>(index -> {
				return new SimpleBooleanProperty(
						wgTable.getItems().get(index.intValue()).isActive());
			});
		});
		wgId.setCellValueFactory(new PropertyValueFactory<WarenGruppe, String>("uid"));
		wgName.setCellValueFactory(new PropertyValueFactory<WarenGruppe, String>("name"));
		wgType.setCellValueFactory(new PropertyValueFactory<WarenGruppe, Integer>("type"));
		wgType.setCellFactory(column -> new TableCell<WarenGruppe, Integer>() {
			@Override
			protected void updateItem(Integer item, boolean empty) {
				super.updateItem(item, empty);

				if (item == null || empty) {
					setText(null);
				} else {
					// The stored type is used directly as an index into mainApp.wgTypes, e.g. type
					// 2 shows wgTypes[2]; this is the same offset the category filter undoes in
					// srchBtn.
					setText(mainApp.wgTypes[item]);
				}
			}
		});
		wgVisible.setCellValueFactory(new PropertyValueFactory<WarenGruppe, Boolean>("isVisible"));
		wgVisible.setCellFactory(column -> {
			return new CheckBoxTableCell<>(index -> {
				return new SimpleBooleanProperty(
						wgTable.getItems().get(index.intValue()).isVisible());
			});
		});

		wgColor.setCellValueFactory(new PropertyValueFactory<WarenGruppe, String>("backColor"));
		// Cells are reused while scrolling, so the empty branch must reset the style, or a blank
		// row keeps the previous group's colour; backColor is spliced into rgb(...), so it is
		// expected to hold comma-separated components such as 255,128,0.
		wgColor.setCellFactory(column -> new TableCell<WarenGruppe, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);

				if (item == null || empty) {
					setText(null);
					setStyle("");
				} else {
					// Show the group's background color in the cell.
					setStyle("-fx-background-color: white,grey,rgb(" + item + ");");
				}
			}
		});

		// define choicebox values
		cbActSel.getItems().add("<ALLE>");
		cbActSel.getItems().add("nur Aktive");
		cbActSel.getItems().add("nur Deaktivierte");
		// The default is selected before the listener is attached, so filling the box does not
		// start a search while mainApp is still null.
		cbActSel.getSelectionModel().select(0);
		cbActSel.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue ov, String t, String t1) {
				srchBtn(null);
			}
		});
		cbVisible.getItems().add("<ALLE>");
		cbVisible.getItems().add("nur Sichbare");
		cbVisible.getItems().add("nur Verborgene");
		cbVisible.getSelectionModel().select(0);
		cbVisible.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue ov, String t, String t1) {
				srchBtn(null);
			}
		});
		cbCategory.getItems().add("<ALLE>");
	}

	/**
	 * Must run after initialize: the category entries follow "<ALLE>", so box index i maps to type
	 * i-1; the listener is again attached after select(0), and no initial search is run, so the
	 * table stays empty until a search is triggered.
	 */
	public void setMainApp(Main mainApp) {
		this.mainApp = mainApp;

		for (int i = 0; i < mainApp.wgTypes.length; i++) {
			cbCategory.getItems().add(mainApp.wgTypes[i]);
		}
		cbCategory.getSelectionModel().select(0);
		cbCategory.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue ov, String t, String t1) {
				srchBtn(null);
			}
		});
		// Import is disabled for non-admin users and in demo mode; export stays available.
		if (!mainApp.currentUser.isAdmin() || mainApp.isDemo) {
			btnImp.setDisable(true);
		}

		hasChanged = false;
		mainApp.cursorDefault();
		tfSrch.requestFocus();
	}

	@FXML
	private void srchBtn(ActionEvent event) {
		wgData.clear();
		tfSrch.setText(tfSrch.getText().trim());

		// Each active filter adds its condition, starting with "where" if none exists yet and with
		// "and" otherwise. Example: text "kaf", "nur Aktive" and category index 3 give "where
		// UPPER(w.name) like :name and active = true and type = 2", with :name bound to "%KAF%".
		String whereClause = "";
		if (!tfSrch.getText().isEmpty()) {
			whereClause = "where UPPER(w.name) like :name ";
		}
		if (cbActSel.getSelectionModel().getSelectedIndex() == 1) {
			if (whereClause.isEmpty())
				whereClause = "where active = true ";
			else
				whereClause += "and active = true ";
		}
		if (cbActSel.getSelectionModel().getSelectedIndex() == 2) {
			if (whereClause.isEmpty())
				whereClause = "where active = false ";
			else
				whereClause += "and active = false ";
		}
		if (cbVisible.getSelectionModel().getSelectedIndex() == 1) {
			if (whereClause.isEmpty())
				whereClause = "where visible = true ";
			else
				whereClause += "and visible = true ";
		}
		if (cbVisible.getSelectionModel().getSelectedIndex() == 2) {
			if (whereClause.isEmpty())
				whereClause = "where visible = false ";
			else
				whereClause += "and visible = false ";
		}
		if (cbCategory.getSelectionModel().getSelectedIndex() > 0) {
			if (whereClause.isEmpty())
				whereClause = "where type = " + (cbCategory.getSelectionModel().getSelectedIndex() - 1);
			else
				whereClause += "and type = " + (cbCategory.getSelectionModel().getSelectedIndex() - 1);
		}

		// A new EntityManager per search, closed after the rows are copied, so the listed objects
		// are detached.
		EntityManager em = mainApp.emf.createEntityManager();
		TypedQuery<WarenGruppe> query = em
				.createQuery("select w from WarenGruppe w " + whereClause + " order by w.uid", WarenGruppe.class);
		if (!tfSrch.getText().isEmpty()) {
			query.setParameter("name", "%" + tfSrch.getText().toUpperCase() + "%");
		}
		for (WarenGruppe wg : query.getResultList()) {
			wgData.add(wg);
		}
		em.close();

		// Clears any column sort the user picked, so the list is not re-sorted by a user-chosen
		// column.
		wgTable.getSortOrder().clear();
		wgId.setSortType(TableColumn.SortType.ASCENDING);
		wgTable.sort();
		tfSrch.selectAll();
		tfSrch.requestFocus();
	}

	@FXML
	private void srchDel(ActionEvent event) {
		// Resetting each box fires its listener, and thus a new search, only if its value actually
		// changes; clearing the text alone does not search.
		tfSrch.setText("");
		cbActSel.getSelectionModel().select(0);
		cbVisible.getSelectionModel().select(0);
		cbCategory.getSelectionModel().select(0);
		tfSrch.requestFocus();
	}

	@FXML
	private void addBtn(ActionEvent event) {
		// A null argument asks for a new group; a null result means nothing was saved, so the
		// table is left untouched.
		WarenGruppe wg = mainApp.showEditWg(null);
		if (wg == null)
			return;
		wgData.add(wg);
		wgTable.scrollTo(wgData.size() - 1);
		hasChanged = true;
	}

	@FXML
	private void delBtn(ActionEvent event) {
		if (wgTable.getSelectionModel().isEmpty())
			return;
		// Group 0 is the fallback that receives the articles of deleted groups, so it must never
		// be deleted.
		if (wgTable.getSelectionModel().getSelectedItem().getUid() == 0) {
			mainApp.showMsgDialog(null, "Diese Warengruppe kann nicht gelöscht werden.", cpConst.DLG_WARN);
			return;
		}
		int res = mainApp.showYesNoDialog(null,
				"Warengruppe '" + wgTable.getSelectionModel().getSelectedItem().getName() + "' löschen?");
		if (res == cpConst.DLG_OK) { // yes
			EntityManager em = mainApp.emf.createEntityManager();
			em.getTransaction().begin();
			Query query = em.createQuery("DELETE FROM WarenGruppe c WHERE c.id = :p");
			int deletedCount = query.setParameter("p", wgTable.getSelectionModel().getSelectedItem().getUid())
					.executeUpdate();
			if (deletedCount > 0) {
				// New button sequence numbers continue after the highest in group 0; if the group
				// is empty the max is null, unboxing throws, and the catch starts at 0.
				query = em.createQuery("select max(btnSeq) from Artikel where wgId = 0 ");
				int maxSeq = 0;
				try {
					maxSeq = (Integer) query.getSingleResult();
				} catch (Exception ex) {
					maxSeq = 0;
				}
				TypedQuery<Artikel> tq = em.createQuery("select a from Artikel a where wgId = :p ", Artikel.class);
				List<Artikel> oi = tq.setParameter("p", wgTable.getSelectionModel().getSelectedItem().getUid())
						.getResultList();
				// Example: max 7 and three moved articles give sequences 8, 9 and 10; the articles
				// are managed by this EntityManager, so the changes are written on commit.
				for (Artikel ab : oi) {
					ab.setBtnSeq(maxSeq + 1);
					ab.setWgId(0);
					maxSeq++;
				}
				// The row is removed only when the database delete succeeded.
				wgData.remove(wgTable.getSelectionModel().getSelectedIndex());
			}
			em.getTransaction().commit();
			em.close();

			hasChanged = true;
		}
	}

	@FXML
	private void editBtn(ActionEvent event) {
		if (wgTable.getSelectionModel().isEmpty())
			return;
		WarenGruppe wg = mainApp.showEditWg(wgTable.getSelectionModel().getSelectedItem());
		if (wg == null)
			return;
		hasChanged = true;
		// Force View Update
		wgTable.getColumns().get(0).setVisible(false);
		wgTable.getColumns().get(0).setVisible(true);
	}

	@FXML
	private void handleCancelBtn(ActionEvent event) {
		// The main data is reloaded only when something changed; the pane is then removed from
		// rootLayout, which needs setParent to have been called.
		if (reload || hasChanged) {
			mainApp.loadWgData();
			mainApp.loadArtData();
		}
		mainApp.enableTimers();
		mainApp.rootLayout.getChildren().remove(parent);
	}

	public void setParent(Parent parent) {
		this.parent = parent;
	}

	@FXML
	private void impBtn(ActionEvent event) {
		FileChooser fc = new FileChooser();
		fc.setTitle("Warengruppen importieren");
		// The last used folder is stored under "importdir"; if it is missing or no longer exists,
		// the chooser opens at c:/.
		File dir = new File(mainApp.props.getProperty("importdir", "c:/"));
		if (!dir.exists())
			dir = new File("c:/");
		fc.setInitialDirectory(dir);
		fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("CSV-Files", "*.csv"),
				new FileChooser.ExtensionFilter("Alle Dateien", "*.*"));
		File f = fc.showOpenDialog(null);

		if (f != null) {
			// Stores the chosen file's folder and saves the config, so the next import or export
			// opens there.
			mainApp.props.setProperty("importdir", f.getParentFile().getAbsolutePath());
			mainApp.writeProperties("cashpal.cfg");
			Boolean res = mainApp.readWgData(f.getAbsolutePath());
			if (!res) {
				mainApp.showMsgDialog(null, "Der Import ist fehlgeschlagen.", cpConst.DLG_WARN);
			} else {
				mainApp.showMsgDialog(null, "Datei erfolgreich importiert.", cpConst.DLG_WARN);
				// Reruns the current search so imported groups appear in the list.
				srchBtn(null);
				hasChanged = true;
			}
		}
	}

	@FXML
	private void expBtn(ActionEvent event) {
		FileChooser fc = new FileChooser();
		fc.setTitle("Warengruppen exportieren");
		// Export shares the "importdir" key with import, so both dialogs open in the same last
		// used folder.
		File dir = new File(mainApp.props.getProperty("importdir", "c:/"));
		if (!dir.exists())
			dir = new File("c:/");
		fc.setInitialDirectory(dir);
		fc.setInitialFileName("Warengruppen.csv");
		fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("CSV-Files", "*.csv"),
				new FileChooser.ExtensionFilter("Alle Dateien", "*.*"));
		File f = fc.showSaveDialog(null);

		if (f != null) {
			mainApp.props.setProperty("importdir", f.getParentFile().getAbsolutePath());
			mainApp.writeProperties("cashpal.cfg");
			Boolean res = mainApp.writeWgData(f.getAbsolutePath());
			if (!res) {
				mainApp.showMsgDialog(null, "Der Export ist fehlgeschlagen.", cpConst.DLG_WARN);
			} else {
				mainApp.showMsgDialog(null, "Datei erfolgreich exportiert.", cpConst.DLG_WARN);
			}
		}
	}

}
