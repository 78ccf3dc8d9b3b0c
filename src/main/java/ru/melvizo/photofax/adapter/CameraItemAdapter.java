/*
 * Shows camera flash modes as rows of FlashModeView, each bound to the mode's icon resource id.
 * getItem returns that Integer id rather than the mode, so callers map a position back to a mode
 * through their own list.
 */
package ru.melvizo.photofax.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import ru.melvizo.photofax.activity.CameraActivity;
import ru.melvizo.photofax.view.FlashModeView;

public class CameraItemAdapter extends BaseAdapter{
	
	private Context context;
	private int[] ids;
		
	public CameraItemAdapter(Context context, List<CameraActivity.FlashMode> modes){
		this.context = context;
		setIds(modes);
	}
	
	@Override
	public int getCount() {
		return ids.length;
	}

	@Override
	public Object getItem(int position) {
		return getIdAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public Integer getIdAt(int position){
		return ids[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FlashModeView view;
		// The cast assumes this list only ever recycles FlashModeViews.
		if (convertView != null){
			view = (FlashModeView) convertView;
		}
		else{
			view = new FlashModeView(context);
		}
		view.setData(getIdAt(position));
		return view;
	}

	public void setIds(List<CameraActivity.FlashMode> modes) {
		// Ids are copied in list order. An empty list gives a count of 0. Calling this later does
		// not refresh the list without notifyDataSetChanged.
		ids = new int[modes.size()];
		for (int i = 0; i < modes.size(); i++){
			ids[i] = modes.get(i).getIconRes();
		}
	}
}
