/*
 * Limits text typed or pasted into a field to ASCII letters, digits, space and the characters . _
 * - ' " ; , by rebuilding the inserted text without any other character; when nothing is dropped,
 * the same text comes back.
 */
package ru.melvizo.photofax.controller;

import android.text.InputFilter;
import android.text.Spanned;

public class SpecialCharFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
	                                              Spanned dest, int dstart, int dend) {
		//if first symbol did not pass - delete it	
		//also if all text was deleted
		if(!source.equals("")){
			//if copy-paste
			if(source.length() > 1){
				String textToPaste = source.toString();
				// A paste of several characters is split into single characters and rebuilt from
				// the allowed ones only, e.g. "a#b c" becomes "ab c".
				String[] textArray = textToPaste.split("");
				source = "";
				for(int i = 0; i < textArray.length; i++){
					source = source + (isAllowedText(textArray[i]) ? textArray[i] : "");
				}
			}
			else{
				// A single disallowed character is replaced by an empty string, so the keystroke
				// inserts nothing.
				if(!isAllowedText(source.toString())){
					source = ""; 
				}
			}
		}
		return source;
	}
	
	private boolean isAllowedText(String text){
		return (text.matches("[a-zA-Z0-9]+") || text.equals(" ") || text.equals(".") || text.equals("_") || text.equals("-") || text.equals("'") || text.equals("\"") || text.equals(";") || text.equals(","));
	}
}
