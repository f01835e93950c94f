/*
 * Adds to a CDR input stream the controls a GIOP reader needs: restarting decoding under the
 * version and byte order a message header names, and turning on the 8-byte alignment of a GIOP 1.2
 * body. A reader calls startMessage first, reads the header fields, then calls setMode(1) before
 * reading the body.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.rmi.corba.ORB;
import com.sun.corba.se.impl.protocol.giopmsgheaders.Message;
import com.sun.corba.se.spi.ior.iiop.GIOPVersion;

/** A CDR input stream whose GIOP version, byte order and body alignment can be set. */
public class EncoderInputStream extends CDRInputStream {
    public EncoderInputStream(ORB orb, byte[] data, int length) {
        super(orb, data, length);
    }

    /**
     * Starts decoding the data again from its first byte, as GIOP major.minor CDR in the given
     * byte order; a byte-order flag consumed later overrides the order.
     */
    public void setGIOPVersion(int major, int minor, boolean littleEndian) {
        decode(littleEndian, GIOPVersion.getInstance((byte) major, (byte) minor));
    }

    /** Mode 1: the next value read starts a GIOP 1.2 message body, which is 8-aligned. */
    public void setMode(byte mode) {
        // Any mode other than 1 turns the padding off.
        in.setHeaderPadding(mode == 1);
    }

    /** Reads past the 12-byte GIOP header of a message, taking its version and byte order. */
    public void startMessage() {
        // The version and byte order come from the raw bytes before decoding restarts, since the
        // order decides how everything after them is read.
        setGIOPVersion(data[4], data[5], (data[6] & Message.LITTLE_ENDIAN_BIT) != 0);
        // The 12 header bytes are consumed as octets, which need no alignment or byte order,
        // leaving the stream at offset 12 where the message's own fields begin.
        read_octet_array(new byte[12], 0, 12);
    }
}
