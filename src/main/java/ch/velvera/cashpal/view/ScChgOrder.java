package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.model.Artikel;
import ch.velvera.cashpal.model.OrderItem;
import ch.velvera.cashpal.services.cpConst;

import java.text.DecimalFormat;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

/**
 * Controller for editing one order row; the caller reads getDlgResult (0 cancel, 1 row changed, 2
 * delete, 3 edit text, 4 add discount item) and getOrderItem after the stage closes.
 */
public class ScChgOrder implements Idialog {

    private Stage dialogStage;
    private OrderItem orderItem;
    private boolean okClicked = false;
    /**
     * Reset to true by setOrderItem and the C key so the next digit replaces the shown quantity
     * instead of appending.
     */
    private boolean firstNumEntry = true; // Clear display on first button press and set to false
    private boolean numPadFractionalMode = false;
    private boolean discInPerc = false;
    /**
     * Up to three decimals with no trailing zeros, e.g. 2.5 shows as "2.5" and 1.23456 as "1.235".
     */
    private final DecimalFormat df = new DecimalFormat("#.###");
    private int dlgResult;
    private TableView<OrderItem> orderTable;
    private Main mainApp;
    private Artikel art;
    
    @FXML
    public Label qty;
    @FXML
    public Label lblTop;
    @FXML
    private Button discButton;
    @FXML
    private Button priceButton;
    @FXML
    private Button qtyButton;
    @FXML
    private Button eTxtButton;
    @FXML
    private Button extButton;

    /**
     * Initializes the controller class.
     */
    @FXML
    private void initialize() {
    }

    @FXML
    private void handleCancelButton(ActionEvent event) {
        dlgResult = cpConst.DLG_CANCEL;
        dialogStage.close();
    }

    @FXML
    private void handleQtyButton(ActionEvent event) {
        try {
            // The qty label doubles as the number display for price and discount too; an
            // unparsable entry leaves the item unchanged but the dialog still returns 1.
            orderItem.setQty(Double.parseDouble(qty.getText().trim()));
        } catch (Exception e) {
            // Not a valid number? Keep old Qty...
        }
        dlgResult = cpConst.DLG_OK; // Return 1: Change item in row
        dialogStage.close();
    }

    @FXML
    private void handlePriceButton(ActionEvent event) {
        try {
            // Article type 1 stores its unit price negated, so typing 5 stores -5; a missing
            // article throws inside the try and the typed price is kept unsigned.
            orderItem.setEPreis(Double.parseDouble(qty.getText().trim()));
            // Make amount negative for article type 1
            if (mainApp.artData.get(orderItem.getArtNr()).getArtType() == 1) {
                orderItem.setEPreis(orderItem.getEPreis() * -1.0);
            }
        } catch (Exception e) {
            // not a number? Keep old Price...
        }
        dlgResult = cpConst.DLG_OK; // Return 1: Change item in row
        dialogStage.close();
    }

    @FXML
    private void handleDelButton(ActionEvent event) {
        dlgResult = cpConst.DLG_DELETE; // Return 2: Delete item from list and table...
        dialogStage.close();
    }

    @FXML
    private void handleSignButton(ActionEvent event) {
        try {
            Double x = Double.parseDouble(qty.getText().trim());
            qty.setText(df.format(x * -1));
        } catch (Exception e) {
            // not a number? Do nothing...
        }
    }

    @FXML
    private void handlePercButton(ActionEvent event) {
        if (discInPerc) {
            discButton.setText("Rabatt");
            discInPerc = false;
        } else {
            discButton.setText("Rabatt in %");
            discInPerc = true;
        }
    }

    @FXML
    private void handleExternalButton(ActionEvent event) {
        // Toggles between external and in-house VAT, taking the VAT number from the article and
        // the rate from vatMap; an item with artType "X" switches back to "".
        if (orderItem.getArtType().equals("X")) {
            orderItem.setArtType("");
            orderItem.setVatNr(art.getUstInt());
        }
        else {
            orderItem.setArtType("X");
            orderItem.setVatNr(art.getUstExt());
        }
        orderItem.setVatSatz(mainApp.vatMap.get(orderItem.getVatNr()));
        dlgResult = cpConst.DLG_OK; // Return 1: Change item in row
        dialogStage.close();
    }
    
    @FXML
    private void handleTextButton(ActionEvent event) {
        dlgResult = cpConst.DLG_ADD_TEXT; // Return 3: Change Text
        dialogStage.close();
    }

