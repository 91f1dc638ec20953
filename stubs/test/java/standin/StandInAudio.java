/*
 * A plain stand-in for an audio-jack reader under Robolectric; not a real device. plugIn sends the
 * headset-plug broadcast an app gets (unplug the one for removal). It hears what the SDK plays
 * (Robolectric's AudioTrack data listener), decodes it with its own decoder of the SDK's stated
 * line code (biphase-mark UART frames, see IOManager), and answers by feeding PCM to the SDK's
 * AudioRecord (Robolectric's AudioRecord source). It hears only tracks played at its output rate,
 * fills only recordings at its input rate, and decodes and answers at its own baud rate, so that
 * auto-config has something to find. "ViVOtech2" messages go to the stand-in reader; NGA frames
 * (UniPay, UniMag) are answered here: firmware version, serial number, swipe arming and the
 * audio firmware updates, from the reader's state and this stand-in's own.
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

public final class StandInAudio implements ShadowAudioTrack.OnAudioDataWrittenListener {
	/** The profile the reader answers at. */
	public volatile int outHz = 48000, inHz = 48000, baud = 9600;
	/** The track data a swipe sends. */
	public volatile String track1 = "%B4761739001010010^STANDIN/AUDIO^2812101?", track2 = ";4761739001010010=28121011234?";
	/** Firmware images this reader took whole (UniPay and UniMag updates). */
	public final List<byte[]> firmwareImages = new ArrayList<>();

	private final Context context;
	private final StandInReader reader;
	private final LinkedBlockingQueue<short[]> replies = new LinkedBlockingQueue<>();
	private short[] current = new short[0];
	private int pos;
	private volatile boolean armed;
	private byte[] challenge;
	private ByteArrayOutputStream image;
	private int expectedBlock, imageSize;

	public StandInAudio(Context context, StandInReader reader) {
		this.context = context;
		this.reader = reader;
		ShadowAudioTrack.addAudioDataListener(this);
		ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
				return read(rec, buf, off, len);
			}
		});
	}

	/** Plugs the reader into the headset jack (the broadcast arrives on the main looper). */
	public void plugIn() {
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
	}

	public void unplug() {
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
	}

	/** Stops hearing and answering (for the end of a test). */
	public void close() {
		ShadowAudioTrack.removeAudioDataListener(this);
		ShadowAudioRecord.clearSource();
	}

	/** Swipes a card with this PAN once the reader is armed (waits up to 5 s for that). */
	public boolean swipe(String pan) throws InterruptedException {
		track1 = "%B" + pan + "^TEST/CARD^2512101?";
		track2 = ";" + pan + "=25121011234?";
		for (int i = 0; i < 250; i++) {
			if (swipe())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** Swipes the card when the reader is armed: ACK byte, then an NGA frame of the enhanced layout. */
	public boolean swipe() {
		if (!armed)
			return false;
		armed = false;
		byte[] t1 = track1.getBytes(StandardCharsets.US_ASCII), t2 = track2.getBytes(StandardCharsets.US_ASCII);
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(0x80);
		p.write(0);
		p.write(t1.length);
		p.write(t2.length);
		p.write(0);
		p.write(0x03);
		p.write(0);
		p.writeBytes(t1);
		p.writeBytes(t2);
		byte[] frame = nga(p.toByteArray());
		byte[] msg = new byte[frame.length + 1];
		msg[0] = 0x06;
		System.arraycopy(frame, 0, msg, 1, frame.length);
		send(msg);
		return true;
	}

	// ---- hearing ----

	@Override
	public void onAudioDataWritten(AudioTrack track, byte[] data, android.media.AudioFormat format) {
		if (track.getSampleRate() != outHz)
			return;
		short[] pcm = new short[data.length / 2];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (short) ((data[2 * i] & 0xFF) | (data[2 * i + 1] << 8));
		byte[] msg = decode(pcm, outHz, baud);
		int i = 0;
		while (i < msg.length && msg[i] == 0x55)
			i++;
		msg = Arrays.copyOfRange(msg, i, msg.length);
		if (msg.length >= 16 && msg[0] == 'V')
			send(reader.answer(msg));
		else if (msg.length >= 7 && msg[0] == 0x02)
			answerNga(Arrays.copyOfRange(msg, 3, 3 + ((msg[1] & 0xFF) | (msg[2] & 0xFF) << 8)));
	}

	/**
	 * This stand-in's decoder: signs of the samples, the lengths between sign changes in bit times
	 * (about 1/2 a half, about 1 a 0 bit, two halves a 1 bit), then UART frames after two idle 1s.
	 */
	static byte[] decode(short[] pcm, int rate, int baud) {
		double bit = (double) rate / baud;
		List<Integer> bits = new ArrayList<>();
		int sign = 0, last = -1, halves = 0;
		for (int i = 0; i < pcm.length; i++) {
			int s = pcm[i] > 1000 ? 1 : pcm[i] < -1000 ? -1 : sign;
			if (s != sign && sign != 0) {
				double len = (i - last) / bit;
				if (len > 0.25 && len < 0.75) {
					if (++halves == 2) {
						bits.add(1);
						halves = 0;
					}
				} else if (len >= 0.75 && len <= 1.5) {
					if (halves == 1)
						bits.add(1);
					halves = 0;
					bits.add(0);
				} else {
					bits.add(-1);
					halves = 0;
				}
			}
			if (s != sign)
				last = i;
			sign = s;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int ones = 0;
		for (int i = 0; i < bits.size(); i++) {
			int b = bits.get(i);
			if (b != 0 || ones < 2) {
				ones = b == 1 ? ones + 1 : 0;
				continue;
			}
			if (i + 9 >= bits.size())
				break;
			int v = 0;
			for (int k = 0; k < 8; k++)
				v |= Math.max(0, bits.get(i + 1 + k)) << k;
			boolean framed = bits.get(i + 9) == 1 && !bits.subList(i + 1, i + 9).contains(-1);
			if (framed)
				out.write(v);
			ones = framed ? 2 : 0;
			i += 9;
		}
		return out.toByteArray();
	}

	// ---- answering ----

	/** This stand-in's encoder: idle 1s, 4 preamble bytes, the message, idle 1s, as PCM at inHz. */
	private void send(byte[] msg) {
		byte[] all = new byte[msg.length + 4];
		Arrays.fill(all, 0, 4, (byte) 0x55);
		System.arraycopy(msg, 0, all, 4, msg.length);
		List<Boolean> bits = new ArrayList<>();
		for (int i = 0; i < 20; i++)
			bits.add(true);
		for (byte b : all) {
			bits.add(false);
			for (int k = 0; k < 8; k++)
				bits.add(((b >> k) & 1) == 1);
			bits.add(true);
		}
		for (int i = 0; i < 4; i++)
			bits.add(true);
		double half = (double) inHz / baud / 2;
		short[] pcm = new short[(int) Math.ceil(bits.size() * 2 * half) + inHz / 100];
		int level = 1;
		for (int h = 0; h < bits.size() * 2; h++) {
			if (h % 2 == 0 || bits.get(h / 2))
				level = -level;
			for (int i = (int) Math.ceil(h * half); i < Math.ceil((h + 1) * half) && i < pcm.length; i++)
				pcm[i] = (short) (level * 9000);
		}
		replies.add(pcm);
	}

	/** What the SDK's recording reads: the queued answers when it records at inHz, else silence. */
	private synchronized int read(AudioRecord rec, short[] buf, int off, int len) {
		Arrays.fill(buf, off, off + len, (short) 0);
		if (rec.getSampleRate() == inHz) {
			int n = 0;
			while (n < len) {
				if (pos >= current.length) {
					short[] next = replies.poll();
					if (next == null)
						break;
					current = next;
					pos = 0;
				}
				int k = Math.min(len - n, current.length - pos);
				System.arraycopy(current, pos, buf, off + n, k);
				pos += k;
				n += k;
			}
			if (n > 0)
				return len;
		}
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return len;
	}

	private static byte[] nga(byte[] payload) {
		byte lrc = 0, sum = 0;
		for (byte b : payload) {
			lrc ^= b;
			sum += b;
		}
		byte[] f = new byte[payload.length + 6];
		f[0] = 0x02;
		f[1] = (byte) payload.length;
		f[2] = (byte) (payload.length >> 8);
		System.arraycopy(payload, 0, f, 3, payload.length);
		f[f.length - 3] = lrc;
		f[f.length - 2] = sum;
		f[f.length - 1] = 0x03;
		return f;
	}

	private void reply(boolean ack, byte[] data) {
		byte[] p = new byte[1 + data.length];
		p[0] = (byte) (ack ? 0x06 : 0x15);
		System.arraycopy(data, 0, p, 1, data.length);
		send(nga(p));
	}

	private static int be(byte[] b, int off, int n) {
		int v = 0;
		for (int i = 0; i < n; i++)
			v = v << 8 | (b[off + i] & 0xFF);
		return v;
	}

	private static int sum16(byte[] b) {
		int s = 0;
		for (byte x : b)
			s += x & 0xFF;
		return s & 0xFFFF;
	}

	/**
	 * NGA commands: 78 31 version, 78 46 02 serial, 7E 01 arm swipe, 7A UniPay and 7B UniMag
	 * firmware (blocks in order from 0, the size and the UniMag sum and challenge checked).
	 */
	private synchronized void answerNga(byte[] p) {
		StringBuilder sb = new StringBuilder();
		for (byte b : p)
			sb.append(String.format("%02X", b & 0xFF));
		String hex = sb.toString();
		byte[] none = new byte[0];
		if (hex.equals("7831")) {
			reply(true, reader.firmwareVersion.getBytes(StandardCharsets.US_ASCII));
		} else if (hex.equals("784602")) {
			reply(true, reader.serialNumber.getBytes(StandardCharsets.US_ASCII));
		} else if (hex.equals("7E01")) {
			armed = true;
			reply(true, none);
		} else if (hex.startsWith("7A00") || hex.startsWith("7B01")) {
			boolean uniMag = hex.startsWith("7B");
			boolean ok = p.length == (uniMag ? 15 : 6) && (!uniMag || challenge != null && Arrays.equals(challenge, Arrays.copyOfRange(p, 2, 10)));
			imageSize = ok ? be(p, p.length - 4, 4) : -1;
			image = new ByteArrayOutputStream();
			expectedBlock = 0;
			reply(ok, none);
		} else if (hex.startsWith("7A01") || hex.startsWith("7B02")) {
			boolean ok = imageSize >= 0 && p.length > 4 && be(p, 2, 2) == expectedBlock;
			if (ok) {
				expectedBlock++;
				image.write(p, 4, p.length - 4);
			}
			reply(ok, none);
		} else if (hex.startsWith("7A02")) {
			// UniPay: the blocks hold the image but its last part, zero-padded; that part is the end's data
			byte[] got = image == null ? none : image.toByteArray();
			int body = imageSize - (p.length - 2);
			boolean ok = body >= 0 && expectedBlock == Math.max(1, (body + 2303) / 2304) && got.length >= body;
			ByteArrayOutputStream img = new ByteArrayOutputStream();
			if (ok) {
				img.write(got, 0, body);
				img.write(p, 2, p.length - 2);
				firmwareImages.add(img.toByteArray());
			}
			imageSize = -1;
			reply(ok, none);
		} else if (hex.startsWith("7B03")) {
			byte[] img = image == null ? none : image.toByteArray();
			boolean ok = imageSize == img.length && p.length == 4 && be(p, 2, 2) == sum16(img);
			if (ok)
				firmwareImages.add(img);
			imageSize = -1;
			reply(ok, none);
		} else if (hex.equals("7B00")) {
			challenge = new byte[8];
			new Random().nextBytes(challenge);
			reply(true, challenge);
		} else {
			reply(false, none);
		}
	}
}
