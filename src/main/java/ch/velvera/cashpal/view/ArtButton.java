/*
 * Button that shows one Artikel and edits it through a context menu. setArt copies the article's
 * ids, text, active and visible flags and colors onto the button. setMainApp must be called before
 * any menu action, because every handler uses mainApp. Sort, edit and paste run only for admins or
 * managers. Copy and paste share colors with other buttons through mainApp.colorClip as
 * "fore|back". Paste writes the colors back to the database through setColors.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.Artikel;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import javax.persistence.EntityManager;

public class ArtButton extends Button implements IButton {

	private int wgId;
	private int artId;
	public Double prefHeight;
	public Double prefWidth;
	private Artikel myArt;
	private Main mainApp;

	public ArtButton() {
		this.setId("artButton");
		// Captures the preferred sizes present at construction into the public fields.
		this.prefHeight = this.getPrefHeight();
		this.prefWidth = this.getPrefWidth();
		this.setWrapText(true);
		this.setAlignment(Pos.TOP_CENTER);

		ContextMenu contextMenu = new ContextMenu();
		MenuItem sort = new MenuItem("Sortieren ...");
		MenuItem edit = new MenuItem("Bearbeiten ...");
		SeparatorMenuItem sitm = new SeparatorMenuItem();
		MenuItem copy = new MenuItem("Farben kopieren");
		MenuItem paste = new MenuItem("Farben einsetzen");

		contextMenu.getItems().addAll(sort,edit,sitm,copy,paste);

		sort.setOnAction(new EventHandler<ActionEvent>() {
		    @Override
		    public void handle(ActionEvent event) {
		        if(mainApp.currentUser.isAdmin() || mainApp.currentUser.isIsManager()) {
		        	mainApp.disableTimers();
		        	// Passes 1 together with this button's group and article ids.
		        	mainApp.showSortBtn(1, wgId, artId);
					mainApp.enableTimers();
		        }
		    }
		});


		edit.setOnAction(new EventHandler<ActionEvent>() {
		    @Override
		    public void handle(ActionEvent event) {
		        if(mainApp.currentUser.isAdmin() || mainApp.currentUser.isIsManager()) {
		        	mainApp.disableTimers();
		        	// A non-null result replaces the shown article via setArt, which refreshes the
		        	// text, flags and style.
		        	Artikel art = mainApp.showEditArt(myArt);
		        	if(art != null) {
						setArt(art);
					}
					mainApp.enableTimers();
		        }
		    }
		});

		copy.setOnAction(new EventHandler<ActionEvent>() {
		    @Override
		    public void handle(ActionEvent event) {
				// Stores both color strings joined by a pipe, for example "0,0,0|255,255,255".
				mainApp.colorClip = myArt.getForeColor() + "|" +myArt.getBackColor();
		    }
		});

		paste.setOnAction(new EventHandler<ActionEvent>() {
		    @Override
		    public void handle(ActionEvent event) {
		        if(mainApp.currentUser.isAdmin() || mainApp.currentUser.isIsManager()) {
		        	// split takes a regex, so the pipe is escaped. Index 0 is the fore color and
		        	// index 1 the back color.
		        	myArt.setForeColor(mainApp.colorClip.split("\\|")[0]);
		        	myArt.setBackColor(mainApp.colorClip.split("\\|")[1]);
		        	setColors();
		        }
		    }
		});

		this.setContextMenu(contextMenu);
	}

	public Artikel getArt() {
		return myArt;
	}

	public void setArt(Artikel myArt) {
		this.myArt = myArt;
		this.artId = myArt.getUid();
		this.wgId = myArt.getWgId();
		this.setText(myArt.getArtBtnText());
		// An inactive article disables the button, and an article that is not visible hides it.
		this.setDisabled(!myArt.isActive());
		this.setVisible(myArt.isVisible());
		// The background has three layers, white, grey and the article's color. The text uses the
		// article's fore color, and each color string is inserted into CSS rgb().
		this.setStyle("-fx-background-color: white,grey,rgb(" + myArt.getBackColor() + "); -fx-text-fill: rgb(" + myArt.getForeColor() + ");");
		this.setFocusTraversable(false);
	}

	public int getWgId() {
		return wgId;
	}

	public void setWgId(int wgId) {
		this.wgId = wgId;
	}

	public int getArtId() {
		return artId;
	}

	public void setArtId(int artId) {
		this.artId = artId;
	}

	public void setMainApp(Main mainApp) {
		this.mainApp = mainApp;
	}

	@Override
	public String getBtnText() {
		return myArt.getArtBtnText();
	}

	@Override
	public String getForeColor() {
		return myArt.getForeColor();
	}

	@Override
	public String getBackColor() {
		return myArt.getBackColor();
	}

	@Override
	public int getObjId() {
		return artId;
	}

	@Override
	public Boolean btnVisible() {
		return myArt.isVisible();
	}

	@Override
	public void setObj(Object o) {
		this.setArt((Artikel)o);
	}

	/**
	 * Reapplies the style, then merges myArt in its own committed transaction so the new colors
	 * are stored.
	 */
	public void setColors() {
		this.setStyle("-fx-background-color: white,grey,rgb(" + myArt.getBackColor() + "); -fx-text-fill: rgb(" + myArt.getForeColor() + ");");
		EntityManager em = mainApp.emf.createEntityManager();
		em.getTransaction().begin();
		em.merge(myArt);
		em.getTransaction().commit();
		em.close();
	}

	@Override
	public int getSeq() {
		return myArt.getBtnSeq();
	}

	@Override
	public void setSeq(int seq) {
		// Changes only the Artikel in memory. Nothing is persisted here.
		myArt.setBtnSeq(seq);
	}

}
