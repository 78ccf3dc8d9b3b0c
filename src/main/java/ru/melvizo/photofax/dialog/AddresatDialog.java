/*
 * Shows a list of addressees in a dialog with no title bar that is at least as large as the
 * screen. newInstance copies the addressees into the fragment arguments. onCreate reads them back
 * into an AddresatAdapter and records the display size. onCreateView then gives that adapter to
 * the list and uses the display size as the view's minimum width and height. Display happens only
 * through showDialog, which adds the dialog under a fixed tag unless one is already present.
 */
package ru.melvizo.photofax.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.adapter.AddresatAdapter;
import ru.melvizo.photofax.dao.Addresat;

/**
 * Full-screen dialog that lists the given addressees. Show it only through showDialog, so the
 * fragment manager holds at most one copy.
 */
public class AddresatDialog extends BaseDialog {
	
	private static final String className = AddresatDialog.class.getName();
	/**
	 * The tag is built from the class name, so showDialog finds an already added copy of this
	 * dialog and no other dialog.
	 */
	private static final String dialogTag = className + "DIALOG_TAG";
	private static final String extraAdresats = className + "EXTRA_ADRESATS";
	
	private int screenWidth;
	private int screenHeight;
	private AddresatAdapter adapter;

	public static AddresatDialog newInstance(Collection<Addresat> adresats) {
		Bundle args = new Bundle();
		// The collection is copied into an ArrayList because Bundle.putSerializable needs a
		// Serializable value, and later changes to the caller's collection do not reach the
		// dialog.
		args.putSerializable(extraAdresats, new ArrayList<Addresat>(adresats));
		
		AddresatDialog dialog = new AddresatDialog();
		dialog.setArguments(args);
		
		return dialog;
	}
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The display size is read on every onCreate, so it follows the current orientation after
		// the fragment is recreated.
		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	screenWidth = display.getWidth();
    	screenHeight = display.getHeight();
    	
    	adapter = new AddresatAdapter(getActivity());
    	@SuppressWarnings("unchecked")
		List<Addresat> adresats = (List<Addresat>) getArguments().getSerializable(extraAdresats);
    	adapter.setData(adresats);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The no-title feature is requested here, before the view is returned and set as the
		// dialog's content.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		View dialogView = inflater.inflate(R.layout.dialog_addresat, null);
		// With the screen size as the minimum width and height, the layout fills the screen even
		// when it has little content.
		dialogView.setMinimumWidth(screenWidth);
		dialogView.setMinimumHeight(screenHeight);
		
		ListView lv = (ListView) dialogView.findViewById(R.id.lv_addresat);
		lv.setAdapter(adapter);

		return dialogView;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// A touch outside the window does not close it.
		getDialog().setCanceledOnTouchOutside(false);
		// The window background is transparent, so only the inflated layout's own drawing shows;
		// this is set in onStart because the dialog window exists by then.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
	}
	
	 @Override
	    public void show(FragmentManager manager, String tag) {
	        // Both framework show overloads throw, so every display goes through the tag check in
	        // showDialog.
	        throw new NoSuchMethodError("Call this custom method: showDialog(FragmentManager manager)");
	    }
	 
	 @Override
	    public int show(FragmentTransaction transaction, String tag) {
	        throw new NoSuchMethodError("Call this custom method: showDialog(FragmentManager manager)");
	    }
	 
	 public void showDialog(FragmentManager manager) {
	        // If a fragment with this tag is already in the manager, the call does nothing.
	        if (manager.findFragmentByTag(dialogTag) == null) {
	            super.show(manager, dialogTag);
	        }
	    }

}
