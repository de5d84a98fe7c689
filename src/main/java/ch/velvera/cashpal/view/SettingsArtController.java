/*
 * Backs an article settings view. It lists Artikel entities in a table, filtered by text, article
 * number, barcode, active and visible state and product group, and adds, edits, deletes, imports
 * and exports articles. Each query opens its own entity manager from mainApp.emf and closes it
 * after reading. setMainApp must be called after FXML initialization, because cell rendering and
 * every search read mainApp; setParent supplies the node that closing removes. The hasChanged flag
 * collects edits so that closing the view makes the main app reload its article data.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.Artikel;
import ch.velvera.cashpal.model.WarenGruppe;
import ch.velvera.cashpal.services.cpConst;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleBooleanProperty;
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

public class SettingsArtController implements Initializable {

    private Main mainApp;
    private Boolean restart;
    private Parent parent;
    /**
     * Set by add, edit and delete, and by a successful import or export; if it is true when the
     * view closes, the main app reloads its article data.
     */
    boolean hasChanged = false;
    boolean reload = false;
    /**
     * Result of the last import or export. runInBackground's runnable writes it on the worker
     * thread, and its success handler reads it on the FX thread.
     */
    boolean res = false;

    @FXML
    private Label                                       lblMessage;
    @FXML
    public TextField tfSrch;
    @FXML
    public TextField tfArtNr;
    @FXML
    public TextField tfBarcode;
    @FXML
    private ChoiceBox cbActSel;
    @FXML
    private ChoiceBox cbVisible;
    @FXML
    private ChoiceBox cbWg;
    @FXML
    private TableView<Artikel>                          artTable;
    @FXML
    private TableColumn<Artikel, Boolean>               artActive;
    @FXML
    private TableColumn<Artikel, String>                artId;
    @FXML
    private TableColumn<Artikel, String>                artName;
    @FXML
    private TableColumn<Artikel, Integer>               artType;
    @FXML
    private TableColumn<Artikel, Double>                artPreis;
    @FXML
    private TableColumn<Artikel, String>                artColor;
    @FXML
    private TableColumn<Artikel, Boolean>               artVisible;
    @FXML
    private Button btnImp;
    /**
     * Backing list of the table: srchBtn refills it, addBtn appends to it and delBtn removes from
     * it, so the table follows these changes directly.
     */
    private ObservableList<Artikel>                     artData         = FXCollections.observableArrayList();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        artTable.setItems(artData);

        // The cell factory below ignores this property and reads isActive() from the row's
        // article.
        artActive.setCellValueFactory(new PropertyValueFactory("isActive"));
        artActive.setCellFactory(column -> {
            // Each call wraps the article's current isActive() value in a new property, so a click
            // on the box changes only that copy and not the article.
            return new CheckBoxTableCell<>(index -> {
                return new SimpleBooleanProperty(artTable.getItems().get(index).isActive());
            });
        });

        artId.setCellValueFactory(new PropertyValueFactory("uid"));

        artName.setCellValueFactory(new PropertyValueFactory("artText"));

        // The column holds the group id, and the cell turns it into a group name when it is drawn.
        artType.setCellValueFactory(new PropertyValueFactory("wgId"));
        artType.setCellFactory(column -> {
            return new TableCell<Artikel, Integer>() {
                @Override
                protected void updateItem(Integer item, boolean empty) {
                    super.updateItem(item, empty);

                    if (item == null || empty) {
                        setText(null);
                    } else {
                        // The id is looked up in mainApp.wgData; when nothing is found, the cell
                        // shows "<KEINE>" instead of failing.
                        WarenGruppe wg = mainApp.wgData.get(item);
                        if (wg == null)
                            setText("<KEINE>");
                        else
                            setText(wg.getName());
                    }
                }
            };
        });

        artPreis.setCellValueFactory(new PropertyValueFactory("preis"));
        artPreis.setCellFactory(column -> {
            return new TableCell<Artikel, Double>() {
                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);

                    if (item == null || empty) {
                        setText(null);
                    } else {
                        // Always shows two decimals with the default locale, so 3.5 shows as
                        // "3.50" (or "3,50" where the comma is the decimal sign).
                        setText(String.format("%.2f", item));
                    }
                }
            };
        });

        artVisible.setCellValueFactory(new PropertyValueFactory("isVisible"));
        artVisible.setCellFactory(column -> {
            return new CheckBoxTableCell<>(index -> {
                return new SimpleBooleanProperty(artTable.getItems().get(index).isVisible());
            });
        });

        artColor.setCellValueFactory(new PropertyValueFactory("backColor"));
        artColor.setCellFactory(column -> {
            return new TableCell<Artikel, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);

                    if (item == null || empty) {
                        setText(null);
                        setStyle("");
                    } else {
                        // The stored string is placed inside rgb() as the last of three background
                        // colors, so it must hold components that CSS rgb() accepts; no text is
                        // set for this column.
                        setStyle("-fx-background-color: white,grey,rgb("+item+");");
                    }
                }
            };
        });

        cbActSel.getItems().add("<ALLE>");
        cbActSel.getItems().add("nur Aktive");
        cbActSel.getItems().add("nur Deaktivierte");
        // The listener is attached after select(0), so setting the default does not start a
        // search.
        cbActSel.getSelectionModel().select(0);
        cbActSel.valueProperty().addListener(new ChangeListener<String>() {
            @Override public void changed(ObservableValue ov, String t, String t1) {
                // Any change of the selection reruns the search at once with all current filters.
                srchBtn(null);
            }
        });

        cbVisible.getItems().add("<ALLE>");
        cbVisible.getItems().add("nur Sichbare");
        cbVisible.getItems().add("nur Verborgene");
        cbVisible.getSelectionModel().select(0);
        cbVisible.valueProperty().addListener(new ChangeListener<String>() {
            @Override public void changed(ObservableValue ov, String t, String t1) {
                srchBtn(null);
            }
        });

        // Group names are added in setMainApp, because reading them needs mainApp.emf.
        cbWg.getItems().add("<ALLE>");
    }

    public void setMainApp(Main mainApp) {
        this.mainApp = mainApp;
        
        // Names are added in alphabetical order after "<ALLE>", so index 0 always means no group
        // filter.
        EntityManager em            = mainApp.emf.createEntityManager();
        TypedQuery<WarenGruppe> query     = em.createQuery("select w from WarenGruppe w order by name", WarenGruppe.class);
        for (WarenGruppe wg : query.getResultList()) {
            cbWg.getItems().add(wg.getName());
        }
        
        em.close();
        cbWg.getSelectionModel().select(0);
        cbWg.valueProperty().addListener(new ChangeListener<String>() {
            @Override public void changed(ObservableValue ov, String t, String t1) {
                srchBtn(null);
            }
        });
        
        // Import is disabled for users who are not admins and in demo mode; export stays
        // available.
        if (!mainApp.currentUser.isAdmin() || mainApp.isDemo) btnImp.setDisable(true);
        
        hasChanged  = false;
        reload      = false;
        mainApp.cursorDefault();
        tfSrch.requestFocus();
    }
    
    /**
     * Called when the user clicks the search button.
     * 
     * @param event 
     */
    @FXML
    private void srchBtn(ActionEvent event) {
        // Builds a JPQL where clause from every non-empty filter, joining the first with "where"
        // and the rest with "and", then replaces the table contents with the result.
        artData.clear();
        
        // Trimmed values are written back so the fields show exactly what is searched, and blank
        // input counts as empty.
        tfSrch.setText(tfSrch.getText().trim());
        tfArtNr.setText(tfArtNr.getText().trim());
        tfBarcode.setText(tfBarcode.getText().trim());
        // Example: text "cola" with "nur Aktive" selected gives "where UPPER(artText) like :srch
        // and active = true " and the parameter "%COLA%".
        String whereClause = "";
        if (!tfSrch.getText().isEmpty()) {
            whereClause = "where UPPER(artText) like :srch ";
        }
        if (!tfArtNr.getText().isEmpty()) {
            if (whereClause.isEmpty())
                whereClause = "where UPPER(artNr) like :artNr ";
            else
                whereClause += "and UPPER(artNr) like :artNr ";
        }
        // Barcodes match exactly, either of the two barcode columns, without wildcards or
        // upper-casing.
        if (!tfBarcode.getText().isEmpty()) {
            if (whereClause.isEmpty())
                whereClause = "where (barcode1 = :barcode or barcode2 = :barcode) ";
            else
                whereClause += "and (barcode1 = :barcode or barcode2 = :barcode) ";
        }
        // Index 1 and index 2 are the second and third choice entries; index 0, "<ALLE>", adds no
        // condition.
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
        // Every group entry filters on the id looked up by group name, so a name that is not unique
        // resolves to whatever getWgId returns for it. The id is an int and is concatenated
        // directly into the query text.
        if (cbWg.getSelectionModel().getSelectedIndex() > 0) {
            int id = mainApp.getWgId(cbWg.getSelectionModel().getSelectedItem().toString());
            if (whereClause.isEmpty())
                whereClause = "where wgId = "+id+" ";
            else
                whereClause += "and wgId = "+id+" ";
        }
        
        EntityManager em            = mainApp.emf.createEntityManager();
        // Each clause part ends with a space, so it joins cleanly with "order by id".
        TypedQuery<Artikel> query   = em.createQuery("select a from Artikel a "+whereClause+" order by id", Artikel.class);
        // user input is bound as parameters instead of being concatenated into the query
        if (!tfSrch.getText().isEmpty())
            query.setParameter("srch", "%"+tfSrch.getText().toUpperCase()+"%");
        if (!tfArtNr.getText().isEmpty())
            query.setParameter("artNr", "%"+tfArtNr.getText().toUpperCase()+"%");
        if (!tfBarcode.getText().isEmpty())
            query.setParameter("barcode", tfBarcode.getText());
        for (Artikel art : query.getResultList()) {
            artData.add(art);
        }
        em.close();
        
        // Removes any column sort chosen by the user, so the rows keep the query's id order.
        artTable.getSortOrder().clear();
        artId.setSortType(TableColumn.SortType.ASCENDING);
        artTable.sort();

        // The focused field gives focus to another field and then takes it back; the checks run in
        // sequence, but only the field that had focus matches.
        tfSrch.selectAll();
        if (tfSrch.isFocused()) {
            tfBarcode.requestFocus();
            tfSrch.requestFocus();
        }
        if (tfArtNr.isFocused()) {
            tfBarcode.requestFocus();
            tfArtNr.requestFocus();
        }
        if (tfBarcode.isFocused()) {
            tfArtNr.requestFocus();
            tfBarcode.requestFocus();
        }
    }
    
    /**
     * Called when the user clicks the search del button.
     * 
     * @param event 
     */
    @FXML
    private void srchDel(ActionEvent event) {
        // Resetting the choice boxes reruns the search once for each box whose value actually
        // changes; the text fields clear without a search.
        tfSrch.setText("");
        tfArtNr.setText("");
        tfBarcode.setText("");
        cbActSel.getSelectionModel().select(0);
        cbVisible.getSelectionModel().select(0);
        cbWg.getSelectionModel().select(0);
        tfSrch.requestFocus();
    }
    
    /**
     * Called when the user clicks the add new button.
     * 
     * @param event 
     */
    @FXML
    private void addBtn(ActionEvent event) {
        // showEditArt(null) returns the new article, or null when the dialog is cancelled.
        Artikel art = mainApp.showEditArt(null);
        if (art == null) return;
        artData.add(art);
        // The new row is appended at the end whatever the current order, and scrolled into view.
        artTable.scrollTo(artData.size()-1);
        hasChanged  = true;
    }

    /**
     * Called when the user clicks the delete button.
     * 
     * @param event 
     */
    @FXML
    private void delBtn(ActionEvent event) {
        if (artTable.getSelectionModel().isEmpty()) return;
        // Asks for confirmation with the selected article's text before anything is deleted.
        int res = mainApp.showYesNoDialog(
                null, 
                "Artikel '"+artTable.getSelectionModel().getSelectedItem().getArtText()+"' löschen?"
        );
        if (res == cpConst.DLG_OK) {
            EntityManager em    = mainApp.emf.createEntityManager();
            em.getTransaction().begin();
            // A bulk JPQL delete inside a transaction; it acts on the database without loading the
            // entity.
            Query query         = em.createQuery("DELETE FROM Artikel c WHERE c.id = :p");
            int deletedCount    = query
                    .setParameter("p", artTable.getSelectionModel().getSelectedItem().getUid())
                    .executeUpdate()
            ;
            // The row leaves the table only if the database reported a deleted row, while
            // hasChanged is set either way.
            if (deletedCount > 0) artData.remove(artTable.getSelectionModel().getSelectedIndex());
            em.getTransaction().commit();
            em.close();
            hasChanged  = true;
        }
    }
    
    /**
     * Called when the user clicks the edit button.
     * 
     * @param event 
     */
    @FXML
    private void editBtn(ActionEvent event) {
        if (artTable.getSelectionModel().isEmpty()) return;
        Artikel art = mainApp.showEditArt(artTable.getSelectionModel().getSelectedItem());
        if (art == null) return;
        hasChanged  = true;
        // Hiding and showing the first column makes the table redraw its cells, so the edited
        // values of the same Artikel object appear.
        artTable.getColumns().get(0).setVisible(false);
        artTable.getColumns().get(0).setVisible(true);
    }
    
    @FXML
    private void handleCancelBtn(ActionEvent event) {
        // Reloads the main app's article data only when something changed, then restores timers
        // and removes the view given to setParent.
        if (reload || hasChanged) mainApp.loadArtData();
        mainApp.enableTimers();
        mainApp.rootLayout.getChildren().remove(parent);
    }

    public void setParent(Parent parent) {
        this.parent = parent;
    }

    /**
     * Called when the user clicks the import button.
     * 
     * @param event 
     */
    @FXML
    private void impBtn(ActionEvent event) {
        FileChooser fc = new FileChooser();
        fc.setTitle("Artikel importieren");
        // Starts in the last used directory from the properties, falling back to "c:/" when the
        // key is missing or the directory no longer exists.
        File dir = new File(mainApp.props.getProperty("importdir", "c:/"));
        if (!dir.exists()) dir = new File("c:/");
        fc.setInitialDirectory(dir);
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("CSV-Files", "*.csv"),
                new FileChooser.ExtensionFilter("Alle Dateien", "*.*")
        );

        File f          = fc.showOpenDialog(null);
        
        if (f != null) {
            // The chosen directory is saved to the config file before the import runs, so it is
            // kept even if the import fails.
            mainApp.props.setProperty("importdir", f.getParentFile().getAbsolutePath());
            mainApp.writeProperties("cashpal.cfg");
            
            // The lambda writes res for runInBackground's success handler to read.
            runInBackground(() -> {
                res = mainApp.readArtData(f.getAbsolutePath());
            });

        }
    }

    /**
     * Called when the user clicks the export button.
     * 
     * @param event 
     */
    @FXML
    private void expBtn(ActionEvent event) {
        FileChooser fc = new FileChooser();
        fc.setTitle("Artikel exportieren");
        File dir = new File(mainApp.props.getProperty("importdir", "c:/"));
        if (!dir.exists()) dir = new File("c:/");
        fc.setInitialDirectory(dir);
        // Shares the "importdir" property with import, so both dialogs open in the last directory
        // used by either.
        fc.setInitialFileName("Artikel.csv");
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("CSV-Files", "*.csv"),
                new FileChooser.ExtensionFilter("Alle Dateien", "*.*")
        );

        File f          = fc.showSaveDialog(null);
        
        if (f != null) {
            mainApp.props.setProperty("importdir", f.getParentFile().getAbsolutePath());
            mainApp.writeProperties("cashpal.cfg");
            
            runInBackground(() -> {
                // Writes res like the import lambda does, so the same success handler reports on
                // both actions.
                res = mainApp.writeArtData(f.getAbsolutePath());
            });

        }
    }

    /**
     * Runs a runnable in a separate task and disables all gui elements.
     * If the resulting variable res is false, an error message is shown, otherwise a success message.
     * 
     * @param runnable      the lambda to execute
     */
    private void runInBackground(Runnable runnable) {
        // Disables the whole scene and shows a wait cursor, so no other action can start while the
        // work runs.
        mainApp.primaryStage
                .getScene()
                .getRoot()
                .setDisable(true)
        ;
        mainApp.primaryStage
                .getScene()
                .setCursor(Cursor.WAIT)
        ;

        // The Task only calls the runnable and returns null; the outcome travels through the res
        // field.
        Task task           = new Task() {
            @Override 
            protected Object call() throws Exception {
                runnable.run();
                return null ;
            }
        };

        // onSucceeded runs on the FX thread after call() returns, so the UI can be re-enabled and
        // dialogs shown there.
        task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent event) {
                mainApp.primaryStage
                        .getScene()
                        .getRoot()
                        .setDisable(false)
                ;
                mainApp.primaryStage
                        .getScene()
                        .setCursor(Cursor.DEFAULT)
                ;

                if (!res)
                    mainApp.showMsgDialog(null, "Die Aktion ist fehlgeschlagen.", cpConst.DLG_WARN);
                else {
                    mainApp.showMsgDialog(null, "Die Aktion war erfolgreich.", cpConst.DLG_WARN);
                    hasChanged  = true;
                    // After a successful action, the search reruns so the table shows the new data
                    // with the current filters.
                    srchBtn(null);
                }
            }
        });

        // The task runs on a new plain thread, not through an executor.
        new Thread(task).start();
    }

}
