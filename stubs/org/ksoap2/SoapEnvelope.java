// Stand-in for ksoap2's SoapEnvelope: writes and reads the SOAP Envelope and Body around a body.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class SoapEnvelope {

    /** SOAP 1.1 */
    public static final int VER11 = 110;
    /** SOAP 1.2 */
    public static final int VER12 = 120;

    /** The body element read from the answer: a SoapObject or a SoapFault12. */
    public Object bodyIn;
    /** The body element to send. */
    public Object bodyOut;
    public int version;
    /** The envelope namespace of this version. */
    public String env;

    public SoapEnvelope(int version) {
        this.version = version;
        env = version == VER12 ? "http://www.w3.org/2003/05/soap-envelope"
                : "http://schemas.xmlsoap.org/soap/envelope/";
    }

    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("soap", env);
        writer.startTag(env, "Envelope");
        writer.startTag(env, "Body");
        writeBody(writer);
        writer.endTag(env, "Body");
        writer.endTag(env, "Envelope");
        writer.flush();
    }

    /**
     * Reads the envelope from a namespace-aware parser; a Header is skipped, a Fault becomes a
     * SoapFault12, any other body element is read by parseBody.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, env, "Envelope");
        parser.nextTag();
        if ("Header".equals(parser.getName())) {
            // The Header is skipped here, not kept in headerIn as ksoap2 does.
            skip(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, env, "Body");
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, null);
        // A Fault becomes a SoapFault12 under either version and only its first Text is kept;
        // ksoap2 builds a SoapFault for SOAP 1.1 and also reads the fault code and detail.
        if (env.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
            SoapFault12 fault = new SoapFault12();
            int depth = parser.getDepth();
            while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
                if (parser.getEventType() == XmlPullParser.START_TAG && fault.faultstring == null
                        && "Text".equals(parser.getName())) {
                    fault.faultstring = parser.nextText();
                }
            }
            bodyIn = fault;
        } else {
            bodyIn = parseBody(parser);
        }
    }

    protected abstract void writeBody(XmlSerializer writer) throws IOException;

    /** Reads the body element the parser stands on, up to its end tag. */
    protected abstract Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException;

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
        }
    }
}
