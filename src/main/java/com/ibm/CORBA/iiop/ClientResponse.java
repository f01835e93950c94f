/*
 * Interface for a decoded reply. It tells which kind of reply came back (location forward, system
 * exception or user exception), exposes that outcome, the service contexts and the GIOP version,
 * and reads the results.
 */
package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;

/** The reply to a request; it is also the InputStream the results are read from. */
public interface ClientResponse {
    boolean isLocationForward();

    IOR getForwardedIOR();

    boolean isSystemException();

    SystemException getSystemException();

    boolean isUserException();

    Throwable getUserException();

    /** The repository id of the user exception, read without moving the stream. */
    String peekUserExceptionId();

    /** The reply's service context with this id, or null. */
    ServiceContext getServiceContext(int id);

    ServiceContext[] getServiceContextList();

    int getGIOPMajor();

    int getGIOPMinor();

    org.omg.CORBA.Object read_Object();

    boolean read_boolean();
}
