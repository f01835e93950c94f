/*
 * Reads settings and builds the client machinery once, when set_parameters runs: the retry count
 * and delay, the locate-request flag, the ClientGIOP, the interceptor manager and the ORB
 * initializers. makeObject turns an IOR into a reference with a new ClientDelegate, and
 * objectToIOR goes back through that delegate.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.pi.InterceptorManager;
import com.sun.corba.se.impl.orb.ORBSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableInterceptor.ORBInitializer;

/**
 * A client ORB. It reads its settings when ORB.init calls set_parameters, runs the ORB
 * initializers that the properties name, and makes object references of IOR strings. The served
 * ORB singleton it extends gives the Any, TypeCode and NVList factories.
 */
public abstract class ORB extends ORBSingleton {
    /**
     * A setting named with this prefix plus a class name asks for that class as an initializer;
     * the setting's value is never read.
     */
    private static final String INITIALIZER = "org.omg.PortableInterceptor.ORBInitializerClass.";
    protected Properties settings;
    private int requestRetriesCount;
    private int requestRetriesDelay;
    private boolean locateRequest;
    private ClientGIOP clientGIOP;
    private InterceptorManager interceptorManager;

    protected void set_parameters(String[] args, Properties props) {
        // Keeps the caller's Properties object itself, not a copy.
        settings = props == null ? new Properties() : props;
        // Missing settings give a count of 1 and a delay of 0; a value that is not a decimal int
        // throws NumberFormatException.
        requestRetriesCount = Integer.parseInt(
                settings.getProperty("com.ibm.CORBA.RequestRetriesCount", "1"));
        requestRetriesDelay = Integer.parseInt(
                settings.getProperty("com.ibm.CORBA.RequestRetriesDelay", "0"));
        // An absent value, or anything other than true in any case, gives false.
        locateRequest = Boolean.parseBoolean(settings.getProperty("com.ibm.CORBA.LocateRequest"));
        clientGIOP = new ClientGIOP(this);
        interceptorManager = new InterceptorManager(this, args,
                settings.getProperty("org.omg.CORBA.ORBid", ""));
        List<ORBInitializer> initializers = new ArrayList<>();
        // stringPropertyNames also includes the Properties defaults and has no fixed order, so
        // initializers run in no fixed order.
        for (String name : settings.stringPropertyNames())
            if (name.startsWith(INITIALIZER))
                initializers.add((ORBInitializer) newInstance(name.substring(INITIALIZER.length())));
        // All pre_init calls finish before any post_init, so each post_init sees what every
        // initializer registered.
        for (ORBInitializer initializer : initializers)
            initializer.pre_init(interceptorManager);
        for (ORBInitializer initializer : initializers)
            initializer.post_init(interceptorManager);
    }

    /** An instance of a class that a setting names. */
    protected static Object newInstance(String className) {
        try {
            // Needs a no-argument constructor; a missing class or constructor, or a constructor
            // that throws, ends as INITIALIZE with the cause kept.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            INITIALIZE failure = new INITIALIZE("cannot make " + className);
            failure.initCause(e);
            throw failure;
        }
    }

    public int getRequestRetriesCount() {
        return requestRetriesCount;
    }

    /** In milliseconds. */
    public int getRequestRetriesDelay() {
        return requestRetriesDelay;
    }

    public boolean getLocateRequest() {
        return locateRequest;
    }

    /** This ORB has only its socket transport. */
    public boolean useChannelFramework() {
        return false;
    }

    public InterceptorManager getInterceptorManager() {
        return interceptorManager;
    }

    public ClientGIOP getClientGIOP() {
        return clientGIOP;
    }

    public CDRInputStream newInputStream(byte[] data, int length) {
        return new CDRInputStream(this, data, length);
    }

    public IOR objectToIOR(org.omg.CORBA.Object obj) {
        // Works only for objects whose delegate is this package's ClientSubcontract; any other
        // fails with ClassCastException.
        return ((ClientSubcontract) ((ObjectImpl) obj)._get_delegate()).marshal();
    }

    public String object_to_string(org.omg.CORBA.Object obj) {
        return objectToIOR(obj).stringify();
    }

    public org.omg.CORBA.Object string_to_object(String s) {
        return makeObject(new IOR(s));
    }

    /** An object of this ORB for the IOR, whose delegate is a new ClientDelegate. */
    public org.omg.CORBA.Object makeObject(final IOR ior) {
        ClientDelegate delegate = new ClientDelegate();
        delegate.unmarshal(ior);
        // Requires this ORB to be the com.ibm.CORBA.iiop subclass, or the cast fails.
        delegate.setOrb((com.ibm.CORBA.iiop.ORB) this);
        ObjectImpl obj = new org.omg.CORBA_2_3.portable.ObjectImpl() {
            public String[] _ids() {
                // A new array on each call, holding only the IOR's type id, which is empty for a
                // bootstrap reference.
                return new String[] { ior.getTypeId() };
            }
        };
        obj._set_delegate(delegate);
        return obj;
    }
}
