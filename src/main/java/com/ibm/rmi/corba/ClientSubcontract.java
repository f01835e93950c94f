/*
 * Base delegate whose marshal gives the reference's IOR, which objectToIOR and object_to_string
 * use.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;

/** A delegate of this ORB's object references: it holds the reference's IOR. */
public abstract class ClientSubcontract extends org.omg.CORBA_2_3.portable.Delegate {
    public abstract IOR marshal();
}
