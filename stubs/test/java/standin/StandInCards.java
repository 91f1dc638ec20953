/*
 * Part of the plain stand-in reader (not a real reader): contact and contactless cards, the keypad and PIN entry, FeliCa.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * One reader's cards and keypad, as plain state. Commands: 8D-01/02/03 contact power on, off and
 * slot status; 8D-09 APDU ([size][APDU]) and 8D-08 TLV (28 len [interface 1 contact, 2 RFID]
 * [APDU]); 2C-01 pass-through on/off; 62-01..06 keypad; 2C-10..17 FeliCa. With no card to talk
 * to, the reader answers FAILED.
 */
public final class StandInCards {
	/** Reader status of a keypad entry that was cancelled (a user interface event). */
	public static final int ENTRY_CANCELLED = 0x0E;
	/**
	 * The stand-in's PIN "encryption", a plain stated scheme and no real cryptography: the ISO 9564
	 * format-0 block (PIN field XOR PAN field) XORed with this fixed test key.
	 */
	static final byte[] TEST_KEY = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
	private static final Map<StandInReader, StandInCards> ALL = Collections.synchronizedMap(new WeakHashMap<>());

	/** A card that answers APDUs: SELECT by AID, chained commands; anything else 6D00. */
	public static final class Card {
		final Set<String> aids = new HashSet<>();
		private final ByteArrayOutputStream chain = new ByteArrayOutputStream();
		/** The last whole command (parts of a chain joined): CLA INS P1 P2, then the data. */
		public volatile byte[] lastCommand;

		Card(String... aidHex) {
			for (String a : aidHex)
				aids.add(a.toUpperCase());
		}

		synchronized byte[] apdu(byte[] c) {
			if (c.length < 4)
				return hex("6700");
			int lc = c.length > 5 ? c[4] & 0xFF : 0;
			chain.write(c, 5, Math.min(lc, Math.max(0, c.length - 5)));
			if ((c[0] & 0x10) != 0)
				return hex("9000");
			byte[] data = chain.toByteArray();
			chain.reset();
			lastCommand = concat(new byte[] {c[0], c[1], c[2], c[3]}, data);
			return c[1] == (byte) 0xA4 && c[2] == 0x04 ? select(data) : hex("6D00");
		}

		byte[] select(byte[] aid) {
			return aids.contains(hex(aid)) ? concat(aid, hex("9000")) : hex("6A82");
		}
	}

	/** The card in the contact slot, or null; its ATR. */
	private Card contact;
	private byte[] atr;
	private boolean powered, passthrough;
	/** The contactless card in the field, or null. */
	private Card contactless;
	/** The keypad's next entry; null when the entry is cancelled. */
	private String entry;
	private int ksnCounter;
	/** What the app last handed in with emv_callbackResponsePIN. */
	public volatile byte[] appKsn, appPin;
	/** The FeliCa card: IDm, PMm, its system code 0003, service 0009 (key version 0001), 16 blocks of 16 bytes. */
	public final byte[] idm = hex("0112345678ABCDEF"), pmm = hex("0120220427674EFF");
	public final byte[] felicaKey = hex("00112233445566778899AABBCCDDEEFF");
	private final byte[][] blocks = new byte[16][16];
	private boolean authenticated;

	private StandInCards() {}

	/** The cards of this reader. */
	public static StandInCards of(StandInReader reader) {
		return ALL.get(reader);
	}

	/** Seats a card with this ATR, knowing these AIDs (hex), in the contact slot. */
	public synchronized Card insert(byte[] atr, String... aids) {
		this.atr = atr;
		powered = false;
		return contact = new Card(aids);
	}

	public synchronized void remove() {
		contact = null;
		atr = null;
		powered = false;
	}

	/** Puts a contactless card knowing these AIDs in the field. */
	public synchronized Card tap(String... aids) {
		return contactless = new Card(aids);
	}

	/** Sets what the cardholder keys in next: digits, an amount or a function key; null cancels. */
	public synchronized void nextEntry(String keys) {
		entry = keys;
	}

