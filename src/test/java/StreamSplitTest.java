/*
 * Feeds StreamSplit fixed ISO-8859-1 text, in which each char is one byte of the same value, and
 * checks headers, part bodies and the end flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import org.junit.Test;

public class StreamSplitTest
{
	static DataInputStream input(String text) throws Exception
	{
		return new DataInputStream(new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
	}

	static String text(byte[] bytes) throws Exception
	{
		return new String(bytes, "ISO-8859-1");
	}

	@Test
	public void headersAreLowerCasedTrimmedAndLeaveTheRestUnread() throws Exception
	{
		// The leading " OK" line has no colon and is skipped, so three headers remain.
		DataInputStream in = input(" OK\r\nContent-Type:  text/plain \r\nSS-Width: 640\r\nX-Time: 12:30:05\r\n\r\nbody");
		Hashtable<String, String> headers = new StreamSplit(in).readHeaders();

		assertEquals(3, headers.size());
		assertEquals("text/plain", headers.get("content-type"));
		assertEquals("640", headers.get("ss-width"));
		assertEquals("12:30:05", headers.get("x-time"));
		// Reading "body" next shows that readHeaders stopped right after the empty line.
		assertEquals("body", in.readLine());
	}

	@Test
	public void partsEndAtTheBoundaryLineAndTheClosingOneEndsTheStream() throws Exception
	{
		// The first body holds near misses, "\r\n-- \n" and "--ab\r", before the real boundary.
		// The second part has no headers and ends at the closing "--abc--".
		StreamSplit split = new StreamSplit(input("preamble\r\n--abc\r\nContent-Type: image/jpeg\r\n\r\n\r\n-- \n--ab\r\r\n--abc\r\n\r\nxy\r\n--abc--\r\n"));

		split.skipToBoundary("--abc");
		assertEquals("image/jpeg", split.readHeaders().get("content-type"));
		assertEquals("\r\n-- \n--ab\r", text(split.readToBoundary("--abc")));
		assertFalse(split.isAtStreamEnd());
		split.readHeaders();
		assertEquals("xy", text(split.readToBoundary("--abc")));
		assertTrue(split.isAtStreamEnd());
	}

	@Test
	public void endOfInputEndsTheStream() throws Exception
	{
		StreamSplit cut = new StreamSplit(input("--abc\r\n\r\npartial"));
		cut.skipToBoundary("--abc");
		cut.readHeaders();
		assertEquals("partial", text(cut.readToBoundary("--abc")));
		assertTrue(cut.isAtStreamEnd());

		// The input ends inside the headers, before their empty line.
		StreamSplit ended = new StreamSplit(input("--abc\r\nContent-Type: image/jpeg\r\n"));
		ended.skipToBoundary("--abc");
		ended.readHeaders();
		assertTrue(ended.isAtStreamEnd());
	}
}
