/*
 * Holds a command, a version, an optional response code and message, and an ordered list of typed
 * values, and converts them to and from a tag-prefixed binary form. toByteArray writes the magic
 * code, version and command headers, then the response pair only when a response message is set,
 * then one tag and payload for each list entry. fromByteArray reads tags in whatever order they
 * arrive until the data runs out. mark and reset let a caller roll the value list back to a
 * recorded point, and a command must be set before encoding.
 */
package com.seltavel.snowchannel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.instrument.IllegalClassFormatException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java language based data protocol.
 * </p>
 * The data structure is below.
 *
 * <pre>
 * [Protocol ID(4byte)][Tag(4byte][Data][....]
 * </pre>
 * 
 * Supported Datatypes
 * <ul>
 * <li>4byte Integer</li>
 * <li>8byte Long</li>
 * <li>String</li>
 * <li>binary(variable length array)</li>
 * </ul>
 * 
 */
public class SnowMessage {
	/**
	 * Every header and value is preceded by a 4-byte tag; this one introduces MAGICCODE, which
	 * fromByteArray compares to reject data of another format.
	 */
	protected static final int TAG_MAGICCODE = 9;

	protected static final int MAGICCODE = 0x55334422;

	/**
	 * Header tags 16 to 19 are distinct from value tags 33 to 36, so fromByteArray tells header
	 * fields from list entries by tag alone.
	 */
	protected static final int TAG_VERSION = 16;
	protected static final int TAG_COMMAND = 17;
	protected static final int TAG_RESPONSE_CODE = 18;
	protected static final int TAG_RESPONSE_MESSAGE = 19;

	/**
	 * The Java type of a list entry picks its tag: Integer is followed by 4 bytes, Long by 8,
	 * String by writeUTF's 2-byte length and modified UTF-8, and byte[] by a 4-byte length and the
	 * raw bytes.
	 */
	protected static final int TAG_INTEGER = 33;
	protected static final int TAG_LONG = 34;
	protected static final int TAG_STRING = 35;
	protected static final int TAG_BINARY = 36;

	protected List<Object> list;
	private Command command;
	private int version;
	private int responseCode;
	private String responseMessage;

	/**
	 * Version defaults to 1 and the command starts out null, so setCommand has to be called before
	 * toByteArray.
	 */
	public SnowMessage() {
		version = 1;
		list = new ArrayList<Object>();
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Goes through Command.fromInt, which throws IllegalArgumentException for a number that no
	 * constant carries, for example 22.
	 */
	public void setCommand(int command) {
		setCommand(Command.fromInt(command));
	}

	public void setCommand(Command command) {
		this.command = command;
	}

	public Command getCommand() {
		return this.command;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	/**
	 * Accepts the four types that the private toByteArray can encode; null fails every instanceof
	 * test and is rejected.
	 */
	private boolean isSupportedType(Object v) {

		if (v instanceof String) {
			return true;
		} else if (v instanceof Integer) {
			return true;
		} else if (v instanceof Long) {
			return true;
		} else if (v instanceof byte[]) {
			return true;
		}

		return false;
	}

	/**
	 * position counts the values added while no mark is set, so after mark it stays at the count
	 * recorded then, and the values added later are the ones that reset removes.
	 */
	public void addValue(Object v) {
		if (isSupportedType(v)) {
			list.add(v);
			if (!isMark)
				position++;
		} else {
			throw new IllegalArgumentException("Not supported object type:" + v);
		}
	}

	/**
	 * Replaces an existing entry only; an index outside 0 to count()-1 makes the list throw
	 * IndexOutOfBoundsException, unlike getValue.
	 */
	public void setValue(int index, Object v) {
		if (isSupportedType(v)) {
			list.set(index, v);
		} else {
			throw new IllegalArgumentException("Not supported object type:" + v);
		}
	}

	/**
	 * Returns null instead of throwing for an out-of-range index; the typed getters below turn
	 * that into an empty string or an IllegalClassFormatException.
	 */
	public Object getValue(int index) {
		try {
			return list.get(index);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	public int count() {
		return list.size();
	}

	/**
	 * A missing index yields an empty string, while a value of another type throws; for example,
	 * index 5 of a three-value message gives "".
	 */
	public String getValueAsString(int i)
			throws IllegalClassFormatException {
		Object value = getValue(i);
		if (value == null) {
			return "";
		} else if (value instanceof String) {
			return (String) value;
		} else {
			throw new IllegalClassFormatException(
					"Not specified type of value.");
		}
	}

	/**
	 * Unlike getValueAsString, a missing index also throws here, because null is not an Integer; a
	 * stored Long is not narrowed but rejected.
	 */
	public int getValueAsInteger(int i)
			throws IllegalClassFormatException {
		Object value = getValue(i);
		if (value instanceof Integer) {
			return (Integer) value;
		} else {
			throw new IllegalClassFormatException(
					"Not specified type of value.");
		}
	}

	public long getValueAsLong(int i)
			throws IllegalClassFormatException {
		Object value = getValue(i);
		if (value instanceof Long) {
			return (Long) value;
		} else {
			throw new IllegalClassFormatException(
					"Not specified type of value.");
		}
	}

	/**
	 * Returns the stored array itself, so changes the caller makes to it show up in this message
	 * and in any later encoding.
	 */
	public byte[] getValueAsByteArray(int i)
			throws IllegalClassFormatException {
		Object value = getValue(i);
		if (value instanceof byte[]) {
			return (byte[]) value;
		} else {
			throw new IllegalClassFormatException(
					"Not specified type of value.");
		}
	}

	/**
	 * isMark and position together form the rollback point that mark and reset use.
	 */
	private boolean isMark = false;
	private int position = 0;

	/**
	 * Only sets the flag; position keeps the count reached so far, and calling mark again while
	 * marked keeps the first point.
	 */
	public void mark() {
		isMark = true;
	}

	/**
	 * Removes entries from index position to the end and then clears the mark. For example, two
	 * values, then mark, then three more values: the list drops back to two. Without a mark it
	 * does nothing.
	 */
	public void reset() {
		if (isMark) {
			while (list.size() != position) {
				list.remove(position);
			}
			isMark = false;
			position = 0;
		}
	}

	/**
	 * Empties the values and zeroes position, but leaves isMark, the command, the version and the
	 * response fields as they are.
	 */
	public void clear() {
		list.clear();
		position = 0;
	}

	/**
	 * Prefixes each byte's hex with "0" and keeps the last two characters, so 0x0a gives "0a" and
	 * 0xff gives "ff"; null or empty input yields null, not an empty string.
	 */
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

	/**
	 * The response code and message appear only when a message is set, as in toByteArray; byte
	 * arrays print as hex, other values through their own toString.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("version:");
		sb.append(this.version);
		sb.append(" ");
		sb.append("command:");
		sb.append(this.command == null ? null : this.command.toInt());
		sb.append(" ");
		if (this.responseMessage != null) {
			sb.append("response code/message(");
			sb.append(this.responseCode);
			sb.append("/");
			sb.append(this.responseMessage);
			sb.append(") ");
		}
		sb.append('|');
		for (Object o : list) {
			if (o instanceof byte[]) {
				sb.append("Hex:[");
				sb.append(byteArrayToHex((byte[]) o));
				sb.append("]");
			} else {
				sb.append(o);
			}
			sb.append("|");
		}

		return sb.toString();
	}

	/**
	 * The type checks pick the tag and fill one holder variable, and the switch then writes the
	 * payload from that same holder. A String whose modified UTF-8 form is longer than 65535 bytes
	 * makes writeUTF throw UTFDataFormatException, which is an IOException.
	 */
	private byte[] toByteArray(final List<?> targetList) throws IOException,
			InvalidSnowMessageException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		Integer ivalue = null;
		Long lvalue = null;
		String svalue = null;
		byte[] value = null;

		int tag;
		for (Object o : targetList) {
			if (o instanceof Integer) {
				tag = TAG_INTEGER;
				ivalue = (Integer) o;
			} else if (o instanceof Long) {
				tag = TAG_LONG;
				lvalue = (Long) o;
			} else if (o instanceof String) {
				tag = TAG_STRING;
				svalue = (String) o;
			} else if (o instanceof byte[]) {
				tag = TAG_BINARY;
				value = (byte[]) o;
			} else {
				throw new RuntimeException("unknown");
			}

			// The tag goes out before the payload, so fromByteArray knows how many bytes to read
			// next.
			dos.writeInt(tag);
			switch (tag) {
			case TAG_INTEGER:
				dos.writeInt(ivalue);
				break;
			case TAG_LONG:
				dos.writeLong(lvalue);
				break;
			case TAG_STRING:
				dos.writeUTF(svalue);
				break;
			case TAG_BINARY:
				// Raw bytes carry no length of their own, so one is written first; for example,
				// {1, 2} becomes 00000024 00000002 0102.
				dos.writeInt(value.length);
				dos.write(value, 0, value.length);
				break;
			default:
				throw new InvalidSnowMessageException("not supported tag:"
						+ tag);
			}
		}

		return baos.toByteArray();
	}

	/**
	 * When the command is unset, IllegalStateException is thrown before any body is built.
	 * IOException and InvalidSnowMessageException are printed and swallowed, so the caller
	 * receives only the bytes written before the failure.
	 */
	public byte[] toByteArray() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			dos.writeInt(TAG_MAGICCODE);
			dos.writeInt(MAGICCODE);
			dos.writeInt(TAG_VERSION);
			dos.writeInt(getVersion());
			if (getCommand() == null) {
				throw new IllegalStateException("command does not spcified");
			}
			dos.writeInt(TAG_COMMAND);
			dos.writeInt(getCommand().toInt());
			// The code is written only together with a message, so a code set without a message is
			// dropped in encoding and decodes as 0.
			if (this.responseMessage != null) {
				dos.writeInt(TAG_RESPONSE_CODE);
				dos.writeInt(this.responseCode);
				dos.writeInt(TAG_RESPONSE_MESSAGE);
				dos.writeUTF(this.responseMessage);
			}
			byte[] body = toByteArray(list);
			dos.write(body, 0, body.length);
			dos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InvalidSnowMessageException e) {
			e.printStackTrace();
		}
		return baos.toByteArray();
	}

	/**
	 * Tags may repeat: later header tags overwrite earlier ones and value tags append. Data with
	 * no magic code tag is still accepted, because the check runs only when that tag appears.
	 */
	public static SnowMessage fromByteArray(byte[] data)
			throws InvalidSnowMessageException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		SnowMessage result = new SnowMessage();

		try {
			int tag = 0;
			while (dis.available() > 0) {
				tag = dis.readInt();
				switch (tag) {
				case TAG_VERSION:
					result.setVersion(dis.readInt());
					break;
				case TAG_COMMAND:
					// An unknown command number makes Command.fromInt throw
					// IllegalArgumentException, which this method does not catch.
					result.setCommand(dis.readInt());
					break;
				case TAG_RESPONSE_CODE:
					result.setResponseCode(dis.readInt());
					break;
				case TAG_RESPONSE_MESSAGE:
					result.setResponseMessage(dis.readUTF());
					break;
				case TAG_INTEGER:
					// Values go through addValue, so a decoded message has no mark and position
					// equals its value count.
					result.addValue(dis.readInt());
					break;
				case TAG_LONG:
					result.addValue(dis.readLong());
					break;
				case TAG_STRING:
					result.addValue(dis.readUTF());
					break;
				case TAG_BINARY:
					int length = dis.readInt();
					if (length < 0) {
						throw new InvalidSnowMessageException(
								"invalid binary length:" + length);
					}
					// The length is checked against the bytes that remain before any array is
					// allocated, so a corrupted length such as 0x7fffffff ends parsing through the
					// EOFException handler.
					if (length > dis.available()) {
						throw new EOFException("binary length exceeds data:"
								+ length);
					}
					byte[] bytes = new byte[length];
					// The stream is in memory and the length was checked against available(), so
					// this single read fills the whole array.
					dis.read(bytes);
					result.addValue(bytes);
					break;
				// A wrong magic code throws InvalidSnowMessageException, which is unchecked and
				// not an IOException, so it escapes both catch clauses.
				case TAG_MAGICCODE:
					int magiccode = dis.readInt();
					if (magiccode == MAGICCODE) {
						// OK. this is SnowMessage.
					} else {
						throw new InvalidSnowMessageException(
								"this may not SnowMessage.");
					}
					break;
				default:
					throw new InvalidSnowMessageException("Unknown tag:" + tag);
				}
			}
		} catch (EOFException eofe) {
			// truncated data ends parsing with the values read so far.
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Each constant carries the fixed number written after TAG_COMMAND: 0 to 21 plus 255. Changing
	 * a number changes the encoding that fromInt expects.
	 */
	public enum Command {
		LOGIN(0), LOG_FILE(1), LOG_WEBSHELL(2), LOG_CONF(3), EVENT_FILE(4), EVENT_WEBSHELL(
				5), EVENT_CONF(6), LIVE_CHECK(7), PATTERN_UPDATE(8), USER_PATTERN_UPDATE(
				9), FILE_DELETE(10), FILE_RESTORE(11), FILE_ISOLATION(12), SERVICE_START(
				13), SERVICE_STOP(14), CONF_UPDATE(15), VERSION_INFORMATION(16), SYSTEM_REPORT(
				17), MODULE_UPDATE(18), ISOLATED_LIST(19), INITIALIZATION_NOTIFICATION(
				20), SERVICE_STATUS(21), END_OF_COMMAND(255);

		private int value;

		Command(int value) {
			this.value = value;
		}

		public int toInt() {
			return value;
		}

		/**
		 * Does a linear search over values(); a number with no matching constant throws instead of
		 * returning null.
		 */
		public static Command fromInt(int value) {
			for (Command command : values()) {
				if (command.toInt() == value) {
					return command;
				}
			}
			throw new IllegalArgumentException("Unknown Command:" + value);
		}
	}
}
