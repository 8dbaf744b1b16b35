/*
 * Checks the file-backed channel: messages written through one channel come back in order through
 * another opened read-only, and each frame's four-byte length header is checked before its body is
 * read, both for a length over the limit and for one the file cannot supply.
 */
package com.seltavel.snowchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.EOFException;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileChannelTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 10000)
	public void readsBackInOrderWhatWasWrittenThenEndOfFile() throws Exception {
		File file = folder.newFile();
		SnowChannel writer = SnowChannelFactory.CreateFileChannel(file, "rw");
		for (int i = 0; i < 3; i++) {
			writer.write(TcpChannelTest.message(SnowMessage.Command.LOG_FILE, i));
		}
		writer.close();

		SnowChannel reader = SnowChannelFactory.CreateFileChannel(file, "r");
		for (int i = 0; i < 3; i++) {
			assertEquals(i, reader.read().getValueAsInteger(0));
		}
		// After the third frame the file is used up, so a further read throws EOFException.
		assertThrows(EOFException.class, reader::read);
		reader.close();
	}

	@Test(timeout = 10000)
	public void refusesAFrameLongerThanOneGibibyte() throws Exception {
		File file = folder.newFile();
		// An eight-byte file whose first four bytes hold Integer.MAX_VALUE as the big-endian
		// length header, far past one gibibyte, so the read must reject it before it reads any
		// body.
		Files.write(file.toPath(), ByteBuffer.allocate(8).putInt(Integer.MAX_VALUE).array());
		SnowChannel reader = SnowChannelFactory.CreateFileChannel(file, "r");
		assertThrows(InvalidSnowChannelException.class, reader::read);
		reader.close();
	}

	@Test(timeout = 10000)
	public void endsAFrameCutShortOfItsOneGibibyteHeaderWithoutTakingThatMemory() throws Exception {
		// The test JVM has a 256 MiB heap (pom), so the header's length alone must not be allocated.
		File file = folder.newFile();
		// 1 << 30 is exactly one gibibyte, so it is not refused as too long, but only eight zero
		// bytes follow; the read must reach end of file rather than first allocate the whole
		// length.
		Files.write(file.toPath(), ByteBuffer.allocate(12).putInt(1 << 30).array());
		SnowChannel reader = SnowChannelFactory.CreateFileChannel(file, "r");
		assertThrows(EOFException.class, reader::read);
		reader.close();
	}
}
