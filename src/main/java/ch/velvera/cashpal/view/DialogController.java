package ch.velvera.cashpal.view;

import ch.velvera.cashpal.Main;
import ch.velvera.cashpal.vk.KeyBoardPopup;

import java.util.HashMap;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.effect.ColorAdjust;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Caches one scene and one controller per dialog name, both filled by loadScreen.
 */
public class DialogController {
	//Instantiate the HashMap that will contain all the loaded files
	private HashMap<String, Scene> scenes = new HashMap<String, Scene>();
	private HashMap<String, Idialog> controller = new HashMap<String, Idialog>();
	private Main mainApp;
	private Stage dialogFsStage;
	public Boolean isInitialized = false;
	public KeyBoardPopup vkPopup;

	/**
	 * Method to add a scene
	 * @param name the name of the screen that will be added to the HashMap
	 * @param screen the Scene that will be associated with your screen in the HashMap
	 */
	public void addScene(String name, Scene screen) {

		//Add the screen to the collection
		scenes.put(name, screen);
	}

	/**
	 * Method to associate a controller
	 * @param name the name of the screen that will be added to the HashMap
	 * @param cntrl the controller that will be associated with your screen in the HashMap
	 */
	public void addController(String name, Idialog cntrl) {
		//Add the controller to the collection
		controller.put(name, cntrl);
	}

	/**
	 * Get the scene with a given name
	 * @param name the name that contains the scene you want to get
	 * @return the scene with the given name
	 */
	public Scene getScene(String name){

		return scenes.get(name);
	}

	/**
	 * Get the controller with a given name
	 * @param name the name that contains the controller you want to get
	 * @return the controller with the given name
	 */
	public Object getController(String name){

		return controller.get(name);
	}

	/**
	 * Loads the fxml file specified by the resource param and to the scene HashMap and add
	 * it's associated controller to the controller HashMap
	 * @param resource the FXML file to be loaded and added to the HashMap
	 * @param name the name which will be associated to the loaded FXML file
	 * @return true if the loading has been performed and false in case an exception is thrown
	 */
	public boolean loadScreen(String name, String resource){
		try {
			// The flag is set before loading, so it is true even when the load fails.
			isInitialized = true;
			//Make a loading for the specified FXML file
			FXMLLoader myLoader = new FXMLLoader(getClass().getResource(resource));
			Parent loadScreen = (Parent) myLoader.load();
			//Set the controller for the current screen
			Idialog myScreenControler = ((Idialog) myLoader.getController());
			//Add the screen to the collections of Scenes and controllers
			Scene scene = new Scene(loadScreen);
			// The stylesheet name joins "style", mainApp.ratio, mainApp.screenType and ".css".
			// setMainApp must therefore be called before loadScreen.
			scene.getStylesheets().addAll(this.getClass().getResource("style"+mainApp.ratio+mainApp.screenType+".css").toExternalForm());
			addScene(name, scene);
			addController(name, myScreenControler);
			return true;
		} catch (Exception e) {
			// Any failure, including a missing FXML file or stylesheet, returns false and
			// registers nothing.
			System.out.println(name + ":" + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * Shows the dialog with the given name as a modal window over the owner
	 * and waits until it is closed
	 * @param owner the owner stage of the dialog
	 * @param name the name of the dialog to be shown
	 */
	public void showDialog (Stage owner, String name){
		//Create the dialog window
		Stage myStage = new Stage();
		// A new owned stage is created per call, but the cached scene is reused. A scene can
		// belong to one window at a time.
		myStage.initModality(Modality.WINDOW_MODAL);
		myStage.initStyle(StageStyle.UNDECORATED);
		myStage.setResizable(false);
		myStage.setFullScreen(false);
		myStage.initOwner(owner);
		// An unknown name yields a null scene and controller, failing at setDialogStage.
		myStage.setScene(getScene(name));
		// add keypad
		mainApp.vkPopup.addDoubleClickEventFilter(myStage);
		//set the new controller
		Idialog ctr = controller.get(name);
		// Next, the owner is darkened with brightness -0.4. The effect is removed only after
		// showAndWait returns.
		ctr.setDialogStage(myStage);
        // Darken the background
        owner.getScene().getRoot().setEffect(new ColorAdjust(0, 0, -0.4, 0));
		// show the dialog before anything else.
		myStage.showAndWait();	// blocking, therefore the following executes only after close event!
		// remove the background effect again
		owner.getScene().getRoot().setEffect(null);
	}

	/**
	 * This reuses the single application-modal stage created in setMainApp. It is sized to the
	 * primary stage width and root layout height.
	 */
	public void showFsDialog (String name){
		dialogFsStage.setScene(getScene(name));
		//set the new controller
		Idialog ctr = controller.get(name);
		dialogFsStage.setWidth(mainApp.getPrimaryStage().getWidth());
		dialogFsStage.setHeight(mainApp.rootLayout.getHeight());
		// Centers on the primary stage. With primary x=100, width 1000 and dialog width 1000, x is
		// 100.
		dialogFsStage.setX(mainApp.getPrimaryStage().getX() + (mainApp.getPrimaryStage().getWidth()/2 - dialogFsStage.getWidth()/2));
		dialogFsStage.setY(mainApp.getPrimaryStage().getY() + (mainApp.getPrimaryStage().getHeight()/2 - dialogFsStage.getHeight()/2));
		ctr.setDialogStage(dialogFsStage);
		// show the dialog before anything else.
		dialogFsStage.showAndWait();	// blocking, therefore the following executes only after close event!
	}

	// initialize application wide dialog stage, owned by the primary stage
	public void setMainApp(Main mainApp){
		this.mainApp = mainApp;
		// Modality, owner and style can only be set before a stage is first shown, so this is done
		// once here.
		this.dialogFsStage = new Stage();
		this.dialogFsStage.initModality(Modality.APPLICATION_MODAL);
		this.dialogFsStage.initOwner(mainApp.getPrimaryStage());
		this.dialogFsStage.initStyle(StageStyle.UNDECORATED);
		this.dialogFsStage.setResizable(false);
		this.dialogFsStage.setFullScreen(false);
		// add keypad
		mainApp.vkPopup.addDoubleClickEventFilter(dialogFsStage);
	}

	/**
	 * This method will remove the screen with the given name from the collection of screens
	 * @param name the name of the screen
	 * @return true if the screen has been removed successfully
	 * false in case the screen name is wrong, or there is no screen with such name
	 */
	public boolean unloadScreen(String name){
		// The controller is removed only when a scene was registered under the name.
		if(scenes.remove(name) == null){
			System.out.println("Screen didn't exist");
			return false;
		}else{
			controller.remove(name);
			return true;
		}
	}
}
