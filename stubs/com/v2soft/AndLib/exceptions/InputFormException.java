// Stand-in for AndLib's InputFormException: an input field left blank, with the text resource to show.
package com.v2soft.AndLib.exceptions;

import android.widget.EditText;

public class InputFormException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int mMessageResource;

	public InputFormException(int messageResource) {
		mMessageResource = messageResource;
	}

	public int getMessageResource() {
		return mMessageResource;
	}

	/**
	 * Throws when the field holds nothing but white space.
	 */
	public static void assertBlankEditText(EditText edit, int messageResource) throws InputFormException {
		if (edit.getText().toString().trim().length() == 0) {
			throw new InputFormException(messageResource);
		}
	}
}
