/*
 * Checks what the client keeps from reply service contexts on its connection, how an old partner
 * changes MARSHAL handling, and how a reply carrying a wrapped Java throwable surfaces. Tests set
 * peer.partnerVersion to make the peer send that context, and the after-each hook clears it so
 * other tests get replies without it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.util.PartnerVersionUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.UnknownException;

/** Reply service contexts, old repository IDs and wrapped exceptions. */
class ContextTest extends PeerTest {
    @AfterEach
    void noPartnerVersion() {
        peer.partnerVersion = null;
    }

    private static Connection connection(ORB orb, EchoStub echo) {
        ClientDelegate delegate = (ClientDelegate) ((ObjectImpl) echo)._get_delegate();
        // Looks up the connection that the ORB's client GIOP holds for the delegate's located IOR,
        // the same one that later calls on this stub reuse.
        return ((com.ibm.rmi.corba.ORB) orb).getClientGIOP().getConnection(delegate.locatedIOR());
    }

    @Test
    void codeBaseAndPartnerVersionAreKeptOnTheConnection() {
        // 2 << 16 | 3 packs major 2 and minor 3; the short argument is the code set expected back
        // from getPartnerCodeSet.
        peer.partnerVersion = Peer.partnerVersion((short) 1208, 2 << 16 | 3);
        ORB orb = orb();
        EchoStub echo = echo(orb, peer.ior);
        assertEquals("versioned", echo.echo("versioned"));
        Connection connection = connection(orb, echo);
        assertNotNull(connection.getCodeBaseRefByteArray());
        assertEquals(2, connection.getPartnerMajor());
        assertEquals(3, connection.getPartnerMinor());
        assertEquals(1208, connection.getPartnerCodeSet());

        // A packed version of 0 is recorded as major ORB11, minor 0, on the same connection once
        // the next reply arrives.
        peer.partnerVersion = Peer.partnerVersion((short) 819, 0);
        echo.echo("ORB11");
        assertEquals(PartnerVersionUtil.getORB11(), connection.getPartnerMajor());
        assertEquals(0, connection.getPartnerMinor());
    }

    @Test
    void marshalZeroIsRemarshalledOnceForAnOldPartnerOnly() {
        peer.partnerVersion = Peer.partnerVersion((short) 819, 0);
        // Counting calls shows the retry: with an ORB11 partner the request reaches the peer
        // twice, with major 2 only once, and MARSHAL is thrown either way.
        int calls = peer.calls("marshal");
        assertThrows(MARSHAL.class, () -> echo(orb(), peer.ior).call("marshal"));
        assertEquals(calls + 2, peer.calls("marshal"));

        peer.partnerVersion = Peer.partnerVersion((short) 819, 2 << 16);
        assertThrows(MARSHAL.class, () -> echo(orb(), peer.ior).call("marshal"));
        assertEquals(calls + 3, peer.calls("marshal"));
    }

    @Test
    void wrappedThrowableIsThrownAsUnknownException() {
        UnknownException e = assertThrows(UnknownException.class,
                () -> echo(orb(), peer.ior).call("boom"));
        // The throwable rebuilt from the reply keeps its class, and its first stack frame must be
        // named _invoke.
        IllegalStateException thrown = assertInstanceOf(IllegalStateException.class, e.originalEx);
        // the detail text of the reply (context 14) replaces "boom!"
        assertTrue(thrown.getMessage().startsWith("org.omg.CORBA.UNKNOWN"), thrown.getMessage());
        assertEquals("_invoke", thrown.getStackTrace()[0].getMethodName());
    }
}
