/*
 * Interface for an outgoing request that carries its own retry state: how many times it has been
 * retried, the IOR it is retried at, and when its marshalling began.
 */
package com.ibm.CORBA.iiop;

/** A request being marshalled and sent; it is also the OutputStream the arguments go to. */
public interface ClientRequest {
    /** Sends the request and, unless it is one-way, reads the reply. */
    ClientResponse invoke();

    /** Aims the marshalled request at another target; the next invoke() sends it there. */
    void reInvoke(IOR ior);

    boolean isOneWay();

    int getRetryCount();

    void incRetryCount();

    void setRetryCount(int count);

    IOR getRetryIOR();

    void setRetryIOR(IOR ior);

    long getMarshalStartTime();

    void setMarshalStartTime(long time);

    void write_string(String s);
}
