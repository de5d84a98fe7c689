/*
 * Contract shared by dialog controllers such as EditUser and EditWg: their stage, main application
 * and OK/Cancel result.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;

import javafx.stage.Stage;

/**
 * Common behaviour of CashPal dialogs
 */
public interface Idialog {
    
    public void setDialogStage(Stage dialogStage);
    public int getDlgResult();
    public void setMainApp(Main mainApp);

}
