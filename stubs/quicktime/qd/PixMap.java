// Stand-in for QuickTime for Java's pixel map, which no registry serves: it holds the pixel data.
package quicktime.qd;

import quicktime.util.RawEncodedImage;

public class PixMap
{
	RawEncodedImage				gPixelData;

	PixMap(RawEncodedImage pixelData)
	{
		gPixelData = pixelData;
	}

	public RawEncodedImage getPixelData()
	{
		return gPixelData;
	}
}
