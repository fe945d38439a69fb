package eu.ixnoria.utils.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that reads from the wrapped stream, for subclasses that add their own framing.
 */
public class InputStreamWrapper extends InputStream
{
	protected final InputStream is;

	public InputStreamWrapper(InputStream is)
	{
		this.is = is;
	}

	@Override
	public int read() throws IOException
	{
		return is.read();
	}
}
