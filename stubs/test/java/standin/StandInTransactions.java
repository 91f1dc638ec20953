/*
 * Part of the plain stand-in reader (not a real reader): transactions and the MSR swipe, on cards
 * a test or the example presents (inserted, tapped or swiped). The reader decides from plain rules
 * kept in its state: an AID its configuration lacks ends with "card not supported" (FFEE1F
 * 20000000); a chip that fails falls back to the swipe (result 7) when fallback is allowed; the
 * card asks to go online when the amount is above the floor limit (9F1B of the AID's data, else
 * of the terminal data, else DEFAULT_FLOOR) or the start forces it, else it approves offline;
 * completing approves only with auth code "00" and no communication error. Its cryptograms are a
 * plain stated scheme, no real cryptography: the card's data XOR-folded into 8 bytes.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import standin.StandInReader.Reply;

/**
 * Commands: 60-10 start, 60-11 authenticate, 60-12 complete, 60-13 next event, 60-14 cancel,
 * 60-15 result tags, 60-16 menu answer, 60-17 online result, 60-18 poll for token, 60-19 last
 * card data, 60-20/21 arm and disarm the swipe (formats as IDT_Device's transaction section says);
 * a swipe while armed comes as the unsolicited message 23-00.
 */
public final class StandInTransactions {
	/** Result codes the reader reports. */
	public static final int OFFLINE_APPROVED = 0x00, APPROVED = 0x02, DECLINED = 0x03, GO_ONLINE = 0x04,
			NOT_ACCEPTED = 0x06, FALLBACK_SWIPE = 0x07, TIME_OUT = 0x08, CTLS_GO_ONLINE = 0x0B,
			AUTHENTICATE_NEXT = 0x10, TERMINATE = 0x7F;
	/** Floor limit in minor units when neither the AID's data nor the terminal data has 9F1B. */
	public static final long DEFAULT_FLOOR = 5000;
	static final int NOT_ALLOWED = 0x0B;
	private static final int IF_SWIPE = 1, IF_CTLS = 2, IF_CONTACT = 4;
	private static final Map<StandInReader, StandInTransactions> ALL = Collections.synchronizedMap(new WeakHashMap<>());

	/** A payment card: PAN, expiry (YYMM), cardholder name, its AID, and whether its chip fails. */
	public static final class Card {
		public final String pan, expiry, name, aid;
		public volatile boolean chipFails;
		/** A second application on the chip: the reader then shows a menu to choose one. */
		public volatile String secondAid;
		private int atc;

		public Card(String pan, String expiry, String name, String aid) {
			this.pan = pan;
			this.expiry = expiry;
			this.name = name;
			this.aid = aid.toUpperCase();
		}

		String tracks() {
			return "%B" + pan + "^" + name + "^" + expiry + "101?;" + pan + "=" + expiry + "101?";
		}

		/** Track 2 equivalent data (57): PAN D expiry service code, padded with F. */
		String track2Hex() {
			String t = pan + "D" + expiry + "101";
			return t.length() % 2 == 0 ? t : t + "F";
		}
	}

	private enum Stage { IDLE, WAIT_CARD, MENU, AUTHENTICATE, COMPLETE, DONE }

	private final StandInReader reader;
	private Card card, menuCard;
	/** How the card is presented: IF_CONTACT, IF_CTLS or IF_SWIPE; 0 when none is. */
	private int presented;
	private Stage stage = Stage.IDLE;
	private final Deque<byte[]> events = new ArrayDeque<>();
	private int ifaces, flags;
	private long amount, deadline, swipeDeadline;
	/** The transaction's tags so far: plain, and the masked PAN data. */
	private final Map<String, byte[]> tags = new LinkedHashMap<>(), masked = new LinkedHashMap<>();
	private boolean swipeArmed;
	/** What the reader's display shows now. */
	public volatile String display = "";

	private StandInTransactions(StandInReader reader) {
		this.reader = reader;
	}

