/*
 * Asks the server to send a fax already known by its faxId, using the account credentials.
 * readResult passes the reply to parseSendResponse, which packs its description and result texts
 * into a StringPair. It also saves that pair in the application's settings through
 * setServerProfile, so each parsed reply replaces the stored one.
 */
package ru.melvizo.photofax.soaprequest;

import android.content.Context;

import com.v2soft.AndLib.dataproviders.AbstractDataRequestException;

import org.ksoap2.serialization.SoapObject;

import ru.melvizo.photofax.model.StringPair;
import ru.melvizo.photofax.soap.SoapRequest;
import ru.melvizo.photofax.system.AppPreferences;
import ru.melvizo.photofax.system.PhotoFaxApplication;

public class SendFaxRequest extends SoapRequest {
	
	private String login;
	private String password;
	private int faxId;
	
	public SendFaxRequest(Context context, String login, String password, int faxId) {
		super(context, "sendFax");
		this.login = login;
		this.password = password;
		this.faxId = faxId;
	}

	
	@Override
	protected SoapObject buildSoapObject(String... fileHrefs)
			throws AbstractDataRequestException {
		SoapObject object = new SoapObject("http://service.example/ws/generated/photo_fax", "sendFaxRequestElement");
		object.addProperty(createProperty("login", login));
		object.addProperty(createProperty("password", password));
		object.addProperty(createProperty("faxId", faxId));
		return object;
	}

	@Override
	protected String[] getFilePaths() {
		return null;
	}

	protected StringPair parseSendResponse(SoapObject object) throws AbstractDataRequestException{
		String description = "";
		String result = "";
		// A null description or result leaves the empty string in place, so the pair never holds
		// null.
		if (object.getPrimitivePropertyAsString("description") != null) {
			description = object.getPrimitivePropertyAsString("description");
		}
		if (object.getPrimitivePropertyAsString("result") != null) {
			result = object.getPrimitivePropertyAsString("result");
		}
		StringPair ansver = new StringPair();
		ansver.setFirst(description);
		ansver.setSecond(result);
		
		// mContext must belong to an application whose Application object is a
		// PhotoFaxApplication, or this cast throws ClassCastException.
		AppPreferences appPreferences = ((PhotoFaxApplication) mContext.getApplicationContext()).getSettings();
		
		appPreferences.setServerProfile(ansver);
		
		return ansver;
	}


	@Override
	protected Object readResult(SoapObject result)
			throws AbstractDataRequestException {
		return parseSendResponse(result);
	}


	@Override
	public String getResultAction() {
		return "com.ashberrysoft.photofax.ACTION_SEND_FAX";
	}

}
