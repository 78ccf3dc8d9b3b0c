/*
 * Builds a SOAP request asking the server to delete one fax, identified by faxId and authenticated
 * by login and password. The reply carries no data to keep: readResult passes it to
 * parseEmptyResponse, which ignores it, and getFilePaths returns null, so no attachments are sent.
 */
package ru.melvizo.photofax.soaprequest;

import android.content.Context;

import com.v2soft.AndLib.dataproviders.AbstractDataRequestException;

import org.ksoap2.serialization.SoapObject;

import ru.melvizo.photofax.soap.SoapRequest;

public class DeleteFaxRequest extends SoapRequest {

	private String login;
	private String password;
	private int faxId;
	

	public DeleteFaxRequest(Context context, String login, String password, int faxId) {
		super(context, "deleteFax");
		this.login = login;
		this.password = password;
		this.faxId = faxId;
	}
	
	
	@Override
	protected SoapObject buildSoapObject(String... fileHrefs)
			throws AbstractDataRequestException {
		SoapObject object = new SoapObject("http://service.example/ws/generated/photo_fax", "deleteFaxRequestElement");

		object.addProperty(createProperty("login", login));
		object.addProperty(createProperty("password", password));
		object.addProperty(createProperty("faxId", faxId));
		
		return object;
	}

	
	/**
	 * Always yields null whatever the reply holds, so a successful delete reaches callers as a
	 * null result.
	 */
	protected Void parseEmptyResponse(SoapObject object)
			throws AbstractDataRequestException {
		return null;
	}


	
	@Override
	protected String[] getFilePaths() {
		return null;
	}


	@Override
	public String getResultAction() {
		return "com.ashberrysoft.photofax.ACTION_DELETE_FAX";
	}


	@Override
	protected Object readResult(SoapObject result)
			throws AbstractDataRequestException {
		return parseEmptyResponse(result);
	}

}
