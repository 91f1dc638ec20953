/*
 * Part of the plain stand-in reader (not a real reader): EMV contact and contactless configuration: AIDs, terminal data, CAPKs, revocation and exception lists, contactless groups, kernel information.
 */
package standin;

import static standin.StandInReader.FAILED;
import static standin.StandInReader.INCORRECT_PARAMETER;
import static standin.StandInReader.MALFORMED_DATA;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import standin.StandInReader.Reply;

final class StandInEmvConfig {
	private StandInEmvConfig() {}

	static final String KERNEL_VERSION = "EMV L2 Kernel V1.00.000";
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private static final Reply OK = Reply.ok(new byte[0]);

	/** What one reader holds; AIDs, keys, revocation and exception entries keyed by their hex. */
	private static final class State {
		final Map<String, byte[]> aids = new TreeMap<>(), capks = new TreeMap<>(), crl = new TreeMap<>(),
				exceptions = new TreeMap<>(), ctlsAids = new TreeMap<>(), ctlsCapks = new TreeMap<>();
		final Map<Integer, byte[]> groups = new TreeMap<>();
		byte[] terminal = new byte[0], ctlsTerminal = new byte[0], beeper;
		int region;
	}

	static void install(StandInReader reader) {
		State s = new State();
		// contact (D0)
		on(reader, 0xD0, 0x01, d -> putAid(s.aids, d));
		on(reader, 0xD0, 0x02, d -> get(s.aids, aidKey(d)));
		on(reader, 0xD0, 0x03, d -> remove(s.aids, aidKey(d)));
		on(reader, 0xD0, 0x04, d -> aidList(s.aids));
		on(reader, 0xD0, 0x05, d -> { tlv(d); s.terminal = d; return OK; });
		on(reader, 0xD0, 0x06, d -> Reply.ok(s.terminal));
		on(reader, 0xD0, 0x07, d -> { s.terminal = new byte[0]; return OK; });
		on(reader, 0xD0, 0x08, d -> {
			if (d.length != 1 || d[0] < 0 || d[0] > 2)
				return Reply.error(INCORRECT_PARAMETER);
			s.region = d[0];
			return OK;
		});
		on(reader, 0xD0, 0x09, d -> putCapk(s.capks, d));
		on(reader, 0xD0, 0x0A, d -> get(s.capks, capkKey(d)));
		on(reader, 0xD0, 0x0B, d -> remove(s.capks, capkKey(d)));
		on(reader, 0xD0, 0x0C, d -> Reply.ok(HEX.parseHex(String.join("", s.capks.keySet()))));
		on(reader, 0xD0, 0x0D, d -> {
			if (d.length == 0 || d.length % 9 != 0)
				return Reply.error(MALFORMED_DATA);
			for (int i = 0; i < d.length; i += 9)
				s.crl.put(HEX.formatHex(d, i, i + 9), Arrays.copyOfRange(d, i, i + 9));
			return OK;
		});
		on(reader, 0xD0, 0x0E, d -> Reply.ok(cat(s.crl)));
		on(reader, 0xD0, 0x0F, d -> {
			if (d.length == 0)
				s.crl.clear();
			for (int i = 0; i + 9 <= d.length; i += 9)
				s.crl.remove(HEX.formatHex(d, i, i + 9));
			return OK;
		});
		on(reader, 0xD0, 0x10, d -> {
			if (d.length == 0)
				return Reply.error(MALFORMED_DATA);
			s.exceptions.put(HEX.formatHex(d), d);
			return OK;
		});
		on(reader, 0xD0, 0x11, d -> { s.exceptions.clear(); return OK; });
		on(reader, 0xD0, 0x12, d -> Reply.ok(KERNEL_VERSION));
		on(reader, 0xD0, 0x13, d -> Reply.ok(crc(KERNEL_VERSION.getBytes(StandardCharsets.US_ASCII))));
		on(reader, 0xD0, 0x14, d -> {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.writeBytes(s.terminal);
			b.write(s.region);
			for (Map<String, byte[]> m : Arrays.asList(s.aids, s.capks, s.crl, s.exceptions))
				b.writeBytes(cat(m));
			return Reply.ok(crc(b.toByteArray()));
		});
		// contactless: 03 gets, 04 sets and removes, 24 keys
		on(reader, 0x04, 0x02, d -> putAid(s.ctlsAids, d));
		on(reader, 0x03, 0x04, d -> get(s.ctlsAids, aidKey(d)));
		on(reader, 0x04, 0x04, d -> remove(s.ctlsAids, aidKey(d)));
		on(reader, 0x03, 0x05, d -> aidList(s.ctlsAids));
		on(reader, 0x04, 0x00, d -> { tlv(d); s.ctlsTerminal = d; return OK; });
		on(reader, 0x03, 0x02, d -> Reply.ok(s.ctlsTerminal));
		on(reader, 0x04, 0x03, d -> {
			Map.Entry<String, byte[]> first = tlv(d).entrySet().iterator().next();
			if (!first.getKey().equals("FFE4") || first.getValue().length != 1)
				return Reply.error(MALFORMED_DATA);
			s.groups.put(first.getValue()[0] & 0xFF, d);
			return OK;
		});
		on(reader, 0x03, 0x06, d -> get(s.groups, groupKey(d)));
		on(reader, 0x03, 0x07, d -> Reply.ok(cat(s.groups)));
		on(reader, 0x04, 0x05, d -> remove(s.groups, groupKey(d)));
		on(reader, 0x24, 0x01, d -> putCapk(s.ctlsCapks, d));
		on(reader, 0x24, 0x02, d -> remove(s.ctlsCapks, capkKey(d)));
		on(reader, 0x24, 0x04, d -> get(s.ctlsCapks, capkKey(d)));
		on(reader, 0x24, 0x05, d -> Reply.ok(HEX.parseHex(String.join("", s.ctlsCapks.keySet()))));
		// the beeper setting JsonConfigLoader sends (01-05)
		on(reader, 0x01, 0x05, d -> { s.beeper = d; return OK; });
	}

