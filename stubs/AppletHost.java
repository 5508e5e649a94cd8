// Stand-in for the browser page that hosts the applet: a Frame holding CamViewerApplet, with an
// AppletStub whose code base and parameters come from the command line.
// Usage: AppletHost <code base URL> [Name=value ...]
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Hashtable;

public class AppletHost implements AppletStub
{
	URL							gCodeBase;
	Hashtable<String, String>	gParameters = new Hashtable<String, String>();

	public static void main(String[] args) throws Exception
	{
		open(args);
	}

	/**
	 * Shows the applet and starts it as a page would; closing the window stops and destroys it
	 * and ends the program.
	 */
	static CamViewerApplet open(String... args) throws Exception
	{
		AppletHost host = new AppletHost();
		host.gCodeBase = new URL(args[0]);
		for (int i = 1; i < args.length; i++)
		{
			int eq = args[i].indexOf('=');
			host.gParameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}

		final CamViewerApplet applet = new CamViewerApplet();
		final Frame frame = new Frame("CamViewerApplet");
		applet.setStub(host);
		applet.setPreferredSize(new Dimension(320, 240));
		frame.add(applet);
		frame.pack();
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				applet.stop();
				applet.destroy();
				frame.dispose();
				System.exit(0);
			}
		});
		applet.init();
		frame.setVisible(true);
		applet.start();
		return applet;
	}

	/**
	 * True even before start and after stop, unlike a browser, which reports the applet active
	 * only between those two calls.
	 */
	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		return gCodeBase;
	}

	public URL getCodeBase()
	{
		return gCodeBase;
	}

	public String getParameter(String name)
	{
		return gParameters.get(name);
	}

	/**
	 * Null here, whereas a browser supplies a context.
	 */
	public AppletContext getAppletContext()
	{
		return null;
	}

	public void appletResize(int width, int height)
	{
	}
}
