/*
 * Part of the plain stand-in reader (not a real reader): remote key injection, the reader's side of
 * StandInKeyServer's rule (no real cryptography). NEO2 commands 12-00, 92-00..92-04 and 90-07, and
 * the URKI0/1/2 commands that VP3300 readers take in "02 LL LL body LRC SUM 03" frames. After a
 * completed injection the reader holds the new key and KSN, which 81-0B (get KSN) then returns.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import standin.StandInReader.Reply;

public final class StandInKeyInjection {
	private static final Map<StandInReader, StandInKeyInjection> ALL = Collections.synchronizedMap(new WeakHashMap<>());
	static final byte ACK = 0x06, NAK = 0x15;

	private final StandInReader reader;
	/** What 92-00 and URKI0 answer: the reader's certificate data. */
	public volatile byte[] certificates = "CSK-STANDIN-0001 device certificate".getBytes(StandardCharsets.US_ASCII);
	private byte[] ksn = StandInSettings.KSN.clone(), key;
	private byte[] serverId, challenge, request, pendingKsn, pendingKey;

	private StandInKeyInjection(StandInReader reader) {
		this.reader = reader;
	}

	/** The key-injection state of this reader. */
	public static StandInKeyInjection of(StandInReader reader) {
		return ALL.get(reader);
	}

	static void install(StandInReader reader) {
		StandInKeyInjection k = new StandInKeyInjection(reader);
		ALL.put(reader, k);
		reader.on(0x12, 0x00, d -> k.begin());
		reader.on(0x92, 0x00, d -> Reply.ok(k.certificates));
		reader.on(0x92, 0x01, d -> k.serverId(d));
		reader.on(0x92, 0x02, d -> k.keyRequest(d));
		reader.on(0x92, 0x03, d -> k.load(d));
		reader.on(0x92, 0x04, d -> k.checkValue());
		reader.on(0x90, 0x07, d -> k.activate(d));
		// replaces StandInSettings' fixed KSN: the KSN of the key the reader holds now
		reader.on(0x81, 0x0B, d -> d.length < 1 ? Reply.error(StandInReader.MALFORMED_DATA) : k.ksn(d[0]));
	}

	private synchronized Reply begin() {
		serverId = challenge = request = pendingKsn = pendingKey = null;
		return Reply.ok(new byte[0]);
	}

	private synchronized Reply serverId(byte[] d) {
		serverId = d;
		return Reply.ok(new byte[0]);
	}

	/** The key request R for challenge C: D("R", server id, C, serial)[0..16]. */
	private synchronized Reply keyRequest(byte[] c) {
		if (serverId == null || c.length != 16)
			return Reply.error(StandInReader.FAILED);
		challenge = c;
		request = StandInKeyServer.digest(16, "R", serverId, c, reader.serialNumber.getBytes(StandardCharsets.US_ASCII));
		return Reply.ok(request);
	}

	/** KSN (10) + key XOR D("M", R)[0..16]: held until 90-07 (NEO2) or applied at once (URKI2). */
	private synchronized Reply load(byte[] d) {
		if (request == null || d.length != 26)
			return Reply.error(StandInReader.FAILED);
		byte[] mask = StandInKeyServer.digest(16, "M", request);
		pendingKsn = Arrays.copyOf(d, 10);
		pendingKey = new byte[16];
		for (int i = 0; i < 16; i++)
			pendingKey[i] = (byte) (d[10 + i] ^ mask[i]);
		return Reply.ok(new byte[0]);
	}

	private synchronized Reply checkValue() {
		return pendingKey == null ? Reply.error(StandInReader.FAILED) : Reply.ok(StandInKeyServer.digest(4, "V", pendingKey));
	}

	private synchronized Reply activate(byte[] d) {
		if (pendingKey == null || d.length != 1 || d[0] != 1)
			return Reply.error(StandInReader.FAILED);
		key = pendingKey;
		ksn = pendingKsn;
		begin();
		return Reply.ok(new byte[0]);
	}

	private synchronized Reply ksn(byte keyIndex) {
		byte[] out = Arrays.copyOf(ksn, 11);
		out[10] = keyIndex;
		return Reply.ok(out);
	}

	/** True when buf[start..] begins an "02 LL LL" frame rather than a "ViVOtech2" message. */
	public static boolean isFrame(byte[] buf, int start, int available) {
		return available > 0 && buf[start] == 0x02;
	}

	/** Length of the whole frame at buf[start..], or -1 while its length is incomplete. */
	public static int frameLength(byte[] buf, int start, int available) {
		return available < 3 ? -1 : 6 + ((buf[start + 1] & 0xFF) | (buf[start + 2] & 0xFF) << 8);
	}

	/**
	 * Answers one URKI frame with a frame whose body is ACK and data, or NAK: URKI0 gives the
	 * certificate data; URKI1 + C (16) + server id gives the key request R; URKI2 + C + KSN +
	 * wrapped key applies the key and gives its check value.
	 */
	public byte[] answerFrame(byte[] frame) {
		int len = frame.length < 6 ? -1 : frameLength(frame, 0, frame.length);
		if (len != frame.length || frame[len - 1] != 0x03)
			return frame(NAK, null);
		byte[] body = Arrays.copyOfRange(frame, 3, len - 3);
		byte lrc = 0, sum = 0;
		for (byte b : body) {
			lrc ^= b;
			sum += b;
		}
		String name = new String(body, 0, Math.min(5, body.length), StandardCharsets.US_ASCII);
		if (frame[len - 3] != lrc || frame[len - 2] != sum || body.length < 5 || !name.startsWith("URKI"))
			return frame(NAK, null);
		byte[] d = Arrays.copyOfRange(body, 5, body.length);
		Reply r;
		synchronized (this) {
			switch (name.charAt(4)) {
			case '0':
				begin();
				r = Reply.ok(certificates);
				break;
			case '1':
				r = d.length <= 16 ? Reply.error(StandInReader.FAILED) : serverId(Arrays.copyOfRange(d, 16, d.length));
				if (r.status == StandInReader.OK)
					r = keyRequest(Arrays.copyOf(d, 16));
				break;
			case '2':
				r = d.length != 42 || challenge == null || !Arrays.equals(challenge, Arrays.copyOf(d, 16))
						? Reply.error(StandInReader.FAILED) : load(Arrays.copyOfRange(d, 16, 42));
				if (r.status == StandInReader.OK) {
					r = checkValue();
					activate(new byte[] {1});
				}
				break;
			default:
				r = Reply.error(StandInReader.UNKNOWN_COMMAND);
			}
		}
		return r.status == StandInReader.OK ? frame(ACK, r.data) : frame(NAK, null);
	}

	/** "02 LL LL" (little-endian length of the body), body = status byte + data, LRC, SUM, 03. */
	static byte[] frame(byte status, byte[] data) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(status);
		if (data != null)
			body.write(data, 0, data.length);
		byte[] b = body.toByteArray();
		byte lrc = 0, sum = 0;
		for (byte x : b) {
			lrc ^= x;
			sum += x;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x02);
		out.write(b.length & 0xFF);
		out.write(b.length >> 8);
		out.write(b, 0, b.length);
		out.write(lrc);
		out.write(sum);
		out.write(0x03);
		return out.toByteArray();
	}
}
