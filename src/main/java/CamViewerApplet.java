/*
 * Runs an applet that pulls a live camera stream from the host it was loaded from and paints each
 * frame across its whole area. init builds the request text from applet parameters, and start
 * launches one thread that executes run. That thread sends an HTTP request, plain or over SSL, and
 * answers 404 and 401 replies, prompting through a modal dialog when credentials are needed. It
 * then reads a multipart stream: JPEG parts are decoded by the AWT toolkit, and MPEG-4 parts by a
 * QuickTime decompression sequence whose output buffer backs a BufferedImage. paint shares
 * gDrawingVideoFlag and gErrorString with the thread and draws only a status text while no video
 * is showing.
 */
import com.sun.net.ssl.internal.ssl.Provider;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.iharder.Base64;

import quicktime.QTSession;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.image.CodecComponent;
import quicktime.std.image.DSequence;
import quicktime.std.image.ImageDescription;
import quicktime.util.EndianOrder;
import quicktime.util.QTHandle;
import quicktime.util.RawEncodedImage;

public class CamViewerApplet extends Applet implements Runnable
{
	Image						gImage = null;
	/**
	 * Backing array of the BufferedImage built for MPEG-4 frames, so copying decoded pixels into
	 * it changes what gImage draws without building a new image.
	 */
	int							gPixelData[];
	/**
	 * Offscreen QuickTime graphics world the decompression sequence writes each decoded frame
	 * into.
	 */
	QDGraphics					gGrafWorld;

	MediaTracker				gTracker = null;
	URL							gMainURL = null;
	int							gPort;
	Thread						gRunner = null;
	String						gErrorString = null;

	Toolkit						gToolkit = Toolkit.getDefaultToolkit();
	Socket						gSocket = null;
	SSLSocket                                       gSSLSocket = null;
	String						gUsername = null;
	String						gPassword = null;
	String						gCameraName = null;

	String						gStreamURLStart = null;
	String						gHTTPRequest = null;
	String						gAuthParamString = null;
	String						gAuthRequiredString = null;
	
	int							gVideoWidth;
	int							gVideoHeight;
	int							gVideoDepth;

	DSequence					gSeq = null;
	
	/**
	 * Set once a frame has been drawn so that paint stops covering the video with its grey
	 * background; cleared on every error and reconnect.
	 */
	boolean 					gDrawingVideoFlag = false;
	/**
	 * Volatile because destroy sets it on the browser's thread while the stream thread reads it in
	 * its catch block.
	 */
	volatile boolean			gDestroyedFlag = false;

	public void init()
	{
		gTracker = new MediaTracker(this);
		gMainURL = getCodeBase();
		gPort = gMainURL.getPort();
		if (gPort == -1)
			gPort = gMainURL.getDefaultPort();
		if (gPort == -1)
			gPort = 80;

		gCameraName = getParameter("CameraName");
		gAuthParamString = getParameter("Auth");
		gAuthRequiredString = getParameter("Authrequired");
		// Only the request line and User-Agent header; run appends an optional Authorization
		// header and the blank line that ends the request on each attempt.
		gStreamURLStart = "GET /++video?cameraNum=" + getParameter("CameraNum") + "&codec=" + getParameter("Codec") + " HTTP/1.0\r\n" +
				"User-Agent: CamViewerApplet\r\n";
	}
	
