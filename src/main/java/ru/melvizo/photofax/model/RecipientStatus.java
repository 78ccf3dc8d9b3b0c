/*
 * Builds one recipient's delivery report from a SOAP object, filling each field from its property
 * when present and otherwise using an empty string, zero or null.
 */
package ru.melvizo.photofax.model;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

import ru.melvizo.photofax.dao.MainDoc.DeliveryStatus;

public class RecipientStatus implements Serializable {

	private String address;

	private DeliveryStatus deliveryStatus;

	private Date lastArrivalTime;

	private int pagesTotal;

	private int pagesSent;

	private String description;

	public RecipientStatus() {
	}

	public RecipientStatus(SoapObject soapObject) {

		if (soapObject.hasProperty("addrRfc")) {
			address = soapObject.getPropertyAsString("addrRfc");
		} else {
			address = "";
		}

		if (soapObject.hasProperty("deliveryStatus")) {
			int i = Integer.parseInt(soapObject
					.getPropertyAsString("deliveryStatus"));
			// The service number is one-based: "1" maps to the first DeliveryStatus constant, and
			// 0 or a value above the constant count throws ArrayIndexOutOfBoundsException.
			this.deliveryStatus = DeliveryStatus.values()[i - 1];
		} else {
			this.deliveryStatus = null;
		}
		
		// Left null when the property is absent.
		if( soapObject.hasProperty("lastArrivalTime")) {
			lastArrivalTime = parseArrivalTime(soapObject.getPropertyAsString("lastArrivalTime"));
		}

		if( soapObject.hasProperty("pagesTotal")) {
			// A non-numeric value throws NumberFormatException out of the constructor, as it does
			// for pagesSent and deliveryStatus.
			pagesTotal = Integer.parseInt(soapObject.getPropertyAsString("pagesTotal"));
		} else {
			pagesTotal = 0;
		}
		
		if( soapObject.hasProperty("pagesSent")) {
			pagesSent = Integer.parseInt(soapObject.getPropertyAsString("pagesSent"));
		} else {
			pagesSent =0;
		}
		
		if(soapObject.hasProperty("description")) {
			description = soapObject.getPropertyAsString("description");
		} else {
			description = "";
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private Date parseArrivalTime( String strTime ) {
		
		// Defaults to the current time, so an unparsable string yields now instead of failing; the
		// pattern reads year, then day, then month, then time and zone offset.
		Date time = Calendar.getInstance().getTime();
		SimpleDateFormat format = new SimpleDateFormat("yyyyddMMHHmmssZ");

		try {
			time = format.parse(strTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return time;
	}

	public DeliveryStatus getDeliveryStatus() {
		return deliveryStatus;
	}

	public Date getLastArrivalTime() {
		return lastArrivalTime;
	}

	public int getPagesTotal() {
		return pagesTotal;
	}

	public int getPagesSent() {
		return pagesSent;
	}

	public String getDescription() {
		return description;
	}

}
