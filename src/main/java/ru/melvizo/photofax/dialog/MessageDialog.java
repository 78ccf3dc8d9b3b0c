/*
 * Warning dialog with Continue and Cancel buttons that reports a confirmation back to its target
 * fragment. newInstance stores a string resource id for the message and an integer key. On
 * Continue, the key goes to the target's ResultListener, so one fragment can tell apart several
 * prompts that use this class. Both values go into the saved state, so a recreated dialog shows
 * the same message and returns the same key. Display happens only through showDialog, which adds
 * at most one copy.
 */
package ru.melvizo.photofax.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ru.melvizo.photofax.R;

public class MessageDialog extends BaseDialog implements DialogInterface.OnClickListener {

	private static final String className = MessageDialog.class.getName();
	private static final String dialogTag = className + "DIALOG_TAG";
	private static final String extraMessageId = className + "EXTRA_MESSAGE_ID";
	private static final String extraKey = className + "EXTRA_KEY";
	
	public static MessageDialog newInstance(Fragment targetFragment, int messageId, int key) {
		Bundle args = new Bundle();
		// messageId is later passed to setMessage as a string resource id, so it must name an
		// existing string.
		args.putInt(extraMessageId, messageId);
		args.putInt(extraKey, key);
		
		MessageDialog dialog = new MessageDialog();
		dialog.setArguments(args);
		dialog.setTargetFragment(targetFragment, 0);
		
		return dialog;
	}
	
	private int messageId;
	private int key;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restored state comes first; getArguments is used only when the dialog is created for the
		// first time.
		Bundle src = savedInstanceState != null ? savedInstanceState : getArguments();
		messageId = src.getInt(extraMessageId);
		key = src.getInt(extraKey);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.d_warning);
		builder.setPositiveButton(R.string.d_continue, this);
		builder.setNegativeButton(R.string.d_cancel, this);
		builder.setMessage(messageId);
		
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(extraMessageId, messageId);
		outState.putInt(extraKey, key);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only Continue with a target set calls the listener; Cancel and other buttons just close
		// the dialog.
		if (which == Dialog.BUTTON_POSITIVE && getTargetFragment() != null) {
			try {
				// If the target does not implement ResultListener, the cast throws and the
				// exception is caught, so Continue only closes the dialog. What onConfirmed
				// throws is not caught.
				ResultListener listener = (ResultListener) getTargetFragment();
				listener.onConfirmed(key);
			} catch (ClassCastException e) {}
		}
		dismiss();
	}
	
	@Override
    public void show(FragmentManager manager, String tag) {
        throw new NoSuchMethodError("Call this custom method: showDialog(FragmentManager manager)");
    }
 
	@Override
    public int show(FragmentTransaction transaction, String tag) {
        throw new NoSuchMethodError("Call this custom method: showDialog(FragmentManager manager)");
    }
 
	public void showDialog(FragmentManager manager) {
        // The call is skipped if a fragment with this tag is already added.
        if (manager.findFragmentByTag(dialogTag) == null) {
            super.show(manager, dialogTag);
        }
    }
	
	public interface ResultListener {
		public void onConfirmed(int key);
	}

}
