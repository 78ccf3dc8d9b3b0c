/*
 * Shrinks a TextView's font one pixel at a time until the whole text fits the padded area, stays
 * within maxLines and has no word wider than a line. Each pass starts from the size read in the
 * constructor and stops at 8 sp. A pass runs whenever the view's size changes, and can be run
 * again by calling resizeText after the text changes.
 */
package ru.melvizo.photofax.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView whose text size is shrunk by resizeText() until the text fits the view. The size set
 * in the layout is the largest one used.
 */
public class AutoResizeTextView extends TextView {

	private static final float MIN_TEXT_SIZE_SP = 8;
	private final float maxTextSize;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read once, before any resize, so later passes start from the layout's size and not from
		// an already shrunk one.
		maxTextSize = getTextSize();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resizeText();
	}

	/**
	 * Does nothing before the view has a size; onSizeChanged calls it again once it has one.
	 */
	public void resizeText() {
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		if (width <= 0 || height <= 0) return;
		CharSequence text = getText();
		// With a density of 2 the floor is 16 px, so a 40 px start tries at most 24 layouts.
		float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
		float size = maxTextSize;
		while (size > minSize && !fits(text, size, width, height))
			size -= 1;
		// Skipped when the size is unchanged, which avoids a needless setTextSize call.
		if (size != getTextSize()) setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	private boolean fits(CharSequence text, float size, int width, int height) {
		// The paint is copied, so trying sizes never changes the paint the view draws with.
		TextPaint paint = new TextPaint(getPaint());
		paint.setTextSize(size);
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
		int maxLines = getMaxLines();
		if (layout.getHeight() > height || (maxLines > 0 && layout.getLineCount() > maxLines)) return false;
		// A word must not be split across lines.
		for (String word : text.toString().split("\\s+")) {
			// A word wider than the whole line fails even though StaticLayout would still place it
			// by breaking it. A leading space gives an empty first word of width 0, which passes.
			if (paint.measureText(word) > width) return false;
		}
		return true;
	}
}
