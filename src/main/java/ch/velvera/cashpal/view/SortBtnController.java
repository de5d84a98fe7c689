/*
 * Lets the user reorder the buttons of one article category or of the product groups in a table
 * and saves the new order as btnSeq values. setMainApp must come first, then setTypeId fills
 * btnData from mainApp's sorted button lists and preselects one row. The up, down, upMost and
 * downMost handlers move the selected IButton within btnData, which is the table's own item list.
 * handleOkBtn numbers the rows in their current order inside one JPA transaction, reloads
 * mainApp's data and sets dlgResult before closing the stage given to setDialogStage.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.Artikel;
import ch.velvera.cashpal.model.WarenGruppe;
import ch.velvera.cashpal.services.cpConst;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.persistence.EntityManager;

/**
 * Controller for the button sort dialog
 */
public class SortBtnController implements Initializable, Idialog {
    private Main mainApp;  
    @FXML
    private Label lblMessage;
    @FXML
    private TableView<IButton> btnTable;
    @FXML
    private TableColumn<IButton, String> btnId;
    @FXML
    private TableColumn<IButton, String> btnText;
    @FXML
    private TableColumn<IButton, String> btnColor;
    @FXML
    private TableColumn<IButton, Boolean> btnVisible;

    /**
     * Backs btnTable directly, so moving an element in this list reorders the table, and its order
     * at OK time is the order that gets saved.
     */
    private ObservableList<IButton> btnData = FXCollections.observableArrayList();

    private Stage dialogStage;
    /**
     * Read by the caller through getDlgResult after the stage closes.
     */
    private int dlgResult;
    /**
     * Set by setTypeId and read again in handleOkBtn to choose between Artikel and WarenGruppe.
     */
    private int type;

    /**
     * Initializes the controller class. This method is automatically called
     * after the fxml file has been loaded.  
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The table shares btnData rather than holding a copy, so the move handlers only need to
        // edit btnData.
        btnTable.setItems(btnData);
        btnId.setCellValueFactory(new Callback<CellDataFeatures<IButton, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(CellDataFeatures<IButton, String> p) {
                // Shows the object id as text; this column is display only.
                return new SimpleStringProperty(String.valueOf(p.getValue().getObjId())); 
            }
        });
        btnText.setCellValueFactory(new Callback<CellDataFeatures<IButton, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(CellDataFeatures<IButton, String> p) {
                return new SimpleStringProperty(p.getValue().getBtnText());
            }
        });

        // Each visibility cell gets a new property built from btnVisible() of the row at that
        // index in the table's items.
        btnVisible.setCellFactory(column -> {
                return new CheckBoxTableCell<>(index -> {
                    return new SimpleBooleanProperty(btnTable.getItems().get(index).btnVisible());
                });
            });

       // The color cell receives getBackColor() unchanged, and updateItem below places it inside
       // an rgb() call.
       btnColor.setCellValueFactory(new Callback<CellDataFeatures<IButton, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(CellDataFeatures<IButton, String> p) {
                return new SimpleStringProperty(p.getValue().getBackColor());
            }
        });
        
        // Cells show no text and only a colored background for the row's button color.
        btnColor.setCellFactory(column -> {
                return new TableCell<IButton, String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);

                        // Cells are reused for other rows, so empty rows must clear both text and
                        // style, or a stale color would remain.
                        if(item == null || empty) {
                            setText(null);
                            setStyle("");
                        }
                        else {
                            setText("");
                            // The value is placed inside rgb(), so it must have the form "r,g,b",
                            // e.g. "255,0,0" gives rgb(255,0,0).
                            setStyle("-fx-background-color: white,grey,rgb("+item+");"); 
                        }
                    }
                };
            });
    }

    /**
     * Is called by the main application to give a reference back to itself.
     * @param mainApp
     */
    @Override
    public void setMainApp(Main mainApp) {
        // Must run before setTypeId and handleOkBtn, which both read mainApp.
        this.mainApp = mainApp;
     }

    /**
     * Sets the type and id of the settings 
     * @param type 1 = articles, otherwise product groups
     * @param id category id, unused for product groups buttons
     * @param objId id of object that will be preselected
     */
    public void setTypeId(int type, int id, int objId) {
        // Calling it again replaces the rows, because btnData is cleared first; for type 1, id
        // selects the category in mainApp.artButtons.
        this.type = type;        
        btnData.clear();
        // load buttons of category
        if(type == 1) {
            // Rows come from mainApp.sortArtBtn, so the table opens in the order mainApp gives
            // them.
            List<ArtButton> oi = mainApp.sortArtBtn(mainApp.artButtons.get(id));           
            for(IButton ab : oi) {
                btnData.add(ab);
                if(ab.getObjId() == objId) {
                    // Selects the row of the object itself, also when the seq values have gaps.
                    btnTable.getSelectionModel().select(ab);
                }
            }
        }
        else {
            // Product-group buttons are copied into a new list before they are added; id is not
            // used on this path.
            List<WgButton> oi = new ArrayList<>(mainApp.sortWgBtn(mainApp.wgButtons));           
            for(IButton ab : oi) {
                btnData.add(ab);
                if(ab.getObjId() == objId) {
                    btnTable.getSelectionModel().select(ab);
                }
            }
        }
        // Scrolls so the preselected row can be seen; this relies on the selection made in the
        // loops above.
        btnTable.scrollTo(btnTable.getSelectionModel().getSelectedIndex());
        
    }

