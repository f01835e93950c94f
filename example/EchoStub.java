/*
 * Client stub for the echo object. narrow gives a new stub the delegate of a reference from the
 * ORB. call marshals string arguments, invokes, and reads one string back, and starts again from
 * scratch when the delegate asks for a remarshal. note sends its request without waiting for a
 * reply.
 */
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/** A stub for the peer's echo object, written the way IDL compilers write them. */
public class EchoStub extends ObjectImpl {
    /**
     * Repository ids of the interface and its base, most derived first; _ids hands out a clone, so
     * callers cannot change this array.
     */
    private static final String[] IDS = { "IDL:test/Echo:1.0", "IDL:test/Base:1.0" };

    public static EchoStub narrow(org.omg.CORBA.Object obj) {
        EchoStub stub = new EchoStub();
        // The stub shares obj's delegate, so both send through the same reference; obj must be an
        // ObjectImpl.
        stub._set_delegate(((ObjectImpl) obj)._get_delegate());
        return stub;
    }

    public String[] _ids() {
        return IDS.clone();
    }

    public String echo(String s) {
        return call("echo", s);
    }

    /** Calls an operation that takes strings and returns a string. */
    public String call(String operation, String... args) {
        InputStream in = null;
        try {
            OutputStream out = _request(operation, true);
            for (String arg : args)
                out.write_string(arg);
            in = _invoke(out);
            return in.read_string();
        } catch (ApplicationException e) {
            throw new MARSHAL(e.getId());
        } catch (RemarshalException e) {
            // The whole call restarts with the same arguments, building a new request.
            return call(operation, args);
        } finally {
            _releaseReply(in);
        }
    }

    /** The one-way operation note. */
    public void note(String s) {
        try {
            OutputStream out = _request("note", false);
            out.write_string(s);
            _invoke(out);
        } catch (ApplicationException e) {
            throw new MARSHAL(e.getId());
        } catch (RemarshalException e) {
            note(s);
        }
    }
}
