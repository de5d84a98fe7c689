/*
 * Shows one product group (WarenGruppe) as a keyboard button and edits it from a context menu.
 * setWg copies the group's text, enabled and visible state and colours onto the button, and the
 * other accessors read straight from that group. Sorting, editing and pasting colours are allowed
 * only for an admin or manager. Copying colours works for any user and passes them through the
 * shared mainApp.colorClip string, which paste then reads and saves through setColors. setMainApp
 * must be called before any menu item is used, since every handler dereferences mainApp.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.WarenGruppe;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import javax.persistence.EntityManager;

public class WgButton extends Button implements IButton
{
   private int wgId;
   public Double prefHeight;
   public Double prefWidth;
   private WarenGruppe myWg;
   private Main mainApp;
   
   public WgButton()
   {
      this.setId("wgButton");
      // These take the preferred size as it stands when the constructor runs; later size changes
      // don't update the two fields.
      this.prefHeight = this.getPrefHeight();
      this.prefWidth = this.getPrefWidth();
      this.setWrapText(true);
      this.setAlignment(Pos.TOP_CENTER);
      MenuItem sort = new MenuItem("Sortieren ...");
      MenuItem edit = new MenuItem("Bearbeiten ...");
      SeparatorMenuItem sitm = new SeparatorMenuItem();
      MenuItem copy = new MenuItem("Farben kopieren");
      MenuItem paste = new MenuItem("Farben einsetzen");
      ContextMenu contextMenu = new ContextMenu();
      contextMenu.getItems().addAll(sort, edit, sitm, copy, paste);
      sort.setOnAction(new EventHandler<ActionEvent>() {
         @Override
         public void handle(ActionEvent event) {
            if (mainApp.currentUser.isAdmin() || mainApp.currentUser.isIsManager())
            {
               // Timers are paused while the sort dialog is open and resumed after it returns.
               mainApp.disableTimers();
               mainApp.showSortBtn(0, wgId, wgId);
               mainApp.enableTimers();
            }
        }
         });
      edit.setOnAction(new EventHandler<ActionEvent>() {
         @Override
         public void handle(ActionEvent event) {
            if (mainApp.currentUser.isAdmin() || mainApp.currentUser.isIsManager())
            {
               mainApp.disableTimers();
               // A non-null result replaces the shown group through setWg; with null the button
               // keeps its current text and colours.
               WarenGruppe wg = mainApp.showEditWg(myWg);
               if (wg != null)
                  // die Darstellung auf der Tastatur anpassen
                  setWg(wg);
               mainApp.enableTimers();
            }
        }
         });
      copy.setOnAction(new EventHandler<ActionEvent>() {
         @Override
         public void handle(ActionEvent event) {
            // The clip holds "fore|back", so fore "0,0,0" and back "255,255,255" give
            // "0,0,0|255,255,255".
            mainApp.colorClip = myWg.getForeColor() + "|" + myWg.getBackColor();
        }
         });
      paste.setOnAction(new EventHandler<ActionEvent>() {
         @Override
         public void handle(ActionEvent event) {
            if (mainApp.currentUser.isAdmin() || mainApp.currentUser.isIsManager())
            {
               // The pipe is escaped because split takes a regex; index 0 is the foreground and
               // index 1 the background, matching the copy format.
               myWg.setForeColor(mainApp.colorClip.split("\\|")[0]);
               myWg.setBackColor(mainApp.colorClip.split("\\|")[1]);
               setColors();
            }
        }
         });
      this.setContextMenu(contextMenu);
   }

   public WarenGruppe getWg()
   {
      return myWg;
   }

   public void setWg(WarenGruppe wg)
   {
      myWg = wg;
      // The uid is cached so getWgId and getObjId return it without touching myWg.
      wgId = wg.getUid();
      this.setText(wg.getBtnText());
      this.setDisabled(!myWg.isActive());
      this.setVisible(myWg.isVisible());
      // The background has three layers ending in the group's colour, and each colour string is
      // placed inside rgb(), so it must be comma-separated components such as "255,0,0".
      this.setStyle("-fx-background-color: white,grey,rgb(" + this.myWg.getBackColor() +
            "); -fx-text-fill: rgb(" + this.myWg.getForeColor() + ");");
      // der Button soll keinen Tastaturfokus erhalten
      this.setFocusTraversable(false);
   }

   /**
    * Applies the colours and saves the whole group in a separate transaction; the update also
    * writes any other unsaved changes on myWg (merge would insert a copy of group 0).
    */
   public void setColors()
   {
      this.setStyle("-fx-background-color: white,grey,rgb(" + this.myWg.getBackColor() +
            "); -fx-text-fill: rgb(" + this.myWg.getForeColor() + ");");
      // die Farben in der Datenbank speichern
      EntityManager em = mainApp.emf.createEntityManager();
      em.getTransaction().begin();
      em.unwrap(org.hibernate.Session.class).update(myWg);
      em.getTransaction().commit();
      em.close();
   }
   
   public int getSeq()
   {
      return myWg.getBtnSeq();
   }

   public void setSeq(int seq)
   {
      // Only the in-memory group changes; nothing here saves the new sequence.
      myWg.setBtnSeq(seq);
   }

   public int getWgId()
   {
      return wgId;
   }

   public void setWgId(int wgId)
   {
      this.wgId = wgId;
   }

   public void setMainApp(Main mainApp)
   {
      this.mainApp = mainApp;
   }

   public String getBtnText()
   {
      return myWg.getBtnText();
   }

   public String getForeColor()
   {
      return myWg.getForeColor();
   }

   public String getBackColor()
   {
      return myWg.getBackColor();
   }

   public int getObjId()
   {
      return wgId;
   }

   public Boolean btnVisible()
   {
      return myWg.isVisible();
   }

   public void setObj(Object o)
   {
      // The object must be a WarenGruppe, or the cast throws ClassCastException.
      setWg((WarenGruppe)o);
   }
}
