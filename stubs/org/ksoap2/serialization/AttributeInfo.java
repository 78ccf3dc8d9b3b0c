// Stand-in for ksoap2's AttributeInfo: a named, namespaced value.
package org.ksoap2.serialization;

public class AttributeInfo {

    public String name;
    public String namespace;
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
