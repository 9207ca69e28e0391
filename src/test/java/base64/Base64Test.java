package base64;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class Base64Test {

	@Test
	public void encodesStringsBytesAndStreams() throws Exception {
		assertEquals("TWFu", Base64.encodeString("Man"));
		assertEquals("TWE=", Base64.encodeString("Ma"));
		assertEquals("TQ==", Base64.encodeString("M"));
		assertEquals("", Base64.encodeString(""));
		// The two bytes use the last two alphabet characters, '+' and '/', plus one pad.
		assertEquals("+/8=", new String(Base64.encode(new byte[] {(byte) 0xFB, (byte) 0xFF}), "ASCII"));

		// 60 bytes give 80 characters: a CRLF after the 76th, none at the end
		byte[] input = new byte[60];
		for (int i = 0; i < input.length; i++) {
			// The cast wraps i * 37 into a byte, so the input spans many values.
			input[i] = (byte) (i * 37);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Base64.encodeStream(new ByteArrayInputStream(input), out, 0);
		// The JDK encoder adds no line breaks, so the CRLF is inserted into the expected text by
		// hand.
		String expected = java.util.Base64.getEncoder().encodeToString(input);
		assertEquals(expected.substring(0, 76) + "\r\n" + expected.substring(76), out.toString("ASCII"));
	}
}
