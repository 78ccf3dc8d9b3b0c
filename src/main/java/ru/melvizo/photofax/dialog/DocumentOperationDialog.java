/*
 * Asks the user to confirm a delete or trash operation on documents. The operation is kept as an
 * enum ordinal in the arguments and in the saved state. onCreate turns it back into a
 * DocumentOperation, and onCreateDialog picks the message for it. When Accept is pressed, the
 * target fragment gets the operation through OperationListener. Display happens only through
 * showDialog, which adds at most one copy under a fixed tag.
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

public class DocumentOperationDialog extends BaseDialog implements DialogInterface.OnClickListener {

	private static final String className = DocumentOperationDialog.class.getName();
	private static final String dialogTag = className + "DIALOG_TAG";
	
	private static final String extraOperation = className + "EXTRA_DOCUMENT_OPERATION";
	private DocumentOperation operation;
	
	
	/**
	 * Constants are stored by ordinal, so reordering them or inserting a new one in the middle
	 * changes how an already saved dialog is read back.
	 */
	public enum DocumentOperation {
		MOVE_IN_TRASH_ONE,
		MOVE_IN_TRASH_FEW,
		REMOVE_TOTTALY_ONE,
		REMOVE_TOTTALY_FEW,
		DELETE_ITEM
	}
	
	public static DocumentOperationDialog newInstance(Fragment target, DocumentOperation operation) {
		Bundle extras = new Bundle();
		// For example, REMOVE_TOTTALY_ONE is stored as 2 and read back as values()[2].
		extras.putInt(extraOperation, operation.ordinal());
		
		DocumentOperationDialog dialog = new DocumentOperationDialog();
		dialog.setArguments(extras);
		dialog.setTargetFragment(target, 0);
		
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The saved state is used first. It holds the same ordinal that onSaveInstanceState wrote,
		// so a recreated dialog keeps its operation.
		int opInt = savedInstanceState != null ? savedInstanceState.getInt(extraOperation) : getArguments().getInt(extraOperation);
		operation = DocumentOperation.values()[opInt];
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.d_o_confirm_title);
		builder.setPositiveButton(R.string.d_accept, this);
		builder.setNegativeButton(R.string.d_cancel, this);
		
		// Each constant has its own message; the default branch gives a generic text.
		switch(operation) {
		
		case MOVE_IN_TRASH_ONE:
			builder.setMessage(R.string.d_o_move_in_trash_one);
			break;
			
		case MOVE_IN_TRASH_FEW:
			builder.setMessage(R.string.d_o_move_in_trash_few);
			break;
			
		case REMOVE_TOTTALY_ONE:
			builder.setMessage(R.string.d_o_remove_tottaly_one);
			break;
			
		case REMOVE_TOTTALY_FEW:
			builder.setMessage(R.string.d_o_remove_tottaly_few);
			break;
		
		case DELETE_ITEM:
			builder.setMessage(R.string.d_o_delete_item);
			break;
			
		default:
			builder.setMessage(R.string.d_o_default);
		}
		
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(extraOperation, operation.ordinal());
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which) {
		case Dialog.BUTTON_POSITIVE:
			try {
				// Every exception in this block is swallowed: a target that is not an
				// OperationListener, a null target (NullPointerException), and failures inside
				// onOperationConfirmed.
				OperationListener listener = (OperationListener) getTargetFragment();
				listener.onOperationConfirmed(operation);
			} catch (Exception e) {}
			break;
		}
		// Both buttons close the dialog, but only Accept notifies the target.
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
        // Nothing is shown if a dialog with this tag is already in the manager.
        if (manager.findFragmentByTag(dialogTag) == null) {
            super.show(manager, dialogTag);
        }
    }
	
	public interface OperationListener {
		public void onOperationConfirmed(DocumentOperation operation);
	}
	

}
