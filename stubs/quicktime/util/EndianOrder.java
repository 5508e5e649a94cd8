// Stand-in for QuickTime for Java's byte order helper, which no registry serves.
package quicktime.util;

import java.nio.ByteOrder;

public class EndianOrder
{
	public static boolean isNativeLittleEndian()
	{
		return ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
	}
}
