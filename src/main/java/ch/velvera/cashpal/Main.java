/*
 * Boots a JavaFX point-of-sale application and then serves as the hub its controllers call back
 * into. init runs on the launcher thread while a splash screen shows. It creates the data folders,
 * loads cashpal.cfg into props, derives the mode flags, opens the JPA factory, seeds an empty
 * database, fills the caches and decides demo mode from the licence file, reporting progress to
 * the preloader. start builds the full-screen stage, the keyboard, the dialog host and the
 * devices, then shows the logon view. Afterwards dialogs load lazily into dlgController,
 * main-window views stack in rootLayout, and writes go through short-lived EntityManagers from
 * emf. The public HashMap caches and flags are shared by all callers, and the button reloads only
 * reach the booking view once bookingReady is set.
 */
package ch.velvera.cashpal;

import ch.velvera.cashpal.model.Artikel;
import ch.velvera.cashpal.model.CashFlow;
import ch.velvera.cashpal.model.Customer;
import ch.velvera.cashpal.model.ICashFlow;
import ch.velvera.cashpal.model.OrderItem;
import ch.velvera.cashpal.model.Rechnung;
import ch.velvera.cashpal.model.Room;
import ch.velvera.cashpal.model.Sparte;
import ch.velvera.cashpal.model.Tisch;
import ch.velvera.cashpal.model.User;
import ch.velvera.cashpal.model.WarenGruppe;
import ch.velvera.cashpal.model.ZahlWeg;
import ch.velvera.cashpal.services.DbProps;
import ch.velvera.cashpal.services.DisplayAdapter;
import ch.velvera.cashpal.services.IPrintEngine;
import ch.velvera.cashpal.services.PicProps;
import ch.velvera.cashpal.services.PrintEngineESCP;
import ch.velvera.cashpal.services.PrintEngineRAW;
import ch.velvera.cashpal.services.cpConst;
import ch.velvera.cashpal.view.AbschlussController;
import ch.velvera.cashpal.view.ArtButton;
import ch.velvera.cashpal.view.BookingController;
import ch.velvera.cashpal.view.ColorSelectController;
import ch.velvera.cashpal.view.DialogController;
import ch.velvera.cashpal.view.EditArt;
import ch.velvera.cashpal.view.EditKunde;
import ch.velvera.cashpal.view.EditUser;
import ch.velvera.cashpal.view.EditWg;
import ch.velvera.cashpal.view.Idialog;
import ch.velvera.cashpal.view.LogonController;
import ch.velvera.cashpal.view.PayOrder;
import ch.velvera.cashpal.view.ScLicDialog;
import ch.velvera.cashpal.view.ScMsgDialog;
import ch.velvera.cashpal.view.ScTextInput;
import ch.velvera.cashpal.view.ScTextInputSL;
import ch.velvera.cashpal.view.ScYesNoDialog;
import ch.velvera.cashpal.view.SelectKunde;
import ch.velvera.cashpal.view.SettingsMenuController;
import ch.velvera.cashpal.view.AbschlussMenuController;
import ch.velvera.cashpal.view.SortBtnController;
import ch.velvera.cashpal.view.TimePrint;
import ch.velvera.cashpal.view.TischAnsichtController;
import ch.velvera.cashpal.view.WgButton;
import ch.velvera.cashpal.vk.KeyBoardPopup;

import com.verhas.licensor.HardwareBinder;
import com.verhas.licensor.License;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.application.Preloader.ProgressNotification;
import javafx.application.Preloader.StateChangeNotification;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jasypt.util.text.BasicTextEncryptor;

/**
 * Starts the point of sale: reads cashpal.cfg, opens (and seeds) the database, loads the caches
 * and devices, checks the licence and shows the logon screen. It also opens every view and dialog
 * that the controllers ask for and holds the data they share.
 */
public class Main extends Application {

	/**
	 * Shared log4j logger; every error path in this class logs at info level and returns a failure
	 * value instead of rethrowing.
	 */
	public static Logger logger = Logger.getLogger("cashpal");
	/**
	 * Static so it can be read without the instance; init sets it from the machine id, or to "n/a"
	 * when reading that id throws.
	 */
	public static String mySerial = "";
	/**
	 * Key under which start preloads the PayOrder scene; showPayDialog and payOrder fetch that
	 * controller directly by this key.
	 */
	public static final String PayDialogID = "PayOrder";
	/**
	 * Resolved against the working directory; a missing file leaves props empty, so the defaults
	 * given in each getProperty call apply.
	 */
	private static final String CFG = "cashpal.cfg";
	/**
	 * Every CSV import and export uses this Windows code page in both directions, so umlauts
	 * written by an export read back unchanged.
	 */
	private static final Charset CSV = Charset.forName("Cp1252");

	// Infrastructure
	public Stage primaryStage;
	/**
	 * The only root of the scene; addView anchors each view to all four edges, and the child at
	 * the front is the one visible.
	 */
	public AnchorPane rootLayout;
	public DialogController dlgController;
	public EntityManagerFactory emf;
	/**
	 * H2 file database under the working directory; init passes it as the JDBC URL, replacing the
	 * one in the persistence unit.
	 */
	public String dbUrl = "jdbc:h2:./Data/DB/cashpal";
	public KeyBoardPopup vkPopup;
	/**
	 * Assigned only by a successful checkLicense, so it stays null while running in demo mode.
	 */
	public License lic;
	/**
	 * init sets its password before decrypting the runlevel property; a value that fails to
	 * decrypt counts as "Standalone".
	 */
	public BasicTextEncryptor encryptor = new BasicTextEncryptor();
	/**
	 * Combined with ratio to choose the stylesheet view/style{ratio}{screenType}.css in start.
	 */
	public String screenType = "Desk";
	/**
	 * start sets "169" when width divided by height exceeds 1.5, else "43": 1920x1080 gives 1.78,
	 * so "169"; 1024x768 gives 1.33, so "43".
	 */
	public String ratio = "169";

	// Configuration stores
	public Properties props = new Properties();
	/**
	 * Runtime-only settings, not written by writeProperties; loadArtData reads the last product
	 * group per user under "lastwgid" plus the user id.
	 */
	public Properties tempProps = new Properties();
	/**
	 * Settings kept in the database and read in loadDbData; payOrder, loadVat and loadDisp take
	 * currency, rates, VAT and display texts from it.
	 */
	public DbProps dbProps = new DbProps();
	public PicProps picProps = new PicProps();

	// Session state
	public User currentUser;
	/**
	 * The table being booked, set by setBookingTisch or by a confirmed showTischDialog.
	 */
	public Tisch currTabl;
	/**
	 * Properties rather than plain booleans so views can bind to them; setUser copies them from
	 * the logged-on user.
	 */
	public final BooleanProperty isAdmin = new SimpleBooleanProperty(false);
	public final BooleanProperty isManager = new SimpleBooleanProperty(false);
	public boolean isLoggedIn;
	/**
	 * In training setBookingTisch neither reads nor saves a table, and payOrder stores nothing,
	 * though it may still print.
	 */
	public boolean isTraining;
	public boolean reloadTische;
	/**
	 * Marks a table transfer; showTischDialog then sets only currTabl and clears this flag after
	 * every run, confirmed or not.
	 */
	public boolean tblRebook;
	public String runlevel = "Standalone";

