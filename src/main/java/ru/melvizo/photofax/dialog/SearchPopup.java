/*
 * A full-width search field that drops down in a PopupWindow and hands the submitted text to a
 * SearchListener. The two-argument constructor inflates the EditText and wires its editor actions.
 * showAsDropDown focuses the field and raises the keyboard, and the keyboard's search action
 * submits the text and closes the popup.
 */
package ru.melvizo.photofax.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import ru.melvizo.photofax.R;

public class SearchPopup extends PopupWindow implements TextView.OnEditorActionListener {

	private Context			context;
	private SearchListener	listener;
	private EditText searchField;

	/**
	 * Sets only the context: no content, size or listener.
	 */
	public SearchPopup(Context context) {
		super(context);
		this.context = context;
	}

	public SearchPopup(Context context, SearchListener listener) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.listener = listener;
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_actionbar));
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		// Being outside-touchable and focusable together lets the EditText take input while a tap
		// outside dismisses the popup.
		setOutsideTouchable(true);
		setFocusable(true);
		
		searchField = (EditText) inflater.inflate(R.layout.popup_search, null);
		searchField.setFocusable(true);
		searchField.setOnEditorActionListener(this);
		setContentView(searchField);
	}

	@Override
	public void showAsDropDown(View anchor) {
		super.showAsDropDown(anchor);
		searchField.requestFocus();
		showKeyboard();
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		switch (actionId) {
		// Submits the current text even when it is empty, then dismisses whether or not a listener
		// was given; other actions return false.
		case EditorInfo.IME_ACTION_SEARCH:
			if (listener != null) {
				listener.onSearchSubmitted(v.getText().toString());
			}
			dismiss();
			handled = true;
			break;
		}

		return handled;
	}
	
	/**
	 * Toggles with SHOW_IMPLICIT, a softer request than the forced show used in
	 * MergeDocumentDialog.
	 */
	private void showKeyboard() {
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

	public interface SearchListener {
		
		public void onSearchSubmitted(String search);
		
	}
}
