/*
 * Feeds Addresat items to a list through CustomViewAdapter, whose factory ignores the position and
 * returns a new AddresatView each time it is asked for one.
 */
package ru.melvizo.photofax.adapter;

import android.content.Context;

import com.v2soft.AndLib.ui.Adapters.CustomViewAdapter;
import com.v2soft.AndLib.ui.views.IDataView;

import ru.melvizo.photofax.dao.Addresat;
import ru.melvizo.photofax.view.AddresatView;

public class AddresatAdapter extends CustomViewAdapter<Addresat>{

	public AddresatAdapter(Context context) {
		super(context, new CustomViewAdapterFactory<Addresat, IDataView<Addresat>>() {
			@Override
			public IDataView<Addresat> createView(Context context, int position) {
				return new AddresatView(context);
			}
		});
	}

}
