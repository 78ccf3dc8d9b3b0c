/*
 * Edits the sender signature (TSID) kept in the app settings. An EditText has a character filter
 * and a TextWatcher that cuts its text to 19 characters. onResume fills the field with an earlier
 * draft if there is one, or else with the saved signature; onPause keeps a non-empty draft. submit
 * runs from OK or from the keyboard's Done action. It saves the text, hides the keyboard, tells
 * the target fragment through TsidListener and closes the dialog.
 */
package ru.melvizo.photofax.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.controller.SpecialCharFilter;

public class TsidDialog extends BaseDialog implements TextWatcher, TextView.OnEditorActionListener {

	private EditText inputView;
	/**
	 * pendingTsid is the unsubmitted draft kept between onPause and onResume; savedTsid is the
	 * signature read from settings.
	 */
	private String pendingTsid;
	private String savedTsid;
	
	public static TsidDialog newInstance() {
		return new TsidDialog();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_tsid, null);
		inputView = (EditText) dialogView.findViewById(R.id.edit_tsid);
		inputView.addTextChangedListener(this);
		inputView.setFilters(new InputFilter[]{new SpecialCharFilter()});
		inputView.setOnEditorActionListener(this);
		
		android.app.AlertDialog.Builder builder =
		  new android.app.AlertDialog.Builder(getActivity());
		
		builder.setTitle("Подпись отправителя (TSID)")
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						submit();
					}
				})
		       .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				})
		       .setView(dialogView);
				
		
		return builder.create();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		getDialog().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// A null or empty stored signature becomes "", so setText and setSelection below always
		// get a string.
		if(app.getSettings().getSignature() != null && !app.getSettings().getSignature().equals("")) {
			savedTsid = app.getSettings().getSignature();
		} else {
			savedTsid = "";
		}
		
		// An unsubmitted draft wins over the stored signature, so text typed before the fragment
		// paused comes back.
		if (pendingTsid != null) {
			inputView.setText(pendingTsid);
			inputView.setSelection(pendingTsid.length());
		} else {
			inputView.setText(savedTsid);
			inputView.setSelection(savedTsid.length());
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// An empty field is kept as null, so on the next resume the field shows the stored
		// signature again.
		if (!inputView.getText().toString().equals("")) {
			pendingTsid = inputView.getText().toString();
		} else {
			pendingTsid = null;
		}
	}

	@SuppressWarnings("null")
	private void submit() {
		
		
		// The 19-character limit here is the same one afterTextChanged applies while typing.
		if(inputView.getText().toString().length() <= 19) {
			inputView.setText(inputView.getText().toString());
		
			// The text is written to the settings before the target is told about it.
			app.getSettings().setSignature(inputView.getText().toString());
		
			((InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.HIDE_IMPLICIT_ONLY);
			
			TsidListener listener = null;
			try {
				// A null target casts without error, which leaves the listener null, and the
				// warning below is logged.
				listener = (TsidListener) getTargetFragment();
			} catch (ClassCastException e) {
				Log.w(TsidDialog.class.getSimpleName(), "targetFragment doesn't implements TsidUpdateListener interface");
			}
			if (listener != null) {
				listener.onTsidUpdated(inputView.getText().toString());
			} else {
				Log.w(TsidDialog.class.getSimpleName(), "targetFragment doesn't implements TsidUpdateListener interface");
			}
		
			// The explicit dismiss is needed when submit runs from the Done action, since no
			// button click closes the dialog then.
			dismiss();
		} else {
			Toast.makeText(getActivity(), R.string.t_tsid_long, Toast.LENGTH_LONG).show();
}
		
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		switch (actionId) {
		// Only IME_ACTION_DONE is handled; other actions return false and the keyboard's default
		// handling applies.
		case EditorInfo.IME_ACTION_DONE:
			submit();
			handled = true;
			break;
		}
		
		return handled;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
		// For example, pasting 25 characters keeps the first 19; at exactly 19 the range deleted
		// is empty.
		if(s.length() >= 19) {
			s.delete(19, s.length());
		}
	}

	
	public interface TsidListener {
		public void onTsidUpdated(String tsid);
	}
	
}
