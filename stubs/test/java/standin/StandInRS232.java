/*
 * A plain stand-in for the reader's RS232 link; not a real device or serial line. plugIn makes the
 * stand-in reader the far end of the serial port RS232Controller opens (/dev/ttyHSL3), through the
 * SerialPort stand-in. Each write of the SDK is one packet: 01 and a whole command, or 64-byte
 * packets 02 (first), 03 (middle) and 04 (last, shorter) of a longer one. The header byte of each
 * is dropped, and each whole reader message (or key injection frame) is answered by the stand-in reader. Replies and the
 * reader's unsolicited messages go back as 64-byte packets, a header byte (01 for a lone packet,
 * else 02, 03, 04 as the SDK sends) and 63 message bytes, zero-padded, all pending at once. The
 * reader's MSR data (its message 23-00, or a swipe of raw data) goes back in the swipe format: [n]
 * and n bytes when n < 64, else packets of 0xBF and 63 bytes, up to a last [n] and n bytes. The input stream reports in available() what is pending
 * and never blocks: read returns what is there (at most readSize bytes), 0 bytes (or -1 from
 * read()) when nothing is.
 */
package standin;

import android_serialport_api.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInRS232 implements SerialPort.Line {
	/** The port RS232Controller opens. */
	public static final String PATH = "/dev/ttyHSL3";
	private static final int PACKET = 64;

	private final StandInReader reader;
	private final ByteArrayOutputStream outbound = new ByteArrayOutputStream();
	private final Object lock = new Object();
	private byte[] pending = new byte[0];
	private int pos;
	private volatile boolean closed = true;
	/** Every packet the SDK wrote, as written. */
	public final List<byte[]> packets = new CopyOnWriteArrayList<>();
	/** The most bytes one read returns, as a serial line hands a reply over in pieces. */
	public volatile int readSize = Integer.MAX_VALUE;

	private final InputStream in = new InputStream() {
		@Override
		public int available() {
			synchronized (lock) {
				return pending.length - pos;
			}
		}

		@Override
		public int read() {
			synchronized (lock) {
				return pos < pending.length ? pending[pos++] & 0xFF : -1;
			}
		}

		@Override
		public int read(byte[] b, int off, int len) {
			synchronized (lock) {
				int n = Math.min(Math.min(len, readSize), pending.length - pos);
				System.arraycopy(pending, pos, b, off, n);
				pos += n;
				return n;
			}
		}
	};

	private final OutputStream out = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			write(new byte[] {(byte) b}, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			packet(Arrays.copyOfRange(b, off, off + len));
		}
	};

	private StandInRS232(StandInReader reader) {
		this.reader = reader;
	}

	/** Connects the reader to the serial port: the SDK reaches it when it next opens the port. */
	public static StandInRS232 plugIn(StandInReader reader) {
		StandInRS232 line = new StandInRS232(reader);
		reader.attach(line::unsolicited);
		SerialPort.plug(PATH, line);
		return line;
	}

	/** Takes the reader off the port: opening it fails until plugIn again. */
	public static void unplug() {
		SerialPort.unplug(PATH);
	}

	@Override
	public InputStream getInputStream() {
		closed = false;
		return in;
	}

	@Override
	public OutputStream getOutputStream() {
		return out;
	}

	@Override
	public void close() {
		closed = true;
	}

	/** Whether a port is open on this line. */
	public boolean isOpen() {
		return !closed;
	}

	private synchronized void packet(byte[] p) throws IOException {
		if (closed)
			throw new IOException("port closed");
		packets.add(p);
		if (p.length < 2)
			return;
		outbound.write(p, 1, p.length - 1);
		while (true) {
			byte[] b = outbound.toByteArray();
			int start = StandInReader.findHeader(b, b.length);
			if (start < 0 && StandInKeyInjection.isFrame(b, 0, b.length)) {
				// a key injection frame "02 LL LL ... 03"
				int n = StandInKeyInjection.frameLength(b, 0, b.length);
				if (n < 0 || b.length < n)
					return;
				outbound.reset();
				outbound.write(b, n, b.length - n);
				queue(StandInKeyInjection.of(reader).answerFrame(Arrays.copyOf(b, n)));
				continue;
			}
			int size = start < 0 ? -1 : StandInReader.messageLength(b, start, b.length - start);
			if (size < 0 || b.length - start < size)
				return;
			outbound.reset();
			outbound.write(b, start + size, b.length - start - size);
			queue(reader.answer(Arrays.copyOfRange(b, start, start + size)));
		}
	}

	/** A message the reader sends of itself: MSR data (23-00) in the swipe format, others as replies. */
	private void unsolicited(byte[] message) {
		if ((message[10] & 0xFF) == 0x23 && message[11] == 0)
			swipe(Arrays.copyOfRange(message, 14, message.length - 2));
		else
			queue(message);
	}

	/** Queues one reader message as 64-byte packets with a header byte each. */
	private void queue(byte[] message) {
		int n = (message.length + PACKET - 2) / (PACKET - 1);
		byte[] data = new byte[n * PACKET];
		for (int i = 0; i < n; i++) {
			data[i * PACKET] = (byte) (n == 1 ? 1 : i == 0 ? 2 : i == n - 1 ? 4 : 3);
			System.arraycopy(message, i * (PACKET - 1), data, i * PACKET + 1,
					Math.min(PACKET - 1, message.length - i * (PACKET - 1)));
		}
		append(data);
	}

	/** The reader reads a card: its data goes to the SDK in the swipe format. */
	public void swipe(byte[] card) {
		int n = (card.length + PACKET - 2) / (PACKET - 1);
		byte[] data = new byte[n * PACKET];
		for (int i = 0; i < n; i++) {
			int len = Math.min(PACKET - 1, card.length - i * (PACKET - 1));
			data[i * PACKET] = (byte) (i < n - 1 ? 0xBF : len);
			System.arraycopy(card, i * (PACKET - 1), data, i * PACKET + 1, len);
		}
		append(data);
	}

	/** Swipes a card whose tracks are the given text, as a reader sends unencrypted tracks. */
	public void swipe(String tracks) {
		swipe(tracks.getBytes(StandardCharsets.US_ASCII));
	}

	private void append(byte[] data) {
		synchronized (lock) {
			byte[] next = Arrays.copyOf(Arrays.copyOfRange(pending, pos, pending.length), pending.length - pos + data.length);
			System.arraycopy(data, 0, next, pending.length - pos, data.length);
			pending = next;
			pos = 0;
		}
	}
}
