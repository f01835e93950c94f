/*
 * Interface for a stream that knows the connection its bytes came from.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

/** A stream read from a connection. */
public interface IIOPInputStream {
    Connection getConnection();
}
