/*
 * Runs queued requests one at a time on its own background-priority thread. onCreate starts that
 * thread and a PhotoFaxTaskHandler on its looper. Each start command is posted to the handler as a
 * message carrying the start id and the intent, and onDestroy quits the looper.
 */
package ru.melvizo.photofax.service;

import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

/**
 * Service to work in background for files import 
 * and PDF page rendering requests.
 */
public class PhotoFaxService extends Service {

	private PhotoFaxTaskHandler taskHandler;
	private Looper looper;

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service cannot be bound, only started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Message msg = new Message();
		msg.arg1 = startId;
		msg.obj = intent;
		taskHandler.sendMessage(msg);
		
		// let the system restart the service if it is ever killed
		return START_STICKY;
	}
	
	@Override
	public void onCreate() {
		HandlerThread thread = new HandlerThread("PhotoFaxServiceHandler", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		 
		looper = thread.getLooper();
		// The success action is the same string the request classes return from getServiceAction.
		taskHandler = new PhotoFaxTaskHandler(looper, this, "com.ashberrysoft.photofax.ACTION_RECEIVE", "com.ashberrysoft.photofax.ACTION_ERROR");
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		looper.quit();
		super.onDestroy();
	}
	
	@Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
