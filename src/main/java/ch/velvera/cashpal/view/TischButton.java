package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.Tisch;

import java.text.DecimalFormat;

import javafx.geometry.Pos;
import javafx.scene.control.Button;

/**
 * Table key on the cash register's table plan; the colour of its face shows free, occupied by this
 * waiter, occupied by another waiter or deactivated.
 */
public class TischButton extends Button
{
   private int btnId;
   private String label;
   private Tisch table; // die Datenbankdaten
   private Main mainApp;
   private Button myself;
   private DecimalFormat df = new DecimalFormat("###,##0.00");

   public TischButton(int btnId, String label, Tisch table, Boolean edit)
   {
      // Fixed size so that all tables on the plan line up in the same grid.
      this.setPrefSize(135, 115);
      this.setId("tblButton");
      this.setWrapText(true);
      this.setAlignment(Pos.TOP_CENTER);
      this.btnId = btnId;
      this.label = label;
      this.table = table;
      this.setText(label);
      // Starts in the "free" colours until setTable() sets the real state.
      this.setStyle("-fx-background-color: white,grey,lightgreen; -fx-text-fill: rgb("+ "0,0,0);");
   }
   
   // der Button muss seine eigene ID kennen
   public int getBtnId()
   {
      return btnId;
   }

   public void setBtnId(int btnId)
   {
      this.btnId = btnId;
   }

   public String getLabel()
   {
      return label;
   }

   public void setLabel(String label)
   {
      this.label = label;
   }

   public Tisch getTable()
   {
      return table;
   }

   /**
    * mainApp must be set before this call, since the OTC branch and setState() use it.
    */
   public void setTable(Tisch table)
   {
      this.table = table;
      // bei einem OnTheCounter-Tisch den Labeltext entsprechend setzen und die Taste aktivieren
      if (table.getTischNr().startsWith("OTC"))
      {
         // An OTC table number has the form "OTC:<n>"; the label becomes the name of the entry at
         // index n in userData. A number without ":" or with a non-numeric part throws.
         this.setLabel(mainApp.userData.get(Integer.parseInt(table.getTischNr().split(":")[1])).getUserName());
         table.setActive(true);
      }
      // For an occupied table the label gets a second line with the open total, e.g. 1234.5 shows
      // as "1,234.50" in an English locale.
      if (table.isOpen())
      {
          // bei einem besetzten Tisch die aktuelle Summe anzeigen
          setText(this.getLabel() + "\n" + this.df.format(table.getOpenSum()));
      }
      else
         setText(this.getLabel());
      // Colour against the logged-in waiter, so a table shows red only for the waiter who holds
      // it.
      this.setState(mainApp.currentUser.getId());
      this.setDisabled(!table.isActive());
   }

   /**
    * opId is compared with the user id of the table's owner; only an open table depends on it.
    */
   public void setState(int opId)
   {
      // korrekte Farbe setzen
      if (table.isOpen())
      {
         if (table.getUserId() == opId)
            // der Tisch ist von diesem Kellner besetzt
            this.setStyle("-fx-background-color: white,grey,red; -fx-text-fill: rgb(" + "0,0,0);");
         else
             // der Tisch ist von einem anderen Kellner besetzt
            this.setStyle("-fx-background-color: white,grey,grey; -fx-text-fill: rgb(" + "0,0,0);");
      }
      else
      {
         if (this.table.isActive() )
            // der Tisch ist frei
            this.setStyle("-fx-background-color: white,grey,lightgreen; -fx-text-fill: rgb(" + "0,0,0);");
         else
            // der Tisch ist deaktiviert
            this.setStyle("-fx-background-color: white,lightgrey,lightgrey; -fx-text-fill: transparent;");
      }
   }

   public void setMainApp(Main mainApp)
   {
      this.mainApp = mainApp;
   }

   // Methode, um den Tisch (active = true) zu aktivieren bzw. (active = false) zu deaktivieren
   public void activate(boolean active)
   {
      // ein besetzter Tisch kann nicht deaktiviert werden; ändern dürfen nur Admin oder Manager
      if (table.isOpen() && !active) return;
      // On-the-counter Tische können nicht verändert werden
      if (!table.getTischNr().startsWith("OTC") && (mainApp.currentUser.isAdmin() || mainApp.currentUser.isIsManager()) )
      {
         // The change is made only on the entity held here and is not written to the database in
         // this class.
         table.setActive(active);
         // Anzeige aktualisieren (Status aktiv, Farbe)
         this.setTable(table);
      }
   }
}
