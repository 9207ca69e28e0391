package base64;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes bytes written to it in groups of three into four Base64 characters, breaking lines with
 * CRLF once lineMax characters have been written.
 */
public class Base64OutputStream extends OutputStream {
	private OutputStream out = null;
	private int buffer = 0;
	private int bufferCount = 0;
	private int lineLength = 0;
	private int lineMax = 0;

	public Base64OutputStream(OutputStream out) {
		this(out, 76);
	}

	public Base64OutputStream(OutputStream out, int lineMax) {
		this.out = out;
		this.lineMax = lineMax;
	}

	// Writes the buffered 1-3 bytes as four Base64 characters, padding missing ones.
	protected void encodeBlock() throws IOException {
		if (this.bufferCount > 0) {
			if (this.lineMax > 0) {
				// A line break is written only before the next block, so the output never ends in
				// CRLF; a lineMax of zero or less disables wrapping.
				if (this.lineLength == this.lineMax) {
					this.out.write("\r\n".getBytes());
					this.lineLength = 0;
				}
			}
			// The shifts pick 6-bit fields from the 24-bit buffer; for example a buffer of
			// 0x4D616E ("Man") gives indexes 19, 22, 5 and 46.
			char c1 = Base64Chars.alphabet.charAt(this.buffer << 8 >>> 26);
			char c2 = Base64Chars.alphabet.charAt(this.buffer << 14 >>> 26);
			char c3;
			if (this.bufferCount < 2) {
				c3 = Base64Chars.pad;
			} else {
				c3 = Base64Chars.alphabet
						.charAt(this.buffer << 20 >>> 26);
			}
			char c4;
			if (this.bufferCount < 3) {
				c4 = Base64Chars.pad;
			} else {
				c4 = Base64Chars.alphabet
						.charAt(this.buffer << 26 >>> 26);
			}
			this.out.write(c1);
			this.out.write(c2);
			this.out.write(c3);
			this.out.write(c4);
			this.lineLength += 4;
			this.bufferCount = 0;
			// The buffer must be cleared because write() ORs new bytes into it.
			this.buffer = 0;
		}
	}

	public void close() throws IOException {
		encodeBlock();
		this.out.close();
	}

	public void write(int value) throws IOException {
		// Each byte fills the next slot from the top of a 24-bit buffer: the first goes to bits
		// 16-23, the second to 8-15, the third to 0-7.
		this.buffer = (value & 0xFF) << 16 - this.bufferCount * 8
				| this.buffer;
		this.bufferCount += 1;
		if (this.bufferCount == 3) {
			encodeBlock();
		}
	}
}
