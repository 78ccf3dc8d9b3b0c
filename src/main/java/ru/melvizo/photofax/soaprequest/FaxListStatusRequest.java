/*
 * Asks the server for the status of a set of faxes and converts the reply into a list of FaxReport
 * objects. The constructor keeps the varargs ids, buildSoapObject nests them under a faxIdList
 * child before adding the credentials, and readResult hands the reply to parseFaxList, which wraps
 * each fax entry. No files are attached.
 */
package ru.melvizo.photofax.soaprequest;

import android.content.Context;

import com.v2soft.AndLib.dataproviders.AbstractDataRequestException;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

import ru.melvizo.photofax.model.FaxReport;
import ru.melvizo.photofax.soap.SoapRequest;

public class FaxListStatusRequest extends SoapRequest {
	
	private String login;
	private String password;
	private int[] faxIds;
	
	public FaxListStatusRequest(Context context, String login, String password, int...faxIds) {
		super(context, "getFaxListStatus");
		this.login = login;
		this.password = password;
		this.faxIds = faxIds;
	}

	@Override
	protected Object readResult(SoapObject result)
			throws AbstractDataRequestException {
		return parseFaxList(result);
	}


	@Override
	protected SoapObject buildSoapObject(String... fileHrefs)
			throws AbstractDataRequestException {
		SoapObject object = new SoapObject("http://service.example/ws/generated/photo_fax", "getFaxListStatusRequestElement");
		SoapObject ids = new SoapObject("http://service.example/ws/generated/photo_fax", "faxIdList");
		
		// Adds one "val" property per id, in the order given; calling with no ids sends an empty
		// faxIdList.
		for (int i=0; i<faxIds.length; i++) {
			ids.addProperty(createProperty("val", faxIds[i]));
		}
		object.addSoapObject(ids);
		object.addProperty(createProperty("login", login));
		object.addProperty(createProperty("password", password));
		return object;
	}
	

	@Override
	protected String[] getFilePaths() {
		return null;
	}

	

	@Override
	public String getResultAction() {
		return "com.ashberrysoft.photofax.ACTION_GET_FAX_LIST_STATUS";
	}
	
	
	protected List<FaxReport> parseFaxList(SoapObject object) throws AbstractDataRequestException{
		List<FaxReport> list = new ArrayList<FaxReport>();
		int propCount = object.getPropertyCount();
		// the last two properties of the response are not fax entries
		for (int i=0; i<propCount-2; i++) {
			// Each fax entry must be a nested SoapObject, or this cast throws ClassCastException.
			SoapObject fax = (SoapObject) object.getProperty(i);
			list.add(new FaxReport(fax));
		}
		return list;		
	}
}