	// Mode flags
	public boolean isDemo = true;
	/**
	 * Read from "mode", compared case-insensitively, and true when the key is absent.
	 */
	public boolean isRetail;
	public boolean hasMwst;
	public boolean has2currency;
	/**
	 * On unless "rounding" is exactly "OFF"; doKumul below, by contrast, is on only when
	 * "autokumul" is exactly "ON" (its default).
	 */
	public boolean doRounding;
	public boolean doKumul;
	/**
	 * The timetrack setting uses "EIN"/"AUS" and defaults to off; showMainBookingView reads it.
	 */
	public final BooleanProperty doTimeTrack = new SimpleBooleanProperty(false);

	// Data caches
	public HashMap<Integer, User> userData = new HashMap<>();
	public HashMap<Integer, WarenGruppe> wgData = new HashMap<>();
	public HashMap<Integer, Artikel> artData = new HashMap<>();
	public HashMap<Integer, Sparte> accData = new HashMap<>();
	/**
	 * Keyed by the method's string id, such as "ZA1", "CC2", "CHG" or "TIP" as seeded by seedDb.
	 */
	public HashMap<String, ZahlWeg> zwData = new HashMap<>();
	/**
	 * Maps the VAT index 0..3 used by order items to a percentage; index 0 is always 0.0.
	 */
	public HashMap<Integer, Double> vatMap = new HashMap<>();
	public List<WgButton> wgButtons = new ArrayList<>();
	public HashMap<Integer, ArrayList<ArtButton>> artButtons = new HashMap<>();
	public String[] wgTypes = {"Normal", "Beilagen"};
	public String[] artTypes = {"Normal", "Negativ", "Neutral"};

	// Devices
	public IPrintEngine[] myPrinters = new IPrintEngine[9];
	public PrintEngineESCP myDrawer;
	public DisplayAdapter myDisplay = new DisplayAdapter();

	// Last used values of the edit dialogs and the colour clipboard
	public int lastWgEdit;
	public int lastSparte;
	public int lastArtCategory;
	public int lastBeilagenGrp;
	public int lastUstInt;
	public int lastUstExt;
	public int lastPrinterInd;
	/**
	 * Colours are "r,g,b" strings; colorClip holds a foreground and background pair separated by
	 * '|'.
	 */
	public String lastForeColor = "0,0,0";
	public String lastBackColor = "255,255,255";
	public String colorClip = "0,0,0|255,255,255";

	// Views in the main window
	private Parent logonView;
	private LogonController logonController;
	private Parent bookingView;
	private BookingController bookingController;
	/**
	 * Set the first time the booking view is shown and never cleared, so timers and button reloads
	 * reach the booking controller only after that.
	 */
	private boolean bookingReady;
	/**
	 * Unlike logonView and bookingView, the two menus are loaded anew on every show and dropped on
	 * hide.
	 */
	private Parent settingsMenu;
	private Parent abschlussMenu;

	public static void main(String[] args) {
		// Must be set before launch so JavaFX shows MyFXPreloader during init and receives its
		// progress notifications.
		System.setProperty("javafx.preloader", MyFXPreloader.class.getName());
		launch(args);
	}

	/**
	 * Runs on the launcher thread while the splash shows: settings, log, database and caches.
	 */
	@Override
	public void init() throws Exception {
		// mkdirs creates missing parents and leaves existing folders alone, so this is harmless on
		// every start.
		for (String dir : new String[] {"Data/DB", "Data/Logs", "Data/Temp", "Data/Arch", "Data/Export", "Data/Img", "Data/Import"}) {
			new File(dir).mkdirs();
		}
		File cfg = new File(CFG);
		if (cfg.exists()) {
			try (InputStream in = new FileInputStream(cfg)) {
				props.load(in);
			}
		}
		// putIfAbsent keeps folders configured in cashpal.cfg and fills only the missing keys with
		// absolute paths of the local defaults.
		props.putIfAbsent("importdir", new File("Data/Import").getAbsolutePath());
		props.putIfAbsent("backupdir", new File("Data/Arch").getAbsolutePath());
		props.putIfAbsent("exportdir", new File("Data/Export").getAbsolutePath());
		props.putIfAbsent("imgdir", new File("Data/Img").getAbsolutePath());
		logger.info("Applikation gestartet");
		// Progress goes 0.1, 0.5, 0.8 and 1.0 across init, marking config, seeding, caches and
		// licence.
		notifyPreloader(new ProgressNotification(0.1));

		encryptor.setPassword("cashpal.runlevel");
		try {
			// A missing key and a value that fails to decrypt both end in "Standalone".
			runlevel = props.containsKey("runlevel") ? encryptor.decrypt(props.getProperty("runlevel")) : "Standalone";
		} catch (Exception ex) {
			runlevel = "Standalone";
		}
		screenType = props.getProperty("screen", "Desk");
		isRetail = props.getProperty("mode", "Retail").equalsIgnoreCase("Retail");
		doRounding = !"OFF".equals(props.getProperty("rounding", "ON"));
		doKumul = "ON".equals(props.getProperty("autokumul", "ON"));
		doTimeTrack.set("EIN".equals(props.getProperty("timetrack", "AUS")));

		// Map.of overrides only the JDBC URL; all other settings come from the "CashpalPU"
		// persistence unit.
		emf = Persistence.createEntityManagerFactory("CashpalPU", Map.of("javax.persistence.jdbc.url", dbUrl));
		// Seeding comes before loadDbData, so a new database is already filled when the caches
		// read it.
		seedDb();
		notifyPreloader(new ProgressNotification(0.5));
		loadDbData();
		notifyPreloader(new ProgressNotification(0.8));

		try {
			mySerial = new HardwareBinder().getMachineIdString();
		} catch (Exception ex) {
			mySerial = "n/a";
		}
		File licFile = new File("cashpal.lic");
		// Demo mode unless the licence file exists and checkLicense returns "OK"; checkLicense
		// also stores the verified licence in lic.
		isDemo = !(licFile.exists() && checkLicense(licFile).equals("OK"));
		notifyPreloader(new ProgressNotification(1.0));
	}

	@Override
	public void start(Stage stage) throws Exception {
		primaryStage = stage;
		primaryStage.setTitle("Cashpal");
		primaryStage.initStyle(StageStyle.UNDECORATED);
		// Visual bounds leave out areas such as a task bar; the undecorated stage covers exactly
		// that rectangle.
		Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
		ratio = bounds.getWidth() / bounds.getHeight() > 1.5 ? "169" : "43";
		rootLayout = new AnchorPane();
		Scene scene = new Scene(rootLayout, bounds.getWidth(), bounds.getHeight());
		scene.getStylesheets().add(Main.class.getResource("view/style" + ratio + screenType + ".css").toExternalForm());
		primaryStage.setScene(scene);
		primaryStage.setX(bounds.getMinX());
		primaryStage.setY(bounds.getMinY());

		vkPopup = new KeyBoardPopup();
		// The keyboard is disabled only when "oskeyboard" is exactly "off".
		vkPopup.setEnabled(!"off".equals(props.getProperty("oskeyboard", "on")));
		vkPopup.addDoubleClickEventFilter(primaryStage);
		// The dialog host must exist before any dialog call; PayOrder is preloaded here because
		// payOrder fetches its controller without going through dialog().
		dlgController = new DialogController();
		dlgController.setMainApp(this);
		dlgController.loadScreen(PayDialogID, "PayOrder.fxml");

		// The devices are set up from props, which init has loaded already; loadDisp also reads
		// dbProps, filled by loadDbData.
		loadPrinters();
		loadDrawer();
		loadDisp();

		// BEFORE_START lets the preloader close the splash before the main stage appears.
		notifyPreloader(new StateChangeNotification(StateChangeNotification.Type.BEFORE_START));
		primaryStage.show();
		if (isDemo) {
			ScLicDialog ctrl = (ScLicDialog) dialog("ScLicDialog");
			ctrl.setMessage("Keine gültige Lizenz gefunden.\nCashpal läuft im DEMO-Modus.");
			// Only a dialog result of 14 clears isDemo; any other result keeps demo mode.
			isDemo = show(primaryStage, "ScLicDialog") != 14;
		}
		showLogonView();
	}

