/*
 * Drives the peer's operations through the dynamic invocation interface: a Request built with
 * _request and run synchronously, deferred or one-way; one made with _create_request whose inout
 * argument is written back; and a user exception stored in the request's environment instead of
 * being thrown.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.UnknownUserException;

/** Dynamic invocation through RequestImpl. */
class DiiTest extends PeerTest {
    @Test
    void requestEchoesByInvokeByDeferredAndOneWay() throws Exception {
        ORB orb = orb();
        org.omg.CORBA.Object obj = orb.string_to_object(peer.ior);
        Request request = obj._request("echo");
        request.add_in_arg().insert_string("dynamic");
        // The return TypeCode tells the request how to read the result from the reply.
        request.set_return_type(orb.get_primitive_tc(TCKind.tk_string));
        request.invoke();
        assertEquals("dynamic", request.return_value().extract_string());

        request = obj._request("echo");
        request.add_in_arg().insert_string("deferred");
        request.set_return_type(orb.get_primitive_tc(TCKind.tk_string));
        request.send_deferred();
        // get_response blocks until the deferred reply has been read, so return_value is filled
        // only after it.
        request.get_response();
        assertEquals("deferred", request.return_value().extract_string());

        request = obj._request("note");
        request.add_in_arg().insert_string("dynamic one way");
        // No response is awaited, so the peer's note queue is the only sign that the request
        // arrived.
        request.send_oneway();
        assertEquals("dynamic one way", peer.notes.poll(10, SECONDS));
    }

    @Test
    void createRequestReadsResultAndInoutArguments() {
        ORB orb = orb();
        NVList args = orb.create_list(1);
        Any n = orb.create_any();
        n.insert_long(41);
        // ARG_INOUT means n is both sent and overwritten from the reply: 41 goes out, bump returns
        // the old 41 and the Any then holds 42.
        args.add_value("n", n, ARG_INOUT.value);
        Any result = orb.create_any();
        result.type(orb.get_primitive_tc(TCKind.tk_long));
        // The result Any gets its TypeCode beforehand so that the returned long can be decoded
        // into it.
        NamedValue value = orb.create_named_value("", result, ARG_OUT.value);
        Request request = orb.string_to_object(peer.ior)._create_request(null, "bump", args, value);
        request.invoke();
        assertEquals(41, request.return_value().extract_long());
        assertEquals(42, n.extract_long());
    }

    @Test
    void userExceptionGoesIntoTheEnvironment() throws Exception {
        ORB orb = orb();
        ExceptionList exceptions = orb.create_exception_list();
        // The exception TypeCode carries the peer's failure ID and one string member, which lets
        // the reply be matched to it.
        exceptions.add(orb.create_exception_tc(Peer.FAILURE_ID, "Failure", new StructMember[] {
                new StructMember("reason", orb.get_primitive_tc(TCKind.tk_string), null) }));
        Request request = orb.string_to_object(peer.ior)._create_request(null, "fail",
                orb.create_list(0), null, exceptions, null);
        // invoke does not throw here; the user exception is wrapped in UnknownUserException and
        // left in env().
        request.invoke();
        UnknownUserException e = assertInstanceOf(UnknownUserException.class,
                request.env().exception());
        assertEquals(Peer.FAILURE_ID, e.except.type().id());
    }
}
