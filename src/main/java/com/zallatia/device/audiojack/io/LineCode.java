package com.zallatia.device.audiojack.io;

import java.util.function.IntConsumer;

/**
 * The audio link's line code, both directions (the project's own, plain):
 * <ul>
 * <li>Bytes go as UART frames: a start bit 0, eight data bits least significant first, a stop
 * bit 1. The line idles at 1; a transmission is {@link #IDLE_BITS} idle bits, the frames back to
 * back, then {@link #TAIL_BITS} idle bits, then silence.</li>
 * <li>Bits are biphase-mark coded on a square wave of +/- the amplitude: the level flips at the
 * start of every bit, and a 1 flips once more in the middle. One bit lasts sampleRate / baud
 * samples, so the profile's baud rate sets the bit time.</li>
 * <li>The receiver takes the sign of each sample (with a dead band, so silence holds the level),
 * measures the samples between flips and calls an interval of about half a bit time a half and of
 * about a bit time a 0; two halves are a 1. Anything else, or no flip for two bit times, drops the
 * frame under way. A frame starts at the first 0 after at least two idle 1s, and a byte counts
 * only when its stop bit is 1.</li>
 * <li>Senders put a run of 0x55 bytes before a message; receivers drop leading 0x55 bytes.</li>
 * </ul>
 */
public final class LineCode {
	public static final int IDLE_BITS = 20, TAIL_BITS = 4;
	public static final byte PREAMBLE = 0x55;

	private LineCode() {
	}

	/** The 16-bit PCM samples, at sampleRate, that carry data at baud. */
	public static short[] encode(byte[] data, int sampleRate, int baud, short amplitude) {
		int nbits = IDLE_BITS + data.length * 10 + TAIL_BITS;
		boolean[] bits = new boolean[nbits];
		java.util.Arrays.fill(bits, true);
		for (int i = 0; i < data.length; i++) {
			int at = IDLE_BITS + i * 10;
			bits[at] = false;
			for (int b = 0; b < 8; b++)
				bits[at + 1 + b] = ((data[i] >> b) & 1) != 0;
		}
		double spb = (double) sampleRate / baud;
		short[] pcm = new short[(int) Math.ceil(nbits * spb)];
		int level = -1, half = 0;
		for (int i = 0; i < pcm.length; i++) {
			double pos = 2 * i / spb;
			while (half <= pos && half < 2 * nbits) {
				if (half % 2 == 0 || bits[half / 2])
					level = -level;
				half++;
			}
			pcm[i] = (short) (level * amplitude);
		}
		return pcm;
	}

	/** Leading preamble bytes dropped. */
	public static byte[] stripPreamble(byte[] b, int len) {
		int i = 0;
		while (i < len && b[i] == PREAMBLE)
			i++;
		return java.util.Arrays.copyOfRange(b, i, len);
	}

	/** Turns samples, fed in pieces, back into bytes, each handed to the sink as it completes. */
	public static final class Decoder {
		private static final int HUNT = -1;
		private final double spb;
		private final int deadBand;
		private final IntConsumer sink;
		private int level, sinceFlip, ones, state = HUNT, cur;
		private boolean halfPending;

		public Decoder(int sampleRate, int baud, int deadBand, IntConsumer sink) {
			this.spb = (double) sampleRate / baud;
			this.deadBand = deadBand;
			this.sink = sink;
		}

		public void feed(short[] pcm, int off, int len) {
			for (int i = off; i < off + len; i++) {
				int s = pcm[i];
				int l = s > deadBand ? 1 : s < -deadBand ? -1 : level;
				sinceFlip++;
				if (l != level) {
					if (level != 0)
						interval(sinceFlip / spb);
					level = l;
					sinceFlip = 0;
				} else if (sinceFlip == (int) (2 * spb) + 1) {
					reset();
				}
			}
		}

		private void interval(double bitsLong) {
			if (bitsLong < 0.25 || bitsLong > 1.5) {
				reset();
			} else if (bitsLong < 0.75) {
				if (halfPending)
					bit(1);
				halfPending = !halfPending;
			} else {
				// a whole bit starts at a bit boundary, so a half still pending ended a 1
				if (halfPending)
					bit(1);
				halfPending = false;
				bit(0);
			}
		}

		private void bit(int b) {
			if (state == HUNT) {
				if (b == 1)
					ones++;
				else if (ones >= 2)
					state = cur = 0;
				else
					ones = 0;
			} else if (state < 8) {
				cur |= b << state++;
			} else {
				if (b == 1)
					sink.accept(cur);
				state = HUNT;
				ones = b == 1 ? 2 : 0;
			}
		}

		private void reset() {
			state = HUNT;
			ones = 0;
			halfPending = false;
		}
	}
}
