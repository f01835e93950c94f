/*
 * Collects client request interceptors during ORB initialization and runs them at the receive
 * points of each request. Initializers reach it as their ORBInitInfo, and
 * add_client_request_interceptor appends to one list. The client side then checks
 * haveClientInterceptors and calls one of the three iterate methods with a ClientRequestInfoImpl.
 * All three share one loop whose position is stored in that info object, so a round that an
 * interceptor ends can be resumed. The other ORBInitInfo registrations all throw NO_IMPLEMENT.
 */
package com.ibm.rmi.pi;

import com.sun.corba.se.impl.interceptors.CodecFactoryImpl;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * The client request interceptors of an ORB. It is also the ORBInitInfo that the ORB's
 * initializers register them with; this client ORB has no server side, initial references, slots
 * or policy factories.
 */
public class InterceptorManager extends LocalObject implements ORBInitInfo {
    /**
     * Receive-point codes for iterate; any value other than REPLY or EXCEPTION selects
     * receive_other.
     */
    private static final int REPLY = 0;
    private static final int EXCEPTION = 1;
    private static final int OTHER = 2;
    private final org.omg.CORBA.ORB orb;
    private final String[] args;
    private final String orbId;
    private final List<ClientRequestInterceptor> clientInterceptors = new ArrayList<>();
    private final CurrentImpl current = new CurrentImpl();

    public InterceptorManager(org.omg.CORBA.ORB orb, String[] args, String orbId) {
        this.orb = orb;
        this.args = args;
        this.orbId = orbId;
    }

    public boolean haveClientInterceptors() {
        return !clientInterceptors.isEmpty();
    }

    public CurrentImpl getPICurrent() {
        return current;
    }

    public void iterateReceiveReply(ClientRequestInfoImpl info) throws ForwardRequest {
        iterate(info, REPLY);
    }

    public void iterateReceiveException(ClientRequestInfoImpl info) throws ForwardRequest {
        iterate(info, EXCEPTION);
    }

    public void iterateReceiveOther(ClientRequestInfoImpl info) throws ForwardRequest {
        iterate(info, OTHER);
    }

    /**
     * Calls the interceptors not yet called for this reply, the last registered first. One that
     * throws ends the round, and the next round goes on from the interceptor after it.
     */
    private void iterate(ClientRequestInfoImpl info, int point) throws ForwardRequest {
        // A negative next marks a fresh reply. With three interceptors, next becomes 3 and indexes
        // 2, 1 and 0 are called; if index 1 throws, next stays 1 and a later round runs only index
        // 0. At 0 it is no longer negative, so another call runs nothing.
        if (info.next < 0)
            info.next = clientInterceptors.size();
        while (info.next > 0) {
            // The decrement comes before the call, so an interceptor that throws already counts as
            // done and is not called again for this reply.
            ClientRequestInterceptor interceptor = clientInterceptors.get(--info.next);
            if (point == REPLY)
                interceptor.receive_reply(info);
            else if (point == EXCEPTION)
                interceptor.receive_exception(info);
            else
                interceptor.receive_other(info);
        }
    }

    /**
     * No duplicate check: the same interceptor added twice is called twice.
     */
    public void add_client_request_interceptor(ClientRequestInterceptor interceptor) {
        clientInterceptors.add(interceptor);
    }

    public String[] arguments() {
        return args;
    }

    public String orb_id() {
        return orbId;
    }

    public CodecFactory codec_factory() {
        // A new factory on every call, built over this manager's ORB.
        return new CodecFactoryImpl(orb);
    }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) {
        throw unsupported("initial references");
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) {
        throw unsupported("initial references");
    }

    public void add_server_request_interceptor(ServerRequestInterceptor interceptor) {
        throw unsupported("server request interceptors");
    }

    public void add_ior_interceptor(IORInterceptor interceptor) {
        throw unsupported("IOR interceptors");
    }

    public int allocate_slot_id() {
        throw unsupported("slots");
    }

    public void register_policy_factory(int type, PolicyFactory factory) {
        throw unsupported("policy factories");
    }

    /**
     * Returns instead of throwing, so callers can write throw unsupported(...) and still compile
     * in methods that return a value.
     */
    private static NO_IMPLEMENT unsupported(String what) {
        return new NO_IMPLEMENT("this client ORB has no " + what);
    }
}
