package example;

import com.ralridex.tbd.lib.commands.BatteryStatusCommand;
import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.RecordingListener;
import com.zallatia.device.ResDataStruct;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.StandInBypass;
import standin.StandInReader;
import standin.StandInUsb;

/**
 * The README's example: an app that drives the stand-in reader through the SDK, with Robolectric
 * as the Android host. Switches (system properties): -Dbypass=true for USB bypass mode,
 * -Dcmd=F002 -Ddata= for a raw command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsb.ShadowConnection.class)
public class ReaderExample {
	static final int PID = 0x4450;

	@Test
	public void run() {
		StandInReader reader = new StandInReader();
		boolean bypass = Boolean.getBoolean("bypass");
		OnReceiverListener listener = new RecordingListener();
		IDT_Device.setUSBBypass(bypass, bypass ? new StandInBypass(reader) : null);
		// as IDT_NEO2's constructor does
		IDT_Device device = new IDT_Device(listener, null, RuntimeEnvironment.getApplication());
		if (IDT_Device.getUSBBypass())
			IDT_Device._bypassDevice = DEVICE_TYPE.DEVICE_NEO2_USB;
		else {
			device.device_setDeviceType(DEVICE_TYPE.DEVICE_NEO2_USB, PID);
			StandInUsb.plugIn(RuntimeEnvironment.getApplication(), reader, PID);
		}
		device.registerListen();
		System.out.println("connected (" + (bypass ? "USB bypass" : "USB") + "): " + device.device_isConnected());

		StringBuilder fw = new StringBuilder(), serial = new StringBuilder(), model = new StringBuilder();
		System.out.println("firmware: rc=" + device.device_getFirmwareVersion(fw) + " " + fw);
		System.out.println("serial:   rc=" + device.config_getSerialNumber(serial) + " " + serial);
		System.out.println("model:    rc=" + device.config_getModelNumber(model) + " " + model);
		BatteryStatusCommand battery = BatteryStatusCommand.get(device);
		System.out.println("battery:  " + battery.getResponseCode() + " level=" + battery.getBatteryLevel()
				+ " " + battery.getBatteryStatus());

		String cmd = System.getProperty("cmd");
		if (cmd != null) {
			ResDataStruct res = new ResDataStruct();
			int rc = device.device_sendDataCommand(cmd, false, System.getProperty("data", ""), res);
			System.out.println("command " + cmd + ": rc=0x" + String.format("%04X", rc) + " ("
					+ com.zallatia.device.ErrorCodeInfo.getErrorCodeDescription(rc) + ") reply=" + Common.base16Encode(res.resData));
		}
		device.release();
	}
}
