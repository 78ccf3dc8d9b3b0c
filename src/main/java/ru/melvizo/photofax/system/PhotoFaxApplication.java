/*
 * Serves as the application class. It starts ACRA crash reporting, which shows a toast with the
 * crash text and mails the listed report fields, and it hands the base application an
 * AppPreferences object as its settings.
 */
package ru.melvizo.photofax.system;

import com.v2soft.AndLib.application.BaseApplication;
import com.v2soft.AndLib.application.BaseApplicationSettings;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import ru.melvizo.photofax.R;

/**
 * Main class of the application.
 * Here illustrated configuration of the generator reviews about crash {@link ReportsCrashes}.
 */
@ReportsCrashes( formKey = "YOUR_ACRA_FORM_KEY",
mailTo = "support@mail.example",
customReportContent = { 
	ReportField.ANDROID_VERSION, 
	ReportField.APP_VERSION_CODE,
	ReportField.APP_VERSION_NAME,
	ReportField.BRAND,
    ReportField.PHONE_MODEL,
    ReportField.PACKAGE_NAME,
    ReportField.DISPLAY,
    ReportField.APPLICATION_LOG,
    ReportField.THREAD_DETAILS,
    ReportField.STACK_TRACE,
    ReportField.DROPBOX,
    ReportField.DUMPSYS_MEMINFO,
    ReportField.EVENTSLOG,
    ReportField.LOGCAT },
mode = ReportingInteractionMode.TOAST,
resToastText = R.string.crash_toast_text)

public class PhotoFaxApplication extends BaseApplication {

	@Override
	protected BaseApplicationSettings createApplicationSettings() {
		// The base class calls this to build its settings. Routing it through the protected
		// factory lets a subclass supply a different AppPreferences.
		return createPhotoFaxSettings();
	}
	
	@Override
	public void onCreate() {
		// ACRA is started before super.onCreate, so crashes during the base class's setup are
		// reported too.
		ACRA.init(this);
		super.onCreate();
	}
	
	@Override
	public AppPreferences getSettings() {
		// The cast holds because createApplicationSettings returns the AppPreferences made by
		// createPhotoFaxSettings.
		return (AppPreferences) super.getSettings();
	}

	protected AppPreferences createPhotoFaxSettings() {
		return new AppPreferences(this);
	}
}
