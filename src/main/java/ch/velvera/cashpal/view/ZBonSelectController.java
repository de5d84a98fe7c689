/*
 * Backs a dialog that lists Z-Bon records and lets the user filter them by Z-Bon number or by year
 * and month. From the list it opens closing reports through mainApp.showAbschluss or writes CSV
 * exports, for one Z-Bon or a range. Records come either from the application's factory
 * mainApp.emf or, after the user opens a ZIP archive, from an H2 database unpacked to Data/Temp
 * and reached through emt; actualDb decides which one every query uses. populateDateFilter
 * rebuilds the year and month choices whenever the source changes. srchBtn, fired by the choice
 * listeners or the search button, loads matching rows on a worker thread started by
 * runInBackground and hands them to the FX thread. A range start is marked with btnVon and kept in
 * zbVon, and the report and export actions combine it with the current selection.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.ZBon;
import ch.velvera.cashpal.model.ZahlWeg;
import ch.velvera.cashpal.services.cpConst;

import java.io.File;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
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
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * setMainApp and setDialogStage must both be called before the actions are used: the handlers read
 * mainApp for data and dialogs, and runInBackground disables and re-enables dialogStage's scene.
 */
public class ZBonSelectController implements Idialog, Initializable 
{
    private Main mainApp;

	@FXML private Label lblMessage;
	@FXML private Label lblVon;
	@FXML private Label lblBis;
	@FXML private Label lblDb;
    
    @FXML private TableView<ZBon> zbTable;
    @FXML private TableColumn<ZBon, String> zbonId;
    @FXML private TableColumn<ZBon, Timestamp> openTs;
    @FXML private TableColumn<ZBon, Number> amount;
    @FXML private TableColumn<ZBon, String> user;
    @FXML private TableColumn<ZBon,String> remarks;
	@FXML private Button btnPersonal;
	@FXML private Button btnAbschluss;
	@FXML private Button expBtn;
	@FXML private Button btnVon;
	@FXML private ImageView imgVon;
	
	@FXML private TextField tfZbNr;
	@FXML private ChoiceBox<Integer> cbJahr;
	@FXML private ChoiceBox cbMonat;
	    
    /**
     * Only the contents of this list change, never the list itself, so the table binding made in
     * initialize stays valid.
     */
    private ObservableList<ZBon> zbData = FXCollections.observableArrayList();
    private Stage dialogStage;
    /**
     * Only ever set to cpConst.DLG_CANCEL in this class, by handleCancelBtn; the caller reads it
     * through getDlgResult.
     */
    private int dlgResult;
    /**
     * Current month as Calendar.MONTH reports it, 0 for January up to 11 for December; set by
     * populateDateFilter.
     */
    private int month;
    
    /**
     * Z-Bon number marked as range start by btnVon; 0 means no start is marked, and the actions
     * then use the selected row alone.
     */
    private int zbVon;
    
    /**
     * False while populateDateFilter refills the choice boxes, so the listeners' calls to srchBtn
     * return early until the filters are complete.
     */
    private boolean isInitialized = false;
    /**
     * True when queries go to mainApp.emf, false when they go to the archive opened into emt.
     */
    private boolean actualDb = true;
    