    /**
     * Cancelled dialog
     */
    @FXML
    void handleCancelBtn(ActionEvent event) {       
        // Closes without touching the database, so any order changed in the table is lost.
        dlgResult = cpConst.DLG_CANCEL;
        dialogStage.close();
    }

    /**
     * Handles when OK button has been clicked
     */
    @FXML
    void handleOkBtn(ActionEvent event) 
    {       
        // Uses its own EntityManager from mainApp.emf, which is closed right after the commit.
        EntityManager em = mainApp.emf.createEntityManager();
        em.getTransaction().begin();
        // save new seq. no
        int seq = 1;
        // Sequence numbers follow the current row order starting at 1, e.g. rows for ids 7, 3, 9
        // get btnSeq 1, 2, 3 in that order.
        for(IButton b : btnData) {
            if(type == 1) {
                Artikel bt = em.find(Artikel.class, b.getObjId());
                bt.setBtnSeq(seq); 
            }
            else {
                WarenGruppe bt = em.find(WarenGruppe.class, b.getObjId());
                bt.setBtnSeq(seq);                
            }
            seq++;
        }
        // All rows are committed together in one transaction.
        em.getTransaction().commit();
        em.close();
        
        // load data again
        if(type == 1) {
            // Reloads mainApp's data so its buttons use the new btnSeq values.
            mainApp.loadArtData();
        }
        else 
        {
            mainApp.loadWgData();
        }
        dlgResult = cpConst.DLG_OK;
        dialogStage.close();
     }

    @FXML
    void up(ActionEvent event) {
        // Nothing happens with no selection or when the first row is selected.
        if(btnTable.getSelectionModel().isEmpty() || btnTable.getSelectionModel().getSelectedIndex() == 0) return;
        
        int selInd = btnTable.getSelectionModel().getSelectedIndex();
        // Swaps the selected row with the one above, e.g. selected index 2 moves to 1 and the row
        // at 1 moves to 2.
        IButton dest = btnData.get(btnTable.getSelectionModel().getSelectedIndex() - 1);
        btnData.set(selInd - 1, btnTable.getSelectionModel().getSelectedItem());
        btnData.set(selInd, dest);
    }

    @FXML
    void down(ActionEvent event) {
        // Nothing happens with no selection or when the last row is selected.
        if(btnTable.getSelectionModel().isEmpty() || btnTable.getSelectionModel().getSelectedIndex() == btnData.size()-1) return;
        
        IButton dest = btnData.get(btnTable.getSelectionModel().getSelectedIndex() + 1);
        btnData.set(btnTable.getSelectionModel().getSelectedIndex() + 1, btnTable.getSelectionModel().getSelectedItem());
        // The index is read again for the second write, so the swap lands correctly only while the
        // first set leaves the selection index unchanged.
        btnData.set(btnTable.getSelectionModel().getSelectedIndex(), dest);
    }

    @FXML
    void upMost(ActionEvent event) {
        if(btnTable.getSelectionModel().isEmpty() || btnTable.getSelectionModel().getSelectedIndex() == 0) return;
        IButton src = btnTable.getSelectionModel().getSelectedItem();
        // The item is kept in src before removal, and then reinserted at the top.
        btnData.remove(btnTable.getSelectionModel().getSelectedIndex());
        btnData.add(0, src);
        // Selects the moved row again, so repeated moves keep acting on the same button.
        btnTable.getSelectionModel().select(0);
    }

    @FXML
    void downMost(ActionEvent event) {
        if(btnTable.getSelectionModel().isEmpty() || btnTable.getSelectionModel().getSelectedIndex() == btnData.size()-1) return;
        IButton src = btnTable.getSelectionModel().getSelectedItem();
        btnData.remove(btnTable.getSelectionModel().getSelectedIndex());
        // Appends the removed item at the end, and the next line selects it there.
        btnData.add(src);
        btnTable.getSelectionModel().select(btnData.size() - 1);        
    }    
    
   @Override
   public int getDlgResult()
    {
        // DLG_OK after a save and DLG_CANCEL after cancel; it keeps its default of 0 if the stage
        // is closed any other way.
        return dlgResult;
    }

   /**
    * Setter for dialog stage
    * @param dialogStage stage
    */
    @Override
    public void setDialogStage(Stage dialogStage)
    {
        // Must be set before OK or Cancel, as both close this stage.
        this.dialogStage = dialogStage;

    }
}
