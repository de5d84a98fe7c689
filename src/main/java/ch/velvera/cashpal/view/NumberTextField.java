package ch.velvera.cashpal.view;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javafx.scene.control.TextField;

/**
 * This is for entering only decimal numbers.
 * 
 * But its pretty bad in respect to java 
 * The concept is wrong, especially around negativ numbers and east arab characters.
 * So DO NOT use this !!!!!
 * 
 *
 */
public class NumberTextField extends TextField {
	private Double decValue;

	public NumberTextField(){
		super();
		super.setText("");
		decValue = 0.0;
	}

	/**
	 * Replaces the selection with text passed in this method. It additionally checks if the resulting value
	 * can be parsed as Number and restores the old text if not.
	 * @param start int type with index of character at the start of selection to be replaced.
	 * @param end   int type with index of the character followed by the last character at the end of selection to be replaced.
	 * @param text  String type (CharSequence) that will replace the current selection.
	 */
	@Override
	public void replaceText(int start, int end, String text) {
		// The text keeps the dot that Double.parseDouble reads; the separator of the default locale
		// (a comma in some countries) is entered as that dot.
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ROOT);
		if (text.equals(Character.toString(DecimalFormatSymbols.getInstance().getDecimalSeparator()))) {
			text = Character.toString(symbols.getDecimalSeparator());
		}
		String tmp = "";
		String old = "";
		if(text.isEmpty()) {
			super.replaceText(start, end, text);
			return;
		}
		// A single digit cannot make the text unparsable, so it is inserted without a check.
		if(text.matches("[0-9]")) {
			super.replaceText(start, end, text);
			return;
		}
		
		try {
			old = super.getText();
			// On an empty field a lone separator becomes "0" plus the separator, with the caret
			// after it, at position 2.
			if (old.isEmpty() && text.equals(Character.toString(symbols.getDecimalSeparator()))) {  // leading separator becomes "0" + separator
				super.setText("0" + symbols.getDecimalSeparator());
				super.positionCaret(2);
				return;
			}

			super.replaceText(start, end, text);
			tmp = super.getText();
			// "12." plus "0" gives "12.0", so a trailing separator passes the parse check.
			if (text.equals(Character.toString(symbols.getDecimalSeparator()))) {  // trailing separator: append "0" so it parses
				tmp = tmp + "0";
			}
			Double.parseDouble(tmp);  // just parse, throws exception in case of wrong entry

		}
		catch(Exception ex){
			// Any parse failure restores the text from before this edit and moves the caret back
			// to the start of the replaced range.
			super.setText(old);
			super.positionCaret(start);
		}
	}

}
