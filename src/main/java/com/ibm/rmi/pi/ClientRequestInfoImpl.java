/*
 * Gives client interceptors a view of one ClientRequestImpl and of the outcome recorded for it.
 * The outcome is set in order: setReply starts a new one and clears all earlier state, then
 * setException or setLocationForward adds to it. reply_status, forward_reference and the
 * received_exception methods derive their answers from that state. Request details such as the id,
 * operation, IOR and contexts sent are read live from the request, so they follow a reInvoke.
 * Calls with no meaning at a receive point, and data this ORB does not keep, raise BAD_INV_ORDER,
 * NO_RESOURCES, INV_POLICY or InvalidSlot.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.sun.corba.se.impl.orbutil.ORBUtility;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.LOCATION_FORWARD;
import org.omg.PortableInterceptor.SUCCESSFUL;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;
import org.omg.PortableInterceptor.USER_EXCEPTION;

/**
 * What client interceptors see of a request at its receive points: the request, and the reply,
 * exception or forward it ended with. Values this ORB does not have are answered as the
 * PortableInterceptor specification says.
 */
public class ClientRequestInfoImpl extends LocalObject implements ClientRequestInfo {
    private final ORB orb;
    private final ClientRequestImpl request;
    private ClientResponse reply;
    private Throwable exception;
    /**
     * Kept apart from forward, because a forward taken from the reply leaves forward null.
     */
    private boolean forwarded;
    private org.omg.CORBA.Object forward;
    /** How many interceptors are still to be called for this reply; -1 before the first. */
    int next = -1;

    public ClientRequestInfoImpl(ORB orb, ClientRequestImpl request) {
        this.orb = orb;
        this.request = request;
    }

    /** A new outcome: the reply, or null when none came. What was set before is cleared. */
    public void setReply(ClientResponse reply) {
        this.reply = reply;
        exception = null;
        forwarded = false;
        forward = null;
        next = -1;
    }

    public void setException(Throwable exception) {
        // Does not clear the forward flag, but reply_status checks for an exception first, so the
        // exception wins.
        this.exception = exception;
    }

    /** The object the call is forwarded to; null when it is the one the reply carries. */
    public void setLocationForward(org.omg.CORBA.Object forward) {
        // A forward replaces any exception set earlier for the same outcome.
        exception = null;
        forwarded = true;
        this.forward = forward;
    }

    public short reply_status() {
        // User exceptions are told apart by type; any other Throwable, including one that is not a
        // CORBA exception, counts as a system exception.
        if (exception instanceof UserException)
            return USER_EXCEPTION.value;
        if (exception != null)
            return SYSTEM_EXCEPTION.value;
        return forwarded ? LOCATION_FORWARD.value : SUCCESSFUL.value;
    }

    public org.omg.CORBA.Object forward_reference() {
        if (!forwarded)
            throw badInvOrder();
        // With no object given, the reference is built from the reply's forward IOR, so setReply
        // must have been passed a forward reply.
        return forward != null ? forward : orb.makeObject(reply.getForwardedIOR());
    }

    /** The exception as an any; a user exception, whose type is unknown here, is UNKNOWN 1. */
    public Any received_exception() {
        // Before any setException, this raises BAD_INV_ORDER instead of returning.
        Throwable e = receivedException();
        Any any = orb.create_any();
        ORBUtility.insertSystemException(e instanceof SystemException ? (SystemException) e
                : new UNKNOWN(OMGVMCID.value | 1, CompletionStatus.COMPLETED_YES), any);
        return any;
    }

    public String received_exception_id() {
        Throwable e = receivedException();
        // A user exception's id is peeked from the reply body without consuming it; any other
        // exception's id is derived from its Java class name.
        return e instanceof UserException ? reply.peekUserExceptionId()
                : ORBUtility.repositoryIdOf(e.getClass().getName());
    }

