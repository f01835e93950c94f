/*
 * Carries out one dynamic invocation. invoke and send_oneway marshal synchronously through the
 * target's ClientDelegate; send_deferred runs invoke on a new thread that poll_response and
 * get_response watch. Arguments are chosen by their ARG_IN and ARG_OUT flag bits. Every failure,
 * whether system, user or list error, ends in env() rather than being thrown to the caller.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * A dynamic invocation request. It is sent through the target's ClientDelegate; exceptions go into
 * env(): a user exception as an UnknownUserException when exceptions() has its TypeCode, else as
 * UNKNOWN.
 */
public class RequestImpl extends org.omg.CORBA.Request {
    private final ORB orb;
    private final org.omg.CORBA.Object target;
    private final String operation;
    private final NVList arguments;
    private final NamedValue result;
    private final ExceptionList exceptions;
    private final ContextList contexts;
    private final Environment env;
    private Context ctx;
    /**
     * Null until send_deferred runs; poll_response and get_response rely on it being set.
     */
    private Thread deferred;

    public RequestImpl(ORB orb, org.omg.CORBA.Object target, Context ctx, String operation,
            NVList arguments, NamedValue result, ExceptionList exceptions, ContextList contexts) {
        this.orb = orb;
        this.target = target;
        this.ctx = ctx;
        this.operation = operation;
        // Missing lists are replaced by empty ones, so send and the accessors never see null.
        this.arguments = arguments != null ? arguments : orb.create_list(0);
        // Without a given result the return type is void, so send reads no return value.
        if (result == null) {
            Any any = orb.create_any();
            any.type(orb.get_primitive_tc(TCKind.tk_void));
            result = orb.create_named_value("", any, ARG_OUT.value);
        }
        this.result = result;
        this.exceptions = exceptions != null ? exceptions : orb.create_exception_list();
        this.contexts = contexts != null ? contexts : orb.create_context_list();
        this.env = orb.create_environment();
    }

    public void invoke() {
        send(false);
    }

    public void send_oneway() {
        send(true);
    }

    public void send_deferred() {
        deferred = new Thread(this::invoke, "deferred " + operation);
        deferred.start();
    }

    public boolean poll_response() {
        // True once the deferred thread has ended, whether it succeeded or stored an exception in
        // env.
        return !deferred.isAlive();
    }

    public void get_response() {
        try {
            deferred.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the method returns without waiting, so the reply
            // may not be in yet.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Writes the in and inout arguments, invokes through the delegate, retrying on
     * RemarshalException as a stub does, and reads the result and the out and inout arguments.
     */
    private void send(boolean oneWay) {
        ClientDelegate delegate = (ClientDelegate) ((ObjectImpl) target)._get_delegate();
        try {
            for (;;) {
                try {
                    // A new request is made on every pass, so after a RemarshalException the
                    // arguments are written afresh.
                    OutputStream out = (OutputStream) delegate.createRequest(target, operation,
                            oneWay, this);
                    // ARG_INOUT is ARG_IN | ARG_OUT, so an inout argument (flags 3) passes 3 & 1
                    // here and 3 & 2 when results are read.
                    for (int i = 0; i < arguments.count(); i++)
                        if ((arguments.item(i).flags() & ARG_IN.value) != 0)
                            arguments.item(i).value().write_value(out);
                    InputStream in = delegate.invoke(target, out);
                    // A null stream means there is nothing to read; the result and out arguments
                    // then keep their values.
                    if (in != null) {
                        Any any = result.value();
                        // The return value comes before the out arguments, which are read in list
                        // order.
                        if (any.type().kind() != TCKind.tk_void)
                            any.read_value(in, any.type());
                        for (int i = 0; i < arguments.count(); i++) {
                            if ((arguments.item(i).flags() & ARG_OUT.value) != 0) {
                                any = arguments.item(i).value();
                                any.read_value(in, any.type());
                            }
                        }
                    }
                    return;
                } catch (RemarshalException e) {
                    // marshal again
                } catch (ApplicationException e) {
                    // The server replied with a user exception, so it is reported in env rather
                    // than thrown.
                    env.exception(userException(e));
                    return;
                }
            }
        } catch (SystemException e) {
            // Reached from any pass of the loop, including system exceptions raised while building
            // a user exception.
            env.exception(e);
        } catch (UserException e) { // Bounds or BadKind from the lists
            env.exception(e);
        }
    }

    /**
     * Looks up the reply's repository id among exceptions(); on a match, the exception body is
     * read into an Any of that TypeCode. With no match, the body is left unread and UNKNOWN is
     * returned, COMPLETED_YES since a reply came.
     */
    private Exception userException(ApplicationException e) throws UserException {
        for (int i = 0; i < exceptions.count(); i++) {
            TypeCode tc = exceptions.item(i);
            // tc.id() throws BadKind for a TypeCode without an id; send catches it.
            if (tc.id().equals(e.getId())) {
                Any any = orb.create_any();
                any.read_value(e.getInputStream(), tc);
                return new UnknownUserException(any);
            }
        }
        return new UNKNOWN("user exception " + e.getId(), 0x4942F304,
                CompletionStatus.COMPLETED_YES);
    }

    public org.omg.CORBA.Object target() {
        return target;
    }

    public String operation() {
        return operation;
    }

    public NVList arguments() {
        return arguments;
    }

    public NamedValue result() {
        return result;
    }

    public Environment env() {
        return env;
    }

    public ExceptionList exceptions() {
        return exceptions;
    }

    public ContextList contexts() {
        return contexts;
    }

    public Context ctx() {
        return ctx;
    }

    public void ctx(Context ctx) {
        this.ctx = ctx;
    }

    public Any add_in_arg() {
        return add_named_in_arg("");
    }

    public Any add_named_in_arg(String name) {
        // Each add appends to arguments, so the order of the add calls is the order in which
        // arguments are marshalled.
        return arguments.add_value(name, orb.create_any(), ARG_IN.value).value();
    }

    public Any add_inout_arg() {
        return add_named_inout_arg("");
    }

    public Any add_named_inout_arg(String name) {
        return arguments.add_value(name, orb.create_any(), ARG_INOUT.value).value();
    }

    public Any add_out_arg() {
        return add_named_out_arg("");
    }

    public Any add_named_out_arg(String name) {
        return arguments.add_value(name, orb.create_any(), ARG_OUT.value).value();
    }

    public void set_return_type(TypeCode tc) {
        // Sets the type of the result's existing Any; a void type means no return value is read.
        result.value().type(tc);
    }

    public Any return_value() {
        return result.value();
    }
}
