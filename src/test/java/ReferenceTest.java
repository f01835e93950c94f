/*
 * Checks which reference operations call the server and which are answered on the client: is_a
 * with a cache, non_existent before and after deactivation, get_interface_def through a loopback
 * reply, and the equivalence, hash, code base and string taken from the IOR.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.CORBA.iiop.IOR;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ORB;
import org.omg.CORBA_2_3.portable.ObjectImpl;

/** The is_a, non_existent, get_interface_def and the local reference operations. */
class ReferenceTest extends PeerTest {
    @Test
    void isAChecksTheIdsLocallyThenAsksTheServerOnce() {
        org.omg.CORBA.Object obj = orb().string_to_object(peer.ior);
        int asked = peer.calls("_is_a");
        // The IOR's own type ID is answered without a call to the peer.
        assertTrue(obj._is_a("IDL:test/Echo:1.0"));
        assertEquals(asked, peer.calls("_is_a"));
        assertTrue(obj._is_a("IDL:test/Base:1.0"));
        assertFalse(obj._is_a("IDL:test/Other:1.0"));
        // Each of the other two IDs costs one server call; asking again is answered from a cache
        // with no new call.
        assertEquals(asked + 2, peer.calls("_is_a"));
        assertTrue(obj._is_a("IDL:test/Base:1.0"));
        assertFalse(obj._is_a("IDL:test/Other:1.0"));
        assertEquals(asked + 2, peer.calls("_is_a"));
    }

    @Test
    void nonExistentIsTrueOnceTheObjectIsDeactivated() throws Exception {
        // A separate peer, so deactivating its echo object leaves the shared peer untouched.
        Peer own = start();
        org.omg.CORBA.Object obj = orb().string_to_object(own.ior);
        assertFalse(obj._non_existent());
        own.poa.deactivate_object("echo".getBytes());
        assertTrue(obj._non_existent());
    }

    @Test
    void interfaceDefIsTheReferenceInTheReply() throws Exception {
        ORB orb = orb();
        // The shared peer cannot answer; the loopback replies with the peer's IOR as the result,
        // which then works as an Echo reference.
        assertThrows(NO_IMPLEMENT.class, () -> orb.string_to_object(peer.ior)._get_interface_def());
        Loopback repository = new Loopback(new Loopback.Reply(1, 0,
                out -> new IOR(peer.ior).write(out)));
        org.omg.CORBA.Object def = orb.string_to_object(repository.ior())._get_interface_def();
        assertEquals("via def", EchoStub.narrow(def).echo("via def"));
    }

    @Test
    void localOperationsAnswerFromTheIOR() throws Exception {
        ORB orb = orb();
        org.omg.CORBA.Object obj = orb.string_to_object(peer.ior);
        assertTrue(obj._is_equivalent(orb.string_to_object(peer.ior)));
        assertFalse(obj._is_equivalent(orb.string_to_object(peer.forwarder)));
        // The hash stays within 0 to 1000 and is the same for another reference built from the
        // same string.
        int hash = obj._hash(1000);
        assertTrue(hash >= 0 && hash <= 1000);
        assertEquals(hash, orb.string_to_object(peer.ior)._hash(1000));
        assertEquals(CODEBASE, ((ObjectImpl) obj)._get_codebase());
        // A loopback IOR has no code base component, so the code base is null.
        assertNull(((ObjectImpl) orb.string_to_object(Loopback.ior(1)))._get_codebase());
        // The delegate's toString gives back the stringified IOR.
        assertEquals(peer.ior, ((ObjectImpl) obj)._get_delegate().toString());
    }
}
