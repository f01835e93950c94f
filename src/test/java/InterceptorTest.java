/*
 * Registers one client request interceptor through an ORBInitializer named in the ORB properties,
 * and checks which receive point it sees, that a ForwardRequest it throws redirects the call, and
 * which completion status a system exception it throws ends up with. The interceptor and the tests
 * share static fields: seen collects what it observed, forwardTo and raise tell it what to throw
 * from receive_exception, and the after-each hook resets them and the peer's failure count.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

/** Client request interceptors registered by an ORB initializer. */
public class InterceptorTest extends PeerTest {
    /**
     * Static because the ORB, not the test, creates the interceptor; a concurrent list because it
     * is written on the call path and read by the test.
     */
    static final List<String> seen = new CopyOnWriteArrayList<>();
    static volatile org.omg.CORBA.Object forwardTo;
    static volatile SystemException raise;

    @AfterEach
    void reset() {
        seen.clear();
        forwardTo = null;
        raise = null;
        peer.failures = 0;
    }

    private static ORB orb() {
        // The property name carries the initializer class; its value is not used, so an empty
        // string suffices.
        return orb("org.omg.PortableInterceptor.ORBInitializerClass." + Init.class.getName(), "");
    }

    @Test
    void interceptorsSeeEachOutcomeAtItsReceivePoint() throws Exception {
        EchoStub echo = echo(orb(), peer.ior);
        echo.echo("hi");
        assertThrows(BAD_OPERATION.class, () -> echo.call("nosuch"));
        echo.note("quiet");
        // Waits for the note before seen is compared.
        peer.notes.poll(10, SECONDS);
        assertEquals(List.of("reply echo", "exception IDL:omg.org/CORBA/BAD_OPERATION:1.0",
                "other note"), seen);
    }

    @Test
    void forwardRequestFromAnInterceptorRedirectsTheCall() {
        ORB orb = orb();
        forwardTo = orb.string_to_object(peer.forwarder);
        // One failure makes flaky fail once, which reaches receive_exception; the ForwardRequest
        // then sends the call through the forwarder, where it succeeds.
        peer.failures = 1;
        int forwarded = peer.calls("forward");
        assertEquals("ok", echo(orb, peer.ior).call("flaky"));
        assertEquals(forwarded + 1, peer.calls("forward"));
    }

    @Test
    void interceptorExceptionTakesTheCompletionStatusItReplaces() {
        EchoStub echo = echo(orb(), peer.ior);
        // The interceptor raises COMPLETED_MAYBE, but the thrown exception takes the status of the
        // exception it replaced: COMPLETED_NO for the BAD_OPERATION of nosuch, COMPLETED_YES for
        // the user exception of fail.
        raise = new NO_PERMISSION(0, CompletionStatus.COMPLETED_MAYBE);
        assertEquals(CompletionStatus.COMPLETED_NO,
                assertThrows(NO_PERMISSION.class, () -> echo.call("nosuch")).completed);
        raise = new NO_PERMISSION(0, CompletionStatus.COMPLETED_MAYBE);
        assertEquals(CompletionStatus.COMPLETED_YES,
                assertThrows(NO_PERMISSION.class, () -> echo.call("fail")).completed);
    }

    public static class Init extends LocalObject implements ORBInitializer {
        public void pre_init(ORBInitInfo info) {
        }

        public void post_init(ORBInitInfo info) {
            try {
                info.add_client_request_interceptor(new Interceptor());
            } catch (org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static class Interceptor extends LocalObject implements ClientRequestInterceptor {
        public void receive_reply(ClientRequestInfo ri) {
            seen.add("reply " + ri.operation());
        }

        public void receive_exception(ClientRequestInfo ri) throws ForwardRequest {
            seen.add("exception " + ri.received_exception_id());
            // Read and cleared together so the forward happens once; the outcome of the forwarded
            // call then meets no target.
            org.omg.CORBA.Object target = forwardTo;
            forwardTo = null;
            if (target != null)
                throw new ForwardRequest(target);
            // Checked only when no forward was asked for, so each test sets one or the other.
            if (raise != null)
                throw raise;
        }

        public void receive_other(ClientRequestInfo ri) {
            seen.add("other " + ri.operation());
        }

        public void send_request(ClientRequestInfo ri) {
        }

        public void send_poll(ClientRequestInfo ri) {
        }

        public String name() {
            return "test";
        }

        public void destroy() {
        }
    }
}
