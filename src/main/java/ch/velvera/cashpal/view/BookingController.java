/*
 * Drives the main booking screen of a point-of-sale terminal. It keeps the order lines of the
 * current table (Tisch) in a list bound to a table view, and builds paged grids of group and
 * article buttons whose clicks, like barcode and text searches, end in addOrderItem. commitOrder
 * is the central persistence step: it marks unbooked lines as booked, hands them to print engines
 * and writes them and the table status through a JPA EntityManager, and most action handlers call
 * it before switching context. Shared state is orderData, currTabl and the flags beilagenBooking,
 * externalSwitch and bookingEnabled, which shape how the next line is created. setMainApp must run
 * before any handler, since it creates the idle monitor and copies the article and group maps;
 * postInitialize then sizes and draws the buttons, and setTisch must have set currTabl before
 * lines are added.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.Artikel;
import ch.velvera.cashpal.model.OrderItem;
import ch.velvera.cashpal.model.Rechnung;
import ch.velvera.cashpal.model.Tisch;
import ch.velvera.cashpal.model.WarenGruppe;
import ch.velvera.cashpal.services.IPrintEngine;
import ch.velvera.cashpal.services.IdleMonitor;
import ch.velvera.cashpal.services.cpConst;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.TilePane;
import javafx.scene.text.Text;
import javafx.util.Callback;
import javafx.util.Duration;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

public class BookingController {

    /**
     * Holds the three dialog screens loaded in setMainApp; each screen's controller is later
     * fetched with getController and shown with showDialog under the same ID.
     */
    DialogController 			dlgController = new DialogController();
    private 	Main 			mainApp;
    private 	IPrintEngine 	pe;
    /**
     * ID and FXML file pairs passed to loadScreen; the IDs are reused for getController and
     * showDialog, so an ID must stay identical in both places.
     */
    private static final String ChgBookingID 	= "ScChgOrder";
    private static final String ChgBookingFile 	= "ScChgOrder.fxml";
    private static final String SplitID 		= "SplitOrder";
    private static final String SplitFile 		= "SplitOrder.fxml";
    private static final String ArtSelectID		= "ArtSelect";
    private static final String ArtSelectFile 	= "ArtSelect.fxml";
    
    /**
     * The list bound to orderTable. setTisch replaces it with a new list loaded from the database,
     * so a reference obtained earlier through getOrderData() no longer reflects the screen after a
     * table change.
     */
    private ObservableList<OrderItem> orderData = FXCollections.observableArrayList();
    private ObservableList<OrderItem> tischItems = FXCollections.observableArrayList();
    
    @FXML
    private Button			btnSettings;
	@FXML
	private Button			btnExternal;
    @FXML
    private Button			btnSend;
    @FXML
    private Button			btnTisch;
    @FXML
    private Label			lblRunlevel;
    @FXML
    private Label			lblMessage;
    @FXML
    private Label			lblStation;
    @FXML
    private Button			btnUser;
    @FXML
    private Button			btnDrawer;
    @FXML
    private Button			btnAbschluss;
    @FXML
    private Label 			lblTable;
    @FXML
    private Label			lblTotal;
	/**
	 * Holds the quantity typed on the numeric keypad; addOrderItem parses it for the next line and
	 * then resets it to "1".
	 */
	@FXML
	public Label 		qty;
    @FXML
    private TableView<OrderItem> orderTable;
    @FXML
    private TableColumn<OrderItem,String>  	artTypeColumn;
    @FXML
    private TableColumn<OrderItem,Number>  	qtyColumn;
    @FXML
    private TableColumn<OrderItem,String>  	artTextColumn;
    @FXML
    private TableColumn<OrderItem,Number>	ePreisColumn;
    @FXML
    private TableColumn<OrderItem,Number>	tPreisColumn;
    @FXML	
    private TabPane	wgTabPane;
    @FXML	
    private TabPane	artTabPane;
    @FXML
    private Tab		wgTab;
    
    /**
     * Copied from mainApp in setMainApp and keyed by id; code such as
     * wgData.get(art.getWgId()).getType() requires every article's group id to be present in
     * wgData.
     */
    private HashMap<Integer, Artikel>					artData;
	private HashMap<Integer, WarenGruppe>				wgData;
	
	/**
	 * firstNumEntry: the next keypad digit replaces the quantity text instead of being appended.
	 * numPadFractionalMode: a decimal point has already been entered.
	 */
	private boolean firstNumEntry = true;
	private	boolean numPadFractionalMode = false;
	private	boolean tableRebook = false;
	/**
	 * Set by postInitialize. When false most handlers return at once, commitOrder writes nothing
	 * and calcSum leaves the table's open sum unchanged.
	 */
	public	boolean bookingEnabled = true;
	/**
	 * Becomes true after an article with a side-dish group is added; only while it is true can
	 * articles from groups of type 1 be booked.
	 */
	public	boolean beilagenBooking = false;
	/**
	 * df prints quantities with up to three decimals, e.g. 1.5 as "1.5" and 2.0 as "2"; dfCurr
	 * always prints two decimals with grouping, e.g. 1234.5 as "1,234.50" in an English locale.
	 */
	private final DecimalFormat df = new DecimalFormat("#.###");
	private       DecimalFormat dfCurr  = new DecimalFormat("###,##0.00");
	
	/**
	 * Tiles per tab page, fixed to 10 and 30 in postInitialize.
	 */
	private int maxWgTiles;
	private int maxArtTiles;
	/**
	 * Button sizes in pixels, derived in postInitialize from the tab pane sizes and applied as
	 * minimum sizes when drawing.
	 */
	private Double wgX;
	private Double wgY;
	private Double artX;
	private Double artY;
	/**
	 * The table whose lines are shown; set by setTisch, and its open flag, open sum and user are
	 * written back to the database by commitOrder.
	 */
	private Tisch currTabl;
    /**
     * Created once in setMainApp; autoLogoff is the action it runs on timeout.
     */
    public 	IdleMonitor	idleMonitor;
    public 	Runnable autoLogoff;
    /**
     * Toggled by handleExternalButton and reset by setTisch; while true, new lines take the
     * article's external VAT code and, if positive, its external price.
     */
    private Boolean externalSwitch = false;
    
    @FXML
    private void initialize() {
    	lblTable.setText("ADMIN");
    	orderTable.setItems(orderData);
    	artTypeColumn.setCellValueFactory(new PropertyValueFactory<OrderItem, String>("artType"));
    	qtyColumn.setCellValueFactory(new PropertyValueFactory<OrderItem, Number>("qty"));
    	// Quantities are shown through df, e.g. 0.5 as "0.5" and 3.0 as "3".
    	qtyColumn.setCellFactory(column -> {
    	    return new TableCell<OrderItem, Number>() {
    	        @Override
    	        public void updateItem(Number price, boolean empty) {
    	            super.updateItem(price, empty);

    	            if (empty) {
    	                setText(null);
    	            } else {
    	                setText(df.format(price.doubleValue()));
    	            }
    	        }

    	    };
    	});
    	artTextColumn.setCellValueFactory(new PropertyValueFactory<OrderItem, String>("artText"));
    	// Uses a Text graphic whose wrapping width follows the column width, so long article names
    	// wrap onto several lines; binding the text to the cell item keeps it correct when cells
    	// are reused.
    	artTextColumn.setCellFactory(new Callback<TableColumn<OrderItem, String>, TableCell<OrderItem, String>>() {
    	        @Override
    	        public TableCell<OrderItem, String> call(TableColumn<OrderItem, String> param) {
    	            TableCell<OrderItem, String> cell = new TableCell();
    	            Text text = new Text();
    	            cell.setGraphic(text);
    	            cell.setPrefHeight(Control.USE_COMPUTED_SIZE);
    	            text.wrappingWidthProperty().bind(artTextColumn.widthProperty());
    	            text.textProperty().bind(cell.itemProperty());
    	            return cell;
    	        }
    	    });
    	// Unit price with two decimals via String.format in the default locale, e.g. 4.5 as
    	// "4.50".
    	ePreisColumn.setCellValueFactory(new PropertyValueFactory<OrderItem, Number>("ePreis"));
    	ePreisColumn.setCellFactory(column -> {
    	    return new TableCell<OrderItem, Number>() {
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
    	tPreisColumn.setCellValueFactory(new PropertyValueFactory<OrderItem, Number>("tPreis"));
    	tPreisColumn.setCellFactory(column -> {
    	    return new TableCell<OrderItem, Number>() {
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
    	orderTable.setPlaceholder(new Label("Keine Buchungen erfasst."));

    	// Rows are reused while scrolling, so the style is reset for empty rows and plain lines;
    	// otherwise a colour would stay on a row that now shows another item.
    	orderTable.setRowFactory(view -> {
    	    return new TableRow<OrderItem>() {
    	        @Override
    	        protected void updateItem(OrderItem item, boolean empty) {
    	            super.updateItem(item, empty);

    	            if (item == null) {
    	                setStyle("");
    	                return;
    	            }

    	            // Booked items and text / neutral lines get their own background colour
    	            if (item.isBooked() && !empty) {
    	                setStyle("-fx-background-color: lightsteelblue;");
    	            } else if (item.getArtType().matches("T|N")) {
	                    setStyle("-fx-background-color: wheat;");
    	            } else {
	               		setStyle("");
    	            }
    	        }
    	    };
    	});
    	// Any click on the table opens the change dialog for the selected line; displayOrderChange
    	// clears the selection afterwards, so a later click with no selection does nothing.
    	orderTable.setOnMouseClicked(new EventHandler<MouseEvent>()
    	{
    	    @Override
    	    public void handle(MouseEvent event)
    	    {
    	    	if (orderTable.getSelectionModel().selectedIndexProperty().intValue() > -1) {
    	    		displayOrderChange(orderTable.getSelectionModel().getSelectedItem());
    	    	}
    	    }
    	});
    	
    	// Passes null so handleExitButton logs the exit as a timeout instead of a manual logout.
    	autoLogoff = new Runnable()
    	{
    	   @Override
    	   public void run()
    	   {
    	      handleExitButton(null);
    	   }
    	};   	               	
	    
    }
    
    /**
     * Is called by the main application to give a reference back to itself.
     * 
     * @param mainApp
     */
    public void setMainApp(Main mainApp) {
        this.mainApp = mainApp;
        
        // Load the dialog screens once
        if (!dlgController.isInitialized) {
            dlgController.setMainApp(mainApp);
        	dlgController.loadScreen(ChgBookingID, ChgBookingFile);
        	dlgController.loadScreen(SplitID, SplitFile);
        	dlgController.loadScreen(ArtSelectID, ArtSelectFile);

            // Init auto logoff monitor
            int dur = 60;
            // The autologoff property is read as seconds; a missing key yields 0, a value that
            // does not parse falls back to 60, e.g. "120" gives two minutes.
            try {
            	dur = Integer.parseInt(mainApp.props.getProperty("autologoff","0"));
            } catch (Exception ex) {
            	dur = 60;
            }
        	idleMonitor = new IdleMonitor(Duration.seconds(dur), autoLogoff, false);
        	// Events of any type reaching the root layout are passed to the monitor.
        	idleMonitor.register(mainApp.rootLayout, Event.ANY);
        }
        
        // In retail mode the send and table buttons are relabelled; handleSendButton only
        // transfers lines in this mode.
        if (mainApp.isRetail) {
        	btnSend.setText("Parken");
        	btnTisch.setText("Resume");
        } else {
        	btnSend.setText("Send");
        	btnTisch.setText("Tisch");
        }
        artData = mainApp.artData;
        wgData  = mainApp.wgData;
		// The settings button is shown only to admins or managers.
		if (mainApp.currentUser.isAdmin() || mainApp.currentUser.isIsManager()) {
			btnSettings.setVisible(true);
		} else {
			btnSettings.setVisible(false);
		}	        
		if (mainApp.myDrawer.isActive()) {
			btnDrawer.setVisible(true);
		} else {
			btnDrawer.setVisible(false);
		}
		// Started on every call, including repeated logons where the dialog setup is skipped.
		idleMonitor.startMonitoring();
    }

    @FXML
    private void handleExitButton (ActionEvent event) {
    	idleMonitor.stopMonitoring();
        commitOrder();
        mainApp.hideSettingsMenu();
        mainApp.hideAbschlussMenu();
        if (event == null) {
            Main.logger.info(mainApp.currentUser.toString() + " : Timeout logoff");
        } else {
            Main.logger.info(mainApp.currentUser.toString() + " : Logout");
        }
        mainApp.showLogonView();
        mainApp.hideMainBookingView();
    }
    
    @FXML
    private void handleStoButton (ActionEvent event) {
    	if (!bookingEnabled) return;
    	boolean unbooked = false;
    	if (orderData.size() == 0) {
    		return;
    	}
    	idleMonitor.stopMonitoring();
		
		// Check for unbooked items
   		int size = orderData.size();
   		// Setting i to size ends the loop at the first unbooked line found.
   		for (int i=0; i<size; i++) {
   			OrderItem itm = orderData.get(i);
   			if (!itm.isBooked()) {
   				unbooked = true;
   				i = size;
   			}
   		}
    	if (unbooked) {
			int dlgResult = mainApp.showYesNoDialog(null,"Wollen Sie die offenen Positionen löschen?");
	    	switch (dlgResult) {
	    	case cpConst.DLG_OK:
	    		Double stoSum = 0.0;
	    		// Walks backwards so removing index i does not shift lines still to be checked;
	    		// e.g. [booked, new 5.00, new 3.00] removes 3.00 then 5.00, stoSum is 8.00 and the
	    		// display shows -8.00.
	    		for (int i=orderData.size()-1;i>-1;i--) {
            		OrderItem itm = orderData.get(i);
                   	if (!itm.isBooked()) {
                   		stoSum = stoSum + orderData.get(i).getTPreis();
        		   		orderData.remove(i);
                   	}
           		}
        		mainApp.myDisplay.toUpper("Korr.", stoSum * -1);
        		beilagenBooking = false;
           		calcSum();
           		idleMonitor.startMonitoring();
           		return;
	    	}
    	}
    	
		commitOrder();
		refreshTable();

		SplitOrder controller = (SplitOrder) dlgController.getController(SplitID);
        controller.setMainApp(mainApp);
        // In training mode the dialog gets a new list holding the current lines, since nothing was
        // written to the database; otherwise it only receives the table.
        if (mainApp.isTraining) {
            ObservableList<OrderItem> tmpData = FXCollections.observableArrayList();
        	for (OrderItem itm:orderData) {
        		tmpData.add(itm);
        	}
           	controller.setTisch(currTabl);
           	controller.setOrderItems(tmpData);
    	} else {
           	controller.setTisch(currTabl);
    	}
        dlgController.showDialog(mainApp.getPrimaryStage(), SplitID);
        // Label for the customer display: "OTC:7" becomes "OTC" and then "Direktverkauf" in
        // retail; "12" becomes "Vorgang 12" in retail and "Tisch 12" otherwise.
        String label = currTabl.getTischNr();
		if (currTabl.getTischNr().startsWith("OTC")) {
			label = "OTC";
		}
		if (mainApp.isRetail) {
			if (label.equals("OTC")) {
				label = "Direktverkauf";
			} else {
				label = "Vorgang " + label;
			}
		} else {
			label = "Tisch " + label;
		}

		// On cancel only the display label and total are restored; orderData is left as it was.
		if (controller.getDlgResult() == cpConst.DLG_CANCEL) {
    		mainApp.myDisplay.toUpperC(label); 
			calcSum();
			idleMonitor.startMonitoring();
			return;
		}
		if (controller.getDlgResult() == cpConst.DLG_PAY) {
			// Display table / order label (Tisch xy)
    		mainApp.myDisplay.toUpperC(label); 
		}

   		// Replaces the lines with copies of the dialog's result, then commits so any unbooked
   		// copies are printed and saved.
   		orderData.clear();
        for (OrderItem itm:controller.getOrderData()) {
        	orderData.add(new OrderItem(itm));
        }
		orderTable.setItems(orderData);
       	commitOrder();
       	refreshTable();
		idleMonitor.startMonitoring();
       	calcSum();

        // The open sum was just set by calcSum; the goodbye screen appears only when payment left
        // exactly 0.00 open.
        if (currTabl.getOpenSum() == 0.00 && controller.getDlgResult() == cpConst.DLG_PAY) {
    		mainApp.myDisplay.showBye();        	
        }
    }
    
    @FXML
    private void handlePayButton (ActionEvent event) {
    	if (!bookingEnabled) return;
    	if (orderData.size() == 0) {
    		return;
    	}
    	idleMonitor.stopMonitoring();
		commitOrder();
		
    	if (mainApp.payOrder(currTabl, orderData, null)) {
        	EntityManager em = mainApp.emf.createEntityManager();
        	if (!mainApp.isTraining) {
        		em.getTransaction().begin();
        		// A fresh database copy of the table, separate from currTabl, is marked free with
        		// open sum 0 and no user.
        		Tisch tbl = em.find(Tisch.class, currTabl.getTischNr());
        		tbl.setOpen(false);
        		tbl.setOpenSum(0.00);
        		tbl.setUserId(0);
        		tbl.setUserName("");
        		em.getTransaction().commit();
        	}
    	
           	orderData.clear();
           	if (mainApp.isRetail) {
            	if (!mainApp.isTraining) {
            		// The retail walk-in table key is "OTC:" plus the user id, e.g. user 7 gives
            		// "OTC:7"; in training it is built in memory because no record is read.
            		setTisch(em.find(Tisch.class,"OTC:" + mainApp.currentUser.getId()));
            	} else {
                	Tisch tb = new Tisch();
                	tb.setOpen(false);
                	tb.setUserId(mainApp.currentUser.getId());
                	tb.setUserName(mainApp.currentUser.getUserName());
                	tb.setTischNr("OTC:" + tb.getUserId());
                	setTisch(tb);
                }
            } else {
            	// With orderData now empty, calcSum sets currTabl's open sum to 0 and the total
            	// label to 0.00.
            	calcSum();
           		refreshTable();
           	}
        	em.close();
    		mainApp.myDisplay.showBye();
    		
      	}
		idleMonitor.startMonitoring();
  	
    }
    
    @FXML
    private void handleSendButton (ActionEvent event) {
    	if (!bookingEnabled) return;
    	if (orderData.size() == 0) {
    		return;
    	}
    	commitOrder();
    	
  		if (mainApp.isRetail) {
  	    	idleMonitor.stopMonitoring();
    		commitOrder();
  	       	mainApp.tblRebook = true;
	        int res = mainApp.showTischDialog();
	        if (res == cpConst.DLG_CANCEL || res == cpConst.DLG_TIMEOUT) {
	        	idleMonitor.startMonitoring();
	        	return;
	        }
            // The table held by mainApp after the dialog is compared with the current one;
            // choosing the same table transfers nothing.
            if (mainApp.getCurrTabl().getTischNr().equals(currTabl.getTischNr())) {
            	idleMonitor.startMonitoring();
            	return;
            }
			// Do the transfer
        	EntityManager em = mainApp.emf.createEntityManager();
    		em.getTransaction().begin();
    		Tisch tbl = em.find(Tisch.class, mainApp.getCurrTabl().getTischNr());
    		Double bookSum = 0.0;
    		// Lines were saved by commitOrder and are detached, so merge writes their new table
    		// number; the display shows the moved amount negated.
    		for (OrderItem itm : orderData) {
    			itm.setTisch(tbl.getTischNr());
    			bookSum = bookSum + itm.getTPreis();
    			em.merge(itm);
    		}
    		mainApp.myDisplay.toUpper("Transfer", bookSum * -1);
    		// Under JPA's default AUTO flush mode the merges above are flushed before this query,
    		// so the moved lines are counted; e.g. 10.00 already open plus 5.50 moved gives an
    		// open sum of 15.50.
    		TypedQuery<OrderItem> query = em.createQuery("select o from OrderItem o where o.tisch = :P and o.rgNr = 0", OrderItem.class);
       		query.setParameter("P", tbl.getTischNr());
       		List<OrderItem> oi = query.getResultList();
       		Double sum = 0.00;
       		for (OrderItem itm : oi) {
       			sum = sum + itm.getTPreis();
       		}
       		// A closed target table is opened under the current user; an already open table keeps
       		// its user.
       		if (!tbl.isOpen()) {
           		tbl.setOpen(true);
           		tbl.setUserId(mainApp.currentUser.getId());
           		tbl.setUserName(mainApp.currentUser.getUserName());
       		}
       		tbl.setOpenSum(sum);
    		em.getTransaction().commit();
       		// Committing the now empty list marks the source table free with open sum 0 in the
       		// database.
       		orderData.clear();
       		commitOrder();
       		
   			setTisch(em.find(Tisch.class,"OTC:" + mainApp.currentUser.getId()));
       		em.close();
    		
 	    	idleMonitor.startMonitoring();
	        return;
  		}


    }

    @FXML
    private void handleProbeButton (ActionEvent event) {
    	if (!bookingEnabled) return;
    	HashMap<Integer,Double> vatSum = new HashMap<Integer,Double>();
    	
    	if (orderData.size() == 0) {
    		return;
    	}
    	commitOrder();
  		Rechnung rg = new Rechnung(currTabl);
  		rg.setRgNr(0);
	    // Buckets for VAT codes 0 to 3 start at 0 so adding to get() of a seeded code never meets
	    // null.
	    vatSum.put(0,  0.00);
	    vatSum.put(1,  0.00);
	    vatSum.put(2,  0.00);
	    vatSum.put(3,  0.00);
	    Double vat = 0.00;
	    double total = 0.00;
	    
        for (OrderItem itm : orderData) {
        	// Lines of type "T" or "N" add nothing; VAT is summed only when hasMwst is set, the
        	// total always.
        	if (!itm.getArtType().matches("T|N")) {
        		if (mainApp.hasMwst) {
        			vatSum.put(itm.getVatNr(), vatSum.get(itm.getVatNr()) + itm.getVatAmount());
        			vat = vat + itm.getVatAmount();
        		}
        		total = total + itm.getTPreis();
        	}
        }
        
        rg.setVat1Satz(mainApp.vatMap.get(1));
        rg.setVat2Satz(mainApp.vatMap.get(2));
        rg.setVat3Satz(mainApp.vatMap.get(3));
        rg.setVat1Sum(vatSum.get(1));
        rg.setVat2Sum(vatSum.get(2));
        rg.setVat3Sum(vatSum.get(3));
        
        rg.setVatTotal(vat);
        rg.setRgSum(total);
        rg.setStationId(mainApp.props.getProperty("stationid","K10"));
        rg.setCurrency(mainApp.dbProps.getProperty("currency","CHF"));
        rg.setAltCurrency(mainApp.dbProps.getProperty("currency2","CHF"));
        // Defaults are 1.05 and 1.0; the alternative total is total / cur1 * cur2, e.g. 21.00 /
        // 1.05 * 1.0 = 20.00.
        Double cur1 = Double.parseDouble(mainApp.dbProps.getProperty("kurs", "1.05"));
        Double cur2 = Double.parseDouble(mainApp.dbProps.getProperty("kurs2", "1.0"));
        rg.setCurrFactor(cur1);
        rg.setAltCurrFactor(cur2);
        rg.setAltCurrTotal(total / cur1 * cur2);

        // Print
        for (OrderItem oitm : orderData) {
    		// Engine 3 starts one bill job on the first line if none is pending and its format is
    		// "Rechnung"; each line is then added while the engine is active.
    		pe = mainApp.myPrinters[3];  
	    	if (!pe.hasPendingJob()) {
	    		if (pe.isActive()) {
	    			if (pe.getFormat().matches("Rechnung"))
	    				pe.startBillJob(rg, false);
	    		}
	    	}
	    	if (pe.isActive()) {
	    		pe.addBillItem(oitm);
	    	}
        }        
		// Prints every pending "Rechnung" job on engines 1 to 8 with an empty extra list.
		for (int p=1;p<9;p++) {
       		if (mainApp.myPrinters[p].hasPendingJob()) {
       			if (mainApp.myPrinters[p].getFormat().matches("Rechnung"))
       				mainApp.myPrinters[p].printBillJob(new ArrayList<>(), false);
       		}
    	}

    }
    
    @FXML
    private void handleTableButton (ActionEvent event) {
    	idleMonitor.stopMonitoring();
		commitOrder();
        int res = mainApp.showTischDialog();
        switch (res) {
	        case cpConst.DLG_CANCEL:
	    		idleMonitor.startMonitoring();
	        	return;
	        case cpConst.DLG_TIMEOUT:
	          autoLogoff.run();
	          return;
	        default:
	    		idleMonitor.startMonitoring();
	        	return;
        }
    }
  
    @FXML
    private void handleSettingsButton (ActionEvent event) {
        mainApp.showSettingsMenu();	
    }
    
    @FXML
    private void handleAbschlussButton (ActionEvent event) {
    	// Commits open lines before the closing menu is shown.
    	commitOrder();
        mainApp.showAbschlussMenu();	
    }

    /**
     * Rebuilds mainApp.wgButtons from visible groups. A primary click on an active group stores
     * its id and the selected tab index in tempProps under keys suffixed with the user id, which
     * postInitialize reads back, and shows its articles.
     */
    public void loadWgBtn() {
    	// WarenGruppen-Buttons erzeugen
    	mainApp.wgButtons.clear();
    	for (WarenGruppe w : wgData.values()) {
        	if (!w.isVisible()) continue;
        	WgButton wb = new WgButton();
        	wb.setMainApp(mainApp);
        	wb.setWg(w);
        	// Process WgBtn click
        	wb.setOnMouseClicked(new EventHandler<MouseEvent>() {
        		@Override 
        		public void handle(MouseEvent e) {
        			MouseButton button = e.getButton();
        			WgButton btn = (WgButton) e.getSource();
        			if (button==MouseButton.PRIMARY && btn.getWg().isActive()) {
    					mainApp.tempProps.put("lastwgid" + Integer.toString(mainApp.currentUser.getId()), Integer.toString(btn.getWgId()));
    					mainApp.tempProps.put("lastwgtab" + Integer.toString(mainApp.currentUser.getId()), Integer.toString(wgTabPane.getSelectionModel().getSelectedIndex()));
        				// A click on a group of type 1 ends side-dish mode, so the article handler
        				// then refuses that group's articles.
        				if (btn.getWg().getType() == 1) {
        					beilagenBooking = false;
        				}
        				drawArtButtons(btn.getWgId());
        			}
        		}
        	});           

        	mainApp.wgButtons.add(wb);
        }
    	// WarenGruppen-Buttons zeichnen
    	drawWgButtons();
    	// Article buttons are built and the first sorted group drawn only when at least one group
    	// is visible.
    	if (mainApp.wgButtons.size() > 0) {
    		// Artikel-Buttons aller Gruppen erzeugen
        	loadArtBtn();
        	// Draw first warengroup's items onscreen
    		drawArtButtons(mainApp.sortWgBtn(mainApp.wgButtons).iterator().next().getWgId());
    	}
    }
    
    /**
     * Rebuilds mainApp.artButtons as group id to list of visible article buttons. On a primary
     * click on an active article, articles of type-1 groups are booked only in side-dish mode; any
     * other article ends that mode.
     */
    public void loadArtBtn() {
    	mainApp.artButtons.clear();
		for (Artikel a : artData.values()) {
    		if (!a.isVisible()) continue;
    		ArtButton ab = new ArtButton();
    		ab.setArt(a);
    		ab.setMainApp(mainApp);
    		// Process Artikel button click
    		ab.setOnMouseClicked(new EventHandler<MouseEvent>() {
        		@Override 
        		public void handle(MouseEvent e) {
        			MouseButton button = e.getButton();
        			ArtButton btn = (ArtButton) e.getSource();
        			if (button==MouseButton.PRIMARY && btn.getArt().isActive()) {
        				// Check for beilagen
        				if (wgData.get(btn.getWgId()).getType() == 1) {
        					if (!beilagenBooking) {
        	 		    	    mainApp.showMsgDialog(null, "Beilagen sind nicht direkt buchbar.",  cpConst.DLG_WARN);
        	 		    	    return;
        					}
        				} else {
        					beilagenBooking = false;
        				}
        				addOrderItem(btn.getArt());
        			}
        		}
        	});           
    		
    		// Add to global Artikel-Buttons map
    		ArrayList<ArtButton> arl = mainApp.artButtons.get(ab.getWgId());
    		if (arl == null) {
    			arl = new ArrayList<ArtButton>();
    		}
			arl.add(ab);
			mainApp.artButtons.put(ab.getWgId(), arl);
    	}
    }    	
    
    // Adds an artikel item to the OrderItem list
    private void addOrderItem (Artikel art) {
    	// Reached from button clicks, barcode and text search; does nothing while booking is
    	// disabled.
    	if (!bookingEnabled)
    		return;
    	// Any article outside a side-dish group ends side-dish booking, also when it comes from
    	// the barcode or text search.
    	if (wgData.get(art.getWgId()).getType() != 1) {
    		beilagenBooking = false;
    	}
    	Double qty = 1.0;
    	// An empty or non-numeric quantity leaves the default 1.0.
    	try {
    		qty = Double.parseDouble(this.qty.getText().trim());    		
    	} catch (Exception e) {
    		;
    	}
    	// Check for cumulative booking
    	if (!mainApp.doKumul || orderData.size() == 0
    			|| orderData.get(orderData.size()-1).getArtNr() != art.getUid() 
    			|| orderData.get(orderData.size()-1).getEPreis() != art.getPreis() 
    			|| orderData.get(orderData.size()-1).isBooked()
    			|| art.getBeilagenGruppe() != 0) {
			// No, generate entry
			OrderItem itm = new OrderItem(0,
                      qty,
                      art.isFixPreis(),
                      art.getUid(),
                      art.getArtNr(),
                      art.getArtText(),
                      art.getPreis(),
                      "",
                      mainApp.doRounding,
                      currTabl.getTischNr(),
                      mainApp.props.getProperty("stationid","K10"),
                      mainApp.currentUser.getId(),
                      mainApp.currentUser.getUserName(),
                      art.getPrinterIndex(),
                      art.getUstInt(),
                      mainApp.vatMap.get(art.getUstInt()),
                      art.getWgId(),
                      wgData.get(art.getWgId()).getName(),
                      art.getAccId(),
                      mainApp.accData.get(art.getAccId()).getAccName());
			// Missing group or account names are replaced by id 0 and "<KEINE>".
			if (itm.getWgName() == null) {
				itm.setWgId(0);
				itm.setWgName("<KEINE>");
			}
			if (itm.getAccName() == null) {
				itm.setAccId(0);
				itm.setAccName("<KEINE>");
			}
			// Beilage?
			if (beilagenBooking) {
				itm.setArtType("B");
			} else {
				if (externalSwitch) {
					itm.setArtType("X");
				}
			}
			// Extern buchen?
			if (externalSwitch) {
				itm.setVatNr(art.getUstExt());
				itm.setVatSatz(mainApp.vatMap.get(art.getUstExt()));
				if (art.getPreisExt() > 0.00) {
					itm.setEPreis(art.getPreisExt());
				}
			}

			// Negative booking?
	    	if (art.getArtType() == 1) {
	    		itm.setEPreis(itm.getEPreis() * -1);
	    	}
			// Buchung 'neutral' ?
			if (art.getArtType() == 2) {
				itm.setArtType("N");
			}
			orderData.add(itm);
	    	orderTable.scrollTo(orderData.size()-1);
	    	// A line with a free price of 0 opens the change dialog at once so a price can be
	    	// entered.
	    	if (!itm.isFixPrice() && itm.getEPreis() == 0.0) {
	    		// This is a priceless item - immediately ask for a price
		    	orderTable.getSelectionModel().select(itm);
		    	displayOrderChange(itm);
	    	}
		    mainApp.myDisplay.toUpper(itm.getArtText(), itm.getTPreis());
    	} else {
    		// Yes, increment quantity
    		orderData.get(orderData.size()-1).setQty(orderData.get(orderData.size()-1).getQty() + qty);
    		mainApp.myDisplay.toUpper(orderData.get(orderData.size()-1).getArtText(), orderData.get(orderData.size()-1).getEPreis());
    		refreshTable();
    	}
    	calcSum();
    	// Reset qty
    	this.qty.setText("1");
		firstNumEntry = true;
		numPadFractionalMode = false;
    	// The article's side-dish group id is used as a group id, so that group's buttons are
    	// shown and its articles become bookable.
    	if (art.getBeilagenGruppe() != 0) {
    		// There are extra items associated with this item -> draw associated item buttons
    		beilagenBooking = true;
    		drawArtButtons(art.getBeilagenGruppe());
    	}
    }

    /**
     * Pages sorted group buttons into tabs named "1", "2" and so on of up to maxWgTiles each; e.g.
     * 23 visible groups and 10 tiles give tabs with 10, 10 and 3 buttons.
     */
    public void drawWgButtons () {
    	wgTabPane.getTabs().clear();
    	// Iterate over warengroup buttons
    	Iterator<WgButton> btns = mainApp.sortWgBtn(mainApp.wgButtons).iterator();
    	int tabs = 1;
    	while (btns.hasNext()) {
    		// Draw new WG Tab
        	Tab tabitm = new Tab(Integer.toString(tabs));
    		wgTabPane.getTabs().add(tabitm);
        	tabs = tabs+1;
    		// Create new tiles page
        	TilePane tp = new TilePane();
    		tabitm.setContent(tp);
    		tp.setHgap(5);
    		tp.setVgap(5);
    		tp.setPrefColumns(5);
    		tp.setPrefRows(2);
    		for (int x=0; x < maxWgTiles; x++) {
    			WgButton btn = btns.next();
    			// An invisible button is skipped without using a slot by stepping x back.
    			if (!btn.getWg().isVisible()) {
    				if (btns.hasNext()) {
    					x=x-1;
    					continue;
    				} else {
    					break;
    				}
    			}
    			btn.setMinHeight(wgY);
    			btn.setMinWidth(wgX);
    			tp.getChildren().add(btn);
        		// Stops after the last button so next() is never called on an exhausted iterator;
        		// the outer loop then ends.
        		if (!btns.hasNext()) break;
    		}
    	}
	}
	
	/**
	 * Shows one group's article buttons in tabs of up to maxArtTiles; e.g. 65 articles with 30
	 * tiles give 30, 30 and 5. No visibility check is needed since loadArtBtn keeps only visible
	 * articles.
	 */
	public void drawArtButtons (int wgId) { 
		artTabPane.getTabs().clear();
		if (mainApp.artButtons.get(wgId) == null) {
			// This warengroup does not have artikel buttons (probably an unused WG)
			return;
		}
    	// Iterate over artikel buttons
    	Iterator<ArtButton> btns = mainApp.sortArtBtn(mainApp.artButtons.get(wgId)).iterator();
    	int tabs = 1;
    	while (btns.hasNext()) {
    		Tab tabitm = new Tab(Integer.toString(tabs));
        	tabs = tabs+1;
    		artTabPane.getTabs().add(tabitm);
    		// Create new tiles page
        	TilePane tp = new TilePane();
    		tabitm.setContent(tp);
    		tp.setPrefColumns(5);
        	tp.setPrefRows(2);
    		tp.setHgap(5);
    		tp.setVgap(5);
    		for (int x=0; x < maxArtTiles; x++) {
    			ArtButton btn = btns.next();
    			btn.setMinHeight(artY);
    			btn.setMinWidth(artX);
    			tp.getChildren().add(btn);
        		// Setting x to 999 ends the page loop after the last button.
        		if (!btns.hasNext()) x=999;
    		}
    	}
	}
	
    public ObservableList<OrderItem> getOrderData() {
        return orderData;
    }
    
    // Displays the sum of all orderItems
    public void calcSum() {
    	// Sums the line totals of all lines, text and neutral lines included; e.g. 12.5 shows as
    	// "12.50 CHF" when no currency is configured.
    	int size = orderData.size();
    	Double total = 0.0;
		for (int i=0; i<size; i++) {
			OrderItem itm = orderData.get(i);
			total = total + itm.getTPreis();
		}
		if (bookingEnabled) {
			currTabl.setOpenSum(total);
		}
		dfCurr  = new DecimalFormat("###,##0.00");
		lblTotal.setText(dfCurr.format(total) + " " + mainApp.dbProps.getProperty("currency","CHF"));
		mainApp.myDisplay.toLower("Gesamt", mainApp.dbProps.getProperty("currency","CHF"), total);
    }
    
    // Displays the OrderItem data in modal dialog
    public void displayOrderChange (OrderItem selection) {
    	idleMonitor.stopMonitoring();
    	if (!selection.isBooked()) {
	    	ScChgOrder controller = (ScChgOrder) dlgController.getController(ChgBookingID);
	        controller.setMainApp(mainApp);
	       	controller.setOrderItem(selection);
	        dlgController.showDialog(mainApp.getPrimaryStage(), ChgBookingID);
	        switch(controller.getDlgResult()) {
	        case cpConst.DLG_DELETE:
	        	// Delete line
	        	mainApp.myDisplay.toUpper("Korr.", orderTable.getSelectionModel().getSelectedItem().getTPreis() * -1);
	        	// Lines of type "T", "R" or "B" are removed alone; any other line also takes the
	        	// directly following lines of those types, e.g. deleting a main line followed by a
	        	// side dish and a text line removes all three at the same index.
	        	if (orderTable.getSelectionModel().getSelectedItem().getArtType().matches("T|R|B")) {
	        		orderTable.getItems().remove(orderTable.getSelectionModel().getSelectedIndex());
	        	} else {
	        		// Delete orderData and trailing beilagen / quick text items
		    		int anzFolgeItems = 0;
		        	int size = orderData.size();
	        		for (int x=orderTable.getSelectionModel().getSelectedIndex(); x < size-1; x++) {
	        			if (orderData.get(x+1).getArtType().matches("T|R|B")) {
	        				anzFolgeItems = anzFolgeItems + 1;
	        			} else {
	        				break;
	        			}
	        		}
	        		int pos = orderTable.getSelectionModel().getSelectedIndex();
	        		for (int i = 0; i <= anzFolgeItems; i++) {
		        		orderData.remove(pos);
		        	}
	    			beilagenBooking = false;
	        	}
	        	break;
	        case cpConst.DLG_ADD_TEXT:
	        	// Add text info line
	        	displayTextChange(selection);
	        	break;
	        case cpConst.DLG_DISCOUNT:
	        	// Add a discount item
	        	OrderItem itm = controller.getOrderItem();
				// The discount line returned by the dialog is placed directly after the selected
				// line.
				int pos = orderTable.getSelectionModel().getSelectedIndex();
	        	insertRow(itm,pos);
	        	mainApp.myDisplay.toUpper("Rabatt", itm.getTPreis());
	        	break;
	        default:
		        // Any other result shows the selected line, with the dialog's changes, on the
		        // customer display.
		        mainApp.myDisplay.toUpper(orderTable.getSelectionModel().getSelectedItem().getArtText(), orderTable.getSelectionModel().getSelectedItem().getTPreis());
	        	// Take over any updates
	        }
        	// Total and table are refreshed for every result of the dialog.
        	calcSum();
        	refreshTable();
    	}	
    	orderTable.getSelectionModel().clearSelection();
        idleMonitor.startMonitoring();
    }
    
    // Displays and edits / adds ad-hoc text info lines to orderData if position allows
    public void displayTextChange (OrderItem selection) {
		selection.getPrinterIndex();
		OrderItem txtItm;
		Boolean add = true;
		idleMonitor.stopMonitoring();
		if (selection.getArtType().equals("T")) {
			// This is a text line - update it
			add = false;
			txtItm = selection;
		} else {
			// Create a new txt item
			txtItm = new OrderItem(0, 1.0,
					true,
	   				9999999, 
					"9999999", 
					"", 
					0.00,
					"T",
					false,
					currTabl.getTischNr(),
					mainApp.props.getProperty("stationid"),
					mainApp.currentUser.getId(),
					mainApp.currentUser.getUserName(),
					selection.getPrinterIndex(),
					0, 0.00,
					0, "",
					0, "");
		}
    	if (!selection.isBooked()) {
	    	String text = mainApp.showTextinputDialog(null,"Extra-Text: " + selection.getArtText(),txtItm.getArtText()); 
	        // A null result from the text dialog changes nothing; any other text, including an
	        // empty one, is taken over.
	        if (! Objects.isNull(text)) {
	        	txtItm.setArtText(text);
		    	if (add) {
		    		// Add new text item
					int pos = orderTable.getSelectionModel().getSelectedIndex();
		        	insertRow(txtItm, pos);
		    	}
	        }
    	}
        idleMonitor.startMonitoring();
    }
    
    public void postInitialize(boolean bookEnabled) {
    	lblRunlevel.setText(mainApp.runlevel);
    	lblStation.setText(mainApp.props.getProperty("stationid","n/a"));
    	// Shows the first three characters of the version, "1.2".
    	lblMessage.setText("Cashpal V" + "1.2.0".substring(0, 3));
    	btnUser.setText(mainApp.currentUser.getUserName());
    	// Draw Warengroup & Artikel Buttons
    	// Determine number of wg tiles
    	this.maxWgTiles = 10;
    	this.maxArtTiles = 30;
    	// Determine width of Buttons based on Tabpane-Width and number of buttons x-axis
		wgX = ((wgTabPane.getWidth() - 20 ) / 5) - 5;
		// Determine height of Buttons based on Tabpane-Height and number of buttons y-axis
		wgY = ((wgTabPane.getHeight() - 60 ) / 2) - 10;
		// Determine width of Buttons based on Tabpane-Width and number of buttons x-axis
		artX = ((artTabPane.getWidth() - 20 ) / 5) - 5;
		// Determine height of Buttons based on Tabpane-Height and number of buttons y-axis
		artY = ((artTabPane.getHeight() - 60 ) / 6) - 7;

		// Buttons are built once and kept in mainApp, so later logons reuse them with the sizes
		// computed then.
		if (mainApp.wgButtons.isEmpty()) {
			loadWgBtn();
		}

    	// Check for booking enabled & timetracking 
		bookingEnabled = bookEnabled;
		if (!bookingEnabled) {
			btnUser.setId("red");
		} else if (mainApp.isTraining) {
			btnUser.setId("orange");
		} else if (mainApp.doTimeTrack.get() && mainApp.currentUser.isTimetrack()) {
			if (mainApp.isLoggedIn) {
				btnUser.setId("green");
			} else {
				btnUser.setId("red");
			}
		} else {
			btnUser.setId("");
		}
       	// Restores this user's last group tab; a stored index beyond the existing tabs is ignored.
       	int tx = Integer.parseInt(mainApp.tempProps.getProperty("lastwgtab" + Integer.toString(mainApp.currentUser.getId()), "0"));
		if (wgTabPane.getTabs().size() > tx) {
        	wgTabPane.getSelectionModel().select(tx);
		}
    	// Retrieve last selected artikeltab, if existant
       	if (mainApp.tempProps.containsKey("lastwgid" + Integer.toString(mainApp.currentUser.getId()))) {
       		drawArtButtons(Integer.parseInt(mainApp.tempProps.getProperty("lastwgid" + Integer.toString(mainApp.currentUser.getId()), "0")));
       	} else {
       		// Draw first warengroup's items onscreen
       		drawArtButtons(mainApp.sortWgBtn(mainApp.wgButtons).iterator().next().getWgId());
       	}
  
    }
    
    
    private void book (OrderItem itm) {
    	itm.setBooked(true);
    }
    
    
    /**
     * Hiding and showing the first column makes the table rebuild its cells, so values changed
     * directly on items are redrawn.
     */
    private void refreshTable() {
  		orderTable.getColumns().get(0).setVisible(false);
   		orderTable.getColumns().get(0).setVisible(true);
    }
    
    /**
     * Inserts item at index + 1 by shifting later lines one step and appending the last; e.g. [a,
     * b, c] with index 0 gives [a, item, b, c]. With index -1, as when nothing is selected, the
     * item becomes the first line.
     */
    private void insertRow(OrderItem item, int index) {
    	int size = orderData.size();
    	OrderItem copy = item;
    	for (int i=index+1; i < size ; i++) {
    		OrderItem itm = orderData.get(i);
    		orderData.set(i, copy);
    		copy = itm;
    	}
    	orderData.add(copy);
    }
    
    public void setTisch (Tisch tisch) {
    	// A null table is ignored and the current screen kept.
    	if (tisch == null) return;
       	// Changing table always ends external mode.
       	externalSwitch = false;
       	btnExternal.setId("");
       	String label = tisch.getTischNr();
		if (tisch.getTischNr().startsWith("OTC")) {
			label = "OTC";
		}
		lblTable.setText(label);
    	currTabl = tisch; 
     	// Loads the table's unbilled lines into a new list, so orderData is a fresh object after
     	// each table change.
     	orderData = getOrderData(tisch.getTischNr());
    	orderTable.setItems(orderData);
		if (mainApp.isRetail) {
			if (label.equals("OTC")) {
				mainApp.myDisplay.toUpperC("Direktverkauf"); 
			} else {
				mainApp.myDisplay.toUpperC("Vorgang " + label);
			}
		} else {
			mainApp.myDisplay.toUpperC("Tisch " + label);
		}
       	calcSum();
    	orderTable.scrollTo(orderData.size()-1);
       	refreshTable();
    }
    
    public void commitOrder () {
    	// Does nothing while booking is disabled; otherwise also ends side-dish mode.
    	if (!bookingEnabled) return;
    	beilagenBooking = false;
    	int oldId = 0;
    	EntityManager em = mainApp.emf.createEntityManager();
    	try {
    		// In training mode no transaction is begun and nothing is persisted, but lines are
    		// still booked and printed.
    		if (!mainApp.isTraining) {
        		em.getTransaction().begin();
    		}
        	if (orderData.size() > 0) {
           		// Update tisch status
           		currTabl.setOpen(true);
           		currTabl.setUserId(mainApp.currentUser.getId());
           		currTabl.setUserName(mainApp.currentUser.getUserName());
        		// Print new-flagged items and save to database
            	int size = orderData.size();
        		for (int i=0; i<size; i++) {
        			OrderItem itm = orderData.get(i);
        			if (!itm.isBooked()) {
                   		// Each unbooked line goes to the engine at its printer index; a bon job is
                   		// started only when none is pending and the format is "Sammelbon" or
                   		// "Einzelbon".
                   		pe = mainApp.myPrinters[itm.getPrinterIndex()];  
    			    	if (!pe.hasPendingJob() && pe.getFormat().matches("Sammelbon|Einzelbon")) {
    			    		pe.startBonJob(currTabl);
    			    	}
    			    	book(itm);
    			    	if (!mainApp.isTraining) {
        			    	em.persist(itm);
    			    	}
			    		// The line's own uid becomes its order id; following lines on an
			    		// "Einzelbon" engine get the same id to group them with it.
			    		oldId = itm.getUid();
		    			itm.setOrderId(oldId);
    			    	pe.addBonItem(itm);
    	    			if (pe.getFormat().equalsIgnoreCase("Einzelbon")) {
    			    		// For "Einzelbon" the directly following "R", "T" and "B" lines join
    			    		// the same bon, which is printed at once; i = x makes the outer loop
    			    		// skip them. E.g. a main line, a side dish and a second article give
    			    		// one bon with the first two, then the second article is handled.
    			    		for (int x=i+1; x < size; x++) {
    			    			OrderItem eval = orderData.get(x);
    			    			if (eval.getArtType().matches("R|T|B")) {
    		    	    			eval.setOrderId(oldId);
    			    				book(eval);
    				    			if (!mainApp.isTraining) {
    				    				em.persist(eval);
    				    			}
			    					pe.addBonItem(eval);
			    					i = x;
    			    			} else {
    			    				x = size;
    			    				break;
    			    			}
    			    		}
    			    		pe.printBonJob();
    	    			}
        			}
        		}
		       // Finish any open print jobs
            	for (int p=1;p<9;p++) {
            		if (mainApp.myPrinters[p].hasPendingJob()) {
            			if (mainApp.myPrinters[p].getFormat().matches("Sammelbon|Einzelbon"))
            				mainApp.myPrinters[p].printBonJob();
            		}
            	}
            	refreshTable();
        	} else {
           		// No more orderdata, set tisch to free status
        		currTabl.setOpen(false);
        		currTabl.setOpenSum(0.00);
        		currTabl.setUserId(0);
        		currTabl.setUserName("");
        	}
        	if (!mainApp.isTraining) {
        		// Update the tisch record
        		Tisch tbl = em.find(Tisch.class, currTabl.getTischNr());
            	if (tbl != null) {
            		tbl.setOpen(currTabl.isOpen());
            		tbl.setOpenSum(currTabl.getOpenSum());
            		tbl.setUserId(currTabl.getUserId());
            		tbl.setUserName(currTabl.getUserName());
            		em.getTransaction().commit();
            	}
        	}
           	
           	em.close();
    	} finally {
    	    // Rolls back a transaction still active, e.g. after an exception, and closes the
    	    // manager if still open.
    	    if (em.getTransaction().isActive()) {
    	        em.getTransaction().rollback();
    	    }
    	    if (em.isOpen()) {
    	        em.close();
    	    }
    	}
    }
    
   @FXML
   private void handleNumKeypad(ActionEvent event) {
	   // Handle button clicks on numeric keypad
	   if (!bookingEnabled) return;
	   if (qty.isDisabled()) return;
	   int limit = 100;
       String value = ((javafx.scene.control.Button) event.getSource()).getText();
       // The text is read from the label on every press, so a rejected value leaves the last
       // accepted one as the base for the next press.
       String count = qty.getText();
       switch(value) {
       case "C":
    	   count = "1";
			firstNumEntry = true;
			numPadFractionalMode = false;
    	   break;
       case ".":
    	   // Switch to fractional input mode
    	   if (firstNumEntry) {
    		   count = "0.";
   				firstNumEntry = false;
       		} else if (!numPadFractionalMode) {
       			count = count + ".";
       		}
   			numPadFractionalMode = true;
    	   break;
       default:
    	   if (!firstNumEntry) {
    		   count = count + value;
    	   } else {
    		   count = value;
    			firstNumEntry = false;
    	   }
       }
       // Values above 100 are not shown; e.g. "12" followed by "5" gives 125, so the label keeps
       // "12".
       if (Double.parseDouble(count) <= limit) {
    	   qty.setText(count);
       }

    }
   
    // Scans for possible artikel with given barcode and enters it into the basket
    public void handleBarcodeEntry (String barcode) {
    	// Matches the trimmed input exactly against both barcodes of every article, visible or
    	// not; none gives a warning, one is booked directly, several open a selection dialog.
    	if (!bookingEnabled) return;
    	ArrayList<Artikel> arts = new ArrayList<Artikel>();
		for (Artikel art : artData.values()) {
			Boolean hit = false;
			if (art.getBarcode1() != null && art.getBarcode1().equals(barcode.trim())) {
				hit = true;
			}
			if (art.getBarcode2() != null && art.getBarcode2().equals(barcode.trim())) {
				hit = true;
			}
			if (hit) {
				arts.add(art);
			}
		}
    	idleMonitor.stopMonitoring();
		switch (arts.size()) {
		case 0:
	    	mainApp.showMsgDialog(null, "Artikel nicht gefunden:\n\n" + barcode,  cpConst.DLG_WARN);
			break;
		case 1:
			// A single hit from a side-dish group is refused unless side-dish mode is on.
			if (!beilagenBooking && wgData.get(arts.get(0).getWgId()).getType() == 1) {
		    	mainApp.showMsgDialog(null, "Beilagen sind nicht direkt buchbar.",  cpConst.DLG_WARN);
		    	idleMonitor.startMonitoring();
		    	return;
			}
			addOrderItem(arts.get(0));
			break;
		default:
	    	ArtSelectController controller = (ArtSelectController) dlgController.getController(ArtSelectID);
	        controller.setMainApp(mainApp);
	       	controller.setArtData(arts);
	        dlgController.showDialog(mainApp.getPrimaryStage(), ArtSelectID);
	        switch(controller.getDlgResult()) {
	        case cpConst.DLG_OK:
				if (!beilagenBooking && wgData.get(controller.getSelArt().getWgId()).getType() == 1) {
			    	mainApp.showMsgDialog(null, "Beilagen sind nicht direkt buchbar.",  cpConst.DLG_WARN);
			    	idleMonitor.startMonitoring();
			    	idleMonitor.startMonitoring();
			    	return;
				}
	        	addOrderItem(controller.getSelArt());
	        	break;
	        case cpConst.DLG_CANCEL:
	        default:
	        	// Nothing
				break;
	        }
		}
		idleMonitor.startMonitoring();
    }
    
    // Scans for possible artikel with given text and enters it into the basket
    public void handleTextEntry (String txt) {
    	// Case-insensitive substring match on article text or button text; even a single hit goes
    	// through the selection dialog, and addOrderItem still checks that booking is enabled.
    	ArrayList<Artikel> arts = new ArrayList<Artikel>();
		for (Artikel art : artData.values()) {
			if (art.getArtText().toLowerCase().contains(txt.trim().toLowerCase()) || art.getArtBtnText().toLowerCase().contains(txt.trim().toLowerCase())) {
				arts.add(art);
			}
		}
    	idleMonitor.stopMonitoring();
		switch (arts.size()) {
		case 0:
	    	mainApp.showMsgDialog(null, "Artikel nicht gefunden:\n\n" + txt,  cpConst.DLG_WARN);
			break;
		default:
	    	ArtSelectController controller = (ArtSelectController) dlgController.getController(ArtSelectID);
	        controller.setMainApp(mainApp);
	       	controller.setArtData(arts);
	        dlgController.showDialog(mainApp.getPrimaryStage(), ArtSelectID);
	        switch(controller.getDlgResult()) {
	        case cpConst.DLG_OK:
				if (!beilagenBooking && wgData.get(controller.getSelArt().getWgId()).getType() == 1) {
			    	mainApp.showMsgDialog(null, "Beilagen sind nicht direkt buchbar.",  cpConst.DLG_WARN);
			    	idleMonitor.startMonitoring();
			    	idleMonitor.startMonitoring();
			    	return;
				}
	        	addOrderItem(controller.getSelArt());
	        	break;
	        case cpConst.DLG_CANCEL:
	        default:
	        	// Nothing
				break;
	        }
		}
		idleMonitor.startMonitoring();
    }

	@FXML
	public void barcodeSearch() {
    	idleMonitor.stopMonitoring();
    	String text = mainApp.showTextinputDialogSL(null, "Barcode-Eingabe", "", 1);
    	// Null or blank input is ignored.
    	if (! Objects.isNull(text) && !text.trim().isEmpty()) {
    		handleBarcodeEntry(text);
    	}
    	idleMonitor.startMonitoring();
	}
    
	@FXML
	public void textSearch() {
    	idleMonitor.stopMonitoring();
    	String text = mainApp.showTextinputDialogSL(null, "Artikel suchen","", 0);
    	if (! Objects.isNull(text) && !text.trim().isEmpty()) {
    		handleTextEntry(text);
    	}
    	idleMonitor.startMonitoring();
	}
    		
    /**
     * Returns the table's lines not yet on a bill (rgNr 0) ordered by uid; after the manager is
     * closed the items are detached, which is why later changes are written with merge.
     */
    public ObservableList<OrderItem> getOrderData(String tbl) {
    	ObservableList<OrderItem> res = FXCollections.observableArrayList();
    	EntityManager em = mainApp.emf.createEntityManager();
	    TypedQuery<OrderItem> query = em.createQuery("select o from OrderItem o where o.tisch = :P and o.rgNr = 0 order by o.uid", OrderItem.class);
   		query.setParameter("P", tbl);
   		List<OrderItem> oi = query.getResultList();
  		for (OrderItem itm : oi) {
  			res.add(itm);
  		}
  		em.close();
  		return res;
  	}
    
    // Manually trigger drawer open
    @FXML
    public void openDrawer() {
		// Logs the opening and opens the drawer only when it is active.
		if (mainApp.myDrawer.isActive()) {
	   	    Main.logger.info(mainApp.currentUser.toString() + " : Manuelle Schubladenöffnung");
			mainApp.myDrawer.openDrawer();
		}
    }
    
	@FXML
	public void handleExternalButton (ActionEvent event) {
		// A red button id marks external mode as on.
		if (externalSwitch) {
			externalSwitch = false;
			btnExternal.setId("");
		} else {
			externalSwitch = true;
			btnExternal.setId("red");
		}
	}


}