	/** Registers a handler; data that does not parse is answered as malformed. */
	private static void on(StandInReader reader, int cmd, int sub, StandInReader.Handler h) {
		reader.on(cmd, sub, d -> {
			try {
				return h.handle(d);
			} catch (RuntimeException e) {
				return Reply.error(MALFORMED_DATA);
			}
		});
	}

	/**
	 * The top-level TLVs of d, tag (hex) to value; throws when d does not parse to its end.
	 * FFxx tags are two bytes long (FFEExx three); the others follow BER.
	 */
	static Map<String, byte[]> tlv(byte[] d) {
		Map<String, byte[]> m = new LinkedHashMap<>();
		for (int i = 0; i < d.length; ) {
			int t = i;
			if ((d[i++] & 0x1F) == 0x1F) {
				boolean vendor = (d[t] & 0xFF) == 0xFF && (d[i] & 0xFF) != 0xEE;
				while ((d[i++] & 0x80) != 0 && !vendor)
					;
			}
			String tag = HEX.formatHex(d, t, i);
			int len = d[i++] & 0xFF;
			if (len > 0x80) {
				int n = len - 0x80;
				len = 0;
				while (n-- > 0)
					len = (len << 8) | (d[i++] & 0xFF);
			}
			if (i + len > d.length)
				throw new IllegalArgumentException("short value of " + tag);
			m.put(tag, Arrays.copyOfRange(d, i, i += len));
		}
		return m;
	}

	/** The AID a request names in tag 9F06, or null (every AID) when it names none. */
	private static String aidKey(byte[] d) {
		return d.length == 0 ? null : HEX.formatHex(tlv(d).get("9F06"));
	}

	/** The key a request names by RID(5) and index(1), or null (every key) when it names none. */
	private static String capkKey(byte[] d) {
		if (d.length != 0 && d.length != 6)
			throw new IllegalArgumentException("not RID and index");
		return d.length == 0 ? null : HEX.formatHex(d);
	}

	private static Integer groupKey(byte[] d) {
		if (d.length != 1)
			throw new IllegalArgumentException("not a group number");
		return d[0] & 0xFF;
	}

	private static Reply putAid(Map<String, byte[]> m, byte[] d) {
		m.put(aidKey(d), d);
		return OK;
	}

	/**
	 * Stores a key in its fixed layout: RID(5), index(1), hash algorithm(1), encryption
	 * algorithm(1), hash(20), exponent(4), modulus length(2, low byte first), modulus.
	 */
	private static Reply putCapk(Map<String, byte[]> m, byte[] d) {
		if (d.length < 34 || d.length != 34 + ((d[32] & 0xFF) | (d[33] & 0xFF) << 8))
			return Reply.error(MALFORMED_DATA);
		m.put(HEX.formatHex(d, 0, 6), d);
		return OK;
	}

	/** The entry key names, or every entry when key is null. */
	private static <K> Reply get(Map<K, byte[]> m, K key) {
		if (key == null)
			return Reply.ok(cat(m));
		byte[] v = m.get(key);
		return v == null ? Reply.error(FAILED) : Reply.ok(v);
	}

	/** Removes the entry key names, or every entry when key is null. */
	private static <K> Reply remove(Map<K, byte[]> m, K key) {
		if (key == null)
			m.clear();
		else if (m.remove(key) == null)
			return Reply.error(FAILED);
		return OK;
	}

	/** The AIDs, each as tag 9F06 with its value. */
	private static Reply aidList(Map<String, byte[]> m) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (String aid : m.keySet())
			b.writeBytes(HEX.parseHex(String.format("9F06%02X%s", aid.length() / 2, aid)));
		return Reply.ok(b.toByteArray());
	}

	private static byte[] cat(Map<?, byte[]> m) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		m.values().forEach(b::writeBytes);
		return b.toByteArray();
	}

	private static byte[] crc(byte[] data) {
		CRC32 c = new CRC32();
		c.update(data);
		long v = c.getValue();
		return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}
}
