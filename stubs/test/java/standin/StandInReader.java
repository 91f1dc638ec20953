/*
 * A plain stand-in for the card readers the SDK drives; not a real reader. It parses the reader
 * messages the SDK sends ("ViVOtech2\0", command, sub-command, big-endian data length, data, CRC)
 * and answers each from its own state, with the command byte, a status byte and data. Transports
 * reach it through StandInUsb (USB under Robolectric) or StandInBypass (USB bypass mode).
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class StandInReader {
	/** Status bytes of a reply. */
	public static final int OK = 0x00, UNKNOWN_COMMAND = 0x02, UNKNOWN_SUB_COMMAND = 0x03,
			INCORRECT_PARAMETER = 0x05, MALFORMED_DATA = 0x07, FAILED = 0x0A;
	static final byte[] HEADER = "ViVOtech2\0".getBytes(StandardCharsets.US_ASCII);

	/** What a command answers: a status byte and data. */
	public static final class Reply {
		public final int status;
		public final byte[] data;

		public Reply(int status, byte[] data) {
			this.status = status;
			this.data = data == null ? new byte[0] : data;
		}

		public static Reply ok(byte[] data) {
			return new Reply(OK, data);
		}

		public static Reply ok(String text) {
			return new Reply(OK, text.getBytes(StandardCharsets.US_ASCII));
		}

		public static Reply error(int status) {
			return new Reply(status, null);
		}
	}

	/** Answers one command from its data. */
	public interface Handler {
		Reply handle(byte[] data);
	}

	private final Map<Integer, Handler> handlers = new ConcurrentHashMap<>();
	private volatile Consumer<byte[]> link;

	public volatile String firmwareVersion = "NEO v2.00.001";
	public volatile String serialNumber = "123A456789";
	public volatile String modelNumber = "NEO2-STANDIN";
	public volatile int batteryLevel = 0xCC;

	public StandInReader() {
		on(0x18, 0x01, d -> Reply.ok(new byte[0]));
		on(0x29, 0x00, d -> Reply.ok(firmwareVersion));
		on(0x12, 0x01, d -> Reply.ok(serialNumber));
		on(0x12, 0x04, d -> Reply.ok(modelNumber));
		on(0xF0, 0x02, d -> Reply.ok(new byte[] {(byte) batteryLevel}));
		StandInEmvConfig.install(this);
		StandInCards.install(this);
		StandInSettings.install(this);
		StandInTransactions.install(this);
		StandInKeyInjection.install(this);
		StandInFirmware.install(this);
	}

	/** Makes the reader answer command cmd, sub-command sub with the handler. */
	public void on(int cmd, int sub, Handler handler) {
		handlers.put(((cmd & 0xFF) << 8) | (sub & 0xFF), handler);
	}

	/** The transport the reader sends unsolicited messages through. */
	public void attach(Consumer<byte[]> transport) {
		link = transport;
	}

	/** Sends an unsolicited message (an event) to the SDK. */
	public void send(byte[] message) {
		Consumer<byte[]> l = link;
		if (l != null)
			l.accept(message);
	}

	/** Length of the whole message at buf[start..], or -1 while the header or length is incomplete. */
	public static int messageLength(byte[] buf, int start, int available) {
		if (available < 14)
			return -1;
		return 16 + (((buf[start + 12] & 0xFF) << 8) | (buf[start + 13] & 0xFF));
	}

	/** Index of the first message header in buf[0..len), or -1. */
	public static int findHeader(byte[] buf, int len) {
		outer:
		for (int i = 0; i + HEADER.length <= len; i++) {
			for (int j = 0; j < HEADER.length; j++)
				if (buf[i + j] != HEADER[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** Answers one whole reader message with the reply message. */
	public byte[] answer(byte[] message) {
		int cmd = message[10] & 0xFF, sub = message[11] & 0xFF;
		int len = ((message[12] & 0xFF) << 8) | (message[13] & 0xFF);
		byte[] data = Arrays.copyOfRange(message, 14, 14 + len);
		int crc = crc16(message, 14 + len);
		Reply reply;
		if ((message[14 + len] & 0xFF) != (crc & 0xFF) || (message[15 + len] & 0xFF) != (crc >> 8)) {
			reply = Reply.error(0x04);
		} else {
			Handler h = handlers.get((cmd << 8) | sub);
			if (h != null)
				reply = h.handle(data);
			else
				reply = Reply.error(hasCommand(cmd) ? UNKNOWN_SUB_COMMAND : UNKNOWN_COMMAND);
		}
		return message(cmd, reply.status, reply.data);
	}

	private boolean hasCommand(int cmd) {
		for (int key : handlers.keySet())
			if ((key >> 8) == cmd)
				return true;
		return false;
	}

	/** A reader message: header, command, status (or sub-command), length, data, CRC. */
	public static byte[] message(int cmd, int status, byte[] data) {
		byte[] msg = new byte[16 + data.length];
		System.arraycopy(HEADER, 0, msg, 0, 10);
		msg[10] = (byte) cmd;
		msg[11] = (byte) status;
		msg[12] = (byte) (data.length >> 8);
		msg[13] = (byte) data.length;
		System.arraycopy(data, 0, msg, 14, data.length);
		int crc = crc16(msg, 14 + data.length);
		msg[14 + data.length] = (byte) crc;
		msg[15 + data.length] = (byte) (crc >> 8);
		return msg;
	}

	static int crc16(byte[] data, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
		}
		return crc;
	}
}
