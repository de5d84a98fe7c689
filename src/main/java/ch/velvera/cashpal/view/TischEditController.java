/*
 * Edits a seating plan in which each room is a tab and each table is a draggable, resizable
 * button, and stores that plan in the database or in a file. drawTables builds the tabs from Room
 * and Tisch entities. The mouse handlers move buttons and resize them through a gold corner
 * handle, both snapped to a 10 px grid, and context menus on tabs, panes and buttons add, rename,
 * copy, delete or reorder items. updateTables checks the layout and then rewrites every room and
 * table row in one transaction, while saveTables and loadTables write and rebuild a flat
 * room-then-tables list. setMainApp must run before any drawing, loading or saving.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.Room;
import ch.velvera.cashpal.model.Tisch;
import ch.velvera.cashpal.model.User;
import ch.velvera.cashpal.services.cpConst;

import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.stage.FileChooser;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

/**
 * Holds the state of one open plan editor; until a save, the tab pane and its panes are the only
 * record of the user's edits.
 */
public class TischEditController implements Initializable {

    /**
     * Set once through setMainApp; all dialogs, the entity manager factory, the properties and the
     * user list are reached through it.
     */
    private Main mainApp;
    private Parent parent;
    private Tisch selTisch;

    /**
     * Values recorded on mouse press; the button drag handler and the resize handler both read
     * orgSceneX/Y, so the most recent press sets the origin for either.
     */
    double orgSceneX;
    double orgSceneY;
    double orgTranslateX;
    double orgTranslateY;
    /**
     * Button size when a resize handle was pressed, set in setUpDragging and read by
     * resizeEventHandler.
     */
    double orgWidth;
    double orgHeight;

    /**
     * True from the first drag event until release; the button action handler in newButton ignores
     * clicks while it is set, so a drag is not treated as a click.
     */
    boolean dragging = false;

    @FXML
    private TabPane tTabPane;

    @FXML
    private Button btnUser;

    @FXML
    private Label lblMessage;

    private HashMap<String, Tab> myTabs;

    /**
     * Keyed by table number and rebuilt on each updateTables call, only to detect duplicate
     * numbers among visible buttons.
     */
    private HashMap<String, TischButton> myButtons;

    private DecimalFormat df = new DecimalFormat("###,##0.00");

    static class Wrapper<T> { // wrapper class is used to wrap primitive or immutable types
        T value;
    }

    Wrapper<Point2D> mouseLocation = new Wrapper<Point2D>();

