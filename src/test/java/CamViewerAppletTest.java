/*
 * Runs CamViewerApplet end to end. startServer runs CameraServer.main on a daemon thread and waits
 * until it accepts connections. AppletHost.open then starts the applet with its parameters.
 * waitFor polls each condition, which samples the centre pixel with Robot or reads the applet's
 * gRunner, gSocket and gErrorString. closeWindows disposes every frame after each test, so windows
 * from earlier tests do not cover the next applet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.Robot;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/**
 * Each test runs the applet as AppletHost hosts it, against CameraServer on a free loopback port,
 * and reads the screen where its result is what is drawn.
 */
public class CamViewerAppletTest
{
	static String startServer(String scheme, String... options) throws Exception
	{
		final String[] args = new String[options.length + 1];
		// Binding port 0 gets a free port from the system. The socket closes before the server
		// starts, so the server can bind that port.
		try (ServerSocket free = new ServerSocket(0))
		{
			args[0] = "" + free.getLocalPort();
		}
		System.arraycopy(options, 0, args, 1, options.length);
		Thread server = new Thread(() ->
		{
			try
			{
				CameraServer.main(args);
			}
			catch (Exception e)
			{
				// Runnable cannot throw checked exceptions. A failure ends only this thread, and
				// the waitFor below then times out.
				throw new RuntimeException(e);
			}
		});
		// Daemon, so CameraServer's endless accept loop does not keep the JVM running after the
		// tests.
		server.setDaemon(true);
		server.start();
		waitFor("the server", () ->
		{
			try (Socket probe = new Socket("localhost", Integer.parseInt(args[0])))
			{
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}, 10);
		return scheme + "://localhost:" + args[0] + "/";
	}

	static void waitFor(String what, Callable<Boolean> condition, int seconds) throws Exception
	{
		// Checks the condition first, asserts the deadline only when the condition fails, then
		// sleeps 100 ms. With 10 seconds this gives about 100 polls before the assertion fails.
		for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.call(); Thread.sleep(100))
			assertTrue("no " + what + " in " + seconds + " s", System.currentTimeMillis() < end);
	}

	static Color centre(CamViewerApplet applet) throws Exception
	{
		Point p = applet.getLocationOnScreen();
		return new Robot().getPixelColor(p.x + applet.getWidth() / 2, p.y + applet.getHeight() / 2);
	}

	/** The server's frames are fully saturated; the status screen is light gray. */
	static boolean showsFrame(CamViewerApplet applet) throws Exception
	{
		Color c = centre(applet);
		// Example: a fully saturated hue such as (255, 0, 0) spreads 255 between its channels,
		// while lightGray (192, 192, 192) spreads 0. The 200 cut-off leaves room for compression
		// changes.
		return Math.max(c.getRed(), Math.max(c.getGreen(), c.getBlue())) - Math.min(c.getRed(), Math.min(c.getGreen(), c.getBlue())) > 200;
	}

	static void components(Container container, List<Component> all)
	{
		for (Component c : container.getComponents())
		{
			all.add(c);
			if (c instanceof Container)
				components((Container) c, all);
		}
	}

