/*
 * A plain stand-in for the reader's Bluetooth LE link under Robolectric; not a real device.
 * powerOn makes the reader a peripheral: the Bluetooth adapter's LE scanner gets a scan result
 * with its name and address, and a GATT connection to it finds the NEO2 service (type 2: a write
 * characteristic and a notify characteristic with its client configuration descriptor). It takes
 * the chunks the SDK writes, hands each whole reader message to the stand-in reader, and sends
 * the reply and the reader's unsolicited messages back as notifications of up to notifySize
 * bytes, from a thread of its own, as a peripheral does. beforeNextAnswer times a user's action
 * on the reader (a screen touch) to come while the SDK waits for a reply.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class StandInBle {
	static final UUID SERVICE = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
	static final UUID NOTIFY = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
	static final UUID WRITE = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
	static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final BluetoothDevice device;
	/** Largest notification the peripheral sends. */
	public volatile int notifySize = 182;
	/** Length of every chunk the SDK wrote, in order. */
	public final List<Integer> chunks = new CopyOnWriteArrayList<>();
	private final StandInReader reader;
	private final ByteArrayOutputStream inbound = new ByteArrayOutputStream();
	private final ThreadPoolExecutor sender = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
			r -> {
				Thread t = new Thread(r, "StandInBle");
				t.setDaemon(true);
				return t;
			});
	private volatile Runnable beforeAnswer;
	private volatile BluetoothGatt gatt;
	private volatile BluetoothGattCallback sdk;
	private volatile BluetoothGattCharacteristic notify;

	private StandInBle(StandInReader reader, BluetoothDevice device) {
		this.reader = reader;
		this.device = device;
		sender.allowCoreThreadTimeOut(true);
	}

	/** Makes the reader advertise as name at address; the SDK finds it on its next scan. */
	public static StandInBle powerOn(StandInReader reader, String name, String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		StandInBle ble = new StandInBle(reader, device);
		reader.attach(ble::notifyMessage);
		shadowOf(device).setGattConnectionInterceptor(ble::connect);
		byte[] n = name.getBytes(StandardCharsets.US_ASCII);
		byte[] adv = new byte[n.length + 2];
		adv[0] = (byte) (n.length + 1);
		adv[1] = 0x09; // complete local name
		System.arraycopy(n, 0, adv, 2, n.length);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
				new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, SystemClock.elapsedRealtimeNanos()));
		return ble;
	}

	/** A new GATT connection: offers the service, and reports the link up once connectGatt has returned. */
	private void connect(BluetoothGatt g) {
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		n.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(n);
		shadowOf(g).addDiscoverableService(service);
		shadowOf(g).allowCharacteristicNotification(n);
		synchronized (inbound) {
			inbound.reset();
		}
		sdk = shadowOf(g).getGattCallback();
		shadowOf(g).setGattCallback(new Wrapper(sdk));
		notify = n;
		gatt = g;
		Thread caller = Thread.currentThread();
		sender.execute(() -> {
			// the SDK keeps the connection that connectGatt returns: report the link up once it waits
			// (a cold first connection under Robolectric can take seconds to return)
			for (int i = 0; i < 1500 && !waitsOutside(caller, "connectGatt"); i++)
				SystemClock.sleep(10);
			if (gatt == g && !shadowOf(g).isClosed())
				sdk.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		});
	}

	private static boolean waitsOutside(Thread t, String method) {
		Thread.State st = t.getState();
		return st == Thread.State.TERMINATED || (st == Thread.State.WAITING || st == Thread.State.TIMED_WAITING)
				&& Arrays.stream(t.getStackTrace()).noneMatch(f -> f.getMethodName().equals(method));
	}

	/** A chunk the SDK wrote: each whole message in the chunks so far goes to the reader. */
	private void written(byte[] chunk) {
		chunks.add(chunk.length);
		synchronized (inbound) {
			inbound.write(chunk, 0, chunk.length);
			while (true) {
				byte[] b = inbound.toByteArray();
				int start = StandInReader.findHeader(b, b.length);
				int size = start < 0 ? -1 : StandInReader.messageLength(b, start, b.length - start);
				if (size < 0 || b.length - start < size)
					return;
				inbound.reset();
				inbound.write(b, start + size, b.length - start - size);
				Runnable r = beforeAnswer;
				beforeAnswer = null;
				if (r != null)
					r.run();
				byte[] reply = reader.answer(Arrays.copyOfRange(b, start, start + size));
				sender.execute(() -> send(reply));
			}
		}
	}

	/** Runs r (a user's action on the reader) when the next message comes, before the reader answers it. */
	public void beforeNextAnswer(Runnable r) {
		beforeAnswer = r;
	}

	private void notifyMessage(byte[] message) {
		sender.execute(() -> send(message));
	}

	/** Sends one message as notifications, on the sender thread. */
	private void send(byte[] message) {
		BluetoothGatt g = gatt;
		if (g == null || shadowOf(g).isClosed())
			return;
		for (int off = 0; off < message.length; off += notifySize) {
			notify.setValue(Arrays.copyOfRange(message, off, Math.min(message.length, off + notifySize)));
			sdk.onCharacteristicChanged(g, notify);
		}
	}

	/** The SDK's callback, seeing every chunk written before the SDK does. */
	private final class Wrapper extends BluetoothGattCallback {
		private final BluetoothGattCallback inner;

		Wrapper(BluetoothGattCallback inner) {
			this.inner = inner;
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			if (WRITE.equals(ch.getUuid()) && ch.getValue() != null)
				written(ch.getValue());
			inner.onCharacteristicWrite(g, ch, status);
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			inner.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			inner.onServicesDiscovered(g, status);
		}

		@Override
		public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
			inner.onMtuChanged(g, mtu, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			inner.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
			inner.onCharacteristicChanged(g, ch);
		}
	}
}
