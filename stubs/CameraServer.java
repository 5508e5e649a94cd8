// Stand-in for the camera server, on this machine only. It answers GET /++video?cameraNum=N&codec=C
// for cameras 1 to 4 with a multipart/x-mixed-replace stream: JPEG frames that it draws, a few a
// second until the viewer goes, or with -clip the VOPs of a raw MPEG-4 part 2 clip (.m4v) as
// mp4v parts, once. Any other camera gets 404, any other codec a text/plain answer. With -auth a
// request without that user and password (Basic) gets 401. With -https it listens for TLS with
// the key store given by javax.net.ssl.keyStore.
// Usage: CameraServer <port> [-https] [-auth user:password] [-clip file.m4v]
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLServerSocketFactory;

import org.jcodec.codecs.mpeg4.MPEG4Decoder;
import org.jcodec.common.model.Size;

public class CameraServer
{
	static final String			BOUNDARY = "--camframe";

	String						gAuthorization = null;
	byte[]						gClip = null;

	public static void main(String[] args) throws Exception
	{
		final CameraServer server = new CameraServer();
		boolean https = false;

		for (int i = 1; i < args.length; i++)
		{
			if (args[i].equals("-https"))
				https = true;
			else if (args[i].equals("-auth"))
				server.gAuthorization = "Basic " + Base64.getEncoder().encodeToString(args[++i].getBytes());
			else if (args[i].equals("-clip"))
				server.gClip = Files.readAllBytes(Paths.get(args[++i]));
		}

		int port = Integer.parseInt(args[0]);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		ServerSocket listener = https ? SSLServerSocketFactory.getDefault().createServerSocket(port, 50, loopback) : new ServerSocket(port, 50, loopback);

		while (true)
		{
			final Socket socket = listener.accept();
			new Thread(() -> server.serve(socket)).start();
		}
	}

	void serve(Socket socket)
	{
		try (Socket s = socket)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			OutputStream out = s.getOutputStream();
			String request = in.readLine();
			String authorization = null;

			for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine())
			{
				if (line.toLowerCase().startsWith("authorization:"))
					authorization = line.substring("authorization:".length()).trim();
			}
			System.out.println(request);

			Matcher query = Pattern.compile("cameraNum=([^& ]*)&codec=([^& ]*)").matcher(request);

			if (gAuthorization != null && !gAuthorization.equals(authorization))
				write(out, "HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"camera\"\r\n\r\n");
			else if (!query.find() || !query.group(1).matches("[1-4]"))
				write(out, "HTTP/1.0 404 Not Found\r\n\r\n");
			else if (query.group(2).equals("jpeg"))
			{
				writeStreamHeaders(out, 320, 240);
				for (int n = 0; ; n++)
				{
					writePart(out, "image/jpeg", drawFrame(n));
					Thread.sleep(200);
				}
			}
			else if (query.group(2).equals("mp4v") && gClip != null)
			{
				Size size = new MPEG4Decoder().getCodecMeta(ByteBuffer.wrap(gClip)).getSize();
				writeStreamHeaders(out, size.getWidth(), size.getHeight());

				// One VOP (00 00 01 B6) a part; the stream's header bytes stay with the first.
				List<Integer> cuts = new ArrayList<Integer>();
				for (int i = 0; i + 3 < gClip.length; i++)
				{
					if (gClip[i] == 0 && gClip[i + 1] == 0 && gClip[i + 2] == 1 && gClip[i + 3] == (byte) 0xB6)
						cuts.add(cuts.isEmpty() ? 0 : i);
				}
				cuts.add(gClip.length);
				for (int k = 0; k + 1 < cuts.size(); k++)
				{
					writePart(out, "image/mp4v", Arrays.copyOfRange(gClip, cuts.get(k), cuts.get(k + 1)));
					Thread.sleep(200);
				}
				write(out, BOUNDARY + "--\r\n");
			}
			else
				write(out, "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nCodec " + query.group(2) + " is not served here\r\n");
		}
		catch (Exception e)
		{
			// The viewer went away.
		}
	}

	static void write(OutputStream out, String text) throws IOException
	{
		out.write(text.getBytes("ISO-8859-1"));
	}

	static void writeStreamHeaders(OutputStream out, int width, int height) throws IOException
	{
		write(out, "HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=" + BOUNDARY.substring(2) +
				"\r\nss-width: " + width + "\r\nss-height: " + height + "\r\nss-depth: 24\r\n\r\n");
	}

	static void writePart(OutputStream out, String type, byte[] data) throws IOException
	{
		write(out, BOUNDARY + "\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length + "\r\n\r\n");
		out.write(data);
		write(out, "\r\n");
	}

	/**
	 * A frame whose colour and number change from frame to frame.
	 */
	static byte[] drawFrame(int n) throws IOException
	{
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((n % 12) / 12f, 1f, 1f));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.black);
		g.drawString("Frame " + n, 10, 20);
		g.dispose();

		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpeg", jpeg);
		return jpeg.toByteArray();
	}
}
