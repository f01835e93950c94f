/*
 * Ties a CDR input stream to the Connection it was read from and lets the char code set change
 * partway through reading.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.corba.ORB;
import com.sun.corba.se.impl.encoding.OSFCodeSetRegistry;

/** A CDR input stream read from a connection. */
public class IIOPInputStream extends EncoderInputStream implements
        com.ibm.CORBA.iiop.IIOPInputStream {
    /**
     * Kept so that code holding the stream can reach the partner's connection state.
     */
    private final Connection connection;

    public IIOPInputStream(ORB orb, byte[] data, int length, Connection connection) {
        super(orb, data, length);
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Switches the char data still to be read to the code set the partner named by its CCSID,
     * when that is one this stream can decode (819 for ISO 8859-1, 1208 for UTF-8). Any other
     * leaves the stream as it is.
     */
    public void switchIfSchemaEnabled(short ccsid) {
        OSFCodeSetRegistry.Entry set = ccsid == 819 ? OSFCodeSetRegistry.ISO_8859_1
                : ccsid == 1208 ? OSFCodeSetRegistry.UTF_8 : null;
        if (set != null) {
            // The new set is recorded and the converters are reset, so later char reads use the
            // new set instead of the old one.
            charSet = set;
            in.resetCodeSetConverters();
        }
    }
}
