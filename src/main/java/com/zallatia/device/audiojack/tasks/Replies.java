package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.Common;
import com.zallatia.device.audiojack.io.IOManager;

/**
 * How the audio-jack readers frame what they send, for IOManager: a "ViVOtech2" message (16 bytes
 * plus its data length) or an NGA frame (02, length low and high, payload, LRC, SUM, 03), which
 * may come after one ACK byte 06.
 * <p>
 * Commands of the readers that take NGA frames (UniPay, UniMag): 78 31 firmware version and
 * 78 46 02 serial number (as the key-injection task sends them); chosen here: 7E 01 arm a swipe,
 * 7A 00/01/02 UniPay firmware start (size, 4 bytes), block (number, 2 bytes, then data) and end
 * (sum of the image, 2 bytes); 7B 00 UniMag firmware challenge, 7B 01 start (challenge, encrypted
 * flag, size), 7B 02 block, 7B 03 end. Replies carry 06 (ACK) or 15 (NAK) as the first payload
 * byte.
 */
final class Replies {
	static final byte ACK = 0x06, NAK = 0x15;
	/** Preamble bytes before each command. */
	static final int PREAMBLE = 8;

	static final IOManager.ResponseProcessor FRAME = d -> {
		if (d[0] == 'V')
			return d.length < 14 ? 0 : 16 + (((d[12] & 0xFF) << 8) | (d[13] & 0xFF));
		int s = d[0] == ACK && (d.length == 1 || d[1] == 0x02) ? 1 : 0;
		if (d.length <= s)
			return 0;
		if (d[s] != 0x02)
			return -1;
		return d.length < s + 3 ? 0 : s + 6 + ((d[s + 1] & 0xFF) | ((d[s + 2] & 0xFF) << 8));
	};

	private Replies() {
	}

	/** A command for the current reader type: a message given as hex, after the preamble. */
	static byte[] command(String hex) {
		return Common.makeCommand(hex, PREAMBLE);
	}

	/** Whether an NGA reply (at offset s: 0, or 1 after an ACK byte) answers ACK. */
	static boolean acked(byte[] r) {
		if (r == null || r.length < 7)
			return false;
		int s = r[0] == ACK && r[1] == 0x02 ? 1 : 0;
		return r[s] == 0x02 && r[s + 3] == ACK;
	}

	/** The payload of an NGA reply after its ACK byte. */
	static byte[] payload(byte[] r) {
		int s = r[0] == ACK && r[1] == 0x02 ? 1 : 0;
		int len = (r[s + 1] & 0xFF) | ((r[s + 2] & 0xFF) << 8);
		return java.util.Arrays.copyOfRange(r, s + 4, s + 3 + len);
	}
}
