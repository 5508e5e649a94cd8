/*
 * Splits an HTTP multipart answer into header blocks and part bodies. A caller passes the first
 * boundary line with skipToBoundary, then reads each part with readHeaders and readToBoundary
 * until isAtStreamEnd is true. gStreamEnd is set by any read that meets the end of input, or by a
 * closing boundary, and nothing clears it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Reads a multipart answer part by part. It reads the connection's stream one byte at a time and
 * buffers nothing, so the caller can go on reading the same stream after any call.
 */
public class StreamSplit
{
	DataInputStream				gInStream;
	boolean						gStreamEnd = false;

	public StreamSplit(DataInputStream inStream)
	{
		gInStream = inStream;
	}

	/**
	 * Reads lines up to the empty line that ends a header block and keeps each "Name: value" under
	 * its lower-case name. Lines without a colon, such as the rest of the status line, are passed
	 * over.
	 */
	public Hashtable<String, String> readHeaders() throws IOException
	{
		Hashtable<String, String>	headers = new Hashtable<String, String>();
		String						line;

		while (!gStreamEnd && (line = readLine()).length() > 0)
		{
			int colon = line.indexOf(':');

			if (colon != -1)
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		return headers;
	}

	/**
	 * Reads past the line that starts with the boundary.
	 */
	public void skipToBoundary(String boundary) throws IOException
	{
		String	line;

		do
			line = readLine();
		while (!gStreamEnd && !line.startsWith(boundary));
	}

	/**
	 * Returns the bytes up to the CRLF before the next boundary line and consumes that line. A
	 * closing boundary or the end of input marks the stream as ended; at the end of input the
	 * bytes read so far are returned.
	 */
	public byte[] readToBoundary(String boundary) throws IOException
	{
		ResizableByteArrayOutputStream	body = new ResizableByteArrayOutputStream();
		byte[]							marker = ("\r\n" + boundary).getBytes("ISO-8859-1");
		int								matched = 0;
		int								c;

		// Example with boundary "--abc": in "--ab\r\r\n--abc" the second CR fails to match LF but
		// sets the count back to 1. The LF and "--abc" that follow then bring it to 7.
		while (matched < marker.length)
		{
			if ((c = gInStream.read()) == -1)
			{
				gStreamEnd = true;
				return body.toByteArray();
			}
			body.write(c);
			// CR starts the marker and stands nowhere else in it, so a mismatch restarts there.
			if (c == marker[matched])
				matched++;
			else
				matched = (c == '\r') ? 1 : 0;
		}
		// Every marker byte was also written to body, so cutting off the marker's length leaves
		// only the bytes before the CRLF.
		body.resize(body.size() - marker.length);

		// "--" right after the boundary closes the stream.
		if (readLine().startsWith("--"))
			gStreamEnd = true;
		return body.toByteArray();
	}

	public boolean isAtStreamEnd()
	{
		return gStreamEnd;
	}

	/**
	 * Reads one line without its CR LF; at the end of input it marks the stream as ended.
	 */
	private String readLine() throws IOException
	{
		StringBuilder	line = new StringBuilder();
		int				c;

		// A lone LF also ends a line, and a CR is dropped wherever it stands.
		while ((c = gInStream.read()) != '\n')
		{
			if (c == -1)
			{
				gStreamEnd = true;
				break;
			}
			if (c != '\r')
				line.append((char) c);
		}
		return line.toString();
	}
}
