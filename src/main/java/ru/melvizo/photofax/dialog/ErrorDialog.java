/*
 * Shows an alert with a warning title, a message string resource and one neutral button, and
 * reports an integer code back when that button is pressed. newInstance stores the message id and
 * code as arguments and sets the target fragment. onCreate restores them from saved state or from
 * those arguments, and onSaveInstanceState writes them back under the same keys so they survive
 * recreation. The click reports to the target fragment, or to the activity when there is none,
 * through ResultListener. Callers must use showDialog, since both framework show methods throw.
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

public class ErrorDialog extends BaseDialog implements DialogInterface.OnClickListener {

    private static final String className = ErrorDialog.class.getName();
    private static final String dialogTag = className + "DIALOG_TAG";

    private static final String extraMessageId = className + "EXTRA_MESSAGE_ID";
    private static final String extraCode = className + "EXTRA_CODE";

    private int messageId;
    private int code;

    public static ErrorDialog newInstance(Fragment targetFragment, int messageId, int code) {
        Bundle args = new Bundle();
        args.putInt(extraMessageId, messageId);
        args.putInt(extraCode, code);
        ErrorDialog dialog = new ErrorDialog();
        dialog.setArguments(args);
        dialog.setTargetFragment(targetFragment, 0);
        return dialog;

    }

    public ErrorDialog() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without saved state the values come from the arguments, so an instance not built through
        // newInstance has nothing to read here.
        if( savedInstanceState == null ){
            savedInstanceState = getArguments();
        }
        messageId = savedInstanceState.getInt(extraMessageId);
        code = savedInstanceState.getInt(extraCode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.d_warning);
        builder.setNeutralButton(R.string.stf_continue, this);
        builder.setMessage(messageId);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(extraMessageId, messageId );
        outState.putInt(extraCode, code);
    }

    @Override public void onClick(DialogInterface dialog, int which) {

        // Any exception, such as a ClassCastException when the receiver does not implement
        // ResultListener, is ignored and the dialog is still dismissed.
        try {
            if( getTargetFragment() != null ){
                ((ResultListener) getTargetFragment()).onResult(code);
            }else {
                ((ResultListener) getActivity()).onResult(code);
            }
        }catch (Exception e){}

        this.dismiss();
    }

    @Override public void show(FragmentManager manager, String tag) {
        throw new NoSuchMethodError("Call this custom method: showDialog(FragmentManager manager)");
    }

    @Override public int show(FragmentTransaction transaction, String tag) {
        throw new NoSuchMethodError("Call this custom method: showDialog(FragmentManager manager)");
    }

    public void showDialog(FragmentManager manager) {
        // The fixed tag keeps a second copy from being added while one is already in the manager.
        if (manager.findFragmentByTag(dialogTag) == null) {
            super.show(manager, dialogTag);
        }
    }

    public interface ResultListener {

        public void onResult(int code);
    }
}
