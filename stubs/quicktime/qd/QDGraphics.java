// Stand-in for QuickTime for Java's offscreen graphics world, which no registry serves: a buffer of
// 4 bytes a pixel in the pixel format it was made with ('BGRA', or 32 for ARGB).
package quicktime.qd;

import quicktime.util.RawEncodedImage;

public class QDGraphics
{
	int							gPixelFormat;
	PixMap						gPixMap;

	public QDGraphics(int pixelFormat, QDRect bounds)
	{
		gPixelFormat = pixelFormat;
		gPixMap = new PixMap(new RawEncodedImage(new byte[bounds.getWidth() * 4 * bounds.getHeight()], bounds.getWidth() * 4));
	}

	public int getPixelFormat()
	{
		return gPixelFormat;
	}

	public PixMap getPixMap()
	{
		return gPixMap;
	}
}
