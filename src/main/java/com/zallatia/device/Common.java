package com.zallatia.device;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.ReaderInfo.FIRMWARE_UPDATE_TYPES;

import java.nio.charset.StandardCharsets;

/**
 * Static helpers shared by the transports: hex conversion, reader frames and card-data parsing.
 */
public class Common {
	/** Header of a reader message: "ViVOtech2" and a NUL. */
	static final byte[] P2_HEADER = "ViVOtech2\0".getBytes(StandardCharsets.US_ASCII);

	/** Seconds a firmware command may take; set by the firmware script. */
	public static double commandTime = 5.0;
	/** Which image the current firmware update writes. */
	public static FIRMWARE_UPDATE_TYPES update_type = FIRMWARE_UPDATE_TYPES.FU_APPLICATION;

	private static volatile boolean bootLoaderMode;

	/** The reader type the SDK talks to now: the bypass type in USB bypass mode. */
	public static DEVICE_TYPE getDeviceType() {
		if (IDT_Device.getUSBBypass() && IDT_Device._bypassDevice != null)
			return IDT_Device._bypassDevice;
		return IDT_Device.currentType;
	}

	/** True for the readers that speak the "ViVOtech2" message protocol. */
	public static boolean isP2() {
		switch (getDeviceType()) {
		case DEVICE_VP3300_AJ_USB: case DEVICE_UNIPAY_I_V_USB: case DEVICE_KIOSK_III:
		case DEVICE_PIP_READER: case DEVICE_VENDI: case DEVICE_VP3300_USB: case DEVICE_VP3300_BT_USB:
		case DEVICE_VP2000: case DEVICE_NEO2_USB: case DEVICE_VP8800:
		case DEVICE_VP3300_AJ: case DEVICE_UNIPAY_I_V: case DEVICE_VP3300_BT: case DEVICE_VP3300_COM:
		case DEVICE_VP8800_BT: case DEVICE_NEO2_BT:
			return true;
		default:
			return false;
		}
	}

	/** Whether the reader needs a heartbeat to stay awake; none of the supported ones does. */
	public static boolean isNeedWakeup() {
		return false;
	}

	public static void setBootLoaderMode(boolean on) {
		bootLoaderMode = on;
	}

	public static boolean getBootLoaderMode() {
		return bootLoaderMode;
	}

