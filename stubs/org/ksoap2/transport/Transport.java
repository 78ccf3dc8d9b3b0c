// Stand-in for ksoap2's Transport: turns an envelope into request bytes and an answer into bodyIn.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public abstract class Transport {

    protected static final int DEFAULT_TIMEOUT = 20000;

    protected Proxy proxy;
    protected String url;
    protected int timeout = DEFAULT_TIMEOUT;
    /** When set, the request and the answer are kept as text in requestDump and responseDump. */
    public boolean debug;
    public String requestDump;
    public String responseDump;
    private String xmlVersionTag = "";

    public Transport(Proxy proxy, String url) {
        this.proxy = proxy;
        this.url = url;
    }

    public Transport(String url, int timeout) {
        this(null, url, timeout);
    }

    public Transport(Proxy proxy, String url, int timeout) {
        this(proxy, url);
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        call(soapAction, envelope, null);
    }

    public abstract List call(String soapAction, SoapEnvelope envelope, List headers)
            throws IOException, XmlPullParserException;

    public abstract ServiceConnection getServiceConnection() throws IOException;

    public abstract String getHost();

    public abstract int getPort();

    public abstract String getPath();

    /** The text written before the envelope, e.g. an XML declaration. */
    public void setXmlVersionTag(String tag) {
        xmlVersionTag = tag;
    }

    /** The XML declaration tag and the envelope in the given encoding. */
    protected byte[] createRequestData(SoapEnvelope envelope, String encoding) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(xmlVersionTag.getBytes(encoding));
        XmlSerializer writer;
        try {
            writer = XmlPullParserFactory.newInstance().newSerializer();
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        writer.setOutput(out, encoding);
        envelope.write(writer);
        return out.toByteArray();
    }

    /**
     * Reads the answer into envelope.bodyIn: the whole stream is the XML when boundary is null,
     * else the first part of the MIME multipart body.
     */
    protected void parseResponse(SoapEnvelope envelope, InputStream is, String boundary)
            throws IOException, XmlPullParserException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = is.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        is.close();
        byte[] data = buffer.toByteArray();
        if (boundary != null) {
            // ISO-8859-1 keeps one char per byte, so string positions are byte positions
            String text = new String(data, StandardCharsets.ISO_8859_1);
            int start = text.indexOf("--" + boundary);
            int headersEnd = start < 0 ? -1 : text.indexOf("\r\n\r\n", start);
            int end = headersEnd < 0 ? -1 : text.indexOf("\r\n--" + boundary, headersEnd);
            if (end < 0) {
                throw new IOException("Ответ сервера не содержит части MIME");
            }
            data = text.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
        }
        if (debug) {
            responseDump = new String(data, StandardCharsets.UTF_8);
        }
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new ByteArrayInputStream(data), null);
        envelope.parse(parser);
    }
}