    EventHandler<MouseEvent> btnOnMousePressedEventHandler =
            new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent t) {
                    ((TischButton) (t.getSource())).setCursor(Cursor.CLOSED_HAND);
                    // The drag handler measures the whole offset from these start values instead
                    // of summing per-event steps, so grid snapping does not accumulate error.
                    orgSceneX = t.getSceneX();
                    orgSceneY = t.getSceneY();
                    orgTranslateX = ((TischButton) (t.getSource())).getTranslateX();
                    orgTranslateY = ((TischButton) (t.getSource())).getTranslateY();
                }
            };

    EventHandler<MouseEvent> btnOnMouseReleasedEventHandler =
            new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent t) {
                    ((TischButton) (t.getSource())).setCursor(Cursor.DEFAULT);
                    dragging = false;
                }
            };

    EventHandler<MouseEvent> btnOnMouseDraggedEventHandler =
            new EventHandler<MouseEvent>() {

                @Override
                public void handle(MouseEvent t) {
                    dragging = true;
                    double offsetX = t.getSceneX() - orgSceneX;
                    double offsetY = t.getSceneY() - orgSceneY;
                    double newTranslateX = orgTranslateX + offsetX;
                    // Each axis below is bounded and snapped on its own; if a move would leave the
                    // pane on one axis, that coordinate keeps its last value while the other still
                    // follows. Snap example: 37 gives round(74) = 74, long division 74 / 20 = 3,
                    // times 10 = 30; 39.8 gives round(79.6) = 80 and thus 40.
                    double newTranslateY = orgTranslateY + offsetY;

                    // keep the button inside the tab pane and snap it to a 10 px grid
                    if (newTranslateX < (tTabPane.getWidth() - ((TischButton) (t.getSource())).getWidth()) && newTranslateX >= 0) {
                        ((TischButton) (t.getSource())).setTranslateX(Math.round(newTranslateX / 10.0d * 20.0d) / 20L * 10L);
                    }
                    // The vertical bound subtracts a further 50 px from the pane height, the same
                    // margin the resize handler uses.
                    if (newTranslateY < (tTabPane.getHeight() - ((TischButton) (t.getSource())).getHeight() - 50.0d) && newTranslateY >= 0) {
                        ((TischButton) (t.getSource())).setTranslateY(Math.round(newTranslateY / 10.0d * 20.0d) / 20L * 10L);
                    }
                }
            };

    // resizes the button belonging to the dragged resize handle
    EventHandler<MouseEvent> resizeEventHandler = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {

            // The source is a myCircle because this handler is installed only on resize handles in
            // newButton.
            myCircle c = (myCircle) event.getSource();
            TischButton btn = c.getBtn();
            // Mouse movement since the handle was pressed, measured from the origin that
            // setUpDragging records.
            double deltaX = event.getSceneX() - orgSceneX;
            double deltaY = event.getSceneY() - orgSceneY;

            // orgWidth and orgHeight hold the button's size when the handle was pressed, so
            // these are the new size values, not positions.
            double newWidth = orgWidth + deltaX;
            double newHeight = orgHeight + deltaY;

            // new width and height stay inside the tab pane and snap to a 10 px grid
            if (tTabPane.getWidth() > btn.getTranslateX() + newWidth && newWidth >= 0) {
                // The right edge must stay strictly inside the tab pane width. Example: orgWidth
                // 80 and deltaX 27 give 107, round(214) = 214, 214 / 20 = 10, times 10 = 100.
                btn.setPrefWidth(Math.round(newWidth / 10.0d * 20.0d) / 20L * 10L);
            }
            // The bottom edge must stay 50 px above the pane height, matching the drag bound.
            if (tTabPane.getHeight() - 50.0d > newHeight + btn.getTranslateY() && newHeight >= 0) {
                btn.setPrefHeight(Math.round(newHeight / 10.0d * 20.0d) / 20L * 10L);
            }
        }
    };

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /**
     * Only the first call takes effect; later calls are ignored.
     */
    public void setMainApp(Main mainApp) {
        if (this.mainApp == null) {
            this.mainApp = mainApp;
        }
    }

    @FXML
    public void refreshTables() {
        // drawTables rebuilds every tab from the database, so a confirmed reload drops unsaved
        // edits; any other dialog result does nothing.
        int dlgResult = mainApp.showYesNoDialog(null, "Tischplan neu laden?");
        switch (dlgResult) {
            case cpConst.DLG_OK:
                drawTables();
                break;
        }
    }

    @FXML
    public void updateTables() {
        // A fresh map on each call, so duplicates are judged only on the current layout.
        myButtons = new HashMap<>();
        boolean doppelt = false;

        int i = 1;

        for (Tab t : tTabPane.getTabs()) {
            for (Node n : ((Pane) t.getContent()).getChildren()) {
                if (n instanceof TischButton) {
                    TischButton tb = (TischButton) n;
                    // Hidden buttons are tables deleted through the context menu; they remain in
                    // the pane but are skipped here and in every save path.
                    if (!tb.isVisible()) {
                        continue;
                    }
                    // The first visible button with a number is stored and its table flagged not
                    // open; every later button with that number is flagged open instead, which the
                    // warning calls the red marking. Both cases set the current user's id and call
                    // setState.
                    if (!myButtons.containsKey(tb.getTable().getTischNr())) {
                        myButtons.put(tb.getTable().getTischNr(), tb);
                        tb.getTable().setOpen(false);
                        tb.getTable().setUserId(mainApp.currentUser.getId());
                        tb.setState(mainApp.currentUser.getId());
                    } else {
                        tb.getTable().setOpen(true);
                        tb.getTable().setUserId(mainApp.currentUser.getId());
                        tb.setState(mainApp.currentUser.getId());
                        doppelt = true;
                    }
                }
            }
        }
        // A duplicate aborts before the database is touched; the flags set above remain on the
        // in-memory tables.
        if (doppelt) {
            mainApp.showMsgDialog(null, "Doppelte Tischnamen vorhanden (rot markiert). Bitte korrigieren.", cpConst.DLG_WARN);
            return;
        }

        EntityManager em = mainApp.emf.createEntityManager();
        // Saving is refused while any stored table is open or has a nonzero open sum, because the
        // rewrite below deletes every table row.
        Number n = (Number) em.createQuery("select count(*) from Tisch where open is true or openSum <> 0").getSingleResult();
        if (n.intValue() > 0) {
            // Each early return closes the manager itself because it skips the close at the end.
            em.close();
            mainApp.showMsgDialog(null, "Es sind noch offene Tische vorhanden. Speichern nicht möglich.", cpConst.DLG_WARN);
            return;
        }
        int dlgResult = mainApp.showYesNoDialog(null, "Aktueller Tischplan überschreiben?");
        if (dlgResult != cpConst.DLG_OK) {
            em.close();
            return;
        }
        // All deletes and inserts run in one transaction, so an exception rolls the database back
        // to the previous plan.
        em.getTransaction().begin();
        try {
            // Every room and table row is removed, including the per-user direct-sale tables that
            // are recreated below.
            em.createNativeQuery("delete from rooms").executeUpdate();
            em.createNativeQuery("delete from tische").executeUpdate();

            // Room 0 is the fixed direct-sale room; drawTables skips room id 0, so it never
            // appears as a tab.
            em.createNativeQuery("insert into rooms values(0, true, 'Direkt', 0)").executeUpdate();

            // Creates one direct-sale table, named "OTC:" plus the user id in room index 0, for
            // each user who is neither admin nor training.
            for (User usr : mainApp.userData.values()) {
                if (usr.isAdmin() || usr.isTraining()) {
                    continue;
                }
                Tisch tbl = new Tisch("OTC:" + Integer.toString(usr.getId()), "Direktverkauf", 0);
                tbl.setActive(true);
                em.persist(tbl);
            }

            // Rooms are numbered from 1 in current tab order, with the same number in roomId and
            // seq; tables link through roomIndex, which drawTables matches against roomId.
            // Example: tabs Saal, Bar become rooms 1 and 2.
            i = 1;
            for (Tab t : tTabPane.getTabs()) {
                Room r = new Room();
                r.setName(t.getText());
                r.setActive(true);
                r.setSeq(i);
                r.setRoomId(i);
                em.persist(r);
                // Named n1 because the count result n is still in scope here.
                for (Node n1 : ((Pane) t.getContent()).getChildren()) {
                    if (n1 instanceof TischButton) {
                        TischButton tb = (TischButton) n1;
                        if (!tb.isVisible()) {
                            continue;
                        }
                        Tisch ti = tb.getTable();
                        // The stored number comes from the button text, so renames carry over;
                        // open state, open sum and user are reset, and position and size come from
                        // translate and preferred size.
                        ti.setActive(tb.getTable().isActive());
                        ti.setOpen(false);
                        ti.setOpenSum(0d);
                        ti.setRoom(r.getName());
                        ti.setRoomIndex(r.getSeq());
                        ti.setTischNr(tb.getText());
                        ti.setUserId(0);
                        ti.setUserName("");
                        ti.setPosX(tb.getTranslateX());
                        ti.setPosY(tb.getTranslateY());
                        ti.setSizeX(tb.getPrefWidth());
                        ti.setSizeY(tb.getPrefHeight());
                        // Persists the same Tisch objects the buttons hold, so what is written
                        // matches what is on screen.
                        em.persist(ti);
                    }
                }
                i++;
            }
            em.getTransaction().commit();
            em.close();
            // Tells the main application that the stored tables changed.
            mainApp.reloadTische = true;
        } catch (Exception ex) {
            // On failure the stack trace is printed and the transaction rolled back; the user sees
            // no dialog.
            ex.printStackTrace();
            em.getTransaction().rollback();
        }
        // This close is only reached on commit or on exception.
        if (em.isOpen()) {
            em.close();
        }
    }

    @FXML
    public void saveTables() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Tischplan speichern");
        // Starts in the last used folder from the properties, or in "c:/" when that folder does
        // not exist.
        File dir = new File(mainApp.props.getProperty("importdir", "c:/"));
        if (!dir.exists()) {
            dir = new File("c:/");
        }
        fc.setInitialDirectory(dir);
        fc.setInitialFileName("Tischplan.tpl");
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Tischplan-Files", "*.tpl"),
                new FileChooser.ExtensionFilter("Alle Dateien", "*.*")
        );

        File f = fc.showSaveDialog(null);
        int i;
        if (f != null) {
            // The chosen folder becomes the new importdir and is written to the config file, so
            // both save and load open there next time.
            mainApp.props.setProperty("importdir", f.getParentFile().getAbsolutePath());
            mainApp.writeProperties("cashpal.cfg");
            i = 1;
            // Each Room is followed directly by its visible tables; loadTables depends on this
            // order to put each Tisch into the pane of the Room before it.
            List<Object> al = new ArrayList<>();
            for (Tab t : tTabPane.getTabs()) {
                Room r = new Room();
                r.setName(t.getText());
                r.setActive(true);
                // Numbered from 1 in tab order, as in updateTables.
                r.setRoomId(i);
                r.setSeq(i);
                al.add(r);
                for (Node n : ((Pane) t.getContent()).getChildren()) {
                    if (n instanceof TischButton) {
                        TischButton tb = (TischButton) n;
                        if (!tb.isVisible()) {
                            continue;
                        }
                        // The same resets as in updateTables; they also change the Tisch objects
                        // held by the on-screen buttons.
                        Tisch ti = tb.getTable();
                        ti.setActive(tb.getTable().isActive());
                        ti.setOpen(false);
                        ti.setOpenSum(0d);
                        ti.setRoom(r.getName());
                        ti.setRoomIndex(r.getSeq());
                        ti.setTischNr(tb.getText());
                        ti.setUserId(0);
                        ti.setUserName("");
                        ti.setPosX(tb.getTranslateX());
                        ti.setPosY(tb.getTranslateY());
                        ti.setSizeX(tb.getPrefWidth());
                        ti.setSizeY(tb.getPrefHeight());
                        al.add(ti);
                    }
                }
                i++;
            }
            // The boolean from serToFile picks the message; both messages use DLG_WARN.
            if (mainApp.serToFile(al, f.getAbsolutePath())) {
                mainApp.showMsgDialog(null, "Datei erfolgreich exportiert.", cpConst.DLG_WARN);
            } else {
                mainApp.showMsgDialog(null, "Der Export ist fehlgeschlagen.", cpConst.DLG_WARN);
            }
        }
    }

    @FXML
    public void loadTables() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Tischplan laden");
        File dir = new File(mainApp.props.getProperty("importdir", "c:/"));
        if (!dir.exists()) {
            dir = new File("c:/");
        }

        fc.setInitialDirectory(dir);
        fc.setInitialFileName("Tischplan.tpl");
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Tischplan-Files", "*.tpl"),
                new FileChooser.ExtensionFilter("Alle Dateien", "*.*")
        );

        File f = fc.showOpenDialog(null);
        int i;
        if (f != null) {
            mainApp.props.setProperty("importdir", f.getParentFile().getAbsolutePath());
            mainApp.writeProperties("cashpal.cfg");
            i = 0;
            List<Object> al = mainApp.fileToSer(f.getAbsolutePath());
            // A null result means the read failed; the current tabs then stay as they were.
            if (al != null) {
                // Existing tabs and their unsaved edits are dropped only after the file was read.
                tTabPane.getTabs().clear();
                // cp always points to the pane of the latest Room seen; each Tisch that follows is
                // added there. Tabs appear in list order, and the room's stored active flag and
                // seq are not used.
                Pane cp = null;
                for (Object o1 : al) {
                if (o1 instanceof Room) {
                    Room r = (Room) o1;
                    // Each room gets a new tab and pane with the same right-click "new table" menu
                    // that drawTables builds.
                    Tab tabitm = new myTab(mainApp, r.getName());
                    tTabPane.getTabs().add(tabitm);
                    Pane tp = new Pane();
                    ContextMenu contextMenu = new ContextMenu();
                    MenuItem copy = new MenuItem("Neuer Tisch ...");
                    contextMenu.getItems().addAll(copy);
                    copy.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            // A new table starts as "Neu" with an empty room and index 0 at (5,
                            // 5); room name and index are filled in when the plan is saved.
                            Tisch tn = new Tisch("Neu", "", 0);
                            tn.setActive(true);
                            TischButton btn2 = newButton(tp, tn);
                            tp.getChildren().add(btn2);
                            btn2.setTranslateX(5);
                            btn2.setTranslateY(5);
                        }
                    });
                    tp.setOnMousePressed(new EventHandler<MouseEvent>() {
                        @Override
                        public void handle(MouseEvent event) {
                            // Only a secondary-button press opens the menu.
                            if (event.isSecondaryButtonDown()) {
                                contextMenu.show(tp,
                                        event.getScreenX(),
                                        event.getScreenY());
                            }
                        }
                    });
                    tabitm.setContent(tp);
                    cp = tp;
                } 
                if (o1 instanceof Tisch) {
                    Tisch t = (Tisch) o1;
                    // The button is added before its position and size are set; adding it fires
                    // the parent listener in newButton, which puts the resize handle into the same
                    // pane.
                    TischButton btn = newButton(cp, t);
                    cp.getChildren().add(btn);
                    btn.activate(t.isActive());
                    btn.setTranslateX(t.getPosX());
                    btn.setTranslateY(t.getPosY());
                    btn.setPrefWidth(t.getSizeX());
                    btn.setPrefHeight(t.getSizeY());
                }
            }
                mainApp.showMsgDialog(null, "Tischplan erfolgreich geladen.", cpConst.DLG_WARN);
            } else {
                mainApp.showMsgDialog(null, "Der Import ist fehlgeschlagen.", cpConst.DLG_WARN);
            }
        }
     }

    @FXML
    private void handleTableBtn(Tisch tbl) {
    }

    @FXML
    private void handleExitButton(ActionEvent event) {
        // Restores the cursor, re-enables the main timers and removes this editor's root node,
        // which setParent must have supplied.
        mainApp.cursorDefault();
        mainApp.enableTimers();
        mainApp.rootLayout.getChildren().remove(parent);
    }

    public void drawTables() {
        EntityManager em = mainApp.emf.createEntityManager();
        myTabs = new HashMap<>();
        try {
            // Tabs are created in the order the query returns the rooms.
            TypedQuery<Room> query = em.createQuery("select r from Room r", Room.class);
            List<Room> results = query.getResultList();

            tTabPane.getTabs().clear();
            Double z = tTabPane.getWidth() - 300d;
            for (Room r : results) {
                // Room id 0 is the direct-sale room written by updateTables; its tables are not
                // shown for editing.
                if (r.getRoomId() == 0) {
                    continue;
                }
                Tab tabitm = new myTab(mainApp, r.getName());
                tTabPane.getTabs().add(tabitm);
                Pane tp = new Pane();
                ContextMenu contextMenu = new ContextMenu();
                MenuItem copy = new MenuItem("Neuer Tisch ...");
                contextMenu.getItems().addAll(copy);
                copy.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        Tisch tn = new Tisch("Neu", "", 0);
                        tn.setActive(true);
                        TischButton btn2 = newButton(tp, tn);
                        tp.getChildren().add(btn2);
                        btn2.setTranslateX(5);
                        btn2.setTranslateY(5);
                    }
                });
                tp.setOnMousePressed(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        if (event.isSecondaryButtonDown()) {
                            contextMenu.show(tp,
                                    event.getScreenX(),
                                    event.getScreenY());
                        }
                    }
                });
                tabitm.setContent(tp);
                // A table belongs to the room whose id equals its roomIndex; ordering by number
                // also sets the order of buttons in the pane.
                TypedQuery<Tisch> qry = em.createQuery("select t from Tisch t where t.roomIndex = :P order by t.tischNr", Tisch.class);
                qry.setParameter("P", r.getRoomId());
                for (Tisch t : qry.getResultList()) {
                    TischButton btn = newButton(tp, t);
                    tp.getChildren().add(btn);
                    btn.activate(t.isActive());
                    btn.setTranslateX(t.getPosX());
                    btn.setTranslateY(t.getPosY());
                    btn.setPrefWidth(t.getSizeX());
                    btn.setPrefHeight(t.getSizeY());
                }
            }
            // The manager is closed here on success and in the catch block on failure.
            em.close();
        } catch (Exception ex) {
            if (em.isOpen()) {
                em.close();
            }
            ex.printStackTrace();
        }
    }

    public void setParent(Parent parent) {
        this.parent = parent;
    }

    // remembers the start position and button size when the resize handle is pressed
    private void setUpDragging(myCircle circle) {

        // The press records the scene position and the button's current size, and
        // resizeEventHandler computes the new size from these.
        circle.setOnMousePressed(event -> {
            // The cursor is set on the handle's parent pane, not on the handle.
            circle.getParent().setCursor(Cursor.CLOSED_HAND);
            orgSceneX = event.getSceneX();
            orgSceneY = event.getSceneY();

            orgHeight = circle.getBtn().getHeight();
            orgWidth = circle.getBtn().getWidth();
        });

        circle.setOnMouseReleased(event -> {
            circle.getParent().setCursor(Cursor.DEFAULT);
        });
    }

    public TischButton newButton(Pane tp, Tisch t) {
        // Every call builds a new button with its own menu, drag handlers and resize handle; the
        // caller must add it to tp for the handle to appear.
        TischButton btn = new TischButton(0, t.getTischNr(), t, true);
        btn.setMainApp(mainApp);
        btn.activate(t.isActive());
        btn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // Clicks are ignored while a drag is in progress.
                if (!dragging) {
                    TischButton btn = (TischButton) e.getSource();
                    handleTableBtn(btn.getTable());
                }
            }
        });

        ContextMenu contextMenu = new ContextMenu();
        MenuItem copy = new MenuItem("Kopieren ...");
        MenuItem rename = new MenuItem("Umbenennen ...");
        MenuItem delete = new MenuItem("Löschen ...");
        SeparatorMenuItem sitm = new SeparatorMenuItem();
        MenuItem activate = new MenuItem("Aktivieren");
        MenuItem deactivate = new MenuItem("Deaktivieren");
        contextMenu.getItems().addAll(copy, rename, delete, sitm, activate, deactivate);
        activate.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                btn.activate(true);
            }
        });
        deactivate.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // An open table cannot be deactivated; the menu item then does nothing.
                if (btn.getTable().isOpen()) {
                    return;
                }
                btn.activate(false);
            }
        });
        rename.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The name is trimmed, and cancel or blank input changes nothing; duplicate names
                // are only caught by updateTables.
                String newName = mainApp.showTextinputDialogSL(null, "Tisch umbenennen", btn.getTable().getTischNr().trim(), 0);
                if (newName != null && !newName.trim().isEmpty()) {
                    btn.getTable().setTischNr(newName.trim());
                    btn.setText(newName.trim());
                }
            }
        });
        delete.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                int dlgr = mainApp.showYesNoDialog(null, "Tisch " + btn.getText() + " löschen?");
                if (dlgr == cpConst.DLG_OK) {
                    // Deleting hides the button and clears its text instead of removing it. Every
                    // save path skips invisible buttons, so the table leaves the plan on the next
                    // save, and the bound resize handle is hidden with it.
                    btn.setVisible(false);
                    btn.setText("");
                }
            }
        });
        copy.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The copy keeps the table number, so updateTables rejects it as a duplicate until
                // it is renamed; it is offset by 3 px and keeps the preferred size.
                Tisch tn = new Tisch(btn.getTable().getTischNr(), btn.getTable().getRoom(), btn.getTable().getRoomIndex());
                tn.setActive(true);
                TischButton btn2 = newButton(tp, tn);
                tp.getChildren().add(btn2);
                btn2.setTranslateX(btn.getTranslateX() + 3);
                btn2.setTranslateY(btn.getTranslateY() + 3);
                btn2.setPrefWidth(btn.getPrefWidth());
                btn2.setPrefHeight(btn.getPrefHeight());
            }
        });
        btn.setContextMenu(contextMenu);
        // All buttons share these three handlers, and through them the origin fields and the
        // dragging flag.
        btn.setOnMousePressed(btnOnMousePressedEventHandler);
        btn.setOnMouseDragged(btnOnMouseDraggedEventHandler);
        btn.setOnMouseReleased(btnOnMouseReleasedEventHandler);
        // A gold handle of radius 5 at the button's bottom-right corner; the bindings keep it on
        // the corner while the button moves or resizes, and hide it with the button.
        myCircle resizeHandleSE = new myCircle(5.0d, Color.GOLD, btn);
        resizeHandleSE.visibleProperty().bind(btn.visibleProperty());
        resizeHandleSE.centerXProperty().bind(btn.translateXProperty().add(btn.widthProperty()));
        resizeHandleSE.centerYProperty().bind(btn.translateYProperty().add(btn.heightProperty()));

        // update circle parent if pane is changed
        btn.parentProperty().addListener((obs, oldParent, newParent) -> {

            // The handle cannot be placed when it is created because the button has no parent yet.
            // When the button joins a pane, the handle is moved out of any old pane into the new
            // one, after the button, so it is drawn on top. The loop runs once for the single
            // handle.
            for (Circle c : Arrays.asList(resizeHandleSE)) {
                Pane currentParent = (Pane) c.getParent();
                if (currentParent != null) {
                    currentParent.getChildren().remove(c);
                }
                ((Pane) newParent).getChildren().add(c);
            }
        });
        // Dragging the handle resizes the button; press and release come from setUpDragging.
        resizeHandleSE.setOnMouseDragged(resizeEventHandler);
        setUpDragging(resizeHandleSE);
        return btn;
    }

    /**
     * Circle that remembers the button it resizes; the no-arg constructor leaves that button null.
     */
    public class myCircle extends Circle {

        private TischButton myButton;

        public myCircle() {
        }

        public myCircle(Double radius, Paint color, TischButton btn) {
            super(radius, color);
            myButton = btn;
        }

        public TischButton getBtn() {
            return myButton;
        }
    }

    /**
     * Tab whose context menu moves, adds, renames and deletes rooms; as an inner class it works
     * directly on the controller's tTabPane.
     */
    public class myTab extends Tab {

        private Main mainApp;

        public myTab() {
        }

        public myTab(Main ma, String text) {
            super(text);
            mainApp = ma;

            ContextMenu contextMenu = new ContextMenu();

            MenuItem left = new MenuItem("<<---");
            MenuItem right = new MenuItem("--->>");
            SeparatorMenuItem sitm = new SeparatorMenuItem();
            MenuItem neu = new MenuItem("Neuer Raum ...");
            MenuItem rename = new MenuItem("Umbenennen ...");
            MenuItem delete = new MenuItem("Löschen ...");

            contextMenu.getItems().addAll(left, right, sitm, neu, rename, delete);

            rename.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    rename();
                }
            });
            left.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // move treats 0 as left and any other value as right.
                    move(0);
                }
            });
            right.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    move(1);
                }
            });
            neu.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    add();
                }
            });
            delete.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    delete();
                }
            });
            setContextMenu(contextMenu);
        }

        private void rename() {
            // The name is trimmed, and cancel or blank input leaves it unchanged; the tab is
            // selected afterwards.
            String newName = mainApp.showTextinputDialogSL(null, "Raum umbenennen", this.getText().trim(), 0);
            if (newName != null && !newName.trim().isEmpty()) {
                this.setText(newName.trim());
                tTabPane.getSelectionModel().select(this);
            }
        }

        private void add() {
            // A valid name appends a new tab at the end, with an empty pane and the same "new
            // table" menu, and selects it.
            String newName = mainApp.showTextinputDialogSL(null, "Neuen Raum erfassen", "<NEU>", 0);
            if (newName != null && !newName.trim().isEmpty()) {
                Tab tabitm = new myTab(mainApp, newName);
                tTabPane.getTabs().add(tabitm);

                Pane tp = new Pane();

                ContextMenu contextMenu = new ContextMenu();
                MenuItem copy = new MenuItem("Neuer Tisch ...");
                contextMenu.getItems().addAll(copy);
                copy.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        Tisch tn = new Tisch("Neu", "", 0);
                        tn.setActive(true);
                        TischButton btn2 = newButton(tp, tn);
                        tp.getChildren().add(btn2);
                        btn2.setTranslateX(5);
                        btn2.setTranslateY(5);
                    }
                });
                tp.setOnMousePressed(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        if (event.isSecondaryButtonDown()) {
                            contextMenu.show(tp,
                                    event.getScreenX(),
                                    event.getScreenY());
                        }
                    }
                });
                tabitm.setContent(tp);
                tTabPane.getSelectionModel().select(tabitm);

            }
        }

        private void delete() {
            // Refuses when this is the only tab, so the plan always keeps at least one room.
            if (tTabPane.getTabs().size() < 2) {
                mainApp.showMsgDialog(null, "Der einzige/letzte Raum kann nicht gelöscht werden!", cpConst.DLG_WARN);
                return;
            }

            // Removing the tab also drops its pane and buttons; nothing is stored until the plan
            // is saved.
            int dlgr = mainApp.showYesNoDialog(null, "Raum " + this.getText() + " löschen?");
            if (dlgr == cpConst.DLG_OK) {
                tTabPane.getTabs().remove(this);
            }
        }

        private void move(int dir) {
            int myInd = tTabPane.getTabs().indexOf(this);
            // Moving past either end does nothing.
            if (dir == 0 && myInd == 0) {
                return;
            }
            if (dir == 1 && myInd == tTabPane.getTabs().size() - 1) {
                return;
            }
            if (dir == 0) {
                myInd -= 1;
            } else {
                myInd += 1;
            }
            // Example: in tabs A, B, C, moving B right gives index 2; removing B leaves A, C, and
            // inserting at 2 gives A, C, B.
            tTabPane.getTabs().remove(this);
            tTabPane.getTabs().add(myInd, this);
            tTabPane.getSelectionModel().select(this);
        }
    }
}
