package base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class Base64 {

	public static String encodeString(String text) {
		// The text is converted with the platform default charset, so non-ASCII input may encode
		// differently on different devices.
		byte[] encoded = encode(text.getBytes());
		try {
			// Base64 output only contains ASCII characters, so this decoding is lossless.
			return new String(encoded, "ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("ASCII is not supported!",
					e);
		}
	}

	private static void copyStream(InputStream in,
			OutputStream out) throws IOException {
		byte[] chunk = new byte[1024];
		int length = 0;
		int done = 0;
		// Loops until read returns -1, writing each chunk as it arrives.
		while (true) {
			if (done != 0) {
				return;
			}
			length = in.read(chunk);
			if (length == -1) {
				done = 1;
			} else {
				out.write(chunk, 0, length);
			}
		}
	}

	public static void encodeStream(InputStream in,
			OutputStream out, int mode) throws IOException {
		Base64OutputStream encoder = new Base64OutputStream(
				out);
		// The encoder is never closed here, so the target stream stays open for the caller.
		copyStream(in, encoder);
		// flush the last, possibly incomplete, group of bytes
		encoder.encodeBlock();
	}

	public static byte[] encode(byte[] bytes) {
		return encodeBytes(bytes, 0);
	}

	public static byte[] encodeBytes(byte[] bytes, int mode) {
		ByteArrayInputStream in = new ByteArrayInputStream(
				bytes);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			encodeStream(in, out,
					mode);
		} catch (IOException e) {
			throw new RuntimeException("Unexpected I/O error", e);
		} finally {
			// Each close is guarded separately so that a failure in one cannot skip the other or
			// hide the result.
			try {
				in.close();
			} catch (Throwable ignored) {
			}
			try {
				out.close();
			} catch (Throwable ignored) {
			}
		}
		return out.toByteArray();
	}
}
