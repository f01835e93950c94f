/*
 * Decodes CDR data held in a byte array for this ORB. Every read is passed to an EncapsInputStream
 * that decode builds over the whole array, big-endian at GIOP 1.2 by default. Calling decode again
 * restarts from the first byte with another byte order or version. Char and string data go through
 * a converter for charSet, and read_Object turns an encoded IOR into an object of this ORB.
 */
package com.ibm.CORBA.iiop;

import com.sun.corba.se.impl.encoding.CodeSetConversion;
import com.sun.corba.se.impl.encoding.EncapsInputStream;
import com.sun.corba.se.impl.encoding.OSFCodeSetRegistry;
import com.sun.corba.se.spi.ior.iiop.GIOPVersion;

import org.omg.CORBA.Any;
import org.omg.CORBA.TypeCode;

/**
 * A CDR input stream of this ORB over a byte array. The served package's encoder decodes the
 * values; object references come back as this ORB's objects.
 */
public class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream {
    /**
     * Used to build each decoder and to make objects in read_Object.
     */
    protected final com.ibm.rmi.corba.ORB orb;
    protected final byte[] data;
    /**
     * Number of bytes of data handed to each new decoder.
     */
    protected final int length;
    /** The code set that char and string data are decoded in. */
    protected OSFCodeSetRegistry.Entry charSet = OSFCodeSetRegistry.ISO_8859_1;
    /**
     * Replaced by each decode call; all reads go to the current one.
     */
    protected EncapsInputStream in;

    public CDRInputStream(com.ibm.rmi.corba.ORB orb, byte[] data, int length) {
        this.orb = orb;
        this.data = data;
        this.length = length;
        // Big-endian GIOP 1.2 holds until decode is called again with other values.
        decode(false, GIOPVersion.V1_2);
    }

    /** Starts decoding the data from its first byte. */
    protected void decode(boolean littleEndian, GIOPVersion version) {
        in = new EncapsInputStream(orb, data, length, littleEndian, version) {
            // Uses this stream's charSet instead of the decoder's own choice, with the byte order
            // the decoder is in.
            protected CodeSetConversion.BTCConverter createCharBTCConverter() {
                return CodeSetConversion.impl().getBTCConverter(charSet, isLittleEndian());
            }
        };
    }

    /** Reads the byte-order flag that starts an encapsulation. */
    public void consumeEndian() {
        in.consumeEndian();
    }

    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    public org.omg.CORBA.Object read_Object() {
        IOR ior = new IOR(this);
        // An IOR with an empty type id and no IIOP profile reads as null; any other IOR becomes a
        // new object on every call, even when the IOR is the same.
        return ior.isBootstrap() && ior.getProfile() == null ? null : orb.makeObject(ior);
    }

    public java.io.Serializable read_value() {
        // Values, TypeCodes and anys are left entirely to the wrapped decoder.
        return in.read_value();
    }

    public TypeCode read_TypeCode() {
        return in.read_TypeCode();
    }

    public Any read_any() {
        return in.read_any();
    }

    public boolean read_boolean() {
        // Each primitive read takes the next item from the current decoder, so its result depends
        // on the byte order that decode set.
        return in.read_boolean();
    }

    public char read_char() {
        return in.read_char();
    }

    public char read_wchar() {
        return in.read_wchar();
    }

    public byte read_octet() {
        return in.read_octet();
    }

    public short read_short() {
        return in.read_short();
    }

    public short read_ushort() {
        return in.read_ushort();
    }

    public int read_long() {
        return in.read_long();
    }

    public int read_ulong() {
        return in.read_ulong();
    }

    public long read_longlong() {
        return in.read_longlong();
    }

    public long read_ulonglong() {
        return in.read_ulonglong();
    }

    public float read_float() {
        return in.read_float();
    }

    public double read_double() {
        return in.read_double();
    }

    public String read_string() {
        return in.read_string();
    }

    public String read_wstring() {
        return in.read_wstring();
    }

    public void read_boolean_array(boolean[] v, int off, int len) {
        // Array reads fill v[off] through v[off + len - 1] from the stream.
        in.read_boolean_array(v, off, len);
    }

    public void read_char_array(char[] v, int off, int len) {
        in.read_char_array(v, off, len);
    }

    public void read_wchar_array(char[] v, int off, int len) {
        in.read_wchar_array(v, off, len);
    }

    public void read_octet_array(byte[] v, int off, int len) {
        in.read_octet_array(v, off, len);
    }

    public void read_short_array(short[] v, int off, int len) {
        in.read_short_array(v, off, len);
    }

    public void read_ushort_array(short[] v, int off, int len) {
        in.read_ushort_array(v, off, len);
    }

    public void read_long_array(int[] v, int off, int len) {
        in.read_long_array(v, off, len);
    }

    public void read_ulong_array(int[] v, int off, int len) {
        in.read_ulong_array(v, off, len);
    }

    public void read_longlong_array(long[] v, int off, int len) {
        in.read_longlong_array(v, off, len);
    }

    public void read_ulonglong_array(long[] v, int off, int len) {
        in.read_ulonglong_array(v, off, len);
    }

    public void read_float_array(float[] v, int off, int len) {
        in.read_float_array(v, off, len);
    }

    public void read_double_array(double[] v, int off, int len) {
        in.read_double_array(v, off, len);
    }
}
