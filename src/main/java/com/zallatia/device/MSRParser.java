package com.zallatia.device;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parsers of the card data the readers send, filling an {@link IDTMSRData}.
 * <p>
 * NGA frame: {@code 02 lenLo lenHi payload LRC SUM 03}, where len counts the payload, LRC is the XOR
 * and SUM the byte sum (mod 256) of the payload. Bytes after the {@code 03} are ignored.
 * <p>
 * Enhanced MSR layout (offsets from the type byte, which is frame byte 3; the same offsets
 * {@code WorldPay.msrToKB} reads):
 * <ul>
 * <li>+0 type (0x80, 0x81, 0x83, 0x84, 0x85, 0x86, 0xC0), +1 track status, +2/+3/+4 track 1/2/3
 * length, +5 field-presence byte, +6 a second status byte (not interpreted).</li>
 * <li>If bit 0x40 of the track status is set, +7 is the length of an optional field that follows it
 * and is skipped.</li>
 * <li>Masked text of each track whose presence bit 0x01/0x02/0x04 (track 1/2/3) is set, in track
 * order, each as long as the track length.</li>
 * <li>Encrypted data of each track whose presence bit 0x08/0x10/0x20 (track 1/2/3) is set, in track
 * order, each as long as the track length rounded up to 8.</li>
 * <li>Hash data (not kept), then, if presence bit 0x80 is set, the 10-byte KSN as the last 10 bytes
 * of the payload.</li>
 * <li>Type 0xC0 has no track 3: +3 and +4 are the lengths of tracks 1 and 2, and both are present
 * as masked text whatever the presence bits say.</li>
 * </ul>
 * ViVOtech2 message: "ViVOtech2\0" (bytes 0-9), command [10], status [11], data length big-endian
 * [12..13], data [14..14+len), CRC. The CRC is not checked (it may be cut off when trailing zero
 * bytes are trimmed); the data field must be complete.
 */
final class MSRParser
{
	/**
	 * {@link IDTMSRData#result} for data that cannot be parsed: a frame that is too short, whose
	 * length does not fit, whose STX/ETX is missing or whose LRC or SUM does not check, a layout
	 * whose lengths overrun the payload, or no track found. The value matches "invalid response
	 * data" in {@code WorldPay.getErrorString}.
	 */
	static final int RESULT_INVALID_DATA = 2;

	private static final byte[] VIVO_HEADER = "ViVOtech2\0".getBytes(StandardCharsets.US_ASCII);

	private MSRParser()
	{
	}

	/**
	 * Parses an NGA-framed MSR reply whose first payload byte (data[3]) is a card-data type.
	 *
	 * @param mode not interpreted (callers pass 0)
	 */
	static void parseCardData(byte[] data, IDTMSRData out, int mode)
	{
		parseFramed(data, 0, out);
	}

	/** Parses an NGA-framed MSR reply that has one extra byte in front (the frame starts at data[1]). */
	static void parseCardDataUniPay(byte[] data, IDTMSRData out)
	{
		parseFramed(data, 1, out);
	}

	/**
	 * Parses clear-text tracks such as {@code %B4111...?;4111...=...?}. NUL bytes, CR and LF are ignored.
	 * Track 1 starts with '%', track 2 with the first ';', track 3 with any later ';' or '+'; each
	 * ends at '?' or at the end of the data.
	 */
	static void parseCardClearData(byte[] data, IDTMSRData out)
	{
		clear(out);
		if (data == null || !parseClear(data, 0, data.length, out))
		{
			fail(out);
			return;
		}
		out.cardData = data.clone();
		out.result = 0;
	}

	/**
	 * Parses the NGA-framed reply of the Augusta poll command. The payload is the enhanced layout,
	 * optionally preceded by an ACK byte 0x06. {@link IDTMSRData#cardData} is the whole frame.
	 */
	static void parseCardDataAugusta(byte[] data, IDTMSRData out)
	{
		clear(out);
		int len = frameLength(data, 0);
		if (len < 0)
		{
			fail(out);
			return;
		}
		int p = 3;
		int end = 3 + len;
		if (data[p] == 0x06)
			p++;
		if (!parseEnhanced(data, p, end, out))
		{
			fail(out);
			return;
		}
		out.cardData = Arrays.copyOf(data, len + 6);
		out.result = 0;
	}

	/**
	 * Parses the ViVOtech2 reply of a 3-in-1 reader. The data field holds an NGA frame, the enhanced
	 * layout without a frame, or TLV.
	 */
	static void parseCardData3in1(byte[] reply, IDTMSRData out)
	{
		clear(out);
		int len = vivoDataLength(reply);
		if (len <= 0 || !parseVivoData(reply, 14, 14 + len, out))
		{
			fail(out);
			return;
		}
		out.result = 0;
	}