	public static StandInTransactions of(StandInReader reader) {
		return ALL.get(reader);
	}

	static void install(StandInReader reader) {
		StandInTransactions s = new StandInTransactions(reader);
		ALL.put(reader, s);
		reader.on(0x60, 0x10, s::start);
		reader.on(0x60, 0x11, d -> s.authenticate());
		reader.on(0x60, 0x12, s::complete);
		reader.on(0x60, 0x13, d -> s.next());
		reader.on(0x60, 0x14, s::cancel);
		reader.on(0x60, 0x15, s::resultTags);
		reader.on(0x60, 0x16, s::menuAnswer);
		reader.on(0x60, 0x17, s::onlineResult);
		reader.on(0x60, 0x18, d -> s.token());
		reader.on(0x60, 0x19, d -> s.lastCard());
		reader.on(0x60, 0x20, s::armSwipe);
		reader.on(0x60, 0x21, d -> s.disarmSwipe());
	}

	// ---- presenting cards ----

	public synchronized void insert(Card c) {
		card = c;
		presented = IF_CONTACT;
	}

	public synchronized void tap(Card c) {
		card = c;
		presented = IF_CTLS;
	}

	/** Swipes the card: at once when the swipe is armed, else when it is next armed. */
	public void swipe(Card c) {
		synchronized (this) {
			card = c;
			presented = IF_SWIPE;
			if (!swipeArmed)
				return;
		}
		sendSwipe();
	}

	public synchronized void remove() {
		card = null;
		presented = 0;
	}

	// ---- transaction ----

	private synchronized Reply start(byte[] d) {
		if (d.length < 4)
			return Reply.error(StandInReader.MALFORMED_DATA);
		flags = d[0];
		ifaces = d[1];
		deadline = System.currentTimeMillis() + (((d[2] & 0xFF) << 8) | (d[3] & 0xFF)) * 1000L;
		Map<String, byte[]> t = StandInEmvConfig.tlv(Arrays.copyOfRange(d, 4, d.length));
		amount = Long.parseLong(hex(t.getOrDefault("9F02", new byte[1])));
		tags.clear();
		masked.clear();
		events.clear();
		for (String k : new String[] {"9F02", "9F03", "9C"})
			if (t.containsKey(k))
				tags.put(k, t.get(k));
		stage = Stage.WAIT_CARD;
		prompt(ifaces == IF_CONTACT ? "INSERT CARD" : ifaces == IF_CTLS ? "TAP CARD" : ifaces == IF_SWIPE ? "SWIPE CARD"
				: "PRESENT CARD");
		return Reply.ok(new byte[0]);
	}

	/** The next event, or nothing yet. */
	private synchronized Reply next() {
		if (events.isEmpty() && (stage == Stage.WAIT_CARD || stage == Stage.MENU)) {
			if (System.currentTimeMillis() > deadline) {
				prompt("TIME OUT");
				result(TIME_OUT, 0);
			} else if (stage == Stage.WAIT_CARD && card != null && (presented & ifaces) != 0)
				readCard();
		}
		byte[] e = events.poll();
		return Reply.ok(e == null ? new byte[0] : e);
	}

	private void readCard() {
		Card c = card;
		int how = presented;
		remove();
		if (how == IF_SWIPE) {
			stage = Stage.DONE;
			tags.put("DFEE23", swipeBlock(c));
			events.add(cat(new byte[] {4}, encryptMsr ? enhancedFrame(c) : c.tracks().getBytes(StandardCharsets.US_ASCII)));
			return;
		}
		boolean ctls = how == IF_CTLS;
		if (ctls)
			events.add(new byte[] {2, 1, (byte) (c.aid.startsWith("A000000003") ? 1 : c.aid.startsWith("A000000004") ? 2 : 0), 0});
		prompt("PROCESSING");
		if (!ctls && c.chipFails) {
			boolean fallback = (flags & 2) != 0;
			if (fallback)
				tags.put("DFEE23", swipeBlock(c));
			prompt(fallback ? "USE MAGSTRIPE" : "CARD ERROR");
			result(fallback ? FALLBACK_SWIPE : TERMINATE, 0);
			return;
		}
		if (!ctls && c.secondAid != null) {
			menuCard = c;
			stage = Stage.MENU;
			display = "SELECT APPLICATION";
			events.add(cat(new byte[] {1, 1, 30}, (display + "\n1 " + c.aid + "\n2 " + c.secondAid).getBytes(StandardCharsets.US_ASCII)));
			return;
		}
		chip(c, c.aid, ctls);
	}

