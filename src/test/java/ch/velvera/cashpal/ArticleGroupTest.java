/*
 * Drives the article and product-group settings through the user interface, then checks the result
 * on screen and in the database with JPQL queries. Each test starts from fresh data. Some tests
 * first store Artikel and WarenGruppe rows with persist and then call app.loadDbData so the
 * running app picks them up. keys() reads the article buttons on the main screen, so the tests
 * close the settings twice before calling it.
 */
package ch.velvera.cashpal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.velvera.cashpal.model.Artikel;
import ch.velvera.cashpal.model.WarenGruppe;
import ch.velvera.cashpal.view.ArtButton;

import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Articles and product groups in the settings (S9, S10).
 */
class ArticleGroupTest extends MasterDataBase {

    /**
     * Joins the text of every ArtButton that is visible and attached to a scene, sorted and
     * comma-separated, so button order on screen does not matter; Espresso and Tee give
     * "Espresso,Tee".
     */
    private String keys() {
        return lookup((ArtButton b) -> b.isVisible() && b.getScene() != null).queryAllAs(ArtButton.class)
                .stream().map(ArtButton::getText).sorted().collect(Collectors.joining(","));
    }

    @Test
    void articlesAddSearchEditDeleteAndTheirKeys() throws Exception {
        startFresh("shutdown=0");
        openSettings("1234", "Artikel");
        for (String[] a : new String[][] {{"Espresso", "4.20"}, {"Tee", "3.50"}}) {
            press("Neu");
            fill("#tfName", a[0]);
            // Only focuses the button-text field without typing; keys() later reads
            // "Espresso,Tee", so the button text ends up equal to the name.
            clickOn("#tfBtnText");
            fill("#tfPreis", a[1]);
            press("OK");
        }
        assertEquals(2, rows("#artTable").size());
        press("Schliessen");
        press("Schliessen");
        assertEquals("Espresso,Tee", keys());

        press("Einstellungen");
        press("Artikel");
        // The lower-case "esp" still matches Espresso and leaves Tee out, so exactly one row must
        // remain.
        fill("#tfSrch", "esp");
        press("Suchen");
        assertEquals(1, rows("#artTable").size());
        row("#artTable", "Espresso");
        press("Bearbeiten");
        fill("#tfBtnText", "Espr.");
        fill("#tfPreis", "4.50");
        press("OK");
        // The edit changes only the button text and price, so the article is still found by its
        // artText with the new price 4.5.
        assertEquals(4.5, ((Artikel) one("select a from Artikel a where a.artText = 'Espresso'")).getPreis());

        // Clears the search term so that Suchen lists both articles again and Tee can be selected.
        press("Zurücksetzen");
        press("Suchen");
        row("#artTable", "Tee");
        press("Löschen");
        assertTrue(lookup("Artikel 'Tee' löschen?").tryQuery().isPresent());
        press("Ja");
        assertEquals(1L, one("select count(a) from Artikel a"));
        press("Schliessen");
        press("Schliessen");
        // Only the renamed button of the remaining article is left on the main screen.
        assertEquals("Espr.", keys());
    }

    @Test
    void articleChecksKeepTheDialogOpen() throws Exception {
        startFresh("shutdown=0");
        openSettings("1234", "Artikel");
        press("Neu");
        press("OK");
        // The checks run in order: the empty name is reported first, then the empty button text,
        // then the empty price.
        assertTrue(message("Der Text darf nicht leer sein."));
        fill("#tfName", "Espresso");
        fill("#tfBtnText", "");
        press("OK");
        assertTrue(message("Der Button-Text darf nicht leer sein."));
        fill("#tfBtnText", "Espresso");
        fill("#tfPreis", "");
        press("OK");
        assertTrue(message("Der Preis hat ein falsches Format."));
        // The price field drops the letter as it is typed, so "4.x2" leaves "4.2".
        write("4.x2");
        assertEquals("4.2", ((javafx.scene.control.TextField) top("#tfPreis")).getText());
        press("Abbrechen");
        // Cancelling after the failed saves stores nothing.
        assertEquals(0L, one("select count(a) from Artikel a"));
    }

