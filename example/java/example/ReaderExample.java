package example;

import com.ralridex.tbd.lib.JsonConfigLoader;
import com.ralridex.tbd.lib.commands.BatteryStatusCommand;
import com.zallatia.device.Common;
import com.zallatia.device.IDTEMVData;
import com.zallatia.device.FirmwareRecorder;
import com.zallatia.device.IDTLCDData;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.IDT_NEO2;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.OnReceiverListenerPIN;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.RecordingListener;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import standin.StandInAudio;
import standin.StandInBle;
import standin.StandInBypass;
import standin.StandInCards;
import standin.StandInKeyServer;
import standin.StandInRS232;
import standin.StandInReader;
import standin.StandInSettings;
import standin.StandInTransactions;
import standin.StandInUsb;

/**
 * The README's example: an app that drives the stand-in reader through the SDK, with Robolectric
 * as the Android host. It creates the SDK as an app does, as an IDT_NEO2, and runs every job
 * through IDT_NEO2's methods. Switches (system properties): -Dlink=usb (the default),
 * -Dbypass=true for USB bypass mode,
 * -Dcmd=F002 -Ddata= for a raw command, -Dconfig=file.json to load an EMV configuration,
 * -Dapdu=hex to power on a contact card and send it an APDU, -Dpan=digits -Dpin=digits for a PIN
 * entry, -Dfelica=hex to write and read back a FeliCa block, -Drtc=yyyyMMddHHmm to set and read
 * the clock, -Dmerchant=id,url to set and read merchant record 1, -Dscreen=name to create a
 * screen and list the screens, -Dsale=amount -Dcard=contact|tap|swipe (-DforceOnline=true,
 * -Dauto=true, -DauthCode=05) for a sale on a card the stand-in presents, -Dfirmware=FILE to
 * update the firmware with a package, a script or a zip (samples written under example/firmware),
 * -Dlink=ble (with -Dname=prefix) to search for the reader over Bluetooth LE and connect, and
 * disconnect at the end. -Dlink=rs232 connects over RS232 instead (-Dport=absent: the port
 * appears only after registerListen), -Dswipe=PAN (or none) waits for a card swipe, and the run
 * ends with unregisterListen. -Dworldpay=job runs a WorldPay job (see WorldPayExample).
 * -Dlink=audio drives an audio-jack reader (see audioConnect),
 * -Drki=true for remote key injection (with the stand-in key server, one that refuses and none).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsb.Connection.class)
public class ReaderExample {
	static final int PID = 0x4450;

	@Test
	public void run() throws Exception {
		StandInReader reader = new StandInReader();
		boolean bypass = Boolean.getBoolean("bypass");
		boolean ble = "ble".equals(System.getProperty("link"));
		boolean rs232Link = "rs232".equals(System.getProperty("link"));
		boolean audio = "audio".equals(System.getProperty("link"));
		StandInAudio audioReader = null;
		com.zallatia.device.StructConfigParameters[] autoProfile = {null};
		StandInRS232 rs232 = null;
		int[] error = {0};
		RecordingListener listener = new RecordingListener() {
			@Override
			public void timeout(int errorCode) {
				error[0] = errorCode;
				super.timeout(errorCode);
			}

			@Override
			public void LoadXMLConfigFailureInfo(int index, String strMessage) {
				System.out.println("LoadXMLConfigFailureInfo: " + index + " " + strMessage);
			}

			@Override
			public void autoConfigProgress(int progressValue) {
				events.add("progress " + progressValue);
			}

			@Override
			public void autoConfigCompleted(com.zallatia.device.StructConfigParameters profile) {
				autoProfile[0] = profile;
				super.autoConfigCompleted(profile);
			}
		};
		// ---- the SDK as an app creates it: IDT_NEO2, USB bypass set before the constructor ----
		System.out.println("getSDKInstance() before any constructor: " + IDT_NEO2.getSDKInstance());
		IDT_Device.setUSBBypass(bypass, bypass ? new StandInBypass(reader) : null);
		OnReceiverListenerPIN pinListener = new OnReceiverListenerPIN() { };
		// the form with an LCD listener when screen events are wanted
		IDT_NEO2 device = System.getProperty("screen") == null ? new IDT_NEO2(listener, pinListener, RuntimeEnvironment.getApplication())
				: new IDT_NEO2(listener, pinListener, null, lcd -> System.out.println("screen event: " + lcd.screenName + "/" + lcd.objectName),
						RuntimeEnvironment.getApplication());
		sdk = device;
		System.out.println("IDT_NEO2 created, type " + device.device_getDeviceType());
		StandInBle bleLink = null;
		if (IDT_Device.getUSBBypass())
			System.out.println("USB bypass: the reader type is " + IDT_Device._bypassDevice);
		else if (ble) {
			// ---- Bluetooth LE (the constructor's type): the reader advertises, the SDK searches for its name and connects ----
			bleLink = StandInBle.powerOn(reader, "NEO2-STANDIN", "00:11:22:33:44:55");
		} else if (audio) {
			audioReader = new StandInAudio(RuntimeEnvironment.getApplication(), reader);
			audioConnect(device, audioReader, listener, autoProfile);
		} else if (rs232Link) {
			// ---- RS232: the reader is on the serial port, unless it appears only later ----
			device.device_setDeviceType(DEVICE_TYPE.DEVICE_VP3300_COM, 0);
			if (!"absent".equals(System.getProperty("port")))
				rs232 = StandInRS232.plugIn(reader);
		} else {
			device.device_setDeviceType(DEVICE_TYPE.DEVICE_NEO2_USB, PID);
			StandInUsb.plugIn(RuntimeEnvironment.getApplication(), reader, PID);
		}
		device.registerListen();
		if (ble) {
			String name = System.getProperty("name", "NEO2");
			System.out.println("BLE search for " + name + ": rc=" + rc(device.device_enableBLESearch(DEVICE_TYPE.DEVICE_NEO2_BT, name, 5)));
			for (int i = 0; i < 200 && !listener.events.contains("connected") && error[0] == 0; i++)
				Thread.sleep(100);
			System.out.println("events: " + listener.events + (error[0] != 0 ? " error: 0x" + Integer.toHexString(error[0])
					+ " (" + device.device_getResponseCodeString(error[0]) + ")" : ""));
			System.out.println("address: " + device.getBTLEDeviceAddress());
		}
		if (rs232Link && rs232 == null) {
			System.out.println("connected (no serial port yet): " + device.device_isConnected() + ", events: " + listener.events);
			rs232 = StandInRS232.plugIn(reader);
			await(listener, "connected");
		}
		System.out.println("connected (" + (bypass ? "USB bypass" : ble ? "BLE" : rs232Link ? "RS232" : audio ? "audio jack" : "USB") + "): "
				+ device.device_isConnected());

		StringBuilder fw = new StringBuilder(), serial = new StringBuilder(), model = new StringBuilder();
		System.out.println("firmware: rc=" + rc(device.device_getFirmwareVersion(fw)) + " " + fw);
		System.out.println("serial:   rc=" + rc(device.config_getSerialNumber(serial)) + " " + serial);
		System.out.println("model:    rc=" + rc(device.config_getModelNumber(model)) + " " + model);
		BatteryStatusCommand battery = BatteryStatusCommand.get(IDT_NEO2.getIDT_Device());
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
			System.out.println("config loaded: " + JsonConfigLoader.loadConfig(IDT_NEO2.getIDT_Device(), json, System.out::println, null));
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
		String sale = System.getProperty("sale");
		if (sale != null && System.getProperty("worldpay") == null)
			sale(device, reader, Double.parseDouble(sale));
		String firmware = System.getProperty("firmware");
		if (firmware != null && audio)
			audioFirmware(device, firmware);
		else if (firmware != null)
			updateFirmware(device, firmware);
		String swipe = System.getProperty("swipe");
		if (swipe != null) {
			print("msr_startMSRSwipe", device.msr_startMSRSwipe(3), null);
			if (!swipe.equals("none") && audio)
				audioReader.swipe(swipe);
			else if (!swipe.equals("none"))
				StandInTransactions.of(reader).swipe(new StandInTransactions.Card(swipe, "2512", "TEST/CARD", "A0000000031010"));
			String got = await(listener, "swipe", "timeout");
			System.out.println("  " + got + (listener.cards.isEmpty() ? ""
					: " track1=" + listener.cards.get(0).track1 + " track2=" + listener.cards.get(0).track2));
		}
		if (ble && screen != null) {
			// the user touches a button on the reader while the SDK waits for a reply
			IDTLCDData button = new IDTLCDData(), last = new IDTLCDData();
			print("add button ok", device.lcd_addButton(screen, "ok", (byte) 0, (byte) 0, 0, 0, "OK", button), null);
			String s = screen;
			bleLink.beforeNextAnswer(() -> StandInSettings.press(reader, s, "ok", false));
			print("last button event", device.lcd_getButtonEvent(last), null);
			System.out.println("  " + last.screenName + "/" + last.objectName);
		}
		String worldpay = System.getProperty("worldpay");
		if (worldpay != null)
			WorldPayExample.run(device, reader, worldpay);
		if (Boolean.getBoolean("rki"))
			keyInjection(device, reader);
		if (ble) {
			IDT_NEO2.getIDT_Device().m_recListener = listener;
			System.out.println("BLE disconnect: " + device.device_disconnectBLE() + ", connected: " + device.device_isConnected()
					+ ", events: " + listener.events);
			print("firmware after disconnect", device.device_getFirmwareVersion(new StringBuilder()), null);
		}
		if (audio) {
			audioReader.unplug();
			awaitFor(listener, 5, "disconnected");
			System.out.println("unplugged: " + listener.events + ", connected: " + device.device_isConnected());
			audioReader.close();
		}
		if (rs232Link) {
			device.unregisterListen();
			System.out.println("after unregisterListen: connected=" + device.device_isConnected() + ", events: " + listener.events);
			print("firmware after unregisterListen", device.device_getFirmwareVersion(new StringBuilder()), null);
			StandInRS232.unplug();
		}
		// ---- a second constructor replaces the device for every IDT_NEO2 object ----
		IDT_Device first = IDT_NEO2.getSDKInstance();
		IDT_NEO2 second = new IDT_NEO2(listener, pinListener, RuntimeEnvironment.getApplication());
		System.out.println("second IDT_NEO2: getSDKInstance() replaced: " + (IDT_NEO2.getSDKInstance() != first)
				+ ", the first object now drives the new device, connected: " + device.device_isConnected());
		second.release();
		first.release();
	}

	// ---- transactions ----

	/**
	 * -Dsale=AMOUNT -Dcard=contact|tap|swipe|none [-DforceOnline=true] [-Dauto=true] [-DauthCode=05]: a
	 * sale on a card the stand-in presents (none: cancelled while waiting for a card), printing each
	 * listener event, then the result's tags. Without -Dauto the app runs
	 * authenticate and complete itself (as WorldPay does), answering as the host with authCode
	 * (00 approves).
	 */
	private static void sale(IDT_NEO2 device, StandInReader reader, double amount) throws InterruptedException {
		StandInTransactions tx = StandInTransactions.of(reader);
		StandInTransactions.Card card = new StandInTransactions.Card("4761739001010010", "2512", "TEST/CARD", "A0000000031010");
		boolean auto = Boolean.getBoolean("auto");
		IDT_NEO2.emv_setAutoAuthenticateTransaction(auto);
		IDT_NEO2.emv_setAutoCompleteTransaction(auto);
		BlockingQueue<String> done = new LinkedBlockingQueue<>();
		IDT_NEO2.getIDT_Device().m_recListener = new RecordingListener() {
			@Override public void lcdDisplay(int mode, String[] lines, int timeout) {
				System.out.println("lcdDisplay: mode=" + mode + " " + Arrays.toString(lines));
			}
			@Override public void ctlsEvent(byte event, byte scheme, byte data) {
				System.out.println("ctlsEvent: event=" + event + " scheme=" + scheme + " data=" + data);
			}
			@Override public void emvTransactionData(IDTEMVData e) {
				String name = "";
				for (OnReceiverListener.EMV_RESULT_CODE_Types t : OnReceiverListener.EMV_RESULT_CODE_Types.values())
					name = t.val == e.result ? t.name() : name;
				StringBuilder tags = new StringBuilder();
				for (String t : new String[] {"5A", "57", "9F26", "9F27", "8A", "9F02", "FFEE1F"})
					if (e.unencryptedTags != null && e.unencryptedTags.containsKey(t))
						tags.append(" ").append(t).append("=").append(Common.base16Encode(e.unencryptedTags.get(t)));
				System.out.println("emvTransactionData: result=0x" + String.format("%02X", e.result) + " " + name + " cardType="
						+ e.cardType + tags + (e.msr_cardData != null ? " track2=" + e.msr_cardData.track2 : ""));
				if (e.result == 0x10)
					print("authenticate", device.emv_authenticateTransaction(null), null);
				else if (e.result == 0x04)
					print("complete (host: " + System.getProperty("authCode", "00") + ")", device.emv_completeTransaction(false,
							System.getProperty("authCode", "00").getBytes(StandardCharsets.US_ASCII), null, null, null), null);
				else
					done.add(name);
			}
			@Override public void swipeMSRData(IDTMSRData c) {
				System.out.println("swipeMSRData: result=" + c.result + " track1=" + c.track1 + " track2=" + c.track2);
				done.add("swipe");
			}
			@Override public void timeout(int code) {
				System.out.println("timeout: 0x" + String.format("%04X", code));
				done.add("timeout");
			}
		};
		switch (System.getProperty("card", "contact")) {
		case "tap":
			// the contactless AID example/config.json loads
			tx.tap(new StandInTransactions.Card("5413330089010434", "2612", "TEST/CARD", "A0000000041010"));
			print("device_startTransaction " + amount + " (DFEF37 07)",
					device.device_startTransaction(amount, 0, 0, 30, Common.base16Decode("DFEF370107")), null);
			break;
		case "swipe":
			print("msr_startMSRSwipe", device.msr_startMSRSwipe(30), null);
			tx.swipe(card);
			break;
		case "none":
			print("emv_startTransaction " + amount + " (no card)", device.emv_startTransaction(amount, 0, 0, 30, null, false), null);
			Thread.sleep(1000);
			System.out.println("battery while waiting for a card: " + BatteryStatusCommand.get(IDT_NEO2.getIDT_Device()).getResponseCode());
			print("device_cancelTransaction", device.device_cancelTransaction(), null);
			System.out.println("battery after the cancel: " + BatteryStatusCommand.get(IDT_NEO2.getIDT_Device()).getResponseCode());
			done.add("cancelled");
			break;
		default:
			tx.insert(card);
			print("emv_startTransaction " + amount, device.emv_startTransaction(amount, 0, 0, 30, null,
					Boolean.getBoolean("forceOnline")), null);
		}
		System.out.println("done: " + done.poll(40, TimeUnit.SECONDS));
		if ("tap".equals(System.getProperty("card")))
			print("ctls_displayOnlineAuthResult", IDT_NEO2.getIDT_Device().ctls_displayOnlineAuthResult(
					"00".equals(System.getProperty("authCode", "00")), null), null);
		System.out.println("reader shows: " + tx.display);
		Map<String, Map<String, byte[]>> result = new HashMap<>();
		print("emv_retrieveTransactionResult 5A 9F26 9F27", device.emv_retrieveTransactionResult(
				Common.base16Decode("5A9F269F27"), result), null);
		for (String form : new String[] {"tags", "masked", "encrypted"}) {
			StringBuilder sb = new StringBuilder();
			result.getOrDefault(form, new HashMap<>()).forEach((t, v) -> sb.append(" ").append(t).append("=").append(Common.base16Encode(v)));
			System.out.println("  " + form + ":" + sb);
		}
		IDTMSRData last = new IDTMSRData();
		print("device_getTransactionResults", device.device_getTransactionResults(last), null);
		System.out.println("  track2=" + last.track2 + " tags=" + (last.unencryptedTags == null ? 0 : last.unencryptedTags.size()));
		System.out.println("reader busy: " + IDT_Device.isCommandRunning);
	}

	// ---- audio jack ----

	/** Runs the main looper until the listener has one of the events, for at most sec seconds. */
	static void awaitFor(RecordingListener l, int sec, String... events) throws InterruptedException {
		for (int i = 0; i < sec * 50 && java.util.Collections.disjoint(l.events, Arrays.asList(events)); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * -Dlink=audio: the reader type -DaudioType= (default DEVICE_VP3300_AJ) on the headset jack. The
	 * stand-in answers at -DreaderRates=out,in,baud (default 48000,48000,9600). The SDK loads this
	 * phone's profile from -Dprofiles= (default example/audio_profiles.xml), then the reader is
	 * plugged in. With -Dautoconfig=FILE the SDK then finds a profile in FILE by auto-config and
	 * connects with it (-DautoconfigStop=true: stops the run at once). -DwithoutValidation=true
	 * (device_ConnectWithoutValidation) connects with the default profile when none is loaded. The
	 * run ends with the unplug.
	 */
	private static void audioConnect(IDT_NEO2 device, StandInAudio reader, RecordingListener listener,
			com.zallatia.device.StructConfigParameters[] autoProfile) throws Exception {
		String[] rates = System.getProperty("readerRates", "48000,48000,9600").split(",");
		reader.outHz = Integer.parseInt(rates[0]);
		reader.inHz = Integer.parseInt(rates[1]);
		reader.baud = Integer.parseInt(rates[2]);
		// IDT_NEO2's one-argument form takes only DEVICE_NEO2_BT; the two-argument form takes any type
		device.device_setDeviceType(DEVICE_TYPE.valueOf(System.getProperty("audioType", "DEVICE_VP3300_AJ")), 0);
		String profiles = System.getProperty("profiles", "example/audio_profiles.xml");
		device.config_setXMLFileNameWithPath(profiles);
		System.out.println("phone " + device.phone_getInfoManufacture() + " / " + device.phone_getInfoModel() + ", profiles "
				+ profiles + ": loaded " + device.config_loadingConfigurationXMLFile(false) + ", version " + device.config_getXMLVersionInfo());
		if (Boolean.getBoolean("withoutValidation"))
			device.device_ConnectWithoutValidation(true);
		device.registerListen();
		reader.plugIn();
		awaitFor(listener, 15, "connected", "timeout");
		System.out.println("plugged in (" + device.device_getDeviceType() + ", reader at " + String.join("/", rates) + "): " + listener.events);
		String file = System.getProperty("autoconfig");
		if (file == null)
			return;
		listener.events.clear();
		print("auto-config " + file, device.autoConfig_start(file), null);
		if (Boolean.getBoolean("autoconfigStop")) {
			device.autoConfig_stop();
			awaitFor(listener, 2, "autoConfig", "timeout");
			System.out.println("auto-config stopped at once, events: " + listener.events);
			return;
		}
		awaitFor(listener, 60, "autoConfig", "timeout");
		System.out.println("auto-config events: " + listener.events + ", profile: " + autoProfile[0]);
		if (autoProfile[0] != null) {
			System.out.println("connect with profile: " + device.device_connectWithProfile(autoProfile[0]));
			awaitFor(listener, 15, "connected");
		}
	}

	/**
	 * -Dfirmware=FILE over the audio jack: the image goes to the reader (UniPay: in blocks; UniMag:
	 * after the reader's challenge); the results come on the main looper.
	 */
	private static void audioFirmware(IDT_NEO2 device, String file) throws Exception {
		FirmwareSamples.write(new java.io.File("example/firmware"), PID);
		FirmwareRecorder fw = new FirmwareRecorder();
		device.setIDT_Device(new FirmwareUpdateTool(fw));
		print("firmware image " + file + " (" + device.device_getDeviceType() + ")",
				device.device_updateFirmware(Files.readAllBytes(Paths.get(file)), null), null);
		for (int i = 0; i < 3000 && fw.results.isEmpty(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		System.out.println("firmware results: " + fw.results + ", progress: " + fw.progress);
	}

	// ---- firmware update ----

	/**
	 * Writes the samples under example/firmware, then updates the reader with FILE: a zip (the
	 * entry for the reader's product id), a script (.txt) or an image (its type from its header),
	 * and prints the results, the progress and the firmware version after.
	 */
	private static void updateFirmware(IDT_NEO2 device, String file) throws Exception {
		FirmwareSamples.write(new java.io.File("example/firmware"), PID);
		FirmwareRecorder fw = new FirmwareRecorder();
		device.setIDT_Device(new FirmwareUpdateTool(fw));
		if (file.endsWith(".zip")) {
			boolean started = device.device_updateFirmwareWithZipFile(file);
			System.out.println("firmware zip " + file + ": " + started);
			if (!started)
				return;
		} else {
			boolean script = file.endsWith(".txt");
			int rc = script ? device.device_updateFirmware(Files.readAllLines(Paths.get(file)).toArray(new String[0]))
					: device.device_updateFirmware(Files.readAllBytes(Paths.get(file)), null);
			print("firmware " + (script ? "script " : "image ") + file, rc, null);
			if (rc != 0)
				return;
		}
		int end = fw.awaitEnd(120);
		System.out.println("firmware results: " + fw.results + (end < 0 ? " (no result in 120 s)" : "")
				+ ", progress reports: " + fw.progress.size() + ", last " + (fw.progress.isEmpty() ? "-" : fw.progress.get(fw.progress.size() - 1) + "%"));
		StringBuilder fwAfter = new StringBuilder();
		System.out.println("firmware after: rc=" + rc(device.device_getFirmwareVersion(fwAfter)) + " " + fwAfter);
	}

	/** Waits up to 10 s for the first of the events, running what the main looper has meanwhile. */
	private static String await(RecordingListener listener, String... events) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			for (String e : events)
				if (listener.events.contains(e))
					return e;
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		return "nothing";
	}

	/**
	 * Remote key injection three times: with the stand-in key server, with one that does not know
	 * the reader's serial number, and with none listening. The task's server URLs point at the
	 * stand-in on this machine; the KSN is read before and after each.
	 */
	private static void keyInjection(IDT_NEO2 device, StandInReader reader) throws Exception {
		OnReceiverListener app = IDT_NEO2.getIDT_Device().m_recListener;
		RkiListener listener = new RkiListener();
		IDT_NEO2.getIDT_Device().m_recListener = listener;
		String[][] servers = {{reader.serialNumber, "key server"}, {"000X000000", "key server that refuses"}, {null, "no key server"}};
		for (String[] s : servers) {
			StandInKeyServer server = new StandInKeyServer(s[0] == null ? "" : s[0]);
			RemoteKeyInjectionTask.LSRKI_URL = server.url();
			RemoteKeyInjectionTask.RKI_URL = server.url();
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
			System.out.println("RKI with " + s[1] + ": rc=" + rc(rc) + " " + listener.result + " KSN " + before + " -> " + ksn.stringArray[0]);
			server.close();
		}
		IDT_NEO2.getIDT_Device().m_recListener = app;
	}

	/** An app's listener that keeps the key injection's result. */
	static final class RkiListener extends RecordingListener {
		volatile String result;

		@Override public void msgRKICompleted(String message) { super.msgRKICompleted(message); result = "msgRKICompleted(" + message + ")"; }
		@Override public void timeout(int code) { super.timeout(code); result = "timeout(" + code + ")"; }
	}

	/** The app's SDK object: its device_getResponseCodeString gives the text of each return code printed. */
	private static IDT_NEO2 sdk;

	private static String rc(int rc) {
		return rc + " (" + sdk.device_getResponseCodeString(rc) + ")";
	}

	private static void print(String what, int rc, ResDataStruct res) {
		System.out.println(what + ": rc=0x" + String.format("%04X", rc) + " (" + sdk.device_getResponseCodeString(rc)
				+ ")" + (res != null ? " reply=" + Common.base16Encode(res.resData) : ""));
	}
}
