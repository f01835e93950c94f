/*
 * Shares one peer, started with a code base, across all test classes, and builds client ORBs of
 * this project from key-value pairs.
 */
import java.util.Properties;

import org.omg.CORBA.ORB;

/** Starts one peer for the tests, and makes client ORBs of this project with settings. */
abstract class PeerTest {
    static final String CODEBASE = "http://127.0.0.1/codebase/";
    /**
     * Static, so every test uses this one peer; tests that change its fields reset them
     * afterwards.
     */
    static final Peer peer = start("peer.codebase", CODEBASE);

    static Peer start(String... settings) {
        try {
            return new Peer(properties(settings));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static ORB orb(String... settings) {
        Properties props = properties(settings);
        // Put after the given pairs, so a setting cannot replace the ORB class.
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        return ORB.init(new String[0], props);
    }

    static EchoStub echo(ORB orb, String ior) {
        return EchoStub.narrow(orb.string_to_object(ior));
    }

    private static Properties properties(String... pairs) {
        Properties props = new Properties();
        // Pairs are read as key then value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < pairs.length; i += 2)
            props.put(pairs[i], pairs[i + 1]);
        return props;
    }
}
