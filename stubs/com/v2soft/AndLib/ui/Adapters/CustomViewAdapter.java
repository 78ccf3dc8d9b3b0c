// Stand-in for AndLib's CustomViewAdapter: a list adapter whose rows are IDataViews made by a factory.
package com.v2soft.AndLib.ui.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.v2soft.AndLib.ui.views.IDataView;

import java.util.Collections;
import java.util.List;

public class CustomViewAdapter<T> extends BaseAdapter {

	public interface CustomViewAdapterFactory<T, V extends IDataView<T>> {
		V createView(Context context, int position);
	}

	private final Context mContext;
	private final CustomViewAdapterFactory<T, IDataView<T>> mFactory;
	private List<T> mData = Collections.emptyList();

	public CustomViewAdapter(Context context, CustomViewAdapterFactory<T, IDataView<T>> factory) {
		mContext = context;
		mFactory = factory;
	}

	public void setData(List<T> data) {
		mData = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public T getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Every row gets a new view from the factory, bound to its item.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IDataView<T> view = mFactory.createView(mContext, position);
		view.setData(getItem(position));
		return (View) view;
	}
}
