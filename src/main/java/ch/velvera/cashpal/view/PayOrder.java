/*
 * Runs the payment dialog for one invoice (Rechnung). setMainApp must run first: it wires the
 * payment-method buttons, currencies and copy option from the main application. setRg then loads
 * an invoice, writes the first lines of a fixed-width receipt into tfAbr and sets the shared open
 * amount rest. Discounts and payments each append receipt lines, update the customer display and
 * lower rest, and payments also append CashFlow entries to cfList. When rest reaches zero the
 * entry area locks and the bill or no-bill buttons choose how to finish; the exit button turns
 * that choice into the result read by getDlgResult, and the caller reads the bookings through
 * getCashFlow.
 */
package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.CashFlow;
import ch.velvera.cashpal.model.Customer;
import ch.velvera.cashpal.model.Rechnung;
import ch.velvera.cashpal.model.ZahlWeg;
import ch.velvera.cashpal.services.cpConst;

import com.sun.javafx.robot.FXRobot;
import com.sun.javafx.robot.FXRobotFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import javax.persistence.EntityManager;

public class PayOrder implements Idialog {

    /**
     * Amount still open, in invoice currency. setRg sets it to the invoice sum, discounts and
     * payments lower it, and it is forced to 0 once covered. It is null until setRg runs, so every
     * handler needs setRg to have been called first.
     */
    private Double rest;
    /**
     * Overpayment of the final payment: change for cash, tip for other methods. It is reset to 0
     * after a tip is booked.
     */
    private Double retour;
    /**
     * Current discount as a percentage of the invoice sum; both discount handlers keep it in step
     * with rabattCur.
     */
    private Double rabattProz;
    /**
     * Current discount in invoice currency. rabattDel treats a value above 0 as the sign that
     * discount lines are on the receipt.
     */
    private Double rabattCur;

    private Stage dialogStage;
    @SuppressWarnings("FieldMayBeFinal")
    private boolean okClicked = false;
    /**
     * Set when a cash payment is booked. The bill and no-bill handlers open the drawer only while
     * it is set and then clear it, so switching between them opens the drawer only once.
     */
    private boolean cashInvolved = false;
    /**
     * Display format with thousands grouping, used for receipt lines and labels.
     */
    private final DecimalFormat df = new DecimalFormat("###,##0.00");
    /**
     * Format without grouping, used for text written into the entry field qty, which is parsed
     * back with Double.parseDouble.
     */
    private final DecimalFormat dfn = new DecimalFormat("#0.00");
    /**
     * Set only in handleCancelButton, just before the stage closes.
     */
    private int dlgResult;

    private Main mainApp;
    private Rechnung rg;

    /**
     * Mirrors the receipt height; its listener keeps the scroll pane at the bottom as lines are
     * added.
     */
    private DoubleProperty hProperty;

    /**
     * Set by the bill and no-bill handlers and read on exit to choose the dialog result; withbill
     * records which of the two was pressed last.
     */
    private Boolean payed = false;
    private Boolean withbill = false;

    @FXML
    private TextField qty;
    @FXML
    private Label lblSum1;
    @FXML
    private Label lblHeader;
    @FXML
    private Label lblSum2;
    @FXML
    private Label lblCur2;

    @FXML
    private ChoiceBox cbCur;

    /**
     * Receipt as a sequence of Text nodes, one per line. rabattDel removes nodes counted from the
     * end, so the order in which lines are appended matters.
     */
    @FXML
    private TextFlow tfAbr;

    @FXML
    private ScrollPane scrPane;

    @FXML
    private VBox vbAbschluss;
    @FXML
    private VBox vbZahlart;
    @FXML
    private VBox vbKarten;

    @FXML
    private GridPane gpNumpad;

    @FXML
    private Button ccBtn1;
    @FXML
    private Button ccBtn2;
    @FXML
    private Button ccBtn3;
    @FXML
    private Button ccBtn4;
    @FXML
    private Button ccBtn5;
    @FXML
    private Button ccBtn6;

    @FXML
    private Button btnKd;
    @FXML
    private Button btnKdClr;

    @FXML
    private Button zaBtn1;
    @FXML
    private Button zaBtn2;
    @FXML
    private Button zaBtn3;
    @FXML
    private Button zaBtn4;
    @FXML
    private Button zaBtn5;

    @FXML
    private Button btnCancel;
    @FXML
    private Button btnNoBill;
    @FXML
    private Button btnBill;

    @FXML
    private Button btnRabattDel;
    @FXML
    private Button btnRabattProz;
    @FXML
    private Button btnRabattCur;

    @FXML
    private ImageView ccImg1;
    @FXML
    private ImageView ccImg2;
    @FXML
    private ImageView ccImg3;
    @FXML
    private ImageView ccImg4;
    @FXML
    private ImageView ccImg5;
    @FXML
    private ImageView ccImg6;
    @FXML
    private ImageView imgExit;

