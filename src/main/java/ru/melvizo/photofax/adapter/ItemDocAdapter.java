/*
 * Shows ItemDoc rows in ItemDocView. Each row gets the shared edit flag, listener and its position
 * on every bind. Stable ids come from a map of each item to the index it had when setItems was
 * called. setItems must run before the list queries the adapter, since the item list starts as
 * null.
 */
package ru.melvizo.photofax.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

import ru.melvizo.photofax.dao.ItemDoc;
import ru.melvizo.photofax.view.ItemDocView;

public class ItemDocAdapter extends BaseAdapter {

	final int invalidPosition = -1;
	private Context context;
	private List<ItemDoc> items;
	private boolean editable;
	/**
	 * Keyed by ItemDoc equality. If equal items occur twice, the later index wins, and entries
	 * from earlier lists are kept.
	 */
	HashMap<ItemDoc, Integer> positions = new HashMap<ItemDoc, Integer>();
	private ItemDocView.ItemDocListener listener;

	public ItemDocAdapter(Context context, ItemDocView.ItemDocListener listener){
		this.context = context;
		this.listener = listener;
	}
	
	public void setEditable(boolean editable){
		this.editable = editable;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int position) {
		// Positions outside the list return -1 instead of throwing.
		if(position >= 0 && position < items.size()){
			ItemDoc item = (ItemDoc) getItem(position);
			return positions.get(item);
		}else{
			return invalidPosition;
		}
	}
	
	@Override
    public boolean hasStableIds() {
        // Ids are stable because they come from the positions map rather than the current row
        // index.
        return true;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemDocView view;
		if (convertView != null){
			view = (ItemDocView) convertView;
		}
		else{
			view = new ItemDocView(context);
		}
		// Every field is set on each bind so that a recycled view does not keep another row's
		// state.
		view.setEditable(editable);
		view.setListener(listener);
		view.setChengedView(editable);
		view.setPosition(position);
		view.setData(items.get(position));
		return view;
	}

	public void setItems(List<ItemDoc> items) {
		this.items = items;
		for(int i = 0; i < items.size(); i++){
			positions.put(items.get(i), i);
		}
	}

	public List<ItemDoc> getItems() {
		return items;
	}
}
