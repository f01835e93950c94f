/*
 * Keeps, for each thread separately, the IOR last set for each client delegate; getIOR returns
 * null until the same thread has called setIOR for that delegate.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.IOR;

import java.util.Map;
import java.util.WeakHashMap;

/** The PI current of an ORB: the target chosen for each reference, held per thread. */
public class CurrentImpl {
    /**
     * WeakHashMap keys let an entry go once its delegate is otherwise unreachable, and withInitial
     * gives each thread its own empty map on first use.
     */
    private final ThreadLocal<Map<ClientSubcontract, IOR>> targets =
            ThreadLocal.withInitial(WeakHashMap::new);

    public IOR getIOR(ClientSubcontract delegate) {
        return targets.get().get(delegate);
    }

    public void setIOR(ClientSubcontract delegate, IOR ior) {
        targets.get().put(delegate, ior);
    }
}
