/*
 * Shows an undecorated 600x300 splash window while the JavaFX application loads. start builds the
 * scene through createPreloaderScene, which also creates the progress bar and status label kept in
 * fields. handleApplicationNotification later moves that bar or hides the stage, so the
 * application must notify the preloader only after start has run, because the fields stay null
 * until then. Progress sent by the launcher itself goes to the empty handleProgressNotification
 * and never reaches the bar.
 */
package ch.velvera.cashpal;

import javafx.application.Preloader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class MyFXPreloader extends Preloader {

    /**
     * Created in createPreloaderScene with the no-argument constructor, so it shows an
     * indeterminate animation until the first progress value arrives.
     */
    ProgressBar bar;
    Label progressLabel;
    Stage stage;
    /**
     * Grey 2px border for the root pane, which makes the frameless window visible against the
     * desktop.
     */
    String myStyle = "-fx-border-color: grey; -fx-border-width: 2;";
    boolean noLoadingProgress = true;

    private Scene createPreloaderScene() {

        // Top block: logo, then centred text rows; the empty labels act as blank spacer lines
        // between the groups.
        VBox bx = new VBox();
        bx.setFillWidth(true);
        bx.setAlignment(Pos.CENTER);
        ImageView img = new ImageView();
        // The path is resolved relative to the package of Main, not of this class.
        img.setImage(new Image(Main.class.getResourceAsStream("view/cp_logo.png")));
        bx.getChildren().add(img);
        Label lbl = new Label("");
        bx.getChildren().add(lbl);
        lbl = new Label("Version 1.2 Standard");
        lbl.setStyle("-fx-font-weight: bold;");
        bx.getChildren().add(lbl);
        lbl = new Label("");
        bx.getChildren().add(lbl);
        lbl = new Label("(c) 2019 by Example Company AG");
        bx.getChildren().add(lbl);
        lbl = new Label("Examplestrasse 1");
        bx.getChildren().add(lbl);
        lbl = new Label("CH-0000 Exampletown");
        bx.getChildren().add(lbl);
        lbl = new Label("office@company.example");
        bx.getChildren().add(lbl);

        BorderPane p = new BorderPane();
        p.setCenter(bx);
        
        // Bottom strip holding the status label and the bar; the bar's 600px width matches the
        // scene width.
        VBox bx2 = new VBox();
        bx2.setFillWidth(true);
        bx2.setAlignment(Pos.CENTER_LEFT);
        bx2.setSpacing(5.0);
        bx2.setPadding(new Insets(5, 5, 5, 5));
        progressLabel = new Label("Initialize application ...");
        progressLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
        bx2.getChildren().add(progressLabel);
        bar = new ProgressBar();
        bar.setPrefWidth(600.0);
        bx2.getChildren().add(bar);
        
        p.setBottom(bx2);
        
        Scene scn = new Scene(p, 600, 300);
        p.setStyle(myStyle);
        // The background image is resolved relative to this class; SPACE spreads tiles
        // horizontally without clipping, REPEAT tiles vertically.
        BackgroundImage myBI= new BackgroundImage(new Image(this.getClass().getResource("view/bg_main.png").toExternalForm()),
                BackgroundRepeat.SPACE, BackgroundRepeat.REPEAT, BackgroundPosition.DEFAULT,
                BackgroundSize.DEFAULT);
        p.setBackground(new Background(myBI));
        scn.setCursor(Cursor.WAIT);
        return(scn);
    }

    @Override
    public void start(Stage stage) throws Exception {
            this.stage = stage;
            // initStyle has to come before show, because JavaFX rejects a style change on a stage
            // that is already visible.
            this.stage.initStyle(StageStyle.UNDECORATED);
            stage.setScene(createPreloaderScene());
            stage.show();
    }

    /**
     * Left empty so that the launcher's own loading progress does not drive the bar; only the
     * values the application posts do.
     */
    @Override
    public void handleProgressNotification(ProgressNotification pn) {
    }

    @Override
    public void handleApplicationNotification(PreloaderNotification pn) {
        // The value is a fraction from 0 to 1, so 0.5 fills half the bar; a negative value
        // switches the bar back to indeterminate.
        if (pn instanceof ProgressNotification) {
            bar.setProgress(((ProgressNotification) pn).getProgress());
        } else if (pn instanceof StateChangeNotification) {
        	// Any state change the application posts closes the splash, whatever its type.
        	stage.hide();
        }
    }
}