	/**
	 * A new database gets the superadministrator, product group and Sparte 0, the payment
	 * methods and the direct-sale room.
	 */
	private void seedDb() {
		EntityManager em = emf.createEntityManager();
		try {
			// Seeding is decided by the User table alone; any user row means the database counts
			// as set up and nothing else is inserted.
			if (((Number) em.createQuery("select count(*) from User").getSingleResult()).intValue() > 0) {
				return;
			}
			em.getTransaction().begin();
			User admin = new User("0|Administrator|1234");
			admin.setAdmin(true);
			em.persist(admin);
			// Built from the same pipe format that readWgData reads: type|||external number|name.
			WarenGruppe wg = new WarenGruppe("0|||0|Allgemein");
			wg.setBtnSeq(1);
			em.persist(wg);
			// Rewrites the generated UID to 0, the id that getWgId returns for an unknown name and
			// readArtData assigns when no group matches.
			em.createNativeQuery("update WARENGRUPPEN set UID = 0 where UID = ?").setParameter(1, wg.getUid()).executeUpdate();
			Sparte sp = new Sparte();
			sp.setAccName("Allgemein");
			em.persist(sp);
			for (int i = 1; i <= 4; i++) {
				// ZA1, named "Bar", gets both boolean flags set; ZA2 to ZA4 get neither.
				em.persist(new ZahlWeg("ZA" + i, 0, i == 1, i == 1 ? "Bar" : "Zahlart " + i, i == 1));
			}
			for (int i = 1; i <= 6; i++) {
				// Six card methods CC1..CC6; only the first two get the first flag, and none gets
				// the last.
				em.persist(new ZahlWeg("CC" + i, 0, i <= 2, i == 1 ? "EC-Karte" : i == 2 ? "Kreditkarte" : "Karte " + i, false));
			}
			em.persist(new ZahlWeg("CHG", 0, true, "Rückgeld", true));
			em.persist(new ZahlWeg("TIP", 0, true, "Trinkgeld", true));
			// Room 0 is inserted natively with positional values; readTischData inserts the same
			// row after clearing the rooms.
			em.createNativeQuery("insert into rooms values(0, true, 'Direkt', 0)").executeUpdate();
			em.getTransaction().commit();
			logger.info("Neue Datenbank angelegt");
		} finally {
			// If any step throws, the rollback leaves the User table empty, so the next start
			// attempts the whole seed again.
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			em.close();
		}
	}

	// ------------------------------------------------------------------ small methods

	public Stage getPrimaryStage() {
		return primaryStage;
	}

	public void setUser(User u) {
		currentUser = u;
		// Copying into the properties updates any controls bound to isAdmin and isManager.
		isAdmin.set(u.isAdmin());
		isManager.set(u.isIsManager());
	}

	public void setBookingTisch(String tischNr) {
		EntityManager em = emf.createEntityManager();
		// In training the lookup is skipped, so a new unsaved table is always used; otherwise a
		// table number not yet stored is created closed, owned by currentUser, and persisted.
		// currentUser must be set.
		Tisch t = isTraining ? null : em.find(Tisch.class, tischNr);
		em.close();
		if (t == null) {
			t = new Tisch();
			t.setTischNr(tischNr);
			t.setOpen(false);
			t.setUserId(currentUser.getId());
			t.setUserName(currentUser.getUserName());
			// Admins have no counter table; the booking view stores and pays on the table's row.
			if (!isTraining) {
				save(t, true);
			}
		}
		currTabl = t;
	}

	public Tisch getCurrTabl() {
		return currTabl;
	}

	public void enableTimers() {
		// Before the booking view has been shown there is no idle monitor, so both timer calls do
		// nothing.
		if (bookingReady) {
			bookingController.idleMonitor.startMonitoring();
		}
	}

	public void disableTimers() {
		if (bookingReady) {
			bookingController.idleMonitor.stopMonitoring();
		}
	}

	public void cursorWait() {
		setCursor(Cursor.WAIT);
	}

	public void cursorDefault() {
		setCursor(Cursor.DEFAULT);
	}