    @FXML
    private CheckBox cbCopy;

    /**
     * First entry is the "XXX" sum added by setRg. Each payment follows as a negative amount in
     * the currency it was paid in, plus a positive CHG or TIP entry for any overpayment. Discounts
     * are stored on the invoice, not here.
     */
    private List<CashFlow> cfList = new ArrayList<>();

    /**
     * Keyed by a payment button's minimum height: 1 to 6 for CC1 to CC6, 10 to 13 for ZA1 to ZA4,
     * 14 for BAR. A value is null when the main application has no method under that code.
     */
    @SuppressWarnings("rawtypes")
    public HashMap<Double, ZahlWeg> zwData;

    
    @FXML
    private void initialize() {
        qty.getProperties().put("vkType", "none");

        // Each change of the currency choice, including the programmatic one after a
        // foreign-currency payment, refocuses the entry field and selects its text so the next
        // keypad entry replaces it.
        cbCur.getSelectionModel().selectedIndexProperty().addListener((ObservableValue<? extends Number> observableValue, Number number, Number number2) -> {
            qty.requestFocus();
            qty.selectAll();
        });
    }
    
    @FXML
    private void handleCancelButton(ActionEvent event) {
        // Without a completed payment the result is cancel. After one, it is bill with copy, bill
        // or no bill, depending on the last bill/no-bill press and the copy checkbox.
        if (payed) {
            if (withbill) {
                // With rgcopy.store on, the checkbox state is saved as 1 or 0 in cashpal.cfg, and
                // setMainApp restores it for the next dialog.
                if (mainApp.props.getProperty("rgcopy.store", "off").equals("on")) {
                    mainApp.props.setProperty("rgcopy", String.valueOf((cbCopy.isSelected() ? 1 : 0)));
                    mainApp.writeProperties("cashpal.cfg");
                }
                if (cbCopy.isSelected()) {
                    dlgResult = cpConst.DLG_PAY_BILL_COPY;
                } else {
                    dlgResult = cpConst.DLG_PAY_BILL;
                }
            } else {
                dlgResult = cpConst.DLG_PAY_NO_BILL;
            }
        } else {
            dlgResult = cpConst.DLG_CANCEL;
        }
        dialogStage.close();
    }
    
    @FXML
    private void handleClrKunde(ActionEvent event) {
        // Turns the sale back into a walk-in sale. setRg treats customer number 0 as having no
        // customer. An applied discount is left as it is.
        lblHeader.setText("Abwicklung en passant");
        rg.setKdNr(0);
        rg.setKunde("");
    }

    @FXML
    private void rabattCur(ActionEvent event) {
        try {
            // A non-numeric entry ends in the catch block, which puts the open amount back into
            // the field.
            Double x = Double.parseDouble(qty.getText());

            // An existing discount and its receipt lines are removed first, so the receipt only
            // ever shows one discount.
            if (rabattCur > 0) {
                rabattDel(null);
            }
            rabattCur = x;
            // Rounds to 0.05: 10.03 * 20 = 200.6, which rounds to 201, and 201 / 20 = 10.05.
            if (mainApp.doRounding) {
                rabattCur = Math.round(rabattCur * 20) / 20D;
            }
            // Caps the discount at the invoice sum. On an 80.00 invoice an entry of 100 becomes
            // 80.00 (100 %), leaves rest at 0 and so completes the sale in rabattPost.
            if (rabattCur > rg.getRgSum()) {
                rabattCur = rg.getRgSum();
            }
            // Derives the percentage from the amount: a 10.00 discount on 80.00 gives 12.5.
            rabattProz = (rabattCur / rg.getRgSum()) * 100;
            lblSum2.setText(df.format(rabattCur));
            lblSum1.setText(df.format(rabattProz));
            
            rg.setRabattAbs(rabattCur);
            rg.setRabattPct(rabattProz);
            rg.setRabattArt("A");

            // rabattPost writes the discount lines and either shows the remaining amount or closes
            // the entry area when rest is 0.
            rest = rg.getRgSum() - rabattCur;
            rabattPost();

        } catch (Exception ex) {
            qty.setText(dfn.format(rest));
            qty.requestFocus();
            qty.selectAll();
        }
    }
    
