/*
 * Checks SnowMessage's byte encoding and value list: a message with a version, command, response
 * code, response message and four typed values comes back unchanged through toByteArray and
 * fromByteArray, malformed input raises InvalidSnowMessageException, and unsupported types or
 * states are refused.
 */
package com.seltavel.snowchannel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.instrument.IllegalClassFormatException;
import java.util.Arrays;

import org.junit.Test;

public class SnowMessageTest {

	/**
	 * Writes each int as four big-endian bytes, the layout DataOutputStream uses, to build raw
	 * input for fromByteArray by hand.
	 */
	private static byte[] ints(int... values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int value : values) {
			out.writeInt(value);
		}
		return bytes.toByteArray();
	}

	@Test
	public void comesBackEqualFromItsBytesAndResetDropsValuesAddedAfterMark() throws Exception {
		SnowMessage sent = new SnowMessage();
		sent.setVersion(3);
		sent.setCommand(SnowMessage.Command.SYSTEM_REPORT.toInt());
		sent.setResponseCode(7);
		sent.setResponseMessage("done");
		sent.addValue(42);
		sent.addValue(1L << 40);
		sent.addValue("text");
		sent.addValue(new byte[] { 1, 2, 3 });

		SnowMessage received = SnowMessage.fromByteArray(sent.toByteArray());
		// toString lists the header fields, then each value between bars; command 17 is the toInt
		// value set from SYSTEM_REPORT, 1L << 40 prints as 1099511627776, and a byte array prints
		// as hex.
		assertEquals("version:3 command:17 response code/message(7/done) |42|1099511627776|text|Hex:[010203]|",
				received.toString());
		assertEquals(SnowMessage.Command.SYSTEM_REPORT, received.getCommand());
		assertEquals(7, received.getResponseCode());
		assertEquals(42, received.getValueAsInteger(0));
		assertEquals(1L << 40, received.getValueAsLong(1));
		assertEquals("text", received.getValueAsString(2));
		assertArrayEquals(new byte[] { 1, 2, 3 }, received.getValueAsByteArray(3));

		// mark then reset drops the value added in between and leaves the four decoded ones;
		// setValue then replaces index 0 in place without changing the count.
		received.mark();
		received.addValue("added after mark");
		received.reset();
		assertEquals(4, received.count());
		received.setValue(0, 43);
		assertEquals(4, received.count());
		assertEquals(43, received.getValueAsInteger(0));
		assertEquals(1L << 40, received.getValueAsLong(1));
		received.clear();
		assertEquals(0, received.count());
	}

	@Test
	public void rejectsMalformedBytes() throws Exception {
		assertThrows(InvalidSnowMessageException.class,
				() -> SnowMessage.fromByteArray(ints(SnowMessage.TAG_MAGICCODE, 0x12345678)));
		assertThrows(InvalidSnowMessageException.class, () -> SnowMessage.fromByteArray(ints(99)));
		// A binary tag followed by a length of -1 is refused rather than read.
		assertThrows(InvalidSnowMessageException.class,
				() -> SnowMessage.fromByteArray(ints(SnowMessage.TAG_BINARY, -1)));

		// A binary value whose length runs past the data ends parsing without that value.
		SnowMessage message = new SnowMessage();
		message.setCommand(SnowMessage.Command.LIVE_CHECK);
		message.addValue(new byte[] { 1, 2, 3 });
		byte[] bytes = message.toByteArray();
		// Cutting the last byte leaves the three-byte value one byte short, so the header survives
		// but no values do.
		SnowMessage truncated = SnowMessage.fromByteArray(Arrays.copyOf(bytes, bytes.length - 1));
		assertEquals(SnowMessage.Command.LIVE_CHECK, truncated.getCommand());
		assertEquals(0, truncated.count());
	}

	@Test
	public void refusesMisuse() {
		SnowMessage message = new SnowMessage();
		// A freshly made message cannot be encoded yet: toByteArray throws IllegalStateException.
		assertThrows(IllegalStateException.class, message::toByteArray);
		// A double is not among the accepted value types, and reading a String value as an integer
		// throws IllegalClassFormatException.
		assertThrows(IllegalArgumentException.class, () -> message.addValue(1.5));
		message.addValue("text");
		assertThrows(IllegalClassFormatException.class, () -> message.getValueAsInteger(0));
		assertThrows(IllegalArgumentException.class, () -> SnowMessage.Command.fromInt(99));
	}
}
