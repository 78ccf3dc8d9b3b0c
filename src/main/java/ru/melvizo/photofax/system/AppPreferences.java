/*
 * Keeps the app's user settings in fields and copies each change into the context's default shared
 * preferences. Each setter updates its field and commits a preferences edit at once, so a later
 * loadSettings finds the value. loadSettings copies back only keys that exist, so absent keys
 * leave the field initializers in place. Login, password and balance are linked: dropping the
 * login resets the balance, and clearing credentials removes all three keys. The server profile is
 * held only in its field and has no preferences key.
 */
package ru.melvizo.photofax.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.v2soft.AndLib.application.BaseApplicationSettings;

import ru.melvizo.photofax.model.StringPair;

public class AppPreferences extends BaseApplicationSettings {

	/**
	 * Full key strings under which each value is stored; changing one means values saved under the
	 * old key are no longer found by loadSettings.
	 */
	private static final String KEY_LOGIN          = "ru.i_partner.photofax.system.PhotoFaxSettings.KEY_LOGIN";
	private static final String KEY_PASSW          = "ru.i_partner.photofax.system.PhotoFaxSettings.KEY_PASSW";
	private static final String KEY_AUTOSYNC       = "ru.i_partner.photofax.system.PhotoFaxSettings.KEY_AUTOSYNC";
    private static final String KEY_SIGNATURE 	   = "ru.i_partner.photofax.system.PhotoFaxSettings.KEY_SIGNATURE";
    private static final String KEY_GIRO_VISIBLE   = "ru.i_partner.photofax.system.PhotoFaxSettings.KEY_GIRO_VISIBLE";
    private static final String KEY_GRID_VISIBLE   = "ru.i_partner.photofax.system.PhotoFaxSettings.KEY_GRID_VISIBLE";
    private static final String KEY_FLASH_MODE	   = "ru.i_partner.photofax.system.PhotoFaxSettings.KEY_FLASH_MODE_I";
    private static final String KEY_PICTURE_SIZE   = "ru.i_partner.photofax.system.PhotoFaxSettings.KEY_PICTURE_SIZE_I";
    private static final String KEY_BALANCE        = "ru.i_partner.photofax.system.PhotoFaxSettings.BALANCE";

	private SharedPreferences preferences;
	private boolean autoSync;
    private String login;
    private String password;
    /**
     * Starting value, restored whenever the login is dropped; it stays in effect until a balance
     * is stored.
     */
    private double balance = -12345.67;
    private String signature;
    private boolean giroVisible;
    private boolean gridVisible;
    private int flashMode;
    /**
     * Stays -1 until a picture size is stored, while flashMode, giroVisible and gridVisible start
     * at the Java defaults 0 and false.
     */
    private int pictureSize = -1;
    private StringPair serverProfile;
	
