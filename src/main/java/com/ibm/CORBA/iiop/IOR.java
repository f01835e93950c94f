/*
 * Parses and writes interoperable object references. Both constructors end in IOR(InputStream),
 * which reads the IOP IOR and then decodes the first TAG_INTERNET_IOP profile into cached host,
 * port, key and components. The string form is IOR: followed by the hex of an encapsulation.
 */
package com.ibm.CORBA.iiop;

import com.sun.corba.se.impl.encoding.EncapsInputStream;
import com.sun.corba.se.impl.encoding.EncapsOutputStream;
import com.sun.corba.se.impl.protocol.giopmsgheaders.KeyAddr;
import com.sun.corba.se.impl.protocol.giopmsgheaders.ProfileAddr;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.OctetSeqHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.IORHelper;
import org.omg.IOP.MultipleComponentProfileHelper;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TAG_JAVA_CODEBASE;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.IOP.TaggedProfileHelper;

/**
 * An interoperable object reference: a type id and tagged profiles. The first IIOP profile gives
 * the host, port, object key and components that requests use.
 */
public class IOR {
    private final org.omg.IOP.IOR ior;
    /**
     * Index of the chosen IIOP profile in ior.profiles, or -1 when there is none; in that case
     * host stays null, port stays 0, and key and components stay empty.
     */
    private int iiop = -1;
    private String host;
    private int port;
    private byte[] key = {};
    private TaggedComponent[] components = {};

    public IOR(String s) {
        // checkPrefix runs first as an argument, so a string without IOR: fails with BAD_PARAM
        // before any hex is parsed; the hex starts right after the four prefix characters.
        this(encapsulation(HexFormat.of().parseHex(checkPrefix(s), 4, s.length())));
    }

    public IOR(InputStream in) {
        ior = IORHelper.read(in);
        // The iiop < 0 test ends the loop at the first IIOP profile, so any later ones are
        // ignored.
        for (int i = 0; i < ior.profiles.length && iiop < 0; i++) {
            if (ior.profiles[i].tag == TAG_INTERNET_IOP.value) {
                iiop = i;
                InputStream p = encapsulation(ior.profiles[i].profile_data);
                p.read_octet(); // major version
                byte minor = p.read_octet();
                host = p.read_string();
                // The ushort arrives as a signed short; the mask maps, for example, -1 to 65535.
                port = p.read_ushort() & 0xFFFF;
                key = OctetSeqHelper.read(p);
                // IIOP 1.0 profiles end after the key; only version 1.1 and later carry tagged
                // components.
                if (minor > 0)
                    components = MultipleComponentProfileHelper.read(p);
            }
        }
    }

    private static String checkPrefix(String s) {
        if (!s.startsWith("IOR:"))
            throw new BAD_PARAM("not an IOR string: " + s);
        return s;
    }

    /** A stream over encapsulated data, its byte-order flag consumed. */
    static InputStream encapsulation(byte[] data) {
        EncapsInputStream in = new EncapsInputStream(org.omg.CORBA.ORB.init(), data, data.length);
        in.consumeEndian();
        return in;
    }

    public void write(OutputStream out) {
        IORHelper.write(out, ior);
    }

    /** Writes a GIOP 1.2 TargetAddress: by object key, by profile or by reference. */
    public void writeTarget(OutputStream out, short disposition) {
        out.write_short(disposition);
        if (disposition == KeyAddr.value) {
            OctetSeqHelper.write(out, key);
        } else if (disposition == ProfileAddr.value) {
            TaggedProfileHelper.write(out, getProfile());
        } else { // ReferenceAddr
            // ReferenceAddr carries the index of the selected profile before the whole IOR.
            out.write_ulong(iiop);
            write(out);
        }
    }

    public String stringify() {
        EncapsOutputStream out = new EncapsOutputStream(
                (com.sun.corba.se.spi.orb.ORB) org.omg.CORBA.ORB.init());
        out.putEndian();
        write(out);
        return "IOR:" + HexFormat.of().formatHex(out.toByteArray());
    }

    /** Same IIOP host, port and object key. */
    public boolean isEquivalent(IOR other) {
        // Ignores the type id and any other profiles: two references to the same key on the same
        // host and port count as equivalent.
        return other != null && Objects.equals(host, other.host) && port == other.port
                && Arrays.equals(key, other.key);
    }

    public String getTypeId() {
        return ior.type_id;
    }

    /** A reference with no type id, such as one made for bootstrapping. */
    public boolean isBootstrap() {
        return ior.type_id.isEmpty();
    }

    /** The TAG_JAVA_CODEBASE component of the IIOP profile, or null. */
    public String getCodebase() {
        // The codebase component's data is itself an encapsulation that holds one string.
        for (TaggedComponent c : components)
            if (c.tag == TAG_JAVA_CODEBASE.value)
                return encapsulation(c.component_data).read_string();
        return null;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /** The IIOP profile, or null. */
    public TaggedProfile getProfile() {
        return iiop < 0 ? null : ior.profiles[iiop];
    }

    public TaggedComponent[] getComponents() {
        return components;
    }
}
