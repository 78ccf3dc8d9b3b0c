/*
 * Progress dialog that other code can update while it is shown. Each onCreateDialog builds a new
 * ProgressDialog and a new ProgressHandler that points at it. updateProgress, dismissProgress and
 * showIndeterminate only post messages, so the dialog changes on the handler's thread. If the user
 * cancels the dialog, the cancel listener is called.
 */
package ru.melvizo.photofax.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ru.melvizo.photofax.R;

public class ProgressDialogFragment extends BaseDialog {
	
	private ProgressHandler handler;
	private CancelListener cancelListener;
	
	public static ProgressDialogFragment newInstance() {
		return new ProgressDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The previous handler is detached before it is replaced, so its queued messages do
		// nothing to the old dialog.
		if (handler != null) {
			handler.setProgressDialog(null);
		}
		
		// The handler is created on the thread running onCreateDialog, normally the main thread,
		// so messages posted from worker threads change the dialog there.
		handler = new ProgressHandler();
		
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(R.string.d_determ_prog_title);
		dialog.setMessage(getString(R.string.d_determ_prog_msg));
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		// The bar stays indeterminate until the first updateProgress call.
		dialog.setIndeterminate(true);

		handler.setProgressDialog(dialog);

		return dialog;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		
		if (cancelListener != null) {
			// onCancel runs only when the dialog is cancelled, for example by Back, not when
			// dismissProgress closes it.
			cancelListener.onCancelled();
		}
		
	}
	
	/**
	 * Calls made before onCreateDialog find no handler and are dropped. For example,
	 * updateProgress(30, 120) shows progress 30 out of 120.
	 */
	public void updateProgress(int progress, int max) {
		if (handler != null) {
			Message msg = handler.obtainMessage(ProgressHandler.UPDATE_PRODRESS, progress, max);
			handler.sendMessage(msg);
		}
	}
	
	public void dismissProgress() {
		if (handler != null) {
			handler.sendEmptyMessage(ProgressHandler.HIDE_DIALOG);
		}
	}
	
	public void setCancelListener(CancelListener listener) {
		cancelListener = listener;
	}
	
	public void showIndeterminate() {
		if (handler != null) {
			handler.sendEmptyMessage(ProgressHandler.SET_INDETERMINATE);
		}
	}
	
	private static class ProgressHandler extends Handler {
		
		public static final int UPDATE_PRODRESS = 100;
		public static final int HIDE_DIALOG = 101;
		public static final int SET_INDETERMINATE = 102;
		
		ProgressDialog progressDialog;
		
		public void setProgressDialog(ProgressDialog progressDialog) {
			this.progressDialog = progressDialog;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// A handler detached by a recreated dialog drops what was still queued for it.
			if (progressDialog == null) {
				return;
			}
			
			if (msg.what == UPDATE_PRODRESS) {
				progressDialog.setIndeterminate(false);
				// The maximum is set to 0 before the real value, in this order.
				progressDialog.setMax(0);
				progressDialog.setMax(msg.arg2);
				progressDialog.setProgress(msg.arg1);
				
			} else if (msg.what == HIDE_DIALOG) {
				
				// Dismissing a dialog that is already hidden is skipped.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				
			} else if (msg.what == SET_INDETERMINATE) {
				progressDialog.setIndeterminate(true);
				
			}
			
		}
		
	}
	
	public interface CancelListener {
		public void onCancelled();
	}

}
