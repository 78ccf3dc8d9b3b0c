/*
 * A bare progress dialog with no title and a transparent background, which outside touches cannot
 * close. It is shown only through showDialog, which adds it under the public DIALOG_TAG unless one
 * is already there. CopySendedDocDialog looks it up by that tag after recreation.
 */
package ru.melvizo.photofax.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import ru.melvizo.photofax.R;

public class LoaderDialog extends DialogFragment {

	private static final String	TAG				= LoaderDialog.class.getName();
	/**
	 * Public so other dialogs can find a shown instance with findFragmentByTag.
	 */
	public static final String	DIALOG_TAG		= TAG + "DIALOG_TAG";

	@Override
	public void onStart() {
		super.onStart();
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		return inflater.inflate(R.layout.fragment_loader_progress, null);
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Throws so callers must use showDialog and its single-instance check.
		throw new NoSuchMethodError("Call this custom method: showDialog(FragmentManager manager)");
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		throw new NoSuchMethodError("Call this custom method: showDialog(FragmentManager manager)");
	}

	public void showDialog(FragmentManager manager) {
		if (manager.findFragmentByTag(DIALOG_TAG) == null) {
			super.show(manager, DIALOG_TAG);
		}
	}
}
