// Stand-in for AndLib's AbstractServiceTaskHandler: runs the service's requests one by one on its thread.
package com.v2soft.AndLib.dataproviders;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public abstract class AbstractServiceTaskHandler extends Handler {

	private static final String EXTRA_EXCEPTION = "com.v2soft.AndLib.dataproviders.EXCEPTION";

	private final Service mService;
	private final String mHandledAction;
	private final String mErrorAction;

	public AbstractServiceTaskHandler(Looper looper, Service service, String handledAction, String errorAction) {
		super(looper);
		mService = service;
		mHandledAction = handledAction;
		mErrorAction = errorAction;
	}

	/**
	 * Whether the service stops (stopSelf with the start id) after a task.
	 */
	protected abstract boolean shouldStop();

	/**
	 * msg.obj is the start Intent (null after a sticky restart), msg.arg1 its start id.
	 */
	@Override
	public void handleMessage(Message msg) {
		Intent intent = (Intent) msg.obj;
		if (intent != null && mHandledAction.equals(intent.getAction())) {
			AbstractServiceRequest task =
					(AbstractServiceRequest) intent.getSerializableExtra(AbstractServiceRequest.EXTRA_TASK);
			Intent answer;
			try {
				task.execute(mService);
				answer = new Intent(task.getResultAction());
			} catch (Exception e) {
				Log.e("AbstractServiceTaskHandler", "request failed", e);
				AbstractDataRequestException error;
				if (e instanceof AbstractDataRequestException) {
					error = (AbstractDataRequestException) e;
				} else {
					error = new AbstractDataRequestException(e.toString());
					error.initCause(e);
				}
				answer = new Intent(mErrorAction);
				answer.putExtra(EXTRA_EXCEPTION, error);
			}
			answer.putExtra(AbstractServiceRequest.EXTRA_TASK, task);
			LocalBroadcastManager.getInstance(mService).sendBroadcast(answer);
		}
		if (shouldStop()) {
			mService.stopSelf(msg.arg1);
		}
	}
}
