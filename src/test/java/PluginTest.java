/*
 * Loads the test's workload-management and performance-monitoring plug-ins by class name through
 * ORB properties, then inspects them through the ORB's getters. The WLM targets are passed in the
 * wlm.targets system property, which the after-each hook clears together with the peer's failure
 * count.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.CORBA.iiop.IOR;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TRANSIENT;

/** The workload-management and performance-monitoring plug-ins. */
class PluginTest extends PeerTest {
    @AfterEach
    void reset() {
        System.clearProperty("wlm.targets");
        peer.failures = 0;
    }

    private static RoundRobinPlugin wlm(ORB orb) {
        return (RoundRobinPlugin) ((com.ibm.CORBA.iiop.ORB) orb).getWLMPlugin();
    }

    @Test
    void wlmFailsOverToTheTargetThePluginGives() {
        Peer second = start();
        // With 100 failures the first peer keeps failing, so only failing over to the second can
        // give ok.
        peer.failures = 100;
        System.setProperty("wlm.targets", peer.ior + "," + second.ior);
        ORB orb = orb("com.ibm.CORBA.WLMPlugin", "RoundRobinPlugin");
        assertEquals("ok", echo(orb, peer.ior).call("flaky"));
        assertTrue(wlm(orb).answered.isEquivalent(new IOR(second.ior)));

        // With one target there is nothing to fail over to, so the peer's TRANSIENT reaches the
        // caller.
        System.setProperty("wlm.targets", peer.ior);
        EchoStub alone = echo(orb("com.ibm.CORBA.WLMPlugin", "RoundRobinPlugin"), peer.ior);
        assertThrows(TRANSIENT.class, () -> alone.call("flaky"));
    }

    @Test
    void declinedReferenceIsCalledAsWithoutAPlugin() {
        ORB orb = orb("com.ibm.CORBA.WLMPlugin", "RoundRobinPlugin");
        assertEquals("plain", echo(orb, peer.ior).echo("plain"));
        // answered stays null because the plug-in declined this reference.
        assertNull(wlm(orb).answered);
    }

    @Test
    void pmiGetsTheMarshalTimeOfEachCall() {
        ORB orb = orb("com.ibm.CORBA.PMIPlugin", "TimingPlugin");
        EchoStub echo = echo(orb, peer.ior);
        echo.echo("a");
        echo.echo("b");
        List<Long> times = ((TimingPlugin) ((com.ibm.CORBA.iiop.ORB) orb).getPMIServer()).marshalTimes;
        // One time per call, none of them negative.
        assertEquals(2, times.size());
        assertTrue(times.stream().allMatch(t -> t >= 0));
    }
}
