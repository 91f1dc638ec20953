/*
 * A plain stand-in for the remote key injection (RKI) key server; not a real key server. It is a
 * small HTTP server on the loopback address (127.0.0.1, a free port) that answers the three POST
 * rounds of a key injection from its own state. No real cryptography: the "keys" come from the
 * stated rule below, with SHA-256 used only as a mixing function shared with the stand-in reader.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A request body is "IDTECH0" + round + serial number (10 characters) + data; an accepted answer
 * is "IDTECH0" + round + "Y" + hex, a refused one has "N" in place of "Y". The rule, per serial
 * number (a session):
 * <ol>
 * <li>Round 1, data = the reader's certificate or hello (kept as it came). The server draws the
 * challenge C = D("C", serial, session, data)[0..16] and its id S = "KS-STANDIN-" + session, and
 * answers Y + hex(C) + hex(S).</li>
 * <li>Round 2, data ends with the reader's key request R = D("R", S, C, serial)[0..16]. The server
 * draws the key K = D("K", serial, session)[0..16] and the KSN N = FFFF + D("N", serial,
 * session)[0..5] + E00000, and answers Y + hex(C) + hex(N + (K xor D("M", R)[0..16])).</li>
 * <li>Round 3, data ends with the check value V = D("V", K)[0..4] of the key the reader loaded;
 * the server answers Y and records N as that reader's injected KSN.</li>
 * </ol>
 * D is SHA-256 of the parts joined. A round out of order or data that does not check gets N (HTTP
 * 200); a serial number the server does not know gets N with HTTP status refusalStatus (403
 * unless set), as a server that refuses the device outright.
 */
public final class StandInKeyServer implements AutoCloseable {
	/** How an answer is wrapped: bare, as a JSON string literal, or in an XML element. */
	public enum Format { PLAIN, QUOTED, XML }

	private static final class Session {
		int round, number;
		byte[] challenge, serverId, request, key, ksn;
	}

	private final Set<String> known = ConcurrentHashMap.newKeySet();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	/** What each reader sent, by serial number then round (1..3). */
	private final Map<String, String[]> received = new ConcurrentHashMap<>();
	private final Map<String, byte[]> injected = new ConcurrentHashMap<>();
	private final HttpServer http;
	private int sessionCount;
	public volatile Format format = Format.PLAIN;
	/** HTTP status of the refusal of an unknown serial number (a server may also refuse with 200). */
	public volatile int refusalStatus = 403;

	/** Starts a server on 127.0.0.1 and a free port that knows these serial numbers. */
	public StandInKeyServer(String... knownSerials) throws IOException {
		known.addAll(Arrays.asList(knownSerials));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** The URL to point the task's server statics at. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/rki/process";
	}

	/** What the reader with this serial number sent in a round (1..3), or null. */
	public String received(String serial, int round) {
		String[] r = received.get(serial);
		return r == null ? null : r[round - 1];
	}

	/** The KSN the server injected into this reader (after a round 3 it accepted), or null. */
	public byte[] injectedKsn(String serial) {
		return injected.get(serial);
	}

	@Override
	public void close() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String body;
		try (InputStream in = ex.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
		int status = 200;
		String answer;
		if (!"POST".equals(ex.getRequestMethod()) || body.length() < 18 || !body.startsWith("IDTECH0")) {
			status = 400;
			answer = "IDTECH00N";
		} else {
			int round = body.charAt(7) - '0';
			String serial = body.substring(8, 18), data = body.substring(18);
			if (!known.contains(serial)) {
				status = refusalStatus;
				answer = "IDTECH0" + round + "N";
			} else {
				String payload = round(round, serial, data);
				answer = "IDTECH0" + round + (payload == null ? "N" : "Y" + payload);
			}
		}
		if (format == Format.QUOTED)
			answer = "\"" + answer + "\"";
		else if (format == Format.XML)
			answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"urn:standin\">" + answer + "</string>";
		byte[] out = answer.getBytes(StandardCharsets.US_ASCII);
		ex.getResponseHeaders().set("Content-Type", format == Format.XML ? "text/xml" : "application/json");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** The hex that follows "Y" for this round, or null to refuse it. */
	private synchronized String round(int round, String serial, String data) {
		Session s = sessions.get(serial);
		if (round < 1 || round > 3 || round > 1 && (s == null || s.round != round - 1))
			return null;
		if (round == 1)
			received.put(serial, new String[3]);
		received.get(serial)[round - 1] = data;
		byte[] sn = serial.getBytes(StandardCharsets.US_ASCII);
		if (round == 1) {
			s = new Session();
			s.number = ++sessionCount;
			byte[] n = {(byte) s.number};
			s.challenge = digest(16, "C", sn, n, data.getBytes(StandardCharsets.ISO_8859_1));
			s.serverId = ("KS-STANDIN-" + s.number).getBytes(StandardCharsets.US_ASCII);
			s.round = 1;
			sessions.put(serial, s);
			return hex(s.challenge) + hex(s.serverId);
		}
		byte[] tail = tail(data, round == 2 ? 16 : 4);
		if (round == 2) {
			s.request = digest(16, "R", s.serverId, s.challenge, sn);
			if (!Arrays.equals(tail, s.request))
				return null;
			byte[] n = {(byte) s.number};
			s.key = digest(16, "K", sn, n);
			byte[] ksn = new byte[10];
			ksn[0] = ksn[1] = (byte) 0xFF;
			System.arraycopy(digest(5, "N", sn, n), 0, ksn, 2, 5);
			ksn[7] = (byte) 0xE0;
			s.ksn = ksn;
			byte[] mask = digest(16, "M", s.request), wrapped = new byte[16];
			for (int i = 0; i < 16; i++)
				wrapped[i] = (byte) (s.key[i] ^ mask[i]);
			s.round = 2;
			return hex(s.challenge) + hex(ksn) + hex(wrapped);
		}
		if (!Arrays.equals(tail, digest(4, "V", s.key)))
			return null;
		s.round = 3;
		injected.put(serial, s.ksn);
		return "";
	}

	/** The last n bytes of the hex at the end of data, or null. */
	private static byte[] tail(String data, int n) {
		if (data.length() < 2 * n)
			return null;
		try {
			return hexBytes(data.substring(data.length() - 2 * n));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The first n bytes of SHA-256 over the parts (a label, then byte arrays). */
	static byte[] digest(int n, String label, byte[]... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(label.getBytes(StandardCharsets.US_ASCII));
			for (byte[] p : parts)
				md.update(p);
			return Arrays.copyOf(md.digest(), n);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}

	static byte[] hexBytes(String h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i + 1 < h.length(); i += 2) {
			int v = Character.digit(h.charAt(i), 16) << 4 | Character.digit(h.charAt(i + 1), 16);
			if (v < 0)
				throw new IllegalArgumentException(h);
			out.write(v);
		}
		return out.toByteArray();
	}
}
