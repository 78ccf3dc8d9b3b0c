/*
 * Sends a registration request with login, password, email, a salt derived from the login and a
 * fixed verification success URL. readResult always reports Boolean.TRUE through
 * parseRegistrationResponse, whatever the reply contains, and no files are attached.
 */
package ru.melvizo.photofax.soaprequest;

import android.annotation.SuppressLint;
import android.content.Context;

import com.v2soft.AndLib.dataproviders.AbstractDataRequestException;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;

import org.ksoap2.serialization.SoapObject;

import ru.melvizo.photofax.soap.SoapRequest;

public class SubmitRegistrationRequest extends SoapRequest {
	
	private String login;
	private String password;
	private String email; 
	
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	
	public SubmitRegistrationRequest(Context context, String login,
			String password, String email) {
		super(context, "submitRegistration");
		this.login = login;
		this.password = password;
		this.email = email;
	}

	@Override
	protected Object readResult(SoapObject result)
			throws AbstractDataRequestException {
		return parseRegistrationResponse(result);
	}

	@Override
	protected String[] getFilePaths() {
		return null;
	}

	@Override
	protected SoapObject buildSoapObject(String... fileHrefs)
			throws AbstractDataRequestException {
		SoapObject object = new SoapObject("http://service.example/ws/generated/photo_fax", "submitRegistrationRequestElement");
		
		object.addProperty(createProperty("login", login));
		object.addProperty(createProperty("password", password));
		object.addProperty(createProperty("email", email));
		object.addProperty(createProperty("salt", computeSalt()));
		object.addProperty(createProperty("verificationSuccessUrl", "photofax://login"));
		
		return object;
	}
	
	@Override
	public String getResultAction() {
		return "com.ashberrysoft.photofax.ACTION_SUBMIT_REGISTRATION";
	}
	
	protected Boolean parseRegistrationResponse(SoapObject object) throws AbstractDataRequestException{
		
		return Boolean.valueOf(true);		
	}
	

	// hex-encoded MD5 of the login followed by a fixed suffix
	private String computeSalt() {
		String salt = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// The login and suffix are encoded as UTF-8 before hashing, so the salt depends on the
			// exact characters of the login, including case.
			byte[] hash = digest.digest((login + "SALT_PLACEHOLDER").getBytes(Charset.forName("utf-8")));
			salt = "";
			// MD5 yields 16 bytes, so the salt has 32 lowercase hex characters. Masking with 0xFF
			// turns a byte of -1 into 255, giving "ff" rather than the sign-extended "ffffffff".
			for (int i = 0; i < hash.length; i++) {
				String hex = Integer.toHexString(hash[i] & 0xFF);
				// Pads single-digit values so each byte takes two characters; for example, 10
				// becomes "0a".
				if (hex.length() == 1) salt += "0";
				salt += hex;
			}

		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		}
		return salt;
	}

}
