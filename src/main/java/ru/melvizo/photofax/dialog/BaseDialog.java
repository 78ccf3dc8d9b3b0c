/*
 * Gives the app's dialogs shared state and helpers. onCreate takes the application object and its
 * settings. setWaiting shows or removes a loading dialog, and replaceFragment swaps the fragment
 * in the main container.
 */
package ru.melvizo.photofax.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.system.AppPreferences;
import ru.melvizo.photofax.system.PhotoFaxApplication;

public class BaseDialog extends DialogFragment implements View.OnClickListener {
	
	/**
	 * app and settings are set in onCreate, so subclasses can use them only after super.onCreate
	 * has run.
	 */
	protected PhotoFaxApplication app;
	protected AppPreferences settings;
	protected LoaderDialog waitDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (PhotoFaxApplication) getActivity().getApplication();
		settings = app.getSettings();
	}

	/**
	 * Each id must be in view; otherwise findViewById returns null and the call throws.
	 */
	protected void setClickListeners(View view, int...recources) {
		for (int resId : recources) {
			View item = view.findViewById(resId);
			item.setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	public void setWaiting(boolean waiting, Object sender) {
		if (waiting) {
			// One LoaderDialog is reused while waiting stays on, so repeated true calls go through
			// its showDialog and do not build new instances.
			if (waitDialog == null) {
				waitDialog = new LoaderDialog();
			}
			waitDialog.showDialog(getActivity().getSupportFragmentManager());
			
		} else {
			if (waitDialog != null) {
				// Dismissing with state loss allowed also works after the activity has saved its
				// state; clearing the reference makes the next true create a new loader.
				waitDialog.dismissAllowingStateLoss();
				waitDialog = null;
			}
		}
	}
	
	//заменяет текущий фрагмент на новый в контейнере R.id.main_fragment
	protected void replaceFragment(Fragment nextFragment, Fragment fragment) {
		FragmentManager manager = getFragmentManager();
		FragmentTransaction trans = manager.beginTransaction();
		if (fragment != null) {
			// The back-stack entry is named by the current fragment's simple class name; with a
			// null fragment nothing is pushed, and Back cannot undo the replacement.
			trans.addToBackStack(fragment.getClass().getSimpleName());
		}
		trans.replace(R.id.main_fragment, nextFragment);
		trans.commit();
	}
}
