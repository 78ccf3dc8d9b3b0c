// Stand-in for AndLib's BaseApplicationSettings: the base of the settings the application keeps.
package com.v2soft.AndLib.application;

import android.content.Context;

public abstract class BaseApplicationSettings {

	/**
	 * Loads nothing: BaseApplication calls loadSettings() once the subclass is fully built.
	 */
	public BaseApplicationSettings(Context context) {
	}

	protected abstract void loadSettings();
}
