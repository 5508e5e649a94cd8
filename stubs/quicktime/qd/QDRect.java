// Stand-in for QuickTime for Java's rectangle, which no registry serves: a width and a height.
package quicktime.qd;

public class QDRect
{
	int							gWidth;
	int							gHeight;

	public QDRect(int width, int height)
	{
		gWidth = width;
		gHeight = height;
	}

	public int getWidth()
	{
		return gWidth;
	}

	public int getHeight()
	{
		return gHeight;
	}
}