	private void setCursor(Cursor c) {
		// Calls from other threads are handed to the FX thread; a call before the stage has a
		// scene is ignored.
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(() -> setCursor(c));
		} else if (primaryStage != null && primaryStage.getScene() != null) {
			primaryStage.getScene().setCursor(c);
		}
	}

	/**
	 * Hands the Windows shutdown arguments (/s power off, /r restart) to the system's command.
	 */
	public void shutDown(String args) {
		List<String> cmd = new ArrayList<>();
		cmd.add("shutdown");
		// Each whitespace-separated argument passes unchanged on Windows; elsewhere "/s", "/r" and
		// "/t" become "-h", "-r" and "-t", so "/s /t 0" runs "shutdown -h -t 0".
		for (String a : args.trim().split("\\s+")) {
			cmd.add(System.getProperty("os.name").startsWith("Windows") ? a : a.replace("/s", "-h").replace("/r", "-r").replace("/t", "-t"));
		}
		try {
			// The process is started with inherited I/O and not waited for; only a failure to
			// start is logged.
			new ProcessBuilder(cmd).inheritIO().start();
		} catch (IOException ex) {
			logger.info("Shutdown fehlgeschlagen: " + ex.getMessage());
		}
	}

	public int getWgId(String wgName) {
		// Linear scan of the cache; with duplicate names the first met in HashMap order wins, and
		// an unknown name gives 0.
		for (WarenGruppe w : wgData.values()) {
			if (w.getName().equals(wgName)) {
				return w.getUid();
			}
		}
		return 0;
	}

	public List<WgButton> sortWgBtn(List<WgButton> list) {
		// Returns a new list sorted by seq and leaves the argument unchanged; the stream sort is
		// stable, so equal seqs keep their order.
		return list.stream().sorted(Comparator.comparingInt(WgButton::getSeq)).collect(Collectors.toList());
	}

	public List<ArtButton> sortArtBtn(ArrayList<ArtButton> list) {
		return list.stream().sorted(Comparator.comparingInt(ArtButton::getSeq)).collect(Collectors.toList());
	}

	private IPrintEngine printerOf(String format) {
		// Only slots 1..8 are searched, and the format must match exactly; the first match wins.
		for (int p = 1; p < 9; p++) {
			if (myPrinters[p].getFormat().equals(format)) {
				return myPrinters[p];
			}
		}
		return null;
	}

	public IPrintEngine getRgPrinter() {
		IPrintEngine pe = printerOf("Rechnung");
		// Falls back to the inactive dummy in slot 0, so printBill returns without printing when
		// no printer has the "Rechnung" format.
		return pe == null ? myPrinters[0] : pe;
	}

	public IPrintEngine getTimePrinter() {
		IPrintEngine pe = printerOf("Zeiterfassung");
		// Falls back through the bill printer, so with neither format set this also ends at the
		// dummy.
		return pe == null ? getRgPrinter() : pe;
	}

	// ------------------------------------------------------------------ dialogs

	/**
	 * The dialog's controller, its scene loaded into dlgController on first use, with mainApp set.
	 */
	private Idialog dialog(String name) {
		// Each scene is loaded once and then reused, but setMainApp runs on every call.
		if (dlgController.getController(name) == null) {
			dlgController.loadScreen(name, name + ".fxml");
		}
		Idialog ctrl = (Idialog) dlgController.getController(name);
		ctrl.setMainApp(this);
		return ctrl;
	}

	private int show(Stage owner, String name) {
		// A null owner means the main stage; the result is read from the controller after
		// showDialog returns.
		dlgController.showDialog(owner != null ? owner : primaryStage, name);
		return ((Idialog) dlgController.getController(name)).getDlgResult();
	}

	public int showMsgDialog(Stage owner, String text, int type) {
		if (!Platform.isFxApplicationThread()) {
			// Off the FX thread the dialog is queued and DLG_OK is returned at once, without
			// waiting for the user's answer.
			Platform.runLater(() -> showMsgDialog(owner, text, type));
			return cpConst.DLG_OK;
		}
		((ScMsgDialog) dialog("ScMsgDialog")).setMessage(text, type);
		return show(owner, "ScMsgDialog");
	}

	public int showYesNoDialog(Stage owner, String text) {
		((ScYesNoDialog) dialog("ScYesNoDialog")).setMessage(text);
		return show(owner, "ScYesNoDialog");
	}

	public String showTextinputDialog(Stage owner, String label, String text) {
		ScTextInput ctrl = (ScTextInput) dialog("ScTextInput");
		ctrl.setLabel(label);
		ctrl.setTxtEntry(text);
		// Any result other than DLG_OK, including cancel, returns null, not the original text.
		return show(owner, "ScTextInput") == cpConst.DLG_OK ? ctrl.getTxtEntry() : null;
	}

	public String showTextinputDialogSL(Stage owner, String label, String text, int vkType) {
		ScTextInputSL ctrl = (ScTextInputSL) dialog("ScTextInputSL");
		ctrl.setLabel(label);
		ctrl.setTxtEntry(text);
		ctrl.setVkType(vkType);
		return show(owner, "ScTextInputSL") == cpConst.DLG_OK ? ctrl.getTxtEntry() : null;
	}

	/**
	 * Lets the user pick a table. In transfer mode (tblRebook) only currTabl is set; otherwise a
	 * showing booking view switches to the chosen table at once.
	 */
	public int showTischDialog() {
		TischAnsichtController ctrl = (TischAnsichtController) dialog("TischAnsicht");
		// The table list is refreshed before each full-screen show so it reflects current
		// bookings.
		ctrl.refreshTables();
		dlgController.showFsDialog("TischAnsicht");
		int res = ctrl.getDlgResult();
		if (res == cpConst.DLG_OK) {
			currTabl = ctrl.getTisch();
			// The booking view switches only when it is actually in the root, not merely loaded.
			if (!tblRebook && bookingView != null && rootLayout.getChildren().contains(bookingView)) {
				bookingController.setTisch(currTabl);
			}
		}
		tblRebook = false;
		return res;
	}

	public void showTimePrint(Stage owner, Timestamp ts) {
		((TimePrint) dialog("TimePrint")).setDate(ts);
		show(owner, "TimePrint");
	}

	public void showAbschluss(Stage owner, String label, int id) {
		((AbschlussController) dialog("Abschluss")).setLabel(label, id);
		show(owner, "Abschluss");
	}

	public void showAbschluss(Stage owner, String label, int von, int bis, EntityManagerFactory emx) {
		((AbschlussController) dialog("Abschluss")).setLabel(label, von, bis, emx);
		show(owner, "Abschluss");
	}

	public void showZbSel() {
		dialog("ZBonSelect");
		show(null, "ZBonSelect");
	}

	public void showRgSel() {
		dialog("RgSelect");
		show(null, "RgSelect");
	}

	public void showRgArchivSel() {
		dialog("RgArchivSelect");
		show(null, "RgArchivSelect");
	}

	public void showSortBtn(int type, int id, int objId) {
		((SortBtnController) dialog("SortBtn")).setTypeId(type, id, objId);
		show(null, "SortBtn");
	}

	public String showColorSelect(Stage owner, String fore, String back) {
		ColorSelectController ctrl = (ColorSelectController) dialog("ColorSelect");
		ctrl.setColors(fore, back);
		return show(owner, "ColorSelect") == cpConst.DLG_OK ? ctrl.getSelColor() : null;
	}

	/**
	 * A confirmed article is saved here, new ones persisted behind the last button of their group,
	 * and the cache updated.
	 */
	public Artikel showEditArt(Artikel a) {
		EditArt ctrl = (EditArt) dialog("EditArt");
		ctrl.setArt(a);
		if (show(null, "EditArt") != cpConst.DLG_OK) {
			return null;
		}
		Artikel art = ctrl.getArt();
		if (a == null) {
			// A new article is placed after the highest seq in its own group: seqs 1, 2 and 5 give
			// 6, and an empty group gives 1.
			art.setBtnSeq(artData.values().stream().filter(x -> x.getWgId() == art.getWgId()).mapToInt(Artikel::getBtnSeq).max().orElse(0) + 1);
		}
		save(art, a == null);
		// For a new article the cache key is the uid assigned by persist inside save.
		artData.put(art.getUid(), art);
		return art;
	}

	/**
	 * EditWg adds the group types to its list on every setMainApp, so its view is loaded anew. A new
	 * group gets the place behind the last group button and the next group number, by which the
	 * article CSV names its group.
	 */
	public WarenGruppe showEditWg(WarenGruppe w) {
		// Unloading first makes dialog() load the FXML afresh.
		dlgController.unloadScreen("EditWg");
		EditWg ctrl = (EditWg) dialog("EditWg");
		ctrl.setWg(w);
		if (show(null, "EditWg") != cpConst.DLG_OK) {
			return null;
		}
		WarenGruppe wg = ctrl.getWg();
		if (w == null) {
			wg.setBtnSeq(wgData.values().stream().mapToInt(WarenGruppe::getBtnSeq).max().orElse(0) + 1);
			// Both values take the maximum plus one over all groups: group numbers 0 and 3 give 4
			// to the new group.
			wg.setWgId(wgData.values().stream().mapToInt(WarenGruppe::getWgId).max().orElse(0) + 1);
		}
		save(wg, w == null);
		wgData.put(wg.getUid(), wg);
		return wg;
	}

	/**
	 * Edited objects are written with Hibernate's update: merge takes group 0 (uid 0, the unsaved
	 * value of an int id) for a new group and would insert a copy.
	 */
	private void save(Object obj, boolean isNew) {
		EntityManager em = emf.createEntityManager();
		em.getTransaction().begin();
		if (isNew) {
			// A new object is persisted and receives its generated id; an existing one is
			// reattached with Session.update, and each call commits in its own transaction.
			em.persist(obj);
		} else {
			em.unwrap(Session.class).update(obj);
		}
		em.getTransaction().commit();
		em.close();
	}

	public User showEditUser(User u) {
		EditUser ctrl = (EditUser) dialog("EditUser");
		ctrl.setUser(u);
		return show(null, "EditUser") == cpConst.DLG_OK ? ctrl.getUser() : null;
	}

	public Customer showEditKunde(Customer c, Stage owner) {
		EditKunde ctrl = (EditKunde) dialog("EditKunde");
		ctrl.setCust(c);
		return show(owner, "EditKunde") == cpConst.DLG_OK ? ctrl.getCust() : null;
	}

	public Customer showKundeSelect(Stage owner, Customer preselect) {
		SelectKunde ctrl = (SelectKunde) dialog("SelectKunde");
		ctrl.setCustomer(preselect);
		return show(owner, "SelectKunde") == cpConst.DLG_OK ? ctrl.getSelKunde() : null;
	}

	public int showPayDialog(Stage owner) {
		return show(owner, PayDialogID);
	}

	/**
	 * Builds the bill of the items, lets PayOrder take the payment and, unless in training,
	 * stores the bill, its payments and the items' bill number; prints the bill when asked. The
	 * table itself is freed by the caller.
	 */
	public boolean payOrder(Tisch t, ObservableList<OrderItem> items, Stage owner) {
		Rechnung rg = new Rechnung(t);
		// The bill takes rates 1..3 from vatMap; station id, currencies and exchange rates come
		// from the settings, with the defaults given here.
		rg.setVat1Satz(vatMap.get(1));
		rg.setVat2Satz(vatMap.get(2));
		rg.setVat3Satz(vatMap.get(3));
		rg.setStationId(props.getProperty("stationid", "K10"));
		rg.setCurrency(dbProps.getProperty("currency", "CHF"));
		rg.setAltCurrency(dbProps.getProperty("currency2", "<KEINE>"));
		rg.setCurrFactor(Double.parseDouble(dbProps.getProperty("kurs", "1.0")));
		rg.setAltCurrFactor(Double.parseDouble(dbProps.getProperty("kurs2", "1.0")));
		// Totals are computed before the dialog so PayOrder shows the right amount to pay.
		billSums(rg, items);

		// The controller is taken straight from the host because start preloaded it; setMainApp
		// must come before setRg.
		PayOrder ctrl = (PayOrder) dlgController.getController(PayDialogID);
		ctrl.setMainApp(this);
		ctrl.setRg(rg);
		int res = showPayDialog(owner);
		// On cancel nothing is stored and the items keep their discount values.
		if (res == cpConst.DLG_CANCEL) {
			return false;
		}
		List<CashFlow> cfl = ctrl.getCashFlow();
		double rabatt = rg.getRabattAbs();
		if (rabatt != 0) {
			// The bill discount is spread over the items in proportion to their price, in cents, the
			// last item taking what rounding leaves; the bill's total and VAT then follow the items.
			double total = rg.getRgSum();
			double rest = rabatt;
			OrderItem last = null;
			for (OrderItem itm : items) {
				if (!itm.getArtType().matches("T|N")) {
					// Example: a discount of 10 over three items of 10 each (total 30) gives 3.33
					// per item; the remaining 0.01 is added to the last, which gets 3.34.
					itm.setRabatt(Math.round(rabatt * itm.getTPreis() / total * 100) / 100.0);
					rest -= itm.getRabatt();
					last = itm;
				}
			}
			last.setRabatt(last.getRabatt() + rest);
			billSums(rg, items);
		}
		if (!isTraining) {
			EntityManager em = emf.createEntityManager();
			em.getTransaction().begin();
			// The bill is persisted first, and its number is then copied onto every item and
			// payment in the same transaction.
			em.persist(rg);
			for (OrderItem itm : items) {
				itm.setRgNr(rg.getRgNr());
				// merge is used for the items because they may already exist as rows.
				em.merge(itm);
			}
			for (CashFlow cf : cfl) {
				cf.setRgNr(rg.getRgNr());
				// Payments are booked to the bill's user, not to currentUser.
				cf.setUserId(rg.getUserId());
				cf.setUserName(rg.getUserName());
				em.persist(cf);
			}
			em.getTransaction().commit();
			em.close();
		}
		if (res == cpConst.DLG_PAY_BILL || res == cpConst.DLG_PAY_BILL_COPY) {
			// Printing runs only for the two print results and also in training; the copy's
			// signature depends on the "sigcopyon" setting being "1".
			printBill(rg, items, cfl, false, false);
			if (res == cpConst.DLG_PAY_BILL_COPY) {
				printBill(rg, items, cfl, dbProps.getProperty("sigcopyon", "0").equals("1"), true);
			}
		}
		return true;
	}

	/**
	 * Sets the bill's total, its VAT sums and VAT bases per rate, and the total in the second
	 * currency, from the items' prices after discount; T and N lines count for nothing.
	 */
	private void billSums(Rechnung rg, List<OrderItem> items) {
		double[] vatSum = new double[4];
		double[] basis = new double[4];
		for (OrderItem itm : items) {
			if (!itm.getArtType().matches("T|N")) {
				if (hasMwst) {
					// Sums are indexed by the item's VAT number 0..3; index 0 collects lines
					// without VAT, and VAT amounts are added only when hasMwst is set.
					vatSum[itm.getVatNr()] += itm.getVatAmount();
				}
				basis[itm.getVatNr()] += itm.getNettoPreis();
			}
		}
		double total = basis[0] + basis[1] + basis[2] + basis[3];
		rg.setVat1Sum(vatSum[1]);
		rg.setVat2Sum(vatSum[2]);
		rg.setVat3Sum(vatSum[3]);
		rg.setVat1Basis(basis[1]);
		rg.setVat2Basis(basis[2]);
		rg.setVat3Basis(basis[3]);
		rg.setNovatBasis(basis[0]);
		rg.setVatTotal(vatSum[1] + vatSum[2] + vatSum[3]);
		rg.setRgSum(total);
		// Converts through both rates: a total of 100 with kurs 1.0 and kurs2 0.95 gives 95 in the
		// second currency.
		rg.setAltCurrTotal(total / rg.getCurrFactor() * rg.getAltCurrFactor());
	}

	private void printBill(Rechnung rg, List<OrderItem> items, List<CashFlow> cfl, boolean signature, boolean copy) {
		IPrintEngine pe = getRgPrinter();
		// The format must match "Rechnung" exactly, which also skips the dummy in slot 0 since it
		// is inactive.
		if (!pe.isActive() || !pe.getFormat().matches("Rechnung")) {
			return;
		}
		pe.startBillJob(rg, copy);
		for (OrderItem itm : items) {
			pe.addBillItem(itm);
		}
		// The items are added in list order, then the payments are printed with the job.
		pe.printBillJob(new ArrayList<ICashFlow>(cfl), signature);
	}

	// ------------------------------------------------------------------ views in the main window

	private Parent load(String fxml, Object[] controller) throws IOException {
		FXMLLoader loader = new FXMLLoader(Main.class.getResource("view/" + fxml));
		Parent p = loader.load();
		// The controller is returned through a one-element array, since the method already returns
		// the view.
		controller[0] = loader.getController();
		return p;
	}

	private void addView(Node n) {
		// A view is added and anchored only once; toFront then puts it above the other children.
		if (!rootLayout.getChildren().contains(n)) {
			rootLayout.getChildren().add(n);
			AnchorPane.setTopAnchor(n, 0.0);
			AnchorPane.setBottomAnchor(n, 0.0);
			AnchorPane.setLeftAnchor(n, 0.0);
			AnchorPane.setRightAnchor(n, 0.0);
		}
		n.toFront();
	}

	private Parent loadView(String fxml, Object[] ctrl) {
		try {
			return load(fxml, ctrl);
		} catch (IOException ex) {
			// A missing or broken FXML file becomes an unchecked exception that carries the file
			// name.
			throw new IllegalStateException(fxml + ": " + ex.getMessage(), ex);
		}
	}

	public void showLogonView() {
		if (logonView == null) {
			Object[] c = new Object[1];
			logonView = loadView("Logon.fxml", c);
			logonController = (LogonController) c[0];
		}
		addView(logonView);
		logonController.setMainApp(this);
		// The cached logon view is reused, so the PIN entry is cleared on every show.
		logonController.clearPin();
	}

	public void hideLogonView() {
		rootLayout.getChildren().remove(logonView);
	}

	public void showMainBookingView() {
		if (bookingView == null) {
			Object[] c = new Object[1];
			bookingView = loadView("Booking.fxml", c);
			bookingController = (BookingController) c[0];
		}
		addView(bookingView);
		bookingController.setMainApp(this);
		// bookingReady is set before setTisch and the reloads, because loadWgData and loadArtData
		// reach the controller only when it is true.
		bookingReady = true;
		bookingController.setTisch(currTabl);
		// Forcing CSS and layout gives the controls their sizes before postInitialize runs.
		rootLayout.applyCss();
		rootLayout.layout();
		// The flag is false only when time tracking is on, the user tracks time, runlevel is
		// Standalone or Server, and the user is not yet logged in; otherwise it is true.
		bookingController.postInitialize(!(doTimeTrack.get() && currentUser.isTimetrack()
				&& runlevel.matches("Standalone|Server") && !isLoggedIn));
	}

	public void hideMainBookingView() {
		if (bookingReady) {
			// The idle monitor is stopped before removal; the view stays cached for the next show.
			bookingController.idleMonitor.stopMonitoring();
		}
		rootLayout.getChildren().remove(bookingView);
	}

	public void showSettingsMenu() {
		Object[] c = new Object[1];
		// A new view and controller are created on every show; hideSettingsMenu drops the
		// reference.
		settingsMenu = loadView("SettingsMenu.fxml", c);
		addView(settingsMenu);
		((SettingsMenuController) c[0]).setMainApp(this);
	}

	public void hideSettingsMenu() {
		rootLayout.getChildren().remove(settingsMenu);
		settingsMenu = null;
	}

	public void showAbschlussMenu() {
		Object[] c = new Object[1];
		abschlussMenu = loadView("AbschlussMenu.fxml", c);
		addView(abschlussMenu);
		((AbschlussMenuController) c[0]).setMainApp(this);
	}

	public void hideAbschlussMenu() {
		rootLayout.getChildren().remove(abschlussMenu);
		abschlussMenu = null;
	}

	// ------------------------------------------------------------------ loaders and savers

	private <T> List<T> all(String entity, Class<T> type) {
		EntityManager em = emf.createEntityManager();
		try {
			// The query names the entity by its JPQL name; the results are detached once the
			// manager closes.
			return em.createQuery("select x from " + entity + " x", type).getResultList();
		} finally {
			em.close();
		}
	}

	/**
	 * Reloads everything that comes from the database, and the flags that derive from it.
	 */
	public void loadDbData() {
		// dbProps is read first because loadVat, loadDisp and the two flags below depend on it.
		dbProps.readProps(emf);
		picProps.readProps(emf);
		userData.clear();
		for (User u : all("User", User.class)) {
			userData.put(u.getId(), u);
		}
		loadAccData();
		loadZwData();
		// Groups load before articles, so article buttons can refer to their groups.
		loadWgData();
		loadArtData();
		loadVat();
		hasMwst = !dbProps.getProperty("ust", "EIN").equals("AUS");
		has2currency = !dbProps.getProperty("currency2", "<KEINE>").equals("<KEINE>");
	}

	/** Refills accData (keyed by account number) from the database. */
	private void loadAccData() {
		accData.clear();
		for (Sparte s : all("Sparte", Sparte.class)) {
			accData.put(s.getAccNr(), s);
		}
	}

	/** Refills zwData from the database. */
	private void loadZwData() {
		zwData.clear();
		for (ZahlWeg z : all("ZahlWeg", ZahlWeg.class)) {
			zwData.put(z.getId(), z);
		}
	}

	public void loadWgData() {
		wgData.clear();
		for (WarenGruppe w : all("WarenGruppe", WarenGruppe.class)) {
			wgData.put(w.getUid(), w);
		}
		if (bookingReady) {
			// With the booking view live the controller rebuilds the group buttons; otherwise the
			// button list is simply emptied.
			bookingController.loadWgBtn();
		} else {
			wgButtons.clear();
		}
	}

	public void loadArtData() {
		artData.clear();
		for (Artikel a : all("Artikel", Artikel.class)) {
			artData.put(a.getUid(), a);
		}
		if (bookingReady && currentUser != null) {
			bookingController.loadArtBtn();
			// Redraws the product group last stored for this user in tempProps, or group 0 when
			// none is stored.
			bookingController.drawArtButtons(Integer.parseInt(tempProps.getProperty("lastwgid" + currentUser.getId(), "0")));
		} else {
			artButtons.clear();
		}
	}

	public void loadVat() {
		// Rates are percentages, with the defaults used when the settings have no value.
		vatMap.put(0, 0.0);
		vatMap.put(1, Double.parseDouble(dbProps.getProperty("ust1", "7.7")));
		vatMap.put(2, Double.parseDouble(dbProps.getProperty("ust2", "2.5")));
		vatMap.put(3, Double.parseDouble(dbProps.getProperty("ust3", "3.7")));
	}

	/**
	 * Slot 0 is the inactive "dummy" placeholder; slots 1..8 come from the printer settings.
	 */
	public void loadPrinters() {
		myPrinters[0] = new PrintEngineRAW("dummy", "", "", false);
		String[] names = {"", "KÜCHE", "BUFFET", "RECHNUNG"};
		for (int n = 1; n < 9; n++) {
			String port = props.getProperty("printer" + n, "");
			// Slots 1..3 default to the names KÜCHE, BUFFET and RECHNUNG, the rest to empty names;
			// the format defaults to "Einzelbon".
			String name = props.getProperty("printer" + n + "name", n < names.length ? names[n] : "");
			String format = props.getProperty("printer" + n + "type", "Einzelbon");
			// A printer is inactive unless its "on" key is set to something other than "0"; ESC/P
			// is used unless "escp" is "0". So printer3=COM3 with printer3on=1 prints only bills
			// once printer3type is "Rechnung".
			boolean active = !"0".equals(props.getProperty("printer" + n + "on", "0"));
			if (!"0".equals(props.getProperty("printer" + n + "escp", "1"))) {
				PrintEngineESCP pe = new PrintEngineESCP(name, port, format, active);
				pe.setMainApp(this);
				myPrinters[n] = pe;
			} else {
				PrintEngineRAW pe = new PrintEngineRAW(name, port, format, active);
				pe.setMainApp(this);
				myPrinters[n] = pe;
			}
		}
	}

	public void loadDrawer() {
		// The drawer is always an ESC/P engine on the configured port, "AUS" by default.
		myDrawer = new PrintEngineESCP(props.getProperty("cashdrawer", "AUS"));
		myDrawer.setMainApp(this);
	}

	public void loadDisp() {
		String port = props.getProperty("custdisplay", "AUS");
		// "AUS" closes the display; the idle and goodbye texts are set either way.
		if ("AUS".equals(port)) {
			myDisplay.close();
		} else {
			myDisplay.open(port);
		}
		myDisplay.setIdleMsg(dbProps.getProperty("adr1", "Musterfirma GmbH"), "");
		myDisplay.setByeMsg(dbProps.getProperty("lastwords", "Auf Wiedersehen"), "", 10);
	}

	public void saveZwData() {
		EntityManager em = emf.createEntityManager();
		em.getTransaction().begin();
		for (ZahlWeg z : zwData.values()) {
			// Every cached payment method is merged, so edits made to zwData become rows in one
			// transaction.
			em.merge(z);
		}
		em.getTransaction().commit();
		em.close();
	}

	public void writeProperties(String fileName) {
		try (FileOutputStream out = new FileOutputStream(fileName)) {
			// Stores the whole props, including the folder defaults init added.
			props.store(out, "Cashpal");
		} catch (IOException ex) {
			logger.info("Fehler beim Schreiben von " + fileName + ": " + ex.getMessage());
		}
	}

	// ------------------------------------------------------------------ licence

	/**
	 * Verifies a licence file against the product's public key ring and its validity date.
	 * Returns "OK" and keeps the licence in lic, or the reason it was refused.
	 */
	public String checkLicense(File licFile) {
		try {
			License l = new License();
			// The public key ring "pubring.gpg" is read relative to the working directory.
			l.loadKeyRing("pubring.gpg", null);
			l.setLicenseEncodedFromFile(licFile.getAbsolutePath());
			if (!l.isVerified()) {
				return "Lizenz ungültig";
			}
			String valid = l.getFeature("valid.until");
			// The first ten characters are parsed as an ISO yyyy-MM-dd date; only dates before
			// today fail, so a licence ending today still passes.
			if (valid == null || LocalDate.parse(valid.substring(0, 10)).isBefore(LocalDate.now())) {
				return "Lizenz abgelaufen";
			}
			lic = l;
			return "OK";
		} catch (Exception ex) {
			// Any exception, including a missing key ring or a malformed date, is returned as its
			// message, or as the exception itself when it has none.
			return ex.getMessage() == null ? ex.toString() : ex.getMessage();
		}
	}

	// ------------------------------------------------------------------ files, import and export

	public boolean serToFile(List<Object> list, String path) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
			// Copying into an ArrayList makes the stored object an ArrayList whatever list was
			// passed.
			out.writeObject(new ArrayList<>(list));
			return true;
		} catch (IOException ex) {
			logger.info("Fehler beim Schreiben von " + path + ": " + ex.getMessage());
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public List<Object> fileToSer(String path) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
			// Any failure, whether I/O or an unknown class, gives null, which readTischData treats
			// as not loaded.
			return (List<Object>) in.readObject();
		} catch (Exception ex) {
			logger.info("Fehler beim Lesen von " + path + ": " + ex.getMessage());
			return null;
		}
	}

	/**
	 * Replaces the table plan in the database with the one of a .tpl file, as the table-plan
	 * editor saves it: room 0 with the users' counter tables, then the rooms 1..n and their tables.
	 */
	public boolean readTischData(String path) {
		List<Object> al = fileToSer(path);
		if (al == null) {
			return false;
		}
		EntityManager em = emf.createEntityManager();
		try {
			em.getTransaction().begin();
			// The old plan is removed whole; room 0 and a counter table "OTC:" plus id for each
			// non-admin, non-training user are then recreated.
			em.createNativeQuery("delete from rooms").executeUpdate();
			em.createNativeQuery("delete from tische").executeUpdate();
			em.createNativeQuery("insert into rooms values(0, true, 'Direkt', 0)").executeUpdate();
			for (User usr : userData.values()) {
				if (!usr.isAdmin() && !usr.isTraining()) {
					Tisch tbl = new Tisch("OTC:" + usr.getId(), "Direktverkauf", 0);
					tbl.setActive(true);
					em.persist(tbl);
				}
			}
			int i = 0;
			Room room = null;
			// Rooms are numbered in file order and tables join the room before them: Room A, T1,
			// T2, Room B, T3 gives A=1 with T1 and T2, B=2 with T3. Tables before the first room
			// are skipped.
			for (Object o : al) {
				if (o instanceof Room) {
					room = (Room) o;
					i++;
					room.setRoomId(i);
					room.setSeq(i);
					em.persist(room);
				} else if (o instanceof Tisch && room != null) {
					Tisch ti = (Tisch) o;
					ti.setRoom(room.getName());
					ti.setRoomIndex(i);
					em.persist(ti);
				}
			}
			em.getTransaction().commit();
			return true;
		} catch (Exception ex) {
			logger.info("Tischplan " + path + " nicht geladen: " + ex.getMessage());
			return false;
		} finally {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			em.close();
		}
	}

	/**
	 * Extracts a backup ZIP into Data/Temp, replacing what was there, for the archive unit.
	 */
	public boolean unzipTemp(File zip) {
		Path dir = Paths.get("Data/Temp").toAbsolutePath().normalize();
		try {
			Files.createDirectories(dir);
			// Plain files and empty folders left from the last extraction are removed.
			for (File f : dir.toFile().listFiles()) {
				f.delete();
			}
			try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
				ZipEntry e;
				while ((e = in.getNextEntry()) != null) {
					Path dest = dir.resolve(e.getName()).normalize();
					// Entries whose normalized path would leave Data/Temp are skipped, as are
					// directory entries.
					if (!dest.startsWith(dir) || e.isDirectory()) {
						continue;
					}
					Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			return true;
		} catch (IOException ex) {
			logger.info("Fehler beim Entpacken von " + zip + ": " + ex.getMessage());
			return false;
		}
	}

	private interface LineReader {
		/**
		 * Called once per non-blank line with its fields, inside the transaction readCsv has
		 * opened.
		 */
		void read(String[] f, EntityManager em) throws Exception;
	}

	/**
	 * Reads a '|' separated file line by line in one transaction; any failure rolls it back.
	 */
	private boolean readCsv(String path, LineReader reader) {
		EntityManager em = emf.createEntityManager();
		try (BufferedReader in = Files.newBufferedReader(Paths.get(path), CSV)) {
			em.getTransaction().begin();
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.trim().isEmpty()) {
					// The limit -1 keeps trailing empty fields: "a||" gives three fields, "a", ""
					// and "".
					reader.read(line.split("\\|", -1), em);
				}
			}
			em.getTransaction().commit();
			return true;
		} catch (Exception ex) {
			logger.info("Import " + path + " fehlgeschlagen: " + ex.getMessage());
			return false;
		} finally {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			em.close();
		}
	}

	private boolean writeCsv(String path, List<String> lines) {
		try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(Paths.get(path), CSV))) {
			// println ends each line with the platform's line separator.
			lines.forEach(out::println);
			return true;
		} catch (IOException ex) {
			logger.info("Export " + path + " fehlgeschlagen: " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Articles in the import format that Artikel(String) reads: group (its external number),
	 * article number, text, button text, price at 8, printer at 14, fixed-price flag at 33,
	 * barcodes at 34 and 35, side-dish group at 62.
	 */
	public boolean writeArtData(String path) {
		List<String> lines = new ArrayList<>();
		for (Artikel a : all("Artikel", Artikel.class)) {
			// All 63 fields start empty so unused positions are written as empty; the group is
			// written by its external number, or 0 when the uid is not cached.
			String[] f = new String[63];
			java.util.Arrays.fill(f, "");
			WarenGruppe wg = wgData.get(a.getWgId());
			f[0] = Integer.toString(wg == null ? 0 : wg.getWgId());
			f[1] = a.getArtNr();
			f[2] = a.getArtText();
			f[3] = a.getArtBtnText();
			f[8] = Double.toString(a.getPreis());
			f[14] = Integer.toString(a.getPrinterIndex());
			// Field 33 holds "False" for a fixed-price article and "True" otherwise.
			f[33] = a.isFixPreis() ? "False" : "True";
			f[34] = a.getBarcode1() == null ? "" : a.getBarcode1();
			f[35] = a.getBarcode2() == null ? "" : a.getBarcode2();
			f[62] = Integer.toString(a.getBeilagenGruppe());
			lines.add(String.join("|", f));
		}
		return writeCsv(path, lines);
	}

	public boolean readArtData(String path) {
		// The groups are read once before the transaction, so groups imported in the same run are
		// not seen.
		List<WarenGruppe> groups = all("WarenGruppe", WarenGruppe.class);
		return readCsv(path, (f, em) -> {
			Artikel a = new Artikel(String.join("|", f));
			int ext = a.getWgId();
			a.setWgId(0);
			for (WarenGruppe w : groups) {
				// The external group number is mapped to the database uid; with duplicate numbers
				// the last match wins, and no match leaves 0.
				if (w.getWgId() == ext) {
					a.setWgId(w.getUid());
				}
			}
			em.persist(a);
		});
	}

	/** Groups as WarenGruppe(String) reads them: type|||external number|name. */
	public boolean writeWgData(String path) {
		List<String> lines = new ArrayList<>();
		for (WarenGruppe w : all("WarenGruppe", WarenGruppe.class)) {
			lines.add(w.getType() + "|||" + w.getWgId() + "|" + w.getName());
		}
		return writeCsv(path, lines);
	}

	public boolean readWgData(String path) {
		// Each line becomes a new group without matching existing ones; wgData is not reloaded
		// here.
		return readCsv(path, (f, em) -> em.persist(new WarenGruppe(String.join("|", f))));
	}

	/** Users as User(String) reads them: external id|name|PIN. */
	public boolean writeUserData(String path) {
		List<String> lines = new ArrayList<>();
		for (User u : all("User", User.class)) {
			// Only users with id greater than 1 are exported, so ids 0 and 1 are left out.
			if (u.getId() > 1) {
				lines.add(u.getUserId() + "|" + u.getUserName() + "|" + u.getUserPw());
			}
		}
		return writeCsv(path, lines);
	}

	/** New users get their counter table, as in the user settings. */
	public boolean readUserData(String path) {
		List<User> added = new ArrayList<>();
		boolean ok = readCsv(path, (f, em) -> {
			User u = new User(String.join("|", f));
			em.persist(u);
			// The counter table uses the id assigned by persist, so the user must be persisted
			// first.
			em.persist(new Tisch("OTC:" + u.getId(), "Direktverkauf", 0));
			added.add(u);
		});
		if (ok) {
			// The cache is updated only after the whole file has committed.
			added.forEach(u -> userData.put(u.getId(), u));
		}
		return ok;
	}

	/** Customers: number|name|first name|addition|street|country|postcode|town|phone 1|phone 2|e-mail|discount. */
	public boolean writeKundenData(String path) {
		List<String> lines = new ArrayList<>();
		for (Customer c : all("Customer", Customer.class)) {
			lines.add(String.join("|", c.getKdNr(), c.getName(), c.getVorName(), c.getZusatz(), c.getStrasse(), c.getLand(),
					c.getPlz(), c.getOrt(), c.getTel1(), c.getTel2(), c.getEmail(), Double.toString(c.getRabatt())));
		}
		return writeCsv(path, lines);
	}

	public boolean readKundenData(String path) {
		return readCsv(path, (f, em) -> {
			Customer c = new Customer();
			c.setKdNr(f[0]);
			c.setName(f[1]);
			c.setVorName(f[2]);
			c.setZusatz(f[3]);
			c.setStrasse(f[4]);
			c.setLand(f[5]);
			c.setPlz(f[6]);
			c.setOrt(f[7]);
			c.setTel1(f[8]);
			c.setTel2(f[9]);
			c.setEmail(f[10]);
			// Each line needs at least twelve fields; a short line or a non-numeric discount
			// throws and rolls back the whole file.
			c.setRabatt(Double.parseDouble(f[11]));
			em.persist(c);
		});
	}

	/** Sparten: account number|name. */
	public boolean writeSpartenData(String path) {
		List<String> lines = new ArrayList<>();
		for (Sparte s : all("Sparte", Sparte.class)) {
			lines.add(s.getAccNr() + "|" + s.getAccName());
		}
		return writeCsv(path, lines);
	}

	/** An imported account number that exists already gets the new name. */
	public boolean readSpartenData(String path) {
		boolean ok = readCsv(path, (f, em) -> {
			int nr = Integer.parseInt(f[0].trim());
			// Matches by account number; an unknown number creates a new Sparte.
			Sparte s = em.createQuery("select s from Sparte s where s.accNr = :nr", Sparte.class)
					.setParameter("nr", nr).getResultStream().findFirst().orElse(null);
			if (s == null) {
				s = new Sparte();
				s.setAccNr(nr);
				em.persist(s);
			}
			// The name is set on a managed entity, so the change is saved at commit without a
			// further call.
			s.setAccName(f[1]);
		});
		if (ok) {
			loadAccData();
		}
		return ok;
	}

	/** Payment methods: id|account|text|active|cash|export|export prefix. */
	public boolean writeZwData(String path) {
		List<String> lines = new ArrayList<>();
		for (ZahlWeg z : all("ZahlWeg", ZahlWeg.class)) {
			// The booleans are written as "true"/"false", which readZwData parses back.
			lines.add(String.join("|", z.getId(), Integer.toString(z.getAccId()), z.getText(), String.valueOf(z.getActive()),
					String.valueOf(z.getCash()), String.valueOf(z.getExport()), z.getExportPrefix()));
		}
		return writeCsv(path, lines);
	}

	public boolean readZwData(String path) {
		boolean ok = readCsv(path, (f, em) -> {
			// An existing id is updated in place; a new one is persisted first and then filled in.
			ZahlWeg z = em.find(ZahlWeg.class, f[0]);
			if (z == null) {
				z = new ZahlWeg(f[0], 0, false, "", false);
				em.persist(z);
			}
			z.setAccId(Integer.parseInt(f[1].trim()));
			z.setText(f[2]);
			// Boolean.parseBoolean yields true only for "true" in any case; every other text
			// counts as false.
			z.setActive(Boolean.parseBoolean(f[3]));
			z.setCash(Boolean.parseBoolean(f[4]));
			z.setExport(Boolean.parseBoolean(f[5]));
			z.setExportPrefix(f[6]);
		});
		if (ok) {
			loadZwData();
		}
		return ok;
	}
}
