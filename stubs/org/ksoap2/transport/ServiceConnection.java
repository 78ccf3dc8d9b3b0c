// Stand-in for ksoap2's ServiceConnection: one HTTP connection to the service.
package org.ksoap2.transport;

import java.io.IOException;

/**
 * Only connect and disconnect are declared; ksoap2's interface also sets request properties and
 * opens the streams.
 */
public interface ServiceConnection {

    void connect() throws IOException;

    void disconnect() throws IOException;
}
