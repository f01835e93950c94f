/*
 * Splits a packed partner version into its two 16-bit halves and decides from them whether a
 * partner uses old repository IDs.
 */
package com.ibm.rmi.util;

/**
 * Partner versions as the partner-version service context carries them: a ulong with the major
 * version in the high 16 bits and the minor in the low 16.
 */
public final class PartnerVersionUtil {
    /** The major version recorded for an ORB11 partner, which sends a packed version of 0. */
    private static final short ORB11 = 1;

    private PartnerVersionUtil() {
    }

    public static short unpackMajor(int packed) {
        // Unsigned shift, then narrow: 0x00020003 gives major 2.
        return (short) (packed >>> 16);
    }

    public static short unpackMinor(int packed) {
        // The cast keeps the low 16 bits: 0x00020003 gives minor 3.
        return (short) packed;
    }

    public static short getORB11() {
        return ORB11;
    }

    /**
     * True for partners up to version 1.1, the ORB11 line, which write old repository IDs. A
     * major of 0 means the partner has not told its version.
     */
    public static boolean useOldRepID(short major, short minor) {
        // Major 1 with minor 0 or 1 gives true; major 2 with any minor, or major 0, gives false.
        return major == ORB11 && minor <= 1;
    }
}
