// Stand-in for QuickTime for Java's raw image data, which no registry serves: bytes in rows of
// rowBytes, either an encoded frame or the pixels of a graphics world.
package quicktime.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RawEncodedImage
{
	byte[]						gBytes;
	int							gRowBytes;

	public RawEncodedImage(byte[] bytes)
	{
		this(bytes, bytes.length);
	}

	public RawEncodedImage(byte[] bytes, int rowBytes)
	{
		gBytes = bytes;
		gRowBytes = rowBytes;
	}

	public byte[] getBytes()
	{
		return gBytes;
	}

	public int getRowBytes()
	{
		return gRowBytes;
	}

	/**
	 * Copies length ints from the byte offset on, each read in the machine's byte order.
	 */
	public void copyToArray(int offset, int[] dest, int destOffset, int length)
	{
		ByteBuffer.wrap(gBytes, offset, length * 4).order(ByteOrder.nativeOrder()).asIntBuffer().get(dest, destOffset, length);
	}
}
