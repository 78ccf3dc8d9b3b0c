/*
 * Passes its looper, service and success and error actions on to the library handler unchanged,
 * and answers the shouldStop hook with true on every call.
 */
package ru.melvizo.photofax.service;

import android.app.Service;
import android.os.Looper;

import com.v2soft.AndLib.dataproviders.AbstractServiceTaskHandler;

public class PhotoFaxTaskHandler extends AbstractServiceTaskHandler {

	public PhotoFaxTaskHandler(Looper looper, Service service, String successAction,
			String errorAction) {
		super(looper, service, successAction, errorAction);
	}

	@Override
	protected boolean shouldStop() {
		return true;
	}
	
}