	/**
	 * Parses an unsolicited contactless/MSR data message: a ViVOtech2 message as in
	 * {@link #parseCardData3in1}, or, without that header, an NGA frame or clear-text tracks.
	 */
	static void processCTLSData(byte[] msg, IDTMSRData out)
	{
		if (msg != null && startsWith(msg, 0, VIVO_HEADER))
		{
			parseCardData3in1(msg, out);
			return;
		}
		if (msg != null && frameLength(msg, 0) >= 0)
		{
			parseFramed(msg, 0, out);
			return;
		}
		parseCardClearData(msg, out);
	}

	// ----------------------------------------------------------------------------------------

	/** Parses an NGA frame starting at off whose payload is the enhanced layout. */
	private static void parseFramed(byte[] data, int off, IDTMSRData out)
	{
		clear(out);
		int len = frameLength(data, off);
		if (len < 0 || !parseEnhanced(data, off + 3, off + 3 + len, out))
		{
			fail(out);
			return;
		}
		out.cardData = Arrays.copyOfRange(data, off, off + len + 6);
		out.result = 0;
	}

	/** Parses the data field [p, end) of a ViVOtech2 message; fills cardData on success. */
	private static boolean parseVivoData(byte[] b, int p, int end, IDTMSRData out)
	{
		int len = frameLength(b, p);
		if (len >= 0 && p + len + 6 <= end && parseEnhanced(b, p + 3, p + 3 + len, out))
		{
			out.cardData = Arrays.copyOfRange(b, p, p + len + 6);
			return true;
		}
		if (isType(b[p]) && parseEnhanced(b, p, end, out))
		{
			out.cardData = Arrays.copyOfRange(b, p, end);
			return true;
		}
		Map<String, byte[]> tags = parseTlv(b, p, end);
		if (tags == null)
			return false;
		out.unencryptedTags = tags;
		out.cardData = Arrays.copyOfRange(b, p, end);
		// MSR data inside the TLV (tag DFEE23, framed or not) also fills the track fields when it
		// parses; if it does not, they stay empty and the tags are still handed back.
		byte[] msr = tags.get("DFEE23");
		if (msr != null && msr.length > 0)
		{
			int n = frameLength(msr, 0);
			if (n >= 0)
				parseEnhanced(msr, 3, 3 + n, out);
			else
				parseEnhanced(msr, 0, msr.length, out);
		}
		return true;
	}

	/**
	 * Checks an NGA frame at off: STX, length, LRC, SUM and ETX.
	 *
	 * @return the payload length, or -1 if the frame is too short or does not check
	 */
	private static int frameLength(byte[] d, int off)
	{
		if (d == null || off < 0 || d.length - off < 7 || d[off] != 0x02)
			return -1;
		int len = (d[off + 1] & 0xFF) | ((d[off + 2] & 0xFF) << 8);
		if (len < 1 || len + 6 > d.length - off)
			return -1;
		int e = off + 3 + len;
		byte lrc = 0;
		byte sum = 0;
		for (int i = off + 3; i < e; i++)
		{
			lrc ^= d[i];
			sum += d[i];
		}
		if (d[e] != lrc || d[e + 1] != sum || d[e + 2] != 0x03)
			return -1;
		return len;
	}

	/**
	 * Parses the enhanced layout in [p, end) (see the class comment) into out. Nothing is written
	 * to out unless it succeeds.
	 *
	 * @return false if the type byte is unknown, the layout is too short or its lengths overrun end
	 */
	private static boolean parseEnhanced(byte[] b, int p, int end, IDTMSRData out)
	{
		if (p < 0 || end > b.length || end - p < 7 || !isType(b[p]))
			return false;
		int type = b[p] & 0xFF;
		int status = b[p + 1] & 0xFF;
		int fields = b[p + 5] & 0xFF;
		int[] len = { b[p + 2] & 0xFF, b[p + 3] & 0xFF, b[p + 4] & 0xFF };
		int masked = fields & 0x07;
		if (type == 0xC0)
		{
			len = new int[] { b[p + 3] & 0xFF, b[p + 4] & 0xFF, 0 };
			masked = 0x03;
		}
		int pos = p + 7;
		if ((status & 0x40) != 0)
		{
			if (pos >= end)
				return false;
			pos += 1 + (b[pos] & 0xFF);
		}

		String[] text = new String[3];
		for (int i = 0; i < 3; i++)
		{
			if ((masked & (1 << i)) == 0 || len[i] == 0)
				continue;
			if (pos + len[i] > end)
				return false;
			text[i] = trackText(new String(b, pos, len[i], StandardCharsets.ISO_8859_1));
			pos += len[i];
		}

		byte[][] enc = new byte[3][];
		for (int i = 0; i < 3; i++)
		{
			if ((fields & (0x08 << i)) == 0 || len[i] == 0)
				continue;
			int n = (len[i] + 7) & ~7;
			if (pos + n > end)
				return false;
			enc[i] = Arrays.copyOfRange(b, pos, pos + n);
			pos += n;
		}

		byte[] ksn = null;
		if ((fields & 0x80) != 0)
		{
			if (end - pos < 10)
				return false;
			ksn = Arrays.copyOfRange(b, end - 10, end);
		}

		out.cardDataType = type;
		out.track1 = text[0];
		out.track2 = text[1];
		out.track3 = text[2];
		out.encTrack1 = enc[0];
		out.encTrack2 = enc[1];
		out.encTrack3 = enc[2];
		out.ksn = ksn;
		return true;
	}