	static void install(StandInReader reader) {
		StandInCards s = new StandInCards();
		ALL.put(reader, s);
		reader.on(0x8D, 0x03, d -> s.slotStatus());
		reader.on(0x8D, 0x01, d -> s.powerOn());
		reader.on(0x8D, 0x02, d -> s.powerOff());
		reader.on(0x2C, 0x01, d -> s.passthrough(d));
		reader.on(0x8D, 0x09, d -> s.exchange(d));
		reader.on(0x8D, 0x08, d -> s.exchangeTlv(d));
		reader.on(0x62, 0x01, d -> s.encryptedPin(d));
		reader.on(0x62, 0x02, d -> s.keys());
		reader.on(0x62, 0x03, d -> s.keys());
		reader.on(0x62, 0x04, d -> s.keys());
		reader.on(0x62, 0x05, d -> s.cancel());
		reader.on(0x62, 0x06, d -> s.pinFromApp(d));
		reader.on(0x2C, 0x10, d -> s.authenticate(d));
		reader.on(0x2C, 0x11, d -> s.felicaRead(d, 1, true));
		reader.on(0x2C, 0x12, d -> s.felicaWrite(d, 1, true));
		reader.on(0x2C, 0x13, d -> s.felicaRead(d, 3, false));
		reader.on(0x2C, 0x14, d -> s.felicaWrite(d, 3, false));
		reader.on(0x2C, 0x15, d -> s.poll(d));
		reader.on(0x2C, 0x16, d -> s.requestService(d));
		reader.on(0x2C, 0x17, d -> s.sendCommand(d));
	}

	// ---- contact slot and APDUs ----

	private synchronized StandInReader.Reply slotStatus() {
		return StandInReader.Reply.ok(new byte[] {(byte) (contact != null ? 1 : 2)});
	}

	/** The ATR block: ATR length, IFSC 20, T=0 WI + CWI 0A 00, T=1 BWI + CWI 04 0D, the ATR. */
	private synchronized StandInReader.Reply powerOn() {
		if (contact == null)
			return StandInReader.Reply.error(StandInReader.FAILED);
		powered = true;
		return StandInReader.Reply.ok(concat(new byte[] {(byte) atr.length, 0x20, 0x0A, 0x00, 0x04, 0x0D}, atr));
	}

	private synchronized StandInReader.Reply powerOff() {
		powered = false;
		return StandInReader.Reply.ok(new byte[0]);
	}

	private synchronized StandInReader.Reply passthrough(byte[] d) {
		if (d.length != 1)
			return StandInReader.Reply.error(StandInReader.INCORRECT_PARAMETER);
		passthrough = d[0] == 1;
		return StandInReader.Reply.ok(new byte[0]);
	}

	/** Card for an interface: 1 the powered contact card, 2 the contactless one in pass-through mode. */
	private synchronized Card card(int iface) {
		return iface == 1 ? (powered ? contact : null) : (passthrough ? contactless : null);
	}

	private static StandInReader.Reply send(Card card, byte[] apdu) {
		return card == null ? StandInReader.Reply.error(StandInReader.FAILED) : StandInReader.Reply.ok(card.apdu(apdu));
	}

	/** [size][APDU] to the powered contact card, else to the contactless card. */
	private StandInReader.Reply exchange(byte[] d) {
		if (d.length < 1 || (d[0] & 0xFF) != d.length - 1)
			return StandInReader.Reply.error(StandInReader.MALFORMED_DATA);
		Card c = card(1);
		return send(c != null ? c : card(2), Arrays.copyOfRange(d, 1, d.length));
	}

	private StandInReader.Reply exchangeTlv(byte[] d) {
		if (d.length < 3 || d[0] != 0x28 || (d[1] & 0xFF) != d.length - 2)
			return StandInReader.Reply.error(StandInReader.MALFORMED_DATA);
		return send(card(d[2]), Arrays.copyOfRange(d, 3, d.length));
	}

	// ---- keypad ----

	/** Takes the next entry; null when there is none (cancelled). */
	private synchronized String take() {
		String e = entry;
		entry = null;
		return e;
	}

	private StandInReader.Reply keys() {
		String e = take();
		return e == null ? StandInReader.Reply.error(ENTRY_CANCELLED) : StandInReader.Reply.ok(e);
	}

	private StandInReader.Reply cancel() {
		take();
		return StandInReader.Reply.ok(new byte[0]);
	}

	/** Data: key type, [len] PAN (ASCII digits), max, min, [len] message. Reply: KSN (10), PIN block (8). */
	private StandInReader.Reply encryptedPin(byte[] d) {
		String pin = take();
		if (pin == null)
			return StandInReader.Reply.error(ENTRY_CANCELLED);
		String pan = new String(d, 2, d[1] & 0xFF, StandardCharsets.US_ASCII);
		String acct = "000000000000" + pan.substring(0, pan.length() - 1);
		byte[] pinField = hex(String.format("%02X", pin.length()) + (pin + "FFFFFFFFFFFFFF").substring(0, 14));
		byte[] panField = hex("0000" + acct.substring(acct.length() - 12));
		byte[] block = new byte[8];
		for (int i = 0; i < 8; i++)
			block[i] = (byte) (pinField[i] ^ panField[i] ^ TEST_KEY[i]);
		int n;
		synchronized (this) {
			n = ++ksnCounter;
		}
		return StandInReader.Reply.ok(concat(hex(String.format("FFFF9876543210E%05X", n)), block));
	}

