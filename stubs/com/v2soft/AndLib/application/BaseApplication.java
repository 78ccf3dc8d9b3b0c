// Stand-in for AndLib's BaseApplication: makes and loads the application settings at start.
package com.v2soft.AndLib.application;

import android.app.Application;

public abstract class BaseApplication extends Application {

	private BaseApplicationSettings mSettings;

	@Override
	public void onCreate() {
		super.onCreate();
		mSettings = createApplicationSettings();
		mSettings.loadSettings();
	}

	protected abstract BaseApplicationSettings createApplicationSettings();

	public BaseApplicationSettings getSettings() {
		return mSettings;
	}
}
