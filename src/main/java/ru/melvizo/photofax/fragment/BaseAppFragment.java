/*
 * Base for the app's fragments: on creation it gets the shared ORMLite database helper and the
 * host's action bar, and it offers helpers to open the camera, swap fragments, wire clicks and
 * show a blocking progress state. Between onResume and onPause it listens for local broadcasts
 * with the actions a subclass adds in registerActions, passing each broadcast's task extra and
 * action to onActionResult.
 */
package ru.melvizo.photofax.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.v2soft.AndLib.ui.fragments.BaseFragment;

import java.io.Serializable;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.activity.BaseActivity;
import ru.melvizo.photofax.activity.CameraActivity;
import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.system.AppPreferences;
import ru.melvizo.photofax.system.DataBaseHelper;
import ru.melvizo.photofax.system.PhotoFaxApplication;

public class BaseAppFragment extends BaseFragment<PhotoFaxApplication, AppPreferences> {

	protected DataBaseHelper dataBaseHelper;
	protected ActionBar actionBar;
	
	protected BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The task object sent with the broadcast arrives as result; subclasses cast it
			// according to the action.
			onActionResult(intent.getSerializableExtra("com.v2soft.AndLib.dataproviders.TASK"), intent.getAction());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataBaseHelper = OpenHelperManager.getHelper(getActivity(), DataBaseHelper.class);
		// The host activity must be a BaseActivity, or this cast throws.
		actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
		}
		setHasOptionsMenu(true);
	}
	
	protected void startCamera(MainDoc doc, boolean isReSend) {
		//Проверка наличия камеры на устройстве, если есть то открываем камеру, если нет то показываем ошибку
		if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
			startActivityForResult(CameraActivity.createIntent(getActivity(), doc, isReSend), 11111);
		else
			showError(R.string.error_cam_not_sup);
	}

	/**
	 * With fromFrag null the swap adds no back-stack entry, so Back cannot return to the replaced
	 * screen.
	 */
	protected void replaceFragment(Fragment toFrag, Fragment fromFrag) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (fromFrag != null)
			ft.addToBackStack(fromFrag.getClass().getSimpleName());
		ft.replace(R.id.main_fragment, toFrag);
		ft.commit();
	}

	/**
	 * Each id must exist under root; a missing one makes findViewById return null and the call
	 * throws.
	 */
	protected void setClickListeners(View root, int... ids) {
		for (int id : ids)
			root.findViewById(id).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Home pops one back-stack entry instead of being passed on.
		case android.R.id.home:
			getFragmentManager().popBackStack();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		registerActions(filter);
		// The receiver is registered only if a subclass added at least one action.
		if ( filter.countActions() > 0 )
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
	}
	
	@Override
	public void onPause() {
		// Unregisters on every pause, whether or not onResume registered the receiver.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		super.onPause();
	}
	
	protected void onActionResult(Serializable result, String action) {
	
	}
	
	protected void registerActions(IntentFilter filter) {

	}
	
	protected void setProcessing(boolean processing) {
		setBlockingProcess(processing, null);
	}

}