	/** Parses clear-text tracks in [p, end) into out; false if no track is found. */
	private static boolean parseClear(byte[] b, int p, int end, IDTMSRData out)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = p; i < end; i++)
		{
			if (b[i] != 0x00 && b[i] != 0x0D && b[i] != 0x0A)
				sb.append((char) (b[i] & 0xFF));
		}
		String s = sb.toString();
		boolean found = false;
		int i = 0;
		while (i < s.length())
		{
			char c = s.charAt(i);
			if (c != '%' && c != ';' && c != '+')
			{
				i++;
				continue;
			}
			int q = s.indexOf('?', i + 1);
			if (q < 0)
				q = s.length();
			String t = s.substring(i + 1, q);
			if (c == '%' && out.track1 == null && out.track2 == null)
				out.track1 = t;
			else if (c == ';' && out.track2 == null)
				out.track2 = t;
			else if (out.track3 == null)
				out.track3 = t;
			found = true;
			i = q + 1;
		}
		return found;
	}

	/** Drops a leading start sentinel and everything from the end sentinel '?' on. */
	private static String trackText(String s)
	{
		if (s.length() > 0 && (s.charAt(0) == '%' || s.charAt(0) == ';' || s.charAt(0) == '+'))
			s = s.substring(1);
		int q = s.indexOf('?');
		return q < 0 ? s : s.substring(0, q);
	}

	/**
	 * Parses BER-TLV in [p, end) into a map of upper-case hex tags. The content of a constructed tag
	 * is added as well when it parses as TLV on its own.
	 *
	 * @return the tags, or null if the data is not well-formed TLV
	 */
	private static Map<String, byte[]> parseTlv(byte[] b, int p, int end)
	{
		Map<String, byte[]> tags = new LinkedHashMap<String, byte[]>();
		while (p < end)
		{
			int t0 = p;
			int first = b[p++] & 0xFF;
			if ((first & 0x1F) == 0x1F)
			{
				do
				{
					if (p >= end)
						return null;
				}
				while ((b[p++] & 0x80) != 0);
			}
			String tag = hex(b, t0, p - t0);
			if (p >= end)
				return null;
			int len = b[p++] & 0xFF;
			if (len == 0x81 || len == 0x82)
			{
				int n = len - 0x80;
				if (p + n > end)
					return null;
				len = 0;
				for (int i = 0; i < n; i++)
					len = (len << 8) | (b[p++] & 0xFF);
			}
			else if (len > 0x7F)
				return null;
			if (len > end - p)
				return null;
			tags.put(tag, Arrays.copyOfRange(b, p, p + len));
			if ((first & 0x20) != 0)
			{
				Map<String, byte[]> inner = parseTlv(b, p, p + len);
				if (inner != null)
					tags.putAll(inner);
			}
			p += len;
		}
		return tags.isEmpty() ? null : tags;
	}

	/** Data length of a ViVOtech2 message, or -1 if the header is missing or the data is cut short. */
	private static int vivoDataLength(byte[] m)
	{
		if (m == null || m.length < 14 || !startsWith(m, 0, VIVO_HEADER))
			return -1;
		int len = ((m[12] & 0xFF) << 8) | (m[13] & 0xFF);
		return 14 + len <= m.length ? len : -1;
	}

	private static boolean isType(byte t)
	{
		int v = t & 0xFF;
		return v == 0x80 || v == 0x81 || v == 0x83 || v == 0x84 || v == 0x85 || v == 0x86 || v == 0xC0;
	}

	private static boolean startsWith(byte[] b, int off, byte[] prefix)
	{
		if (b.length - off < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (b[off + i] != prefix[i])
				return false;
		}
		return true;
	}

	private static String hex(byte[] b, int off, int len)
	{
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = off; i < off + len; i++)
			sb.append(String.format("%02X", b[i] & 0xFF));
		return sb.toString();
	}

	/** Resets the fields the parsers fill (result is left to {@link #fail} or the caller). */
	private static void clear(IDTMSRData out)
	{
		out.cardData = null;
		out.unencryptedTags = null;
		out.cardDataType = 0;
		out.track1 = out.track2 = out.track3 = null;
		out.encTrack1 = out.encTrack2 = out.encTrack3 = null;
		out.ksn = null;
	}

	private static void fail(IDTMSRData out)
	{
		clear(out);
		out.result = RESULT_INVALID_DATA;
	}
}
