// Stand-in for ksoap2's SoapObject: an element with attributes and ordered child properties.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    protected String namespace;
    protected String name;
    /** Children in order; the value is a SoapObject, a SoapPrimitive or a plain value. */
    protected List<PropertyInfo> properties = new ArrayList<PropertyInfo>();
    protected List<AttributeInfo> attributes = new ArrayList<AttributeInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(PropertyInfo property) {
        properties.add(property);
        return this;
    }

    public SoapObject addSoapObject(SoapObject object) {
        PropertyInfo property = new PropertyInfo();
        property.name = object.name;
        property.namespace = object.namespace;
        property.setValue(object);
        return addProperty(property);
    }

    public SoapObject addAttribute(AttributeInfo attribute) {
        attributes.add(attribute);
        return this;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    public boolean hasProperty(String name) {
        return find(name) != null;
    }

    /** The first property of that name as text; an absent one is an error. */
    public String getPropertyAsString(String name) {
        PropertyInfo property = find(name);
        if (property == null) {
            throw new RuntimeException("Нет свойства " + name + " в " + this.name);
        }
        return String.valueOf(property.getValue());
    }

    /** The text of the first property of that name, or null when it is absent or not a leaf. */
    public String getPrimitivePropertyAsString(String name) {
        PropertyInfo property = find(name);
        return property != null && property.getValue() instanceof SoapPrimitive
                ? property.getValue().toString() : null;
    }

    private PropertyInfo find(String name) {
        for (PropertyInfo property : properties) {
            if (property.name.equals(name)) {
                return property;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (PropertyInfo property : properties) {
            sb.append(property.name).append('=').append(property.getValue()).append("; ");
        }
        return sb.append('}').toString();
    }
}