    /** A station that writes a decimal comma; the article's Sparte and side-dish group are gone. */
    @Test
    void editOnACommaLocaleWithSparteAndSideDishGroupGone() throws Exception {
        // The default locale is saved here and restored in finally, so later tests do not run
        // under the German locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            startFresh("shutdown=0");
            Artikel schnitzel = article("Schnitzel", 0, 1);
            schnitzel.setPreis(24.5);
            schnitzel.setAccId(7);
            schnitzel.setBeilagenGruppe(9);
            persist(schnitzel);
            app.loadDbData();
            openSettings("1234", "Artikel");
            press("Suchen");
            row("#artTable", "Schnitzel");
            press("Bearbeiten");
            // Saving unchanged must read the comma-formatted price back as 24.5 and reset the
            // dangling accId 7 and side-dish group 9 to 0.
            press("OK");
            Artikel saved = (Artikel) one("select a from Artikel a");
            assertEquals(24.5, saved.getPreis());
            assertEquals(0, saved.getAccId());
            assertEquals(0, saved.getBeilagenGruppe());

            row("#artTable", "Schnitzel");
            press("Bearbeiten");
            // With the German locale, "4,5" parses as 4.5.
            fill("#tfPreis", "4,5");
            press("OK");
            assertEquals(4.5, ((Artikel) one("select a from Artikel a")).getPreis());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void searchFiltersByGroupAndStatus() throws Exception {
        startFresh("shutdown=0");
        WarenGruppe evening = new WarenGruppe("0|||5|Abendkarte");
        persist(evening);
        Artikel old = article("Brot", 0, 1);
        old.setActive(false);
        persist(article("Risotto", evening.getUid(), 1), old, article("Suppe", 0, 2));
        app.loadDbData();
        openSettings("1234", "Artikel");
        // Group 0 is named Allgemein, so choosing it lists the inactive Brot and Suppe until the
        // status filter is narrowed to active articles.
        choose("#cbWg", "Abendkarte");
        assertEquals("Risotto", texts());
        choose("#cbWg", "Allgemein");
        assertEquals("Brot,Suppe", texts());
        choose("#cbActSel", "nur Aktive");
        assertEquals("Suppe", texts());
    }

    /**
     * Keeps the table's own row order rather than sorting, so the asserted strings also check the
     * order of the list.
     */
    private String texts() {
        return this.<Artikel>rows("#artTable").stream().map(Artikel::getArtText).collect(Collectors.joining(","));
    }

    @Test
    void groupsAddEditDeleteAndArticlesMoveToGroupZero() throws Exception {
        startFresh("shutdown=0");
        openSettings("1234", "Warengruppen");
        press("Neu");
        fill("#tfName", "Desserts");
        clickOn("#tfBtnText");
        press("OK");
        press("Suchen");
        // Two rows: the fresh group Allgemein plus the new Desserts.
        assertEquals(2, rows("#wgTable").size());
        WarenGruppe desserts = (WarenGruppe) one("select w from WarenGruppe w where w.name = 'Desserts'");
        persist(article("Kuchen", desserts.getUid(), 1), article("Glace", 0, 7));

        row("#wgTable", "Allgemein");
        press("Bearbeiten");
        fill("#tfName", "Diverses");
        press("OK");
        // Renaming group 0 updates its row in place, so the count stays at two.
        assertEquals("Diverses", ((WarenGruppe) one("select w from WarenGruppe w where w.uid = 0")).getName());
        assertEquals(2L, one("select count(w) from WarenGruppe w"));

        row("#wgTable", "Diverses");
        press("Löschen");
        // Group 0 cannot be deleted.
        assertTrue(message("Diese Warengruppe kann nicht gelöscht werden."));
        row("#wgTable", "Desserts");
        press("Löschen");
        press("Ja");
        assertEquals(1L, one("select count(w) from WarenGruppe w"));
        Artikel moved = (Artikel) one("select a from Artikel a where a.artText = 'Kuchen'");
        // Kuchen moves to group 0 with btnSeq 8, one more than the 7 passed for Glace, which is
        // already in that group.
        assertEquals(0, moved.getWgId());
        assertEquals(8, moved.getBtnSeq());
        press("Schliessen");
        press("Schliessen");
        assertEquals("Glace,Kuchen", keys());
    }
}
