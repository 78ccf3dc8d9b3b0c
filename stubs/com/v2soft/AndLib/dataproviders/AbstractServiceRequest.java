// Stand-in for AndLib's AbstractServiceRequest: a task sent to a service, run there, answered by broadcast.
package com.v2soft.AndLib.dataproviders;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public abstract class AbstractServiceRequest implements Serializable {

	private static final long serialVersionUID = 1L;
	static final String EXTRA_TASK = "com.v2soft.AndLib.dataproviders.TASK";

	protected transient Context mContext;
	private Object mResult;

	public AbstractServiceRequest(Context context) {
		mContext = context;
	}

	protected abstract Object prepareParameters() throws AbstractDataRequestException;

	protected abstract Object sendRequest(Object parameters) throws AbstractDataRequestException;

	/**
	 * Its return value becomes the request's result.
	 */
	protected abstract Object parseResult(Object response) throws AbstractDataRequestException;

	protected abstract String getServiceAction();

	protected abstract Class<?> getServiceClass();

	public abstract String getResultAction();

	/**
	 * Sends this request to its service, which runs it on its own thread.
	 */
	public void startAtService() {
		Intent intent = new Intent(mContext, getServiceClass());
		intent.setAction(getServiceAction());
		intent.putExtra(EXTRA_TASK, this);
		mContext.startService(intent);
	}

	/**
	 * Runs prepare, send and parse with the given context; called by AbstractServiceTaskHandler.
	 */
	void execute(Context context) throws AbstractDataRequestException {
		mContext = context;
		mResult = parseResult(sendRequest(prepareParameters()));
	}

	@SuppressWarnings("unchecked")
	public <T> T getResult() {
		return (T) mResult;
	}
}