    private Throwable receivedException() {
        if (exception == null)
            throw badInvOrder();
        return exception;
    }

    public org.omg.IOP.ServiceContext get_reply_service_context(int id) {
        // Having no reply at all and a reply without the context both end in BAD_PARAM.
        return serviceContext(id, reply == null ? null : reply.getServiceContext(id));
    }

    public org.omg.IOP.ServiceContext get_request_service_context(int id) {
        // Only the contexts of the last send are searched: CODE_SETS while the connection was new,
        // none after that.
        for (org.omg.IOP.ServiceContext c : request.getServiceContexts())
            if (c.context_id == id)
                return c;
        return serviceContext(id, null);
    }

    private static org.omg.IOP.ServiceContext serviceContext(int id, ServiceContext c) {
        if (c == null)
            throw new BAD_PARAM("no service context " + id, OMGVMCID.value | 26,
                    CompletionStatus.COMPLETED_NO);
        // The data is wrapped in a new standard IOP ServiceContext rather than returned as this
        // package's type.
        return new org.omg.IOP.ServiceContext(id, c.getContextData());
    }

    public int request_id() {
        return request.getRequestId();
    }

    public String operation() {
        return request.getOperation();
    }

    public boolean response_expected() {
        return !request.isOneWay();
    }

    /** SYNC_NONE for a one-way request, SYNC_WITH_TARGET for one that awaits its reply. */
    public short sync_scope() {
        // The same 0 and 3 that invoke writes as response flags.
        return (short) (request.isOneWay() ? 0 : 3);
    }

    public org.omg.CORBA.Object target() {
        return request.getTarget();
    }

    public org.omg.CORBA.Object effective_target() {
        // Built from the request's current IOR, so after reInvoke it differs from target(), which
        // stays the object first called.
        return orb.makeObject(request.getIOR());
    }

    public TaggedProfile effective_profile() {
        return request.getIOR().getProfile();
    }

    public TaggedComponent get_effective_component(int id) {
        // Takes the first match; when there is none, get_effective_components has already raised
        // BAD_PARAM.
        return get_effective_components(id)[0];
    }

    public TaggedComponent[] get_effective_components(int id) {
        List<TaggedComponent> found = new ArrayList<>();
        // Searches the components of the IOR the request uses now, in their order; several may
        // share a tag, and all are returned.
        for (TaggedComponent c : request.getIOR().getComponents())
            if (c.tag == id)
                found.add(c);
        if (found.isEmpty())
            throw new BAD_PARAM("no component " + id, OMGVMCID.value | 28,
                    CompletionStatus.COMPLETED_NO);
        return found.toArray(new TaggedComponent[0]);
    }

    public Policy get_request_policy(int type) {
        throw new INV_POLICY("no policies", OMGVMCID.value | 1, CompletionStatus.COMPLETED_NO);
    }

    /** Only the send points may add contexts, and this ORB calls interceptors at receive points. */
    public void add_request_service_context(org.omg.IOP.ServiceContext context, boolean replace) {
        throw badInvOrder();
    }

    public Any get_slot(int id) throws InvalidSlot {
        throw new InvalidSlot("no slot " + id);
    }

    public Parameter[] arguments() {
        throw notAvailable();
    }

    public TypeCode[] exceptions() {
        throw notAvailable();
    }

    public String[] contexts() {
        throw notAvailable();
    }

    public String[] operation_context() {
        throw notAvailable();
    }

    public Any result() {
        throw notAvailable();
    }

    /**
     * Shared by the accessors for data this ORB does not record, such as the arguments and the
     * result.
     */
    private static NO_RESOURCES notAvailable() {
        return new NO_RESOURCES(OMGVMCID.value | 1, CompletionStatus.COMPLETED_NO);
    }

    private static BAD_INV_ORDER badInvOrder() {
        return new BAD_INV_ORDER(OMGVMCID.value | 14, CompletionStatus.COMPLETED_NO);
    }
}
