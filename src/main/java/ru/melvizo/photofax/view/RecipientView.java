/*
 * One editable fax recipient row with a text field, a contacts button and a button that either
 * adds or removes the row. setAddresat fills the field and switches the button to remove mode when
 * a recipient is present, or to add mode when the recipient is cleared. Button taps and the
 * keyboard's Next action are reported to a RecipientListener together with the row position, which
 * the caller sets.
 */
package ru.melvizo.photofax.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.dao.Addresat;

public class RecipientView extends LinearLayout implements View.OnClickListener,TextView.OnEditorActionListener{

	/**
	 * True when the add/remove button shows the remove icon and a tap on it means remove.
	 */
	private boolean removeMode;
	private Addresat addresat;
	private EditText editText;
	private int position;
	private ImageView contactsButton, addRemoveButton;
	private RecipientListener listener;
	
	public interface RecipientListener{
		public void onContactsClicked(int postition);
		public void onAddClicked(int postition);
		public void onRemoveClicked(int postition);
	}
	
	public RecipientView(Context context,AttributeSet attrs) {
		super(context,attrs);
		init();
	}
	
	public RecipientView(Context context, RecipientListener listener){
		super(context);
		init();
		setCustomListener(listener);
	}
	
	
	private void init(){
		View.inflate(getContext(), R.layout.listitem_send_to_fax_recipient, this);
		setGravity(Gravity.CENTER);
		setOrientation(HORIZONTAL);
		editText = (EditText)findViewById(R.id.edittext);
		contactsButton = (ImageView)findViewById(R.id.contacts_book);
		addRemoveButton = (ImageView)findViewById(R.id.add_remove);
		editText.setOnEditorActionListener(this);
		
		contactsButton.setOnClickListener(this);
		addRemoveButton.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		// Without a listener, taps are ignored.
		if(listener != null){
			switch (v.getId()) {
			case R.id.contacts_book:
				listener.onContactsClicked(position);
				break;
			case R.id.add_remove:
				if(removeMode) listener.onRemoveClicked(position);
				else listener.onAddClicked(position);
				break;
			default:
				break;
			}
		}
		
	}
	
	public void setAddresat(Addresat adresat){
		this.addresat = adresat;
		if(this.addresat != null) {
			editText.setText(this.addresat.toString());
			setRemove(true);
		}else {
			editText.setText("");
			setRemove(false);
		}
	}
	
	public Addresat getAddresat(){
		return addresat;
	}
	
	/**
	 * Only an exactly empty field counts as empty; a field holding spaces does not.
	 */
	public boolean isEmpty(){
		return ("".equals(editText.getText().toString()));
	}
	
	/**
	 * Builds a new Addresat from the raw typed text, independent of the one set by setAddresat.
	 */
	public Addresat getAddresatNumberFromText(){
		return new Addresat(getEditTextString(), false);
	}
	
	public String getEditTextString(){
		return editText.getText().toString();
	}
	
	public void setRemove(boolean b){
		removeMode = b;
		addRemoveButton.setImageResource(removeMode? R.drawable.pic_remove_contact : R.drawable.pic_add_contact);
	}
	public boolean isRemove(){
		return removeMode;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setCustomListener(RecipientListener listener){
		this.listener = listener;
	}
	
	public void focusEditText(){
		editText.requestFocus();
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Next on the keyboard acts like the add button and is consumed even without a listener.
		// Other actions return false and keep their default handling.
		boolean handled = false;
		  switch (actionId) {
		  	case EditorInfo.IME_ACTION_NEXT:
		  		if(listener != null) listener.onAddClicked(position);
		  		handled = true;
		  		break;
		  }
		return handled;
	}

}
