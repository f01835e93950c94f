/*
 * Decodes one GIOP 1.2 Reply that Connection.send has assembled from its fragments. The
 * constructor reads the 12-byte header, the request id, the reply status and the service contexts,
 * and then turns on body padding. Depending on the status it also reads the body at once: a system
 * exception, a forwarding IOR or a new addressing disposition. For a normal reply or a user
 * exception the stream is left at the body, and callers read results or the exception from there.
 * ClientRequestInfoImpl queries this object for reply contexts, the forward IOR and the user
 * exception id.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.corba.ORB;
import com.sun.corba.se.impl.orbutil.ORBUtility;
import com.sun.corba.se.impl.protocol.giopmsgheaders.ReplyMessage;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.IOP.ExceptionDetailMessage;
import org.omg.IOP.ServiceContextListHelper;

/**
 * A GIOP 1.2 Reply: its header and service contexts are read when it is made, and the stream is
 * left at the start of the body.
 */
public class ClientResponseReader extends IIOPInputStream implements ClientResponse {
    private final int status;
    private final ServiceContext[] contexts;
    private SystemException systemException;
    private IOR forwardedIOR;
    /**
     * Set only by a NEEDS_ADDRESSING_MODE reply; otherwise it stays 0.
     */
    private short addressingDisposition;

    public ClientResponseReader(ORB orb, byte[] reply, Connection connection) {
        super(orb, reply, reply.length, connection);
        // Must come first, because it takes the byte order and version from the header and moves
        // past it, so the ulongs below decode correctly whatever order the partner used.
        startMessage();
        // Connection.send has already matched this id, so it is read and dropped.
        read_ulong(); // request id
        status = read_ulong();
        org.omg.IOP.ServiceContext[] list = ServiceContextListHelper.read(this);
        // Copied into this package's ServiceContext type, which getServiceContext and
        // getServiceContextList hand out.
        contexts = new ServiceContext[list.length];
        for (int i = 0; i < list.length; i++)
            contexts[i] = new ServiceContext(list[i].context_id, list[i].context_data);
        // Set after the context list, so the first body read is aligned to 8 as a GIOP 1.2 body
        // requires.
        setMode((byte) 1);
        if (status == ReplyMessage.SYSTEM_EXCEPTION) {
            // The detail text travels in its own encapsulation, whose first octet gives its byte
            // order; consumeEndian reads that octet before the wstring. Without this context the
            // exception gets a null message.
            ServiceContext detail = getServiceContext(ExceptionDetailMessage.value);
            String message = null;
            if (detail != null) {
                CDRInputStream in = orb.newInputStream(detail.getContextData(),
                        detail.getContextData().length);
                in.consumeEndian();
                message = in.read_wstring();
            }
            systemException = readSystemException(this, message);
        } else if (status == ReplyMessage.LOCATION_FORWARD
                || status == ReplyMessage.LOCATION_FORWARD_PERM) {
            // The body of a forward reply is the new IOR, and isLocationForward tests for it, so
            // permanent forwards count as forwards too.
            forwardedIOR = new IOR(this);
        } else if (status == ReplyMessage.NEEDS_ADDRESSING_MODE) {
            addressingDisposition = read_short();
        }
    }

    /** Reads a marshalled system exception: its repository id, minor code and completion. */
    public static SystemException readSystemException(InputStream in, String message) {
        String id = in.read_string();
        int minor = in.read_ulong();
        CompletionStatus completed = CompletionStatus.from_int(in.read_ulong());
        try {
            // The class is found from the repository id and built through the standard (message,
            // minor, completed) constructor.
            return (SystemException) Class.forName(ORBUtility.classNameOf(id))
                    .getConstructor(String.class, int.class, CompletionStatus.class)
                    .newInstance(message, minor, completed);
        } catch (ReflectiveOperationException e) {
            // A class that is missing, or one without that constructor, still yields a system
            // exception with the same minor code and completion.
            return new UNKNOWN(message, minor, completed);
        }
    }

    public boolean isLocationForward() {
        return forwardedIOR != null;
    }

    public IOR getForwardedIOR() {
        return forwardedIOR;
    }

    public boolean isSystemException() {
        return systemException != null;
    }

    public SystemException getSystemException() {
        return systemException;
    }

    public boolean isUserException() {
        return status == ReplyMessage.USER_EXCEPTION;
    }

    /** This ORB does not know the user exception's type, so it stands as an unknown one. */
    public Throwable getUserException() {
        return isUserException() ? new UnknownUserException() : null;
    }

    public String peekUserExceptionId() {
        // Reads the repository id at the start of the body; mark and reset return to that position
        // so the exception can still be read whole afterwards.
        in.mark(0);
        String id = read_string();
        in.reset();
        return id;
    }

    public boolean isNeedsAddressingMode() {
        return status == ReplyMessage.NEEDS_ADDRESSING_MODE;
    }

    public short getAddressingDisposition() {
        return addressingDisposition;
    }

    public ServiceContext getServiceContext(int id) {
        // The first context with a matching id wins; null when there is none, which
        // ClientRequestInfoImpl turns into BAD_PARAM.
        for (ServiceContext context : contexts)
            if (context.getId() == id)
                return context;
        return null;
    }

    public ServiceContext[] getServiceContextList() {
        return contexts;
    }

    public int getGIOPMajor() {
        // Bytes 4 and 5 of the reply's GIOP header hold the version the partner sent.
        return data[4];
    }

    public int getGIOPMinor() {
        return data[5];
    }
}
