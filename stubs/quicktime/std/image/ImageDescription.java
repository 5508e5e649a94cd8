// Stand-in for QuickTime for Java's image description, which no registry serves: it keeps what is
// set on it and its extensions, such as the 'esds' decoder config.
package quicktime.std.image;

import java.util.Hashtable;

import quicktime.qd.QDRect;
import quicktime.util.QTHandle;

/**
 * Setters only store their values here. Nothing reads them except width and height, through
 * getBounds, whereas QuickTime uses the description, such as its cType, to decode.
 */
public class ImageDescription
{
	int						gCType;
	int						gWidth;
	int						gHeight;
	int						gDepth;
	int						gSpatialQuality;
	int						gTemporalQuality;
	int						gClutID;
	int						gFrameCount;
	float					gHRes;
	float					gVRes;
	int						gRevisionLevel;
	int						gVendor;
	int						gVersion;
	Hashtable<Integer, QTHandle>	gExtensions = new Hashtable<Integer, QTHandle>();

	public ImageDescription(int format)
	{
		gCType = format;
	}

	public void setCType(int cType)
	{
		gCType = cType;
	}

	public void setWidth(int width)
	{
		gWidth = width;
	}

	public void setHeight(int height)
	{
		gHeight = height;
	}

	public void setDepth(int depth)
	{
		gDepth = depth;
	}

	public void setSpatialQuality(int spatialQuality)
	{
		gSpatialQuality = spatialQuality;
	}

	public void setTemporalQuality(int temporalQuality)
	{
		gTemporalQuality = temporalQuality;
	}

	public void setClutID(int clutID)
	{
		gClutID = clutID;
	}

	public void setFrameCount(int frameCount)
	{
		gFrameCount = frameCount;
	}

	public void setHRes(float hRes)
	{
		gHRes = hRes;
	}

	public void setVRes(float vRes)
	{
		gVRes = vRes;
	}

	public void setRevisionLevel(int revisionLevel)
	{
		gRevisionLevel = revisionLevel;
	}

	public void setVendor(int vendor)
	{
		gVendor = vendor;
	}

	public void setVersion(int version)
	{
		gVersion = version;
	}

	public void addExtension(int type, QTHandle data)
	{
		gExtensions.put(type, data);
	}

	public QTHandle getExtension(int type)
	{
		return gExtensions.get(type);
	}

	public QDRect getBounds()
	{
		return new QDRect(gWidth, gHeight);
	}
}