	/** Answers the modal prompt as a user would, after checking what it asks. */
	static void signIn(String prompt, String user, String password) throws Exception
	{
		List<Component> all = new ArrayList<Component>();
		waitFor("prompt", () ->
		{
			for (Window w : Window.getWindows())
			{
				if (w instanceof Dialog && w.isShowing())
					components(w, all);
			}
			return !all.isEmpty();
		}, 10);

		List<String> labels = new ArrayList<String>();
		List<TextField> fields = new ArrayList<TextField>();
		Button ok = null;
		for (Component c : all)
		{
			if (c instanceof Label)
				labels.add(((Label) c).getText());
			else if (c instanceof TextField)
				fields.add((TextField) c);
			else if (c instanceof Button && ((Button) c).getLabel().equals("OK"))
				ok = (Button) c;
		}
		assertTrue(labels.toString(), labels.contains(prompt));
		// The first text field found gets the user and the second gets the password, so this
		// relies on the order of the dialog's fields.
		fields.get(0).setText(user);
		fields.get(1).setText(password);
		ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "OK"));
	}

	@After
	public void closeWindows()
	{
		// dispose fires no windowClosing, so AppletHost's listener does not stop the applets or
		// call System.exit here.
		for (Frame frame : Frame.getFrames())
			frame.dispose();
	}

	@Test
	public void jpegView() throws Exception
	{
		CamViewerApplet applet = AppletHost.open(startServer("http"), "CameraNum=1", "Codec=jpeg");
		waitFor("frame", () -> showsFrame(applet), 10);
		Color first = centre(applet);
		// The server changes hue every frame, so a second, different colour shows that later parts
		// replace the first.
		waitFor("next frame", () -> showsFrame(applet) && !centre(applet).equals(first), 5);
	}

	@Test
	public void httpsView() throws Exception
	{
		File store = new File("target/camera.p12");
		// keytool refuses an alias that already exists, so a store left from an earlier run is
		// removed first.
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// One store serves as the server's key store and as the applet's trust store, so the
		// self-signed certificate is trusted. The properties are set before startServer creates
		// the default SSL server factory.
		for (String use : new String[] { "keyStore", "trustStore" })
		{
			System.setProperty("javax.net.ssl." + use, store.getPath());
			System.setProperty("javax.net.ssl." + use + "Password", "changeit");
		}

		CamViewerApplet applet = AppletHost.open(startServer("https", "-https"), "CameraNum=1", "Codec=jpeg");
		waitFor("frame over TLS", () -> showsFrame(applet), 10);
	}

	@Test
	public void mp4vViewStopsWhenTheStreamCloses() throws Exception
	{
		CamViewerApplet applet = AppletHost.open(startServer("http", "-clip", "src/test/resources/red.m4v"), "CameraNum=1", "Codec=mp4v");
		waitFor("red clip frame", () ->
		{
			Color c = centre(applet);
			return c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60;
		}, 10);
		// The clip is sent once and then closed with a closing boundary, after which the gRunner
		// thread is expected to end.
		waitFor("end of reading", () -> !applet.gRunner.isAlive(), 5);
	}

	@Test
	public void signIn() throws Exception
	{
		String codeBase = startServer("http", "-auth", "admin:secret");
		CamViewerApplet applet = AppletHost.open(codeBase, "CameraNum=1", "Codec=jpeg", "CameraName=Porch", "Authrequired=yes");
		// The label text must match exactly, including the leading spaces and the quoted
		// CameraName.
		signIn("  Authentication required for \"Porch\":", "admin", "secret");
		waitFor("frame after signing in", () -> showsFrame(applet), 10);

		// Without Authrequired the server's 401 opens the prompt; a wrong password is refused.
		CamViewerApplet refused = AppletHost.open(codeBase, "CameraNum=1", "Codec=jpeg");
		signIn("  Authentication required:", "admin", "wrong");
		waitFor("refusal", () -> !refused.gRunner.isAlive(), 10);
		assertEquals("java.lang.Exception: Incorrect username or password", refused.gErrorString);
	}

	@Test
	public void errorsAreShown() throws Exception
	{
		String codeBase = startServer("http");
		// Camera 9 fails CameraServer's [1-4] check and gets 404. Codec h264 gets a text/plain
		// answer instead of a multipart stream.
		CamViewerApplet missing = AppletHost.open(codeBase, "CameraNum=9", "Codec=jpeg");
		CamViewerApplet text = AppletHost.open(codeBase, "CameraNum=1", "Codec=h264");
		waitFor("errors", () -> !missing.gRunner.isAlive() && !text.gRunner.isAlive(), 10);
		assertEquals("java.lang.Exception: File not found", missing.gErrorString);
		assertEquals("java.lang.Exception: Connection error", text.gErrorString);
		assertEquals(Color.lightGray, centre(text));
	}

	@Test
	public void reconnectsTenSecondsAfterAnError() throws Exception
	{
		CamViewerApplet applet = AppletHost.open(startServer("http"), "CameraNum=1", "Codec=jpeg");
		waitFor("frame", () -> showsFrame(applet), 10);
		Socket first = applet.gSocket;

		// A connection that breaks while streaming.
		first.close();
		waitFor("error", () -> applet.gErrorString != null && centre(applet).equals(Color.lightGray), 5);
		long failed = System.currentTimeMillis();
		// A different gSocket object marks a new connection.
		waitFor("new connection", () -> applet.gSocket != first && showsFrame(applet), 15);
		// Allows a second's slack against the ten-second wait, because failed is stamped only once
		// polling has seen the error.
		assertTrue(System.currentTimeMillis() - failed > 9000);

		// Once destroyed, as closing the window does, it reconnects no more.
		applet.destroy();
		waitFor("end of reading", () -> !applet.gRunner.isAlive(), 5);
	}
}
