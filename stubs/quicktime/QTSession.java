// Stand-in for QuickTime for Java's session, which no registry serves: nothing needs opening here.
package quicktime;

public class QTSession
{
	/**
	 * Does nothing here, whereas QuickTime for Java's open initializes QuickTime.
	 */
	public static void open()
	{
	}
}
