/*
 * Client side of GIOP for this ORB: requests and locate requests reach their targets through one
 * cached connection per host and port. createRequest hands the work to ClientRequestImpl. locate
 * builds a LocateRequest itself, sends it, and reads the reply's status. The status decides
 * whether to return the reference, follow a forward, throw, or retry with another addressing form.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ClientResponseReader;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.IIOPInputStream;
import com.sun.corba.se.impl.encoding.EncapsOutputStream;
import com.sun.corba.se.impl.protocol.giopmsgheaders.LocateReplyMessage;
import com.sun.corba.se.impl.protocol.giopmsgheaders.Message;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Request;
import org.omg.CORBA.TRANSIENT;

/** The client side of GIOP: connections by address, requests and locate requests. */
public class ClientGIOP {
    private final ORB orb;
    /**
     * Keyed by "host:port" and guarded by the lock of getConnection.
     */
    private final Map<String, Connection> connections = new HashMap<>();

    public ClientGIOP(ORB orb) {
        this.orb = orb;
    }

    /**
     * The open connection to the IOR's IIOP host and port, made when there is none. A target that
     * cannot be reached raises TRANSIENT, COMPLETED_NO, with the failure as its cause.
     */
    public synchronized Connection getConnection(IOR ior) {
        String address = ior.getHost() + ":" + ior.getPort();
        Connection connection = connections.get(address);
        // A closed connection is replaced rather than reused, and the new one takes over its map
        // entry.
        if (connection == null || connection.isClosed()) {
            try {
                connection = new Connection(ior.getHost(), ior.getPort());
            } catch (IOException e) {
                // COMPLETED_NO, because nothing was sent.
                TRANSIENT t = new TRANSIENT("cannot connect to " + address, 0x4942F302,
                        CompletionStatus.COMPLETED_NO);
                t.initCause(e);
                throw t;
            }
            connections.put(address, connection);
        }
        return connection;
    }

    public ClientRequest createRequest(IOR ior, String operation, boolean oneWay,
            org.omg.CORBA.Object self, ClientDelegate delegate, Request dii) {
        return new ClientRequestImpl(orb, this, ior, operation, oneWay, self);
    }

    /**
     * Sends a LocateRequest: the same IOR when the object is here, the new one when it is
     * forwarded.
     */
    public IOR locate(IOR ior, ClientDelegate delegate) {
        Connection connection = getConnection(ior);
        int requestId = connection.nextRequestId();
        EncapsOutputStream m = Connection.message(orb, Message.GIOPLocateRequest);
        m.write_ulong(requestId);
        // The target is written in the form the connection currently uses, so a server that asked
        // for another form gets that form on the retry below.
        ior.writeTarget(m, connection.getAddressingDisposition());
        byte[] reply = connection.send(m.toByteArray(), requestId, true);
        IIOPInputStream in = new IIOPInputStream(orb, reply, reply.length, connection);
        in.startMessage();
        in.read_ulong(); // request id
        int status = in.read_ulong();
        in.setMode((byte) 1);
        switch (status) {
        case LocateReplyMessage.OBJECT_HERE:
            return ior;
        case LocateReplyMessage.OBJECT_FORWARD:
        case LocateReplyMessage.OBJECT_FORWARD_PERM:
            // The forwarded IOR follows the status in the reply body; temporary and permanent
            // forwards both return it alike.
            return new IOR(in);
        case LocateReplyMessage.LOC_SYSTEM_EXCEPTION:
            throw ClientResponseReader.readSystemException(in, null);
        case LocateReplyMessage.LOC_NEEDS_ADDRESSING_MODE:
            // The server names the addressing disposition it needs. It is stored on the
            // connection, so later requests use it too, and the locate is sent again.
            connection.setAddressingDisposition(in.read_short());
            return locate(ior, delegate);
        // Also taken by any status value not listed above.
        default: // LocateReplyMessage.UNKNOWN_OBJECT
            throw new OBJECT_NOT_EXIST("UNKNOWN_OBJECT", 0x4942F303, CompletionStatus.COMPLETED_NO);
        }
    }
}