    @FXML
    private void rabattProz(ActionEvent event) {
        try {
            // Same flow as rabattCur, but the entry is read as a percentage.
            Double x = Double.parseDouble(qty.getText());

            if (rabattProz > 0) {
                rabattDel(null);
            }
            rabattProz = x;
            // A 15 % discount on 80.00 gives 0.8 * 15 = 12.00, then rounding to 0.05 applies if
            // enabled.
            rabattCur = (rg.getRgSum() / 100) * rabattProz;
            if (mainApp.doRounding) {
                rabattCur = Math.round(rabattCur * 20) / 20D;
            }
            // Caps the discount at the invoice sum, as the amount path does: at most 100 %.
            if (rabattCur > rg.getRgSum()) {
                rabattCur = rg.getRgSum();
                rabattProz = 100D;
            }
            lblSum2.setText(df.format(rabattCur));
            lblSum1.setText(df.format(rabattProz));

            rest = rg.getRgSum() - rabattCur;
            
            rg.setRabattAbs(rabattCur);
            rg.setRabattPct(rabattProz);
            rg.setRabattArt("P");

            rabattPost();

        } catch (Exception ex) {
            qty.setText(dfn.format(rest));
            qty.requestFocus();
            qty.selectAll();
        }

    }
    
    @FXML
    private void rabattDel(ActionEvent event) {
        
        // No discount is applied, so there are no receipt lines to remove.
        if ( rabattCur <= 0) {
            return;
        }

        // Relies on rabattPost having appended exactly three lines at the end of tfAbr, plus one
        // alternate-currency line when has2currency is set and an amount is still open. The extra
        // line is last, so it is removed first.
        int tot = tfAbr.getChildren().size();

        // rabattPost writes the alternate-currency line only while an amount is open, so the same
        // rest > 0 test decides whether that extra node exists.
        if (mainApp.has2currency && rest > 0) {
            tfAbr.getChildren().remove(tot - 1);
            tot--;
        }
        tfAbr.getChildren().remove(tot - 3, tot);

        rabattProz = 0.0;
        rabattCur = 0.0;
        
        rg.setRabattAbs(rabattCur);
        rg.setRabattPct(rabattProz);
        rg.setRabattArt("");
        
        // Back to the full invoice sum, and the customer display shows the sum again as after
        // setRg.
        rest = rg.getRgSum();

        mainApp.myDisplay.toUpper("Summe", rg.getCurrency(), rg.getRgSum());

        if (mainApp.has2currency) {
            mainApp.myDisplay.toLower("", rg.getAltCurrency(), rg.getRgSum() * (1.0 / rg.getCurrFactor()));
        } else {
            mainApp.myDisplay.toLower("");
        }

        lblSum2.setText(df.format(0D));
        lblSum1.setText(df.format(0D));

        qty.setText(dfn.format(rest));
        qty.requestFocus();
        qty.selectAll();
    }
    
    private void rabattPost() {
        // Fixed-width line: label left-aligned and cut to 11 characters, amount right-aligned in
        // 10, currency cut to 3. In Courier New these columns line up, e.g. "Rabatt" then "-12.00"
        // then "CHF".
        Text txt = new Text(String.format("%1$-11.11s%2$10s %3$-3.3s",
                "Rabatt ",
                df.format(rabattCur * -1),
                rg.getCurrency()) + "\n");
        txt.setFill(Color.BLUE);
        txt.setFont(Font.font("Courier New", FontWeight.BOLD, 20));
        tfAbr.getChildren().add(txt);
        
        Text text2 = new Text("-------------------------\n");
        text2.setFill(Color.BLUE);
        text2.setFont(Font.font("Courier New", FontWeight.BOLD, 20));
        tfAbr.getChildren().add(text2);

        mainApp.myDisplay.toUpper("Rabatt", rg.getCurrency(), rabattCur);

        // Amount still open: show it in red, put it into the entry field and on the lower display
        // line.
        if (rest > 0) {
            txt = new Text(String.format("%1$-11.11s%2$10s %3$-3.3s",
                    "Offen",
                    df.format(rest),
                    rg.getCurrency()) + "\n");
            txt.setFill(Color.RED);
            txt.setFont(Font.font("Courier New", FontWeight.BOLD, 20));
            tfAbr.getChildren().add(txt);

            qty.setText(dfn.format(rest));
            mainApp.myDisplay.toLower("Offen", rg.getCurrency(), rest);
            // Converts the open amount for the alternate currency by dividing by the invoice
            // factor and multiplying by the alternate factor.
            if (mainApp.has2currency) {
                txt = new Text(String.format("%1$-11.11s%2$10s %3$-3.3s", "",
                        df.format((rest / rg.getCurrFactor()) * rg.getAltCurrFactor()),
                        rg.getAltCurrency()) + "\n");
                txt.setFill(Color.BLACK);
                txt.setFont(Font.font("Courier New", FontPosture.ITALIC, 20));
                tfAbr.getChildren().add(txt);

            }
            mainApp.myDisplay.toLower("Offen", rg.getCurrency(), rest);
            qty.setText(dfn.format(rest));
            qty.requestFocus();
            qty.selectAll();

        } else {
            // Discount covers the whole sum: no change is due, and the entry area locks the same
            // way as after a full payment.
            retour = 0D;
            rest = 0D;
            txt = new Text(String.format("%1$-11.11s%2$10s %3$-3.3s",
                    "Rückgeld",
                    df.format(retour),
                    rg.getCurrency()) + "\n");
            txt.setFill(Color.GREEN);
            txt.setFont(Font.font("Courier New", FontWeight.BOLD, 20));
            tfAbr.getChildren().add(txt);
            mainApp.myDisplay.toLower("Zurück", rg.getCurrency(), retour);

            btnNoBill.setDisable(false);
            btnBill.setDisable(false);
            vbAbschluss.setVisible(true);
            vbKarten.setVisible(false);
            vbZahlart.setDisable(true);
            gpNumpad.setDisable(true);
            qty.setDisable(true);

        }

    }
        