	/** Data: key code, [len] KSN, [len] PIN. */
	private StandInReader.Reply pinFromApp(byte[] d) {
		int k = d[1] & 0xFF;
		appKsn = Arrays.copyOfRange(d, 2, 2 + k);
		appPin = Arrays.copyOfRange(d, 3 + k, 3 + k + (d[2 + k] & 0xFF));
		return StandInReader.Reply.ok(new byte[0]);
	}

	// ---- FeliCa ----

	private synchronized StandInReader.Reply authenticate(byte[] key) {
		authenticated = Arrays.equals(key, felicaKey);
		return authenticated ? StandInReader.Reply.ok(new byte[0]) : StandInReader.Reply.error(StandInReader.FAILED);
	}

	/** The card's error: status flag 1 = 01, flag 2 as given (A6 no such service, A8 no such block). */
	private static StandInReader.Reply cardError(int flag2) {
		return new StandInReader.Reply(StandInReader.FAILED, new byte[] {1, (byte) flag2});
	}

	/** Checks the access: with MAC, authenticated; else the service code 0009 (little-endian 09 00). */
	private StandInReader.Reply denied(byte[] d, boolean mac) {
		if (mac)
			return authenticated ? null : StandInReader.Reply.error(0x0B);
		return d[0] == 0x09 && d[1] == 0 ? null : cardError(0xA6);
	}

	/** Data: [service code (2)] count, block list (80 nn each). Reply: 00 00, the blocks[, MAC]. */
	private synchronized StandInReader.Reply felicaRead(byte[] d, int at, boolean mac) {
		StandInReader.Reply no = denied(d, mac);
		if (no != null)
			return no;
		int count = d[at - 1] & 0xFF;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(0);
		for (int i = 0; i < count; i++) {
			int b = d[at + 2 * i + 1] & 0xFF;
			if (b >= blocks.length)
				return cardError(0xA8);
			out.write(blocks[b], 0, 16);
		}
		byte[] r = out.toByteArray();
		return StandInReader.Reply.ok(mac ? concat(r, mac(r)) : r);
	}

	/** Data: [service code (2)] count, block list, then 16 bytes a block. Reply: 00 00. */
	private synchronized StandInReader.Reply felicaWrite(byte[] d, int at, boolean mac) {
		StandInReader.Reply no = denied(d, mac);
		if (no != null)
			return no;
		int count = d[at - 1] & 0xFF, data = at + 2 * count;
		for (int i = 0; i < count; i++)
			if ((d[at + 2 * i + 1] & 0xFF) >= blocks.length)
				return cardError(0xA8);
		for (int i = 0; i < count; i++)
			System.arraycopy(d, data + 16 * i, blocks[d[at + 2 * i + 1] & 0xFF], 0, 16);
		return StandInReader.Reply.ok(new byte[2]);
	}

	/** The stand-in's MAC, a plain stated scheme: the key, then the reply, XOR-folded into 8 bytes. */
	private byte[] mac(byte[] r) {
		byte[] m = new byte[8];
		byte[] all = concat(felicaKey, r);
		for (int i = 0; i < all.length; i++)
			m[i % 8] ^= all[i];
		return m;
	}

	/** Answers the system code 0003 or the wildcard FFFF with IDm and PMm. */
	private StandInReader.Reply poll(byte[] d) {
		String code = hex(d);
		return code.equals("0003") || code.equals("FFFF") ? StandInReader.Reply.ok(concat(idm, pmm))
				: StandInReader.Reply.error(StandInReader.FAILED);
	}

	/** Data: count, node codes (little-endian). Reply: count, key versions (0001 for 0009, else FFFF). */
	private StandInReader.Reply requestService(byte[] d) {
		byte[] r = new byte[1 + 2 * (d[0] & 0xFF)];
		r[0] = d[0];
		for (int i = 0; i < (d[0] & 0xFF); i++) {
			boolean known = d[1 + 2 * i] == 0x09 && d[2 + 2 * i] == 0;
			r[1 + 2 * i] = (byte) (known ? 0x01 : 0xFF);
			r[2 + 2 * i] = (byte) (known ? 0x00 : 0xFF);
		}
		return StandInReader.Reply.ok(r);
	}

	/** Selects the AID on the contactless card in the field. */
	private synchronized StandInReader.Reply sendCommand(byte[] aid) {
		return contactless == null ? StandInReader.Reply.error(StandInReader.FAILED)
				: StandInReader.Reply.ok(contactless.select(aid));
	}

	// ---- bytes ----

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static byte[] hex(String s) {
		byte[] r = new byte[s.length() / 2];
		for (int i = 0; i < r.length; i++)
			r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return r;
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x));
		return sb.toString();
	}
}
