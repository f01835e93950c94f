/*
 * Stand-in for servers whose answers the peer cannot give: on a loopback socket, it answers each
 * GIOP 1.2 message it receives with the next of its replies, and notes the messages' types.
 */

import com.sun.corba.se.impl.encoding.EncapsOutputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.OutputStream;

class Loopback {
    /** A reply: GIOP message type (1 Reply, 4 LocateReply), status and body (or null). */
    record Reply(int type, int status, Consumer<OutputStream> body) {
    }

    /**
     * GIOP message types that the client sent, in order; a concurrent list because the socket
     * thread writes it while the test reads it.
     */
    final List<Integer> received = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    Loopback(Reply... replies) throws IOException {
        // Port 0 takes a free port; one accept means a single client connection receives every
        // reply.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                for (Reply reply : replies) {
                    // 12 bytes of GIOP header plus the 4-byte request ID that starts a GIOP 1.2
                    // Request or LocateRequest body; since the size at offset 8 counts from the
                    // end of the header, size minus 4 is what is left to skip.
                    byte[] header = new byte[16];
                    in.readFully(header);
                    in.skipNBytes(ByteBuffer.wrap(header).getInt(8) - 4);
                    // Offset 7 of the header is the message type.
                    received.add((int) header[7]);
                    // The reply carries the request's ID so the client can match it.
                    socket.getOutputStream().write(message(reply, ByteBuffer.wrap(header).getInt(12)));
                }
                // After the last reply this blocks until the client closes, keeping the socket
                // open meanwhile.
                in.read();
            } catch (IOException e) {
                // the client went away
            }
        });
        // A daemon thread does not keep the JVM alive if no client ever connects.
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] message(Reply reply, int requestId) {
        EncapsOutputStream out = stream();
        // Magic, version 1.2, flags 0 (big-endian, no more fragments) and the message type.
        out.write_octet_array(new byte[] { 'G', 'I', 'O', 'P', 1, 2, 0, (byte) reply.type() }, 0, 8);
        // Size placeholder, filled in once the whole message is known.
        out.write_ulong(0);
        out.write_ulong(requestId);
        // Reply and LocateReply both put the status after the request ID; only a Reply then has a
        // service context list.
        out.write_ulong(reply.status());
        if (reply.type() == 1)
            out.write_ulong(0); // no service contexts
        if (reply.body() != null) {
            // GIOP 1.2 aligns the body of a Reply or LocateReply on 8.
            out.alignOnBoundary(8);
            reply.body().accept(out);
        }
        byte[] m = out.toByteArray();
        // Overwrites the size: the message length after its 12-byte header.
        ByteBuffer.wrap(m).putInt(8, m.length - 12);
        return m;
    }

    /** An IOR string of an IDL:test/Echo:1.0 object at this socket. */
    String ior() {
        return ior(server.getLocalPort());
    }

    static String ior(int port) {
        EncapsOutputStream profile = stream();
        // Profile and IOR are both encapsulations, so each starts with its byte-order octet.
        profile.putEndian();
        // IIOP version 1.2, then host, port, a one-octet object key and an empty component list.
        profile.write_octet((byte) 1);
        profile.write_octet((byte) 2);
        profile.write_string("127.0.0.1");
        profile.write_ushort((short) port);
        profile.write_ulong(1);
        profile.write_octet((byte) 'x');
        profile.write_ulong(0);
        byte[] data = profile.toByteArray();
        EncapsOutputStream ior = stream();
        ior.putEndian();
        ior.write_string("IDL:test/Echo:1.0");
        ior.write_ulong(1);
        ior.write_ulong(0); // TAG_INTERNET_IOP
        ior.write_ulong(data.length);
        ior.write_octet_array(data, 0, data.length);
        // Stringified form: the hex of the encapsulation after the IOR: prefix.
        return "IOR:" + HexFormat.of().formatHex(ior.toByteArray());
    }

    private static EncapsOutputStream stream() {
        // Written with the default ORB from ORB.init(), cast to the JDK's internal ORB type.
        return new EncapsOutputStream((com.sun.corba.se.spi.orb.ORB) ORB.init());
    }
}
