// Stand-in for ksoap2's SoapFault12: a SOAP 1.2 Fault read from an answer.
package org.ksoap2;

/**
 * Unlike ksoap2's SoapFault12, this is not an exception, so it cannot be thrown.
 */
public class SoapFault12 {

    /** The text of the fault's Reason. */
    public String faultstring;

    @Override
    public String toString() {
        return "SoapFault12: " + faultstring;
    }
}
