/*
 * Checks the order in which a channel runs its filters and where framing happens: two marking
 * filters on a file channel show that the filter added last sees the data first, on write and on
 * read alike, and that the length header is written after every filter has run, so it covers the
 * marked bytes.
 */
package com.seltavel.snowchannel.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.seltavel.snowchannel.SnowChannel;
import com.seltavel.snowchannel.SnowChannelException;
import com.seltavel.snowchannel.SnowChannelFactory;
import com.seltavel.snowchannel.SnowMessage;
import com.seltavel.snowchannel.TcpChannelTest;
import com.seltavel.snowchannel.source.ChannelSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilterChainTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Logs each call, appends its mark byte on write and takes it off again on read. */
	static class MarkingFilter implements Filter {
		final byte mark;
		final List<String> log;

		MarkingFilter(char mark, List<String> log) {
			this.mark = (byte) mark;
			this.log = log;
		}

		@Override
		public void setChannelSource(ChannelSource source) {
		}

		@Override
		public byte[] read(FilterChain chain) throws IOException, SnowChannelException {
			log.add("read " + (char) mark);
			byte[] data = chain.read();
			// The data must end with this filter's own mark; another byte there means the filters
			// were undone in a different order than they were applied.
			assertEquals(mark, data[data.length - 1]);
			return Arrays.copyOf(data, data.length - 1);
		}

		@Override
		public int write(byte[] data, FilterChain chain) throws IOException, SnowChannelException {
			log.add("write " + (char) mark);
			// Copies into an array one byte longer instead of changing the caller's array, so the
			// data handed on down the chain is a new buffer.
			byte[] marked = Arrays.copyOf(data, data.length + 1);
			marked[data.length] = mark;
			return chain.write(marked);
		}
	}

	@Test(timeout = 10000)
	public void runsLastAddedFirstAndFramesLast() throws Exception {
		File file = folder.newFile();
		List<String> log = new ArrayList<String>();
		SnowMessage message = TcpChannelTest.message(SnowMessage.Command.LOG_CONF, "value");

		SnowChannel writer = SnowChannelFactory.CreateFileChannel(file, "rw");
		writer.addFilter(new MarkingFilter('A', log));
		writer.addFilter(new MarkingFilter('B', log));
		writer.write(message);
		writer.close();

		SnowChannel reader = SnowChannelFactory.CreateFileChannel(file, "r");
		reader.addFilter(new MarkingFilter('A', log));
		reader.addFilter(new MarkingFilter('B', log));
		assertEquals(message.toString(), reader.read().toString());
		reader.close();

		// B, added last, runs first both ways: writing appends B then A, and reading strips B's
		// mark before A's.
		assertEquals(Arrays.asList("write B", "write A", "read B", "read A"), log);
		byte[] body = message.toByteArray();
		// Expected file contents: a length header counting the body plus two marks, then the body,
		// then B's mark before A's, since B appended first.
		byte[] frame = ByteBuffer.allocate(4 + body.length + 2).putInt(body.length + 2).put(body)
				.put((byte) 'B').put((byte) 'A').array();
		assertArrayEquals(frame, Files.readAllBytes(file.toPath()));
	}
}
