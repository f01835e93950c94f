package com.ibm.CORBA.iiop;

/**
 * The client side of an object reference: the delegate that stubs hand their calls to. The
 * workload-management plug-in and the PI current know a reference by it.
 */
public interface ClientSubcontract {
}
