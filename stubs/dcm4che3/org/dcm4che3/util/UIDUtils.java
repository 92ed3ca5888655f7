// Stand-in for the dcm4che3 class org.dcm4che3.util.UIDUtils (new unique UIDs).
package org.dcm4che3.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

/** UIDs under the 2.25 root: the decimal form of a random UUID (PS3.5 B.2). */
public final class UIDUtils {

	public static final String IMPLEMENTATION_CLASS_UID = "2.25.217934217468190372401297106853612853870";
	public static final String IMPLEMENTATION_VERSION_NAME = "MVIEW_DCM";

	private UIDUtils() {
	}

	public static String createUID() {
		UUID u = UUID.randomUUID();
		byte[] b = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
		return "2.25." + new BigInteger(1, b);
	}
}