	/** Hex text (upper- or lower-case, no separators) to bytes. */
	public static byte[] base16Decode(String hex) {
		int len = hex.length() / 2;
		byte[] out = new byte[len];
		for (int i = 0; i < len; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("not hex: " + hex);
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	public static byte[] getByteArray(String hex) {
		return base16Decode(hex);
	}

	public static byte[] getBytesFromHexString(String hex) {
		return base16Decode(hex);
	}

	/** Bytes to upper-case hex with no separators; null gives "". */
	public static String base16Encode(byte[] data) {
		if (data == null)
			return "";
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
			sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
					.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
		return sb.toString();
	}

	public static String getHexStringFromBytes(byte[] data) {
		return base16Encode(data);
	}

	public static String bytesToHex(byte[] data) {
		return base16Encode(data);
	}

	/** Length and hex of a byte array, for the log. */
	public static String getByteArrDesc(byte[] data) {
		if (data == null)
			return "null";
		return "len=" + data.length + " " + base16Encode(data);
	}

	public static String getAsciiFromByte(byte[] data) {
		return new String(data, StandardCharsets.US_ASCII);
	}

	/** XOR of all the bytes. */
	public static byte getLRC(byte[] data) {
		byte lrc = 0;
		for (byte b : data)
			lrc ^= b;
		return lrc;
	}

	/** CRC-16/CCITT (polynomial 0x1021, start 0xFFFF) of data[0..len). */
	public static int crc16(byte[] data, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
		}
		return crc;
	}

	/**
	 * A reader message: "ViVOtech2\0", command, sub-command, data length (big-endian), data, and
	 * the CRC of all that, low byte first.
	 */
	public static byte[] grsiP2Command(byte cmd, byte sub, byte[] data) {
		int n = data == null ? 0 : data.length;
		byte[] msg = new byte[16 + n];
		System.arraycopy(P2_HEADER, 0, msg, 0, 10);
		msg[10] = cmd;
		msg[11] = sub;
		msg[12] = (byte) (n >> 8);
		msg[13] = (byte) n;
		if (n > 0)
			System.arraycopy(data, 0, msg, 14, n);
		int crc = crc16(msg, 14 + n);
		msg[14 + n] = (byte) crc;
		msg[15 + n] = (byte) (crc >> 8);
		return msg;
	}

	/**
	 * The bytes a transport sends for a command given as hex. Bluetooth sends a reader message as
	 * it is; USB and RS232 send it behind one count byte; other readers' frames go as given.
	 */
	public static byte[] makeCommand(String hex) {
		byte[] cmd = getByteArray(hex);
		if (!isP2())
			return cmd;
		switch (getDeviceType()) {
		case DEVICE_VP3300_BT: case DEVICE_VP8800_BT: case DEVICE_NEO2_BT:
		case DEVICE_VP3300_AJ: case DEVICE_UNIPAY_I_V:
			return cmd;
		default:
			byte[] out = new byte[cmd.length + 1];
			out[0] = (byte) cmd.length;
			System.arraycopy(cmd, 0, out, 1, cmd.length);
			return out;
		}
	}

	// ---- key injection ----

	/**
	 * Raw resource id of the app's BKS trust store for the production KIOSK_III key server; 0
	 * (no store) until the app sets it.
	 */
	public static int mystore;

	/**
	 * makeCommand(hex) behind a run of 0x55 bytes that an audio reader locks onto first; for the
	 * readers that do not speak "ViVOtech2" the message goes in an NGA frame (02, length low and
	 * high, payload, LRC, SUM, 03).
	 */
	public static byte[] makeCommand(String hex, int preamble) {
		byte[] cmd = isP2() ? makeCommand(hex) : ngaFrame(getByteArray(hex));
		byte[] out = new byte[preamble + cmd.length];
		java.util.Arrays.fill(out, 0, preamble, (byte) 0x55);
		System.arraycopy(cmd, 0, out, preamble, cmd.length);
		return out;
	}

	/** The bytes as text, one character per byte (a serial number as the reader stores it). */
	public static String byteToString(byte[] data) {
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	/** A firmware-script line of 64-byte HID reports, without the report id of each report. */
	public static byte[] removeReportIds(String hexLine) {
		byte[] in = getByteArray(hexLine);
		int reports = (in.length + 63) / 64;
		byte[] out = new byte[in.length - reports];
		for (int r = 0, o = 0; r < reports; r++) {
			int len = Math.min(63, in.length - r * 64 - 1);
			System.arraycopy(in, r * 64 + 1, out, o, len);
			o += len;
		}
		return out;
	}

	// ---- RS232 ----

	/** A firmware-script line without its report ids, behind one count byte as RS232 sends a command. */
	public static byte[] removeReportIdsAddLength(String hexLine) {
		byte[] cmd = removeReportIds(hexLine);
		byte[] out = new byte[cmd.length + 1];
		out[0] = (byte) cmd.length;
		System.arraycopy(cmd, 0, out, 1, cmd.length);
		return out;
	}

	/** Card data in a 3-in-1 reply message. */
	public static void parseCardData3in1(byte[] reply, IDTMSRData out) {
		MSRParser.parseCardData3in1(reply, out);
	}

	/** An unsolicited contactless or MSR data message. */
	public static void processCTLSData(byte[] msg, IDTMSRData out) {
		MSRParser.processCTLSData(msg, out);
	}

	/** Parsers of the readers' card-data replies. */
	public static class Response {
		public static void parseCardData(byte[] data, IDTMSRData out, int mode) {
			MSRParser.parseCardData(data, out, mode);
		}

		public static void parseCardDataUniPay(byte[] data, IDTMSRData out) {
			MSRParser.parseCardDataUniPay(data, out);
		}

		public static void parseCardClearData(byte[] data, IDTMSRData out) {
			MSRParser.parseCardClearData(data, out);
		}

		public static void parseCardDataAugusta(byte[] data, IDTMSRData out) {
			MSRParser.parseCardDataAugusta(data, out);
		}
	}
	// ---- transactions ----

	/**
	 * The top-level data items of reader TLV, upper-case hex tag to value. Tags follow BER, except
	 * that FF with a second byte E0..FF (but EE) is a two-byte tag (FFE4, FFF0..FFFF); a length of
	 * 81 or 82 takes the next one or two bytes. Parsing stops at data that does not fit.
	 */
	public static java.util.Map<String, byte[]> processTLVUnencrypted(byte[] tlv) {
		java.util.Map<String, byte[]> tags = new java.util.LinkedHashMap<>();
		for (int p = 0; tlv != null && p < tlv.length; ) {
			int t = p;
			p = tagEnd(tlv, p);
			String tag = base16Encode(java.util.Arrays.copyOfRange(tlv, t, Math.min(p, tlv.length)));
			if (p >= tlv.length)
				break;
			int len = tlv[p++] & 0xFF;
			if (len == 0x81 || len == 0x82) {
				int n = len - 0x80;
				len = 0;
				while (n-- > 0 && p < tlv.length)
					len = (len << 8) | (tlv[p++] & 0xFF);
			}
			if (p + len > tlv.length)
				break;
			tags.put(tag, java.util.Arrays.copyOfRange(tlv, p, p + len));
			p += len;
		}
		return tags;
	}

	/** Index just past the tag that starts at p. */
	static int tagEnd(byte[] b, int p) {
		int first = b[p++] & 0xFF;
		if ((first & 0x1F) != 0x1F || p >= b.length)
			return p;
		if (first == 0xFF && (b[p] & 0xF0) >= 0xE0 && (b[p] & 0xFF) != 0xEE)
			return p + 1;
		while (p < b.length && (b[p++] & 0x80) != 0)
			;
		return p;
	}

	/**
	 * Reader TLV split by form: "masked" holds the items inside container FF8101 (masked values),
	 * "encrypted" those inside FF8102 (encrypted values), "tags" every other top-level item.
	 */
	public static java.util.Map<String, java.util.Map<String, byte[]>> processTLV(byte[] tlv) {
		java.util.Map<String, byte[]> tags = processTLVUnencrypted(tlv);
		java.util.Map<String, java.util.Map<String, byte[]>> out = new java.util.HashMap<>();
		out.put("masked", processTLVUnencrypted(tags.remove("FF8101")));
		out.put("encrypted", processTLVUnencrypted(tags.remove("FF8102")));
		out.put("tags", tags);
		return out;
	}

	// ---- audio jack ----

	/** The context of the most recently created audio-jack link. */
	public static android.content.Context context;

	/** How the connect task powers up and wakes an audio-jack reader. */
	public enum PUSType {
		/** Power tone, then the connect command, which the reader must answer. */
		WITH_COMMAND,
		/** Power tone only; the reader counts as connected without answering. */
		TONE_ONLY
	}

	/** True when the phone can record at inHz and play at outHz (16-bit mono PCM). */
	public static boolean checkFrequencySupported(int inHz, int outHz) {
		try {
			return android.media.AudioRecord.getMinBufferSize(inHz, android.media.AudioFormat.CHANNEL_IN_MONO,
					android.media.AudioFormat.ENCODING_PCM_16BIT) > 0
					&& android.media.AudioTrack.getMinBufferSize(outHz, android.media.AudioFormat.CHANNEL_OUT_MONO,
							android.media.AudioFormat.ENCODING_PCM_16BIT) > 0;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** True when external storage is mounted and writable. */
	public static boolean isStorageExist() {
		return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
	}

	public static String getSDRootFilePath() {
		return android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/** The app's external files directory when storage is mounted, else its private files directory. */
	public static java.io.File getDir_externalOrSandbox(android.content.Context ctx) {
		java.io.File dir = isStorageExist() ? ctx.getExternalFilesDir(null) : null;
		return dir != null ? dir : ctx.getFilesDir();
	}

	/** An NGA frame: 02, payload length low and high, payload, LRC (XOR), SUM, 03. */
	public static byte[] ngaFrame(byte[] body) {
		byte lrc = 0, sum = 0;
		for (byte b : body) {
			lrc ^= b;
			sum += b;
		}
		byte[] f = new byte[body.length + 6];
		f[0] = 0x02;
		f[1] = (byte) body.length;
		f[2] = (byte) (body.length >> 8);
		System.arraycopy(body, 0, f, 3, body.length);
		f[f.length - 3] = lrc;
		f[f.length - 2] = sum;
		f[f.length - 1] = 0x03;
		return f;
	}

	// ---- WorldPay ----

	/**
	 * Text of the first element named exactly {@code tag} ("" for an empty one; no prefix or attributes,
	 * as the host's XML has it), or null when there is none: "TransactionID" does not match
	 * "NetworkTransactionID".
	 */
	public static String getXMLValue(String xml, String tag) {
		if (xml == null || tag == null)
			return null;
		String name = java.util.regex.Pattern.quote(tag);
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<" + name + "\\s*(/>|>(.*?)</" + name + "\\s*>)",
				java.util.regex.Pattern.DOTALL).matcher(xml);
		return !m.find() ? null : m.group(2) == null ? "" : m.group(2);
	}

	/** The dotted version number in a version text ("EMV L2 Kernel V1.00.000" gives "1.00.000"); "" if none. */
	public static String extractVersionString(String text) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d+(\\.\\d+)+").matcher(text == null ? "" : text);
		return m.find() ? m.group() : "";
	}
}
