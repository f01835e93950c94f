/*
 * Holds a service context id and its bytes exactly as they were given.
 */
package com.ibm.CORBA.iiop;

/** A GIOP service context: an id and its encapsulated data. */
public class ServiceContext {
    private final int id;
    private final byte[] data;

    public ServiceContext(int id, byte[] data) {
        this.id = id;
        this.data = data;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the array passed to the constructor, not a copy.
     */
    public byte[] getContextData() {
        return data;
    }
}