    @FXML
    private void handleKdButton(ActionEvent event) {
        // A null return means the selection was aborted, and the invoice is left unchanged.
        Customer cust = mainApp.showKundeSelect(dialogStage, null);
        if (cust == null) {
            return;
        }

        // Header shows the customer number and name, then ", " and the postcode and place where
        // present, e.g. "1024 Muster Hans, 8000 Zürich".
        String zeile = cust.getKdNr() + " " + cust.getName();
        if (!cust.getVorName().isEmpty()) {
            zeile = zeile + " " + cust.getVorName();
        }
        zeile = zeile + ", ";
        if (!cust.getPlz().isEmpty()) {
            zeile = zeile + cust.getPlz();
        }
        if (!cust.getOrt().isEmpty()) {
            zeile = zeile + " " + cust.getOrt();
        }
        lblHeader.setText(zeile);

        // The invoice stores the customer's uid, and setRg looks the customer up with that value
        // as the key.
        rg.setKdNr(cust.getUid());
        // Pipe-separated snapshot of the customer's number, name, first name, addition, street,
        // postcode and place, cut to 255 characters by truncate.
        String str = cust.getKdNr() + "|" + cust.getName() + "|" + cust.getVorName() + "|" + cust.getZusatz() + "|" + cust.getStrasse() + "|" + cust.getPlz() + "|" + cust.getOrt();
        rg.setKunde(truncate(str));

        // Applies the customer's stored discount as a percentage while the discount buttons are
        // enabled (no payment booked, no bill number). This also runs when the customer's discount
        // is 0, which resets any earlier discount.
        if (!btnRabattCur.isDisable()) {
            qty.setText(Double.toString(cust.getRabatt()));
            rabattProz(null);
        }
    
    }

    
    @FXML
    private void handleBarButton(ActionEvent event) {
        // Rounds rest to two decimals through its text form, e.g. 12.3449 becomes 12.34, so
        // leftovers from repeated subtraction don't keep a tiny open amount.
        rest = Double.valueOf(String.format("%1.2f", rest));

        // Nothing is open, so a further payment press is ignored.
        if (rest == 0D) {
            return;
        }

        try {

            // The pressed button's minimum height is the key into zwData, so each payment button's
            // minHeight must match one of the keys set up in setMainApp.
            Double type = ((Button) event.getSource()).getMinHeight();

            ZahlWeg zw = zwData.get(type);
            // An entry of 0 books nothing. A non-numeric entry, or a key with no payment method,
            // ends in the catch block.
            Double gegeben = Double.parseDouble(qty.getText());
            if (gegeben == 0D) {
                return;
            }

            // Only cash payments set cashInvolved, which later opens the drawer.
            if (zw.getCash()) {
                cashInvolved = true;
                mainApp.myDisplay.toUpper("Bar", (String) cbCur.getSelectionModel().getSelectedItem(), gegeben);
            } else {
                mainApp.myDisplay.toUpper(zw.getText(), (String) cbCur.getSelectionModel().getSelectedItem(), gegeben);
            }

            Text txt = new Text(String.format("%1$-11.11s%2$10s %3$-3.3s",
                    zw.getText(),
                    df.format(gegeben * -1),
                    (String) cbCur.getSelectionModel().getSelectedItem()) + "\n");

            // A payment in the alternate currency is shown in black italics; a payment in invoice
            // currency in blue.
            if (rg.getAltCurrency().equals((String) cbCur.getSelectionModel().getSelectedItem())) {
                txt.setFill(Color.BLACK);
                txt.setFont(Font.font("Courier New", FontWeight.BOLD, FontPosture.ITALIC, 20));
            } else {
                txt.setFill(Color.BLUE);
                txt.setFont(Font.font("Courier New", FontWeight.BOLD, 20));
            }
            tfAbr.getChildren().add(txt);

            CashFlow cf;
            if (rg.getAltCurrency().equals((String) cbCur.getSelectionModel().getSelectedItem())) {
                // Converts to invoice currency: with an alternate factor of 1.0 and an invoice
                // factor of 1.08, 50.00 becomes 54.00, then it is rounded to 0.05 if enabled.
                Double origCurr = (gegeben / rg.getAltCurrFactor()) * rg.getCurrFactor();
                if (mainApp.doRounding) {
                    origCurr = Math.round(origCurr * 20) / 20D;
                }
                txt = new Text(String.format("%1$-11.11s%2$10s %3$-3.3s", "",
                        df.format(origCurr),
                        rg.getCurrency()) + "\n");
                txt.setFill(Color.BLUE);
                txt.setFont(Font.font("Courier New", FontWeight.BOLD, 20));
                tfAbr.getChildren().add(txt);
                // The CashFlow keeps the amount and currency as handed over. gegeben switches to
                // the invoice-currency value so the comparison with rest below uses one currency.
                cf = new CashFlow(zw.getId(),
                        zw.getText(),
                        gegeben * -1,
                        (String) cbCur.getSelectionModel().getSelectedItem());
                gegeben = origCurr;
                // Switches the choice back to the invoice currency for the next payment, which
                // also fires the focus listener from initialize.
                cbCur.getSelectionModel().select(rg.getCurrency());
            } else {
                cf = new CashFlow(zw.getId(),
                        zw.getText(),
                        gegeben * -1,
                        (String) cbCur.getSelectionModel().getSelectedItem());
            }

            Text text2 = new Text("-------------------------\n");
            text2.setFill(Color.BLUE);
            text2.setFont(Font.font("Courier New", FontWeight.BOLD, 20));
            tfAbr.getChildren().add(text2);

            cfList.add(cf);

            // Partial payment: with 80.00 open and 50.00 paid, 30.00 stays open and is put back
            // into the entry field.
            if (rest > gegeben) {
                rest = rest - gegeben;
                txt = new Text(String.format("%1$-11.11s%2$10s %3$-3.3s",
                        "Offen",
                        df.format(rest),
                        rg.getCurrency()) + "\n");
                txt.setFill(Color.RED);
                txt.setFont(Font.font("Courier New", FontWeight.BOLD, 20));
                tfAbr.getChildren().add(txt);
                qty.setText(dfn.format(rest));
                mainApp.myDisplay.toLower("Offen", rg.getCurrency(), rest);
            } else {
                // Payment covers the rest: with 37.50 open and 50.00 paid, retour is 12.50.
                retour = gegeben - rest;
                rest = 0D;
                // Cash overpayment is change: a CHG entry with a positive amount is added unless
                // the payment was exact.
                if (zw.getCash()) {
                    txt = new Text(String.format("%1$-11.11s%2$10s %3$-3.3s",
                            "Rückgeld",
                            df.format(retour),
                            rg.getCurrency()) + "\n");
                    txt.setFill(Color.GREEN);
                    txt.setFont(Font.font("Courier New", FontWeight.BOLD, 20));
                    tfAbr.getChildren().add(txt);

                    if (retour != 0D) {
                        cf = new CashFlow("CHG",
                                mainApp.zwData.get("CHG").getText(),
                                retour,
                                rg.getCurrency());
                        cfList.add(cf);
                    }
                    mainApp.myDisplay.toLower("Zurück", rg.getCurrency(), retour);
                } else {
                    // Non-cash overpayment is booked as a tip: a card payment of 40.00 on 37.50
                    // open gives a TIP entry of 2.50.
                    txt = new Text(String.format("%1$-11.11s%2$10s %3$-3.3s",
                            "Tip",
                            df.format(retour),
                            rg.getCurrency()) + "\n");
                    txt.setFill(Color.GREEN);
                    txt.setFont(Font.font("Courier New", FontWeight.BOLD, 20));
                    tfAbr.getChildren().add(txt);

                    if (retour != 0D) {
                        cf = new CashFlow("TIP",
                                mainApp.zwData.get("TIP").getText(),
                                retour,
                                rg.getCurrency());
                        cfList.add(cf);
                    }
                    mainApp.myDisplay.toLower("Tip", rg.getCurrency(), retour);

                    // Cleared so the tip isn't reported as change anywhere else.
                    retour = 0D;
                }
                // Fully paid: lock payment entry and show the bill and no-bill buttons.
                btnNoBill.setDisable(false);
                btnBill.setDisable(false);
                vbAbschluss.setVisible(true);
                vbKarten.setVisible(false);
                vbZahlart.setDisable(true);
                gpNumpad.setDisable(true);
                qty.setDisable(true);

            }

            qty.requestFocus();
            qty.selectAll();

        } catch (Exception ex) {
            // Any failure returns before the discount buttons are disabled below.
            return;
        }

        // After the first payment the discount is fixed. rabattDel removes the last receipt lines,
        // which are then payment lines, not discount lines.
        btnRabattCur.setDisable(true);
        btnRabattProz.setDisable(true);
        btnRabattDel.setDisable(true);
        
    }

    
    @FXML
    private void handleNumKeypad(ActionEvent event) {
        // The field is locked once the sale is fully paid or the sum is zero or negative.
        if (qty.isDisabled()) {
            return;
        }

        // Focus first, so the robot's keystrokes below land in the entry field.
        qty.requestFocus();
        String value = ((Button) event.getSource()).getText();
        FXRobot robot = FXRobotFactory.createRobot(dialogStage.getScene());

        switch (value) {

            case "C":
                // "C" restores the open amount instead of emptying the field.
                qty.setText(dfn.format(rest));
                qty.requestFocus();
                qty.selectAll();
                break;

            default:
                {
                    // Every other key is typed as its text into the focused field. Because the
                    // field's text is usually selected, the first key replaces the whole amount.
                    robot.keyPress(KeyCode.UNDEFINED);
                    robot.keyType(KeyCode.UNDEFINED, value);
                    robot.keyRelease(KeyCode.UNDEFINED);
                    break;
                }
        }

    }

    
    
