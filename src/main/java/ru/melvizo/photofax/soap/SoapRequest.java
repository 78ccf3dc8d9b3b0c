/*
 * Base class for one SOAP 1.2 call to the photo fax service, run through AbstractServiceRequest's
 * steps. prepareParameters builds the request, sendRequest runs execute, and parseResult runs
 * checkResponse. Subclasses name the files to send in getFilePaths; these are attached as
 * multipart/related parts, and their content IDs are passed into buildSoapObject. Subclasses turn
 * a successful response into R in readResult, and every failure surfaces as a ServiceException
 * with a message.
 */
package ru.melvizo.photofax.soap;

import android.content.Context;
import android.util.Log;

import com.v2soft.AndLib.dataproviders.AbstractDataRequestException;
import com.v2soft.AndLib.dataproviders.AbstractServiceRequest;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.entity.mime.content.FileBody;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault12;
import org.ksoap2.serialization.AttributeInfo;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.MultipartRelatedHttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import ru.melvizo.photofax.service.PhotoFaxService;

public abstract class SoapRequest<R> extends AbstractServiceRequest{

	protected String methodName;
	/**
	 * Attachments from the latest attachFiles call; execute hands them to the transport, so they
	 * must match the content IDs written into the body.
	 */
	protected ContentPart[] parts;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            - current context.
	 */
	public SoapRequest(Context context, String method) {
		super(context);
		methodName = method;
	}

	@Override
	protected Object parseResult(Object anObject)
			throws AbstractDataRequestException {
		return checkResponse((SoapObject) anObject);
	}

	@Override
	protected Object prepareParameters() throws AbstractDataRequestException {
		return buildRequest();
	}

	@Override
	protected Object sendRequest(Object anObject)
			throws AbstractDataRequestException {
		return execute((SoapObject) anObject);
	}
  
	protected SoapObject execute(final SoapObject request) throws ServiceException {
		SoapObject response = null;
		try {
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					 SoapEnvelope.VER12);
			envelope.implicitTypes = true;
			// The envelope body comes from a fresh buildRequest call, which reruns attachFiles, so
			// parts and the IDs in the body are regenerated together.
			envelope.setOutputSoapObject(buildRequest());
			envelope.setAddAdornments(false);
			MultipartRelatedHttpTransportSE transport = new MultipartRelatedHttpTransportSE(
					System.getProperty("photofax.server.url", "https://ws.gateway.example/services/photoFax"), methodName);
			transport.setContext(mContext);
			transport.setExtraParts(parts);
			transport.debug = false;
			transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			long startTime = System.currentTimeMillis();
			// The SOAP action is the service namespace followed by the method name.
			transport.call("http://vendor.example/ws/generated/photo_fax/"
					+ methodName, envelope);
			long transferTime = System.currentTimeMillis() - startTime;
			// Classes are compared exactly, so a subclass of SoapObject or SoapFault12 falls to
			// the RuntimeException branch, which the generic catch below turns into a
			// ServiceException.
			if (envelope.bodyIn.getClass() == SoapObject.class) {
				response = (SoapObject) envelope.bodyIn;
			} else if (envelope.bodyIn.getClass() == SoapFault12.class) {
				SoapFault12 ex = (SoapFault12) envelope.bodyIn;
				throw new ServiceException(ex.faultstring);
			} else
				throw new RuntimeException("How to parse "
						+ envelope.bodyIn.getClass().getName() + " ???");
			log("response: " + response.toString() + "\n" 
					+ "response time: " + transferTime);
		} catch (final UnknownHostException e) {
			throw new ServiceException("Нет доступа к серверу. Проверьте настройки интернета");
		} catch (final IOException e) {
			Log.e("Exception type", "IOException");
			e.printStackTrace();
			throw new ServiceException(e.getMessage());
		} catch (final XmlPullParserException e) {
			Log.e("Exception type", "XmlPullParserException");
			e.printStackTrace();
			throw new ServiceException(e.getMessage());
		} catch (ServiceException e) {
			throw e;
		}
		catch (Exception e) {
			Log.e("Exception type", e.getClass().getSimpleName());
			e.printStackTrace();
			throw new ServiceException(e.toString());
		}
		return response;
	}

	protected R checkResponse(SoapObject response)
			throws AbstractDataRequestException {
		// Success means a "result" property equal to "true" or a primitive "description" equal to
		// "ok". Otherwise the description becomes the message, or "Exception" when there is none
		// or the response is null.
		if (response != null) {
			if ((response.hasProperty("result") && response.getPropertyAsString("result").equals("true"))
					|| "ok".equals(response.getPrimitivePropertyAsString("description"))) {
				return readResult(response);
			} else {
				throw new ServiceException(response.hasProperty("description") ? response.getPropertyAsString("description") : "Exception");
			}
		} else {
			throw new ServiceException("Exception");
		}
	}

	/**
	 * read information from response to model
	 * @param response
	 * @return
	 * @throws AbstractDataRequestException
	 */
	protected abstract R readResult(SoapObject response)
			throws AbstractDataRequestException;

	/**
	 * Left empty, so the response logging in execute has no effect unless a subclass overrides it.
	 */
	public void log(String line) {
	}

	/**
	 * Factory method
	 * 
	 * @param name
	 * @param value
	 * @return
	 */
	protected PropertyInfo createProperty(String name, Object value) {
		PropertyInfo p = new PropertyInfo();
		p.name = name;
		// Properties and attributes share the same fixed service namespace.
		p.namespace = "http://vendor.example/ws/generated/photo_fax";
		p.setValue(value);
		return p;
	}

	/**
	 * Factory method
	 * 
	 * @param name
	 * @param value
	 * @return
	 */
	protected AttributeInfo createAttribute(String name, Object value) {
		AttributeInfo p = new AttributeInfo();
		p.name = name;
		p.namespace = "http://vendor.example/ws/generated/photo_fax";
		p.setValue(value);
		return p;
	}

	/*--- abstract ---*/
	protected abstract SoapObject buildSoapObject(String... values)
			throws AbstractDataRequestException;

	protected abstract String[] getFilePaths();

	/*---  Overrides ---*/

	@Override
	protected String getServiceAction() {
		return "com.ashberrysoft.photofax.ACTION_RECEIVE";
	}

	@Override
	protected Class<?> getServiceClass() {
		return PhotoFaxService.class;
	}

	/**
	 * Build request xml.
	 */
	protected SoapObject buildRequest() throws AbstractDataRequestException {
		// A null or empty file list gives buildSoapObject a null array, so subclasses must accept
		// null values.
		String[] filePaths = getFilePaths();
		if (filePaths != null && filePaths.length > 0) {
			filePaths = attachFiles(filePaths);
		} else {
			filePaths = null;
		}
		return buildSoapObject(filePaths);
	}

	public String[] attachFiles(String... fileNames) {
		String[] contentIds = new String[fileNames.length];
		parts = new ContentPart[fileNames.length];
		for (int i = 0; i < fileNames.length; i++) {
			File file = new File(fileNames[i]);
			// Each file is sent in an unnamed part under its own file name as
			// application/octet-stream with a UTF-8 charset. The returned IDs follow the order of
			// fileNames, so index i refers to fileNames[i].
			FileBody fb = new FileBody(file, file.getName(),
					"application/octet-stream", "UTF-8");
			parts[i] = new ContentPart("", fb);
			contentIds[i] = parts[i].getContentId();
		}
		return contentIds;
	}
}
