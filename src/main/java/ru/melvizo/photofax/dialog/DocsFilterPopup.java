/*
 * Pop-up menu of document filters with one text item for each filter. The constructor inflates the
 * layout, collects the item views and stores their plain labels. updateCounts adds a count to each
 * label. A tap on an item tells the listener which FilterType was picked, then closes the pop-up.
 */
package ru.melvizo.photofax.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.model.FilterType;

public class DocsFilterPopup extends PopupWindow implements View.OnClickListener {
	
	private FilterListener listener;
	private TextView[] itemViews;
	private String[] itemTexts;
	
	/**
	 * Index i in itemViewIds, in itemLabelIds and in FilterType.values() must describe the same
	 * filter, so all three must keep the same length and order.
	 */
	private static final int[] itemViewIds = {
		R.id.pd_tv_all,
		R.id.pd_tv_documents,
		R.id.pd_tv_faxes,
		R.id.pd_tv_delivered,
		R.id.pd_tv_waiting_for_delivering,
		R.id.pd_tv_partly_delivered,
		R.id.pd_tv_not_delivered,
		R.id.pd_tv_in_archive,
		R.id.pd_tv_in_trash
	};
	
	private static final int[] itemLabelIds = {
		R.string.pd_all,
		R.string.pd_documents,
		R.string.pd_faxes,
		R.string.pd_delivered,
		R.string.pd_waiting_for_delivering,
		R.string.pd_partly_delivered,
		R.string.pd_not_delivered,
		R.string.pd_in_archive,
		R.string.pd_in_trash
	};
	
	public DocsFilterPopup(Context context) {
		super(context);
		
		initViews(context);
	}
	
	public DocsFilterPopup(Context context, FilterListener listener) {
		this(context);
		setListener(listener);
	}
	
	private void initViews(Context context) {
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		// Outside touches together with focus let a tap outside the pop-up or the Back key close
		// it.
		setOutsideTouchable(true);
		setFocusable(true);
		
		View view = LayoutInflater.from(context).inflate(R.layout.popup_docs, null);
		
		itemViews = new TextView[itemViewIds.length];
		itemTexts = new String[itemLabelIds.length];
		
		for (int i = 0; i < itemViews.length; i++) {
			itemViews[i] = (TextView) view.findViewById(itemViewIds[i]);
			itemViews[i].setOnClickListener(this);
			itemTexts[i] = context.getResources().getString(itemLabelIds[i]);
		}
		
		setContentView(view);
	}
	
	/**
	 * counts needs at least as many entries as there are items. For example, counts[1] = 3 gives
	 * the second item "label (3)", and a count of 0 or less restores the plain label from its
	 * resource.
	 */
	public void updateCounts(int[] counts) {
		for (int i = 0; i < itemViews.length; i++) {
			if (counts[i] > 0) {
				itemViews[i].setText(String.format("%s (%s)", itemTexts[i], counts[i]));
			} else {
				itemViews[i].setText(itemLabelIds[i]);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			for (int i = 0; i < itemViews.length; i++) {
				if (v.getId() == itemViews[i].getId()) {
					// The tapped view's position in itemViews is used as the FilterType ordinal,
					// so the sixth item maps to FilterType.values()[5].
					listener.onFilterSelected(FilterType.values()[i]);
					break;
				}
			}
		}
		
		// The pop-up closes on every tap, even when no listener is set.
		dismiss();
	}
	
	public interface FilterListener {
		public void onFilterSelected(FilterType filterType);
	}

	public void setListener(FilterListener listener) {
		this.listener = listener;
	}

}
