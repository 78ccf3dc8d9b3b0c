/*
 * Collects a name for merging several documents into one, plus whether to add recipients, and runs
 * DocumentListManager.unite on a worker thread. The list comes from the factory arguments or from
 * saved state, and the typed name and checkbox survive recreation through onSaveInstanceState.
 * Both OK and the keyboard's Done lead to mergeDocuments. isMerging is set there and cleared in
 * the posted callback; it blocks repeats, makes a recreated dialog close, and decides whether
 * onDestroy or the callback releases the OpenHelperManager helper. The keyboard opens on resume
 * and is hidden on pause, on cancel and when the merge finishes.
 */
package ru.melvizo.photofax.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.Serializable;
import java.util.List;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.controller.DocumentListManager;
import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.system.DataBaseHelper;

public class MergeDocumentDialog extends BaseDialog implements TextView.OnEditorActionListener {

	private static final String		TAG						= MergeDocumentDialog.class.getName();
	private static final String		EXTRA_LIST_KEY			= TAG + "EXTRA_LIST";
	private static final String		EXTRA_DOCUMENT_NAME_KEY	= TAG + "EXTRA_DOCUMENT_NAME";
	private static final String		EXTRA_IS_CHECKED_KEY	= TAG + "EXTRA_IS_CHECKED";
	private static final String		EXTRA_MERGING_KEY		= TAG + "EXTRA_MERGING";
	private static final String		DIALOG_TAG				= TAG + "DIALOG_TAG";

	private EditText				nameInput;
	private Handler					handler;
	private CheckBox				addRecipientBox;

	/**
	 * Saved and restored whole through bundles, so the concrete list must be Serializable.
	 */
	private List<MainDoc>			docs;
	private int						width;
	private boolean					isMerging;

	private DocumentListManager		documentService;

	public static MergeDocumentDialog newInstance(Fragment target, List<MainDoc> list) {
		Bundle args = new Bundle();
		args.putSerializable(EXTRA_LIST_KEY, (Serializable) list);
		MergeDocumentDialog dialog = new MergeDocumentDialog();
		dialog.setTargetFragment(target, 0);
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();

		documentService = new DocumentListManager(OpenHelperManager.getHelper(getActivity(), DataBaseHelper.class), getActivity());
		width = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		// Saved state takes precedence over the arguments, so a recreated dialog uses the list it
		// saved rather than the factory's.
		docs = (List<MainDoc>) (savedInstanceState != null ? savedInstanceState.getSerializable(EXTRA_LIST_KEY) : getArguments().getSerializable(EXTRA_LIST_KEY));

		// A merge still running when the dialog was recreated (e.g. on rotation) ends in the old
		// dialog. This one closes rather than offer a second merge of the same documents.
		if (savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_MERGING_KEY)) {
			dismiss();
		}
	}

	/**
	 * A merge still running keeps the helper; its callback releases it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!isMerging) {
			OpenHelperManager.releaseHelper();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		View root = inflater.inflate(R.layout.fragment_merge_document_dialog, null);
		root.setMinimumWidth(width);

		nameInput = (EditText) root.findViewById(R.id.etNewNameDoc);
		addRecipientBox = (CheckBox) root.findViewById(R.id.chbAddRecipient);

		// Restores what the user typed and ticked; on first creation the field starts empty and
		// the box keeps its layout default.
		if (savedInstanceState != null) {
			nameInput.setText(savedInstanceState.getString(EXTRA_DOCUMENT_NAME_KEY));
			addRecipientBox.setChecked(savedInstanceState.getBoolean(EXTRA_IS_CHECKED_KEY));
		}

		nameInput.setOnEditorActionListener(this);

		// Both buttons go to onClick below, which calls the superclass handler before switching on
		// the id.
		root.findViewById(R.id.btnOk).setOnClickListener(this);
		root.findViewById(R.id.btnCancel).setOnClickListener(this);

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// toggleSoftInput flips the keyboard's state rather than only showing it; hideKeyboard in
		// onPause hides it again.
		showKeyboard();
	}

	@Override
	public void onPause() {
		super.onPause();
		hideKeyboard();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(EXTRA_LIST_KEY, (Serializable) docs);
		// nameInput and addRecipientBox are assigned in onCreateView, so saving relies on the view
		// having been created.
		outState.putString(EXTRA_DOCUMENT_NAME_KEY, nameInput.getText().toString());
		outState.putBoolean(EXTRA_IS_CHECKED_KEY, addRecipientBox.isChecked());
		outState.putBoolean(EXTRA_MERGING_KEY, isMerging);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.btnOk:
				mergeDocuments();
				break;

			// Cancel and any other id hide the keyboard first, then close without merging.
			default:
				hideKeyboard();
				dismiss();
				break;
		}
	}

	/**
	 * Only an exactly empty name is rejected. A name made only of spaces passes through to unite.
	 * A second OK or Done while a merge runs is ignored.
	 */
	private void mergeDocuments() {
		if (isMerging) {
			return;
		}
		final String name = nameInput.getText().toString();

		if ("".equals(name)) {
			Toast.makeText(getActivity(), R.string.t_no_name, Toast.LENGTH_SHORT).show();
			return;
		}

		isMerging = true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs on the worker thread; the name was read on the main thread before the
				// thread started.
				documentService.unite(docs, name, addRecipientBox.isChecked());

				handler.post(new Runnable() {

					@Override
					public void run() {
						// The listener hears of the merge before the detach check, so it is told
						// even when the dialog is already closed; a null target, or one that is
						// not a MergeListener, is caught and ignored.
						try {
							((MergeListener) getTargetFragment()).onDocumentMerged();
						}
						catch (Exception e) {

						}
						isMerging = false;
						if (getActivity() == null) {
							// Detached meanwhile (closed, or recreated on rotation): nothing is left
							// to close, and onDestroy left the helper to this end.
							OpenHelperManager.releaseHelper();
							return;
						}
						hideKeyboard();
						// State loss is allowed because the callback can come after
						// onSaveInstanceState, where plain dismiss would throw.
						dismissAllowingStateLoss();
					}
				});
			}
		}).start();
	}

	private void showKeyboard() {
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED,
				0);
	}

	/**
	 * Uses the name field's window token, so it needs onCreateView to have run.
	 */
	private void hideKeyboard() {
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nameInput.getWindowToken(),
				0);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Only Done is handled and returns true; other actions return false and keep their default
		// behavior.
		switch (actionId) {
			case EditorInfo.IME_ACTION_DONE:
				mergeDocuments();
				handled = true;
				break;
		}

		return handled;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		throw new NoSuchMethodError("Call this custom method: showDialog(FragmentManager manager)");
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		throw new NoSuchMethodError("Call this custom method: showDialog(FragmentManager manager)");
	}

	/**
	 * Adds the dialog under DIALOG_TAG only if none is there yet; the stock show methods above
	 * throw to force this path.
	 */
	public void showDialog(FragmentManager manager) {
		if (manager.findFragmentByTag(DIALOG_TAG) == null) {
			super.show(manager, DIALOG_TAG);
		}
	}

	public interface MergeListener {

		public void onDocumentMerged();

	}
}