	/** Data: the prompt's mode (01 menu) and the line chosen (1, 2). */
	private synchronized Reply menuAnswer(byte[] d) {
		if (stage != Stage.MENU || d.length != 2 || d[0] != 1 || d[1] < 1 || d[1] > 2)
			return Reply.error(NOT_ALLOWED);
		prompt("PROCESSING");
		chip(menuCard, d[1] == 1 ? menuCard.aid : menuCard.secondAid, false);
		return Reply.ok(new byte[0]);
	}

	/** Reads the application aid of the card's chip. */
	private void chip(Card c, String aid, boolean ctls) {
		readTags(c, aid);
		byte[] aidData = config(ctls ? 0x03 : 0xD0, ctls ? 0x04 : 0x02, tlv("9F06", unhex(aid)));
		if (aidData == null) {
			tags.put("FFEE1F", unhex("20000000"));
			prompt("CARD NOT SUPPORTED");
			result(NOT_ACCEPTED, ctls ? 1 : 0);
			return;
		}
		if (!ctls) {
			stage = Stage.AUTHENTICATE;
			result(AUTHENTICATE_NEXT, 0);
			return;
		}
		boolean online = goOnline(aidData, config(0x03, 0x02, new byte[0]));
		cryptogram(c, online ? 0x80 : 0x40);
		prompt(online ? "AUTHORIZING" : "APPROVED");
		result(online ? CTLS_GO_ONLINE : OFFLINE_APPROVED, 1);
	}

	/** The card's data the reader reads; the PAN data also masked (all but the first 6 and last 4 digits 0). */
	private void readTags(Card c, String aid) {
		String date = new java.text.SimpleDateFormat("yyMMddHHmmss").format(new java.util.Date());
		put("4F", aid);
		put("84", aid);
		tags.put("50", "CREDIT".getBytes(StandardCharsets.US_ASCII));
		tags.put("5F20", c.name.getBytes(StandardCharsets.US_ASCII));
		put("5F24", c.expiry + "31");
		put("5F34", "01");
		put("9A", date.substring(0, 6));
		put("9F21", date.substring(6));
		String pan = c.pan.length() % 2 == 0 ? c.pan : c.pan + "F";
		put("5A", pan);
		put("57", c.track2Hex());
		String mask = pan.substring(0, 6) + "0".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
		masked.put("5A", unhex(mask));
		masked.put("57", unhex(mask + c.track2Hex().substring(pan.length())));
		put("9F36", String.format("%04X", ++c.atc));
		put("9F37", String.format("%08X", new java.util.Random().nextInt()));
	}

	/** Online when the amount is above the floor limit or the start forced it. */
	private boolean goOnline(byte[] aidData, byte[] terminal) {
		byte[] floor = aidData == null ? null : StandInEmvConfig.tlv(aidData).get("9F1B");
		if (floor == null && terminal != null && terminal.length > 0)
			floor = StandInEmvConfig.tlv(terminal).get("9F1B");
		long limit = floor == null ? DEFAULT_FLOOR : Long.parseLong(hex(floor), 16);
		boolean over = amount > limit;
		put("95", over ? "0000008000" : "0000000000");
		return over || (flags & 1) != 0;
	}

