/*
 * Shows a resolution label in an auto-resizing text view. setData sets the text first and then
 * resizes it, so the sizing is based on the new text.
 */
package ru.melvizo.photofax.view;

import android.content.Context;
import android.widget.LinearLayout;

import ru.melvizo.photofax.R;

public class ResolutionModeView extends LinearLayout{
	
	private AutoResizeTextView resolutionText;
	
	public ResolutionModeView(Context context) {
		super(context);
		inflate(context, R.layout.view_resol_mode, this);
		resolutionText = (AutoResizeTextView) findViewById(R.id.vrm_tv);
	}
	
	public void setData(String text) {
		resolutionText.setText(text);
		resolutionText.resizeText();
	}

}