	private void GetUsernameAndPassword()
	{
		String	promptString = "  Authentication required";
		
		if (gCameraName != null)
		{
			promptString += " for \"" + gCameraName + "\"";
		}
		promptString += ":";
		
		// Modal, so show blocks the stream thread until one of the listeners below disposes the
		// dialog, and the credentials are set before run reads them.
		final Dialog jd = new Dialog(findParentFrame(), "Authentication", true);
		jd.setResizable(false);
		jd.setLayout(new BorderLayout(10, 10));
		
		Panel 		promptPanel = new Panel();
		Panel 		dataPanel = new Panel();
		Panel 		buttonPanel = new Panel();
		
		promptPanel.setLayout(new GridLayout(2, 1));
		dataPanel.setLayout(new GridLayout(2, 2, 4, 4));
		
		promptPanel.add(new Label(""));
		promptPanel.add(new Label(promptString));
		
		final TextField usernameTextField = new TextField(20);
		final TextField passwordTextField = new TextField(20);
		passwordTextField.setEchoChar('*');
		
		dataPanel.add(new Label("  Username:"));
		dataPanel.add(usernameTextField);
		dataPanel.add(new Label("  Password:"));
		dataPanel.add(passwordTextField);
		
		Button cancelButton = new Button("Cancel");
		Button okButton = new Button("OK");
		
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Cancel leaves gUsername and gPassword as they were.
				jd.dispose();
			}
		});

		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				gUsername = usernameTextField.getText();
				gPassword = passwordTextField.getText();
				jd.dispose();
			}
		});
		
		jd.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent evt)
			{
				jd.dispose();
			}
		});
		
		buttonPanel.add(cancelButton);
		buttonPanel.add(okButton);
		
		jd.add(promptPanel, BorderLayout.NORTH);
		jd.add(dataPanel, BorderLayout.CENTER);
		jd.add(buttonPanel, BorderLayout.SOUTH);
		jd.add(new Label(""), BorderLayout.WEST);
		jd.add(new Label(""), BorderLayout.EAST);
		jd.pack();
		jd.show();
		usernameTextField.requestFocus();
	}
	
	private Frame findParentFrame()
	{
		// Walks up the container chain and returns the first Frame, or null if the applet is not
		// inside one.
		for(Container c = this; c != null; c = c.getParent())
		{
			if (c instanceof Frame)
				return (Frame) c;
		}
		
		return null;
	}
	
	/**
	 * Ends the stream thread and closes whichever socket is open; errors are ignored because the
	 * applet is being torn down anyway.
	 */
	public void destroy()
	{
		gDestroyedFlag = true;
		if (gRunner != null)
			gRunner.interrupt();
		try
		{
			if (gSocket != null)
				gSocket.close();
			
			if (gSSLSocket != null)
				gSSLSocket.close();
		}
		catch (Exception e)
		{
		}
	}

	public void start()
	{
		if (gRunner == null)
		{
			gRunner = new Thread(this);
			gRunner.start();
		}
	}

	/**
	 * Outer loop reconnects. Before the first successful stream setup any exception ends the
	 * thread; after that, errors are shown and a new connection is tried every 10 seconds until
	 * the applet is destroyed.
	 */
	public void run()
	{
		// These locals outlive a single connection; the flags carry the authentication state
		// between the passes of the inner retry loop.
		DataInputStream		inStream = null;
		DataOutputStream	outStream = null;
		StreamSplit 		ssplit = null;
		Hashtable			headers = null;
		String				ctype = null;
		String				boundaryString = null;

		byte				byte1 = 0, byte2 = 0, byte3 = 0;
		ImageDescription	imageDesc = null;
		boolean				connectedFlag = false;
		boolean				authRequiredFlag = false;
		boolean				authRequestedFlag = false;
		
		while (true)
		{
			try
			{
				// Reached only after a stream was once set up and then failed: old sockets are
				// closed, the auth flags are reset, and the error stays on screen for 10 seconds
				// before painting the loading text again.
				if (connectedFlag)
				{
					gDrawingVideoFlag = false;
					authRequiredFlag = false;
					authRequestedFlag = false;
					// Close the broken connection before a new one replaces it.
					if (gSocket != null)
						gSocket.close();
					if (gSSLSocket != null)
						gSSLSocket.close();
					// sleep is static and pauses the current thread, which is this stream thread;
					// an interrupt from destroy ends up in the catch below with gDestroyedFlag
					// set.
					gRunner.sleep(10000);
					gErrorString = null;
					paint(getGraphics());
				}
									
				do
				{					
					// Rebuilt from scratch on every attempt so a retry after a 401 does not repeat
					// an earlier Authorization header.
					gHTTPRequest = gStreamURLStart;
					
					// Once set, gAuthParamString is kept across reconnects, so the user is
					// prompted only after a 401 or when the Authrequired parameter is present and
					// no credentials are known yet.
					if (gAuthParamString != null)
						gHTTPRequest += "Authorization: Basic " + gAuthParamString + "\r\n";
					else if (gAuthRequiredString != null || authRequiredFlag)
					{
						GetUsernameAndPassword();
						authRequestedFlag = true;
						String 	upString = gUsername + ":" + gPassword;
						gAuthParamString = Base64.encodeBytes(upString.getBytes());
						gHTTPRequest += "Authorization: Basic " + gAuthParamString + "\r\n";
					}
					
					gHTTPRequest += "\r\n";
					
					if (gMainURL.getProtocol().equals("https"))
					{
						// Initialised with null key and trust managers, which makes the context
						// use the platform defaults.
						SSLContext 	 sc = SSLContext.getInstance("SSL");
						sc.init(null, null, new SecureRandom());
						Security.addProvider(new Provider());

						SSLSocketFactory sslFactory = sc.getSocketFactory();
						gSSLSocket = (SSLSocket) sslFactory.createSocket(gMainURL.getHost(), gPort);
						outStream = new DataOutputStream(gSSLSocket.getOutputStream());
						inStream = new DataInputStream(new BufferedInputStream(gSSLSocket.getInputStream()));
					}
					else
					{
						gSocket = new Socket(gMainURL.getHost(), gPort);
						outStream = new DataOutputStream(gSocket.getOutputStream());
						inStream = new DataInputStream(new BufferedInputStream(gSocket.getInputStream()));
					}
	
					outStream.writeBytes(gHTTPRequest);
					
					// Skips the protocol version up to the first space, so the next three bytes
					// are the status code digits.
					do
					{
						byte1 = inStream.readByte();
					}
					while (byte1 != 0x20);
					
					byte1 = inStream.readByte();
					byte2 = inStream.readByte();
					byte3 = inStream.readByte();
					
					if (byte1 == 0x34 && byte2 == 0x30 && byte3 == 0x34)
					{
						throw new Exception("File not found");
					}

					// A first 401 closes the socket, clears the stored credentials and loops so
					// the next pass prompts; a second 401 after prompting ends with an error.
					if (byte1 == 0x34 && byte2 == 0x30 && byte3 == 0x31)
					{
						if (authRequestedFlag)
							throw new Exception("Incorrect username or password");
							
					    if (gSocket != null)
							gSocket.close();
					    if (gSSLSocket != null)
							gSSLSocket.close();
						
						gSocket = null;
						gSSLSocket = null;
						gAuthParamString = null;
						authRequiredFlag = true;
						continue;
					}
					
					// Any status other than 404 or 401 is accepted here; the content-type check
					// below catches text error pages.
					break;
				}
				while (true);
				
				ssplit = new StreamSplit(inStream);
				headers = ssplit.readHeaders();
			
				ctype = (String) headers.get("content-type");
				
				if (ctype == null)
					throw new Exception("No main content-type");
				
				if (ctype.indexOf("text") != -1)
				{
					String	response = null;
					
					// Error message - pass it on
					while ((response = inStream.readLine()) != null)
					    System.out.println(response);

					throw new Exception("Connection error");
				}
				
				// For example, a content-type of multipart/x-mixed-replace;boundary=frame gives
				// the boundary "--frame"; without a boundary parameter the bare "--" is used.
				int bidx = ctype.indexOf("boundary=");
				boundaryString = "--";
				
				if (bidx != -1)
				{
					boundaryString = ctype.substring(bidx + "boundary=".length());
					ctype = ctype.substring(0, bidx);
					
					if (!boundaryString.startsWith("--"))
						boundaryString = "--" + boundaryString;
				}

				// ctype is reused to hold each optional size header; a missing header leaves the
				// previous value of the field, which starts at 0.
				ctype = (String) headers.get("ss-width");
				
				if (ctype != null)
					gVideoWidth = Integer.parseInt(ctype);
					
				ctype = (String) headers.get("ss-height");
				
				if (ctype != null)
					gVideoHeight = Integer.parseInt(ctype);
					
				ctype = (String) headers.get("ss-depth");
				
				if (ctype != null)
					gVideoDepth = Integer.parseInt(ctype);
				
				
				ssplit.skipToBoundary(boundaryString);
				// Set only after the main headers and the first boundary have been read, so
				// failures before this point end the thread instead of retrying.
				connectedFlag = true;
				
				while (true)
				{
					headers = ssplit.readHeaders();
	
					// A closed stream or an empty part returns from run, which ends the thread
					// without the 10-second reconnect.
					if (ssplit.isAtStreamEnd())
						return;
						
					ctype = (String) headers.get("content-type");

					if (ctype == null)
						throw new Exception("No image content-type");
					
					if (ctype.startsWith("image/jpeg"))
					{
						byte[] img = ssplit.readToBoundary(boundaryString);
						
						if (img.length == 0)
							return;

						gImage = gToolkit.createImage(img);

						if (gImage == null)
							throw new Exception("No image data received");

						gTracker.addImage(gImage, 0);
						// Waits up to 5 seconds for the toolkit to finish decoding; the image is
						// drawn even if the wait times out.
						gTracker.waitForAll(5000);

						gDrawingVideoFlag = true;
						// Scales the frame to the applet's current size instead of keeping the
						// stream's own size.
						getGraphics().drawImage(gImage, 0, 0, getSize().width, getSize().height, this);

						// Removing and flushing each frame keeps the tracker and image resources
						// from growing with every part.
						gTracker.removeImage(gImage);

						gImage.flush();
						gImage = null;
					}
					else if (ctype.startsWith("image/mp4v"))
					{
						// The decoder, graphics world and image are built from the first MPEG-4
						// part only and then reused, including after reconnects, so later size
						// headers do not change them.
						if (gSeq == null)
						{
							byte[]				esdsData = 
									{	(byte)0, (byte)0, (byte)0, (byte)0, (byte)3, (byte)55, (byte)0, (byte)0, (byte)31, 
										(byte)4, (byte)47, (byte)32, (byte)17, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, 
										(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)5, (byte)32, 
										(byte)0, (byte)0, (byte)1, (byte)176, (byte)243, (byte)0, (byte)0, (byte)1, (byte)181, 
										(byte)14, (byte)224, (byte)64, (byte)192, (byte)207, (byte)0, (byte)0, (byte)1, (byte)0, 
										(byte)0, (byte)0, (byte)1, (byte)32, (byte)0, (byte)132, (byte)64, (byte)250, 
										(byte)40, (byte)96, (byte)33, (byte)224, (byte)163, (byte)31, (byte)6, 
										(byte)1, (byte)2, (byte)0, (byte)0, (byte)0, (byte)0 
									};

							// Opened here, just before the first QuickTime object is created.
							QTSession.open();

							imageDesc = new ImageDescription(0x6D703476);	// 'mp4v'
							imageDesc.setCType(0x6D703476);
							imageDesc.setWidth(gVideoWidth);
							imageDesc.setHeight(gVideoHeight);
							imageDesc.setDepth(gVideoDepth);
							imageDesc.setSpatialQuality(512);
							imageDesc.setTemporalQuality(512);
							imageDesc.setClutID(-1);
							imageDesc.setFrameCount(1);
							imageDesc.setHRes(72.0f);
							imageDesc.setVRes(72.0f);
							imageDesc.setRevisionLevel(1);
							imageDesc.setVendor(0x6170706C);	// 'appl'
							imageDesc.setVersion(2);
						
							QTHandle esdsHandle = new QTHandle(esdsData);
							imageDesc.addExtension(0x65736473, esdsHandle);	// 'esds'
	
							QDRect				srcRect = imageDesc.getBounds();
							QDRect				dstRect = new QDRect(getSize().width, getSize().height);
					
							// 'BGRA' on little-endian hosts, 32-bit ARGB otherwise
							if (EndianOrder.isNativeLittleEndian())
								gGrafWorld = new QDGraphics(0x42475241, srcRect);
							else
								gGrafWorld = new QDGraphics(32, srcRect);
	
							// Decodes into gGrafWorld over the source bounds, choosing the fastest
							// codec; the arguments are passed unchanged to QuickTime.
							gSeq = new DSequence(imageDesc, gGrafWorld, srcRect, null, null, 0, 512, CodecComponent.bestSpeedCodec);

							// Pixels are 32 bits, so row bytes divided by 4 gives ints per row;
							// for example, 1280 row bytes and a height of 240 give 320 ints per
							// row and 76800 ints in all.
							int intsPerRow = gGrafWorld.getPixMap().getPixelData().getRowBytes() / 4;
							int size = intsPerRow * srcRect.getHeight();
							gPixelData = new int[size];

							DataBuffer db = new DataBufferInt(gPixelData, size);
							// Masks only the three colour bytes, so the top byte of each pixel is
							// ignored and the image is drawn opaque.
							ColorModel colorModel = new DirectColorModel(32,	0xFF0000,	// Red
																				0xFF00,		// Green
																				0xFF);		// Blue

							int[] masks = { 0xFF0000, 0xFF00, 0xFF }; // RGB masks

							// Uses intsPerRow as the scanline stride so any padding at the end of
							// each QuickTime row is skipped rather than shifting later rows.
							WritableRaster raster = Raster.createPackedRaster(db, srcRect.getWidth(), srcRect.getHeight(), intsPerRow,
																							masks, null);

							gImage = new BufferedImage(colorModel, raster, false, null);
						}
						
						byte[] img = ssplit.readToBoundary(boundaryString);
						
						if (img.length == 0)
							return;

						RawEncodedImage encodedImage = new RawEncodedImage(img);
						gSeq.decompressFrameS(encodedImage, 0);

						// Copies the whole pixel buffer, padding included, into the array that
						// backs gImage.
						gGrafWorld.getPixMap().getPixelData().copyToArray(0, gPixelData, 0, gPixelData.length);

						gDrawingVideoFlag = true;
						getGraphics().drawImage(gImage, 0, 0, getSize().width, getSize().height, this);
					}
					else
					{
						throw new Exception("Invalid content-type");
					}
					
					// Pauses 20 milliseconds between parts.
					gRunner.sleep(20);
				}
			}
			catch (Exception e)
			{
				gDrawingVideoFlag = false;
				// Kept for paint to show; the outer loop then retries only if a stream had been
				// set up and the applet is still alive.
				gErrorString = "" + e;
				paint(getGraphics());
				if (!connectedFlag || gDestroyedFlag)
					return;
			}
		}
	}

	public void paint(Graphics g)
	{
		// Skipped while video is showing so that repaints do not wipe the last frame; also guards
		// against getGraphics returning null when the applet is not displayed.
		if (g != null && !gDrawingVideoFlag)
		{
			g.setColor(Color.lightGray);
			g.fillRect(0, 0, getWidth(), getHeight());
			
			g.setColor(Color.black);
	
			if (gErrorString != null)
				g.drawString(gErrorString, 10, 24);
			else if (gImage == null)
				g.drawString("Loading image...", 10, 24);
		}
	}
}
