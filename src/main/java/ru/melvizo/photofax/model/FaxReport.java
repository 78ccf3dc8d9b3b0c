/*
 * Holds a fax id and the recipient statuses read from a SOAP response; the no-arg constructor
 * leaves the list null.
 */
package ru.melvizo.photofax.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class FaxReport implements Serializable {

	private int faxId;

	private List<RecipientStatus> recipients;

	public FaxReport() {
	}

	public FaxReport(SoapObject soapObject) {

		faxId = Integer.parseInt(soapObject.getPropertyAsString("faxId"));

		recipients = new ArrayList<RecipientStatus>();
		int count = soapObject.getPropertyCount();
		// Reads properties 0 to count minus 2, so four properties give three recipients; each of
		// them must be a SoapObject.
		for (int i = 0; i < count - 1; i++) {
			recipients.add(new RecipientStatus(
					(SoapObject) soapObject.getProperty(i)));
		}
	}

	public List<RecipientStatus> getRecipients() {
		return recipients;
	}

	public int getFaxId() {
		return faxId;
	}

}
