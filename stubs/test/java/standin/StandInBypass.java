/*
 * The app side of USB bypass mode for the plain stand-in reader (not a real reader or app): it
 * takes the bytes the SDK hands out, has the stand-in reader answer each whole message, and hands
 * the replies back to the SDK as an app's own transport would.
 */
package standin;

import com.zallatia.device.IDT_Device;
import com.zallatia.device.USBBypassListener;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class StandInBypass implements USBBypassListener {
	private final StandInReader reader;
	private final ByteArrayOutputStream outbound = new ByteArrayOutputStream();

	public StandInBypass(StandInReader reader) {
		this.reader = reader;
		reader.attach(IDT_Device::usbBypassReceive);
	}

	@Override
	public void connectToDevice() {
	}

	@Override
	public synchronized void usbBypassData(byte[] data) {
		if (data == null)
			return;
		outbound.write(data, 0, data.length);
		byte[] buf = outbound.toByteArray();
		int start = StandInReader.findHeader(buf, buf.length);
		int len = start < 0 ? -1 : StandInReader.messageLength(buf, start, buf.length - start);
		if (len < 0 || buf.length - start < len)
			return;
		outbound.reset();
		outbound.write(buf, start + len, buf.length - start - len);
		IDT_Device.usbBypassReceive(reader.answer(Arrays.copyOfRange(buf, start, start + len)));
	}
}
