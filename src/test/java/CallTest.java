/*
 * Exercises the basic client path against the shared peer: parsing an IOR into a reference, a
 * static stub call, a one-way request, and how user and system exception replies reach the caller.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.rmi.corba.ClientDelegate;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/** Start, static call, one-way call, user and system exception replies. */
class CallTest extends PeerTest {
    @Test
    void stringToObjectGivesAnObjectOnAClientDelegate() {
        ORB orb = orb();
        org.omg.CORBA.Object obj = orb.string_to_object(peer.ior);
        assertInstanceOf(ClientDelegate.class, ((ObjectImpl) obj)._get_delegate());
        // The round trip gives back exactly the text that was parsed.
        assertEquals(peer.ior, orb.object_to_string(obj));
    }

    @Test
    void staticCallReadsTheResultFromTheReply() {
        EchoStub echo = echo(orb(), peer.ior);
        assertEquals("hello", echo.echo("hello"));
        String large = "fragments ".repeat(500); // over a fragment, both ways
        // At 10 characters times 500 the string is 5000 characters long.
        assertEquals(large, echo.echo(large));
    }

    @Test
    void oneWayCallReturnsNull() throws Exception {
        EchoStub echo = echo(orb(), peer.ior);
        // false asks for no response, so _invoke has no reply stream to return.
        OutputStream out = echo._request("note", false);
        out.write_string("one way");
        assertNull(echo._invoke(out));
        // The note arrives on the peer's own thread, so the test waits up to ten seconds for it.
        assertEquals("one way", peer.notes.poll(10, SECONDS));
    }

    @Test
    void userExceptionGivesItsIdAndStream() {
        EchoStub echo = echo(orb(), peer.ior);
        // The reply body is left unread for the caller: it starts with the exception's repository
        // ID, which getId also reports, followed by the peer's reason string.
        ApplicationException e = assertThrows(ApplicationException.class,
                () -> echo._invoke(echo._request("fail", true)));
        assertEquals(Peer.FAILURE_ID, e.getId());
        InputStream in = e.getInputStream();
        assertEquals(Peer.FAILURE_ID, in.read_string());
        assertEquals("failed as asked", in.read_string());
    }

    @Test
    void systemExceptionReplyIsThrown() {
        BAD_OPERATION e = assertThrows(BAD_OPERATION.class,
                () -> echo(orb(), peer.ior).call("nosuch"));
        // The peer's minor code and COMPLETED_NO reach the caller unchanged.
        assertEquals(1, e.minor);
        assertEquals(CompletionStatus.COMPLETED_NO, e.completed);
    }
}