    @FXML
    private void handleBillButton(ActionEvent event) {
        // The exit button switches to the OK icon and the "Fertig" label, and its handler then
        // reports a completed payment.
        imgExit.setImage(new Image(Main.class.getResourceAsStream("view/Ok-icon.png")));
        // Bill and no-bill can be swapped until exit: each disables itself and enables the other,
        // and the copy checkbox is only usable with a bill.
        btnBill.setDisable(true);
        btnNoBill.setDisable(false);
        cbCopy.setDisable(false);
        btnCancel.setText("Fertig");
        // Opens the drawer only when the main application's drawer is active.
        if ((cashInvolved) && mainApp.myDrawer.isActive()) {
            mainApp.myDrawer.openDrawer();
            cashInvolved = false;
        }
        payed = true;
        withbill = true;
    }

    @FXML
    private void handleNoBillButton(ActionEvent event) {
        imgExit.setImage(new Image(Main.class.getResourceAsStream("view/Ok-icon.png")));
        btnNoBill.setDisable(true);
        btnBill.setDisable(false);
        cbCopy.setDisable(true);
        btnCancel.setText("Fertig");
        if ((cashInvolved) && mainApp.myDrawer.isActive()) {
            mainApp.myDrawer.openDrawer();
            cashInvolved = false;
        }
        payed = true;
        withbill = false;
    }

