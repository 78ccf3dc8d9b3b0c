/*
 * Builds a SOAP balance query from a login and password and turns the reply into a Double. The
 * constructor hands the operation name "getBallance" to SoapRequest, buildSoapObject fills the
 * request element with the credentials, and readResult delegates to parseBalance; getFilePaths
 * returns null, so no files are attached.
 */
package ru.melvizo.photofax.soaprequest;

import android.content.Context;

import com.v2soft.AndLib.dataproviders.AbstractDataRequestException;

import org.ksoap2.serialization.SoapObject;

import ru.melvizo.photofax.soap.SoapRequest;

public class BalanceRequest extends SoapRequest {
	private String login;
	private String password;
	
	public BalanceRequest(Context context, String login, String password) {
		super(context, "getBallance");
		this.login = login;
		this.password = password;
	}

	@Override
	protected Object readResult(SoapObject result) throws AbstractDataRequestException {
		return parseBalance(result);
	}
	
	@Override
	public String getResultAction() {
		return "com.ashberrysoft.photofax.ACTION_GET_BALANCE";		
	}
	
	/**
	 * Returns null when the reply is null or lacks a "ballance" property; otherwise parses its
	 * text, so "12.50" gives 12.5, and non-numeric text makes Double.parseDouble throw
	 * NumberFormatException.
	 */
	protected Double parseBalance(SoapObject object) throws AbstractDataRequestException {
		if (object != null && object.hasProperty("ballance")) {
			return Double.parseDouble(object.getPropertyAsString("ballance"));
		}
		return null;
	}

	@Override
	protected String[] getFilePaths() {
		return null;
	}

	@Override
	protected SoapObject buildSoapObject(String... fileHrefs) throws AbstractDataRequestException {
		SoapObject object = new SoapObject("http://service.example/ws/generated/photo_fax", "getBallanceRequestElement");
		
		object.addProperty(createProperty("login", login));
		object.addProperty(createProperty("password", password));
		
		return object;
	}
}