	/** Cryptogram information 9F27 (80 ARQC, 40 TC, 00 AAC) and the cryptogram 9F26 over the card's data. */
	private void cryptogram(Card c, int cid) {
		put("9F27", String.format("%02X", cid));
		put("9F36", String.format("%04X", c.atc));
		put("9F10", "06010A03A00000");
		byte[] data = (c.pan + c.atc + hex(tags.get("9F37")) + hex(tags.get("9F02")) + cid).getBytes(StandardCharsets.US_ASCII);
		byte[] ac = new byte[8];
		for (int i = 0; i < data.length; i++)
			ac[i % 8] ^= data[i];
		tags.put("9F26", ac);
	}

	private synchronized Reply authenticate() {
		if (stage != Stage.AUTHENTICATE)
			return Reply.error(NOT_ALLOWED);
		Card c = new Card(asciiPan(), "", "", hex(tags.get("84")));
		c.atc = Integer.parseInt(hex(tags.getOrDefault("9F36", unhex("0000"))), 16);
		byte[] aidData = config(0xD0, 0x02, tlv("9F06", tags.get("84")));
		boolean online = goOnline(aidData, config(0xD0, 0x06, new byte[0]));
		cryptogram(c, online ? 0x80 : 0x40);
		if (online) {
			stage = Stage.COMPLETE;
			result(GO_ONLINE, 0);
		} else {
			put("8A", "5931");
			prompt("APPROVED");
			result(OFFLINE_APPROVED, 0);
		}
		return Reply.ok(new byte[0]);
	}

	private String asciiPan() {
		String p = hex(tags.get("5A"));
		return p.endsWith("F") ? p.substring(0, p.length() - 1) : p;
	}

	/** Data: commError, then TLV (8A the auth code). Approves only with "00" and no communication error. */
	private synchronized Reply complete(byte[] d) {
		if (stage != Stage.COMPLETE)
			return Reply.error(NOT_ALLOWED);
		if (d.length < 1)
			return Reply.error(StandInReader.MALFORMED_DATA);
		byte[] code = StandInEmvConfig.tlv(Arrays.copyOfRange(d, 1, d.length)).get("8A");
		if (d[0] != 0 || code == null)
			code = "Z3".getBytes(StandardCharsets.US_ASCII);
		boolean approved = d[0] == 0 && "00".equals(new String(code, StandardCharsets.US_ASCII));
		tags.put("8A", code);
		Card c = new Card(asciiPan(), "", "", hex(tags.get("84")));
		c.atc = Integer.parseInt(hex(tags.get("9F36")), 16);
		cryptogram(c, approved ? 0x40 : 0x00);
		prompt(approved ? "APPROVED" : "DECLINED");
		result(approved ? APPROVED : DECLINED, 0);
		return Reply.ok(new byte[0]);
	}

	/** Data 01 also forgets the result. */
	private synchronized Reply cancel(byte[] d) {
		events.clear();
		if (stage != Stage.IDLE && stage != Stage.DONE)
			display = "CANCELLED";
		stage = Stage.IDLE;
		if (d.length > 0 && d[0] == 1) {
			tags.clear();
			masked.clear();
		}
		return Reply.ok(new byte[0]);
	}

	/** The tags the filter lists (tags one after the other, 00 bytes skipped); absent ones empty. */
	private synchronized Reply resultTags(byte[] filter) {
		ByteArrayOutputStream plain = new ByteArrayOutputStream(), mask = new ByteArrayOutputStream();
		for (int p = 0; p < filter.length; ) {
			if (filter[p] == 0) {
				p++;
				continue;
			}
			int t = p++;
			if ((filter[t] & 0x1F) == 0x1F && p < filter.length) {
				boolean twoByte = (filter[t] & 0xFF) == 0xFF && (filter[p] & 0xF0) >= 0xE0 && (filter[p] & 0xFF) != 0xEE;
				while (p < filter.length && (filter[p++] & 0x80) != 0 && !twoByte)
					;
			}
			String tag = hex(Arrays.copyOfRange(filter, t, p));
			plain.writeBytes(tlv(tag, tags.getOrDefault(tag, new byte[0])));
			if (masked.containsKey(tag))
				mask.writeBytes(tlv(tag, masked.get(tag)));
		}
		if (mask.size() > 0)
			plain.writeBytes(tlv("FF8101", mask.toByteArray()));
		return Reply.ok(plain.toByteArray());
	}

