/*
 * Runs the dialog that splits a table's open order items into a selection that can be paid,
 * cancelled or moved to another table. The left list is filled by setTisch from the database with
 * the table's unbilled items (rgNr 0), or by setOrderItems from a given list. Clicks and the
 * all-buttons call xferItem, which moves a main item together with the R/T/B sub-positions
 * directly after it between the two lists and then calls calcSum to refresh both totals and the
 * customer display. The pay, storno and table buttons act only on the right list, set dlgResult
 * and close the stage. setMainApp must come before setTisch or any move, because those use
 * mainApp, and setDialogStage must come before a button closes the dialog.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.OrderItem;
import ch.velvera.cashpal.model.Tisch;
import ch.velvera.cashpal.services.IPrintEngine;
import ch.velvera.cashpal.services.cpConst;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

/**
 * The caller reads getDlgResult after the stage closes to learn which action ended the dialog:
 * DLG_CANCEL, DLG_PAY, DLG_DELETE or DLG_TABLE.
 */
public class SplitOrder implements Idialog {
	// das Haupt-Programm
    private Main mainApp; 
    // die Daten für die Tabellen
    private ObservableList<OrderItem> orderData = FXCollections.observableArrayList();
    /**
     * Right list of selected items; it is the only input for pay, storno and rebooking.
     */
    private ObservableList<OrderItem> destData = FXCollections.observableArrayList();
	// Felder der View
	@FXML
	private Label lblTable;
	@FXML
	private Label lblTotal;
	@FXML
	private Label destTotal;
	@FXML
	public Label qty;
	@FXML
	public Button btnTisch;
	//i.A. Tabelle
    @FXML
    private TableView<OrderItem> orderTable;
    @FXML
    private TableColumn<OrderItem,String> artTypeColumn;
    @FXML
    private TableColumn<OrderItem, Double> qtyColumn;
    @FXML
    private TableColumn<OrderItem, String> artTextColumn;
    @FXML
    private TableColumn<OrderItem, Double> ePreisColumn;
    @FXML
    private TableColumn<OrderItem, Double> tPreisColumn;
	// Zieltabelle
    @FXML
    private TableView<OrderItem> destTable;
    @FXML
    private TableColumn<OrderItem,String> destArtTypeColumn;
    @FXML
    private TableColumn<OrderItem, Double> destQtyColumn;
    @FXML
    private TableColumn<OrderItem, String> destArtTextColumn;
    @FXML
    private TableColumn<OrderItem, Double> destEPreisColumn;
    @FXML
    private TableColumn<OrderItem, Double> destTPreisColumn;
    private boolean firstNumEntry=true; // für Mengenerfassung
    private boolean numPadFractionalMode = false; // für Mengenererfassung
	/**
	 * Quantities are shown with at most three decimals and no trailing zeros, so 2.0 shows as 2
	 * and 1.25 as 1.25.
	 */
	private final DecimalFormat df = new DecimalFormat("#.###");
	/**
	 * Grouped currency format with exactly two decimals, so 1234.5 shows as 1,234.50, using the
	 * default locale's separators.
	 */
	private DecimalFormat dfCurr = new DecimalFormat("###,##0.00");
	// der Dialog, wie er eingebettet ist 
    private Stage dialogStage;
    // das Ergebnis des Dialogs
    private int dlgResult;  
    private List<OrderItem> oi;
    /**
     * Table the left items were loaded from; pay and storno pass it on, and rebooking compares the
     * target against it.
     */
    private Tisch srcTisch;
    /**
     * Print engine of the item currently being cancelled, chosen per item by its printer index.
     */
    private IPrintEngine pe;
	
