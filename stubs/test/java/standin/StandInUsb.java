/*
 * A plain stand-in for the reader's USB link under Robolectric; not a real device. plugIn adds a
 * USB device (the reader's vendor id, the given product id, one HID interface with interrupt
 * endpoints IN 0x81 and OUT 0x01 of 64 bytes) to Robolectric's UsbManager with permission
 * granted. The connection shadow (StandInUsb.Connection, named in a test's @Config(shadows = ...))
 * takes the SDK's 64-byte OUT reports, has the stand-in reader answer each whole message, and
 * hands the replies and the reader's unsolicited messages back as 64-byte IN reports: a count
 * byte (0xBF when more reports of the message follow), then up to 63 bytes of the message,
 * zero-padded.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInUsb {
	public static final int VENDOR_ID = 0x0ACD;
	private static final int REPORT = 64;
	private static final Map<String, StandInUsb> plugged = new ConcurrentHashMap<>();
	private static final AtomicInteger nextAddress = new AtomicInteger(2);

	public final UsbDevice device;
	private final Context context;
	private final StandInReader reader;
	private final ByteArrayOutputStream outbound = new ByteArrayOutputStream();
	private final BlockingQueue<byte[]> inbound = new LinkedBlockingQueue<>();
	private byte[] current = new byte[0];
	private int pos;
	private volatile boolean gone;

	private StandInUsb(Context context, StandInReader reader, UsbDevice device) {
		this.context = context;
		this.reader = reader;
		this.device = device;
	}

	/** Plugs the reader in with the given product id; the SDK finds it on its next search. */
	public static StandInUsb plugIn(Context context, StandInReader reader, int productId) {
		UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
		hid.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT, 1),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT, 1)});
		UsbConfiguration config = new UsbConfiguration(1, "StandIn", 0x80, 50);
		config.setInterfaces(new UsbInterface[] {hid});
		String name = String.format("/dev/bus/usb/001/%03d", nextAddress.getAndIncrement());
		UsbDevice device = new UsbDevice.Builder(name, VENDOR_ID, productId, 0, 0, 0, "StandIn",
				"StandIn reader", "1.00", new UsbConfiguration[] {config}, "StandIn", false, false, false,
				false, false).build(new IUsbSerialReader.Default());
		StandInUsb usb = new StandInUsb(context, reader, device);
		plugged.put(name, usb);
		reader.attach(usb::queue);
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		return usb;
	}

	/** Pulls the reader out: removes the device and broadcasts the detach (delivered on the main looper). */
	public void unplug() {
		gone = true;
		plugged.remove(device.getDeviceName());
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	/** Queues one message as IN reports: a count byte (0xBF but on the last) and up to 63 message bytes each. */
	private void queue(byte[] message) {
		int reports = (message.length + REPORT - 2) / (REPORT - 1);
		byte[] out = new byte[reports * REPORT];
		for (int i = 0; i < reports; i++) {
			int n = Math.min(REPORT - 1, message.length - i * (REPORT - 1));
			out[i * REPORT] = (byte) (i < reports - 1 ? 0xBF : n);
			System.arraycopy(message, i * (REPORT - 1), out, i * REPORT + 1, n);
		}
		inbound.add(out);
	}

	/**
	 * An OUT report: n (or 0xBF for 63 bytes with more to come), or for a firmware write a frame
	 * mark (01 only, 02 first, 03 middle, 04 last), then the bytes, zero-padded. A message carries
	 * its own length, so all the report's bytes are taken and what follows a message is skipped.
	 */
	private synchronized int out(byte[] buf, int len) {
		if (gone)
			return -1;
		if (buf == null || len <= 0)
			return 0;
		outbound.write(buf, 1, Math.min(REPORT - 1, len - 1));
		while (true) {
			byte[] b = outbound.toByteArray();
			int start = StandInReader.findHeader(b, b.length);
			int size = start < 0 ? -1 : StandInReader.messageLength(b, start, b.length - start);
			if (size < 0 || b.length - start < size)
				return len;
			outbound.reset();
			outbound.write(b, start + size, b.length - start - size);
			queue(reader.answer(Arrays.copyOfRange(b, start, start + size)));
		}
	}

	/** An IN transfer: the next reports of the current message, or -1 after the timeout when none. */
	private int in(byte[] buf, int len, int timeoutMs) {
		synchronized (inbound) {
			if (gone)
				return -1;
			if (pos >= current.length) {
				try {
					byte[] next = inbound.poll(timeoutMs, TimeUnit.MILLISECONDS);
					if (next == null)
						return -1;
					current = next;
					pos = 0;
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return -1;
				}
			}
			int n = Math.min(len, current.length - pos);
			System.arraycopy(current, pos, buf, 0, n);
			pos += n;
			return n;
		}
	}

	/** Shadow of a connection to a plugged-in stand-in: transfers go to its reader. */
	@Implements(UsbDeviceConnection.class)
	public static class Connection {
		@RealObject
		private UsbDeviceConnection real;

		@Implementation
		protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
			UsbDevice dev = ReflectionHelpers.getField(real, "mDevice");
			StandInUsb usb = plugged.get(dev.getDeviceName());
			if (usb == null)
				return -1;
			return ep.getDirection() == UsbConstants.USB_DIR_IN ? usb.in(buf, len, timeout) : usb.out(buf, len);
		}

		@Implementation
		protected boolean claimInterface(UsbInterface intf, boolean force) {
			return true;
		}

		@Implementation
		protected boolean releaseInterface(UsbInterface intf) {
			return true;
		}

		@Implementation
		protected void close() {
		}
	}
}
