/*
 * Shows strings in ResolutionModeView rows, and getItem returns the string itself.
 */
package ru.melvizo.photofax.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ru.melvizo.photofax.view.ResolutionModeView;

public class StringArrayAdapter extends BaseAdapter{
	
	private Context context;
	private String[] values;
	
	public StringArrayAdapter(Context context, String[] values){
		this.context = context;
		setValues(values);
	}
	
	@Override
	public int getCount() {
		return values.length;
	}

	@Override
	public Object getItem(int position) {
		return getValueAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public String getValueAt(int position){
		return values[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ResolutionModeView view;
		if (convertView != null){
			view = (ResolutionModeView) convertView;
		}
		else{
			view = new ResolutionModeView(context);
		}
		view.setData(getValueAt(position));
		return view;
	}

	public void setValues(String[] values) {
		// A null argument keeps the previous array. From the constructor, that leaves values null.
		if (values != null){
			this.values = values;
		}
	}
}
