/*
 * Asks whether to duplicate one sent document or a list of them, with or without their recipients,
 * and runs the copy off the main thread through DocumentListManager. Each factory stores either
 * the single doc or the list under one key, plus a multi flag; onCreate reads that bundle, or
 * saved state, to decide whether a tap goes to copyDoc or copyDocs. isCopying is shared by the
 * worker callback, onSaveInstanceState, onCreate and onDestroy. It blocks a second tap, tells a
 * recreated dialog to close, and decides whether onDestroy or the callback releases the
 * OpenHelperManager helper. The stock show methods throw, so the dialog is shown through
 * showDialog.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.Serializable;
import java.util.List;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.controller.DocumentListManager;
import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.system.DataBaseHelper;

public class CopySendedDocDialog extends BaseDialog implements View.OnClickListener {

	private static final String			TAG				= CopySendedDocDialog.class.getName();
	/**
	 * Holds either the single MainDoc or the list; the boolean under EXTRA_MULTI_DOC_KEY tells
	 * readers which cast applies.
	 */
	private static final String			EXTRA_MAIN_DOC_KEY		= TAG + "EXTRA_MAIN_DOC";
	private static final String			EXTRA_MULTI_DOC_KEY		= TAG + "EXTRA_MULTI_DOC";
	private static final String			EXTRA_COPYING_KEY		= TAG + "EXTRA_COPYING";
	private static final String			DIALOG_TAG		= TAG + "DIALOG_TAG";

	private DocumentListManager			documentService;

	private MainDoc						doc;
	private List<MainDoc>				docs;
	private Handler						handler;

	private boolean						isMulti;
	private boolean						isCopying;
	private int							width;

	/**
	 * Single-document factory: the multi flag is false, so onCreate casts the stored value to
	 * MainDoc and taps go to copyDoc.
	 */
	public static CopySendedDocDialog newInstance(Fragment target, MainDoc doc) {
		Bundle args = new Bundle();
		args.putBoolean(EXTRA_MULTI_DOC_KEY, false);
		args.putSerializable(EXTRA_MAIN_DOC_KEY, doc);
		CopySendedDocDialog dialog = new CopySendedDocDialog();
		dialog.setTargetFragment(target, 0);
		dialog.setArguments(args);

		return dialog;
	}

	/**
	 * List factory: the list must be Serializable at runtime or this cast throws, and the multi
	 * flag routes taps to copyDocs.
	 */
	public static CopySendedDocDialog newInstance(Fragment target, List<MainDoc> list) {
		Bundle args = new Bundle();
		args.putBoolean(EXTRA_MULTI_DOC_KEY, true);
		args.putSerializable(EXTRA_MAIN_DOC_KEY, (Serializable) list);
		CopySendedDocDialog dialog = new CopySendedDocDialog();
		dialog.setTargetFragment(target, 0);
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created on the main thread, so runnables posted from the copy thread run back on it.
		handler = new Handler();

		documentService = new DocumentListManager(OpenHelperManager.getHelper(getActivity(), DataBaseHelper.class), getActivity());
		// Full display width, later applied as the root's minimum width in onCreateView.
		width = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

		// On first creation the arguments are read instead; both bundles use the same keys, so the
		// reads below serve either.
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}

		isMulti = savedInstanceState.getBoolean(EXTRA_MULTI_DOC_KEY);

		if (isMulti) {
			docs = (List<MainDoc>) savedInstanceState.getSerializable(EXTRA_MAIN_DOC_KEY);
		}
		else {
			doc = (MainDoc) savedInstanceState.getSerializable(EXTRA_MAIN_DOC_KEY);
		}

		// A copy still running when the dialog was recreated (e.g. on rotation) ends in the old
		// dialog. This one closes with the restored loader rather than offer a second copy.
		if (savedInstanceState.getBoolean(EXTRA_COPYING_KEY)) {
			waitDialog = (LoaderDialog) getActivity().getSupportFragmentManager().findFragmentByTag(LoaderDialog.DIALOG_TAG);
			setWaiting(false, null);
			dismiss();
		}
	}

	/**
	 * A copy still running keeps the helper; its callback releases it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!isCopying) {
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

		View root = inflater.inflate(R.layout.fragment_copy_sended_doc, null);
		root.setMinimumWidth(width);

		// These are the three ids onClick tells apart; cancel falls to its default branch.
		setClickListeners(root, R.id.fcsd_ll_copy_with, R.id.fcsd_ll_copy_without, R.id.fcsd_ll_cancel);

		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(EXTRA_MULTI_DOC_KEY, isMulti);
		// Saved so a recreated dialog knows a copy was in flight and closes itself in onCreate.
		outState.putBoolean(EXTRA_COPYING_KEY, isCopying);
		if (isMulti) {
			outState.putSerializable(EXTRA_MAIN_DOC_KEY, (Serializable) docs);
		}
		else {
			outState.putSerializable(EXTRA_MAIN_DOC_KEY, doc);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.fcsd_ll_copy_with:
				if (isMulti) {
					copyDocs(true);
				}
				else {
					copyDoc(true);
				}

				break;

			case R.id.fcsd_ll_copy_without:
				if (isMulti) {
					copyDocs(false);
				}
				else {
					copyDoc(false);
				}
				
				break;

			// Cancel and any other id close without copying.
			default:
				dismiss();
				break;
		}
	}

	/**
	 * If doc is null, this returns and leaves the dialog open, whereas copyDocs dismisses. Only
	 * the list path notifies CopyListener. A tap while a copy runs is ignored.
	 */
	private void copyDoc(final boolean withAddresats) {
		if (doc == null || isCopying) {
			return;
		}

		isCopying = true;
		setWaiting(true, null);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs on the worker thread; the UI is touched only inside the posted runnable.
				documentService.duplicateDoc(doc, withAddresats);
				handler.post(new Runnable() {

					@Override
					public void run() {
						isCopying = false;
						if (getActivity() == null) {
							// Detached meanwhile (e.g. recreated on rotation): nothing is left to
							// close, and onDestroy left the helper to this end.
							OpenHelperManager.releaseHelper();
							return;
						}
						setWaiting(false, null);
						// State loss is allowed because the callback can arrive after
						// onSaveInstanceState, where plain dismiss would throw.
						dismissAllowingStateLoss();
					}
				});
			}
		}).start();
	}

	private void copyDocs(final boolean withAddresats) {
		if (docs == null) {
			dismiss();
			return;
		}
		if (isCopying) {
			return;
		}

		isCopying = true;
		setWaiting(true, null);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Same worker pattern as copyDoc, applied to the whole list.
				documentService.duplicateAll(docs, withAddresats);
				handler.post(new Runnable() {

					@Override
					public void run() {
						// The listener is told before the detach check, so it hears of the copy
						// even when this dialog is gone; a null target, or one that is not a
						// CopyListener, ends in the empty catch.
						try {
							((CopyListener) getTargetFragment()).onCopyFinished();
						}
						catch (Exception e) {

						}
						isCopying = false;
						if (getActivity() == null) {
							// Detached meanwhile (e.g. recreated on rotation): nothing is left to
							// close, and onDestroy left the helper to this end.
							OpenHelperManager.releaseHelper();
							return;
						}
						setWaiting(false, null);
						dismissAllowingStateLoss();
					}
				});
			}
		}).start();
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Both stock show methods throw, so callers must use showDialog and its duplicate-tag
		// check.
		throw new NoSuchMethodError("Call this custom method: showDialog(FragmentManager manager)");
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		throw new NoSuchMethodError("Call this custom method: showDialog(FragmentManager manager)");
	}

	public void showDialog(FragmentManager manager) {
		// A second call while a dialog is already added under DIALOG_TAG does nothing.
		if (manager.findFragmentByTag(DIALOG_TAG) == null) {
			super.show(manager, DIALOG_TAG);
		}
	}

	public interface CopyListener {

		public void onCopyFinished();

	}
}
