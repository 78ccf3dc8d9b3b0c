/*
 * Asks the user to confirm splitting a PDF and tells the target fragment, through
 * PdfSplitListener, when Accept is pressed.
 */
package ru.melvizo.photofax.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import ru.melvizo.photofax.R;

public class PdfSplitDialog extends BaseDialog implements DialogInterface.OnClickListener {

	public static final PdfSplitDialog newInstance(Fragment target) {
		PdfSplitDialog dialog = new PdfSplitDialog();
		// No arguments are stored; the target fragment is the only thing passed in, and the
		// fragment manager keeps it.
		dialog.setTargetFragment(target, 0);
		
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.cpsd_title);
		builder.setMessage(R.string.cpsd_msg);
		builder.setPositiveButton(R.string.d_accept, this);
		builder.setNegativeButton(R.string.d_cancel, this);
		
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which) {
		// On Accept there is no explicit dismiss; the AlertDialog closes itself after a button
		// click.
		case Dialog.BUTTON_POSITIVE:
			try {
				((PdfSplitListener) getTargetFragment()).onConfirmPdfSplit();
			} catch (ClassCastException e) {
				Log.w(PdfSplitDialog.class.getSimpleName(), "Target fragment does'n implements OnConfirmPdfSplitListener interface");
			}
			break;
			
		case Dialog.BUTTON_NEGATIVE:
			dismiss();
			break;
		}
	}
	
	public interface PdfSplitListener {
		void onConfirmPdfSplit();
	}

}
