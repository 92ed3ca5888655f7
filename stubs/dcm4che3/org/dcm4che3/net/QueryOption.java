// Stand-in for the dcm4che3 enum org.dcm4che3.net.QueryOption (extended C-FIND negotiation). The
// dcmtk tools the stand-in runs negotiate none, and the program only passes the empty set.
package org.dcm4che3.net;

public enum QueryOption {
}
