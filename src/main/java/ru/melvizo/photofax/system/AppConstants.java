/*
 * Collects shared constants: two date formats for file names and on-screen text, the path of the
 * .nomedia marker in the PhotoFax folder on external storage, and the string keys used to pass
 * values through Intents. Fields declared in an interface are implicitly public, static and final,
 * so each value is built once, when the interface is first used.
 */
package ru.melvizo.photofax.system;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * The suppression covers the lint check on the SimpleDateFormat below that is built without an
 * explicit Locale.
 */
@SuppressLint("SimpleDateFormat")
public interface AppConstants {

	public static final GregorianCalendar REFERENCE_DATE = new GregorianCalendar(2014, 2, 4, 16, 0);	
	/**
	 * This constructor takes the device's default locale. SimpleDateFormat keeps working state
	 * inside the instance, so concurrent use of this shared field needs outside synchronization.
	 */
	public static final SimpleDateFormat FILE_NAME_DATE_FORMAT = new SimpleDateFormat("yy-MM-dd_HH-mm");
	public static final SimpleDateFormat DISPLAY_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault());
	/**
	 * The path is read once, at class initialization. Android's media scanner skips a folder that
	 * contains a .nomedia file.
	 */
	public static final File NOMEDIA_FILE = new File(Environment.getExternalStorageDirectory() + "/PhotoFax/", ".nomedia" );

	/**
	 * In order to simplify operation with Intent, we consistently add above key for any string. 
	 */
	public static final String PACKAGE_PREFIX  						 	= AppConstants.class.getName();
	/**
	 * Keys are the class name with the suffix appended directly, e.g.
	 * "ru.melvizo.photofax.system.AppConstantsMAINDOC".
	 */
	public static final String MAINDOC_KEY    						 	= PACKAGE_PREFIX + "MAINDOC";
	public static final String FILENAME_KEY   						 	= PACKAGE_PREFIX + "FILENAME";
	public static final String ITEM_DOC_KEY   						 	= PACKAGE_PREFIX + "ITEM_DOC";
	public static final String INTENT_DBID_KEY   					 	= PACKAGE_PREFIX + "INTENT_DBID";
	public static final String INTENT_RUN_SINGLEDOC_KEY 			 	= PACKAGE_PREFIX + "INTENT_RUN_SINGLEDOC";
	public static final String INTENT_FROM_APP_KEY 			 		 	= PACKAGE_PREFIX + "INTENT_FROM_APP";
	public static final String INTENT_FROM_SERVICE_KEY 			 	 	= PACKAGE_PREFIX + "INTENT_FROM_SERVICE";
}