	/**
	 * Called by the FXML loader after the fields are injected; the label text set first is
	 * replaced as soon as setTisch runs.
	 */
	@FXML
    private void initialize() { 
		lblTable.setText("T: 21.1");
		//===================================================================
		//   LINKE (OrderItems) TABELLE 
	    orderTable.setItems(orderData);
	    // Art Typ Column
		artTypeColumn.setCellValueFactory(new PropertyValueFactory<OrderItem, String>("artType"));
	    // Qty-Col
	    qtyColumn.setCellValueFactory(new PropertyValueFactory<OrderItem, Double>("qty"));
		// Empty cells get null text, so a recycled cell does not keep the quantity of a row that
		// has scrolled away.
		qtyColumn.setCellFactory(column -> {
	        return new TableCell<OrderItem, Double>() {
	            @Override
	            public void updateItem(Double price, boolean empty) {
	                super.updateItem(price, empty);

	                if (empty) {
	                    setText(null);
	                } else {
	                    // Menge formatieren
	                    setText(df.format(price));
	                }
	            }
	        };
	        });
	 // Text-Col
		artTextColumn.setCellValueFactory(new PropertyValueFactory<OrderItem, String>("artText"));
		  // Each article text cell shows a Text node that wraps at the column width, so long texts
		  // make the row taller instead of being cut off.
		  artTextColumn.setCellFactory(new Callback<TableColumn<OrderItem, String>, TableCell<OrderItem, String>>() {
		      @Override
		    	public TableCell<OrderItem, String> call(TableColumn<OrderItem, String> param) {

		        TableCell<OrderItem, String> cell = new TableCell<OrderItem, String>();
		        Text text = new Text();
		        cell.setGraphic(text);
		        cell.setPrefHeight(Control.USE_COMPUTED_SIZE);
		        text.wrappingWidthProperty().bind(artTextColumn.widthProperty());
		        // Binding to the cell's item keeps the text right when the table reuses the cell
		        // for another row.
		        text.textProperty().bind(cell.itemProperty());
		        
		        return cell;
		      }
		    });    
		// E-Preis-Col
		ePreisColumn.setCellValueFactory(new PropertyValueFactory<OrderItem, Double>("ePreis"));
	    // %.2f uses the default locale, so unit prices show two decimals with that locale's
	    // decimal sign.
	    ePreisColumn.setCellFactory(column -> {
	        return new TableCell<OrderItem, Double>() {
	            @Override
	            public void updateItem(Double price, boolean empty) {
	                super.updateItem(price, empty);

	                if (empty) {
	                    setText(null);
	                } else {
	                    // Format E-Preis-Col as %.2f.
	                    setText(String.format("%.2f", price));
	                }
	            }
	        };
	    });
	    // T-Preis-Col
	    tPreisColumn.setCellValueFactory(new PropertyValueFactory<OrderItem, Double>("tPreis"));
		tPreisColumn.setCellFactory(column -> {
	         return new TableCell<OrderItem, Double>() {
	        	 @Override
	        	 public void updateItem(Double price, boolean empty) {
	             super.updateItem(price, empty);
	             if (empty) {
	                 setText(null);
	             } else {
	                // Format T-Preis-Col as %.2f.
	                 setText(String.format("%.2f", price));
	             }
	         }
	     };
	 });
		// Maus-Event für Tabelle 
        orderTable.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // An index of -1 means the click hit no row, for example the placeholder or the
                // empty area below the rows, so nothing is moved.
                if (orderTable.getSelectionModel().selectedIndexProperty().intValue() > -1) 
                	xferItem("add");
            }
        });
        //PlaceHolder für leere Tabelle
        orderTable.setPlaceholder(new Label("Keine Buchungen erfasst."));
        //===================================================================
	    //   RECHTE (Destination) TABELLE
	    destTable.setItems(destData);
	    // Art Typ Column
		destArtTypeColumn.setCellValueFactory(new PropertyValueFactory<OrderItem, String>("artType"));
	    // Qty-Col
		destQtyColumn.setCellValueFactory(new PropertyValueFactory<OrderItem, Double>("qty"));
	    // Same quantity formatting as on the left, so moved rows look identical on both sides.
	    destQtyColumn.setCellFactory(column -> {
	        return new TableCell<OrderItem, Double>() {
	            @Override
	            public void updateItem(Double price, boolean empty) {
	                super.updateItem(price, empty);

	                if (empty) {
	                    setText(null);
	                } else {
	                    // Menge formatieren
	                    setText(df.format(price));
	                }
	            }
	        };
	        });
	 // Text-Col
		destArtTextColumn.setCellValueFactory(new PropertyValueFactory<OrderItem, String>("artText"));
		// Same wrapping text cell as on the left, bound to this table's own column width.
		destArtTextColumn.setCellFactory(new Callback<TableColumn<OrderItem, String>, TableCell<OrderItem, String>>() {
	      @Override
	    	public TableCell<OrderItem, String> call(TableColumn<OrderItem, String> param) {

	        TableCell<OrderItem, String> cell = new TableCell<OrderItem, String>();
	        Text text = new Text();
	        cell.setGraphic(text);
	        cell.setPrefHeight(Control.USE_COMPUTED_SIZE);
	        text.wrappingWidthProperty().bind(destArtTextColumn.widthProperty());
	        text.textProperty().bind(cell.itemProperty());
	        
	        return cell;
	      }
	    });    
		// E-Preis-Col
		destEPreisColumn.setCellValueFactory(new PropertyValueFactory<OrderItem, Double>("ePreis"));
		destEPreisColumn.setCellFactory(column -> {
	        return new TableCell<OrderItem, Double>() {
	            @Override
	            public void updateItem(Double price, boolean empty) {
	                super.updateItem(price, empty);

	                if (empty) {
	                    setText(null);
	                } else {
	                    // Format depreis-Col as %.2f.
	                    setText(String.format("%.2f", price));
	                }
	            }
	        };
	    });
	    // T-Preis-Col
		destTPreisColumn.setCellValueFactory(new PropertyValueFactory<OrderItem, Double>("tPreis"));
		destTPreisColumn.setCellFactory(column -> {
	         return new TableCell<OrderItem, Double>() {
	        	 @Override
	        	 public void updateItem(Double price, boolean empty) {
	             super.updateItem(price, empty);
	             if (empty) {
	                 setText(null);
	             } else {
	                // Format dTpreis-Col als 0.00
	                 setText(String.format("%.2f", price));
	             }
	         }
	     };
	 });
		// Maus-Event für Tabelle 
		destTable.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // A click on the right table sends the selected row and its sub-positions back to
                // the left list.
                if (destTable.getSelectionModel().selectedIndexProperty().intValue() > -1)
                	xferItem("remove");
            }
        });
        //PlaceHolder für leere Tabelle
		destTable.setPlaceholder(new Label("Keine Buchungen erfasst."));
       
    }
	@Override	
	public void setMainApp(Main mainApp) {
	    this.mainApp = mainApp;
	    // In retail mode the same table button is relabelled for parking; it still runs
	    // handleTableButton.
	    if (mainApp.isRetail) 
	    	btnTisch.setText("Parken");
	}
	
	/**
	 * Only changes the label; no items are loaded and srcTisch is left as it was.
	 */
	public void setTisch (String tbl) {
		lblTable.setText(tbl);
	}
	
	/**
	 * Needs mainApp to be set first. The query orders by uid so that sub-positions follow their
	 * main item, which is the order xferItem relies on when it moves groups.
	 */
	public void setTisch(Tisch tbl) {
		srcTisch = tbl;
		// Anzeige auf dem Kundendisplay mit 'Split TischNr'
		String label = tbl.getTischNr();
		// bei OTC-Tischen wird nur 'OTC' angezeigt
		if (tbl.getTischNr().startsWith("OTC"))
			label = "OTC";
		lblTable.setText(label);
		mainApp.myDisplay.toUpperC("Split " + label);
		// beide Tabellen leeren
		destData.clear();
		orderData.clear();
		// Each load uses its own EntityManager, closed at the end, so the loaded items are
		// detached and later saved through merge.
		EntityManager em = mainApp.emf.createEntityManager();
		TypedQuery<OrderItem> query = em
				.createQuery("select o from OrderItem o where o.tisch = :P and o.rgNr = 0 order by o.uid", OrderItem.class);
		query.setParameter("P", tbl.getTischNr() );
		List<OrderItem> oi = query.getResultList();
		for (OrderItem itm:oi) {
			orderData.add(itm);
		}
		calcSum();
		em.close(); 	
	}
	
	@FXML
	private void handleExitButton(ActionEvent event) {
		this.dlgResult = cpConst.DLG_CANCEL;
		dialogStage.close();
	}
	
	/**
	 * Hands the right list to mainApp.payOrder; an empty selection does nothing and keeps the
	 * dialog open.
	 */
	@FXML
	private void handlePayButton (ActionEvent event) {
		
		//wenn keine Zahlpositionen übertragen wurden, dann nichts machen...
		if (destData.size()==0) return;
		// In training mode the bill goes to a temporary table built from the label and the current
		// user.
		if (mainApp.isTraining) {
			srcTisch = new Tisch();
			srcTisch.setTischNr(lblTable.getText());
			srcTisch.setUserId(mainApp.currentUser.getId());
			srcTisch.setUserName(mainApp.currentUser.getUserName());
		}
		// When payOrder returns false the dialog stays open, the display header is restored and
		// the totals are shown again.
		if (!mainApp.payOrder(srcTisch, destData, dialogStage )) {
        	mainApp.myDisplay.toUpperC("Split " + lblTable.getText());
    		calcSum();        	
        	return;
        }
		dlgResult = cpConst.DLG_PAY;
        dialogStage.close();
		
	}
	
	/**
	 * Cancels every selected item: stoType "A", rgNr 99999999 so the rgNr = 0 queries no longer
	 * find it, plus timestamp and user. All merges run in one transaction, which is skipped in
	 * training mode, where nothing is written.
	 */
	@FXML
	private void handleStoButton(ActionEvent event) {
		//wenn keine Zahlpositionen übertragen wurden, dann nichts machen...
		if (destData.size()==0) return;
		int size = destData.size();
		Double stoSum = 0.0;
		// ab ins DB
		EntityManager em = mainApp.emf.createEntityManager();
		if (!mainApp.isTraining)
			em.getTransaction().begin();
		mainApp.logger.info(mainApp.currentUser.toString() + " : Artikelstorno (" + size + " Positionen)");
		for (int i=0; i<size;i++) {
	    	OrderItem itm = destData.get(i);
			// Druckjob für den Storno starten, falls noch keiner offen ist
	    	pe =  mainApp.myPrinters[itm.getPrinterIndex()];
	    	// A bon job is opened only for Sammelbon or Einzelbon printers and only when that
	    	// printer has none pending, so the items of one Sammelbon printer gather on a single
	    	// job.
	    	if (!pe.hasPendingJob()) {
	    		if (pe.getFormat().matches("Sammelbon|Einzelbon"))
	    			pe.startBonJob(srcTisch);
	    	}
			stoSum += itm.getTPreis();
	    	itm.setStoType("A"); 
	    	itm.setRgNr(99999999);
	    	itm.setStoTs(new Timestamp(new Date().getTime()));
	    	itm.setStoUserId(mainApp.currentUser.getId());
	    	itm.setStoUserName(mainApp.currentUser.getUserName());
	    	if (!mainApp.isTraining) em.merge(itm);
	    	pe.addBonItem(itm);
	    	// For Einzelbon each main item and the R/T/B rows directly after it form their own
	    	// bon. With [M1, R, M2]: at i 0, M1 is added, R at x 1 matches and i becomes 1, M2 at
	    	// x 2 ends the inner loop, the bon is printed, and the main loop continues at M2.
	    	if (pe.getFormat().equalsIgnoreCase("Einzelbon")) {
	    		// folgende Sub-Positionen (R|T|B) mit auf den Bon drucken
	    		for (int x=i+1;x<size;x++) {
	    			OrderItem eval =  destData.get(x);
	    			// Sub-positions are printed on the main item's printer, whatever their own
	    			// printer index is.
	    			if (eval.getArtType().matches("R|T|B")) {
	    				pe.addBonItem(eval);
		    			stoSum += eval.getTPreis();
		    	    	eval.setRgNr(99999999);
		    	    	eval.setStoTs(new Timestamp(new Date().getTime()));
		    	    	eval.setStoUserId(mainApp.currentUser.getId());
		    	    	eval.setStoUserName(mainApp.currentUser.getUserName());
		    	    	eval.setStoType("A");
			    		if (!mainApp.isTraining) em.merge(eval);
			    		// Index trotzdem hochziehen, damit die Sub-Positionen nicht
			    		// im Hauptloop nochmals verarbeitet werden!
			    		i = x;
	    			} else {
	    				x = size;
	    				// index darf gleich bleiben !!
	    			}
	    		}
	    		pe.printBonJob();
	    	}
		}
		
		if (!mainApp.isTraining)
			em.getTransaction().commit();
		
		em.close();
		// After the commit, any job still pending on printers 1 to 8 is printed; in practice these
		// are the Sammelbon jobs opened above.
		for (int p=1;p< 9;p++) {
			if ((mainApp.myPrinters[p].hasPendingJob())) {
				// nur Sammelbon- und Einzelbon-Drucker ausdrucken
				if (mainApp.myPrinters[p].getFormat().matches("Sammelbon|Einzelbon")) 
					mainApp.myPrinters[p].printBonJob(); 
			}
		}
		
		// The display shows the cancelled amount as a negative value, so 12.50 shows as -12.50.
		mainApp.myDisplay.toUpper("Storno", stoSum * -1);
		dlgResult = cpConst.DLG_DELETE;
		dialogStage.close();
	}
	
	/**
	 * Moves the right list to a table chosen in the table dialog; tblRebook is set before the
	 * dialog opens.
	 */
	@FXML
	private void handleTableButton (ActionEvent event) {
		//wenn keine Zahlpositionen übertragen wurden, dann nichts machen...
		if (destData.size()==0) return;
		mainApp.tblRebook = true;
		int res = mainApp.showTischDialog();
		
		// Cancel or timeout in the table dialog leaves the split dialog open with both lists
		// unchanged.
		if ((res==cpConst.DLG_CANCEL || res==cpConst.DLG_TIMEOUT)) {
			return;
		}
				
		// In training mode nothing is written; the dialog closes as if the rebooking had been
		// done.
		if (mainApp.isTraining) { 
			dlgResult = cpConst.DLG_TABLE;
			dialogStage.close();
			return;
		}
		// Zieltisch ist gleich dem Quelltisch
		if(mainApp.getCurrTabl().getTischNr().equals(srcTisch.getTischNr())) {
			return;
		};
		
		EntityManager em = mainApp.emf.createEntityManager();
		em.getTransaction().begin();
		
		// The target is loaded in this EntityManager, so its changes to open, user and openSum are
		// saved by the same commit.
		Tisch tbl = em.find(Tisch.class, mainApp.getCurrTabl().getTischNr());
		Double bookSum = 0.0;
		// Reassigns each item to the target and sums the moved amount, for example 7.50, which the
		// display then shows as -7.50.
		for (OrderItem itm : destData) {
	    	itm.setTisch(tbl.getTischNr());
	    	bookSum += itm.getTPreis();
	    	em.merge(itm);
		}
		mainApp.myDisplay.toUpper("Transfer", bookSum * -1);
		
		// The query runs after the merges in the same transaction, so with JPA's default automatic
		// flush the moved items are part of the open sum. A target with 20.00 open plus 7.50 moved
		// gets openSum 27.50.
		TypedQuery<OrderItem> query = em
		.createQuery("select o from OrderItem o where o.tisch = :P and o.rgNr = 0", OrderItem.class);
		query.setParameter("P", tbl.getTischNr() );
		List<OrderItem> oi = query.getResultList();
		Double sum = 0.0;
		for (OrderItem i:oi)
			sum += i.getTPreis();
		// ein Tisch mit Positionen gilt als offen
		if (!tbl.isOpen()) {
			tbl.setOpen(true);
			// mit der Useridentifikation des Users der den Tisch offen hält
			tbl.setUserId(mainApp.currentUser.getId());
			tbl.setUserName(mainApp.currentUser.getUserName());
		}
		tbl.setOpenSum(sum);
		
		em.getTransaction().commit();
		em.close();
		dlgResult = cpConst.DLG_TABLE;
		dialogStage.close();
	}
	
	public ObservableList<OrderItem> getOrderData() {
		return orderData;
	}
	
	public ObservableList<OrderItem> getDestData() {
		return destData;
	}

	/**
	 * Sums tPreis of each list. The left total goes to lblTotal; the right total goes to destTotal
	 * and to the display's lower line as "Auswahl". The currency comes from dbProps and defaults
	 * to CHF, so [10.00, 2.50] shows as 12.50 CHF.
	 */
	public void calcSum() {
		// linke Tabelle
		int size = orderData.size();
		Double total = 0.0;
		for (int i=0; i<size;i++) {
	    	OrderItem itm = orderData.get(i);
	    	total += itm.getTPreis();
		}
		dfCurr = new DecimalFormat("###,##0.00");
		lblTotal.setText(dfCurr.format(total)  
				+ " " + mainApp.dbProps.getProperty("currency","CHF"));
		// rechte Tabelle
		size = destData.size();
		total = 0.0;
		for (int i=0; i<size;i++) {
	    	OrderItem itm = destData.get(i);
	    	total += itm.getTPreis();
		}
		mainApp.myDisplay.toLower("Auswahl", mainApp.dbProps.getProperty("currency","CHF"), total);
		dfCurr = new DecimalFormat("###,##0.00");
		destTotal.setText(dfCurr.format(total)  
				+ " " + mainApp.dbProps.getProperty("currency","CHF"));
	}
	
    
	private void book (OrderItem itm) {
		itm.setBooked(true);
	}
	
	private void refreshTable( ) {
		orderTable.getColumns().get( 0 ).setVisible( false );
		orderTable.getColumns().get( 0 ).setVisible( true );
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
	 * Rows are put into orderData, so later moves never change the given list itself; the right
	 * list is emptied and srcTisch is not set here.
	 */
	public void setOrderItems(ObservableList<OrderItem> items) {
		orderData.clear();
		for (OrderItem itm : items) {
			orderData.add(new OrderItem(itm));
		}
		orderTable.setItems(orderData);
		destData.clear();
		calcSum();
	}
	
	/**
	 * Selects row 0 and moves it, with its sub-positions, until the left list is empty.
	 */
	@FXML
	private void addAllButton(ActionEvent event) {
		while (orderData.size() > 0) {
			orderTable.getSelectionModel().select(0);
			xferItem("add");
		}
	}

	/**
	 * Same as addAllButton, moving from the right list back to the left.
	 */
	@FXML
	private void removeAllButton(ActionEvent event) {
		while (destData.size() > 0) {
			destTable.getSelectionModel().select(0);
			xferItem("remove");
		}
	}

	
	/**
	 * "add" moves from left to right; any other string moves right to left. A row must be
	 * selected, since getSelectedItem is read without a null check; the click handlers ensure this
	 * by checking the index first.
	 */
	public void xferItem(String direction) {
		// Der dialog prüft schon, dass nicht bezahlt (Transfer an AllOrders) 
		//wird, wenn sich keine Zahlungspositionen in destData befinden.
		ObservableList<OrderItem> srcData;  // links oder rechts
		ObservableList<OrderItem> dstData;
		TableView<OrderItem> srcTable;
		TableView<OrderItem> dstTable;
		if (direction.equals("add")) { //links nach rechts
			srcData = orderData;
			dstData = destData;	
			srcTable = orderTable;  
			dstTable = destTable;
		} else { //rechts nach links
			dstData = orderData;
			srcData = destData;	
			dstTable = orderTable;  
			srcTable = destTable;
		}
		
		// Sub-Positionen (R|T|B) werden nur zusammen mit ihrer Hauptposition verschoben
		if (srcTable.getSelectionModel().getSelectedItem().getArtType().matches("R|T|B")) {
			srcTable.getSelectionModel().clearSelection();
			return;
		}

		// A row with quantity 0 and no sub-position after it is moved on its own, and the totals are
		// not recalculated here; one with sub-positions moves with them below.
		int sel = srcTable.getSelectionModel().getSelectedIndex();
		if ((srcTable.getSelectionModel().getSelectedItem().getQty()==0D)
				&& !(sel < srcData.size()-1 && srcData.get(sel+1).getArtType().matches("T|R|B"))) {
			dstData.add(srcTable.getSelectionModel().getSelectedItem());
			srcData.remove(srcTable.getSelectionModel().getSelectedIndex());
			srcTable.getSelectionModel().clearSelection();
			return;
		}
		
		int size = srcData.size();
		int anzFolgeItems = 0;
		// Counts the consecutive R/T/B rows directly after the selection. With [M1, R, T, M2] and
		// M1 selected the count is 2.
		for ( int x = srcTable.getSelectionModel().getSelectedIndex(); 
				x < size-1 && srcData.get(x+1).getArtType().matches("T|R|B"); x++ )
				anzFolgeItems++;
		
		int pos = srcTable.getSelectionModel().getSelectedIndex();
		
		// Each remove at pos shifts the next row up into pos, so reading pos again takes the group
		// in order; in the example M1, R and T are appended to the target in that order.
		for (int i = 0; i <= anzFolgeItems; i++) {
				dstData.add(srcData.get(pos));
				srcData.remove(pos);
		}
		
		// Scrolls to the last row, which is where the moved rows were appended.
		dstTable.scrollTo(dstData.size()-1);
		calcSum();
		srcTable.getSelectionModel().clearSelection();
	}
}
