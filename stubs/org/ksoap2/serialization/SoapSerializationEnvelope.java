// Stand-in for ksoap2's SoapSerializationEnvelope: SoapObjects to XML and back, without types.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** Types are never written here, so this only records the caller's wish. */
    public boolean implicitTypes;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** No ids, references or type attributes are written either way. */
    public void setAddAdornments(boolean addAdornments) {
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        writeObject(writer, (SoapObject) bodyOut);
    }

    /** The element in its namespace, its attributes, then each property in order; nulls are left out. */
    private void writeObject(XmlSerializer writer, SoapObject object) throws IOException {
        writer.startTag(object.namespace, object.name);
        for (AttributeInfo attribute : object.attributes) {
            if (attribute.getValue() != null) {
                writer.attribute(attribute.namespace, attribute.name, attribute.getValue().toString());
            }
        }
        for (PropertyInfo property : object.properties) {
            Object value = property.getValue();
            if (value instanceof SoapObject) {
                writeObject(writer, (SoapObject) value);
            } else if (value != null) {
                writer.startTag(property.namespace, property.name);
                writer.text(value.toString());
                writer.endTag(property.namespace, property.name);
            }
        }
        writer.endTag(object.namespace, object.name);
    }

    @Override
    protected Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        return readElement(parser, new SoapObject(parser.getNamespace(), parser.getName()));
    }

    /**
     * Reads the element the parser stands on: with child elements it is a SoapObject holding them
     * by local name, else a SoapPrimitive of its text. A given object is filled and returned anyway.
     */
    private Object readElement(XmlPullParser parser, SoapObject object)
            throws IOException, XmlPullParserException {
        // Attributes of read elements are dropped, and id, href and nil are not handled; ksoap2
        // keeps attributes on the SoapObject and resolves references.
        String namespace = parser.getNamespace(), name = parser.getName();
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(namespace, name);
                }
                PropertyInfo property = new PropertyInfo();
                property.name = parser.getName();
                property.namespace = parser.getNamespace();
                property.setValue(readElement(parser, null));
                object.addProperty(property);
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return object != null ? object : new SoapPrimitive(text.toString());
    }
}