    /**
     * Sets the stage of this dialog.
     *
     * @param dialogStage
     */
    @Override
    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    /**
     * Returns the dialog's result
     *
     * @return 0 on abort, 10 close + bill, 11 close without bill, 13 close +
     * bill with copy
     */
    @Override
    public int getDlgResult() {
        return dlgResult;
    }

    @Override
    public void setMainApp(Main mapp) {
        // Must run before setRg, which uses mainApp for the customer display, database access and
        // currency settings.
        this.mainApp = mapp;

        //Scroll down on order overflow
        hProperty = new SimpleDoubleProperty();
        // Binding to the receipt height means every appended line triggers the listener, which
        // scrolls to the end.
        hProperty.bind(tfAbr.heightProperty());
        hProperty.addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue ov, Object t, Object t1) {
                scrPane.setVvalue(1.0);
            }
        });

        /* Maps ZahlWeg für jedes Event */
        zwData = new HashMap<>();
        ZahlWeg zw;

        // Each card slot gets its label, enabled state and optional image from the matching
        // method. Without one, the button is blank and disabled.
        zw = mainApp.zwData.get("CC1");
        if (zw != null) {
            ccBtn1.setText(zw.getText());
            ccBtn1.setDisable(!zw.getActive());
            if (zw.getPic() != null) {
                ccImg1.setImage(zw.getAsImage());
            }
        } else {
            ccBtn1.setText("");
            ccBtn1.setDisable(true);
        }
        // The key is added even when the method is null; handleBarButton then fails and returns
        // through its catch block.
        zwData.put(1D, zw);

        zw = mainApp.zwData.get("CC2");
        if (zw != null) {
            ccBtn2.setText(zw.getText());
            ccBtn2.setDisable(!zw.getActive());
            if (zw.getPic() != null) {
                ccImg2.setImage(zw.getAsImage());
            }
        } else {
            ccBtn2.setText("");
            ccBtn2.setDisable(true);
        }
        zwData.put(2D, zw);

        zw = mainApp.zwData.get("CC3");
        if (zw != null) {
            ccBtn3.setText(zw.getText());
            ccBtn3.setDisable(!zw.getActive());
            if (zw.getPic() != null) {
                ccImg3.setImage(zw.getAsImage());
            }
        } else {
            ccBtn3.setText("");
            ccBtn3.setDisable(true);
        }
        zwData.put(3D, zw);

        zw = mainApp.zwData.get("CC4");
        if (zw != null) {
            ccBtn4.setText(zw.getText());
            ccBtn4.setDisable(!zw.getActive());
            if (zw.getPic() != null) {
                ccImg4.setImage(zw.getAsImage());
            }
        } else {
            ccBtn4.setText("");
            ccBtn4.setDisable(true);
        }
        zwData.put(4D, zw);

        zw = mainApp.zwData.get("CC5");
        if (zw != null) {
            ccBtn5.setText(zw.getText());
            ccBtn5.setDisable(!zw.getActive());
            if (zw.getPic() != null) {
                ccImg5.setImage(zw.getAsImage());
            }
        } else {
            ccBtn5.setText("");
            ccBtn5.setDisable(true);
        }
        zwData.put(5D, zw);

        zw = mainApp.zwData.get("CC6");
        if (zw != null) {
            ccBtn6.setText(zw.getText());
            ccBtn6.setDisable(!zw.getActive());
            if (zw.getPic() != null) {
                ccImg6.setImage(zw.getAsImage());
            }

        } else {
           ccBtn6.setText("");
            ccBtn6.setDisable(true);
       }
        zwData.put(6D, zw);

        // The ZA slots have no images; otherwise they are set up like the card slots.
        zw = mainApp.zwData.get("ZA1");
        if (zw != null) {
            zaBtn1.setText(zw.getText());
            zaBtn1.setDisable(!zw.getActive());
        } else {
            zaBtn1.setText("");
            zaBtn1.setDisable(true);
        }
        zwData.put(10D, zw);

        zw = mainApp.zwData.get("ZA2");
        if (zw != null) {
            zaBtn2.setText(zw.getText());
            zaBtn2.setDisable(!zw.getActive());
        } else {
            zaBtn2.setText("");
            zaBtn2.setDisable(true);
        }
        zwData.put(11D, zw);

        zw = mainApp.zwData.get("ZA3");
        if (zw != null) {
            zaBtn3.setText(zw.getText());
            zaBtn3.setDisable(!zw.getActive());
        } else {
            zaBtn3.setText("");
            zaBtn3.setDisable(true);
        }
        zwData.put(12D, zw);

        zw = mainApp.zwData.get("ZA4");
        if (zw != null) {
            zaBtn4.setText(zw.getText());
            zaBtn4.setDisable(!zw.getActive());
        } else {
            zaBtn4.setText("");
            zaBtn4.setDisable(true);
        }
        zwData.put(13D, zw);

        // Cash uses the fifth payment button, key 14.
        zw = mainApp.zwData.get("BAR");
        if (zw != null) {
            zaBtn5.setText(zw.getText());
            zaBtn5.setDisable(!zw.getActive());
        } else {
            zaBtn5.setText("");
            zaBtn5.setDisable(true);
        }
        zwData.put(14D, zw);

        // First choice is the invoice currency (default CHF). A second currency (default EUR) is
        // added unless it is set to "<KEINE>".
        cbCur.getItems().clear();
        cbCur.getItems().add(mainApp.dbProps.getProperty("currency", "CHF"));
        if (!mainApp.dbProps.getProperty("currency2", "EUR").equals("<KEINE>")) {
            cbCur.getItems().add(mainApp.dbProps.getProperty("currency2", "EUR"));
        }

        if (mainApp.props.getProperty("rgcopy.store", "off").equals("on")) {
            // A stored "0" means unchecked; any other value means checked.
            cbCopy.setSelected(mainApp.props.getProperty("rgcopy", "0").compareTo("0") != 0);
        } else {
            cbCopy.setSelected(false);
        }
        // Enabled only once the bill button is pressed.
        cbCopy.setDisable(true);
    }

    public void setRg(Rechnung rg) {
        // Resets every per-invoice field and the view, so the same controller can be reused for
        // the next invoice.
        cashInvolved = false;
        imgExit.setImage(new Image(Main.class.getResourceAsStream("view/cancle-icon.png")));
        tfAbr.getChildren().clear();

        this.rg = rg;
        // Clears the same list object that getCashFlow returns, so a list obtained earlier is
        // emptied too.
        cfList.clear();

        Text text1 = new Text("ABRECHNUNG\n");
        text1.setFill(Color.BLACK);
        text1.setFont(Font.font("Courier New", FontWeight.BOLD, 20));
        Text text2 = new Text("-------------------------\n");
        text2.setFill(Color.BLUE);
        text2.setFont(Font.font("Courier New", FontWeight.BOLD, 20));

        tfAbr.getChildren().add(text1);
        tfAbr.getChildren().add(text2);

        // Receipt heading, separator, then the sum line in red; the alternate-currency total
        // follows if enabled.
        Text txt = new Text(String.format("%1$-11.11s%2$10s %3$-3.3s",
                "Summe",
                df.format(rg.getRgSum()),
                rg.getCurrency()) + "\n");
        txt.setFill(Color.RED);
        txt.setFont(Font.font("Courier New", FontWeight.BOLD, 20));
        tfAbr.getChildren().add(txt);

        mainApp.myDisplay.toUpper("Summe", rg.getCurrency(), rg.getRgSum());

        if (mainApp.has2currency) {
            txt = new Text(String.format("%1$-11.11s%2$10s %3$-3.3s", "",
                    df.format(rg.getAltCurrTotal()),
                    rg.getAltCurrency()) + "\n");
            txt.setFill(Color.BLACK);
            txt.setFont(Font.font("Courier New", FontPosture.ITALIC, 20));
            tfAbr.getChildren().add(txt);

            mainApp.myDisplay.toLower("", rg.getAltCurrency(), rg.getRgSum() * (1.0 / rg.getCurrFactor()));

        } else {
            mainApp.myDisplay.toLower("");
        }

        // An invoice that already has a number cannot change customer or discount here.
        if (rg.getRgNr() != 0) {
            btnKd.setDisable(true);
            btnKdClr.setDisable(true);
            btnRabattCur.setDisable(true);
            btnRabattProz.setDisable(true);
            btnRabattDel.setDisable(true);
        } else {
            btnKd.setDisable(false);
            btnKdClr.setDisable(false);
            btnRabattCur.setDisable(false);
            btnRabattProz.setDisable(false);
            btnRabattDel.setDisable(false);
        }

        if (rg.getKdNr() == 0) {
            lblHeader.setText("Abwicklung en passant");
        } else {
            // The stored customer number is used as the entity key, matching what handleKdButton
            // stores.
            EntityManager em = mainApp.emf.createEntityManager();
            Customer cust = em.find(Customer.class, rg.getKdNr());
            em.close();
            if (cust != null) {
                String zeile = cust.getKdNr() + " " + cust.getName();
                if (!cust.getVorName().isEmpty()) {
                    zeile = zeile + " " + cust.getVorName();
                }
                zeile = zeile + ", ";
                if (!cust.getPlz().isEmpty()) {
                    zeile = zeile + cust.getPlz();
                }
                if (!cust.getOrt().isEmpty()) {
                    zeile = zeile + " " + cust.getOrt();
                }
                lblHeader.setText(zeile);
            }  else {
                // The invoice points to a customer who no longer exists: the id is shown instead
                // of a name.
                lblHeader.setText("Kunde nicht gefunden (Id: " + rg.getKdNr() + ")");
            }
            
        }

        qty.setText(dfn.format(rg.getRgSum()));

        // Records the invoice sum as the first cash-flow entry, ahead of any payments.
        CashFlow s = new CashFlow("XXX",
                "SUMME",
                rg.getRgSum(),
                rg.getCurrency());
        cfList.add(s);

        rest = rg.getRgSum();
        retour = 0D;

        rabattProz = 0D;
        rabattCur = 0D;

        lblSum2.setText(df.format(0D));
        lblSum1.setText(df.format(0D));

        // Labels the amount-discount button with the invoice currency.
        btnRabattCur.setText("Rabatt " + rg.getCurrency());

        // Zero or negative sums offer no discount and no amount entry; a numbered invoice no discount.
        if (rg.getRgSum() <= 0 || rg.getRgNr() != 0) {
            btnRabattCur.setDisable(true);
            btnRabattProz.setDisable(true);
            btnRabattDel.setDisable(true);
        } else {
            btnRabattCur.setDisable(false);
            btnRabattProz.setDisable(false);
            btnRabattDel.setDisable(false);
        }

        lblCur2.setText(rg.getCurrency());
        cbCur.getSelectionModel().select(rg.getCurrency());

        vbAbschluss.setVisible(false);
        vbKarten.setVisible(true);
        vbZahlart.setDisable(false);
        gpNumpad.setDisable(false);
        qty.setDisable(false);

        payed = false;
        btnCancel.setText("Zurück");

        // Zero or negative sums lock the entry field and the currency choice; the payment buttons
        // stay enabled.
        if (rg.getRgSum() <= 0) {
            qty.setDisable(true);
            cbCur.setDisable(true);
        }

        // A zero sum needs no payment, so the dialog goes straight to the bill/no-bill choice.
        if (rg.getRgSum() == 0D) {
            mainApp.myDisplay.toLower("Zurück", rg.getCurrency(), retour);
            
            btnNoBill.setDisable(false);
            btnBill.setDisable(false);
            vbAbschluss.setVisible(true);
            vbKarten.setVisible(false);
            vbZahlart.setDisable(true);
            gpNumpad.setDisable(true);
            qty.setDisable(true);
        }

        qty.requestFocus();
        qty.selectAll();
    }

    public List<CashFlow> getCashFlow() {
        // Returns the live list, not a copy; setRg clears it for the next invoice.
        return cfList;
    }
    
    /**
     * Strings longer than 255 characters are cut to their first 255 characters. Null is returned
     * unchanged.
     */
    public static String truncate( String value ) {
        if ( value != null && value.length() > 255 ) {
            value = value.substring(0,255);
        }
        return value;
    }

    
}
