// Stand-in for QuickTime for Java's memory handle, which no registry serves: it holds bytes.
package quicktime.util;

public class QTHandle
{
	byte[]						gBytes;

	public QTHandle(byte[] bytes)
	{
		gBytes = bytes;
	}

	public byte[] getBytes()
	{
		return gBytes;
	}
}
