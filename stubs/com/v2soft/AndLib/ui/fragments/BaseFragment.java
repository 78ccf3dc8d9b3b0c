// Stand-in for AndLib's BaseFragment: a fragment that knows its application and settings and reports to its IBaseActivity.
package com.v2soft.AndLib.ui.fragments;

import android.app.Activity;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;
import com.v2soft.AndLib.application.BaseApplication;
import com.v2soft.AndLib.application.BaseApplicationSettings;
import com.v2soft.AndLib.ui.activities.IBaseActivity;

public abstract class BaseFragment<A extends BaseApplication, S extends BaseApplicationSettings>
		extends SherlockFragment implements View.OnClickListener {

	protected A mApp;
	protected S mSettings;

	@SuppressWarnings("unchecked")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mApp = (A) activity.getApplication();
		mSettings = (S) mApp.getSettings();
	}

	/**
	 * May be called from any thread; the activity is told on its main thread.
	 */
	public void setBlockingProcess(final boolean isBlocking, final Object tag) {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((IBaseActivity) activity).setBlockingProcess(isBlocking, tag);
			}
		});
	}

	/**
	 * May be called from any thread; the activity shows the error on its main thread.
	 */
	public void showError(final int messageResource) {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((IBaseActivity) activity).showError(messageResource);
			}
		});
	}
}
