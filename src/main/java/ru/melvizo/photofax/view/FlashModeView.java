/*
 * Small view holding a single icon: the constructor inflates its layout, and setData swaps the
 * image by drawable resource id.
 */
package ru.melvizo.photofax.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.melvizo.photofax.R;

public class FlashModeView extends LinearLayout{
	
	private ImageView flashIcon;
	
	public FlashModeView(Context context) {
		super(context);
		inflate(context, R.layout.view_flash_mode, this);
		flashIcon = (ImageView) findViewById(R.id.vfm_iv);
	}
	
	public void setData(int iconid) {
		flashIcon.setImageResource(iconid);
	}

}
