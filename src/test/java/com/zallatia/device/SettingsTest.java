/*
 * Exercises IDT_Device's settings, LCD screen, clock, key, merchant record, app and file commands
 * through a BypassReader rule that supplies a ready device and its reader. LCD button events go to
 * lcdEvents through the rule's callback as well as through lcd_getButtonEvent. Several tests check
 * that state persists: values set are read back, stored screens survive a destroy, and defaults
 * undo mode changes. Others check the stated limits on lengths and sizes, which return
 * RETURN_CODE_INVALID_PARAMETER. tearDown turns logging off again because the logging test turns
 * it on.
 */
package com.zallatia.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static final int BAD = ErrorCodeInfo.RETURN_CODE_INVALID_PARAMETER;
	private final List<IDTLCDData> lcdEvents = new CopyOnWriteArrayList<>();
	/**
	 * Every test gets the device and reader from this rule, and the rule passes each LCD event to
	 * lcdEvents.
	 */
	@Rule public final BypassReader standIn = new BypassReader(lcdEvents::add);
	private IDT_Device d;

	@Before
	public void setUp() {
		d = standIn.device;
	}

	@After
	public void tearDown() {
		// Logging settings are turned off after every test so that only the logging test writes
		// log files.
		d.log_setSaveLogEnable(false);
		d.log_setVerboseLoggingEnable(false);
	}

	/**
	 * With objects set, each entry is "screen/object"; otherwise it is only the screen name.
	 */
	private static List<String> names(List<IDTLCDData> items, boolean objects) {
		List<String> out = new ArrayList<>();
		for (IDTLCDData i : items)
			out.add(objects ? i.screenName + "/" + i.objectName : i.screenName);
		return out;
	}

	@Test
	public void lcdScreensAndObjects() {
		IDTLCDData main = new IDTLCDData(), copy = new IDTLCDData(), ok = new IDTLCDData(), item = new IDTLCDData();
		byte[] white = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
		assertEquals(0, d.lcd_createScreen("main", main));
		assertEquals("main", main.screenName);
		assertEquals(0, d.lcd_addButton("main", "ok", (byte) 1, (byte) 0, 10, 20, "OK", ok));
		assertEquals(main.screenID, ok.screenID);
		assertEquals("ok", ok.objectName);
		assertEquals(0, d.lcd_addText("main", "msg", (byte) 0, 0, 0, 100, 20, (byte) 1, white, "Hello", item));
		assertEquals(0, d.lcd_addImage("main", "logo", (byte) 0, 0, 40, "logo.bmp", item));
		assertEquals(0, d.lcd_addVideo("main", "clip", (byte) 0, 0, 60, "clip.mp4", item));
		assertEquals(0, d.lcd_addExtVideo("main", "clips", (byte) 0, 0, 80, (byte) 1, (byte) 2, "0102", item));
		assertEquals(0, d.lcd_addLED("main", "led", (byte) 0, 90, 0, item, white));
		assertEquals(0, d.lcd_addEthernet("main", "eth", (byte) 0, 100, 0, item));
		assertEquals(0, d.lcd_updateLabel("main", "ok", "Yes"));
		assertEquals(0, d.lcd_updateColor("main", "msg", white));
		assertEquals(0, d.lcd_updatePosition("main", "ok", (byte) 2, 5, 5));
		// "msg" is removed, so the list that follows lacks it and keeps the other six objects in
		// the order they were added.
		assertEquals(0, d.lcd_removeItem("main", "msg"));
		// found is reused across queries; each assertion expects it to hold only that call's
		// results.
		List<IDTLCDData> found = new ArrayList<>();
		assertEquals(0, d.lcd_getAllObjects("main", found));
		assertEquals(Arrays.asList("main/ok", "main/logo", "main/clip", "main/clips", "main/led", "main/eth"), names(found, true));

		assertEquals(0, d.lcd_cloneScreen("main", "copy", copy));
		// A clone gets its own screen ID but copies the objects, so the name query further down
		// finds "ok" on both screens.
		assertNotEquals(main.screenID, copy.screenID);
		assertEquals(0, d.lcd_showScreen("copy"));
		assertEquals(0, d.lcd_getActiveScreen(item));
		assertEquals(copy.screenID, item.screenID);
		assertEquals(0, d.lcd_queryObjectbyName("ok", found));
		assertEquals(Arrays.asList("main/ok", "copy/ok"), names(found, true));
		assertEquals(0, d.lcd_queryObjectbyID(ok.objectID, found));
		// The object ID belongs to the original button only, so the copy's "ok" is not matched.
		assertEquals(Arrays.asList("main/ok"), names(found, true));
		assertEquals(0, d.lcd_queryScreenbyID(copy.screenID, item));
		assertEquals("copy", item.screenName);
		assertEquals(0, d.lcd_queryScreenbyName("main", item));
		assertEquals(main.screenID, item.screenID);

		// Stores the two screens so that loading brings back "copy" after it is destroyed; once
		// the stored info is cleared, a load fails.
		assertEquals(0, d.lcd_storeScreenInfo());
		assertEquals(0, d.lcd_destroyScreen("copy"));
		assertEquals(0, d.lcd_getAllScreens(found));
		assertEquals(Arrays.asList("main"), names(found, false));
		assertEquals(0, d.lcd_loadScreenInfo());
		assertEquals(0, d.lcd_getAllScreens(found));
		assertEquals(Arrays.asList("main", "copy"), names(found, false));
		assertEquals(0, d.lcd_clearScreenInfo());
		assertNotEquals(0, d.lcd_loadScreenInfo());

		assertEquals(0, d.lcd_setBacklight(true, (byte) 0));
		assertEquals(0, d.lcd_linkUIWithTransactionMessageId((byte) 1, "main"));
		assertEquals(0, d.lcd_clearDisplay());
		// After clearDisplay there is no active screen to report.
		assertNotEquals(0, d.lcd_getActiveScreen(item));
		assertNotEquals(0, d.lcd_showScreen("nowhere"));
	}

	@Test
	public void lcdEventsReachTheListener() {
		IDTLCDData screen = new IDTLCDData(), button = new IDTLCDData(), event = new IDTLCDData();
		d.lcd_createScreen("pay", screen);
		d.lcd_addButton("pay", "cancel", (byte) 0, (byte) 0, 0, 0, "Cancel", button);
		// The last argument marks a long press, checked below as longPressed == 1.
		StandInSettings.press(standIn.reader, "pay", "cancel", true);
		assertEquals(0, d.lcd_getButtonEvent(event));
		assertEquals(1, lcdEvents.size());
		// The same event must arrive both through the listener callback, exactly once, and through
		// lcd_getButtonEvent.
		for (IDTLCDData e : Arrays.asList(lcdEvents.get(0), event)) {
			assertEquals(button.screenID, e.screenID);
			assertEquals(button.objectID, e.objectID);
			assertEquals("pay/cancel", e.screenName + "/" + e.objectName);
			assertEquals(1, e.longPressed);
		}
	}

	@Test
	public void clockAndKeys() {
		byte[] set = {0x20, 0x25, 0x06, 0x30, 0x23, 0x59}, got = new byte[6];
		// The six bytes set must come back unchanged from the clock.
		assertEquals(0, d.device_setRTCDateTime(set));
		assertEquals(0, d.device_getRTCDateTime(got));
		assertArrayEquals(set, got);
		ResDataStruct ksn = new ResDataStruct();
		assertEquals(0, d.device_getKSN((byte) 2, new byte[] {0x01}, ksn));
		// The KSN is checked against StandInSettings.KSN, and the second string must be "02".
		assertEquals(Common.base16Encode(StandInSettings.KSN), ksn.stringArray[0]);
		assertEquals("02", ksn.stringArray[1]);
	}

	@Test
	public void merchantRecords() {
		// 32 characters, the longest ID accepted; limitsTheJavadocStates uses 33 to get a
		// rejection.
		String id = "M-0123456789ABCDEF0123456789ABCD"; // 32 characters
		assertEquals(0, d.device_setMerchantRecord(3, true, id, "https://pay.example/vas"));
		ResDataStruct rec = new ResDataStruct();
		assertEquals(0, d.device_getMerchantRecord(3, rec));
		assertArrayEquals(new String[] {id, "https://pay.example/vas"}, rec.stringArray);
		assertEquals(1, rec.resData[1]);
		// Record 4 was never set, so reading it fails.
		assertNotEquals(0, d.device_getMerchantRecord(4, rec));
	}

	@Test
	public void modesAndInterface() {
		ResDataStruct check = new ResDataStruct(), audio = new ResDataStruct();
		assertEquals(0, d.device_reviewAllSetting(check));
		// initial keeps the first settings snapshot so msr_defaultAllSetting can be shown to
		// restore it exactly.
		byte[] initial = check.resData, source = new byte[1];
		assertEquals(0, d.device_setPollMode((byte) 1));
		assertEquals(0, d.device_setBurstMode((byte) 1));
		assertEquals(0, d.device_controlUserInterface(new byte[] {0x01, 0x02}));
		assertEquals(0, d.device_setSource(new byte[] {1}));
		assertEquals(0, d.device_getSource(source));
		assertEquals(1, source[0]);
		// The 14-character name is accepted; a 15-character one is rejected in
		// limitsTheJavadocStates.
		assertEquals(0, d.device_setBluetoothParameters("NEO2-COUNTER-1", new byte[] {1, 2}, new byte[] {3, 4}));
		assertEquals(0, d.device_ReviewAudioJackSetting(audio));
		assertArrayEquals(new byte[] {1, 1, 1}, audio.resData);
		assertEquals(0, d.device_reviewAllSetting(check));
		// The poll, burst, interface and source changes must show up in the settings snapshot.
		assertNotEquals(Common.base16Encode(initial), Common.base16Encode(check.resData));
		assertEquals(0, d.msr_defaultAllSetting());
		assertEquals(0, d.device_reviewAllSetting(check));
		assertArrayEquals(initial, check.resData);
		StringBuilder tree = new StringBuilder();
		assertEquals(0, d.device_getDeviceTreeVersion(tree));
		assertTrue(tree.length() > 0);
	}

	@Test
	public void certificatesAndApps() throws Exception {
		File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tip.zip");
		byte[] bytes = new byte[1300];
		Arrays.fill(bytes, (byte) 0x5A);
		// A 1300-byte file of 0x5A is written to the cache dir as the app package to download.
		Files.write(zip.toPath(), bytes);
		assertEquals(0, d.device_loadCertCA((byte) 0x01, new byte[] {0x30, 0x01}));
		assertEquals(0, d.device_rrcDownloadApp(zip.getPath(), "tip"));
		assertEquals(0, d.device_rrcInstallApp("tip"));
		assertEquals(0, d.device_rrcRunApp("tip"));
		assertEquals(0, d.device_rrcUninstallApp("tip"));
	}

	@Test
	public void appsNotInstalledDoNotRun() throws Exception {
		File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tip.zip");
		Files.write(zip.toPath(), new byte[] {1, 2, 3});
		// Install fails before any download of "tip".
		assertNotEquals(0, d.device_rrcInstallApp("tip"));
		assertEquals(0, d.device_rrcDownloadApp(zip.getPath(), "tip"));
		// Downloaded but not installed: run fails.
		assertNotEquals(0, d.device_rrcRunApp("tip"));
		d.device_rrcInstallApp("tip");
		d.device_rrcUninstallApp("tip");
		// After install and then uninstall, run fails again.
		assertNotEquals(0, d.device_rrcRunApp("tip"));
	}

	@Test
	public void filesOnTheReader() {
		ResDataStruct res = new ResDataStruct();
		// Reading 2000 bytes at offset 300: the first byte returned equals (byte) 300, so the
		// file's content depends on position.
		assertEquals(0, d.device_readFileFromSD(StandInSettings.FILE_DIR, StandInSettings.FILE_NAME, 300, 2000, res));
		assertEquals(2000, res.resData.length);
		assertEquals((byte) 300, res.resData[0]);
		assertEquals(0, d.device_readFileFromSD(StandInSettings.FILE_DIR, StandInSettings.FILE_NAME, 2400, 2000, res));
		// At offset 2400 only 100 bytes remain, so the file ends at 2500 and the read is cut short
		// instead of failing.
		assertEquals(100, res.resData.length);
		assertNotEquals(0, d.device_readFileFromSD("/", "1234.BMP", 0, 10, res));
	}

	@Test
	public void limitsTheJavadocStates() {
		// 33 characters, one over the 32-character limit, used for both the ID and the URL.
		String text33 = "123456789012345678901234567890123";
		assertEquals(BAD, d.device_setMerchantRecord(1, true, text33, "u"));
		assertEquals(BAD, d.device_setMerchantRecord(1, true, "id", text33));
		// 2001 is one byte over the 2000 that filesOnTheReader reads successfully.
		assertEquals(BAD, d.device_readFileFromSD(StandInSettings.FILE_DIR, StandInSettings.FILE_NAME, 0, 2001, new ResDataStruct()));
		assertEquals(BAD, d.device_setBluetoothParameters("NEO2-COUNTER-12", new byte[0], new byte[0]));
	}

	@Test
	public void loggingSavesAndDeletesTheLog() {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Log");
		d.log_setVerboseLoggingEnable(true);
		d.log_setSaveLogEnable(true);
		assertEquals(0, d.device_pingDevice()); // the exchange is logged
		// The ping's exchange must leave at least one file under filesDir/Log.
		assertTrue(dir.list().length > 0);
		assertEquals(ErrorCodeInfo.RETURN_CODE_DO_SUCCESS, d.log_deleteLogs());
		assertEquals(0, dir.list().length);
		// A device built with a null context cannot find the log folder and returns
		// RETURN_CODE_EXCEPTION_ERROR.
		assertEquals(ErrorCodeInfo.RETURN_CODE_EXCEPTION_ERROR, new IDT_Device(null, null, null).log_deleteLogs());
	}
}
