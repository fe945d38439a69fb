package eu.ixnoria.utils.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that writes to the wrapped stream. write(byte[],int,int) goes to the wrapped
 * stream in one call, not through write(int), so a subclass that overrides write(int) to encode
 * can pass its encoded bytes on with super.write(b, off, len).
 */
public class OutputStreamWrapper extends OutputStream
{
	protected final OutputStream os;

	public OutputStreamWrapper(OutputStream os)
	{
		this.os = os;
	}

	@Override
	public void write(int b) throws IOException
	{
		os.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		os.write(b, off, len);
	}

	@Override
	public void flush() throws IOException
	{
		os.flush();
	}
}
