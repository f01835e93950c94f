/*
 * Stand-in for a remote CORBA server: the peer this client ORB is run against, in the tests and
 * from the README. It runs on the served package's full ORB (ORBImpl), listens on 127.0.0.1 only
 * and puts 127.0.0.1 into its IORs. Its echo object (IDL:test/Echo:1.0, which also is a
 * IDL:test/Base:1.0) has the operations
 *   string echo(in string s);            oneway void note(in string s);
 *   string fail() raises (Failure);      string flaky();    (fails while failures > 0)
 *   string marshal();  (MARSHAL 0)       string boom();     (UnknownException of a Throwable)
 *   long bump(inout long n);             (returns n, n becomes n + 1)
 * and any other operation raises BAD_OPERATION. Requests to its forwarder object are forwarded to
 * the echo object by a servant locator. A server interceptor counts operations and can add the
 * partner-version context to replies; with the setting peer.codebase, IORs carry that codebase.
 */

import com.sun.corba.se.impl.encoding.EncapsOutputStream;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TAG_JAVA_CODEBASE;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;
import org.omg.PortableServer.ServantRetentionPolicyValue;

/**
 * Runs a CORBA server on the JDK's own ORB for the client to be tested against, and its public
 * fields let tests steer it and read back what it saw between calls. The constructor sets the
 * static starting field under the class lock just before ORB.init, because Init.post_init runs
 * inside that call and builds the Interceptor for whichever peer starting names; the lock keeps
 * two peers started at once from taking each other's interceptor. Once the ORB is up, the root POA
 * is activated and the echo servant is registered under the id echo. A second, non-retaining POA
 * answers every request on the id fwd by having its servant locator throw ForwardRequest to the
 * echo reference. The interceptor counts each request in its first server hook, so the counts
 * include requests that the forwarding POA sends on. Each request reads the volatile failures,
 * failWith and partnerVersion afresh, so a change takes effect from the next call.
 */
public class Peer {
    public static final String FAILURE_ID = "IDL:test/Failure:1.0";
    private static Peer starting;

    public final ORB orb;
    public final POA poa;
    /** The IORs of the echo object and of the object forwarded to it. */
    public final String ior;
    public final String forwarder;
    private final String codebase;
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
    /** How many more calls of flaky fail with TRANSIENT, and with which completion status. */
    public volatile int failures;
    public volatile CompletionStatus failWith = CompletionStatus.COMPLETED_NO;
    /** The data of the partner-version context (0x49424D12) added to replies, or null. */
    public volatile byte[] partnerVersion;
    public final BlockingQueue<String> notes = new LinkedBlockingQueue<>();