	private synchronized Reply onlineResult(byte[] d) {
		if (d.length < 1)
			return Reply.error(StandInReader.MALFORMED_DATA);
		display = d.length > 1 ? new String(d, 1, d.length - 1, StandardCharsets.US_ASCII) : d[0] == 1 ? "APPROVED" : "DECLINED";
		return Reply.ok(new byte[0]);
	}

	/** The tapped card's token: 57, 5A (masked) and 5F24; nothing while no card is in the field. */
	private synchronized Reply token() {
		if (card == null || presented != IF_CTLS)
			return Reply.ok(new byte[0]);
		Card c = card;
		remove();
		tags.clear();
		masked.clear();
		readTags(c, c.aid);
		return Reply.ok(cat(cat(tlv("57", tags.get("57")), tlv("5A", masked.get("5A"))), tlv("5F24", tags.get("5F24"))));
	}

	private synchronized Reply lastCard() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		tags.forEach((k, v) -> b.writeBytes(tlv(k, v)));
		return Reply.ok(b.toByteArray());
	}

	// ---- swipe ----

	/** Data: timeout (seconds, 2 bytes). A card already swiped comes shortly after the reply. */
	private synchronized Reply armSwipe(byte[] d) {
		swipeArmed = true;
		swipeDeadline = System.currentTimeMillis() + (d.length == 2 ? ((d[0] & 0xFF) << 8 | (d[1] & 0xFF)) * 1000L : 30000);
		if (presented == IF_SWIPE) {
			Thread t = new Thread(() -> {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
				sendSwipe();
			});
			t.setDaemon(true);
			t.start();
		}
		return Reply.ok(new byte[0]);
	}

	private synchronized Reply disarmSwipe() {
		swipeArmed = false;
		return Reply.ok(new byte[0]);
	}

	/** Sends the swiped card's tracks as an unsolicited 60-20 message, once, while armed. */
	private void sendSwipe() {
		byte[] msg;
		synchronized (this) {
			if (!swipeArmed || presented != IF_SWIPE || System.currentTimeMillis() > swipeDeadline)
				return;
			Card c = card;
			remove();
			swipeArmed = false;
			tags.clear();
			masked.clear();
			tags.put("DFEE23", swipeBlock(c));
			msg = swipeMessage(c.tracks().getBytes(StandardCharsets.US_ASCII));
		}
		reader.send(msg);
	}

	/**
	 * The unsolicited MSR data message (23-00, a command the SDK never sends, so that an unread one
	 * is never taken for a reply): the clear tracks, then NUL bytes (which the parsers skip) until
	 * no length or CRC byte reads as a track start sentinel.
	 */
	static byte[] swipeMessage(byte[] tracks) {
		for (int pad = 0; ; pad++) {
			byte[] m = StandInReader.message(0x23, 0, java.util.Arrays.copyOf(tracks, tracks.length + pad));
			String edges = new String(new byte[] {m[12], m[13], m[m.length - 2], m[m.length - 1]}, StandardCharsets.ISO_8859_1);
			if (edges.chars().noneMatch(ch -> ch == '%' || ch == ';' || ch == '+'))
				return m;
		}
	}

	// ---- helpers ----

	/** The fallback track block: 4 header bytes ("MSR" and the track count), then the clear tracks. */
	private static byte[] swipeBlock(Card c) {
		return ("MSR2" + c.tracks()).getBytes(StandardCharsets.US_ASCII);
	}

	private void prompt(String text) {
		display = text;
		events.add(cat(new byte[] {1, 3, 0}, text.getBytes(StandardCharsets.US_ASCII)));
	}

	/** A result event: its code, the card type, the tags, and the masked ones in FF8101. */
	private void result(int code, int cardType) {
		if (code != AUTHENTICATE_NEXT && code != GO_ONLINE)
			stage = Stage.DONE;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes(new byte[] {3, (byte) (code >> 8), (byte) code, (byte) cardType});
		tags.forEach((k, v) -> b.writeBytes(tlv(k, v)));
		if (!masked.isEmpty()) {
			ByteArrayOutputStream m = new ByteArrayOutputStream();
			masked.forEach((k, v) -> m.writeBytes(tlv(k, v)));
			b.writeBytes(tlv("FF8101", m.toByteArray()));
		}
		events.add(b.toByteArray());
	}

	/** Asks the reader's own configuration (its command cmd-sub); the data, or null on an error status. */
	private byte[] config(int cmd, int sub, byte[] data) {
		byte[] r = reader.answer(StandInReader.message(cmd, sub, data));
		return r[11] != 0 ? null : Arrays.copyOfRange(r, 14, 14 + (((r[12] & 0xFF) << 8) | (r[13] & 0xFF)));
	}

	private void put(String tag, String hexValue) {
		tags.put(tag, unhex(hexValue));
	}

	static byte[] tlv(String tag, byte[] v) {
		byte[] len = v.length < 0x80 ? new byte[] {(byte) v.length} : new byte[] {(byte) 0x81, (byte) v.length};
		return cat(cat(unhex(tag), len), v);
	}

	private static byte[] cat(byte[] a, byte[] b) {
		return StandInCards.concat(a, b);
	}

	private static byte[] unhex(String s) {
		return StandInCards.hex(s);
	}

	private static String hex(byte[] b) {
		return StandInCards.hex(b);
	}

	// ---- encrypted MSR data (WorldPay) ----

	/**
	 * When set, a swipe in a transaction comes as a real reader sends it with data encryption on:
	 * the enhanced MSR layout in an NGA frame (02, length, data, LRC, SUM, 03) with the tracks
	 * masked (account digits but the first six and last four as '*'), the clear tracks "encrypted"
	 * by XOR with StandInCards' test key (a stated scheme, no real cryptography) and a KSN.
	 */
	public volatile boolean encryptMsr;

	static byte[] enhancedFrame(Card c) {
		String pan = c.pan, masked = pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
		String t1 = "%B" + pan + "^" + c.name + "^" + c.expiry + "101?", t2 = ";" + pan + "=" + c.expiry + "101?";
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0x80);
		o.write(0x00);
		o.write(t1.length());
		o.write(t2.length());
		o.write(0);
		o.write(0x03 | 0x18 | 0x80);
		o.write(0x00);
		for (String t : new String[] {t1, t2})
			o.writeBytes(t.replace(pan, masked).replace(c.expiry + "101?", c.expiry + "***?").getBytes(StandardCharsets.US_ASCII));
		for (String t : new String[] {t1, t2}) {
			byte[] e = Arrays.copyOf(t.getBytes(StandardCharsets.US_ASCII), (t.length() + 7) & ~7);
			for (int i = 0; i < e.length; i++)
				e[i] ^= StandInCards.TEST_KEY[i % 8];
			o.writeBytes(e);
		}
		o.writeBytes(StandInCards.hex("FFFF9876543210E00003"));
		byte[] d = o.toByteArray();
		byte lrc = 0, sum = 0;
		for (byte b : d) {
			lrc ^= b;
			sum += b;
		}
		return cat(cat(new byte[] {2, (byte) d.length, (byte) (d.length >> 8)}, d), new byte[] {lrc, sum, 3});
	}

}
