package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IIOPInputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ClientResponseReader;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.PartnerVersionUtil;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.UnknownException;
import org.omg.IOP.SendingContextRunTime;
import org.omg.IOP.UnknownExceptionInfo;
import org.omg.PortableInterceptor.ForwardRequest;

public class ClientDelegate extends ClientSubcontract implements
        com.ibm.CORBA.iiop.ClientSubcontract {
    private static final String CLASS = ClientDelegate.class.getName();
    protected ORB orb;
    protected IOR ior;
    protected IOR locatedIOR;

    /**
     * Takes the values 0, 1 and 2, as described in invoke(Object, OutputStream).
     */
    private int suidRetry;

    /**
     * Steps of the state machine in _createRequest_WLM.
     */
    private static final int REQUEST = 0;
    private static final int HANDLE_EXCEPTION = 1;
    private static final int END = 2;

    /**
     * Root cause of the last failed request creation
     */
    private Throwable initial_Cause = null;

    public IOR marshal() {
        return ior;
    }

    /**
     * Resets the located IOR and the direct flag, so the next request locates from the new ior.
     */
    public void unmarshal(IOR ior) {
        this.ior = ior;
        this.locatedIOR = ior;
        this.isDirect = false;

        if (Trc.enabled())
            Trc.warn("ior and locatedIOR=",
                        null == ior ? null : ior.stringify(), ior, CLASS,
                        "unmarshal:284");
    }

    public IOR getInitialIOR() {
        return ior;
    }

    /**
     * A target held in piCurrent by the WLM plugin takes precedence. Otherwise the last located or
     * forwarded IOR is used.
     */
    public final IOR locatedIOR() {
        IOR currentIOR = null;
        if (null != WLMClient) {
            currentIOR = piCurrent.getIOR(this);
            if (Trc.enabled())
                Trc.warn("<piCurrent.getIOR", currentIOR, CLASS, "locatedIOR:311");
        }
        if (currentIOR == null) {
            currentIOR = locatedIOR;
        }
        return currentIOR;
    }

    /**
     * Sets the ORB. The delegate needs the orb to find the WLMClient, which
     * returns an interface to the WorkLoadManager (WLM).
     * 
     * @param orb
     *            ORB to which this delegate is attached.
     */
    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
        if (Trc.enabled(Trc.FINE)) {
            Trc.begin(Trc.FINEST, CLASS, "setOrb (ORB):336");
        }
        // The WLM plugin is set up only when an ior is already present, so unmarshal must come
        // before setOrb for workload management. A plugin whose initialize returns false is
        // dropped, and piCurrent is set only when it succeeds.
        if (ior != null) {
            if (WLMClient == null) {
                WLMClient = orb.getWLMPlugin();
                if (WLMClient != null) {
                    if (Trc.enabled())
                        Trc.warn(">WLMClient.initialize", CLASS,
                                    "setOrb (ORB):350");
                    if (WLMClient.initialize(this, ior)) {
                        piCurrent = orb.getInterceptorManager().getPICurrent();
                    } else {
                        WLMClient = null;
                    }
                    if (Trc.enabled())
                        Trc.warn("<WLMClient.initialize", piCurrent, CLASS,
                                    "setOrb (ORB):360");
                }
            } else {
                if (Trc.enabled())
                    Trc.warn("WLMClient already initialized", CLASS,
                                "setOrb (ORB):370");
            }

            //
            // In direct connection pass within the environment nothing could
            // change.
            // so we do not make any location requests.
            //
            if (!isDirect) {
                needLocateRequest = orb.getLocateRequest();
            }
        }
        pmiServer = orb.getPMIServer();
        setRetries();
        if (Trc.enabled(Trc.FINE)) {
            Trc
                    .complete(Trc.FINEST, CLASS, "setOrb (ORB):385");
        }
    }

    //
    // set request retry information
    //
    private final void setRetries() {
        requestRetriesCount = orb.getRequestRetriesCount();
        requestRetriesDelay = orb.getRequestRetriesDelay();
    }

    //
    // Invoke the request.
    //
    public ClientResponse invoke(ClientRequest request)
            throws RemarshalException {
        Throwable exception = null;
        ClientResponse response = null;
        ClientRequestImpl req = (ClientRequestImpl) request;

        IOR nextIOR = null; // All the retriable failures except for
                            // RemarshalException
                            // expect nextIOR to be non-null.
        boolean needsAddressing = false; // LAZY_ADDRESSING
        if (Trc.enabled(Trc.FINE)) {
            Trc.begin(Trc.FINE, CLASS, "invoke:419");
        }

        // Each pass sends the request once. A pass that leaves nextIOR set sends it again, either
        // in place or through RemarshalException. A pass that leaves nextIOR null returns the
        // reply.
        for (;;) {
            nextIOR = null;
            exception = null;
            response = null;

            try {
                try {
                    // A deferred exception is thrown inside the try so that, like a send failure,
                    // it reaches the interceptors as the pending exception.
                    req.throwCachedException(); // Throw any runtime exception that
                                                // may
                                                // have been delayed until now.

                    response = request.invoke();
                } catch (Throwable e) {
                    exception = e;
                    Trc.ffdc(e, CLASS, "invoke:433");
                    // ThreadDeath is rethrown directly and never handed to the interceptors.
                    if (e instanceof ThreadDeath)
                        throw (ThreadDeath) e;
                }

                // Interceptors run before the one-way check, so one-way calls are intercepted too.
                // Any pending exception, or one an interceptor raised, is rethrown from here. A
                // ForwardRequest lands in the catch below.
                intercept(request, response, exception);

                //
                // determine here the whether we should retry this request or
                // not depending on whether location forward or a system
                // exception has occurred.
                //
                if (request.isOneWay()) {
                    // One-way calls never retry and return no reply.
                    if (WLMClient != null) {
                        IOR targetIOR = piCurrent.getIOR(this);
                        if (Trc.enabled())
                            Trc.warn(">WLMClient.postInvoke", targetIOR, CLASS,
                                        "invoke:445");
                        WLMClient.postInvoke(this, targetIOR);
                    }

                    if (Trc.enabled(Trc.FINE))
                        Trc.complete(Trc.FINE,
                                    "one-way", CLASS, "invoke:450");
                    return null;
                }

                // Service contexts are consumed before the reply status is examined, so partner
                // version data is recorded even for exception and forward replies.
                consumeServiceContexts(response);

                //
                // If using the old channel framework, set the postInitialRequest
                // flag into the connection object if all the conditions below
                // are satisfied
                // (1) The connection is not null.
                // (2) The connection has not already been setPostInitialRequest'ed.
                // (3) We are not handling a non-system exception, such as a
                // location
                // forward.
                // (4) The exception is a system exception, and it is of type
                // COMPLETED_YES.
                // (5) The target object is not a BootstrapIOR.
                //
                if (!orb.useChannelFramework()) {
                    // This bookkeeping never changes the outcome of the call; any failure in it is
                    // only traced.
                    try {
                        Connection connection = ((IIOPInputStream) response)
                                .getConnection();
                        
                        if (connection != null
                                && !connection.isPostInitialRequestContexts()
                                && !response.isLocationForward()
                                && !(((ClientResponseReader) response)
                                        .isNeedsAddressingMode())// LAZY_ADDRESSING_LOCATE
                                && (!response.isSystemException() || response
                                        .getSystemException().completed == CompletionStatus.COMPLETED_YES)
                                && !ior.isBootstrap()) {
                            connection.setPostInitialRequestContexts();
                        }
                    } catch (Throwable e) {
                        Trc.ffdc(e, CLASS, "invoke:478");
                        if (e instanceof ThreadDeath)
                            throw (ThreadDeath) e;
                    }
                }

                //
                // Now inspect result of exception
                //
                if (response.isLocationForward()) { // reply status is
                                                    // LOCATION_FORWARD
                    nextIOR = response.getForwardedIOR();
                    // A forward target is remembered for later calls. With a WLM plugin it goes
                    // into piCurrent, otherwise it replaces locatedIOR.
                    if (Trc.enabled())
                        Trc.warn("isLocationForward to",
                                    null == nextIOR ? null : nextIOR
                                            .stringify(), nextIOR, CLASS,
                                    "invoke:489");
                    if (WLMClient != null) {
                        if (Trc.enabled())
                            Trc.warn(">piCurrent.setIOR", CLASS, "invoke:493");
                        piCurrent.setIOR(this, nextIOR);
                    } else {
                        locatedIOR = nextIOR;
                    }
                } else if (((ClientResponseReader) response)
                        .isNeedsAddressingMode()) { // reply status is
                                                    // NEEDS_ADDRESSING_MODE
                                                    // LAZY_ADDRESSING
                    // set the connection's addressing disposition from the
                    // reply
                    ((IIOPInputStream) response).getConnection()
                            .setAddressingDisposition(
                                    ((ClientResponseReader) response)
                                            .getAddressingDisposition());
                    // Forces the retry down the remarshal path, since the request must be rebuilt
                    // with the new addressing disposition.
                    needsAddressing = true;
                    nextIOR = locatedIOR(); // Get the current IOR

                    if (Trc.enabled())
                        Trc.warn("isNeedsAddressingMode", nextIOR, CLASS,
                                    "invoke:507");
                } else if (response.isSystemException()) { // System exception
                    SystemException sex = response.getSystemException();
                    if (Trc.enabled())
                        Trc.warn("isSystemException", sex.toString(), CLASS,
                                    "invoke:511");
                    // Without a WLM plugin, a system exception is retried against the original
                    // ior. That happens only while the retry count allows and the exception is
                    // retryable. Otherwise nextIOR stays null and the reply is returned as is.
                    if (WLMClient == null) {
                        if (request.getRetryCount() < requestRetriesCount
                                && exceptionIsRetryable(sex)) {
                            request.incRetryCount();

                            nextIOR = ior; // retry original IOR

                            // Re-enables locating before the retry, because a retried request may
                            // need a fresh location.
                            if (null != this.ior && !isDirect) { // Location
                                                                    // requests are
                                                                    // only done
                                                                    // with
                                // indirect references.
                                needLocateRequest = orb.getLocateRequest();
                            }
                            if (requestRetriesDelay > 0) {
                                if (Trc.enabled())
                                    Trc.warn("Sleeping: Delay("
                                                + requestRetriesDelay + ")", CLASS,
                                                "invoke:558");
                                _CDSleep(requestRetriesDelay);
                            }
                        }
                    } else {
                        IOR targetIOR = piCurrent.getIOR(this);
                        if (Trc.enabled())
                            Trc
                                    .warn(">WLMClient.handleRemoteException",
                                                targetIOR, CLASS,
                                                "invoke:517");
                        try {
                            nextIOR = WLMClient.handleRemoteException(this,
                                    targetIOR, sex);
                        } catch (Exception retryException) {
                            if (Trc.enabled(Trc.FINE)) {
                                Trc.ffdc(retryException, CLASS,
                                            "invoke:525");
                                Trc.complete(Trc.FINE, CLASS,
                                            "invoke:526");
                            }
                            // If the plugin fails, the reply with its system exception is returned
                            // unchanged. invoke(Object, OutputStream) then throws that exception.
                            return response;
                        }

                        if (Trc.enabled())
                            Trc.warn("<WLMClient.handleRemoteException", (null == nextIOR) ? null : nextIOR
                                        .stringify(), nextIOR, CLASS,
                                        "invoke:532");

                        // No new target from the plugin means the reply and its system exception
                        // are returned to the caller.
                        if (null == nextIOR) {
                            if (Trc.enabled(Trc.FINE))
                                Trc.complete(Trc.FINE, CLASS,
                                            "invoke:536");
                            return response;
                        } else {
                            if (Trc.enabled())
                                Trc.warn(">piCurrent.setIOR", nextIOR, CLASS,
                                            "invoke:540");
                            piCurrent.setIOR(this, nextIOR);
                        }
                    }
                }
            } catch (ForwardRequest e) { // ForwardRequest
                if (Trc.enabled())
                    Trc.warn(e.toString(), CLASS, "invoke:569");
                // LAZY ADDRESSING - we do not set locatedIOR from this type of
                // ForwardRequest, it is temporary
                nextIOR = orb.objectToIOR(e.forward);
                if (Trc.enabled())
                    Trc.warn("ForwardRequest to", nextIOR == null ? null
                                : nextIOR.stringify(), nextIOR, CLASS,
                                "invoke:576");
            } catch (SystemException sex) {
                if (Trc.enabled())
                    Trc.warn(sex, CLASS, "invoke:580");
                // This COMM_FAILURE minor code is retried against the original ior while the retry
                // count allows, without consulting a WLM plugin. Without a plugin, any other
                // system exception propagates.
                if (request.getRetryCount() < requestRetriesCount
                        && sex instanceof COMM_FAILURE
                        && ((COMM_FAILURE) sex).minor == 0x4942F310) {
                    request.incRetryCount();
                    nextIOR = ior;
                } else {
                    if (WLMClient == null) {
                        throw sex;
                    }

                    IOR targetIOR = piCurrent.getIOR(this);
                    if (Trc.enabled())
                        Trc
                                .warn(">WLMClient.handleRemoteException",
                                            targetIOR, CLASS, "invoke:592");
                    nextIOR = WLMClient.handleRemoteException(this, targetIOR, sex);
                    if (Trc.enabled())
                        Trc.warn("<WLMClient.handleRemoteException",
                                    (null == nextIOR) ? null : nextIOR
                                            .stringify(), nextIOR, CLASS,
                                    "invoke:598");
                    // The plugin has no alternative target, so the original exception propagates.
                    if (null == nextIOR) {
                        throw sex;
                    } else {
                        piCurrent.setIOR(this, nextIOR);
                    }
                }
            }

            //
            // Okay so now lets go around the loop again if necessary
            // otherwise return the normal response.
            //
            if (nextIOR == null) { // we are finished because
                                       // return loop as nextIOR is null
                if (WLMClient != null) {
                    // postInvoke is called once per completed call, with the target that finally
                    // answered.
                    IOR targetIOR = piCurrent.getIOR(this);
                    if (Trc.enabled())
                        Trc.warn(">WLMClient.postInvoke", targetIOR, CLASS,
                                    "invoke:650");
                    WLMClient.postInvoke(this, targetIOR);
                }
                if (Trc.enabled(Trc.FINE))
                    Trc.complete(Trc.FINE, CLASS, "invoke:655");
                return response;
            } else {

                //
                // if LAZY ADDRESSING_LOCATE, must throw RemarshalException
                // to upper layer, and let upper layer call _createRequest(...)
                // then marshal(...) or marshalTables(...), if marshal is already on
                // the end, must roll back by the upper layer
                //
                if (needLocateRequest || needsAddressing
                        || !(req.isMarshalComplete())
                        || (req.isFragmentable() && req.isFirstFragSent())) {
                    // The reply cannot simply be resent when a locate is pending, the addressing
                    // disposition changed, marshalling is not finished, or the first fragment is
                    // already on the wire. In those cases the retry IOR is stored on the request
                    // and the request is parked under the current thread. The RemarshalException
                    // then makes the stub call createRequest again, and that picks up the parked
                    // request's IOR and retry count.
                    request.setRetryIOR(nextIOR);
                    threadCache.put(Thread.currentThread(), request);
                    throw new RemarshalException();
                } else {
                    request.reInvoke(nextIOR);
                }
            }
        }

    }

    /**
     * Marshal the request arguments and invoke a method using the GIOP protocol
     * on the server. If invoke() returns normally then the invocation was
     * successful. If it throws any exception then the invocation did not
     * complete and the operation may be retried. This method calls
     * invoke(ClientRequest), which determines the destination IOR and retries
     * if necessary.
     * 
     * @return InputStream containing the results of the invocation.
     * @param self
     *            The local proxy for the remote object.
     * @param stream
     *            The marshaled up parameters for this method.
     * @exception ApplicationException
     *                Thrown if an ApplicationException is returned, see
     *                org.omg.CORBA.portable.ApplicationException.
     * @exception RemarshalException
     *                Thrown if a RemarshalException is returned, see
     *                org.omg.CORBA.portable.RemarshalException.
     * @exception SystemException -
     *                unexpected error occured
     */
    public InputStream invoke(org.omg.CORBA.Object self, OutputStream os)
            throws ApplicationException, RemarshalException {

        if (Trc.enabled(Trc.FINE)) {
            Trc.begin2(Trc.FINE, null == self ? null
                        : self.getClass(), null == os ? null : os
                        .getClass(), CLASS, "invoke:690");
        }

        ClientRequest request = (ClientRequest) os;
        ClientResponse response = invoke(request);

        //
        // If there is a PMI Server, set the marshal and dispatch timing
        // info.
        //
        if (pmiServer != null) {
            // Marshal time runs from createRequest to here. A start at 1000 ms and a dispatch at
            // 1045 ms report 45. The start time is set only when pmiServer exists.
            long dispatchTime = System.currentTimeMillis();
            long marshalTime = dispatchTime - request.getMarshalStartTime();
            pmiServer.postRequestMarshalling(marshalTime);
        }

        // LAZY ADDRESSING
        // Neither RemarshalException nor ForwardRequest can exist here
        if (request.isOneWay()) {
            if (Trc.enabled(Trc.FINE)) {
                Trc
                        .complete(Trc.FINE,
                                    "one-way", CLASS, "invoke:706");
            }
            ((ClientRequestImpl) os).releaseBuffer();
            return null;
        }

        if (response.isSystemException()) { // System exception
                                            // occurred??
            SystemException sex = response.getSystemException();
            Trc.ffdc(sex, CLASS, "invoke:716");

            // The UnknownExceptionInfo service context of a system exception reply holds a
            // marshalled Throwable. It is read and rethrown as UnknownException. The system
            // exception's message, if not empty, becomes the Throwable's detail message.
            ServiceContext exceptionInfo = response.getServiceContext(UnknownExceptionInfo.value);
            if (exceptionInfo != null) {
                byte[] data = exceptionInfo.getContextData();
                Connection conn = null;
                try {
                    conn = ((IIOPInputStream) response)
                            .getConnection();
                } catch (Throwable t) {
                    Trc.ffdc(t, CLASS, "invoke:729");
                    if (t instanceof ThreadDeath)
                        throw (ThreadDeath) t;
                }
                CDRInputStream in = com.ibm.CORBA.iiop.ORB
                        .createCDRInputStream(
                                (com.ibm.CORBA.iiop.ORB) orb, data,
                                data.length, conn);
                ((EncoderInputStream) in).setGIOPVersion(response
                        .getGIOPMajor(), response.getGIOPMinor(), true);
                ((EncoderInputStream) in).setMode((byte) 1);
                // The context data begins with its own byte-order flag, which must be consumed
                // before any value is read.
                in.consumeEndian();
                Throwable th = null;
                try {
                    // Read the wrapped exception
                    th = (Throwable) in.read_value();
                    if (th != null) {
                        Trc.ffdc(th, CLASS, "invoke:752");
                    }
                    // Now set the stringified exception as the detail
                    // message
                    String detailMessage = sex.getMessage();
                    if (detailMessage != null && detailMessage.length() > 0) {
                        setDetailMessage(th, detailMessage);
                    }
                } catch (ThreadDeath t) {
                    Trc.ffdc(t, CLASS, "invoke:765");
                    throw t;
                } catch (Throwable t) {
                    // If the wrapped Throwable cannot be read, the plain system exception is
                    // thrown instead.
                    Trc.ffdc(t, CLASS, "invoke:769");
                    throw sex;
                }
                // And all this just to throw UnknownException (phew!)
                throw new UnknownException(th);
            }

            else if ((sex instanceof MARSHAL) && (sex.minor == 0)
                    && (suidRetry < 2)) {
                // suidRetry is 0 before any attempt, 1 after one remarshal, and 2 once no more are
                // made. The remarshal happens only once, and only when the partner's version calls
                // for old repository IDs. A failure getting the connection also ends further
                // attempts.
                PartnerVersion pv = null;
                try {
                    pv = ((IIOPInputStream) response)
                            .getConnection();
                } catch (Exception ex) {
                    Trc.ffdc(ex, CLASS, "invoke:790");
                    suidRetry = 2;
                }
                if (pv != null) {
                    if (suidRetry == 0
                            && PartnerVersionUtil.useOldRepID(
                                        pv.getPartnerMajor(), pv
                                                    .getPartnerMinor())) {
                        suidRetry = 1;
                        throw new RemarshalException();
                    }
                    suidRetry = 2;
                }
            }
            throw sex;
        } else if (response.isUserException()) { // User exception
                                                   // occurred
            throw new ApplicationException(response.peekUserExceptionId(),
                    (InputStream) response); // throw exception ID and stream to
                                                // hydrate from
        } else if (response.isLocationForward()) { // If the reply is
                                                        // a
                                                        // location
            // forward reply
            throw new RemarshalException(); // must remarshal the request
        }

        if (Trc.enabled(Trc.FINE))
            Trc.complete(Trc.FINE, CLASS, "invoke:816");

        ((ClientRequestImpl) os).releaseBuffer();

        //
        // Return the InputStream
        //
        return (InputStream) response;
    }

    /**
     * Writes Throwable's private detailMessage field by reflection inside a privileged block. Any
     * failure, including a null Throwable, is traced and ignored, so the message stays as it was.
     */
    private void setDetailMessage(final Throwable th, final String newMessage) {
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                try {
                    Field f = Throwable.class
                            .getDeclaredField("detailMessage");
                    // The field's previous accessibility is restored after the write.
                    boolean fa = f.isAccessible();
                    f.setAccessible(true);
                    f.set(th, newMessage);
                    f.setAccessible(fa);
                } catch (Exception ex) {
                    Trc.ffdc(ex, CLASS, "setDetailMessage:839");
                }
                return null;
            }
        });
    }

    /**
     * Reports the outcome to client interceptors. pendingException is the failure from sending, or
     * the last exception an interceptor raised. A reply's own exception is only reported, never
     * rethrown here.
     */
    private void intercept(ClientRequest request, ClientResponse response,
            Throwable pendingException) throws ForwardRequest {
        InterceptorManager iManager = orb.getInterceptorManager();
        if (iManager.haveClientInterceptors()) {
            ClientRequestInfoImpl info = ((ClientRequestImpl) request)
                    .getClientRequestInfo();
            info.setReply(response);

            // exception reported to the interceptors; a reply's own
            // exception is not rethrown here
            Throwable currentException = pendingException;
            // If an interceptor throws, the loop runs again with that exception as the current
            // one. ForwardRequest is then reported through receive_other, anything else through
            // receive_exception.
            for (;;) {
                if (currentException == null && response != null)
                    if (response.isSystemException())
                        currentException = response.getSystemException();
                    else if (response.isUserException())
                        currentException = response.getUserException();

                try {
                    if (currentException == null) {
                        if (response != null && response.isLocationForward()) {
                            info.setLocationForward(null);
                            iManager.iterateReceiveOther(info);
                        } else if (request.isOneWay()) {
                            iManager.iterateReceiveOther(info);
                        } else {
                            iManager.iterateReceiveReply(info);
                        }
                    } else if (currentException instanceof ForwardRequest) {
                        info.setLocationForward(((ForwardRequest) currentException).forward);
                        iManager.iterateReceiveOther(info);
                    } else { // SystemException or UserException
                        info.setException(currentException);
                        iManager.iterateReceiveException(info);
                    }
                    break;
                } catch (Throwable ex) {
                    // Only SystemExceptions can be thrown from interceptors.
                    if (currentException != null
                            && ex instanceof SystemException) {
                        // An interceptor's SystemException takes the completion status of the
                        // exception it replaces. After a user exception it is COMPLETED_YES, since
                        // the server ran the operation.
                        if (currentException instanceof SystemException) {
                            ((SystemException) ex).completed = ((SystemException) currentException).completed;
                        } else if (currentException instanceof UserException) {
                            ((SystemException) ex).completed = CompletionStatus.COMPLETED_YES;
                        }
                    }
                    currentException = ex;
                    pendingException = ex;
                }
            }
        }

        // Unchecked exceptions and ForwardRequest are rethrown as they are. Any other checked
        // exception becomes UNKNOWN with COMPLETED_MAYBE.
        if (pendingException != null) {
            if (pendingException instanceof RuntimeException) {
                throw (RuntimeException) pendingException;
            }
            // The point of this block is to just avoid throwing a checked
            // exception (other than ForwardRequest) at this very late stage
            else if (pendingException instanceof ForwardRequest) {
                throw (ForwardRequest) pendingException;
            } else {
                Trc.ffdc(pendingException, CLASS, "intercept:927");
                throw new UNKNOWN("Unexpected exception found while rethrowing pending exception after processing client-side response interceptor: "
                        + pendingException.getMessage(), 0x4942FEA3,
                            CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }

    public final void consumeServiceContexts(ClientResponse response) {
        ServiceContext[] serviceContextList = response.getServiceContextList();
        Connection connection = ((IIOPInputStream) response)
                .getConnection();
        // With the channel framework and a live connection, these contexts are handled elsewhere,
        // so nothing is done here.
        if (connection != null && orb.useChannelFramework()) {
            return; // These elements are set in the channel.
        } 

        // Traverse the service context list (if any) and take appropriate
        // actions
        for (int i = 0; i < serviceContextList.length; i++) {
            switch (serviceContextList[i].getId()) {
            case SendingContextRunTime.value:
                byte[] contextData = serviceContextList[i].getContextData();
                // save the CodeBase IOR
                if (connection != null) {
                    connection.setCodeBaseRefByteArray(contextData);
                }
                break;
            // Context layout is the byte-order flag, then a ushort code set id, then a ulong that
            // packs the partner's major and minor version.
            case 0x49424D12:
                contextData = serviceContextList[i].getContextData();
                // Create a stream to read the new max stream form
                CDRInputStream stream = orb.newInputStream(contextData,
                        contextData.length);
                stream.consumeEndian();
                short codeSetId = stream.read_ushort();
                int majorminor = stream.read_ulong();
                short major = PartnerVersionUtil.unpackMajor(majorminor);
                short minor = PartnerVersionUtil.unpackMinor(majorminor);

                //
                // Switch to the correct max stream version.
                // If not runtime no-op to set
                //
                if (response instanceof com.ibm.rmi.iiop.IIOPInputStream)
                    ((com.ibm.rmi.iiop.IIOPInputStream) response)
                            .switchIfSchemaEnabled(codeSetId);

                //
                // Set the partner version in the connection object
                // so that the response object can encode in the correct
                // format.
                //
                if (connection != null) {
                    // A packed version of 0 is recorded as the ORB11 version with minor 0.
                    if (majorminor == 0) {
                        // Partner is a true ORB11 max stream
                        connection.setPartnerVersion(PartnerVersionUtil.getORB11(), (short) 0, codeSetId);
                    } else {
                        // Partner is not an ORB11 but they still sent the custom
                        // context.
                        connection.setPartnerVersion(major, minor, codeSetId);
                    }
                }
                break;
            }

        }
    }

    public ClientRequest createRequest(org.omg.CORBA.Object self,
            String operation, boolean responseExpected) {
        return createRequest(self, operation, responseExpected, null);
    }

    /**
     * Returns null instead of throwing, so the public createRequest can fall back to the original
     * IOR.
     */
    private ClientRequest createRequest(org.omg.CORBA.Object self, IOR targetIOR,
            String operation, boolean responseExpected, Request dii, boolean isRetry) {

        ClientRequest creq = null;
        try {
            if (WLMClient != null) {
                creq = _createRequest_WLM(self, targetIOR, operation, responseExpected, dii, isRetry);
            } else {
                creq = _createRequest(self, targetIOR, operation, responseExpected, dii);
            }
        } catch (Exception e) {
            if (Trc.enabled()) {
                Trc.warn(e.toString(), " for ", targetIOR, CLASS,
                            "createRequest:1056");
            }
            // A TRANSIENT is unwrapped to its cause so the TRANSIENT thrown by the caller chains
            // the underlying failure. A TRANSIENT with no cause leaves initial_Cause as it was.
            if (e instanceof TRANSIENT) {
                Throwable transienceCause = e.getCause(); 
                if (transienceCause != null) { 
                    initial_Cause = transienceCause; 
                }
            } else {
                initial_Cause = e;
            }
        }
        return creq;
    }

    public ClientRequest createRequest(org.omg.CORBA.Object self,
            String operation, boolean responseExpected, Request dii) {
        if (Trc.enabled(Trc.FINE))
            Trc.begin2(Trc.FINE, null == self ? null : self.getClass(),
                        operation, CLASS, "createRequest:1105");
        ClientRequest creq = null;
        IOR targetIOR = locatedIOR;
        boolean isRetry = false;
        int saveRetry = 0;

        // LAZY ADDRESSING
        ClientRequest remarshalRequest = (ClientRequest) threadCache
                .remove(Thread.currentThread());
        // The parked request was removed from threadCache, not just read, so a later unrelated
        // call on this thread starts fresh. Its retry IOR becomes the first target, and its count
        // carries over.
        if (remarshalRequest != null) {
            saveRetry = remarshalRequest.getRetryCount();
            targetIOR = remarshalRequest.getRetryIOR();
            isRetry = true;
        }

        //
        // First packet to invoke on locatedIOR which may be
        // initial IOR or retry IOR
        creq = createRequest(self, targetIOR, operation, responseExpected, dii, isRetry);
        //
        // If the packet on preferred iiopAddress fails, then lets try and send
        // it to the actual ref iiopAddress.
        //
        if (creq == null) {
            if (Trc.enabled(Trc.FINE))
                Trc
                            .info(Trc.FINE, "retry with ior ", ior, CLASS,
                                        "createRequest:1131");
            creq = createRequest(self, ior, operation, responseExpected, dii,
                        isRetry);
        }
        // Both the current target and the original ior failed. The recorded root cause, if any, is
        // chained onto the TRANSIENT.
        if (creq == null) {
            TRANSIENT t = new TRANSIENT("initial and forwarded IOR inaccessible", 0x4942FE07,
                        CompletionStatus.COMPLETED_NO);
            if (initial_Cause != null) {
                t.initCause(initial_Cause);
            }
            throw t;
        }

        // Restoring the count keeps requestRetriesCount as the bound across RemarshalException
        // rounds, instead of resetting it on each new request.
        creq.setRetryCount(saveRetry);
        
    
        //
        // If there is a PMI Server, set the marshal start time.
        //
        if (pmiServer != null) {
            creq.setMarshalStartTime(System.currentTimeMillis());
        }
        if (Trc.enabled(Trc.FINE))
            Trc.complete(Trc.FINE, CLASS,
                        "createRequest:1157");
        return creq;
    }

    public final void releaseReply(ClientResponse reply, String operation,
            Exception e) throws WrongTransaction, SystemException {
        // no-op
    }

    public void releaseReply(org.omg.CORBA.Object self, InputStream input) {
        // no-op
    }

    public final boolean is_equivalent(org.omg.CORBA.Object self,
            org.omg.CORBA.Object target) {
        if (Trc.enabled(Trc.FINE)) {
            Trc.begin2(Trc.FINEST, null == self ? null
                        : self.getClass(), null == target ? null : target
                        .getClass(), CLASS, "is_equivalent:1210");
        }
        if (target == null) {
            if (Trc.enabled(Trc.FINE))
                Trc
                            .complete(Trc.FINEST, "false",
                                        CLASS, "is_equivalent:1214");
            return false;
        }

        ObjectImpl targetObj;

        // A DynamicStub is compared through the stub it wraps.
        if (target instanceof DynamicStub) {
            targetObj = ((DynamicStub) target).getStub();
        } else {
            targetObj = (ObjectImpl) target;
        }

        ClientSubcontract targetDelegate = ((ClientSubcontract) targetObj
                ._get_delegate());

        if (targetDelegate == this) {
            if (Trc.enabled(Trc.FINE))
                Trc
                            .complete(Trc.FINEST, "true",
                                        CLASS, "is_equivalent:1227");
            return true;
        }

        if (!(targetDelegate instanceof ClientDelegate)) {
            // we can't find the IOR?!?
            if (Trc.enabled(Trc.FINE))
                Trc
                            .complete(Trc.FINEST, "false",
                                        CLASS, "is_equivalent:1232");
            return false;
        }

        // Potential optimization - use a hashcode check first
        // then only perform the full IOR check if there's a potential
        // match
        boolean isEquiv = ior.isEquivalent(targetDelegate.marshal());
        if (Trc.enabled(Trc.FINE))
            Trc.complete(Trc.FINEST, String.valueOf(isEquiv),
                        CLASS, "is_equivalent:1238");
        return isEquiv;
    }

    /**
     * The hash is taken from the stringified original ior and reduced to 0..max. For example, max
     * 9 gives 0 to 9, and a negative max gives 0.
     */
    public final int hash(org.omg.CORBA.Object self, int max) {
        int hashValue = ior.stringify().hashCode();
        if (max < 0)
            max = 0;

        if (hashValue < 0)
            hashValue = -hashValue;

        return hashValue % (max + 1);
    }

    public final org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        return self;
    }

    public final void release(org.omg.CORBA.Object self) {
    }

    public final Request create_request(org.omg.CORBA.Object target,
            Context ctx, String operation, NVList arg_list, NamedValue result) {
        // returns a RequestImpl
        return new RequestImpl(orb, target, ctx, operation, arg_list, result,
                null, null);
    }

    public Request request(org.omg.CORBA.Object target, String operation) {
        if (Trc.enabled(Trc.FINE))
            Trc.begin2(Trc.FINE, null == target ? null : target
                        .getClass(), operation, CLASS, "request:1327");
        if (Trc.enabled(Trc.FINE))
            Trc
                        .complete(Trc.FINE, CLASS, "request:1330");

// We may need to set the codebase here?
        return new RequestImpl(orb, target, null, operation, null, null,
                null, null);
    }

    public final org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
        return orb;
    }

    public final Request create_request(org.omg.CORBA.Object target,
            Context ctx, String operation, NVList arg_list, NamedValue result,
            ExceptionList exceptions, ContextList contexts) {
        return new RequestImpl(orb, target, ctx, operation, arg_list, result,
                exceptions, contexts);
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        if (Trc.enabled(Trc.FINE)) {
            Trc.begin1(Trc.FINEST, null == self ? null
                        : self.getClass(), CLASS, "get_interface_def:1386");
        }
        ClientRequest creq = createRequest(self, "_interface", false);
        ClientResponse response = null;
        try {
            response = invoke(creq);
            if (response.isSystemException()) {
                throw response.getSystemException();
            }
            if (Trc.enabled(Trc.FINE)) {
                Trc.complete(Trc.FINEST, CLASS,
                            "get_interface_def:1399");
            }
            return response.read_Object();
        } catch (RemarshalException rme) {
            if (Trc.enabled(Trc.FINE)) {
                Trc.ffdc(rme, CLASS, "get_interface_def:1405");
            }
            return get_interface_def(self);
        }
    }

    /**
     * Determine if the the given string is a valid Repository Id for this
     * object.
     * 
     * @param self
     *            The local proxy for the remote object.
     * @return True if the string_ID is valid for this object.
     */
    protected final boolean is_a_byRepid(org.omg.CORBA.Object self,
            String string_ID) {
        String[] supportedIds = ((ObjectImpl) self)._ids();
        String tmpId = ior.getTypeId();
        if (string_ID.equals(tmpId))
            return true;
        for (int i = 0; i < supportedIds.length; i++) {
            if (string_ID.equals(supportedIds[i])) // match found
                return true;
        }
        return false;
    }

    /**
     * See if the string rep of a repository id corresponds to the interface of
     * this remote object.
     * 
     * <p>
     * In some cases this will actually call the server and see if the object
     * implements the given repository id.
     * 
     * @param self
     *            The local proxy for the remote object.
     * @param string_ID
     *            Repository ID to check.
     * @return True if the string_ID is valid for this object.
     */
    public boolean is_a(org.omg.CORBA.Object self, String string_ID) {
        if (Trc.enabled(Trc.FINE)) {
            Trc.begin2(Trc.FINEST, string_ID, null == self ? null : self
                        .getClass(), CLASS, "is_a:1442");
        }

        if (is_a_byRepid(self, string_ID)) {
            if (Trc.enabled(Trc.FINE)) {
                Trc.complete(Trc.FINEST, "true",
                            CLASS, "is_a:1449");
            }
            return true;
        }
        boolean isA = is_a_byServer(self, string_ID);
        if (Trc.enabled(Trc.FINE)) {
            Trc.complete(Trc.FINEST, String.valueOf(isA),
                        CLASS, "is_a:1455");
        }
        return isA;
    }

    /**
     * Determine if the the given string is a valid Repository Id for this
     * object. Performs the test by calling the server to see if it has the
     * implementation for this interface indicated by the repository ID.
     * @param self  the object to do the check on
     * @param string_ID the repository ID to test for
     * @return true if the string_ID is valid for this object.
     */
    protected final boolean is_a_byServer(org.omg.CORBA.Object self,
            String string_ID) {
        // Cache lookups go by position in the shared isACache vector. The true and false arrays
        // hold those positions for this delegate.
        int cacheIndex = isACache.indexOf(string_ID);
        if (cacheIndex > -1) {
            for (int i = 0; i < numTrues; i++) {
                if (cacheIndex == isATrues[i]) {
                    if (Trc.enabled(Trc.FINE)) {
                        Trc.info(Trc.FINEST, "cached true",
                                    CLASS, "is_a_byServer:1474");
                    }
                    return true;
                }
            }
            for (int i = 0; i < numFalses; i++) {
                if (cacheIndex == isAFalses[i]) {
                    if (Trc.enabled(Trc.FINE)) {
                        Trc.info(Trc.FINEST, "cached false",
                                    CLASS, "is_a_byServer:1481");
                    }
                    return false;
                }
            }
        }
        ClientRequest request = createRequest(self, "_is_a", false);
        request.write_string(string_ID);
        ClientResponse response;
        try {
            response = invoke(request);
            if (response.isSystemException()) {
                throw response.getSystemException();
            }
        } catch (RemarshalException rme) { // Retry - anything else should
                                        // get passed up to caller
            if (Trc.enabled()) {
                Trc.warn(rme.toString(),
                            CLASS, "is_a_byServer:1506");
            }
            // After a remarshal the whole check restarts from is_a, including the local repository
            // ID test.
            return is_a(self, string_ID);
        }
        boolean returnValue = response.read_boolean(); // Using InputStream
                                                        // from response
        addDestStringToCache(string_ID, returnValue, cacheIndex);
        return returnValue;
    }

    //
    // Add a true or false destination string to the cache for the specified
    // interface repository ID.
    //
    private void addDestStringToCache(String string_ID, boolean aResult,
            int cacheIndex) {
        //
        // Check for repository ID in cache
        //
        if (cacheIndex == -1) {
            // The string is not in the cache so it must be added
            // A new string's position is the last slot, because isACache is only ever appended to
            // here, under its lock so no other thread appends in between.
            synchronized (isACache) {
                isACache.addElement(string_ID);
                cacheIndex = isACache.size() - 1;
            }
        }
        if (aResult) {
            // The string needs to be added to is_a_trues
            synchronized (syncObjectTrue) {
                // Arrays grow by half plus one, so capacity goes 10, 16, 25.
                if (numTrues == isATrues.length) {
                    // Need to grow the array of values
                    int[] tmpTrues = new int[numTrues * 3 / 2 + 1];
                    System.arraycopy(isATrues, 0, tmpTrues, 0, isATrues.length);
                    isATrues = tmpTrues;
                }
                isATrues[numTrues++] = cacheIndex;
            }
        } else {
            // The string needs to be added to is_a_falses
            synchronized (syncObjectFalse) {
                if (numFalses == isAFalses.length) {
                    // Need to grow the array of values
                    int[] tmpFalses = new int[numFalses * 3 / 2 + 1];
                    System
                                .arraycopy(isAFalses, 0, tmpFalses, 0,
                                            isAFalses.length);
                    isAFalses = tmpFalses;
                }
                isAFalses[numFalses++] = cacheIndex;
            }
        }
    }

    public boolean non_existent(org.omg.CORBA.Object self) {
        if (Trc.enabled(Trc.FINE)) {
            Trc.begin1(Trc.FINEST, null == self ? null
                        : self.getClass(), CLASS, "non_existent:1562");
        }
        try {
            ClientRequest creq = createRequest(self, "_non_existent", false);
            ClientResponse response = invoke(creq);
            if (response.isSystemException()) {
                SystemException sex = response.getSystemException();
                // OBJECT_NOT_EXIST and OBJ_ADAPTER mean the object does not exist. That holds
                // whether they arrive in a reply or are thrown, and the catch below repeats the
                // same rule.
                if (sex instanceof OBJECT_NOT_EXIST) {
                    if (Trc.enabled()) {
                        Trc
                                    .warn(sex.toString(),
                                                CLASS, "non_existent:1574");
                    }
                    return true;
                } else if (sex instanceof OBJ_ADAPTER) {
                    if (Trc.enabled()) {
                        Trc.warn(sex.toString(),
                                    CLASS, "non_existent:1580");
                    }
                    return true;
                } else {
                    Trc.ffdc(sex, CLASS, "non_existent:1584");
                    throw sex;
                }
            }
            boolean bval = response.read_boolean();
            if (Trc.enabled(Trc.FINE)) {
                Trc.complete(Trc.FINEST, String.valueOf(bval),
                            CLASS, "non_existent:1590");
            }
            return bval;
        } catch (RemarshalException rme) {
            if (Trc.enabled()) {
                Trc.warn(rme.toString(),
                            CLASS, "non_existent:1595");
            }
            boolean bval = non_existent(self);
            if (Trc.enabled(Trc.FINE)) {
                Trc.complete(Trc.FINEST, String.valueOf(bval),
                            CLASS, "non_existent:1599");
            }
            return bval;
        } catch (SystemException se) {
            if (se instanceof OBJECT_NOT_EXIST) {
                if (Trc.enabled()) {
                    Trc.warn(se.toString(),
                                CLASS, "non_existent:1606");
                }
                return true;
            } else if (se instanceof OBJ_ADAPTER) {
                if (Trc.enabled()) {
                    Trc.warn(se.toString(),
                                CLASS, "non_existent:1612");
                }
                return true;
            } else {
                Trc.ffdc(se, CLASS, "non_existent:1616");
                throw se;
            }
        }
    }

    public OutputStream request(org.omg.CORBA.Object self, String operation,
            boolean responseExpected) {
        if (Trc.enabled(Trc.FINE))
            Trc.begin2(Trc.FINE, operation, null == self ? null : self
                        .getClass(), CLASS, "request:1651");

// We may need to set the codebase here?
        if (Trc.enabled(Trc.FINE))
            Trc
                        .complete(Trc.FINE, CLASS, "request:1654");
        return (OutputStream) createRequest(self, operation, !responseExpected);
    }

    public boolean is_local(org.omg.CORBA.Object self) {

        if (Trc.enabled(Trc.FINE))
            Trc.begin1(Trc.FINE, null == self ? null : self
                        .getClass(), CLASS, "is_local:1676");

        if (Trc.enabled(Trc.FINE))
            Trc.complete(Trc.FINE, "false",
                        CLASS, "is_local:1679");
        return false;
    }

    public boolean isClientCallback() {
        return false;
    }

    public final String get_codebase(org.omg.CORBA.Object target) {
        if (Trc.enabled(Trc.FINE))
            Trc.begin1(Trc.FINEST, null == target ? null : target
                        .getClass(), CLASS, "get_codebase:1706");
        String codebase = null;
        if (ior != null) {
            codebase = ior.getCodebase();
        }
        if (Trc.enabled(Trc.FINE))
            Trc.complete(Trc.FINEST, codebase,
                        CLASS, "get_codebase:1715");
        return codebase;
    }

    //
    // Print the IOR of the delegate using the ORB.
    //
    public final String toString() {
        if (ior != null) {
            return ior.stringify();
        }
        return null;
    }

    //
    // Locate the object specified by remote
    //
    private final synchronized IOR locate(ClientGIOP clientGIOP,
            IOR remote) {
        // Synchronized so that concurrent requests do not interleave updates to locatedIOR,
        // isDirect and needLocateRequest.
        if (needLocateRequest) {
            // isDirect is cleared first so that a locate that throws leaves the reference treated
            // as indirect. needLocateRequest stays set in that case, so the next request locates
            // again.
            isDirect = false;
            locatedIOR = clientGIOP.locate(remote, this);
            //
            // Check to see if we are connected directly.
            //
            this.isDirect = remote.isEquivalent(locatedIOR);
            // If the located IOR equals the one asked for, the reference is direct. Later retries
            // then skip locate requests.
            needLocateRequest = false;
            return locatedIOR;
        } else {
            return remote;
        }
    }

    //
    // Init a request
    //
    private final ClientRequest _createRequest(org.omg.CORBA.Object self, IOR initialIOR,
            String operation, boolean responseExpected, Request dii) {
        int retries = 0;
        ClientGIOP clientGIOP = orb.getClientGIOP();

        // Makes at most requestRetriesCount + 1 attempts, so a count of 2 gives 3. On the last
        // pass retries equals the count, so every failure there is rethrown.
        for (retries = 0; retries <= requestRetriesCount; retries++) {
            try {
                //
                // If we're talking remotely then we must do a locate.
                //
                if (this.needLocateRequest) {
                    initialIOR = locate(clientGIOP, initialIOR);
                }
                return clientGIOP.createRequest(initialIOR, operation,
                        responseExpected, self, this, dii);
                } catch (RuntimeException ex) { 
                    //
                    // Only retry for retryable system exceptions
                    // (see exceptionIsRetryable).
                    //
                    if (retries < requestRetriesCount && 
                                exceptionIsRetryable(ex)) {
                        if (Trc.enabled()) {
                            Trc.warn(ex.toString(), CLASS,
                                        "_createRequest:1771");
                        }
                        // Before another attempt, locating is turned back on, unless the reference
                        // is known to be direct or the ORB disables locate requests.
                        this.needLocateRequest = !isDirect && orb.getLocateRequest();
                        if (requestRetriesDelay > 0) {
                            if (Trc.enabled()) {
                                Trc
                                            .warn("Sleeping: Delay("
                                                        + requestRetriesDelay
                                                        + ")", CLASS,
                                                        "_createRequest:1777");
                            }
                            _CDSleep(requestRetriesDelay);
                        }
                        continue;
                    }
                    Trc.ffdc(ex, CLASS, "_createRequest:1785");
                    throw ex;
            } // catch
        } // for
        // Only reached when requestRetriesCount is negative and the loop body never runs.
        INTERNAL t = new INTERNAL("Reached unreachable code: requestRetriesCount=" + requestRetriesCount);
        Trc.ffdc(t, CLASS, "_createRequest:1795");
        throw t;
    }

    private final ClientRequest _createRequest_WLM(org.omg.CORBA.Object self,
                IOR initialIOR,
                String operation, boolean responseExpected, Request dii, boolean isRetry) {

        if (Trc.enabled(Trc.FINE)) {
            Trc.begin2(Trc.FINEST, "operation=", operation, "targetIOR=",
                        initialIOR.stringify(), CLASS, "_createRequest_WLM:1808");
        }

        SystemException sex = null;
        ClientRequest request = null;
        ClientGIOP clientGIOP = orb.getClientGIOP();
        IOR targetIOR = piCurrent.getIOR(this);

        // A remarshal retry keeps the target already held in piCurrent. Only a first attempt asks
        // the plugin to pick the next target, and that choice is stored so later calls see it.
        if (!isRetry) {
            if (targetIOR != null) {
                targetIOR = WLMClient.getNextTarget(this, targetIOR);
            } else {
                targetIOR = WLMClient.getNextTarget(this, locatedIOR);
            }

            //
            // assign and update the result to the Portable Interceptor Current 
            // as locatedIOR 
            //
            piCurrent.setIOR(this, targetIOR);
        }

        // Falls back to the IOR the caller passed if the plugin left no target.
        if (targetIOR == null) {
            targetIOR = initialIOR;
        }

        //
        // State machine: REQUEST creates the request; on a SystemException
        // HANDLE_EXCEPTION asks the WLM plugin for a new target, and END
        // leaves the loop.
        // 
        int curr_step = REQUEST;
        // Only two things end this loop: a created request, or the plugin returning no further
        // target. How many attempts are made is up to the plugin, not requestRetriesCount.
        pass:
        for (;;) {
            final IOR finalTargetIOR = targetIOR;

            try {
                switch (curr_step) {
                case END:
                    break pass;
                case REQUEST:
                    //
                    // call "create request" hoping for the best; this can cause an exception
                    //
                    request = clientGIOP.createRequest(targetIOR, operation, responseExpected, self, this, dii);
                    sex = null;
                    curr_step = END; // successful proceed to final break
                    break;
                case HANDLE_EXCEPTION:
                    //
                    // call "handleRemoteException" for new targetIOR value 
                    //
                    targetIOR = null;
                    // targetIOR was set to null just before this call on purpose. If the plugin
                    // throws, the catch below sees HANDLE_EXCEPTION with a null target and ends
                    // the loop, throwing the plugin's exception instead of looping back into the
                    // plugin.
                    targetIOR = WLMClient.handleRemoteException(this, finalTargetIOR, sex);

                    //
                    // If the workloadmgr plugin did not find a ( new ) targetIOR
                    // then rethrow the inbound SystemException
                    //
                    if (targetIOR == null) {
                        curr_step = END; // throws sex
                        break;
                    }

                    //
                    // Locate the new target if required and make it the
                    // current IOR before the request is recreated.
                    //
                    needLocateRequest = !isDirect && orb.getLocateRequest();
                    if (this.needLocateRequest) {
                        locatedIOR = locate(clientGIOP, targetIOR);
                        targetIOR = locatedIOR;
                    }
                    piCurrent.setIOR(this, targetIOR);

                    curr_step = REQUEST; //  "create request" ...
                    break;
                default:
            }
            } catch (SystemException internal_sex) {
                //
                // If we are in the HANDLE_EXCEPTION state and targetIOR is null 
                // ( because we could not find an endpoint for the WLM partition )
                // then stop and throw the captured exception.
                //
                sex = internal_sex;
                
                // A SystemException thrown from locate after the plugin returned a target leaves
                // targetIOR non-null. The loop then goes back to HANDLE_EXCEPTION with that newer
                // exception.
                if (curr_step == HANDLE_EXCEPTION && targetIOR == null) {
                    //
                    // Bail out
                    //
                    curr_step = END;
                    continue;
                }
                curr_step = HANDLE_EXCEPTION;
                continue;
            }
        }
        // When the loop ends with no request, the last SystemException seen is thrown. That is
        // either a creation failure the plugin gave up on, or the plugin's own exception.
        if (request == null && sex != null) {
            throw sex;
        }
        if (Trc.enabled(Trc.FINE)) {
            Trc.complete(Trc.FINEST, "operation=", operation,
                        CLASS, "_createRequest_WLM:1880");
        }
        return request;
    }
    private static boolean exceptionIsRetryable(RuntimeException e) {
	// Only failures reported COMPLETED_NO are retried, so a retry never runs an operation the
	// server may already have executed. COMM_FAILURE, TRANSIENT and NO_RESOURCES are the only
	// types that qualify.
	return e instanceof SystemException &&
	    ((SystemException) e).completed == CompletionStatus.COMPLETED_NO &&
	    (e instanceof COMM_FAILURE
	     || e instanceof TRANSIENT
	     || e instanceof NO_RESOURCES);
    }

    private void _CDSleep(int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            if (Trc.enabled()) {
                Trc.warn("Interrupted Sleep", e.toString(),
                            CLASS, "_CDSleep:1898");
            }
        }
    }

    /**
     * Null when no workload plugin is in use. piCurrent is set only when this is not null.
     */
    private WLMPlugin WLMClient = null;
    private CurrentImpl piCurrent;
    private boolean needLocateRequest = false;
    private boolean isDirect = false;

    /**
     * Static, so repository ID positions are shared by every delegate.
     */
    private static Vector isACache = new Vector();
    private int[] isATrues = new int[10];
    private int numTrues = 0;
    private int[] isAFalses = new int[10];
    private int numFalses = 0;
    private Object syncObjectTrue = new Object();
    private Object syncObjectFalse = new Object();
    private PMIPlugin pmiServer;

    // LAZY ADDRESSING
    private Hashtable threadCache = new Hashtable(1);

    private int requestRetriesCount = 0;
    private int requestRetriesDelay = 0;

}
