/*
 * Part of the plain stand-in reader (not a real reader): reader settings and screens: LCD, clock, KSN, merchant records, modes, certificates and apps, files.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import standin.StandInReader.Reply;

public final class StandInSettings {
	private static final Map<StandInReader, StandInSettings> STATES = Collections.synchronizedMap(new WeakHashMap<>());
	/** A file the reader's SD card holds: "/1234 5678 9.BMP", 2500 bytes, byte i = (byte) i. */
	public static final String FILE_DIR = "/", FILE_NAME = "1234 5678 9.BMP";
	public static final int FILE_SIZE = 2500;
	public static final byte[] KSN = {(byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xE0, 0x00, 0x01};

	// modes and interface
	private int pollMode, burstMode, source;
	private byte[] userInterface = {}, bluetooth = {};
	// clock, merchant records, certificates, apps and files
	private byte[] date = {0x20, 0x24, 0x01, 0x01}, time = {0x12, 0x00};
	private final Map<Integer, byte[]> merchants = new HashMap<>(), certificates = new HashMap<>();
	private final Map<String, byte[]> apps = new HashMap<>(), files = new HashMap<>();
	private final Set<String> installed = new HashSet<>();
	private final ByteArrayOutputStream download = new ByteArrayOutputStream();
	// screens: name -> (object name -> id), ids shared by screens and objects
	private Map<String, Screen> screens = new LinkedHashMap<>(), saved;
	private final Map<Integer, String> links = new HashMap<>();
	private String active;
	private int nextId = 1;
	private boolean backlight;
	private byte[] lastButton;

	private static final class Screen {
		final int id;
		final String name;
		final Map<String, Integer> objects = new LinkedHashMap<>();

		Screen(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	private StandInSettings() {
		byte[] file = new byte[FILE_SIZE];
		for (int i = 0; i < file.length; i++)
			file[i] = (byte) i;
		files.put(FILE_DIR + FILE_NAME, file);
	}

	static void install(StandInReader reader) {
		StandInSettings s = new StandInSettings();
		STATES.put(reader, s);
		reader.on(0x01, 0x01, d -> s.mode(d, v -> s.pollMode = v));
		reader.on(0x01, 0x02, d -> {
			s.userInterface = d;
			return Reply.ok(new byte[0]);
		});
		reader.on(0x01, 0x03, d -> s.mode(d, v -> s.burstMode = v));
		reader.on(0x01, 0x04, d -> s.mode(d, v -> s.source = v));
		reader.on(0x01, 0x0A, d -> Reply.ok(new byte[] {(byte) s.source}));
		reader.on(0x01, 0x06, d -> {
			s.bluetooth = d;
			return Reply.ok(new byte[0]);
		});
		reader.on(0x01, 0x07, d -> Reply.ok(new byte[] {(byte) s.source, (byte) s.burstMode, (byte) s.pollMode}));
		reader.on(0x01, 0x08, d -> {
			s.pollMode = s.burstMode = s.source = 0;
			s.userInterface = new byte[0];
			return Reply.ok(new byte[0]);
		});
		reader.on(0x01, 0x09, d -> {
			byte[] all = concat(new byte[] {(byte) s.pollMode, (byte) s.burstMode, (byte) s.source}, s.userInterface);
			int crc = StandInReader.crc16(all, all.length);
			return Reply.ok(new byte[] {(byte) (crc >> 8), (byte) crc});
		});
		reader.on(0x29, 0x10, d -> Reply.ok("DT 1.0.3"));
		reader.on(0x25, 0x04, d -> Reply.ok(s.date));
		reader.on(0x25, 0x02, d -> Reply.ok(s.time));
		reader.on(0x25, 0x03, d -> s.clock(d, 4, v -> s.date = v));
		reader.on(0x25, 0x01, d -> s.clock(d, 2, v -> s.time = v));
		reader.on(0x81, 0x0B, d -> d.length < 1 ? Reply.error(StandInReader.MALFORMED_DATA)
				: Reply.ok(concat(KSN, new byte[] {d[0]})));
		reader.on(0x04, 0x12, d -> {
			s.merchants.put(d[0] & 0xFF, d);
			return Reply.ok(new byte[0]);
		});
		reader.on(0x04, 0x11, d -> s.found(s.merchants.get(d[0] & 0xFF)));
		reader.on(0x84, 0x01, d -> {
			if ((d[0] & 0xFF) > 0x0D)
				return Reply.error(StandInReader.INCORRECT_PARAMETER);
			s.certificates.put(d[0] & 0xFF, Arrays.copyOfRange(d, 1, d.length));
			return Reply.ok(new byte[0]);
		});
		reader.on(0x84, 0x10, d -> {
			String name = new Cursor(d).text();
			return s.apps.containsKey(name) && s.installed.add(name) ? Reply.ok(new byte[0]) : Reply.error(StandInReader.FAILED);
		});
		reader.on(0x84, 0x11, d -> s.installed.remove(new Cursor(d).text()) ? Reply.ok(new byte[0])
				: Reply.error(StandInReader.FAILED));
		reader.on(0x84, 0x12, d -> s.installed.contains(new Cursor(d).text()) ? Reply.ok(new byte[] {0x40, 0x01, 0x01, (byte) 0xAE})
				: Reply.error(StandInReader.FAILED));
		reader.on(0x84, 0x13, d -> {
			int off = new Cursor(d).u32();
			if (off == 0)
				s.download.reset();
			if (off != s.download.size())
				return Reply.error(StandInReader.INCORRECT_PARAMETER);
			s.download.write(d, 4, d.length - 4);
			return Reply.ok(new byte[0]);
		});
		reader.on(0x84, 0x14, d -> {
			Cursor c = new Cursor(d);
			String name = c.text();
			if (c.u32() != s.download.size())
				return Reply.error(StandInReader.MALFORMED_DATA);
			s.apps.put(name, s.download.toByteArray());
			return Reply.ok(new byte[0]);
		});
		reader.on(0x84, 0x20, d -> {
			Cursor c = new Cursor(d);
			byte[] file = s.files.get(c.text() + c.text());
			int off = c.u32(), n = c.u16();
			if (file == null || off > file.length)
				return Reply.error(StandInReader.FAILED);
			return Reply.ok(Arrays.copyOfRange(file, off, Math.min(file.length, off + n)));
		});
		for (int sub = 0x10; sub <= 0x35; sub++) {
			int op = sub;
			reader.on(0x61, sub, d -> s.lcd(op, new Cursor(d)));
		}
	}

	/**
	 * A user touches an object on a screen: the reader keeps it as the last button event and
	 * sends it as a screen event (61-FF).
	 */
	public static void press(StandInReader reader, String screen, String object, boolean longPress) {
		StandInSettings s = STATES.get(reader);
		byte[] event;
		synchronized (s) {
			Screen sc = s.screens.get(screen);
			event = record(sc.id, sc.objects.get(object), screen, object);
			event[event.length - 1] = (byte) (longPress ? 1 : 0);
			s.lastButton = event;
		}
		reader.send(StandInReader.message(0x61, 0xFF, event));
	}

	private interface Setter<T> {
		void set(T value);
	}

	private Reply mode(byte[] d, Setter<Integer> set) {
		if (d.length != 1 || (d[0] & 0xFF) > 1)
			return Reply.error(StandInReader.INCORRECT_PARAMETER);
		set.set((int) d[0]);
		return Reply.ok(new byte[0]);
	}

	private Reply clock(byte[] d, int len, Setter<byte[]> set) {
		if (d.length != len)
			return Reply.error(StandInReader.MALFORMED_DATA);
		set.set(d);
		return Reply.ok(new byte[0]);
	}

	private Reply found(byte[] data) {
		return data == null ? Reply.error(StandInReader.FAILED) : Reply.ok(data);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** A screen record: screen id, object id, screen name NUL, object name NUL, long-press byte. */
	private static byte[] record(int screenId, int objectId, String screen, String object) {
		byte[] s = screen.getBytes(StandardCharsets.US_ASCII), o = object.getBytes(StandardCharsets.US_ASCII);
		byte[] r = new byte[4 + s.length + 1 + o.length + 2];
		r[0] = (byte) (screenId >> 8);
		r[1] = (byte) screenId;
		r[2] = (byte) (objectId >> 8);
		r[3] = (byte) objectId;
		System.arraycopy(s, 0, r, 4, s.length);
		System.arraycopy(o, 0, r, 5 + s.length, o.length);
		return r;
	}

	private static Reply records(List<byte[]> list) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] r : list)
			b.write(r, 0, r.length);
		return Reply.ok(b.toByteArray());
	}

	private static Map<String, Screen> copy(Map<String, Screen> from) {
		Map<String, Screen> to = new LinkedHashMap<>();
		for (Screen s : from.values()) {
			Screen c = new Screen(s.id, s.name);
			c.objects.putAll(s.objects);
			to.put(s.name, c);
		}
		return to;
	}

	/** The LCD commands 61-10..61-35 (see IDT_Device's table). */
	private synchronized Reply lcd(int op, Cursor c) {
		Reply ok = Reply.ok(new byte[0]), bad = Reply.error(StandInReader.INCORRECT_PARAMETER);
		if (op >= 0x20 && op <= 0x2A) {
			Screen s = screens.get(c.text());
			String object = c.text();
			if (s == null || (op <= 0x26) == s.objects.containsKey(object))
				return bad;
			if (op == 0x2A)
				s.objects.remove(object);
			if (op > 0x26)
				return ok;
			s.objects.put(object, nextId);
			return Reply.ok(record(s.id, nextId++, s.name, object));
		}
		List<byte[]> found = new ArrayList<>();
		switch (op) {
		case 0x10:
			active = null;
			return ok;
		case 0x11: {
			String name = c.text();
			if (screens.containsKey(name))
				return bad;
			screens.put(name, new Screen(nextId, name));
			return Reply.ok(record(nextId++, 0, name, ""));
		}
		case 0x12: {
			String name = c.text();
			if (name.equals(active))
				active = null;
			return screens.remove(name) == null ? bad : ok;
		}
		case 0x13: {
			String name = c.text();
			if (!screens.containsKey(name))
				return bad;
			active = name;
			return ok;
		}
		case 0x14: {
			Screen s = active == null ? null : screens.get(active);
			return s == null ? Reply.error(StandInReader.FAILED) : Reply.ok(record(s.id, 0, s.name, ""));
		}
		case 0x15: {
			Screen from = screens.get(c.text());
			String name = c.text();
			if (from == null || screens.containsKey(name))
				return bad;
			Screen to = new Screen(nextId++, name);
			for (String object : from.objects.keySet())
				to.objects.put(object, nextId++);
			screens.put(name, to);
			return Reply.ok(record(to.id, 0, name, ""));
		}
		case 0x16:
			saved = copy(screens);
			return ok;
		case 0x17:
			if (saved == null)
				return Reply.error(StandInReader.FAILED);
			screens = copy(saved);
			return ok;
		case 0x18:
			saved = null;
			return ok;
		case 0x19:
			backlight = c.u8() != 0;
			return ok;
		case 0x1A: {
			int mode = c.u8();
			String name = c.text();
			if (!screens.containsKey(name))
				return bad;
			links.put(mode, name);
			return ok;
		}
		case 0x1B:
			return found(lastButton);
		case 0x30:
			for (Screen s : screens.values())
				found.add(record(s.id, 0, s.name, ""));
			return records(found);
		case 0x31: {
			Screen s = screens.get(c.text());
			if (s == null)
				return bad;
			for (Map.Entry<String, Integer> o : s.objects.entrySet())
				found.add(record(s.id, o.getValue(), s.name, o.getKey()));
			return records(found);
		}
		case 0x32:
		case 0x33: {
			String name = op == 0x32 ? c.text() : null;
			int id = op == 0x33 ? c.u16() : -1;
			for (Screen s : screens.values())
				if (s.name.equals(name) || s.id == id)
					return Reply.ok(record(s.id, 0, s.name, ""));
			return bad;
		}
		case 0x34:
		case 0x35: {
			String name = op == 0x34 ? c.text() : null;
			int id = op == 0x35 ? c.u16() : -1;
			for (Screen s : screens.values())
				for (Map.Entry<String, Integer> o : s.objects.entrySet())
					if (o.getKey().equals(name) || o.getValue() == id)
						found.add(record(s.id, o.getValue(), s.name, o.getKey()));
			return records(found);
		}
		default:
			return Reply.error(StandInReader.UNKNOWN_SUB_COMMAND);
		}
	}

	/** Reads a command's data: NUL-terminated texts and big-endian numbers. */
	private static final class Cursor {
		private final byte[] d;
		private int p;

		Cursor(byte[] d) {
			this.d = d;
		}

		String text() {
			int e = p;
			while (e < d.length && d[e] != 0)
				e++;
			String t = new String(d, p, e - p, StandardCharsets.US_ASCII);
			p = Math.min(e + 1, d.length);
			return t;
		}

		int u8() {
			return d[p++] & 0xFF;
		}

		int u16() {
			return (u8() << 8) | u8();
		}

		int u32() {
			return (u16() << 16) | u16();
		}
	}
}
