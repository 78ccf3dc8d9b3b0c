/*
 * Shows one attached document, either a picture or a paged file, as a numbered list row with size,
 * date, preview image and an optional delete button. Callers set the position and the editable
 * flag first, then call setData, which reads both. A tap on delete is forwarded to the
 * ItemDocListener with the bound ItemDoc. Alpha and translation accessors go through an
 * AnimatorProxy where the platform needs it, so the row can be animated the same way on every
 * platform.
 */
package ru.melvizo.photofax.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.internal.nineoldandroids.view.animation.AnimatorProxy;
import com.v2soft.AndLib.ui.views.IDataView;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.dao.ItemDoc;
import ru.melvizo.photofax.system.AppConstants;
import ru.melvizo.photofax.system.PhotoUtils;

public class ItemDocView extends LinearLayout implements View.OnClickListener, IDataView<ItemDoc>{

	private TextView dateView;
	private TextView sizeView;
	private TextView placeView;
	private TextView pdfLabel;
	private ImageView imageView;
	
	private ImageView deleteButton; //used foe delete only;
	private ImageView deposeView;
	
	private ItemDoc itemDoc;
	private int number;
	private boolean editable;

	/**
	 * Non-null only when AnimatorProxy.NEEDS_PROXY is set. The property accessors below test that
	 * same flag, so they touch the proxy only when it exists.
	 */
	private final AnimatorProxy animatorProxy;
	private ItemDocListener listener;
	
	public interface ItemDocListener{
		public void onDeleteClicked(ItemDoc itemDoc);
	}
	
	public ItemDocView(Context context) {
		super(context);
		inflate(context, R.layout.listitem_doc_item, this);
		placeView = (TextView)findViewById(R.id.di_place);
		sizeView = (TextView)findViewById(R.id.di_size);
		dateView = (TextView)findViewById(R.id.di_date);
		imageView = (ImageView)findViewById(R.id.di_image);
		deleteButton = (ImageView)findViewById(R.id.di_delete);
		deposeView = (ImageView)findViewById(R.id.di_depose);
		pdfLabel = (TextView)findViewById(R.id.label_pdf);
		
		PhotoUtils.setClickListenerForViews(this,deleteButton);
		
		animatorProxy = AnimatorProxy.NEEDS_PROXY ? AnimatorProxy.wrap(this) : null;
	}
	
	public View getImageDeposeView() {
		return deposeView;
	}
	
	/**
	 * Stores a one-based number, so position 0 is shown as 1. The number only reaches the screen
	 * on the next setData.
	 */
	public void setPosition(int pos){
		number = pos + 1;
	}
	
	
	@Override
	public void setData(ItemDoc data) {
		itemDoc = data;
		
		placeView.setText(String.valueOf(number));

		// A document without a file counts as zero bytes instead of failing.
		long fileSize = (data.getImageFile() == null ? 0 : data.getImageFile().length());
		if(data.getType() == ItemDoc.Type.PICTURE){
			sizeView.setText(PhotoUtils.formatFileSize(fileSize));
		}else{
			// Non-picture documents add a second line with the page count; for example, three
			// pages adds the line "3 стр." below the size.
			sizeView.setText(PhotoUtils.formatFileSize(fileSize) + "\n" + data.getPagesCount() + " стр.");
		}
		// Images load only when a storage name is set. Pictures load from that name directly,
		// while other types show the PDF label and load the title page image if a path for it
		// exists.
		if(data.getStorageDocName() != null){
			if(data.getType() == ItemDoc.Type.PICTURE){
				PhotoUtils.loadImage(getContext(), imageView, data.getStorageDocName());
				pdfLabel.setVisibility(View.GONE);
			}else{
				pdfLabel.setVisibility(View.VISIBLE);
				String pdfTitlePagePath = data.getPdfTitlePagePath();
				if(pdfTitlePagePath != null) PhotoUtils.loadImage(getContext(), imageView, pdfTitlePagePath);
			}
		}
		dateView.setText(AppConstants.DISPLAY_DATE_FORMAT.format(data.getDate()));
		// The delete button follows the flag given to setEditable before this call.
		if(editable) 
			deleteButton.setVisibility(View.VISIBLE);
		else 
			deleteButton.setVisibility(View.GONE);
	}
	@Override
	public ItemDoc getData() {
		return itemDoc;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.di_delete:
			if(listener != null) listener.onDeleteClicked(itemDoc);
			break;
		default:
			break;
		}
	}
	
	public void setListener(ItemDocListener listener){
		this.listener = listener;
	}
	
	public void setEditable(boolean b){
		editable = b;
	}
	
	
	@Override
	public void setVisibility(int visibility) {
		// With a proxy, the proxy is attached as the view's animation while the row is visible and
		// cleared when it is GONE, so its transforms apply only to a shown row.
		if(animatorProxy != null){
			if(visibility == View.GONE)
				clearAnimation();
			else if (visibility == View.VISIBLE) 
				setAnimation(animatorProxy);
			
		}
		super.setVisibility(visibility);
	}
	
	@Override
	@SuppressLint("NewApi")
	public float getAlpha() {
        return AnimatorProxy.NEEDS_PROXY ? animatorProxy.getAlpha() : super.getAlpha();
    }
	@Override
	@SuppressLint("NewApi")
	public void setAlpha(float alpha) {
		if (AnimatorProxy.NEEDS_PROXY) {
            animatorProxy.setAlpha(alpha);
        } else {
            super.setAlpha(alpha);
        }
	}
	
	@Override
	@SuppressLint("NewApi")
	public float getTranslationX() {
        return AnimatorProxy.NEEDS_PROXY ? animatorProxy.getTranslationX() : super.getTranslationX();
    }
	@Override
    @SuppressLint("NewApi")
	public void setTranslationX(float translationX) {
        if (AnimatorProxy.NEEDS_PROXY) {
            animatorProxy.setTranslationX(translationX);
        } else {
            super.setTranslationX(translationX);
        }
    }
    
	@Override
    @SuppressLint("NewApi")
	public float getTranslationY() {
        return AnimatorProxy.NEEDS_PROXY ? animatorProxy.getTranslationY() : super.getTranslationY();
    }
	@Override
    @SuppressLint("NewApi")
	public void setTranslationY(float translationY) {
        if (AnimatorProxy.NEEDS_PROXY) {
            animatorProxy.setTranslationY(translationY);
        } else {
            super.setTranslationY(translationY);
        }
    }
    
    // true - показывает депоз вместо размера, false - обычный вид
    public void setChengedView(boolean pos) {
    	// true shows the depose view in place of the size text, and false does the reverse, so
    	// after this call the two are never visible together.
    	if(pos) {
    		deposeView.setVisibility(View.VISIBLE);
    		sizeView.setVisibility(View.GONE);
    	}else {
        	deposeView.setVisibility(View.GONE);
        	sizeView.setVisibility(View.VISIBLE);
    	}
    	
	}
    
	
}
