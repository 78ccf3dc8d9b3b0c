// Stand-in for AndLib's IBaseActivity: what fragments ask of their activity.
package com.v2soft.AndLib.ui.activities;

import com.v2soft.AndLib.application.BaseApplication;
import com.v2soft.AndLib.ui.fonts.FontManager;

public interface IBaseActivity {

	BaseApplication getApplicationObject();

	FontManager getFontManager();

	void showError(String error);

	void showError(int error);

	void setLoadingProcess(boolean isLoading, Object tag);

	void setBlockingProcess(boolean isBlocking, Object tag);
}
