/*
 * List row for a whole document. bind fills the name, page count, status colour and icon, date,
 * recipients label and a preview taken from the first item, and it syncs a checkbox with the
 * document's checked flag. Checkbox changes tint the row and report the row position to a
 * MainDocCheckListener. Page counts are worded with Russian plural forms through formatPageCount.
 */
package ru.melvizo.photofax.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.dao.ItemDoc;
import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.system.PhotoUtils;

public class MainDocView extends RelativeLayout implements CompoundButton.OnCheckedChangeListener{
	
	/**
	 * Shared by all instances and loaded from resources by the first one constructed. The value 0
	 * means it is not loaded yet, and 0 is also the background used for an unselected row.
	 */
	private static int selectedColor = 0;
	
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy' г. в ' HH:mm", new Locale("ru"));
	
	private TextView nameView;
	private TextView addresatView;
	private TextView countsView;
	private TextView dateView;
	private CheckBox checkBox;
	private View previewContainer;
	private ImageView previewImage;
	private MainDocCheckListener checkListener;
	private int position;
	
	public interface MainDocCheckListener{
		public void onItemChecked(int position, boolean checked);
	}

	public MainDocView(Context context) {
		super(context);
		init();
	}
	
	public MainDocView(Context context, MainDocCheckListener checkListener){
		this(context);
		setCustomCheckListener(checkListener);
	}
	
	private void init(){
		inflate(getContext(), R.layout.listitem_maindoc, this);
		int margin = getResources().getDimensionPixelSize(R.dimen.middle_horiz_margin);
		setPadding(margin, margin, 0, margin);
		nameView = (TextView)findViewById(R.id.doc_name);
		addresatView = (TextView)findViewById(R.id.doc_adressat);
		countsView = (TextView)findViewById(R.id.doc_counts);
		dateView = (TextView)findViewById(R.id.doc_date);
		previewContainer = findViewById(R.id.doc_ll_previmg);
		previewImage = (ImageView)findViewById(R.id.doc_previmg);
		checkBox = (CheckBox)findViewById(R.id.doc_check);
		checkBox.setOnCheckedChangeListener(this);
		if(selectedColor==0) selectedColor = getResources().getColor(R.color.blue_maindoc_selected);
		
	}
	
	
	
	public void bind(MainDoc md, int pos){
		position = pos;
		nameView.setText(md.getName());
		countsView.setText(formatPageCount(md.getPagesCount()));
		
		previewContainer.setBackgroundResource(md.getStatus().getColor());
		
		Drawable dr = getResources().getDrawable(md.getStatus().getPict());
		nameView.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
		
		// With no items the preview is cleared. Otherwise a picture shows its thumbnail and any
		// other type shows its title page.
		if(md.getDocsList().isEmpty()){
			previewImage.setImageDrawable(null);
		}else{
			ItemDoc item = md.getDocsListList().get(0);
			String file = null;
			if(item.getType() == ItemDoc.Type.PICTURE) file = item.getThumbnailForView();
			else file = item.getPdfTitlePagePath();
			PhotoUtils.loadImage(getContext(), previewImage, file);
		}
		dateView.setText(dateFormat.format(md.getDate()));
		addresatView.setText(PhotoUtils.getRecipientsLabel(md));
		// If the stored state differs, setChecked fires onCheckedChanged, which updates the
		// background and notifies the listener. Otherwise the listener is called directly, so each
		// bind reports the state once.
		if(checkBox.isChecked() != md.isChecked()) checkBox.setChecked(md.isChecked());
		else if(checkListener != null) checkListener.onItemChecked(position, md.isChecked());
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		setBackgroundColor(isChecked ? selectedColor : 0);
		if(checkListener != null) checkListener.onItemChecked(position,isChecked);
	}

	/**
	 * Returns the last decimal digit by taking the last character of the number's text; for
	 * example, 123 gives 3.
	 */
	private byte lastDigit(int a){
		String digits[] = (a+"").split("");
		return Byte.parseByte(digits[digits.length-1]);
	}
	
	private String formatPageCount(int n){
		 
		byte lastDigit = lastDigit(n);
		// Chooses the plural form. 21 ends in 1 and is above 20, so it gets dl_page_count1. 3 gets
		// dl_page_count2. 12 lies inside 5 to 20 and 10 ends in 0, so both get dl_page_count0.
		if(lastDigit != 0 && (n < 5 || n > 20)){
			if(lastDigit == 1){
				return getResources().getString(R.string.dl_page_count1, n);
			}else if(lastDigit >= 2 && lastDigit <= 4){
				return getResources().getString(R.string.dl_page_count2, n);
			}
			else if(lastDigit >= 5 && lastDigit <= 9){
				return getResources().getString(R.string.dl_page_count0, n);
			}else{
				return getResources().getString(R.string.dl_page_count, n);
			}
		}else{
			return getResources().getString(R.string.dl_page_count0, n);
		}
		
	}
	
	
	public void setCustomCheckListener(MainDocCheckListener listener){
		checkListener = listener;
	}
	

}
