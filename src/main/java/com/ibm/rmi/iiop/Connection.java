/*
 * Owns one TCP socket and carries GIOP traffic on it. send is synchronized, so one request is
 * written and its whole reply read before another send can use the socket. Outgoing messages are
 * cut into pieces of at most FRAGMENT_SIZE bytes, and incoming messages are read one header at a
 * time until the reply with the right request id arrives without the more-fragments flag. The
 * connection also keeps what has been learned about the partner: the addressing disposition,
 * whether initial contexts are over, its CodeBase reference and its version.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.sun.corba.se.impl.encoding.EncapsOutputStream;
import com.sun.corba.se.impl.protocol.giopmsgheaders.Message;
import com.sun.corba.se.spi.ior.iiop.GIOPVersion;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;

/**
 * A socket to one host and port that carries GIOP 1.2 messages. Messages larger than a fragment
 * go out as fragments, and fragmented replies are put together again.
 */
public class Connection implements PartnerVersion {
    /**
     * The largest piece written at once, header included; later fragments carry a 16-byte header,
     * which leaves 1008 bytes of payload each.
     */
    public static final int FRAGMENT_SIZE = 1024;
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    /**
     * Starts at 0 and grows by one per request; on int overflow it wraps to negative values.
     */
    private int nextRequestId;
    private short addressingDisposition;
    private boolean postInitialRequestContexts;
    private byte[] codeBaseRef;
    private short partnerMajor;
    private short partnerMinor;
    private short partnerCodeSet;

    public Connection(String host, int port) throws IOException {
        socket = new Socket(host, port);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new BufferedOutputStream(socket.getOutputStream());
    }

    /** A new big-endian message of this type with its GIOP header; send() sets its size. */
    public static EncapsOutputStream message(com.sun.corba.se.spi.orb.ORB orb, int type) {
        EncapsOutputStream m = new EncapsOutputStream(orb, GIOPVersion.V1_2);
        // Magic, version 1.2, flags 0 (big-endian, no more fragments) and the message type.
        m.write_octet_array(new byte[] { 'G', 'I', 'O', 'P', 1, 2, 0, (byte) type }, 0, 8);
        // Size placeholder; write fills in the real size for each piece.
        m.write_ulong(0);
        return m;
    }

    public synchronized int nextRequestId() {
        return nextRequestId++;
    }

    /**
     * Sends a message and, when a reply is awaited, returns the reply with this request id, its
     * fragments joined. A broken connection raises COMM_FAILURE 0x4942F310 and is closed.
     */
    public synchronized byte[] send(byte[] message, int requestId, boolean reply) {
        // Lets the catch below tell whether the partner may have the request: COMPLETED_NO if the
        // write failed, COMPLETED_MAYBE after it.
        boolean written = false;
        try {
            write(message, requestId);
            written = true;
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            // A one-way call never enters the loop and returns null; otherwise reading goes on
            // until the last piece of the matching reply.
            while (reply) {
                byte[] m = readMessage();
                // A close or error message from the partner ends the wait the same way a broken
                // socket does, through the IOException path.
                if (m[7] == Message.GIOPCloseConnection || m[7] == Message.GIOPMessageError)
                    throw new EOFException("GIOP message type " + m[7] + " from the partner");
                // The request id sits at offset 12 in both a Reply and a Fragment and is read in
                // that message's own byte order; messages for other requests are read and dropped.
                if (ByteBuffer.wrap(m).order(order(m)).getInt(12) == requestId) {
                    // The first message is kept whole, header included, so the reader can parse
                    // it; a Fragment loses its 16-byte header so its bytes follow on directly. The
                    // kept size field covers only the first piece, so readers go by the array's
                    // length.
                    int start = m[7] == Message.GIOPFragment ? 16 : 0;
                    whole.write(m, start, m.length - start);
                    if ((m[6] & Message.MORE_FRAGMENTS_BIT) == 0)
                        return whole.toByteArray();
                }
            }
            return null;
        } catch (IOException e) {
            // Any failure closes the socket, so isClosed tells callers not to use it again.
            close();
            COMM_FAILURE f = new COMM_FAILURE(e.toString(), 0x4942F310,
                    written ? CompletionStatus.COMPLETED_MAYBE : CompletionStatus.COMPLETED_NO);
            f.initCause(e);
            throw f;
        }
    }

    private void write(byte[] m, int requestId) throws IOException {
        // Example: a 2500-byte message goes out as 1024 bytes (size 1012, more set), then a
        // 16+1008 fragment (size 1012, more set), then a 16+468 fragment (size 472, more clear).
        int end = Math.min(m.length, FRAGMENT_SIZE);
        setSize(m, end, end < m.length);
        out.write(m, 0, end);
        for (int at = end; at < m.length; at = end) {
            end = Math.min(m.length, at + FRAGMENT_SIZE - 16);
            // Each fragment header starts as a copy of the message's first 16 bytes, keeping magic
            // and version, and then gets its own type, flags, size and request id.
            byte[] h = Arrays.copyOf(m, 16);
            h[7] = Message.GIOPFragment;
            setSize(h, 16 + end - at, end < m.length);
            // ByteBuffer writes big-endian, which matches the big-endian messages that message()
            // builds.
            ByteBuffer.wrap(h).putInt(12, requestId);
            out.write(h);
            out.write(m, at, end - at);
        }
        // Pieces are buffered, and nothing reaches the partner until this flush.
        out.flush();
    }

    private static void setSize(byte[] header, int length, boolean moreFragments) {
        // The flags byte is overwritten whole, so only the more-fragments bit can be set, and the
        // size counts every byte after the 12-byte header.
        header[6] = moreFragments ? Message.MORE_FRAGMENTS_BIT : 0;
        ByteBuffer.wrap(header).putInt(8, length - 12);
    }

    private byte[] readMessage() throws IOException {
        byte[] m = new byte[12];
        in.readFully(m);
        // The size is read in the byte order the header's own flag gives, before the body is read.
        int size = ByteBuffer.wrap(m).order(order(m)).getInt(8);
        m = Arrays.copyOf(m, 12 + size);
        in.readFully(m, 12, size);
        return m;
    }

    private static ByteOrder order(byte[] m) {
        return (m[6] & Message.LITTLE_ENDIAN_BIT) != 0 ? ByteOrder.LITTLE_ENDIAN
                : ByteOrder.BIG_ENDIAN;
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closed already
        }
    }

    /** How later requests on this connection address their target: 0 key, 1 profile, 2 IOR. */
    public short getAddressingDisposition() {
        return addressingDisposition;
    }

    public void setAddressingDisposition(short disposition) {
        addressingDisposition = disposition;
    }

    /** Until this is set, requests carry the CodeSets service context. */
    public boolean isPostInitialRequestContexts() {
        return postInitialRequestContexts;
    }

    public void setPostInitialRequestContexts() {
        postInitialRequestContexts = true;
    }

    /** The partner's CodeBase IOR, as its SendingContextRunTime service context carried it. */
    public byte[] getCodeBaseRefByteArray() {
        return codeBaseRef;
    }

    public void setCodeBaseRefByteArray(byte[] codeBaseRef) {
        this.codeBaseRef = codeBaseRef;
    }

    public void setPartnerVersion(short major, short minor, short codeSet) {
        partnerMajor = major;
        partnerMinor = minor;
        partnerCodeSet = codeSet;
    }

    public short getPartnerMajor() {
        return partnerMajor;
    }

    public short getPartnerMinor() {
        return partnerMinor;
    }

    public short getPartnerCodeSet() {
        return partnerCodeSet;
    }
}
