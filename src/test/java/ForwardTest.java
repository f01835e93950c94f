/*
 * Covers redirection: a location forward from the peer's forwarder, the locate request sent once
 * when com.ibm.CORBA.LocateRequest is true, and a server that needs a different addressing
 * disposition.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.corba.ClientDelegate;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;

/** Location forward, locate requests and the addressing disposition. */
class ForwardTest extends PeerTest {
    @Test
    void forwardedCallReachesTheTargetAndLaterCallsGoStraightThere() {
        EchoStub echo = echo(orb(), peer.forwarder);
        int forwarded = peer.calls("forward");
        assertEquals("first", echo.echo("first"));
        assertEquals("second", echo.echo("second"));
        // Only the first call passes through the forwarder; the second already goes to the
        // forwarded target, so the count grows by one.
        assertEquals(forwarded + 1, peer.calls("forward"));
    }

    @Test
    void locateRequestGoesOnceBeforeThePlainRequests() throws Exception {
        Loopback here = new Loopback(new Loopback.Reply(4, 1, null), // OBJECT_HERE
                new Loopback.Reply(1, 0, out -> out.write_string("a")),
                new Loopback.Reply(1, 0, out -> out.write_string("b")));
        EchoStub echo = echo(orb("com.ibm.CORBA.LocateRequest", "true"), here.ior());
        assertEquals("a", echo.echo("x"));
        assertEquals("b", echo.echo("x"));
        // GIOP types as received: 3 is the LocateRequest, then two Requests of type 0, so no
        // second locate was sent.
        assertEquals(List.of(3, 0, 0), here.received);

        // A LocateReply with status 2 carries the peer's IOR; both calls then go to the peer, and
        // the loopback sees only the locate request.
        Loopback forward = new Loopback(new Loopback.Reply(4, 2, out -> new IOR(peer.ior).write(out)));
        echo = echo(orb("com.ibm.CORBA.LocateRequest", "true"), forward.ior());
        assertEquals("moved", echo.echo("moved"));
        assertEquals("moved", echo.echo("moved"));
        assertEquals(List.of(3), forward.received);
    }

    @Test
    void needsAddressingModeIsTakenByTheConnection() {
        // This peer asks for another addressing mode; after one call the connection's disposition
        // is 1.
        Peer wantsProfile = start("com.sun.CORBA.giop.ORBTargetAddressing", "1");
        ORB orb = orb();
        EchoStub echo = echo(orb, wantsProfile.ior);
        assertEquals("addressed", echo.echo("addressed"));
        IOR ior = ((ClientDelegate) ((ObjectImpl) echo)._get_delegate()).locatedIOR();
        assertEquals(1, ((com.ibm.rmi.corba.ORB) orb).getClientGIOP().getConnection(ior)
                .getAddressingDisposition());
    }
}
