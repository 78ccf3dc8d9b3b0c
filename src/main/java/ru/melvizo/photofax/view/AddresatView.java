/*
 * Renders one recipient row of a list. It inflates a fixed layout once and caches its child views,
 * and setData fills them from an Addresat, hiding the name and description rows when there is
 * nothing to show. getData returns the last bound object, so an adapter can read back the
 * recipient shown by the view.
 */
package ru.melvizo.photofax.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.v2soft.AndLib.ui.views.IDataView;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.dao.Addresat;
import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.system.AppConstants;

public class AddresatView extends RelativeLayout implements IDataView<Addresat>{

	private TextView nameView;
	private TextView phoneView;
	private TextView dateView;
	private TextView descriptionView;
	
	private ImageView statusIcon;
	
	private Addresat addresat;
	
	public AddresatView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		inflate(getContext(), R.layout.listitem_adressat, this);
		// Padding is set in code from dimension resources: the left and right sides use one value,
		// and the top and bottom use the other.
		int margin = getResources().getDimensionPixelSize(R.dimen.la_marg);
		int marginTb = getResources().getDimensionPixelSize(R.dimen.la_paddingTb);
		setPadding(margin,marginTb,margin,marginTb);
		
		statusIcon = (ImageView)findViewById(R.id.ads_status);
		dateView = (TextView)findViewById(R.id.ads_date);
		nameView = (TextView)findViewById(R.id.ads_name);
		phoneView = (TextView)findViewById(R.id.ads_phone);
		descriptionView = (TextView)findViewById(R.id.ads_description);
	}
	
	@Override
	public void setData(Addresat data) {
		addresat = data;
		
		statusIcon.setImageResource(data.getStatus().getPict());
		// A missing send date clears the text, so a view that is bound again never keeps the date
		// of the previous recipient.
		if (data.getSendDate() != null) {
			dateView.setText(AppConstants.DISPLAY_DATE_FORMAT.format(data.getSendDate()));
		} else {
			dateView.setText("");
		}
		if (data.getName() != null && data.getName().length() > 0){
			nameView.setText(data.getName());
			nameView.setVisibility(View.VISIBLE);
		}else{
			nameView.setVisibility(View.GONE);
		}
		
		phoneView.setText(data.getNumber());

		String descr = addresat.getDescription();
		boolean descr_ok = (descr != null && descr.length() > 0);
		// The description appears only when it is non-empty and the status is neither DELIVERED
		// nor WAITING_FOR_DELIVERING. Every other case collapses the row with GONE, so it takes no
		// space.
		if(descr_ok && addresat.getStatus() != MainDoc.DeliveryStatus.DELIVERED && addresat.getStatus() != MainDoc.DeliveryStatus.WAITING_FOR_DELIVERING){
			// описание статуса доставки
			String morePagesString = addresat.getPartlyDeliveredLine();
			if(morePagesString != null){
				// дополняем описание строкой о частичной доставке, если она есть
				descr += "\n" + morePagesString;
			}
			descriptionView.setText(descr);
			descriptionView.setVisibility(View.VISIBLE);
		}else{
			descriptionView.setVisibility(View.GONE);
		}
	}

	@Override
	public Addresat getData() {
		return addresat;
	}

}
