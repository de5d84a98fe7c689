package ch.velvera.cashpal.view;

/**
 * Implemented by screens that need a reference to the DialogController hosting them.
 */
public interface ControlledScreen {
	//This method will allow the injection of the Parent ScreenPane
	void setScreenParent(DialogController screenPage);
}
