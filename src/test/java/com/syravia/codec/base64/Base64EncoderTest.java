package com.syravia.codec.base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.syravia.codec.EncoderException;

import org.junit.Test;

public class Base64EncoderTest {

	@Test
	public void encodesWithTheDefaultAlphabet() throws Exception {
		Base64Encoder encoder = new Base64Encoder();
		assertEquals("TWFu", encoder.encode("Man"));
		assertEquals("TWE=", encoder.encode("Ma"));
		assertEquals("TQ==", encoder.encode("M"));
		assertEquals("aGVsbG8gd29ybGQ=", encoder.encode("hello world"));
		// indexes 62 and 63: these threw while the default table had 62 characters
		assertEquals("////", encoder.encode("\u00ff\u00ff\u00ff"));
		// 0xFB 0xEF splits into indexes 62, 62 and 60, which are '+', '+' and '8', then one pad.
		assertEquals("++8=", encoder.encode("\u00fb\u00ef"));
		assertEquals("/w==", encoder.encode("\u00ff"));
	}

	@Test
	public void encodesWithTheGivenAlphabetAndRefusesCharactersBeyondLatin1() throws Exception {
		Alphabet reversed = new Alphabet("ZYXWVUTSRQPONMLKJIHGFEDCBAzyxwvutsrqponmlkjihgfedcba9876543210-_");
		// 0xFF gives indexes 63 and 48, which are '_' and 'd' in this table. The padding here is
		// '*', not '='.
		assertEquals("_d**", new Base64Encoder(reversed).encode("\u00ff"));
		try {
			new Base64Encoder().encode("\u4e2d\u6587");
			fail();
		} catch (EncoderException expected) {
		}
	}
}
