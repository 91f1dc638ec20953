package example;

import com.ralridex.tbd.lib.JsonConfigLoader;
import com.ralridex.tbd.lib.commands.BatteryStatusCommand;
import com.zallatia.device.Common;
import com.zallatia.device.ErrorCodeInfo;
import com.zallatia.device.IDTLCDData;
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
import org.robolectric.shadows.ShadowLooper;
import com.zallatia.device.audiojack.tasks.RemoteKeyInjectionTask;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import standin.StandInBypass;
import standin.StandInCards;
import standin.StandInKeyServer;
import standin.StandInReader;
import standin.StandInUsb;

/**
 * The README's example: an app that drives the stand-in reader through the SDK, with Robolectric
 * as the Android host. Switches (system properties): -Dbypass=true for USB bypass mode,
 * -Dcmd=F002 -Ddata= for a raw command, -Dconfig=file.json to load an EMV configuration,
 * -Dapdu=hex to power on a contact card and send it an APDU, -Dpan=digits -Dpin=digits for a PIN
 * entry, -Dfelica=hex to write and read back a FeliCa block, -Drtc=yyyyMMddHHmm to set and read
 * the clock, -Dmerchant=id,url to set and read merchant record 1, -Dscreen=name to create a
 * screen and list the screens, -Drki=true for remote key injection (with the stand-in key server,
 * one that refuses and none).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsb.Connection.class)
public class ReaderExample {
	static final int PID = 0x4450;

	@Test
	public void run() throws Exception {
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
			print("command " + cmd, rc, res);
		}
		String config = System.getProperty("config");
		if (config != null) {
			String json = new String(Files.readAllBytes(Paths.get(config)), StandardCharsets.UTF_8);
			System.out.println("config loaded: " + JsonConfigLoader.loadConfig(device, json, System.out::println, null));
			ResDataStruct aids = new ResDataStruct(), capks = new ResDataStruct(), groups = new ResDataStruct();
			print("contact AIDs", device.emv_retrieveAidList(aids), aids);
			System.out.println("  " + Arrays.toString(aids.stringArray));
			print("contact CAPKs", device.emv_retrieveCAPKList(capks), capks);
			System.out.println("  " + Arrays.toString(capks.stringArray));
			print("contactless groups", device.ctls_getAllConfigurationGroups(groups), groups);
		}
		String apdu = System.getProperty("apdu");
		if (apdu != null) {
			StandInCards.of(reader).insert(Common.base16Decode("3B6800000073C84013009000"), "A0000000031010");
			ResDataStruct atr = new ResDataStruct(), reply = new ResDataStruct();
			print("power on", device.icc_powerOnICC(atr), atr);
			print("APDU " + apdu, device.icc_exchangeAPDU(Common.base16Decode(apdu), reply), reply);
			print("power off", device.icc_powerOffICC(new ResDataStruct()), null);
		}
		String pan = System.getProperty("pan");
		if (pan != null) {
			StandInCards.of(reader).nextEntry(System.getProperty("pin", "1234"));
			ResDataStruct res = new ResDataStruct();
			int rc = device.pin_displayMessageGetEncryptedPIN((byte) 0, pan.getBytes(StandardCharsets.US_ASCII),
					(byte) 12, (byte) 4, "ENTER PIN".getBytes(StandardCharsets.US_ASCII), res);
			print("PIN (KSN, then PIN block)", rc, res);
		}
		String felica = System.getProperty("felica");
		if (felica != null) {
			byte[] service = Common.base16Decode("0900"), block = Common.base16Decode("8001");
			ResDataStruct res = new ResDataStruct();
			print("FeliCa write block 1", device.felica_write(service, 1, block, Arrays.copyOf(Common.base16Decode(felica), 16), res), null);
			print("FeliCa read block 1 (flags, data)", device.felica_read(service, 1, block, res), res);
		}
		String rtc = System.getProperty("rtc");
		if (rtc != null) {
			byte[] time = new byte[6];
			print("set clock", device.device_setRTCDateTime(Common.base16Decode(rtc)), null);
			print("clock", device.device_getRTCDateTime(time), null);
			System.out.println("  " + Common.base16Encode(time));
		}
		String merchant = System.getProperty("merchant");
		if (merchant != null) {
			String[] idUrl = merchant.split(",", 2);
			ResDataStruct res = new ResDataStruct();
			print("set merchant record 1", device.device_setMerchantRecord(1, true, idUrl[0], idUrl.length > 1 ? idUrl[1] : ""), null);
			print("merchant record 1", device.device_getMerchantRecord(1, res), null);
			System.out.println("  " + Arrays.toString(res.stringArray));
		}
		String screen = System.getProperty("screen");
		if (screen != null) {
			IDTLCDData created = new IDTLCDData();
			print("create screen " + screen, device.lcd_createScreen(screen, created), null);
			List<IDTLCDData> screens = new ArrayList<>();
			print("screens", device.lcd_getAllScreens(screens), null);
			for (IDTLCDData d : screens)
				System.out.println("  " + d.screenID + " " + d.screenName);
		}
		if (Boolean.getBoolean("rki"))
			keyInjection(device, reader);
		device.release();
	}

	/**
	 * Remote key injection three times: with the stand-in key server, with one that does not know
	 * the reader's serial number, and with none listening. The task's server URLs point at the
	 * stand-in on this machine; the KSN is read before and after each.
	 */
	private static void keyInjection(IDT_Device device, StandInReader reader) throws Exception {
		OnReceiverListener app = device.m_recListener;
		RkiListener listener = new RkiListener();
		device.m_recListener = listener;
		String[][] servers = {{reader.serialNumber, "key server"}, {"000X000000", "key server that refuses"}, {null, "no key server"}};
		for (String[] s : servers) {
			StandInKeyServer server = new StandInKeyServer(s[0] == null ? "" : s[0]);
			RemoteKeyInjectionTask.LSRKI_URL = server.url();
			device.device_setSymmetric_RKI_URL(server.url());
			if (s[0] == null)
				server.close();
			ResDataStruct ksn = new ResDataStruct();
			device.device_getKSN((byte) 2, new byte[] {1}, ksn);
			String before = ksn.stringArray[0];
			listener.result = null;
			int rc = device.device_startRKI();
			for (int i = 0; rc == 0 && listener.result == null && i < 1000; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(20);
			}
			device.device_getKSN((byte) 2, new byte[] {1}, ksn);
			System.out.println("RKI with " + s[1] + ": rc=" + rc + " " + listener.result + " KSN " + before + " -> " + ksn.stringArray[0]);
			server.close();
		}
		device.m_recListener = app;
	}

	/** An app's listener that keeps the key injection's result. */
	static final class RkiListener extends RecordingListener {
		volatile String result;

		@Override public void msgRKICompleted(String message) { super.msgRKICompleted(message); result = "msgRKICompleted(" + message + ")"; }
		@Override public void timeout(int code) { super.timeout(code); result = "timeout(" + code + ")"; }
	}

	private static void print(String what, int rc, ResDataStruct res) {
		System.out.println(what + ": rc=0x" + String.format("%04X", rc) + " (" + ErrorCodeInfo.getErrorCodeDescription(rc)
				+ ")" + (res != null ? " reply=" + Common.base16Encode(res.resData) : ""));
	}
}