    @FXML
    private void handleDiscButton(ActionEvent event) {
        try {
            Double x = Double.parseDouble(qty.getText().trim());
            // Percent mode takes the percentage of the line total, as the discount line has quantity
            // 1: 3 x 5.00 with 10 entered gives -1.50; otherwise the entered amount is negated.
            String disc = "./. Rabatt";
            if (discInPerc) {
                disc += " " + df.format(x) + "%";
                x = orderItem.getTPreis() / 100 * x * -1;
            }
            else {
                x = x * -1;
            }
            // Neues OrderItem mit Rabatt
            Boolean rnd =  orderItem.getRounding();
            int printInd = orderItem.getPrinterIndex();
            int vatNr = orderItem.getVatNr();
            Double vatSatz = orderItem.getVatSatz();
            // Replaces orderItem with a new discount line of type "R" that copies rounding,
            // printer, VAT, group and account from the original; the caller gets this new item,
            // not the edited one.
            orderItem = new OrderItem(0, 1.0, true, 9999999, "9999999", disc, x, "R", rnd, orderItem.getTisch(), 
                    mainApp.props.getProperty("stationid"), mainApp.currentUser.getId(), mainApp.currentUser.getUserName(), 
                    printInd, vatNr, vatSatz, orderItem.getWgId(),  mainApp.wgData.get(orderItem.getWgId()).getName()
                    ,orderItem.getAccId(),mainApp.accData.get(orderItem.getAccId()).getAccName());
        } catch (Exception e) {
            // Not a number, or no group or Sparte for the line? Nothing is added.
            handleCancelButton(event);
            return;
        }
        dlgResult = cpConst.DLG_DISCOUNT; // Return 4: Save new (discount) item
        dialogStage.close();
    }

    @FXML
    private void handleNumKeypad(ActionEvent event) {
        if (qty.isDisabled()) return; // Ignore keypad when price/qty is disabled 
        // Keys that would push the display above 1000 are dropped, leaving the previous value.
        int limit = 1000; // Set a limit for Price and Qty
        String value = ((Button) event.getSource()).getText();
        String count = qty.getText();

        switch (value) {
            case "C":
                count = "1";
                firstNumEntry = true;
                numPadFractionalMode = false;
                break;
            case ".":
                if (firstNumEntry) {
                    // A leading dot starts "0." and fractional mode blocks a second dot;
                    // parseDouble accepts "0." and "3." as numbers.
                    count = "0.";
                    firstNumEntry = false;
                } else {
                    if (!numPadFractionalMode) {
                        count += ".";
                    }
                }
                numPadFractionalMode = true;
                break;
            default:
                if (!firstNumEntry) {
                    count += value;
                } else {
                    count = value;
                    firstNumEntry = false;
                }
                break;
        }
        // A display that does not parse throws NumberFormatException here, since this step has no
        // catch.
        if (Double.parseDouble(count) <= limit) {
            qty.setText(count);
        }
    }

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    /**
     * Sets the order item into the dialog.
     *
     * @param orderItem
     */
    public void setOrderItem(OrderItem orderItem) {
        this.orderItem = orderItem;
        // Get article data of this item
        art = mainApp.artData.get(orderItem.getArtNr());
        // Prepare Input panel
        lblTop.setText(orderItem.getArtText());
        qty.setText(df.format(orderItem.getQty()));
        // Reset virtual keyboard type
        qty.getProperties().put("vkType", "null");
        // Rebuilds every button state for each item, because the controller may be reused across
        // items.
        priceButton.setDisable(orderItem.isFixPrice());
        qtyButton.setDisable(false);
        eTxtButton.setDisable(false);
        extButton.setDisable(false);
        discButton.setDisable(false);
        qty.setDisable(false);
        firstNumEntry = true; // Clear qty on first button press
        numPadFractionalMode = false;
        discButton.setText("Rabatt");
        extButton.setText("Extern");
        discInPerc = false;
        // Discount lines ("R" or "N") only allow price and delete; "T" lines allow text but not
        // qty, discount or VAT switch; an open-price item with price 0 must get a price first.
        if (orderItem.getArtType().matches("R|N")) { // Rabatt
            qtyButton.setDisable(true);
            eTxtButton.setDisable(true);
            extButton.setDisable(true);
            discButton.setDisable(true);
            qty.setDisable(true);
        } else if (orderItem.getArtType().equals("X")) { // "X" - Externe MwSt
            extButton.setText("Inhouse");
        } else if (orderItem.getArtType().equals("T")) { // "T"
            qtyButton.setDisable(true);
            extButton.setDisable(true);
            discButton.setDisable(true);
            qty.setDisable(true);
        } else if (!orderItem.isFixPrice() && orderItem.getEPreis() == 0) { // wenn isFixPrice = false und EPreis = 0
            qtyButton.setDisable(true);
            extButton.setDisable(true);
            discButton.setDisable(true);
            eTxtButton.setDisable(true);
        }
    }

    public int getDlgResult() {
        return dlgResult;
    }

    public OrderItem getOrderItem() {
        return orderItem;
    }

    @Override
    public void setMainApp(Main mainApp) {
        this.mainApp = mainApp;
    }
}
