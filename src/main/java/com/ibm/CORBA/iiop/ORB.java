/*
 * Adds plug-ins to the client ORB. After the base settings are read, set_parameters builds the
 * workload-management and performance-monitoring plug-ins that the settings name. The getters hand
 * these out, or null when a setting is absent.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.IIOPInputStream;

import java.util.Properties;

/**
 * The ORB class that programs name as org.omg.CORBA.ORBClass. Besides the client ORB, it loads
 * the workload-management and performance-monitoring plug-ins that its settings name.
 */
public class ORB extends com.ibm.rmi.corba.ORB {
    private WLMPlugin wlmPlugin;
    private PMIPlugin pmiServer;

    protected void set_parameters(String[] args, Properties props) {
        // Must run first: it sets settings, which the lookups below read.
        super.set_parameters(args, props);
        String wlm = settings.getProperty("com.ibm.CORBA.WLMPlugin");
        String pmi = settings.getProperty("com.ibm.CORBA.PMIPlugin");
        wlmPlugin = wlm == null ? null : (WLMPlugin) newInstance(wlm);
        pmiServer = pmi == null ? null : (PMIPlugin) newInstance(pmi);
    }

    public WLMPlugin getWLMPlugin() {
        return wlmPlugin;
    }

    public PMIPlugin getPMIServer() {
        return pmiServer;
    }

    /** A stream over data that came on the connection. */
    public static CDRInputStream createCDRInputStream(ORB orb, byte[] data, int length,
            Connection connection) {
        // Gives the com.ibm.rmi.iiop stream, which is also handed the connection that the data
        // came on.
        return new IIOPInputStream(orb, data, length, connection);
    }
}
