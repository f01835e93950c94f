package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;

/**
 * Workload management, supplied by the program that embeds the ORB and named by the ORB setting
 * com.ibm.CORBA.WLMPlugin. It picks the target of each call and the next one after a failure.
 */
public interface WLMPlugin {
    /** Returns false when the plug-in does not manage this reference. */
    boolean initialize(ClientSubcontract delegate, IOR ior);

    /** The target for a new call; current is the last one used. */
    IOR getNextTarget(ClientSubcontract delegate, IOR current);

    /** The target to try after target failed with e, or null to let e through. */
    IOR handleRemoteException(ClientSubcontract delegate, IOR target, SystemException e);

    /** Called once per completed call, with the target that answered. */
    void postInvoke(ClientSubcontract delegate, IOR target);
}
