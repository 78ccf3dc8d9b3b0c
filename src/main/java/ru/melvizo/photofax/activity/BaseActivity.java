/*
 * Shared base for the app's screens: it holds the application object and its preferences, and
 * shows error dialogs and a blocking loader dialog. Calls to showError and setBlockingProcess made
 * between onPause and onResume only record pending state. onResume replays that state after it
 * registers the local error receiver again. Errors that data requests broadcast reach showError
 * through that receiver, which first lifts any block. Subclasses must call super.onCreate before
 * they use app or settings.
 */
package ru.melvizo.photofax.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.v2soft.AndLib.application.BaseApplication;
import com.v2soft.AndLib.dataproviders.AbstractDataRequestException;
import com.v2soft.AndLib.ui.activities.IBaseActivity;
import com.v2soft.AndLib.ui.dialogs.ErrorDialogFragment;
import com.v2soft.AndLib.ui.fonts.FontManager;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.dialog.LoaderDialog;
import ru.melvizo.photofax.system.AppPreferences;
import ru.melvizo.photofax.system.PhotoFaxApplication;

public abstract class BaseActivity extends SherlockFragmentActivity implements IBaseActivity {
    /**
     * Both are set in onCreate from the application context and stay null until it runs.
     */
    protected AppPreferences settings;
    protected PhotoFaxApplication app;

    // Dialogs
    protected boolean paused;
    /**
     * paused is true between onPause and onResume. Setting either pending flag while paused clears
     * the other, so at most one of them is true at a time.
     */
    protected boolean pendingUnblock;
    protected volatile boolean pendingBlock;
    /**
     * Holds the last error reported while paused. An earlier one is overwritten, so resume shows a
     * single error.
     */
    protected String pendingError;
    /**
     * Kept between calls so that an unblock dismisses the same dialog that a block showed.
     */
    protected volatile LoaderDialog blockingDialog;
    protected volatile ErrorDialogFragment errorDialog;

    // Error broadcast receiver
    private BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any blocking dialog is lifted before the error appears, so a failed request does not
            // leave the loader up behind the error dialog.
            setBlockingProcess(false, null);
            AbstractDataRequestException ex =
                    (AbstractDataRequestException) intent.getSerializableExtra("com.v2soft.AndLib.dataproviders.EXCEPTION");
            showError(ex.getMessage());
        }
    };

    // IBaseActivity methods
    @Override
    public BaseApplication getApplicationObject() {
        return getApp();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (PhotoFaxApplication) getApplicationContext();
        settings = app.getSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while the screen is resumed and is unregistered in
        // onPause, so error broadcasts sent while paused are not received here.
        LocalBroadcastManager.getInstance(this).registerReceiver(errorReceiver,
                new IntentFilter("com.ashberrysoft.photofax.ACTION_ERROR"));
        paused = false;
        if (pendingError != null) {
            showError(pendingError);
            pendingError = null;
        }
        // Only the latest of a block and an unblock made while paused is pending, and it is
        // replayed here.
        if (pendingBlock){
            setBlockingProcess(true, null);
        }
        if (pendingUnblock){
            setBlockingProcess(false, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(errorReceiver);
        paused = true;
    }

    @Override
    public FontManager getFontManager() {
        // No font manager is supplied, so callers get null.
        return null;
    }

    @Override
    public void showError(String error) {
        if ( paused ) {
            pendingError = error;
        } else {
            // If an error dialog is already shown under this tag, the new message is dropped
            // rather than queued.
            if ( getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG_TAG") == null) {
                if ( errorDialog == null) {
                    errorDialog = ErrorDialogFragment.newInstance(getString(R.string.d_error_title), error);
                    errorDialog.show(getSupportFragmentManager(), "ERROR_DIALOG_TAG");
                } else {
                    // The field still holds an earlier dialog that the fragment manager no longer
                    // finds by tag. It is dismissed and cleared, and the recursive call then takes
                    // the create branch, so the recursion stops after one level.
                    errorDialog.dismiss();
                    errorDialog = null;
                    showError(error);
                }
            }
        }
    }

    @Override
    public void showError(int text) {
        showError(getString(text));
    }

    @Override
    public void setLoadingProcess(boolean isLoading, Object tag) {
    }

    @Override
    public void setBlockingProcess(boolean isBlocking, Object tag) {
        // Exceptions thrown while showing or dismissing the dialog are caught and ignored below,
        // so no Exception reaches callers.
        try {
            if ( isBlocking ) {
                if ( paused ) {
                    pendingBlock = true;
                    pendingUnblock = false;
                } else {
                    pendingBlock = false;
                    // One LoaderDialog is reused across repeated block calls until an unblock
                    // clears it. One restored with a recreated screen is taken over.
                    if ( blockingDialog == null)
                        blockingDialog = (LoaderDialog) getSupportFragmentManager().findFragmentByTag(LoaderDialog.DIALOG_TAG);
                    if ( blockingDialog == null)
                        blockingDialog = new LoaderDialog();

                    blockingDialog.showDialog(getSupportFragmentManager());
                }
            } else {
                if ( paused ) {
                    pendingUnblock = true;
                    pendingBlock = false;
                } else {
                    pendingUnblock = false;
                    if ( blockingDialog != null) {
                        blockingDialog.dismiss();
                        blockingDialog = null;
                    }
                }
            }
        } catch (Exception ex) {}
    }

    public PhotoFaxApplication getApp() {
        return app;
    }
}
