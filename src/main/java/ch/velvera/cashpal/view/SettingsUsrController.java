/*
 * Runs a JavaFX settings pane for finding, adding, editing, deleting, importing and exporting
 * users, stored through JPA via the main application's EntityManagerFactory. initialize binds the
 * table to userData and makes both choice boxes rerun the search. setMainApp must be called before
 * any handler runs, because every handler uses mainApp for the current user, the factory, dialogs
 * and the shared user cache. Each handler opens its own EntityManager and closes it before it
 * returns. Add, edit and delete keep each user's "OTC:<id>" direct-sale table in step with the
 * user's admin and training flags, and copy every change into mainApp.userData and the visible
 * list.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.Tisch;
import ch.velvera.cashpal.model.User;
import ch.velvera.cashpal.services.cpConst;

import java.io.File;
import java.net.URL;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

public class SettingsUsrController implements Initializable {
    private Main mainApp;
    private Boolean restart;
    /**
     * This is the pane this controller belongs to, given through setParent; handleCancelBtn
     * removes it from the root layout to close the view.
     */
    private Parent parent;
    @FXML
    private Label lblMessage;
    @FXML
    private TextField tfUsrSrch;
    @FXML
    private ChoiceBox cbActSel;
    @FXML
    private ChoiceBox cbStage;

    @FXML
    private TableView<User> userTable;
    @FXML
    private TableColumn<User, Boolean> userActive;
    @FXML
    private TableColumn<User, String> userId;
    @FXML
    private TableColumn<User, String> userSurName;
    @FXML
    private TableColumn<User, String> userPreName;
    @FXML
    private TableColumn<User, String> userName;
    @FXML
    private TableColumn<User, Boolean> userMgr;
    @FXML
    private TableColumn<User, Boolean> userAdmin;

    @FXML
    private Button btnImp;
    @FXML
    private Button btnDel;
    @FXML
    private Button btnEdit;

    /**
     * Backing list of the table; usrSrchBtn rebuilds it, and add and delete change it directly.
     */
    private ObservableList<User> userData = FXCollections.observableArrayList();


    @Override
    public void initialize(URL url, ResourceBundle rb) {
        userTable.setItems(userData);
        userActive.setCellValueFactory(new PropertyValueFactory<>("isActive"));
        // The checkbox value comes from the User at the row index, wrapped in a new unbound
        // property, so ticking a box in the table does not change the User.
        userActive.setCellFactory( col -> {
            return new CheckBoxTableCell<>(
                    index -> {
                        return new SimpleBooleanProperty(userTable.getItems().get(index).isActive());
                    });
        });
        userId.setCellValueFactory(new PropertyValueFactory<>("id"));
        userSurName.setCellValueFactory(new PropertyValueFactory<>("userSurName"));
        userPreName.setCellValueFactory(new PropertyValueFactory<>("userPreName"));
        userName.setCellValueFactory(new PropertyValueFactory<>("userName"));
        userAdmin.setCellValueFactory(new PropertyValueFactory<>("isAdmin"));
        userAdmin.setCellFactory(col -> {
            return new CheckBoxTableCell<>(
                    index -> {
                        return new SimpleBooleanProperty(userTable.getItems().get(index).isAdmin());
                    });
        });
        userMgr.setCellValueFactory(new PropertyValueFactory<>("isManager"));
        userMgr.setCellFactory(col -> {
            return new CheckBoxTableCell<>(
                    index -> {
                        return new SimpleBooleanProperty(userTable.getItems().get(index).isManager());
                    });
        });
        // The stage entries are added and index 0 is selected before the listener is attached, so
        // initialize starts no search, which would fail while mainApp is still unset.
        cbStage.getItems().add("Produktion");
        cbStage.getItems().add("Training");
        cbStage.getSelectionModel().select(0);
        cbStage.valueProperty().addListener(new ChangeListener<String>() {
            @Override public void changed(ObservableValue ov, String t, String t1) {
                usrSrchBtn(null);
            }
        });
        // Index 0 shows all users, 1 only active and 2 only deactivated, matching the index checks
        // in usrSrchBtn.
        cbActSel.getItems().add("<ALLE>");
        cbActSel.getItems().add("nur Aktive");
        cbActSel.getItems().add("nur Deaktivierte");
        cbActSel.getSelectionModel().select(0);
        cbActSel.valueProperty().addListener(new ChangeListener<String>() {
            @Override public void changed(ObservableValue ov, String t, String t1) {
                usrSrchBtn(null);
            }
        });
    }

    public void setMainApp(Main mainApp) {
        this.mainApp = mainApp;
        mainApp.cursorDefault();
        tfUsrSrch.requestFocus();
        // Import and delete stay enabled only for an administrator outside demo mode.
        if (!mainApp.currentUser.isAdmin() || mainApp.isDemo) {
            btnImp.setDisable(true);
            btnDel.setDisable(true);
        }
    }

    @FXML
    private void usrSrchBtn(ActionEvent event) {
        //
        // Benutzerliste anzeigen
        //
        userData.clear();
        // The trimmed text is written back, so the emptiness checks and the bound search parameter
        // both use the same value.
        tfUsrSrch.setText(tfUsrSrch.getText().trim());
        String whereClause = "";
        // Each filter either starts the clause with "where" or adds to it with "and". For example,
        // a current user with id 5, search text "mei" and index 1 give "where id > 1 and
        // (UPPER(u.userName) like :srch ...) and active = true".
        if (mainApp.currentUser.getId() != 1) {
            // nur root sieht sich selbst in der Liste
            whereClause = "where id > 1 ";
        }
        if (!tfUsrSrch.getText().isEmpty()) {
            if (whereClause.isEmpty()) {
                whereClause = "where (UPPER(u.userName) like :srch " +
                        " or UPPER(u.userSurName) like :srch " +
                        " or UPPER(u.userPreName) like :srch) ";
            } else {
                whereClause += "and (UPPER(u.userName) like :srch " +
                        " or UPPER(u.userSurName) like :srch " +
                        " or UPPER(u.userPreName) like :srch) ";
            }
        }
        if (cbActSel.getSelectionModel().getSelectedIndex() == 1) {
            if (whereClause.isEmpty()) {
                whereClause = "where active = true ";
            } else {
                whereClause += "and active = true ";
            }
        }
        if (cbActSel.getSelectionModel().getSelectedIndex() == 2) {
            if (whereClause.isEmpty()) {
                whereClause = "where active = false ";
            } else {
                whereClause += "and active = false ";
            }
        }
        System.out.println(whereClause);
        EntityManager em = mainApp.emf.createEntityManager();
        TypedQuery<User> query = em.createQuery("select u from User u " + whereClause +
                " order by id", User.class);
        // The parameter is bound under the same non-empty test that added :srch to the clause, so
        // the query never has an unbound or unused parameter.
        if (!tfUsrSrch.getText().isEmpty()) {
            query.setParameter("srch", "%" + tfUsrSrch.getText().toUpperCase() + "%");
        }
        for (User us : query.getResultList()) {
            userData.add(us);
        }
        em.close();
        // Nach ID aufsteigend sortieren
        userTable.getSortOrder().clear();
        userId.setSortType(TableColumn.SortType.ASCENDING);
        userTable.sort();
        // Selecting the whole text lets the next typed search replace the old term.
        tfUsrSrch.selectAll();
        tfUsrSrch.requestFocus();
    }

    @FXML
    private void usrSrchDel(ActionEvent event) {
        tfUsrSrch.setText("");
        // Selecting index 0 starts a new search through the listener only if another filter was
        // selected; if "<ALLE>" was already chosen, only the text is cleared and the list is not
        // reloaded.
        cbActSel.getSelectionModel().select(0);
    }

    @FXML
    private void usrAddBtn(ActionEvent event) {
        User usr = mainApp.showEditUser(null);
        // A null result from the dialog ends the action without any database write.
        if (usr == null) return;
        EntityManager em = mainApp.emf.createEntityManager();
        em.getTransaction().begin();
        em.persist(usr);
        // auch Dummy-Tisch für den Benutzer erzeugen (Direktverkauf-Objekt)
        if (!usr.isAdmin() && !usr.isTraining()) {
            // Every user who is neither admin nor in training gets a direct-sale table named
            // "OTC:" plus the user id, for example "OTC:7" for id 7. Delete, edit and the booking
            // check all find this table by that exact name.
            Tisch tbl = new Tisch("OTC:" + Integer.toString(usr.getId()), "Direktverkauf", 0);
            em.persist(tbl);
        }
        // The user and the direct-sale table are committed in one transaction, so they are stored
        // together or not at all.
        em.getTransaction().commit();
        em.close();
        // Hinzufügen und anzeigen
        userData.add(usr);
        // The new user is appended at the end, so scrolling to the last index shows it.
        userTable.scrollTo(userData.size() - 1);
        // Caching update
        mainApp.userData.put(usr.getId(), usr);
    }


    @FXML
    private void usrDelBtn(ActionEvent event) {
        if (userTable.getSelectionModel().isEmpty()) {
            return;
        }
        // Deletion is blocked in this order: nothing selected, the superadministrator with id 1,
        // the logged-in user, and the user whose direct-sale table is open in the booking window.
        if (userTable.getSelectionModel().getSelectedItem().getId() == 1) {
            mainApp.showMsgDialog(null, "Der Superadministrator kann nicht gelöscht werden!",
                    cpConst.DLG_WARN);
            return;
        }
        if (userTable.getSelectionModel().getSelectedItem().getId() == mainApp.currentUser.getId()) {
            mainApp.showMsgDialog(null, "Sie können sich selbst nicht löschen!",
                    cpConst.DLG_WARN);
            return;
        }
        if (mainApp.currTabl.getTischNr().equals("OTC:" + userTable.getSelectionModel().getSelectedItem().getId())) {
            mainApp.showMsgDialog(null, "Dieser Benutzer hat noch offene Posten im Buchungsfenster.",
                    cpConst.DLG_WARN);
            return;
        }
        EntityManager em = mainApp.emf.createEntityManager();
        // Only users without admin or training status own an OTC table, so only they are checked
        // for open tables, counted by owner id or by table number. For example, a count of 2 shows
        // "noch 2 offene Tische", or "Vorgänge" in retail mode.
        if (!userTable.getSelectionModel().getSelectedItem().isAdmin()
                && !userTable.getSelectionModel().getSelectedItem().isTraining()) {
            Query qry = em.createQuery("select count(*) from Tisch where (userId = " +
                    userTable.getSelectionModel().getSelectedItem().getId() + " or " +
                    "tischNr = 'OTC:" + userTable.getSelectionModel().getSelectedItem().getId() + "') and open = true", Long.class);
            Long cnt = (Long) qry.getSingleResult();
            if (cnt > 0) {
                String str = "Tische";
                if (mainApp.isRetail) {
                    str = "Vorgänge";
                }
                mainApp.showMsgDialog(null, "Dieser Benutzer hat noch " +
                                Long.toString(cnt) + " offene " + str +
                                ". Löschen nicht möglich!",
                        cpConst.DLG_WARN);
                // The manager is closed here because this early return skips the close at the end.
                em.close();
                return;
            }
        }
        int res = mainApp.showYesNoDialog(null, "Benutzer '" + userTable.getSelectionModel().getSelectedItem().getUserName() +
                "' löschen?");
        if (res == cpConst.DLG_OK) {
            em.getTransaction().begin();
            // The OTC table is deleted before the user, in the same transaction. The first count
            // is then overwritten, so only the user deletion decides whether the cache and the
            // list are updated.
            Query qry = em.createQuery("DELETE FROM Tisch t WHERE t.tischNr = :p");
            int deletedCount = qry.setParameter("p", "OTC:" + userTable.getSelectionModel().getSelectedItem().getId()).executeUpdate();
            // löschen des Benutzers
            qry = em.createQuery("DELETE FROM User c WHERE c.id = :p");
            deletedCount = qry.setParameter("p", userTable.getSelectionModel().getSelectedItem().getId()).executeUpdate();
            em.getTransaction().commit();
            if (deletedCount > 0) {
                // HashMap
                mainApp.userData.remove(userTable.getSelectionModel().getSelectedItem().getId());
                // TableView
                userData.remove(userTable.getSelectionModel().getSelectedIndex());
            }
        }
        em.close();
    }

    @FXML
    private void usrEditBtn(ActionEvent event) {
        if (userTable.getSelectionModel().isEmpty()) {
            return;
        }
        // Only an administrator may edit an administrator; other users can still edit non-admin
        // users.
        if (userTable.getSelectionModel().getSelectedItem().isAdmin() && !mainApp.currentUser.isAdmin()) {
            mainApp.showMsgDialog(null, "Administrator kann nur von einem Administrator bearbeitet werden.",
                    cpConst.DLG_WARN);
            return;
        }
        EntityManager em = mainApp.emf.createEntityManager();
        if (!userTable.getSelectionModel().getSelectedItem().isAdmin()
                && !userTable.getSelectionModel().getSelectedItem().isTraining()) {
            // Open positions on the user's OTC table block the edit, since the edit may delete
            // that table.
            Query qry = em.createQuery("select count(*) from Tisch where " +
                "tischNr = 'OTC:" + userTable.getSelectionModel().getSelectedItem().getId() + "' and open = true", Long.class);
            Long cnt = (Long) qry.getSingleResult();
            if (cnt > 0) {
                String str = "Tische";
                if (mainApp.isRetail) {
                    str = "Vorgänge";
                }
                mainApp.showMsgDialog(null, "Dieser Benutzer hat noch offene Positionen im Direktverkauf. " +
                                "Ändern daher nicht möglich.",
                        cpConst.DLG_WARN);
                em.close();
                return;
            }
        }
        // The combined admin-or-training flag is taken before the dialog, so the result can be
        // compared with it.
        boolean oldVal = userTable.getSelectionModel().getSelectedItem().isAdmin() ||
                userTable.getSelectionModel().getSelectedItem().isTraining();
        User usr = mainApp.showEditUser(userTable.getSelectionModel().getSelectedItem());
        if (usr == null) {
            em.close();
            return;
        }
        boolean newVal = usr.isAdmin() || usr.isTraining();
        // Speichern
        em.getTransaction().begin();
        em.merge(usr);
        // Direktverkaufsobjekt
        if (!oldVal && newVal) {
            // alt nicht Admin/Trainer, jetzt Admin/Trainer
            // also Dummy-Tisch entfernen
            Query qry = em.createQuery("DELETE FROM Tisch t WHERE t.tischNr = :p");
            qry.setParameter("p", "OTC:" + usr.getId()).executeUpdate();
        }
        if (oldVal && !newVal) {
            // alt Admin/Trainer, jetzt nicht Admin/Trainer
            Tisch tbl = new Tisch("OTC:" + Integer.toString(usr.getId()), "Direktverkauf", 0);
            em.persist(tbl);
        }
        em.getTransaction().commit();
        em.close();
        // HashMap update
        mainApp.userData.put(usr.getId(), usr);
        // Editing yourself also replaces mainApp.currentUser, so later permission checks use the
        // new flags.
        if (usr.getId() == mainApp.currentUser.getId()) {
            mainApp.currentUser = usr;
        }
        // TableView neu zeichnen
        userTable.getColumns().get(0).setVisible(false);
        userTable.getColumns().get(0).setVisible(true);
    }

    @FXML
    private void handleCancelBtn(ActionEvent event) {
        // Timers are turned back on before the pane is removed. This depends on setParent having
        // been called.
        mainApp.enableTimers();
        mainApp.rootLayout.getChildren().remove(parent);
    }

    public void setParent(Parent parent) {
        // Referenz auf das Eigene Pane
        this.parent = parent;
    }

    @FXML
    private void impBtn(ActionEvent event) {
        EntityManager em = mainApp.emf.createEntityManager();
        // Import is refused while any table is open, not only the OTC tables.
        Query qry = em.createQuery("select count(*) from Tisch where open = true", Long.class);
        Long cnt = (Long) qry.getSingleResult();
        em.close();
        if (cnt > 0) {
            mainApp.showMsgDialog(null, "Es sind noch offene Vorgänge pendent. Import daher nicht möglich.",
                    cpConst.DLG_WARN);
            return;
        }
        FileChooser fc = new FileChooser();
        fc.setTitle("Benutzerdaten importieren");
        // The dialog opens in the folder stored under "importdir", or in "c:/" when that folder
        // does not exist.
        File dir = new File(mainApp.props.getProperty("importdir", "c:/"));
        if (!dir.exists()) dir = new File("c:/");
        fc.setInitialDirectory(dir);
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("CSV-Files", "*.csv"),
                new FileChooser.ExtensionFilter("Alle Dateien", "*.*"));
        File f = fc.showOpenDialog(null);
        if (f != null) {
            // Property aktualisieren..
            mainApp.props.setProperty("importdir", f.getParentFile().getAbsolutePath());
            mainApp.writeProperties("cashpal.cfg");
            Boolean res = mainApp.readUserData(f.getAbsolutePath());
            if (!res) {
                mainApp.showMsgDialog(null, "Der Import ist fehlgeschlagen.", cpConst.DLG_WARN);
            } else {
                mainApp.showMsgDialog(null, "Datei erfolgreich importiert.", cpConst.DLG_WARN);
                // Liste neu lesen
                usrSrchBtn(null);
            }
        }
    }

    @FXML
    private void expBtn(ActionEvent event) {
        FileChooser fc = new FileChooser();
        fc.setTitle("Benutzerdaten exportieren");
        // Export uses the same "importdir" setting as import, so both dialogs open in the last
        // folder used by either one.
        File dir = new File(mainApp.props.getProperty("importdir", "c:/"));
        if (!dir.exists()) dir = new File("c:/");
        fc.setInitialDirectory(dir);
        fc.setInitialFileName("User.csv");
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("CSV-Files", "*.csv"),
                new FileChooser.ExtensionFilter("Alle Dateien", "*.*"));
        File f = fc.showSaveDialog(null);
        if (f != null) {
            // Property aktualisieren..
            mainApp.props.setProperty("importdir", f.getParentFile().getAbsolutePath());
            mainApp.writeProperties("cashpal.cfg");
            Boolean res = mainApp.writeUserData(f.getAbsolutePath());
            if (!res) {
                mainApp.showMsgDialog(null, "Der Export ist fehlgeschlagen!", cpConst.DLG_WARN);
            } else {
                mainApp.showMsgDialog(null, "Datei erfolgreich exportiert.", cpConst.DLG_WARN);
            }
        }
    }

}
