/*
 * Interface giving the peer ORB's major and minor version numbers.
 */
package com.ibm.CORBA.iiop;

/** The version of the ORB at the other end of a connection; 0 while it has not told it. */
public interface PartnerVersion {
    short getPartnerMajor();

    short getPartnerMinor();
}
