/*
 * Sends a SOAP envelope as the XOP root part of a multipart POST through Apache HttpClient,
 * followed by any attached content parts, then passes the response stream and its multipart
 * boundary to parseResponse to fill the envelope. While the body uploads, progress goes out as
 * local broadcasts, but only when a Context has been set. setExtraParts, setContext and the action
 * name must be in place before call, because call reads them while it builds the request. Host,
 * port and path are parsed afresh from the url string on each query.
 */
package org.ksoap2.transport;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import ru.melvizo.photofax.soap.ContentPart;
import ru.melvizo.photofax.soap.MultipartEntity;
import ru.melvizo.photofax.soap.ProgressOutputStream;

public class MultipartRelatedHttpTransportSE extends Transport{
	
	private ServiceConnection serviceConnection;
	/**
	 * Placed in the action parameter of the Content-Type header; it stays null unless the (url,
	 * actionName) constructor set it.
	 */
	private String mActionName;
	/**
	 * When null, progress callbacks send nothing.
	 */
	private Context mContext;
	/**
	 * Added after the SOAP part in array order; null means the request carries only the SOAP part.
	 */
	private ContentPart[] extraParts;
	
	public MultipartRelatedHttpTransportSE(String url) {
		super(null, url);
	}
	
	public MultipartRelatedHttpTransportSE(String url, String actionName){
		this(url);
		mActionName = actionName;
	}

	public MultipartRelatedHttpTransportSE(Proxy proxy, String url) {
		super(proxy, url);
	}
	
	public MultipartRelatedHttpTransportSE(String url, int timeout) {
		super(url, timeout);
	}
	
	public MultipartRelatedHttpTransportSE(Proxy proxy, String url, int timeout) {
		super(proxy, url, timeout);
	}
	
	/**
	 * The third int is ignored, so this behaves exactly like the (url, timeout) constructor.
	 */
	public MultipartRelatedHttpTransportSE(String url, int timeout, int dummy) {
		super(url, timeout);
	}

	public MultipartRelatedHttpTransportSE(Proxy proxy, String url, int timeout, int dummy) {
		super(proxy, url, timeout); 
	}
	
	@Override
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException{
		// The envelope is serialized to UTF-8 bytes once and reused for both the debug dump and
		// the request body.
		byte[] requestData = createRequestData(envelope, "UTF-8");		
		if (debug){
			requestDump = new String(requestData);
		} else {
			requestDump = null;
		}
		responseDump = null;
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT);
		// Upload progress is reported as a local broadcast
		entity.setProgressListener(new ProgressOutputStream.ProgressListener() {
			
			@Override
			public void onBytesTransfer(int transfered, long totalTransfered,
					long totalByte) {
				if (mContext != null){
					Intent intent = new Intent("com.ashberrysoft.photofax.ACTION_TRANSPORT_DATA");
					intent.putExtra("com.ashberrysoft.photofax.EXTRA_TRANSDATA_TRANSFERED", transfered);
					intent.putExtra("com.ashberrysoft.photofax.EXTRA_TRANSDATA_TOTAL_BYTES", totalByte);
					intent.putExtra("com.ashberrysoft.photofax.EXTRA_TRANSDATA_TOTAL_TRANSFERED", totalTransfered);
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				}
			}
		});
		ContentPart bodyPart;
			// The bytes are decoded with the platform default charset and re-encoded as UTF-8. On
			// Android, whose default is UTF-8, the XML passes through unchanged. The part has an
			// empty name and is added first, which makes it the root of the related message.
			bodyPart = new ContentPart("", new StringBody(
					new String(requestData), "application/xop+xml",
					Charset.forName("UTF-8")));
			entity.addPart(bodyPart);
			if(extraParts != null){
				for(int i = 0; i < extraParts.length; i++){
					entity.addPart(extraParts[i]);
				}
			}
			HttpPost httppost = new HttpPost(url);     
			
			httppost.setEntity(entity);
			Header ct = entity.getContentType();
			// The parameters appended to the entity's multipart type and boundary declare the root
			// as XOP and the inner content as SOAP 1.2, and carry the action.
			httppost.addHeader("Content-Type", ct.getValue() + "; type=\"application/xop+xml\";  start-info=\"application/soap+xml\"; action=\"" + mActionName + "\"");

			DefaultHttpClient httpClient = new DefaultHttpClient();  
			// The same timeout, in milliseconds, bounds both connecting and waiting for data on
			// the socket.
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
			// Only HTTP proxies are applied. Any other proxy type is ignored, and the request
			// connects directly.
			if (proxy != null && proxy.type() == Proxy.Type.HTTP) {
				InetSocketAddress address = (InetSocketAddress) proxy.address();
				ConnRouteParams.setDefaultProxy(httpClient.getParams(), new HttpHost(address.getHostName(), address.getPort()));
			}
			HttpResponse httpResp =  httpClient.execute(httppost);  
			
			HttpEntity entResp = httpResp.getEntity();  
			String contentType = entResp.getContentType().getValue();
			// Multipart boundary of the response, if the server sent one, quoted or not
			Pattern pattern = Pattern.compile("boundary=(?:\"([^\"]*)\"|([^;\\s]+))");
			Matcher m = pattern.matcher(contentType);
			// Stays null when the response is not multipart, and parseResponse receives null.
			String boundary = null;
			if(m.find()){
				boundary = m.group(1) != null ? m.group(1) : m.group(2);
			}			
			parseResponse(envelope, entResp.getContent(), boundary);		
	}

	@Override
	public ServiceConnection getServiceConnection() throws IOException {
		// Created on first request and then reused for the life of this transport.
		if (serviceConnection == null){
				serviceConnection = new ServiceConnectionSE(proxy, url, timeout);
		}
		return serviceConnection;
	}
	
	@Override
	public String getHost(){
		// Returns null when the url is malformed; the exception is only printed.
		String result = null;
		try {
			URL url = new URL(this.url);
			result = url.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public int getPort(){
		int result = -1;
		try {
			URL url = new URL(this.url);
			result = url.getPort();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public String getPath(){
		String result = null;
		try {
			URL url = new URL(this.url);
			result = url.getPath();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public List call(String soapAction, SoapEnvelope envelope, List headerList)
			throws IOException, XmlPullParserException {
		// headerList is not read, and no response headers are collected, so the result is always
		// null.
		call(soapAction, envelope);
		return null;
	}
	
	public void setExtraParts(ContentPart[] parts){
		extraParts = parts;		
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context mContext) {
		this.mContext = mContext;
	}
}
