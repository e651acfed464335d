/*
 * Checks library helpers used by the auth answer and the audio: frame end detection, answer
 * parsing with its refusal codes, mic gain and byte range copying.
 */
package com.welrarel.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welrarel.errors.AuthException;
import com.welrarel.errors.StatusException;
import com.welrarel.net2.SipUtils;

import org.junit.Test;

/**
 * The library calls the auth answer and the audio rest on: frame end, answer parsing with its
 * refusals, mic gain and byte ranges.
 */
public class LibraryCallsTest {

	@Test
	public void frameEndIsJustPastTheLastTerminator() {
		// "###" ends at indices 5–7, so the result is 8. With a second "###" at 10–12 it is 13,
		// and a lone "##" gives -1.
		assertEquals(8, Protocol.findFrameEnd("*ok|1###ab#".getBytes()));
		assertEquals(13, Protocol.findFrameEnd("*ok|1###ab###".getBytes()));
		assertEquals(-1, Protocol.findFrameEnd("*ok|1##ab#".getBytes()));
	}

	@Test
	public void answersParseAndRefusalsCarryTheirCode() throws Exception {
		ResponseParser parser = ResponseParser.getInstance();
		// Surrounding spaces are ignored and fields split on "|". An index past the last field
		// gives "".
		parser.parse("  *127.0.0.1|5060|x|25#   ");
		assertEquals(0, parser.errorCode);
		assertEquals("127.0.0.1", parser.getPart(0));
		assertEquals(5060, parser.getPort());
		assertEquals(25, parser.getInterval());
		assertEquals("", parser.getPart(9));

		try {
			// A starred refusal throws StatusException, and its code 4 maps to "expired".
			parser.parse("*expired|1#");
			fail();
		} catch (StatusException e) {
			assertEquals("expired", StatusMessages.messageOf(e.errorCode));
			assertEquals(4, parser.errorCode);
		}
		try {
			// Without the leading "*" the answer is rejected with AuthException instead.
			parser.parse("expired#");
			fail();
		} catch (AuthException e) {
		}
		try {
			parser.parse(null);
			fail();
		} catch (StatusException e) {
			assertEquals(-1, e.errorCode);
		}
	}

	@Test
	public void gainScalesAndClipsSamples() {
		// little-endian 16-bit samples: 1000, 30000, -30000
		byte[] frame = { (byte) 0xe8, 0x03, 0x30, 0x75, (byte) 0xd0, (byte) 0x8a };
		// 1000 becomes 1450 (0x05aa). 30000 clips to 32767, and -30000 clips to -32767 (0x8001).
		assertArrayEquals(new byte[] { (byte) 0xaa, 0x05, (byte) 0xff, 0x7f, 0x01, (byte) 0x80 },
				SipUtils.applyGain(frame, frame.length));
		// Bytes 2 up to, but not including, 4.
		assertArrayEquals(new byte[] { 0x30, 0x75 }, SipUtils.copyRange(new byte[] { 0, 0, 0x30, 0x75 }, 2, 4));
	}
}
