/*
 * Lets the ORB reach the ObjectImpl stub behind an object that is not itself one.
 */
package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.ObjectImpl;

/** An object that stands for a stub it wraps, such as a dynamic proxy of the caller's. */
public interface DynamicStub extends org.omg.CORBA.Object {
    ObjectImpl getStub();
}