	@Override
	public void initialize(URL location, ResourceBundle resources) 
	{
		zbTable.setItems(zbData);
		
		zbTable.setOnMouseClicked(new EventHandler<MouseEvent>() 
		{
            @Override
            public void handle(MouseEvent event) 
            {
            }
        });
		
		// attach values to the columns
		zbonId.setCellValueFactory(new PropertyValueFactory<ZBon, String>("zbonId"));
		
		openTs.setCellValueFactory(new PropertyValueFactory<ZBon, Timestamp>("openTs"));
		openTs.setCellFactory(col -> 
		{
            return new TableCell<ZBon, Timestamp>() {
                @Override
                public void updateItem(Timestamp ts, boolean empty) 
                {
                    super.updateItem(ts, empty);
                    if (empty) 
                    {
                        setText(null);
                    } 
                    else 
                    {
                        // Shows the opening time as year-month-day and 24-hour time with seconds.
                        setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ts));
                    }
                }
            };
        });
		
		amount.setCellValueFactory(new PropertyValueFactory<ZBon, Number>("amount"));
		amount.setCellFactory(col -> 
		{
            return new TableCell<ZBon, Number>() {
                @Override
                public void updateItem(Number price, boolean empty) 
                {
                    super.updateItem(price, empty);
                    if (empty) 
                    {
                        setText(null);
                    } 
                    else 
                    {
                        // Always two decimals, using the default locale's decimal sign; 12.5 shows
                        // as 12.50 under a locale with a decimal point.
                        setText(String.format("%.2f", price.doubleValue()));
                    }
                }
            };
        });
		
		// This column reads the ZBon property userName, not a property named user.
		user.setCellValueFactory(new PropertyValueFactory<ZBon, String>("userName"));

		amount.setCellValueFactory(new PropertyValueFactory<ZBon, Number>("amount"));
		amount.setCellFactory(col -> 
		{
            return new TableCell<ZBon, Number>() {
                @Override
                public void updateItem(Number price, boolean empty) 
                {
                    super.updateItem(price, empty);
                    if (empty) 
                    {
                        setText(null);
                    } 
                    else 
                    {
                        setText(String.format("%.2f", price.doubleValue()));
                    }
                }
            };
        });
		
		remarks.setCellValueFactory(new PropertyValueFactory<ZBon, String>("remarks"));
		
		// Only tags the field in its properties map; srchBtn still rejects input that is not an
		// int on its own.
		tfZbNr.getProperties().put("vkType", "numeric");
        
        // refresh the list when year or month changes
   		cbJahr.valueProperty().addListener(new ChangeListener<Integer>() 
   		{
            @Override
            public void changed(ObservableValue observable, Integer oldValue, Integer newValue) 
            {
            	// Fires on every change, including the selections made by srchDel and
            	// populateDateFilter; srchBtn ignores those while isInitialized is false.
            	srchBtn(null);
            }
        });
        
   		cbMonat.valueProperty().addListener(new ChangeListener<String>() 
        {
            @Override
            public void changed(ObservableValue observable, String oldValue, String newValue) 
            {
            	srchBtn(null);
            }
        });
   		
   		// The export, Abschluss and Personal handlers call getSelectedItem() without a null check,
   		// so these buttons are enabled only while a row is selected.
   		expBtn.disableProperty().bind(zbTable.getSelectionModel().selectedItemProperty().isNull());
   		btnAbschluss.disableProperty().bind(zbTable.getSelectionModel().selectedItemProperty().isNull());
   		btnPersonal.disableProperty().bind(zbTable.getSelectionModel().selectedItemProperty().isNull());
   		
   		// Starts with no range start marked; populateDateFilter and btnVon repeat this reset.
   		imgVon.setVisible(false);
   		zbVon = 0;
	}
	
    /**
     * Provides access to the main application and loads the date filter
     * from the current database.
     * @param mainApp the main application
     */
    @Override
    public void setMainApp(Main mainApp) 
    {
        this.mainApp = mainApp;
        btnVon.setText("A><B");
        lblDb.setText("Aktuelle Datenbank");
        actualDb = true;
        // populateDateFilter queries mainApp.emf, so it must run after mainApp is assigned; the
        // source is reset to the current database first.
        populateDateFilter();
    }

    
	//----------------------------------------------------------------------//
	//---------------------------->ACTIONS<-------------------------------- //
	//----------------------------------------------------------------------//
    @FXML
    void handleCancelBtn(ActionEvent event) 
    {	
    	// Closes the archive connection before the unpacked files it was opened from are deleted
    	// below.
    	if (emt != null && emt.isOpen())
		{
			emt.close();
		}
    	
    	// clean Temp-Dir
    	File tmpDir = new File("Data/Temp");
    	if (tmpDir.exists())
    	{
	    	// Only files directly inside Data/Temp are deleted, and the result of delete() is not
	    	// checked.
	    	for (File f : tmpDir.listFiles()) 
	    	{
	    		f.delete();
			}
    	}
    	
        dlgResult = cpConst.DLG_CANCEL;
        dialogStage.close();
    }
    
    
	/**
	 * Null until an archive is opened; closed when the user switches back, opens another archive
	 * or cancels, and used by every query while actualDb is false.
	 */
	private EntityManagerFactory emt;
    @FXML
    void btnOpen(ActionEvent event) 
    {
    	// While an archive is shown, the user is first offered the way back: OK restores the
    	// current database and ends here, and any other answer goes on to pick another archive.
    	if (!actualDb)
    	{
    		int dlgR = mainApp.showYesNoDialog(null, "Wollen Sie zur aktuellen Datenbank wechseln?");
    		if (dlgR == cpConst.DLG_OK)
    		{
    			actualDb = true;
    			lblDb.setText("Aktuelle Datenbank");
    			if (emt != null && emt.isOpen())
    			{
    				emt.close();
    			}
    			populateDateFilter();
    			return;
    		}
    	}
    	
        FileChooser fc = new FileChooser();
        fc.setTitle("Datenbank öffnen");
        // Starts in the configured backupdir, or in c:/ when the property is missing or names a
        // folder that does not exist.
        File dir = new File(mainApp.props.getProperty("backupdir", "c:/"));
        if (!dir.exists())
        {		
        	dir = new File("c:/");
        }
        fc.setInitialDirectory(dir);
        fc.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("ZIP-Files", "*.zip"),
            new FileChooser.ExtensionFilter("Alle Dateien", "*.*"));
        
        File f= fc.showOpenDialog(null);
        
        if (f != null)
        {
        	// The old archive connection is closed before unzipTemp unpacks the new archive.
        	if (emt != null && emt.isOpen())
    		{
    			emt.close();
    		}
        	
        	// unzip File
        	if (mainApp.unzipTemp(f))
        	{
        		// connect
        		Map<String, String> properties = new HashMap<>();
        		// IFEXISTS=TRUE makes H2 open only an existing database at ./Data/Temp/cashpal
        		// rather than create an empty one.
        		properties.put("javax.persistence.jdbc.url", "jdbc:h2:./Data/Temp/cashpal;IFEXISTS=TRUE");
        		try 
        		{
        			// On success the view switches to the archive and the year list is rebuilt
        			// from the archive's oldest Z-Bon.
        			emt = Persistence.createEntityManagerFactory("CashpalAU", properties);
        			lblDb.setText(f.getName());
        			actualDb = false;
        			populateDateFilter();
				} 
        		catch (Exception ex) 
				{
        			// On any failure the dialog falls back to the current database, the same way
        			// it does below when unpacking fails.
        			ex.printStackTrace();
        			mainApp.showMsgDialog(dialogStage, "!!! Datenbank " + f.getName() + " konnte nicht geöffnet werden !!!" , cpConst.DLG_WARN);
        			actualDb = true;
        			lblDb.setText("Aktuelle Datenbank");
        			if (emt != null && emt.isOpen())
            		{
            			emt.close();
            		}
        			populateDateFilter();
				} 
        	}
        	else
        	{
        		mainApp.showMsgDialog(dialogStage, "!!! Datenbank " + f.getName() + " konnte nicht extrahiert werden !!!" , cpConst.DLG_WARN);
    			actualDb = true;
    			lblDb.setText("Aktuelle Datenbank");
    			if (emt != null && emt.isOpen())
        		{
        			emt.close();
        		}
    			populateDateFilter();
        	}
        	
        }
    }

    
    
    @FXML
    void srchBtn(ActionEvent event) 
    {
    	// Returns while populateDateFilter is still filling the choice boxes, whose year selection
    	// may not be set yet.
    	if (!isInitialized) return;
    	
    	zbData.clear();
    	
    	String whereClause = "";
    	// search by Z-Bon number if given
    	if (!tfZbNr.getText().trim().isEmpty())
    	{
    		try 
    		{
    			// A number search ignores year and month. Input that does not parse as an int,
    			// such as 12a or a value beyond the int range, leaves the already cleared table
    			// empty and puts focus back in the field.
    			int i = Integer.parseInt(tfZbNr.getText().trim());
    			whereClause = "where zbonId = " + i;
			} 
    		catch (Exception e) 
    		{
				// only numbers allowed
    			tfZbNr.requestFocus();
    			return;
			}
    		
    	}
    	else
    	{
    		// Clears text that held only whitespace.
    		tfZbNr.setText("");
    		
        	whereClause = "where EXTRACT(YEAR from z.openTs) = " + cbJahr.getSelectionModel().getSelectedItem().toString();       
            if (cbMonat.getSelectionModel().getSelectedIndex() > 0)
            {
            	// Month index i stands for month 13 - i because the list runs from Dezember at
            	// index 1 down to Januar at index 12: index 1 gives 12 and index 12 gives 1, while
            	// index 0, <ALLE>, adds no month condition.
            	whereClause = whereClause + " and EXTRACT(MONTH from z.openTs) = " + Integer.toString(13 - cbMonat.getSelectionModel().getSelectedIndex());
            }
    	}
    	
    	String wc = whereClause;
    	
    	runInBackground(() -> 
        {
        	// Runs on the worker thread; the factory is chosen from actualDb as it is when the
        	// task runs.
        	EntityManager em = mainApp.emf.createEntityManager();
        	if (!actualDb)
        	{
        		em.close();
        		em = emt.createEntityManager();
        	}
        	// Query all ZBon entries in the order of zb-nr descending !!
            TypedQuery<ZBon> query = em.createQuery("select z from ZBon z " + wc + " order by zbonId desc", ZBon.class);
            // Rows arrive sorted by Z-Bon number, highest first; clearing the table's sort order
            // later keeps that order on screen.
            List<ZBon> results = query.getResultList();
            em.close();
            
            Platform.runLater(() -> 
            {
            	// Rows are added on the FX thread. A search started while this one ran has cleared
            	// the list too, so it is cleared again before they are added.
            	zbData.clear();
            	for (ZBon zbon : results)
            	{
            		zbData.add(zbon);
            	}
            	zbTable.getSortOrder().clear();
            	tfZbNr.requestFocus();
            });
        });
    }
    
    
    @FXML
    void srchDel(ActionEvent event) 
    {
    	// Index 0 means the newest year and all months.
    	tfZbNr.setText("");
		cbJahr.getSelectionModel().select(0);
		cbMonat.getSelectionModel().select(0);
    }
    
    
    
    
    
    
    
    @FXML
    void btnVon(ActionEvent event) 
    {
    	// A second press while a start is marked clears the mark instead of setting a new one.
    	if (imgVon.isVisible())
    	{
    		lblVon.setText("<SELECTION>");
    		imgVon.setVisible(false);
    		
    		btnVon.setText("A><B");
    		zbVon = 0;
    		return;
    	}
      
        // With no row selected, nothing is marked.
        if (zbTable.getSelectionModel().isEmpty())
        {
        	return;
        }
        
        zbVon = zbTable.getSelectionModel().getSelectedItem().getZbonId();
    	
    	// The label reads Z, the number, then the opening date as day.month.year.
    	lblVon.setText("Z" + zbTable.getSelectionModel().getSelectedItem().getZbonId() 
    					   + " " + new SimpleDateFormat("dd.MM.yyyy").format(zbTable.getSelectionModel().getSelectedItem().getOpenTs()));

    	btnVon.setText("");
		imgVon.setVisible(true);
    }
    
    
    @FXML
    void btnPersonal(ActionEvent event) 
    {
        // Both bounds start at the selected Z-Bon, so without a marked start the report covers
        // just that one.
        int von = zbTable.getSelectionModel().getSelectedItem().getZbonId();
        int bis = zbTable.getSelectionModel().getSelectedItem().getZbonId();
        
        // The range start comes from zbVon and the end from the current selection; the lower of
        // the two is passed as von, as the export does.
        if (zbVon != 0) von = Math.min(zbVon, bis);
        if (zbVon != 0) bis = Math.max(zbVon, bis);
        
        // The report reads from the same factory the list came from.
        if (actualDb) mainApp.showAbschluss(dialogStage, "Personalabschluss", von, bis, mainApp.emf);
    	else mainApp.showAbschluss(dialogStage, "Personalabschluss", von, bis, emt);
    }
    
    
    @FXML
    void btnAbschluss(ActionEvent event) 
    {
        int von = zbTable.getSelectionModel().getSelectedItem().getZbonId();
        int bis = zbTable.getSelectionModel().getSelectedItem().getZbonId();
        
        // With a start of 12 marked and Z-Bon 9 selected, von becomes 9 and bis 12; marking and
        // selecting the same number gives a one-Z-Bon range.
        if (zbVon != 0) von = Math.min(zbVon, bis);
        if (zbVon != 0) bis = Math.max(zbVon, bis);
        
        if (actualDb) mainApp.showAbschluss(dialogStage, "Tagesabschluss", von, bis, mainApp.emf);
    	else mainApp.showAbschluss(dialogStage, "Tagesabschluss", von, bis, emt);
    }
    
    
    
    @FXML
    void expBtn(ActionEvent event) 
    {
    	// The marked start replaces the lower bound before the swap, giving the same ordered range
    	// as the report actions: start 20 and selection 15 export 15 to 20.
    	int tvon = zbTable.getSelectionModel().getSelectedItem().getZbonId();
        int tbis = zbTable.getSelectionModel().getSelectedItem().getZbonId();
        
        if (zbVon != 0) tvon = zbVon;
        
        if (tvon > tbis)
        {
        	int i = tvon;
        	tvon = tbis;
        	tbis = i;
        }
        final int von = tvon;
        final int bis = tbis;
        
        DirectoryChooser fc = new DirectoryChooser();
        fc.setTitle("Ort für den Export wählen");
        // Starts in the last used exportdir (default f:/), or in c:/ when that folder does not
        // exist.
        File dir = new File(mainApp.props.getProperty("exportdir", "f:/"));
        if (!dir.exists())
        {		
        	dir = new File("c:/");
        }
        fc.setInitialDirectory(dir);
       
        File f= fc.showDialog(null);
        if (f != null)
        {
        	// The chosen folder is stored and written to cashpal.cfg before the export runs, so it
        	// is kept even if the export fails.
        	mainApp.props.setProperty("exportdir", f.getAbsolutePath());
        	mainApp.writeProperties("cashpal.cfg");
        	
        	int res = mainApp.showYesNoDialog(null, "Stornobuchungen ebenfalls exportieren?");
        	// Unless the user answers OK, rows with STO_TS set are left out of the Journal,
        	// Rechnungen, Cashflow and payment-type files; the Abschluss file never gets this
        	// condition.
        	String whereClause = " and STO_TS is null";
        	if (res == cpConst.DLG_OK)
			{
        		whereClause = "";
			}
        	
        	final String wc = whereClause;
        	
        	// write Files as Task
        	 runInBackground(() -> 
             {
        		
        		// Same factory choice as in srchBtn, made when the task runs.
        		EntityManager em = mainApp.emf.createEntityManager();
        		if (!actualDb)
        		{
        			em.close();
        			em = emt.createEntityManager();
        		} 
             	
    			// All CSVWRITE calls run in one transaction, committed only after the last file;
    			// an exception in any call skips the commit and reports failure.
    			em.getTransaction().begin();
    			try 
    			{
    				Query q;
    				// Names are <stationid>_Z<von>_<kind>.csv for one Z-Bon and
    				// <stationid>_Z<von>-Z<bis>_<kind>.csv for a range; with the default station
    				// K10 and the range 5 to 7 this gives K10_Z5-Z7_Abschluss.csv.
    				String fname = f.getAbsolutePath() + "/" + mainApp.props.getProperty("stationid", "K10") + "_Z" + von + "_Abschluss.csv";
    				if (von != bis) 
    				{
    					fname = f.getAbsolutePath() + "/" + mainApp.props.getProperty("stationid", "K10") + "_Z" + von + "-Z" + bis + "_Abschluss.csv";
    				}
    				
					// create Abschluss
    				q = em.createNativeQuery("call CSVWRITE('" 
    		        		+ fname 
    		        		+ "', 'SELECT " + mainApp.dbProps.getProperty("export.format.zbon", "*") 
    		        		+ " FROM ZBon where zbon_id between " + von +" and " + bis + "', 'charset=CP1252 fieldSeparator=; fieldDelimiter=')");
    				// H2's CSVWRITE writes the rows of the embedded SELECT to fname as
    				// semicolon-separated CP1252 text; the column list comes from dbProps
    				// export.format.zbon and defaults to all columns.
    				q.executeUpdate();
    												
					// create Journal
					fname = f.getAbsolutePath() + "/" + mainApp.props.getProperty("stationid", "K10") + "_Z" + von + "_Journal.csv";
					if (von != bis) 
					{
						fname = f.getAbsolutePath() + "/" + mainApp.props.getProperty("stationid", "K10") + "_Z" + von + "-Z" + bis + "_Journal.csv";
					}
					// mode.abschluss 0, the default, uses the export.format.journal column list;
					// any other value uses export.format.journal.sparten.
					if (mainApp.props.getProperty("mode.abschluss", "0").equals("0"))
					{
					    q = em.createNativeQuery("call CSVWRITE('" 
			            		+ fname 
			            		+ "', 'SELECT " + mainApp.dbProps.getProperty("export.format.journal", "*") + " FROM ORDER_ITEM_ARCH where zbon_id between "
			            		+ von + " and " + bis + wc +"', 'charset=CP1252 fieldSeparator=; fieldDelimiter=')");
					}
					else
					{
						q = em.createNativeQuery("call CSVWRITE('" 
			            		+ fname 
			            		+ "', 'SELECT " + mainApp.dbProps.getProperty("export.format.journal.sparten", "*") + " FROM ORDER_ITEM_ARCH where zbon_id between "
			            		+ von + " and " + bis + wc +"', 'charset=CP1252 fieldSeparator=; fieldDelimiter=')");
					}
			           q.executeUpdate();
						
					// create Rechnungen
					fname = f.getAbsolutePath() + "/" + mainApp.props.getProperty("stationid", "K10") + "_Z" + von + "_Rechnungen.csv";
					if (von != bis) 
					{
						fname = f.getAbsolutePath() + "/" + mainApp.props.getProperty("stationid", "K10") + "_Z" + von + "-Z" + bis + "_Rechnungen.csv";
					}
					q = em.createNativeQuery("call CSVWRITE('" 
			            		+ fname 
			            		+ "', 'SELECT " + mainApp.dbProps.getProperty("export.format.rechnung", "*") + " FROM RECHNUNG_ARCH where zbon_id between "
			            		+ von + " and " + bis + wc +"', 'charset=CP1252 fieldSeparator=; fieldDelimiter=')");
					q.executeUpdate();
						
					// create Cashflow
					fname = f.getAbsolutePath() + "/" + mainApp.props.getProperty("stationid", "K10") + "_Z" + von + "_Cashflow.csv";
					if (von != bis) 
					{
						fname = f.getAbsolutePath() + "/" + mainApp.props.getProperty("stationid", "K10") + "_Z" + von + "-Z" + bis + "_Cashflow.csv";
					}
					q = em.createNativeQuery("call CSVWRITE('" 
			            		+ fname 
			            		+ "', 'SELECT " + mainApp.dbProps.getProperty("export.format.cashflow", "*") + " FROM CASHFLOW_ARCH where zbon_id between "
			            		+ von + " and " + bis + wc +"', 'charset=CP1252 fieldSeparator=; fieldDelimiter=')");
					q.executeUpdate();

					// create Zahlart Files
					for(ZahlWeg zw : mainApp.zwData.values())
					{
						// Only payment types whose export flag is set get a file of their own.
						if (zw.getExport())
						{
							fname = f.getAbsolutePath() + "/" + mainApp.props.getProperty("stationid", "K10") + "_Z" + von + "_" + zw.getExportPrefix() + ".csv";
							if (von != bis) 
							{
								// For a range the name also carries the payment type id, as in
								// K10_Z5-Z7_<id>_<prefix>.csv, while a single Z-Bon uses only the
								// prefix.
								fname = f.getAbsolutePath() + "/" + mainApp.props.getProperty("stationid", "K10") + "_Z" + von + "-Z" + bis + "_"+ zw.getId() + "_" + zw.getExportPrefix() + ".csv";
							}
							// The zw_id value is wrapped in doubled quotes because the whole
							// SELECT sits inside a quoted SQL string passed to CSVWRITE.
							q = em.createNativeQuery("call CSVWRITE('" 
				            		+ fname 
				            		+ "', 'SELECT " + mainApp.dbProps.getProperty("export.format.cashflow", "*") + " FROM CASHFLOW_ARCH where zbon_id between "
				            		+ von + " and " + bis + wc + " and zw_id = ''" + zw.getId() + "'' ' , 'charset=CP1252 fieldSeparator=; fieldDelimiter=')");
							q.executeUpdate();
						}
					}
    				
    				em.getTransaction().commit();
    				
    				Platform.runLater(() -> 
    	            {
    	            	mainApp.cursorDefault();
    	            	mainApp.showMsgDialog(dialogStage, "Alle Daten erfolgreich exportiert.", cpConst.DLG_WARN);
    	            });
    			}
    			catch (Exception ex) 
    			{
    				// Every exception is caught here, so the task itself succeeds and
    				// runInBackground's handler re-enables the dialog.
    				Platform.runLater(() -> 
    	            {
    	            	mainApp.cursorDefault();
    	            	mainApp.showMsgDialog(dialogStage, "!!! Export fehlgeschlagen !!!", cpConst.DLG_WARN);
    	            });
				}
    			// Reached on both paths because the catch does not rethrow.
    			em.close();
             });
        	
        }
    }
    

    
    
    
    //----------------------------------------------------------------------//
	//---------------------------->HELPER<--------------------------------- //	
	//----------------------------------------------------------------------//
	@Override
    public void setDialogStage(Stage dialogStage) 
	{
		this.dialogStage = dialogStage;
	}
	
	
    @Override
    public int getDlgResult() {
        return dlgResult;
    }
    
    
    
    private void runInBackground(Runnable runnable) 
    {
    	// Disables the whole dialog and shows a wait cursor until the task finishes, also when it
    	// ends in an exception.
    	dialogStage.getScene().getRoot().setDisable(true);
    	dialogStage.getScene().setCursor(Cursor.WAIT);
    	// The raw Task returns null; only its completion matters to the handlers.
    	Task task = new Task() 
    	{
    		@Override protected Object call() throws Exception {
    			runnable.run();
    			return null;
    		}
    	};
    	task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
    		@Override
    		public void handle(WorkerStateEvent event) 
    		{
    			dialogStage.getScene().getRoot().setDisable(false);
    			dialogStage.getScene().setCursor(Cursor.DEFAULT);
    		}
    	}); 
    	// The exception itself is never shown, so a search whose query fails just leaves the table
    	// empty.
    	task.setOnFailed(task.getOnSucceeded());
    	// Each call starts a new thread; the disabled root keeps the dialog's own controls from
    	// starting another run until this one finishes.
    	new Thread(task).start();
    }
    
    
    private void populateDateFilter()
    {
    	isInitialized = false;
    	
    	// Months follow <ALLE> from newest to oldest, which gives the 13 - i mapping that srchBtn
    	// and the preselection below rely on.
    	cbMonat.getItems().clear();
    	cbMonat.getItems().add("<ALLE>");
    	cbMonat.getItems().add("Dezember");
    	cbMonat.getItems().add("November");
    	cbMonat.getItems().add("Oktober");
    	cbMonat.getItems().add("September");
    	cbMonat.getItems().add("August");
    	cbMonat.getItems().add("Juli");
    	cbMonat.getItems().add("Juni");
    	cbMonat.getItems().add("Mai");
    	cbMonat.getItems().add("April");
    	cbMonat.getItems().add("März");
    	cbMonat.getItems().add("Februar");
    	cbMonat.getItems().add("Januar");
 
    	srchDel(null);
    	zbData.clear();
    	  	
    	EntityManager em = mainApp.emf.createEntityManager();
    	if (!actualDb)
    	{
    		em.close();
    		em = emt.createEntityManager();
    	}
    	
    	// Oldest opening time in the chosen database, or null when it holds no ZBon rows.
    	Timestamp ts = (Timestamp)em.createQuery("select min (openTs) from ZBon").getSingleResult();
    	em.close();
    	
    	Calendar cal = Calendar.getInstance();
    	// With no rows, from stays 9999 and the year list below holds only the current year.
    	int from = 9999;
    	if (ts != null)
    	{
    		cal.setTime(ts);
    		from = cal.get(Calendar.YEAR);
    	}
    	
    	cal.setTime(new Date());
    	int to = cal.get(Calendar.YEAR);
    	month = cal.get(Calendar.MONTH);
    	// Preselects the current month: Calendar.MONTH 0 (January) gives index 12, Januar, and 11
    	// gives index 1, Dezember.
    	cbMonat.getSelectionModel().select(12 - month);

    	cbJahr.getItems().clear();
    	cbJahr.getItems().add(to);
    	// Years run from the current one down to the oldest, newest at index 0; with the oldest
    	// Z-Bon two years back the list has three entries.
    	while (to > from)
    	{
    		--to;
    		cbJahr.getItems().add(to);
    	}
    	
    	// This selection fires the listener, which still returns early because isInitialized turns
    	// true only at the end; no search runs here, so the table stays empty until a filter
    	// changes or the user searches.
    	cbJahr.getSelectionModel().select(0);
    	
    	zbTable.getSortOrder().clear();
    	btnVon.setText("A><B");
		lblVon.setText("<SELECTION>");
		imgVon.setVisible(false);
		zbVon = 0;
    	
    	isInitialized = true;
    }

}
