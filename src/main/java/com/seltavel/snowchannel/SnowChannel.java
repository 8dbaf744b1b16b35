package com.seltavel.snowchannel;

import com.seltavel.snowchannel.filter.Filter;
import com.seltavel.snowchannel.filter.FilterChain;
import com.seltavel.snowchannel.filter.SimpleFilterChain;
import com.seltavel.snowchannel.source.ChannelSource;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.List;

/**
 * <p>
 * SnowChannel is generic I/O Channel Implementation.
 * </p>
 * <p>
 * This Class does filter to I/O.
 * </p>
 *
 */
public class SnowChannel {
	protected ChannelSource llChannel = null;
	protected ByteBuffer message;
	protected PrintStream dump = null;

	/**
	 * @deprecated replaced by SnowChannelFactory::CreateChannel
	 **/
	@Deprecated
	public static SnowChannel CreateChannel(String hostName, int port)
			throws IOException {
		return SnowChannelFactory.CreateChannel(hostName, port);
	}

	/**
	 * @deprecated replaced by SnowChannelFactory::CreateChannel
	 **/
	@Deprecated
	public static SnowChannel CreateChannel(SocketChannel llChannel)
			throws IOException {
		return SnowChannelFactory.CreateChannel(llChannel);
	}

	/**
	 * @deprecated replaced by SnowChannelFactory::CreateFileChannel
	 **/
	@Deprecated
	public static SnowChannel CreateFileChannel(File targetFile, String mode)
			throws IOException {
		return SnowChannelFactory.CreateFileChannel(targetFile, mode);
	}

	public void setDump(PrintStream dump) {
		this.dump = dump;
	}

	protected SnowChannel() throws IOException {

		message = ByteBuffer.allocateDirect(65536);

		filterChain = new SimpleFilterChain();
		filterChain.add(new FinalFilter(this));
	}

	/**
	 * @param readWriteTimeout
	 *            to read / write timeout
	 **/
	public void setReadWriteTimeout(long readWriteTimeout) {
		this.llChannel.setTimeout(readWriteTimeout);
	}

	/**
	 * Returns Source Channel originaly.
	 **/
	public Object getSourceChannel() {
		return this.llChannel.getSourceChannel();
	}

	/**
	 * add filter to this channel.
	 * 
	 * @param filter
	 *            Filter
	 **/
	public void addFilter(Filter filter) {
		filter.setChannelSource(llChannel);
		filterChain.add(filter);
	}

	/**
	 * read from this channel.
	 * 
	 * @return SnowMessage
	 * @throws IOException
	 **/
	public SnowMessage read() throws IOException, SnowChannelException {

		byte[] recv_data = filterChain.read();

		return SnowMessage.fromByteArray(recv_data);
	}

	/**
	 * write snow message to this channel.
	 * 
	 * @param snowMessage
	 *            to be sent SnowMessage.
	 **/
	public void write(SnowMessage snowMessage) throws IOException,
			SnowChannelException {
		byte[] send_data = snowMessage.toByteArray();
		filterChain.write(send_data);
	}

	/***
	 * reading logic of the channel protocol.
	 *
	 * <pre>
	 * the Protocol is
	 * AAAAAA...
	 *  where
	 *   4byte length(the value ensures along 'AAA...'),
	 *   'AAA...' is binary data.
	 *  
	 * </pre>
	 * 
	 * @return recieved message as Binary.
	 * @throws IOException
	 * @throws SnowChannelException
	 */
	protected byte[] readAsByte() throws IOException, SnowChannelException {

		int wantBytes = 0;
		int readBytes = 0;

		// receive length(32bit integer)
		message.clear();
		message.limit(4);

		// read the message header.
		readBytes = llChannel.readRaw(message);
		if (readBytes == -1) {
			throw new EOFException("end of channel");
		}
		while (readBytes != -1 && message.hasRemaining()) {
			readBytes = llChannel.readRaw(message);
		}
		if (message.position() < 4) {
			throw new InvalidSnowChannelException("can not read header");
		}

		message.rewind();
		int length = message.getInt();
		message.clear();
		if (length > 1073741824 || length <= 0) {
			throw new InvalidSnowChannelException("too long message:" + length);
		}

		// read the message body.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(length, message.capacity()));
		WritableByteChannel objectReader = Channels.newChannel(baos);

		wantBytes = length;
		do {

			message.clear();
			if (wantBytes > message.capacity()) {
				message.limit(message.capacity());
			} else {
				message.limit(wantBytes);
			}

			int tmpReadBytes = 0;
			while (message.hasRemaining()) {
				readBytes = llChannel.readRaw(message);
				if (readBytes == -1) {
					throw new EOFException("end of stream");
				}
				tmpReadBytes += readBytes;
			}
			wantBytes -= tmpReadBytes;

			// end of receiving byte
			// put to byte array.
			message.rewind();
			objectReader.write(message);

		} while (wantBytes > 0);

		message.clear();

		byte[] result = baos.toByteArray();
		if (dump != null) {
			dump.printf("[ Read]:%s\n", byteArrayToHex(result));
		}
		return result;
	}

	/***
	 * writing logic of the channel protocol.
	 *
	 * @param send_data
	 * @return written bytes including the length header.
	 * @throws IOException
	 */
	protected int writeAsByte(byte[] send_data) throws IOException {

		int sendSize = send_data.length;

		if (dump != null) {
			dump.printf("[Write]:%s\n", byteArrayToHex(send_data));
		}
		int sendedBytes = 0;

		message.clear();
		// header and data fit into the buffer at once.
		if (sendSize + 4 <= message.capacity()) {
			message.limit(4 + sendSize);
			message.putInt(sendSize);
			message.put(send_data);
			message.rewind();
			while (message.hasRemaining()) {
				sendedBytes += llChannel.writeRaw(message);
			}

		} else {
			message.limit(4);
			message.putInt(sendSize);
			message.rewind();
			sendedBytes = llChannel.writeRaw(message);

			// send main data
			int remainingBytes = sendSize;
			int sendedSize = 0;

			do {
				if (message.capacity() < remainingBytes) {
					message.clear();
					message.limit(message.capacity());
					message.put(send_data, sendedSize, message.capacity());
				} else {
					message.clear();
					message.limit(remainingBytes);
					message.put(send_data, sendedSize, remainingBytes);
				}

				message.rewind();
				int tmpSendedSize = llChannel.writeRaw(message);

				remainingBytes -= tmpSendedSize;
				sendedSize += tmpSendedSize;
				sendedBytes += tmpSendedSize;
			} while (remainingBytes > 0);
		}

		return sendedBytes;
	}

	/**
	 * close this llChannel.
	 * 
	 * @throws IOException
	 **/
	public void close() throws IOException {

		llChannel.close();
	}

	protected static String byteArrayToHex(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}

		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			String str = "0" + Integer.toHexString(0xff & bytes[i]);

			sb.append(str.substring(str.length() - 2));
		}
		return sb.toString();
	}

	List<Filter> filters;
	private SimpleFilterChain filterChain;

	class FinalFilter implements Filter {

		SnowChannel channel;

		public FinalFilter(SnowChannel channel) {
			this.channel = channel;
		}

		@Override
		public void setChannelSource(ChannelSource channelSource) {
		}

		@Override
		public byte[] read(FilterChain chain) throws IOException,
				SnowChannelException {
			return channel.readAsByte();
		}

		@Override
		public int write(byte[] data, FilterChain chain) throws IOException {
			return channel.writeAsByte(data);
		}
	}
}
