/*
 * Tests the keys of the booking screen: the sort dialog for group and article keys, editing a key
 * with the colour pickers, copying colours from one key to another, and where new keys land. The
 * keys are checked as drawn, by reading the captions of the pane that holds them, and in the
 * database by their sequence and colours.
 */
package ch.velvera.cashpal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.velvera.cashpal.model.Artikel;
import ch.velvera.cashpal.model.WarenGruppe;
import ch.velvera.cashpal.view.ArtButton;
import ch.velvera.cashpal.view.WgButton;

import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

/**
 * The keys of the booking screen: sorting, editing, copying colours, the colour picker (S15-S17).
 */
class KeyButtonTest extends MasterDataBase {

    /**
     * A goods group with this name and key sequence.
     */
    private WarenGruppe group(String name, int seq) {
        WarenGruppe w = new WarenGruppe("0|||0|" + name);
        w.setBtnSeq(seq);
        return w;
    }

    /** The captions of the keys as drawn, in their order. */
    private String drawn(Class<? extends Button> type) {
        // The pane holding the first shown key of this type lists all its keys in drawn order.
        Pane tiles = (Pane) lookup((Node b) -> type.isInstance(b) && b.getScene() != null).query().getParent();
        return tiles.getChildren().stream().map(b -> ((Button) b).getText()).collect(Collectors.joining(","));
    }

    private <T extends Node> T key(Class<T> type, String text) {
        // Only keys in a scene count, so keys of screens no longer shown are skipped.
        return lookup((Node b) -> type.isInstance(b) && text.equals(((Button) b).getText()) && b.getScene() != null).query();
    }

    @Test
    void sortEditAndColourTheKeys() throws Exception {
        startFresh("shutdown=0");
        persist(group("Bier", 2), group("Wein", 3));
        // The three articles in group 0, Allgemein, in the order 1, 2, 3.
        persist(article("Lager", 0, 1), article("Pils", 0, 2), article("Stout", 0, 3));
        app.loadDbData();
        logon("1234");
        assertEquals("Allgemein,Bier,Wein", drawn(WgButton.class));

        menu(key(WgButton.class, "Wein"), "Sortieren ...");
        // The sort dialog opens with the key it was called from selected.
        assertEquals("Wein", ((WarenGruppe) ((WgButton) ((javafx.scene.control.TableView<?>) top("#btnTable"))
                .getSelectionModel().getSelectedItem()).getWg()).getName());
        press("Ganz nach oben");
        press("OK");
        assertEquals("Wein,Allgemein,Bier", drawn(WgButton.class));

        clickOn(key(WgButton.class, "Allgemein"));
        menu(key(ArtButton.class, "Stout"), "Sortieren ...");
        press("Nach oben");
        press("Nach oben");
        // Two presses bring Stout from third place to the top; the third press leaves it there,
        // and its stored sequence becomes 1.
        press("Nach oben");
        press("OK");
        assertEquals("Stout,Lager,Pils", drawn(ArtButton.class));
        assertEquals(1, ((Artikel) one("select a from Artikel a where a.artText = 'Stout'")).getBtnSeq());

        menu(key(ArtButton.class, "Pils"), "Bearbeiten ...");
        fill("#tfBtnText", "Pilsner");
        press("Schriftfarbe ...");
        press("255,0,0");
        press("Hintergrundfarbe ...");
        // Cancelling the background picker keeps the white background.
        press("Abbrechen");
        press("OK");
        assertTrue(key(ArtButton.class, "Pilsner").getStyle().contains("-fx-text-fill: rgb(255,0,0)"));
        Artikel pils = (Artikel) one("select a from Artikel a where a.artText = 'Pils'");
        assertEquals("255,0,0|255,255,255", pils.getForeColor() + "|" + pils.getBackColor());

        menu(key(ArtButton.class, "Pilsner"), "Farben kopieren");
        menu(key(WgButton.class, "Allgemein"), "Farben einsetzen");
        WarenGruppe zero = (WarenGruppe) one("select w from WarenGruppe w where w.uid = 0");
        // Pasting changes group 0 in place; the count shows that no group was added.
        assertEquals("255,0,0|255,255,255", zero.getForeColor() + "|" + zero.getBackColor());
        assertEquals(3L, one("select count(w) from WarenGruppe w"));
    }

    @Test
    void newKeysComeLastAndNewColoursAreRemembered() throws Exception {
        startFresh("shutdown=0");
        persist(group("Bier", 2));
        app.loadDbData();
        openSettings("1234", "Warengruppen");
        press("Neu");
        fill("#tfName", "Wein");
        clickOn("#tfBtnText");
        press("Hintergrundfarbe ...");
        // The chosen background colour is used again for the next new key.
        press("255,204,0");
        press("OK");
        press("Schliessen");
        press("Einstellungen");
        press("Artikel");
        press("Neu");
        assertTrue(((Button) top("#artButton")).getStyle().contains("rgb(255,204,0)"));
        fill("#tfName", "Pils");
        clickOn("#tfBtnText");
        press("OK");
        press("Schliessen");
        press("Schliessen");
        // The new group is drawn after the existing ones.
        assertEquals("Allgemein,Bier,Wein", drawn(WgButton.class));
        // Pils is the only article, so it gets sequence 1.
        assertEquals(1, ((Artikel) one("select a from Artikel a where a.artText = 'Pils'")).getBtnSeq());
    }
}
