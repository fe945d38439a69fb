/*
 * Socket whose streams change every outgoing line and watch incoming ones. The output stream
 * buffers bytes up to a newline, then passes the line through crypt, which appends a timestamp and
 * scrambles it, and sends the result. The input stream reads newline-ended lines, and on the line
 * equal to REQ it sends the ACK bytes through crypt straight on the raw output and returns the
 * following line instead. hello sends the greeting line through the same output wrapper.
 */
package eu.ixnoria.tjesgameschess.fics;

import eu.ixnoria.utils.io.InputStreamWrapper;
import eu.ixnoria.utils.io.OutputStreamWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class OpensealSocket extends Socket {
	/**
	 * XORed cyclically into every byte by crypt, byte i taking the key character at i modulo the
	 * key length.
	 */
	private static final String key = "Timestamp (FICS) v1.0 - programmed by Pieter Dunk.";

	private class OpensealInputStream extends InputStreamWrapper {
		private static final String REQ = "[G]";
		private final byte[] ACK = new byte[] { 2, 57 };
		private final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		/**
		 * Holds the crypted ACK: 2 bytes, marker, up to 7 digits and marker make 11, padded to 12,
		 * plus 2 trailer bytes, so 14 of the 32 bytes.
		 */
		private final byte[] reply = new byte[32];
		private OutputStream os;
		
		public OpensealInputStream(InputStream is, OutputStream os) {
			super(is);
			this.os = os;
		}
		
		@Override public int read() throws IOException {
			return super.read();
		}
		
		/**
		 * Reads to a newline byte, throwing at end of stream, and also reads and drops the one
		 * byte after it; bytes become a String in the platform default charset.
		 */
		public String readLine() throws IOException {
			byteArrayOutputStream.reset();
			while (true) {
				int c = read();
				if (c == -1) throw new IOException();
				if (c == 10) {
					read();
					break;
				}
				byteArrayOutputStream.write(c);
			}
			byte[] line = byteArrayOutputStream.toByteArray();
			String req = new String(line);
			if (req.equals(REQ)) {
				System.arraycopy(ACK, 0, reply, 0, 2);
				int len = crypt(reply, 2);
				os.write(reply, 0, len);
				os.flush();
				// Each REQ is answered and then replaced by the next line, recursing if REQ lines
				// follow one another.
				req = readLine();
			}
			return req;
		}
	}
	
	private class OpensealOutputStream extends OutputStreamWrapper {
		private static final int BSIZE = 1024;
		private final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		private byte[] cryptBuffer = new byte[BSIZE + 20];
	
		public OpensealOutputStream(OutputStream os) {
			super(os);
		}
		
		/**
		 * Goes byte by byte so write(int) sees every newline in the array.
		 */
		@Override public void write(byte[] b, int off, int len) throws IOException {
			for (int i = 0; i < len; i++) write(b[off + i]);
		}

		@Override public void write(int b) throws IOException {
			// The newline itself is not written, since crypt ends every line with its own newline.
			if (b == 10) {
				byte[] line = byteArrayOutputStream.toByteArray();
				// crypt adds up to 22 bytes after the line (markers, 7 digits, padding up to 11,
				// trailer); a line too long for the buffer gets a larger one.
				if (line.length + 22 > cryptBuffer.length) cryptBuffer = new byte[line.length + 22];
				System.arraycopy(line, 0, cryptBuffer, 0, line.length);
				int len = crypt(cryptBuffer, line.length);
				super.write(cryptBuffer, 0, len);
				// Clears the buffer so the next line starts empty.
				byteArrayOutputStream.reset();
			} else {
				byteArrayOutputStream.write(b);
			}
		}
	}

	public static final String hello = "TIMESTAMP|openseal|Running on an operating system|";
	private OpensealInputStream is;
	private OpensealOutputStream os;
	
	public OpensealSocket(InetAddress serverAddr, int serverPort) throws IOException {
		super(serverAddr, serverPort);
		is = new OpensealInputStream(super.getInputStream(), super.getOutputStream());
		os = new OpensealOutputStream(super.getOutputStream());
	}

	@Override public InputStream getInputStream() throws IOException { return is; }
	@Override public OutputStream getOutputStream() throws IOException { return os; }
	
	public String readLine() throws IOException {
		return is.readLine();
	}

	public void hello() throws IOException {
		byte[] b = hello.getBytes();
		os.write(b, 0, b.length);
		os.write('\n');
	}
	
	// Appends a timestamp to the line in buf, scrambles it and returns the new length.
	private static int crypt(byte[] buf, int start) {
		int tim, idx;
		
		// Layout after the line: marker byte 24, timestamp digits, marker byte 25, '1' padding to
		// a multiple of 12, then the scramble and a two-byte trailer.
		idx = start;
		
		buf[idx++] = 24; 
		{ 
			long timl;
			timl = System.currentTimeMillis();
			long timlSecond = timl / 1000;
			long timlMilliSecondOfSecond = timl % 1000;
			// The timestamp is seconds mod 10000 times 1000 plus milliseconds, at most 7 digits:
			// 1234567890123 ms gives 7890 s, so 7890000 + 123 = 7890123.
			timlSecond %= 10000; 
			timlSecond = timlSecond * 1000;
			timl = timlSecond + timlMilliSecondOfSecond;

			String es = Long.toString(timl);
			int i = 0;
			while (i < es.length()) {
				buf[idx++] = (byte) es.charAt(i);
				++i;
			}
		}
		buf[idx++] = 25; 
		 
		tim = idx;
		// Pads so the swap loop below only sees whole 12-byte blocks; a 5-byte line with 7 digits
		// reaches 14 and is padded to 24.
		while (tim % 12 != 0) {
			buf[idx++] = '1';
			++tim;
		}
		
		tim = 0;
		while (tim < idx) {
			// Within each 12-byte block, swaps bytes 0 and 11, 2 and 9, and 4 and 7 with three
			// XORs each.
			buf[tim + 0] ^= buf[tim + 11]; buf[tim + 11] ^= buf[tim + 0]; buf[tim + 0] ^= buf[tim + 11];
			buf[tim + 2] ^= buf[tim + 9]; buf[tim + 9] ^= buf[tim + 2]; buf[tim + 2] ^= buf[tim + 9];
			buf[tim + 4] ^= buf[tim + 7]; buf[tim + 7] ^= buf[tim + 4]; buf[tim + 4] ^= buf[tim + 7];
			tim += 12;
		}
		 
		tim = 0;
		while (tim < idx) {
			// Each byte is then XORed with the key, gets its high bit set and is lowered by 32.
			buf[tim] ^= key.charAt(tim % key.length());
			buf[tim] |= 0x80;
			buf[tim] -= 32;
			tim += 1;
		}
		
		// Ends with byte 0x80 and a newline; the returned length includes both.
		buf[idx++] = -128;      
		buf[idx++] = '\n';      
		
		return idx;
	}
}
