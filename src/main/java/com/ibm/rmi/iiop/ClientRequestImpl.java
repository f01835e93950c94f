/*
 * Marshals the arguments of one GIOP 1.2 request into a separate stream through the OutputStream
 * write methods. On invoke it wraps them in a freshly built Request header and hands the message
 * to the target's Connection. The header, request id and service contexts are rebuilt on every
 * invoke, so reInvoke can swap the IOR and connection and the same arguments go out again. The
 * reply comes back as a ClientResponseReader, or null for a one-way call. The state kept here,
 * such as the request id, the contexts sent and the current IOR, is what ClientRequestInfoImpl
 * reports to interceptors.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.sun.corba.se.impl.encoding.EncapsOutputStream;
import com.sun.corba.se.impl.protocol.giopmsgheaders.Message;
import com.sun.corba.se.spi.ior.iiop.GIOPVersion;

import org.omg.CORBA.Any;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.IOP.CodeSets;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.ServiceContextListHelper;

/**
 * A GIOP 1.2 request. The arguments are written to it as to an OutputStream; the Request header
 * is built each time it is sent, so it can be sent again to another target.
 */
public class ClientRequestImpl extends org.omg.CORBA_2_3.portable.OutputStream implements
        ClientRequest {
    /** CodeSets: ISO 8859-1 for char data and UTF-16 for wchar data, as the encoders use them. */
    private static final ServiceContext CODE_SETS = new ServiceContext(CodeSets.value,
            new byte[] { 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 1, 9 });
    private final ORB orb;
    private final ClientGIOP giop;
    private final String operation;
    private final boolean oneWay;
    private final org.omg.CORBA.Object target;
    private final ClientRequestInfoImpl info;
    /**
     * Holds only the arguments, starting at offset 0, and invoke copies them behind the header. It
     * is null after releaseBuffer, so no write and no invoke may follow that call.
     */
    private EncapsOutputStream out;
    private IOR ior;
    private Connection connection;
    private RuntimeException cachedException;
    private int requestId;
    /**
     * Stays empty until the first invoke, so an interceptor that asks for request contexts before
     * any send finds none.
     */
    private ServiceContext[] contexts = {};
    private boolean marshalComplete;
    private boolean fragmentable;
    private int retryCount;
    private IOR retryIOR;
    private long marshalStartTime;

    public ClientRequestImpl(ORB orb, ClientGIOP giop, IOR ior, String operation, boolean oneWay,
            org.omg.CORBA.Object target) {
        this.orb = orb;
        this.giop = giop;
        this.ior = ior;
        this.operation = operation;
        this.oneWay = oneWay;
        this.target = target;
        // The connection is looked up at once, so a target that cannot be reached fails here,
        // unlike in reInvoke.
        this.connection = giop.getConnection(ior);
        this.out = new EncapsOutputStream(orb, GIOPVersion.V1_2);
        this.info = new ClientRequestInfoImpl(orb, this);
    }

    public ClientResponse invoke() {
        marshalComplete = true;
        // A resend after reInvoke also gets a new id, so a reply to an earlier send is not taken
        // for this one; Connection.send matches replies on this id.
        requestId = connection.nextRequestId();
        EncapsOutputStream m = Connection.message(orb, Message.GIOPRequest);
        m.write_ulong(requestId);
        // 3 asks for a reply and 0 asks for none; sync_scope in ClientRequestInfoImpl reports the
        // same two values.
        m.write_octet((byte) (oneWay ? 0 : 3)); // response flags
        // Three reserved octets that complete the fixed part of the header; they are always zero.
        m.write_octet_array(new byte[3], 0, 3);
        // The target is addressed in the form the connection holds, which a NEEDS_ADDRESSING_MODE
        // reply may have changed for later sends.
        ior.writeTarget(m, connection.getAddressingDisposition());
        m.write_string(operation);
        // Only requests sent before the connection sets postInitialRequestContexts carry
        // CODE_SETS. The array is kept so that getServiceContexts reports exactly what this send
        // carried.
        contexts = connection.isPostInitialRequestContexts() ? new ServiceContext[0]
                : new ServiceContext[] { CODE_SETS };
        ServiceContextListHelper.write(m, contexts);
        byte[] body = out.toByteArray();
        // The arguments were aligned from offset 0 of their own stream, so starting them on an
        // 8-byte boundary of the message keeps every CDR alignment inside them correct; an empty
        // body gets no padding.
        if (body.length > 0) {
            m.alignOnBoundary(8);
            m.write_octet_array(body, 0, body.length);
        }
        byte[] message = m.toByteArray();
        // Uses the same test Connection.write uses to split a message. For example, a 1500-byte
        // message is longer than 1024, goes out as two pieces and sets this true.
        fragmentable = message.length > Connection.FRAGMENT_SIZE;
        // Blocks until the reply arrives unless the call is one-way; a broken connection raises
        // COMM_FAILURE from here.
        byte[] reply = connection.send(message, requestId, !oneWay);
        return oneWay ? null : new ClientResponseReader(orb, reply, connection);
    }

    /**
     * A target that cannot be reached is not raised here: the failure is kept for
     * throwCachedException, so that it reaches the interceptors like a failed send.
     */
    public void reInvoke(IOR ior) {
        // The IOR is replaced even when the lookup below fails, so getIOR and effective_target
        // report the new target while the old connection stays in place.
        this.ior = ior;
        try {
            connection = giop.getConnection(ior);
        } catch (RuntimeException e) {
            cachedException = e;
        }
    }

    public void throwCachedException() {
        // The field is cleared before the throw, so a second call throws nothing.
        RuntimeException e = cachedException;
        cachedException = null;
        if (e != null)
            throw e;
    }

    /** True once the arguments are complete, which they are when the request is first sent. */
    public boolean isMarshalComplete() {
        return marshalComplete;
    }

    /** True once the request, as sent, was larger than a fragment and went out in fragments. */
    public boolean isFragmentable() {
        return fragmentable;
    }

    /** A fragmented request sends its first fragment as soon as it is sent. */
    public boolean isFirstFragSent() {
        return fragmentable;
    }

    /** Drops the marshalled arguments once the call is over. */
    public void releaseBuffer() {
        out = null;
    }

    public ClientRequestInfoImpl getClientRequestInfo() {
        return info;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getOperation() {
        return operation;
    }

    public org.omg.CORBA.Object getTarget() {
        return target;
    }

    public IOR getIOR() {
        return ior;
    }

    /** The service contexts the request was last sent with. */
    public ServiceContext[] getServiceContexts() {
        return contexts;
    }

    public boolean isOneWay() {
        return oneWay;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void incRetryCount() {
        retryCount++;
    }

    public void setRetryCount(int count) {
        retryCount = count;
    }

    public IOR getRetryIOR() {
        return retryIOR;
    }

    public void setRetryIOR(IOR ior) {
        retryIOR = ior;
    }

    public long getMarshalStartTime() {
        return marshalStartTime;
    }

    public void setMarshalStartTime(long time) {
        marshalStartTime = time;
    }

    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    public InputStream create_input_stream() {
        // Delegates to the argument stream, so only the arguments are seen, never the header.
        return out.create_input_stream();
    }

    /** Writes the reference's IOR; a null reference is an IOR with no type id and no profiles. */
    public void write_Object(org.omg.CORBA.Object obj) {
        if (obj == null) {
            write_string("");
            write_ulong(0);
        } else {
            // The IOR writes itself through this request, so its bytes land in the argument stream
            // in line with the values around it.
            orb.objectToIOR(obj).write(this);
        }
    }

    /**
     * This and every write method below pass straight to the argument stream, so all alignment is
     * counted from the start of the body.
     */
    public void write_TypeCode(TypeCode tc) {
        out.write_TypeCode(tc);
    }

    public void write_any(Any any) {
        out.write_any(any);
    }

    public void write_boolean(boolean v) {
        out.write_boolean(v);
    }

    public void write_char(char v) {
        out.write_char(v);
    }

    public void write_wchar(char v) {
        out.write_wchar(v);
    }

    public void write_octet(byte v) {
        out.write_octet(v);
    }

    public void write_short(short v) {
        out.write_short(v);
    }

    public void write_ushort(short v) {
        out.write_ushort(v);
    }

    public void write_long(int v) {
        out.write_long(v);
    }

    public void write_ulong(int v) {
        out.write_ulong(v);
    }

    public void write_longlong(long v) {
        out.write_longlong(v);
    }

    public void write_ulonglong(long v) {
        out.write_ulonglong(v);
    }

    public void write_float(float v) {
        out.write_float(v);
    }

    public void write_double(double v) {
        out.write_double(v);
    }

    public void write_string(String v) {
        out.write_string(v);
    }

    public void write_wstring(String v) {
        out.write_wstring(v);
    }

    public void write_boolean_array(boolean[] v, int off, int len) {
        out.write_boolean_array(v, off, len);
    }

    public void write_char_array(char[] v, int off, int len) {
        out.write_char_array(v, off, len);
    }

    public void write_wchar_array(char[] v, int off, int len) {
        out.write_wchar_array(v, off, len);
    }

    public void write_octet_array(byte[] v, int off, int len) {
        out.write_octet_array(v, off, len);
    }

    public void write_short_array(short[] v, int off, int len) {
        out.write_short_array(v, off, len);
    }

    public void write_ushort_array(short[] v, int off, int len) {
        out.write_ushort_array(v, off, len);
    }

    public void write_long_array(int[] v, int off, int len) {
        out.write_long_array(v, off, len);
    }

    public void write_ulong_array(int[] v, int off, int len) {
        out.write_ulong_array(v, off, len);
    }

    public void write_longlong_array(long[] v, int off, int len) {
        out.write_longlong_array(v, off, len);
    }

    public void write_ulonglong_array(long[] v, int off, int len) {
        out.write_ulonglong_array(v, off, len);
    }

    public void write_float_array(float[] v, int off, int len) {
        out.write_float_array(v, off, len);
    }

    public void write_double_array(double[] v, int off, int len) {
        out.write_double_array(v, off, len);
    }
}
