/*
 * Submits a fax, or saves it as a draft, with recipients, subject and file attachments, and
 * records the outcome through the content provider. The constructor reads the signature from
 * settings once as csId. getFilePaths exposes the attachment paths, and buildSoapObject receives
 * one href per path and references each file with an XOP Include element. checkResponse is
 * overridden so a failed reply is written as a row with Fail_status before the error propagates,
 * while readResult parses a good reply into a ServicePlan and writes a row without it.
 */
package ru.melvizo.photofax.soaprequest;

import android.content.ContentValues;
import android.content.Context;

import com.v2soft.AndLib.dataproviders.AbstractDataRequestException;

import java.io.File;

import org.ksoap2.serialization.SoapObject;

import ru.melvizo.photofax.content_provider.FaxContract;
import ru.melvizo.photofax.model.ServicePlan;
import ru.melvizo.photofax.soap.SoapRequest;
import ru.melvizo.photofax.system.AppPreferences;
import ru.melvizo.photofax.system.PhotoFaxApplication;

public class SubmitFaxRequest extends SoapRequest {
	
	/**
	 * Each mode's value is sent as the fax element's "act" attribute, but its ordinal is what gets
	 * stored as actionSend. TO_FAX is stored as 0 and TO_DRAFT as 1, so reordering the constants
	 * changes what stored rows mean.
	 */
	public enum SubmitMode {
		TO_FAX ("submit"),
		TO_DRAFT ("draft");
		
		private String value;
		
		private SubmitMode(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
		
	}
	
	private String login;
	private String password;
	private SubmitMode mode;
	private String subject;
	private String[] recipients;
	private String[] attachmentPaths;
	private String csId;
	
	
	public SubmitFaxRequest(Context context, String login, String password,
			SubmitMode mode, String subject, String[] recipients, String[] attachedFiles) {
		super(context, "submitFax");
		
		AppPreferences appPreferences = ((PhotoFaxApplication) context.getApplicationContext()).getSettings();

		this.login = login;
		this.password = password;
		this.mode = mode;
		this.subject = subject;
		this.recipients = recipients;
		this.attachmentPaths = attachedFiles;
		this.csId = appPreferences.getSignature();
	}
	
	
	@Override
	protected SoapObject buildSoapObject(String... fileHrefs) throws AbstractDataRequestException {
		SoapObject object = new SoapObject("http://service.example/ws/generated/photo_fax", "submitFaxRequestElement");
		SoapObject photoFax = new SoapObject("http://service.example/ws/generated/photo_fax", "fax");
		photoFax.addAttribute(createAttribute("act", mode.getValue()));
		for (int i=0; i<recipients.length; i++) {
			photoFax.addProperty(createProperty("recipient", recipients[i]));
		}
		photoFax.addProperty(createProperty("faxCsId", csId));
		photoFax.addProperty(createProperty("subj", subject));
		
		// fileHrefs[i] is paired with attachmentPaths[i] by index, so the hrefs must arrive in the
		// order of getFilePaths and must not outnumber the paths.
		for (int i=0; i<fileHrefs.length; i++) {
			SoapObject soapFile = new SoapObject("http://service.example/ws/generated/photo_fax", "attachment");
			// Only the file's base name is sent, so a path like /sdcard/a/scan.jpg becomes
			// scan.jpg.
			soapFile.addAttribute(createAttribute("fileName", new File (attachmentPaths[i]).getName()));
			SoapObject xmlInclude = new SoapObject("http://www.w3.org/2004/08/xop/include", "Include");  
			xmlInclude.addAttribute(createAttribute("href", fileHrefs[i]));
			soapFile.addSoapObject(xmlInclude);
			photoFax.addSoapObject(soapFile);
		}
		
		object.addSoapObject(photoFax);
		object.addProperty(createProperty("login", login));
		object.addProperty(createProperty("password", password));

		return object;
	}


	@Override
	protected String[] getFilePaths() {
		return attachmentPaths;
	}
	
	/**
	 * A missing faxId or cost defaults to 0 or 0.0. cost is stored as text, so 12.5 is stored as
	 * "12.5".
	 */
	protected ServicePlan parseSubmitResponse(SoapObject object) throws AbstractDataRequestException{
		int faxId = 0;
		double cost = 0.0;
		if (object.getPrimitivePropertyAsString("faxId") != null) {
			faxId = Integer.parseInt(object.getPrimitivePropertyAsString("faxId"));
		}
		if (object.getPrimitivePropertyAsString("cost") != null) {
			cost = Double.parseDouble(object.getPrimitivePropertyAsString("cost"));
		}	
		ServicePlan ansver = new ServicePlan (faxId, cost, mode);

		ContentValues values = new ContentValues();
		values.put("faxId", faxId);
		values.put("cost", cost + "");
		values.put("actionSend",  mode.ordinal());
		mContext.getContentResolver().insert(FaxContract.SubmitFax.CONTENT_URI,
		        values);
			
		return ansver;		
	}
	
	protected ServicePlan parseAndLogFailure(SoapObject object) throws AbstractDataRequestException{

		int faxId = 0;
		double cost = 0.0;
		if (object.getPrimitivePropertyAsString("faxId") != null) {
			faxId = Integer.parseInt(object.getPrimitivePropertyAsString("faxId"));
		}
		if (object.getPrimitivePropertyAsString("cost") != null) {
			cost = Double.parseDouble(object.getPrimitivePropertyAsString("cost"));
		}	
		ServicePlan ansver = new ServicePlan (faxId, cost, mode);

		ContentValues values = null;
		try {
			// faxId and cost are parsed before this check, so a malformed faxId throws
			// NumberFormatException before any row is written. Only a failure from the base check
			// is recorded, and on success the parsed ServicePlan is returned instead of what
			// SoapRequest.checkResponse returns.
			super.checkResponse(object);
		} catch (AbstractDataRequestException ex) {
			// store the failed submission before passing the error on
			values = new ContentValues();
			values.put("faxId", faxId);
			values.put("cost", cost + "");
			values.put("actionSend",  mode.ordinal());
			values.put("Fail_status", "1");
			values.put("Massage_error", object.getPrimitivePropertyAsString("description"));
			mContext.getContentResolver().insert(FaxContract.SubmitFax.CONTENT_URI,
			        values);
			throw ex;
		}

		return ansver;
	}

	@Override
	protected Object checkResponse(SoapObject object) throws AbstractDataRequestException{
		return parseAndLogFailure (object);
	}
	
	@Override
	protected Object readResult(SoapObject result) throws AbstractDataRequestException {
		return parseSubmitResponse(result);
	}

	@Override
	public String getResultAction() {
		return "com.ashberrysoft.photofax.ACTION_SUBMIT_FAX";	
	}

}
