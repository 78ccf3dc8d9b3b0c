// Stand-in for ksoap2's PropertyInfo: one child element of a SoapObject.
package org.ksoap2.serialization;

public class PropertyInfo extends AttributeInfo {
}
