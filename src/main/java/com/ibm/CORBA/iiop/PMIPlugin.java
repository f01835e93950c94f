package com.ibm.CORBA.iiop;

/**
 * Performance monitoring, supplied by the program that embeds the ORB and named by the ORB
 * setting com.ibm.CORBA.PMIPlugin.
 */
public interface PMIPlugin {
    /** The milliseconds from a request's creation until it was sent and answered. */
    void postRequestMarshalling(long marshalTime);
}
