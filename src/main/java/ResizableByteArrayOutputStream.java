import java.io.ByteArrayOutputStream;

// Byte array output stream whose valid length can be set directly

class ResizableByteArrayOutputStream extends ByteArrayOutputStream
{
	public ResizableByteArrayOutputStream()
	{
		super();
	}
		
	/**
	 * Sets the valid length directly; nothing checks it against the buffer.
	 */
	public void resize(int size)
	{
		count = size;
	}
}
