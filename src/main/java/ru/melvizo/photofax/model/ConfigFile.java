/*
 * Writes and reads a small JSON marker describing the app. buildJson produces version 1, the
 * platform name, the current time as yyyy-MM-dd HH:mm and the app version name, and saveToCache
 * stores it as .config in the cache directory. The File constructor reads such a file back into
 * the fields and then deletes it, so each file is consumed once. Missing keys leave fields at
 * their defaults.
 */
package ru.melvizo.photofax.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.melvizo.photofax.system.PhotoUtils;

@SuppressLint("SimpleDateFormat")
public class ConfigFile implements Serializable {

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");

	private byte version;
	private String osType;
	private Date createDate;
	private String appVersion;

	public ConfigFile(File raw) {
		if (raw.exists()) {
			try {
				parseJson(PhotoUtils.readTextFile(raw));
			} catch (IOException e) {
			}
			// Deletion happens even after a read failure, but non-object or malformed JSON throws
			// out of parseJson first and leaves the file in place.
			raw.delete();
		}
	}

	private void parseJson(String rawJson) {
		JsonElement element = new JsonParser().parse(rawJson);
		if (element == null || element.isJsonNull() || !element.isJsonObject()) {
			throw new ClassCastException(
					"Cannot create new instance of class from input parameter");
		}

		JsonObject jObj = element.getAsJsonObject();
		if (jObj.has("version")) {
			this.version = jObj.get("version").getAsByte();
		}

		if (jObj.has("os_type")) {
			this.osType = jObj.get("os_type").getAsString();
		}

		if (jObj.has("create_date")) {
			try {
				this.createDate = dateFormat.parse(jObj.get("create_date").getAsString());
			} catch (ParseException e) {
			}
		}

		// buildJson writes a JSON null when the version name lookup fails, so null is skipped here
		// rather than read as a string.
		if (jObj.has("app_version") && !jObj.get("app_version").isJsonNull()) {
			this.appVersion = jObj.get("app_version").getAsString();
		}
	}
	
	public static String buildJson(Context context) {

		 String fileCreateDate = dateFormat.format(new Date());

		 String versionName = null;
		 try {
		 versionName =
		 context.getPackageManager().getPackageInfo(context.getPackageName(),
		 0).versionName;
		 } catch (PackageManager.NameNotFoundException e) {
		 }

		JsonObject jObj = new JsonObject();
		jObj.addProperty("version", (byte)1);
		jObj.addProperty("os_type", "Android");
		jObj.addProperty("create_date", fileCreateDate);
		jObj.addProperty("app_version", versionName);
		return jObj.toString();
	}
	
	public static String saveToCache(Context context) {
		String configPath = context.getCacheDir().getAbsolutePath() + File.separator + ".config";
		try {
			PhotoUtils.writeTextFile(configPath, buildJson(context));
			return configPath;
		} catch (IOException e) {
			// Null tells the caller that no file was written.
			return null;
		}
	}

	public byte getVersion() {
		return version;
	}

}
