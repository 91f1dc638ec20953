/*
 * A stand-in for the serial-port library's SerialPort class (a wrapper around a tty device); not
 * that library, and it sets no baud rate or line settings. It opens the device file it is given
 * when that file exists. Otherwise it connects to the line plugged in at that path with plug
 * (in the tests and the example, the stand-in reader), and with nothing there it fails with an
 * IOException, as a port that cannot be opened does.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SerialPort {
	/** The far end of a serial line: what a port reads from and writes to. */
	public interface Line {
		InputStream getInputStream();

		OutputStream getOutputStream();

		/** The port on this line was closed. */
		void close();
	}

	private static final Map<String, Line> lines = new ConcurrentHashMap<>();

	private final Line line;
	private final InputStream in;
	private final OutputStream out;

	/** Makes a port at path (whose device file does not exist) reach line. */
	public static void plug(String path, Line line) {
		lines.put(path, line);
	}

	/** Takes the line at path away: ports opened later fail; open ones stay. */
	public static void unplug(String path) {
		lines.remove(path);
	}

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		if (device.exists()) {
			line = null;
			in = new FileInputStream(device);
			try {
				out = new FileOutputStream(device);
			} catch (IOException e) {
				in.close();
				throw e;
			}
		} else {
			line = lines.get(device.getPath());
			if (line == null)
				throw new FileNotFoundException(device + ": no such serial port");
			in = line.getInputStream();
			out = line.getOutputStream();
		}
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public void close() {
		if (line != null) {
			line.close();
			return;
		}
		try {
			in.close();
			out.close();
		} catch (IOException ignored) {
		}
	}
}