    public Peer(Properties settings) throws Exception {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.sun.corba.se.impl.orb.ORBImpl");
        props.put("com.sun.CORBA.ORBServerHost", "127.0.0.1");
        props.put("org.omg.PortableInterceptor.ORBInitializerClass." + Init.class.getName(), "");
        props.putAll(settings);
        codebase = props.getProperty("peer.codebase");
        synchronized (Peer.class) {
            starting = this;
            orb = ORB.init(new String[0], props);
        }
        poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
        poa.activate_object_with_id("echo".getBytes(), new Echo());
        ior = orb.object_to_string(poa.id_to_reference("echo".getBytes()));
        POA forwarding = poa.create_POA("forwarding", poa.the_POAManager(), new Policy[] {
                poa.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER),
                poa.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN) });
        forwarding.set_servant_manager(new Forwarder(orb.string_to_object(ior)));
        forwarder = orb.object_to_string(
                forwarding.create_reference_with_id("fwd".getBytes(), "IDL:test/Echo:1.0"));
    }

    /** How often the operation reached the peer ("forward" counts forwarded requests). */
    public int calls(String operation) {
        AtomicInteger n = counts.get(operation);
        return n == null ? 0 : n.get();
    }

    private void count(String operation) {
        counts.computeIfAbsent(operation, k -> new AtomicInteger()).incrementAndGet();
    }

    /** The partner-version context data: byte order, ushort code set, ulong major << 16 | minor. */
    public static byte[] partnerVersion(short codeSet, int packedVersion) {
        EncapsOutputStream out = new EncapsOutputStream(
                (com.sun.corba.se.spi.orb.ORB) ORB.init());
        out.putEndian();
        out.write_ushort(codeSet);
        out.write_ulong(packedVersion);
        return out.toByteArray();
    }

    /** Starts the peer, prints its echo object's IOR and writes it to the file named, if any. */
    public static void main(String[] args) throws Exception {
        Peer peer = new Peer(System.getProperties());
        System.out.println(peer.ior);
        if (args.length > 0)
            Files.write(Paths.get(args[0]), peer.ior.getBytes());
        peer.orb.run();
    }

    private class Echo extends Servant implements InvokeHandler {
        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] { "IDL:test/Echo:1.0", "IDL:test/Base:1.0" };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler handler) {
            OutputStream out;
            switch (op) {
            case "echo":
                String s = in.read_string();
                out = handler.createReply();
                out.write_string(s);
                return out;
            case "note":
                String note = in.read_string();
                System.out.println("note: " + note);
                notes.add(note);
                return handler.createReply();
            case "fail":
                out = handler.createExceptionReply();
                out.write_string(FAILURE_ID);
                out.write_string("failed as asked");
                return out;
            case "flaky":
                if (failures > 0) {
                    failures--;
                    throw new TRANSIENT("flaky", 1, failWith);
                }
                out = handler.createReply();
                out.write_string("ok");
                return out;
            case "marshal":
                throw new MARSHAL("marshal", 0, CompletionStatus.COMPLETED_NO);
            case "boom":
                throw new UnknownException(new IllegalStateException("boom!"));
            case "bump":
                int n = in.read_long();
                out = handler.createReply();
                out.write_long(n);
                out.write_long(n + 1);
                return out;
            default:
                throw new BAD_OPERATION(op, 1, CompletionStatus.COMPLETED_NO);
            }
        }
    }

    private class Forwarder extends LocalObject implements ServantLocator {
        private final org.omg.CORBA.Object target;

        Forwarder(org.omg.CORBA.Object target) {
            this.target = target;
        }

        public Servant preinvoke(byte[] id, POA adapter, String op, CookieHolder cookie)
                throws org.omg.PortableServer.ForwardRequest {
            count("forward");
            throw new org.omg.PortableServer.ForwardRequest(target);
        }

        public void postinvoke(byte[] id, POA adapter, String op, Object cookie, Servant servant) {
        }
    }

    private class Interceptor extends LocalObject implements ServerRequestInterceptor,
            IORInterceptor {
        public void receive_request_service_contexts(ServerRequestInfo ri) {
            count(ri.operation());
        }

        public void receive_request(ServerRequestInfo ri) {
        }

        public void send_reply(ServerRequestInfo ri) {
            addPartnerVersion(ri);
        }

        public void send_exception(ServerRequestInfo ri) {
            addPartnerVersion(ri);
        }

        public void send_other(ServerRequestInfo ri) {
            addPartnerVersion(ri);
        }

        private void addPartnerVersion(ServerRequestInfo ri) {
            if (partnerVersion != null)
                ri.add_reply_service_context(new ServiceContext(0x49424D12, partnerVersion), true);
        }

        public void establish_components(IORInfo info) {
            if (codebase != null) {
                EncapsOutputStream out = new EncapsOutputStream(
                        (com.sun.corba.se.spi.orb.ORB) ORB.init());
                out.putEndian();
                out.write_string(codebase);
                info.add_ior_component_to_profile(
                        new TaggedComponent(TAG_JAVA_CODEBASE.value, out.toByteArray()),
                        TAG_INTERNET_IOP.value);
            }
        }

        public String name() {
            return "peer";
        }

        public void destroy() {
        }
    }

    /** Registers the peer's interceptor with the ORB being started. */
    public static class Init extends LocalObject implements ORBInitializer {
        public void pre_init(ORBInitInfo info) {
        }

        public void post_init(ORBInitInfo info) {
            Interceptor interceptor = starting.new Interceptor();
            try {
                info.add_server_request_interceptor(interceptor);
                info.add_ior_interceptor(interceptor);
            } catch (org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
