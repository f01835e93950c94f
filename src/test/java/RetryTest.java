/*
 * Checks when a failed request is sent again: COMPLETED_NO failures up to the retry count and
 * after the retry delay, never COMPLETED_MAYBE, a request whose connection was closed, and a call
 * that goes back to the original address when the forwarded one refuses connections. The
 * after-each hook restores the peer's failure count and status.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rmi.corba.ClientDelegate;

import java.net.ConnectException;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/** Retries, broken connections and the creation fallback. */
class RetryTest extends PeerTest {
    @AfterEach
    void heal() {
        peer.failures = 0;
        peer.failWith = CompletionStatus.COMPLETED_NO;
    }

    @Test
    void completedNoFailuresAreRetriedUpToTheCountAfterTheDelay() {
        int calls = peer.calls("flaky");
        peer.failures = 2;
        // Two failures and two retries: three calls in all, the last of them answering ok.
        assertEquals("ok", echo(orb("com.ibm.CORBA.RequestRetriesCount", "2"), peer.ior).call("flaky"));
        assertEquals(calls + 3, peer.calls("flaky"));

        peer.failures = 2;
        // With default settings two failures end in TRANSIENT.
        assertThrows(TRANSIENT.class, () -> echo(orb(), peer.ior).call("flaky"));
        peer.failures = 1;
        long start = System.nanoTime();
        echo(orb("com.ibm.CORBA.RequestRetriesDelay", "200"), peer.ior).call("flaky");
        // One failure and a 200 ms delay, so the call takes at least 200 ms.
        assertTrue(System.nanoTime() - start >= 200_000_000L);
    }

    @Test
    void completedMaybeIsNotRetried() {
        int calls = peer.calls("flaky");
        peer.failures = 1;
        // COMPLETED_MAYBE means the request may have run, so it is sent only once despite the two
        // allowed retries.
        peer.failWith = CompletionStatus.COMPLETED_MAYBE;
        EchoStub echo = echo(orb("com.ibm.CORBA.RequestRetriesCount", "2"), peer.ior);
        assertThrows(TRANSIENT.class, () -> echo.call("flaky"));
        assertEquals(calls + 1, peer.calls("flaky"));
    }

    @Test
    void brokenConnectionIsRetriedOnANewOne() throws Exception {
        ORB orb = orb();
        EchoStub echo = echo(orb, peer.ior);
        OutputStream out = echo._request("echo", true);
        out.write_string("again");
        ClientDelegate delegate = (ClientDelegate) ((ObjectImpl) echo)._get_delegate();
        ((com.ibm.rmi.corba.ORB) orb).getClientGIOP().getConnection(delegate.locatedIOR()).close();
        assertEquals("again", echo._invoke(out).read_string());
    }

    @Test
    void unreachableTargetFallsBackToTheOriginalIOR() throws Exception {
        // A port just closed gives a reference whose connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String dead = Loopback.ior(closed.getLocalPort());
        // The forwarded target is dead; with no retries the call goes back to the original
        // address, which answers.
        Loopback original = new Loopback(
                new Loopback.Reply(4, 2, out -> new com.ibm.CORBA.iiop.IOR(dead).write(out)),
                new Loopback.Reply(1, 0, out -> out.write_string("original")));
        assertEquals("original", echo(orb("com.ibm.CORBA.LocateRequest", "true",
                "com.ibm.CORBA.RequestRetriesCount", "0"), original.ior()).echo("x"));

        TRANSIENT e = assertThrows(TRANSIENT.class, () -> echo(orb(), dead).echo("x"));
        // The exception carries this fixed minor code and keeps the ConnectException as its cause.
        assertEquals(0x4942FE07, e.minor);
        assertInstanceOf(ConnectException.class, e.getCause());
    }
}
