/*
 * Provides a system settings pane for a station. initialize fills the choice boxes with fixed
 * entries and the installed printers, and setMainApp must be called afterwards to bind the Main
 * instance, load the stored properties into the controls and set edit rights. After that, every
 * handler works through that Main instance. handleExitBtn checks the input and writes the
 * properties back to cashpal.cfg. The other handlers back up, restore or reset the database,
 * export and import CSV data, and run ad-hoc SQL or scripts through mainApp.emf. The pane is
 * closed by re-enabling Main's timers and removing the node passed in through setParent from
 * mainApp.rootLayout.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.services.cpConst;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.print.Printer;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.persistence.EntityManager;
import javax.persistence.Persistence;
import javax.persistence.Query;

public class SettingsSysController implements Initializable{
    
    private Main mainApp;
    /**
     * Only doDbReset keeps its EntityManager in this field; every other handler uses a local one.
     */
    private EntityManager em;
    /**
     * Set by handleExitBtn when the station ID, runlevel or server IP changes; it decides whether
     * the restart question is asked.
     */
    private Boolean restart;
    /**
     * This node is removed from mainApp.rootLayout to close the pane, so setParent must be called
     * before either closing handler runs.
     */
    private Parent parent;
    
    @FXML
    private AnchorPane content;
    @FXML
    private Label lblMessage;
    @FXML
    private Label lblDbAction;
    @FXML
    private TextField tfStationID;
    @FXML
    private TextField tfFsPfad;
    @FXML
    private TextField tfSdCode;    
    @FXML
    private TextField tfExitCode;    
    @FXML
    private ChoiceBox<String> cbRunlevel;
    @FXML
    private ChoiceBox<String> cbDrawer;
    @FXML
    private ChoiceBox<String> cbDisplay;
    @FXML
    private ChoiceBox<String> cbTimeTrack;
    @FXML
    private TextField tfServerIP;
    @FXML
    private Label lblMyIP;
    @FXML
    private Button btnSql;
    @FXML
    private Button btnScript;
    
    /**
     * Holds the last statement entered in doSql, which is offered again as the default text on the
     * next call for as long as this controller exists.
     */
    private String sql = "";
    
    public SettingsSysController() {
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // initialize runs before setMainApp, so only fixed entries and printers can be added here;
        // display names from mainApp.myDisplay are appended later in setMainApp.
        cbRunlevel.getItems().add("Standalone");
        cbDrawer.getItems().add("AUS");
        cbDisplay.getItems().add("AUS");
        cbTimeTrack.getItems().add("AUS");
        cbTimeTrack.getItems().add("EIN");
        // Each installed printer name is added after the fixed AUS entry, so a stored cashdrawer
        // value selects a printer by its name.
        Iterator it = Printer.getAllPrinters().iterator();
        while (it.hasNext()) {
            Printer prt = (Printer) it.next();
            cbDrawer.getItems().add(prt.getName());
        }
    }
    
    /**
     * Must be called after FXML loading, because every control value that depends on mainApp or
     * its properties is set here rather than in initialize.
     */
    public void setMainApp(Main mainApp) {
        this.mainApp = mainApp;
        if (mainApp.isDemo) { // nur lesen
            content.setDisable(true);
        } else {
            content.setDisable(false);
        }        
        // Only the user with id 1 sees the SQL and script buttons and their label; every other
        // user has them hidden.
        if (mainApp.currentUser.getId() == 1) {
            btnSql.setVisible(true);
            btnScript.setVisible(true);
            lblDbAction.setVisible(true);
        } else {
            btnSql.setVisible(false);
            btnScript.setVisible(false);
            lblDbAction.setVisible(false);            
        }
        // Each getProperty call supplies a fixed default, so a missing key still fills its
        // control.
        tfStationID.setText(mainApp.props.getProperty("stationid", "K10"));
        cbRunlevel.getSelectionModel().select(mainApp.runlevel);
        try {
            lblMyIP.setText(InetAddress.getLocalHost().getHostAddress());
        } catch (Exception ex) {
            lblMyIP.setText("0.0.0.0");
        }
        tfSdCode.setText(mainApp.props.getProperty("shutdown", "999"));
        tfExitCode.setText(mainApp.props.getProperty("exitcode", "987"));
        tfServerIP.setText(mainApp.props.getProperty("serverip", "192.168.1.10"));
        cbDrawer.getSelectionModel().select(mainApp.props.getProperty("cashdrawer", "AUS"));
        cbDisplay.getSelectionModel().select(mainApp.props.getProperty("custdisplay", "AUS"));
        cbTimeTrack.getSelectionModel().select(mainApp.props.getProperty("timetrack", "AUS"));
        // If the stored timetrack value matches neither AUS nor EIN, no index is selected, and AUS
        // is chosen so that saving later has a value.
        if (cbTimeTrack.getSelectionModel().isEmpty()) cbTimeTrack.getSelectionModel().select("AUS");
        List<String> pl = mainApp.myDisplay.list();
        for (String s : pl) cbDisplay.getItems().add(s);
        tfFsPfad.setText(mainApp.props.getProperty("failsafe_path", "F:/"));
        // Puts the vkType property with the value numeric on the two code fields only; the station
        // ID and path fields don't get it.
        tfSdCode.getProperties().put("vkType", "numeric"); 
        tfExitCode.getProperties().put("vkType", "numeric"); 
        mainApp.cursorDefault();
    }    
    
    @FXML
    private void handleExitBtn(ActionEvent event) {
        // The checks and the saving are deferred with Platform.runLater, so restart is reset here
        // first. A failed check returns before any property is written and leaves the pane open.
        restart = false;
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (tfStationID.getText().trim().equals("")) {
                    mainApp.showMsgDialog(null, "Die Station-ID darf nicht leer sein.", cpConst.DLG_INFO);
                    tfStationID.requestFocus();
                    return;
                }
                // The server IP is required only when the selected runlevel is Client.
                if (tfServerIP.getText().trim().equals("") && cbRunlevel.getSelectionModel().getSelectedItem().equals("Client")) {
                    mainApp.showMsgDialog(null, "Die Server-IP-Adresse darf nicht leer sein.", cpConst.DLG_INFO);
                    tfServerIP.requestFocus();
                    return;
                }               
                if (tfExitCode.getText().trim().equals("")) {
                    mainApp.showMsgDialog(null, "Der Exit-Code darf nicht leer sein.", cpConst.DLG_INFO);
                    tfExitCode.requestFocus();
                    return;
                }    
                if (tfSdCode.getText().trim().equals("")) {
                    mainApp.showMsgDialog(null, "Der Exit-Code darf nicht leer sein.", cpConst.DLG_INFO);
                    tfSdCode.requestFocus();
                    return;
                }                 
                // restart is raised by comparing old and new values of stationid, runlevel and
                // serverip. For example, changing stationid from K10 to K11 sets it, while
                // changing only exitcode does not.
                String oldVal = "";
                mainApp.cursorWait();
                oldVal = mainApp.props.getProperty("stationid", "");
                mainApp.props.setProperty("stationid", tfStationID.getText().trim());
                if (!oldVal.equals(mainApp.props.getProperty("stationid", ""))) {
                    restart = true;
                } 
                oldVal = mainApp.runlevel;
                // runlevel is stored encrypted through mainApp.encryptor, so the old value is
                // taken from mainApp.runlevel, the plain value held in memory, rather than from
                // the property.
                mainApp.props.setProperty("runlevel", mainApp.encryptor.encrypt(cbRunlevel.getSelectionModel().getSelectedItem()));
                if (!oldVal.equals(cbRunlevel.getSelectionModel().getSelectedItem())) {
                    restart = true;
                }
                // Both reads use the same default, so a missing old entry compares equal to a
                // field still showing that default.
                oldVal = mainApp.props.getProperty("serverip", "192.168.1.10"); 
                mainApp.props.setProperty("serverip", tfServerIP.getText().trim());
                if (!oldVal.equals(mainApp.props.getProperty("serverip", "192.168.1.10"))) {
                    restart = true;
                }
                mainApp.props.setProperty("exitcode", tfExitCode.getText().trim());
                mainApp.props.setProperty("shutdown", tfSdCode.getText().trim());
                mainApp.props.setProperty("cashdrawer", cbDrawer.getSelectionModel().getSelectedItem());
                mainApp.props.setProperty("custdisplay", cbDisplay.getSelectionModel().getSelectedItem());
                mainApp.props.setProperty("timetrack", cbTimeTrack.getSelectionModel().getSelectedItem());
                // doTimeTrack follows the choice at once and doesn't wait for a restart.
                if (cbTimeTrack.getSelectionModel().getSelectedItem().equals("EIN")) {
                    mainApp.doTimeTrack.set(true);
                } else {
                    mainApp.doTimeTrack.set(false);                     
                }
                mainApp.props.setProperty("failsafe_path", tfFsPfad.getText().trim());
                // The file is written before the drawer and display reloads and before the restart
                // prompt, so a restart already finds the new values in cashpal.cfg.
                mainApp.writeProperties("cashpal.cfg");
                mainApp.loadDrawer();
                mainApp.loadDisp();
                if (restart) {
                    // Declining keeps the saved changes but leaves them inactive until the next
                    // start.
                    int res = mainApp.showYesNoDialog(null, "Die Änderungen sind erst beim nächsten Programmstart wirksam.\nKasse neu starten?");
                    if (res == cpConst.DLG_OK) { // Neustart
                        // Hands the argument string "/r /t 00" to mainApp.shutDown when the user
                        // agrees to restart.
                        mainApp.shutDown("/r /t 00");
                    }
                }
                mainApp.cursorDefault();
                mainApp.enableTimers();                
                // The pane is removed only on this successful path; a failed check above leaves it
                // open for correction.
                mainApp.rootLayout.getChildren().remove(parent);
            }
        });
    }
    
    @FXML
    private void doBackupDb(ActionEvent event) {
        // Asks for a target zip file and lets the database write its own backup there.
        FileChooser fc = new FileChooser();
        fc.setTitle("Datenbank Backup");
        // The last used folder is remembered under backupdir, and a folder that no longer exists
        // falls back to c:/.
        File dir = new File(mainApp.props.getProperty("backupdir", "c:/"));
        if (!dir.exists()) dir = new File("c:/");
        fc.setInitialDirectory(dir);
        // The timestamp pattern uses dashes and an underscore instead of colons, so the proposed
        // name is a valid Windows file name and sorts by time.
        fc.setInitialFileName("CashpalDB_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".zip");
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("ZIP-Files", "*.zip"),
                new FileChooser.ExtensionFilter("Alle Dateien", "*.*")
        );
        final File f = fc.showSaveDialog(null);
        if (f != null) {
            // backupdir is saved before the backup runs, so the folder is remembered even if the
            // backup fails.
            mainApp.props.setProperty("backupdir", f.getParentFile().getAbsolutePath());
            mainApp.writeProperties("cashpal.cfg");
            mainApp.cursorWait();
            // The backup runs in a later runLater call on the FX thread, after the wait cursor has
            // been set.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {        
                    EntityManager em = mainApp.emf.createEntityManager();
                    Query q;
                    try {
                        em.getTransaction().begin();
                        // Hochkommas im Pfad fuer das SQL-Literal verdoppeln
                        q = em.createNativeQuery("BACKUP to '" + f.getAbsolutePath().replace("'", "''") + "'");
                        q.executeUpdate();
                        em.getTransaction().commit();
                        em.close();  
                        mainApp.cursorDefault();
                        mainApp.showMsgDialog(null, "Der Backup wurde erfolgreich erstellt.", cpConst.DLG_WARN);                     
                    } catch (Exception ex) {
                        // Rollback and close are each guarded, because the exception may come
                        // before begin or after the commit and close.
                        if (em.getTransaction().isActive()) em.getTransaction().rollback();
                        if (em.isOpen()) em.close(); 
                        mainApp.cursorDefault();
                        mainApp.showMsgDialog(null, "Der Backup ist fehlgeschlagen.", cpConst.DLG_WARN);                        
                    }
                }
            });            
        } 
    }
    
    @FXML
    private void doRestoreDb(ActionEvent event) {
        // Entries from the chosen zip are written into this folder, relative to the working
        // directory.
        String OUTPUT_FOLDER = "Data/DB";
        FileChooser fc = new FileChooser();
        fc.setTitle("Datenbank Restore");
        File dir = new File(mainApp.props.getProperty("backupdir", "c:/"));
        if (!dir.exists()) dir = new File("c:/");
        fc.setInitialDirectory(dir);
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("ZIP-Files", "*.zip"),
                new FileChooser.ExtensionFilter("Alle Dateien", "*.*")
        );
        File f = fc.showOpenDialog(null);
        if (f != null) {
            int dlgResult = mainApp.showYesNoDialog(null, "WARNUNG!\nDie aktuelle Datenbank wird überschrieben! Fortfahren?");
            // Any dialog result other than DLG_CANCEL continues with the restore.
            if (dlgResult == cpConst.DLG_CANCEL) return;
            // backupdir is saved before any database work, so it is remembered even if the restore
            // fails.
            mainApp.props.setProperty("backupdir", f.getParentFile().getAbsolutePath());
            mainApp.writeProperties("cashpal.cfg");            
            byte[] buffer = new byte[1024];
            try{
                // The factory is closed first so the database files are not in use while they are
                // overwritten. If the lock file still exists afterwards, the program exits instead
                // of overwriting the files.
                mainApp.emf.close();
                File lck = new File("Data/DB/cashpal.lock.db");
                if (lck.exists()) {
                    mainApp.showMsgDialog(null, "Die Datenbank ist gesperrt. Bitte starten Sie die Station neu und versuchen es nochmals.", cpConst.DLG_WARN);
                    Platform.exit();
                    return;
                }
                File folder = new File(OUTPUT_FOLDER);
                if (folder.exists()) {
                    ZipInputStream zis = new ZipInputStream(new FileInputStream(f));
                    ZipEntry ze = zis.getNextEntry();
                    while(ze != null) {
                        String fileName = ze.getName();
                        // Each entry name is resolved under the output folder; for example, entry
                        // a.db becomes Data/DB/a.db. The separator appended in the check below
                        // keeps a sibling folder such as Data/DB2 from passing as inside.
                        File newFile = new File(OUTPUT_FOLDER + File.separator + fileName);
                        // Eintraege ausserhalb des Zielordners ueberspringen
                        if (!newFile.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                            ze = zis.getNextEntry();
                            continue;
                        }
                        System.out.println("file unzip : "+ newFile.getAbsoluteFile());
                        // Creates parent folders first, so entries in subfolders can be written.
                        new File(newFile.getParent()).mkdirs();
                        try (FileOutputStream fos = new FileOutputStream(newFile)) {
                            int len;
                            // Copies the current entry in 1024-byte chunks until read returns -1
                            // at its end; the same buffer is reused for every entry.
                            while ((len = zis.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                            }
                        }
                        ze = zis.getNextEntry();
                    }
                    zis.closeEntry();
                    zis.close();
                    // The new factory takes its JDBC URL from mainApp.dbUrl, which overrides the
                    // URL set in the CashpalPU persistence unit.
                    Map<String, String> properties = new HashMap<>();
                    properties.put("javax.persistence.jdbc.url", mainApp.dbUrl);
                    mainApp.emf = Persistence.createEntityManagerFactory("CashpalPU", properties);
                    // Cached data is reloaded from the restored database before the views are
                    // switched.
                    mainApp.loadDbData();
                    mainApp.showMsgDialog(null, "Der Restore wurde erfolgreich geladen.", cpConst.DLG_WARN);
                    // handleCancelBtn is reused to close this pane; it ignores its event argument,
                    // so null is passed.
                    this.handleCancelBtn(null);
                    mainApp.hideSettingsMenu();
                    mainApp.hideMainBookingView();
                    // The station returns to the logon view after the settings menu and the
                    // booking view are hidden.
                    mainApp.showLogonView();
                } else {
                    System.out.println("Outputfolder " + OUTPUT_FOLDER + " does not exist!");
                }                
            } catch(IOException ex){
                // The factory closed above is opened again, so the station keeps its database.
                mainApp.emf = Persistence.createEntityManagerFactory("CashpalPU", Map.of("javax.persistence.jdbc.url", mainApp.dbUrl));
                mainApp.showMsgDialog(null, "Der Restore ist fehlgeschlagen.", cpConst.DLG_WARN);
            } 
        }
    }
    
    @FXML
    private void doDbReset(ActionEvent event) {
        // Refuses to run while OrderItem rows exist. After confirmation it empties Order_Item,
        // CashFlow, Rechnung, their _Arch tables and ZBon, then restarts four id columns at 1.
        Number n;
        Query q;
        em = mainApp.emf.createEntityManager();
        // JPQL count on the OrderItem entity; any count above zero means open bookings, and the
        // reset stops before asking anything.
        n = (Number) em.createQuery("select count(*) from OrderItem").getSingleResult();
        if (n.intValue() > 0) {
            em.close();   
            mainApp.showMsgDialog(null, "Buchungen vorhanden. Bitte führen Sie zuerst den Tagesabschluss durch!", cpConst.DLG_WARN);               
            return;
        }
        int dlgResult = mainApp.showYesNoDialog(null, "WARNUNG!\nArchivdaten werden gelöscht und Zähler zurückgesetzt. Fortfahren?");
        if (dlgResult == cpConst.DLG_CANCEL) return;
        try {
            // All deletes and column restarts share one transaction, which is committed once at
            // the end or rolled back on the first exception.
            em.getTransaction().begin();
            q = em.createNativeQuery("delete from Order_Item");
            q.executeUpdate();
            q = em.createNativeQuery("delete from Order_Item_Arch");
            q.executeUpdate();
            q = em.createNativeQuery("delete from CashFlow");
            q.executeUpdate();
            q = em.createNativeQuery("delete from CashFlow_Arch");
            q.executeUpdate();
            q = em.createNativeQuery("delete from Rechnung");
            q.executeUpdate();
            q = em.createNativeQuery("delete from Rechnung_Arch");
            q.executeUpdate();
            q = em.createNativeQuery("delete from ZBon");
            q.executeUpdate();
            // Restarting the columns makes the next new row in each table start again at 1; for
            // example, the next Rechnung gets rg_Nr 1.
            q = em.createNativeQuery("Alter Table Order_Item alter column uid restart with 1"); 
            q.executeUpdate();
            q = em.createNativeQuery("Alter Table CashFlow alter column uid restart with 1"); 
            q.executeUpdate();
            q = em.createNativeQuery("Alter Table Rechnung alter column rg_Nr restart with 1"); 
            q.executeUpdate();
            q = em.createNativeQuery("Alter Table ZBon alter column zbon_Id restart with 1"); 
            q.executeUpdate();
            em.getTransaction().commit();
            mainApp.showMsgDialog(null, "Die Datenbank wurde erfolgreich bereinigt.", cpConst.DLG_WARN);  
        } catch (Exception ex) {
            ex.printStackTrace();
            em.getTransaction().rollback();
            mainApp.showMsgDialog(null, "Datenbank-Reset ist fehlgeschlagen.", cpConst.DLG_WARN);
        }
        em.close();        
    }    
        
    @FXML
    private void handleCancelBtn(ActionEvent event) {
        // Closes the pane without saving anything and resumes the timers.
        mainApp.enableTimers();
        mainApp.rootLayout.getChildren().remove(parent);
    }    
    
    public void setParent(Parent parent) {
        this.parent = parent;
    }
    
    @FXML
    private void setFsPfad() {
        // Only fills the text field; the path is stored under failsafe_path when handleExitBtn
        // saves.
        DirectoryChooser fc = new DirectoryChooser();
        fc.setTitle("Failsafe Pfad");
        File dir = new File(mainApp.props.getProperty("failsafe_path", "f:/"));
        // A missing folder falls back to c:/, the same fallback the other choosers use.
        if (!dir.exists()) dir = new File("c:/");
        fc.setInitialDirectory(dir);
        File f = fc.showDialog(null);
        if (f != null) {
            tfFsPfad.setText(f.getAbsolutePath());
        }
    }
    
    @FXML
    private void expSparten(ActionEvent event) {
        // The Sparten and Zahlwege exports and imports all share the importdir folder setting. The
        // file work is done by mainApp, which reports success as a Boolean that picks the message
        // shown.
        FileChooser fc = new FileChooser();
        fc.setTitle("Sparten exportieren");
        File dir = new File(mainApp.props.getProperty("importdir", "c:/"));
        if (!dir.exists()) dir = new File("c:/");
        fc.setInitialDirectory(dir);
        fc.setInitialFileName("Sparten.csv");
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("CSV-Files", "*.csv"),
                new FileChooser.ExtensionFilter("Alle Dateien", "*.*")
        );
        File f = fc.showSaveDialog(null);
        if (f != null) {
            // importdir is saved before the export, so the folder is remembered even if the export
            // fails.
            mainApp.props.setProperty("importdir", f.getParentFile().getAbsolutePath());
            mainApp.writeProperties("cashpal.cfg");
            Boolean res = mainApp.writeSpartenData(f.getAbsolutePath());
            if (!res) {
                mainApp.showMsgDialog(null, "Der Export ist fehlgeschlagen.", cpConst.DLG_WARN);   
            } else {
                mainApp.showMsgDialog(null, "Datei erfolgreich exportiert.", cpConst.DLG_WARN);   
            }
        }
    }
    
    @FXML
    private void impSparten(ActionEvent event) {
        // Unlike the export, no file name is proposed; the import reads whichever file is chosen.
        FileChooser fc = new FileChooser();
        fc.setTitle("Sparten importieren");
        File dir = new File(mainApp.props.getProperty("importdir", "c:/"));
        if (!dir.exists()) dir = new File("c:/");
        fc.setInitialDirectory(dir);
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("CSV-Files", "*.csv"),
                new FileChooser.ExtensionFilter("Alle Dateien", "*.*")
        );
        File f = fc.showOpenDialog(null);
        if (f != null) {
            mainApp.props.setProperty("importdir", f.getParentFile().getAbsolutePath());
            mainApp.writeProperties("cashpal.cfg");
            // The import result decides only which message is shown; this handler doesn't reload
            // any view.
            Boolean res = mainApp.readSpartenData(f.getAbsolutePath());
            if (!res) {
                mainApp.showMsgDialog(null, "Der Import ist fehlgeschlagen.", cpConst.DLG_WARN);   
            } else {
                mainApp.showMsgDialog(null, "Datei erfolgreich importiert.", cpConst.DLG_WARN);   
            }
        }
        
    }
    
    @FXML
    private void expZw(ActionEvent event) {
        // Works like expSparten but writes the Zahlwege data, proposing Zahlwege.csv.
        FileChooser fc = new FileChooser();
        fc.setTitle("Zahlwege exportieren");
        File dir = new File(mainApp.props.getProperty("importdir", "c:/"));
        if (!dir.exists()) dir = new File("c:/");
        fc.setInitialDirectory(dir);
        fc.setInitialFileName("Zahlwege.csv");
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("CSV-Files", "*.csv"),
                new FileChooser.ExtensionFilter("Alle Dateien", "*.*")
        );
        File f = fc.showSaveDialog(null);
        if (f != null) {
            mainApp.props.setProperty("importdir", f.getParentFile().getAbsolutePath());
            mainApp.writeProperties("cashpal.cfg");
            Boolean res = mainApp.writeZwData(f.getAbsolutePath());
            if (!res) {
                mainApp.showMsgDialog(null, "Der Export ist fehlgeschlagen.", cpConst.DLG_WARN);   
            } else {
                mainApp.showMsgDialog(null, "Datei erfolgreich exportiert.", cpConst.DLG_WARN);   
            }
        }
    }
    
    @FXML
    private void impZw(ActionEvent event) {
        // Works like impSparten but reads the file through mainApp.readZwData.
        FileChooser fc = new FileChooser();
        fc.setTitle("Zahlwege importieren");
        File dir = new File(mainApp.props.getProperty("importdir", "c:/"));
        if (!dir.exists()) dir = new File("c:/");
        fc.setInitialDirectory(dir);
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("CSV-Files", "*.csv"),
                new FileChooser.ExtensionFilter("Alle Dateien", "*.*")
        );
        File f = fc.showOpenDialog(null);
        if (f != null) {
            mainApp.props.setProperty("importdir", f.getParentFile().getAbsolutePath());
            mainApp.writeProperties("cashpal.cfg");
            Boolean res = mainApp.readZwData(f.getAbsolutePath());
            if (!res) {
                mainApp.showMsgDialog(null, "Der Import ist fehlgeschlagen.", cpConst.DLG_WARN);   
            } else {
                mainApp.showMsgDialog(null, "Datei erfolgreich importiert.", cpConst.DLG_WARN);   
            }
        }
        
    }
    
    @FXML
    private void doSql(ActionEvent event) {
        Query q;
        // Cancelling the input dialog returns null and changes nothing. Any other text is kept in
        // sql even if it fails, so it can be corrected on the next call.
        String sql2 = mainApp.showTextinputDialog(null, "SQL-Befehl eingeben", sql);
        if (sql2 == null) return;
        sql = sql2;
        EntityManager em = mainApp.emf.createEntityManager();
        try {
            em.getTransaction().begin();
            // The text runs through executeUpdate in its own transaction, so it must be a
            // statement that changes data or schema rather than a query that returns rows.
            q = em.createNativeQuery(sql);
            q.executeUpdate();
            em.getTransaction().commit();
            em.close();
            mainApp.showMsgDialog(null, "SQL erfolgreich abgesetzt!", cpConst.DLG_WARN);
        } catch (Exception ex) {
            if (em.getTransaction().isActive()) em.getTransaction().rollback();
            if (em.isOpen()) em.close(); 
            // The exception message is shown to the user so the statement can be corrected.
            mainApp.showMsgDialog(null, "Fehler: " + ex.getMessage(), cpConst.DLG_WARN);
        }        
    }
    
    @FXML
    private void doScript(ActionEvent event) {
        // Each non-blank line of the chosen file is run as one statement, so a statement must fit
        // on a single line.
        Query q;
        FileChooser fc = new FileChooser();
        fc.setTitle("SQL-Script ausführen");
        File dir = new File(mainApp.props.getProperty("importdir", "c:/"));
        if (!dir.exists()) dir = new File("c:/");
        fc.setInitialDirectory(dir);
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("SQL-Files", "*.sql"),
                new FileChooser.ExtensionFilter("Alle Dateien", "*.*")
        );
        File f = fc.showOpenDialog(null);
        if (f != null) {
            mainApp.props.setProperty("importdir", f.getParentFile().getAbsolutePath());
            mainApp.writeProperties("cashpal.cfg"); 
            EntityManager em = mainApp.emf.createEntityManager();
            try {
                BufferedReader br = new BufferedReader(new FileReader(f.getAbsolutePath()));
                String line = br.readLine();
                // Every line runs in one transaction, so a failure on any line rolls back all
                // lines before it. For example, if the third of three statements fails, none of
                // them stays in effect.
                em.getTransaction().begin();
                while (line != null) {
                    // Blank or whitespace-only lines are skipped, and every other line is trimmed
                    // before it runs.
                    if (!line.trim().isEmpty()) {
                        q = em.createNativeQuery(line.trim());
                        q.executeUpdate();
                    }
                    line = br.readLine();
                }
                em.getTransaction().commit();
                em.close();
                br.close();
                mainApp.showMsgDialog(null, "Script erfolgreich ausgeführt.", cpConst.DLG_WARN);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Rollback and close are guarded, because reading the file can fail before the
                // transaction begins.
                if (em.getTransaction().isActive()) em.getTransaction().rollback();
                if (em.isOpen()) em.close(); 
                mainApp.showMsgDialog(null, "Fehler: " + ex.getMessage(), cpConst.DLG_WARN);
            }
        }        
    }    
   
}