	public AppPreferences(Context context) {
        super(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

    @Override
    protected void loadSettings() {
        // Each key is read only when present, so the fallback passed to the getter is never used
        // and an absent key keeps the field's initial value.
        if (preferences.contains(KEY_AUTOSYNC))
            autoSync = preferences.getBoolean(KEY_AUTOSYNC, false);

        if (preferences.contains(KEY_LOGIN))
            login = preferences.getString(KEY_LOGIN, null);

        if (preferences.contains(KEY_PASSW))
            password = preferences.getString(KEY_PASSW, null);

        if (preferences.contains(KEY_SIGNATURE))
            signature = preferences.getString(KEY_SIGNATURE, null);
        else {
            // With no signature stored yet, the setter puts in a fixed default text and commits
            // it, so loading here also writes to preferences.
            setSignature(null);
        }

        if (preferences.contains(KEY_BALANCE))
            balance = preferences.getFloat(KEY_BALANCE, (float) -12345.67);

        if (preferences.contains(KEY_GIRO_VISIBLE))
            giroVisible = preferences.getBoolean(KEY_GIRO_VISIBLE, true);

        if (preferences.contains(KEY_GRID_VISIBLE))
            gridVisible = preferences.getBoolean(KEY_GRID_VISIBLE, true);

        if (preferences.contains(KEY_FLASH_MODE)){
            flashMode = preferences.getInt(KEY_FLASH_MODE, -1);
        }

        if (preferences.contains(KEY_PICTURE_SIZE)){
            pictureSize = preferences.getInt(KEY_PICTURE_SIZE, -1);
        }
    }
	
	// Autosync ================================================================================================================
	public void setAutoSync(boolean autoSync) {
        this.autoSync = autoSync;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_AUTOSYNC, autoSync);
        // commit writes synchronously, so the value is on storage when the setter returns.
        editor.commit();
	}
	public boolean isAutoSync() {
		return autoSync;
	}
	
	// Credentials ================================================================================================================
	public String getLogin() {
		return login;
	}
	public String getPassword() {
		return password;
	}
	public void setCredentials(String login, String password) {
        this.login      = login;
        this.password   = password;
        SharedPreferences.Editor editor = preferences.edit();
        // A null login removes the stored login and also resets the balance to its starting value,
        // storing that value rather than removing the balance key.
        if (this.login != null) editor.putString(KEY_LOGIN, this.login); else {
            editor.remove(KEY_LOGIN);
            balance = -12345.67;
            editor.putFloat(KEY_BALANCE, (float) balance);
        }
        // A null password removes its own key whatever the login is.
        if (this.password != null) editor.putString(KEY_PASSW, this.password); else editor.remove(KEY_PASSW);
        editor.commit();
	}

    public void clearCredentials() {
        this.login      = null;
        this.password   = null;
        balance = -12345.67;
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(KEY_LOGIN);
        editor.remove(KEY_PASSW);
        // Unlike setCredentials with a null login, the balance key is removed here, so a later
        // load leaves the field at its starting value.
        editor.remove(KEY_BALANCE);
        editor.commit();
    }

    // Balance ================================================================================================================
    public double getBalance()            { return balance; }
    public void setBalance(double balance) {
        this.balance = balance;
        // Narrowed to float on storage; the field keeps the full double until the next load
        // replaces it.
        preferences.edit().putFloat(KEY_BALANCE, (float) this.balance).commit();
    }

    // Signature ================================================================================================================
    public String getSignature() {
        return signature;
    }
    public void setSignature(String signature) {
        // A null argument is replaced by a fixed default text, so after this call the field holds
        // a non-null signature and the key is written.
        this.signature = (signature == null) ? "DocSender.example":signature;
        SharedPreferences.Editor editor = preferences.edit();
        if (this.signature != null) editor.putString(KEY_SIGNATURE, this.signature); else editor.remove(KEY_SIGNATURE);
        editor.commit();
    }

    // Giro visibility =================================================================================
    public boolean isGiroVisible() {
        return giroVisible;
    }
    public boolean  setGiroVisible(boolean giroVisible) {
        this.giroVisible = giroVisible;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_GIRO_VISIBLE, this.giroVisible);
        editor.commit();
        return this.giroVisible;
    }

    // Grid visibility =================================================================================
    public boolean isGridVisible() {
        return gridVisible;
    }
    public boolean  setGridVisible(boolean gridVisible) {
        this.gridVisible = gridVisible;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_GRID_VISIBLE, this.gridVisible);
        editor.commit();
        return this.gridVisible;
    }

    // FlashMode =================================================================================
    public int getFlashMode() {
        return flashMode;
    }
    /**
     * The int is stored as given, with no range check.
     */
    public int  setFlashMode(int flashMode) {
        this.flashMode = flashMode;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_FLASH_MODE, this.flashMode);
        editor.commit();
        return this.flashMode;
    }

    // PictureSize =================================================================================
    public int getPictureSize() {
        return pictureSize;
    }
    /**
     * A stored -1 cannot be told apart from a size that was never set, since both make
     * getPictureSize return -1.
     */
    public int  setPictureSize(int pictureSize) {
        this.pictureSize = pictureSize;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_PICTURE_SIZE, this.pictureSize);
        editor.commit();
        return this.pictureSize;
    }

    // ServerProfile =================================================================================
    public StringPair getServerProfile() {
        return serverProfile;
    }
    public void  setServerProfile(StringPair serverProfile) {
        // Kept only in memory: it is lost when this object is discarded and must be set again.
        this.serverProfile = serverProfile;
    }
}
