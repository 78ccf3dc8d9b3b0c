/*
 * Filter choices for a document list, each pairing a label string resource with the delivery
 * status it matches. ALL, FAX, ARCHIVE and TRASH carry no status, and only the label is exposed.
 */
package ru.melvizo.photofax.model;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.dao.MainDoc.DeliveryStatus;

public enum FilterType {

	ALL(R.string.pd_all, null),

	/**
	 * Documents are matched by the draft status.
	 */
	DOCUMENT(R.string.pd_documents, DeliveryStatus.IN_DRAFT),

	FAX(R.string.pd_faxes, null),

	DELIVERED(R.string.pd_delivered, DeliveryStatus.DELIVERED),

	WAITING_FOR_DELIVERING(R.string.pd_waiting_for_delivering,
			DeliveryStatus.WAITING_FOR_DELIVERING),

	PARTLY_DELIVERED(R.string.pd_partly_delivered,
			DeliveryStatus.PARTLY_DELIVERED),

	NOT_DELIVERED(R.string.pd_not_delivered, DeliveryStatus.NOT_DELIVERED),

	ARCHIVE(R.string.pd_in_archive, null),

	TRASH(R.string.pd_in_trash, null);

	private int labelRes;

	private DeliveryStatus deliveryStatus;

	private FilterType(int labelRes, DeliveryStatus deliveryStatus) {
		this.labelRes = labelRes;
		this.deliveryStatus = deliveryStatus;
	}

	public int getLabelRes() {
		return labelRes;
	}

}
