package ru.melvizo.photofax.controller;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.melvizo.photofax.R;

@SuppressLint("SimpleDateFormat")
public class NotificationHelper {
	
	/**
	 * Singleton. The fields are static and set only by the private constructor, so the Context
	 * given on the first getInstance call is kept for every later call.
	 */
	private static NotificationHelper instance = null;
	private static NotificationManager notificationManager = null;
	private static Context context = null;
	private static int notificationId;

	/**
	 * Used only inside the constructor, which runs once under the class lock, so this shared
	 * formatter is never used by two threads at once.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");

	/**
	 * Private constructor.
	 * @param context
	 */
	private NotificationHelper(Context context) {
		this.context = context;
		this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Seeds ids from the time of day as HHmmss. For example, 14:05:09 gives 140509, and the
		// first notifyIndeterminate call then uses 140510. The largest seed is 235959, well inside
		// int range.
		this.notificationId = Integer.parseInt(timeFormat.format(new Date()));
	}

	public static NotificationHelper getInstance(Context context) {
		
		if (instance == null) {
			
			synchronized (NotificationHelper.class) {
				// Checked again under the lock so two threads racing past the first check build
				// only one helper.
				if(instance == null) {
					instance = new NotificationHelper(context);
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Creates and shows an ongoing 'indeterminate' notification in the system tray
	 * 
	 * @param message
	 * @return the unique notification id, to be used alternatively with 
	 * {@link #updateProgress(int, int, int, String)} and {@link #cancel(int)}
	 */
	public int notifyIndeterminate(String message) {
		
		// Each call takes a new id, so several running tasks show separate notifications.
		notificationId++;
		
		NotificationCompat.Builder builder = createProgressBuilder();
		
		builder.setTicker(message);
		builder.setContentText(message);
		
		// setProgress(max, progress, indeterminate)
		builder.setProgress(100, 0, true);
		
		notificationManager.notify(notificationId, builder.build());
		return notificationId; 
	}
	
	/**
	 * Creates and shows an ongoing 'determinate' notification in the system tray
	 * 
	 * @param notifyId existing notification id, as returned by {@link #notifyIndeterminate(String)}
	 * @param max the 100% progress value, according to the calling context
	 * @param progress progress value in the range [0..max], according to the calling context
	 * @param message
	 */
	public void updateProgress(int notifyId, int max, int progress, String message) {
		
		// A fresh builder is posted under notifyId, which replaces whatever notification is shown
		// with that id.
		NotificationCompat.Builder builder = createProgressBuilder();
		
		// setProgress(max, progress, indeterminate)
		builder.setProgress(max, progress, false);
		
		builder.setContentText(message);
		
		notificationManager.notify(notifyId, builder.build());
	}
	
	/**
	 * Creates and shows a completion notification for a task that was previously started
	 * with {@link #notifyIndeterminate(String)}
	 * 
	 * @param notifyId existing notification id, as returned by {@link #notifyIndeterminate(String)}
	 * @param message
	 * @param intent the content {@link Intent} for the completion notification
	 */
	public void notifyDone(int notifyId, String message, Intent intent) {
		notificationManager.notify(
				notifyId, buildDoneNotification(message, intent));
	}
	
	/**
	 * Cancels a progress notification previously started with 
	 * {@link #notifyIndeterminate(String)} or {@link #updateProgress(int, int, int, String)}
	 * 
	 * @param notifyId existing notification id, as returned by {@link #notifyIndeterminate(String)}.
	 */
	public void cancel(int notifyId) {
		notificationManager.cancel(notifyId);
	}
	
	/**
	 * Ongoing and not auto-cancelled, so the user cannot swipe progress away. It stays until
	 * notifyDone replaces it or cancel removes it.
	 */
	private NotificationCompat.Builder createProgressBuilder() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_stat_ic_launcher);
		builder.setAutoCancel(false);
		builder.setOngoing(true);
		builder.setWhen(System.currentTimeMillis());
		
		builder.setContentTitle(context.getString(R.string.app_name));
		
		return builder;
	}

	private Notification buildDoneNotification(String message, Intent intent) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_stat_ic_launcher);
		// Unlike progress notifications, tapping this one dismisses it.
		builder.setAutoCancel(true);
		
		builder.setTicker(message);
		builder.setContentText(message);
		
		builder.setContentIntent(PendingIntent.getActivity(
				context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK));
		
		builder.setWhen(System.currentTimeMillis());
		
		builder.setContentTitle(context.getString(R.string.app_name));
		
		builder.setDefaults(Notification.DEFAULT_ALL);
		
		return builder.build();
	}

}
