package com.zallatia.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.usb.IDTechUsbHid;

import example.FirmwareSamples;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import standin.StandInReader;
import standin.StandInUsb;

/** Firmware updates through IDT_Device and the USB transport's own update thread, against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsb.Connection.class)
public class FirmwareUpdateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The reader's firmwareVersion is what version() should report after a successful update, and
	 * it is unchanged after a failed one.
	 */
	private final StandInReader reader = new StandInReader();
	private final FirmwareRecorder fw = new FirmwareRecorder();
	private IDT_Device d;

	/** Each test plugs in its own product id, as the SDK's device search outlives a test. */
	private void connect(int pid) {
		// The reader is plugged in before the device is created, and the update tool is attached
		// last; without a tool, an update returns INVALID_PARAMETER, as noToolAndProtectedZip
		// shows.
		StandInUsb.plugIn(RuntimeEnvironment.getApplication(), reader, pid);
		d = new IDT_Device(new RecordingListener(), null, RuntimeEnvironment.getApplication());
		d.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB, pid);
		d.registerListen();
		d.setIDT_Device(new FirmwareUpdateTool(fw));
	}

	@After
	public void tearDown() {
		// These statics outlive the device, so without these resets the next test would start with
		// whatever state the last update left.
		d.release();
		IDTechUsbHid.isFirstTimeEraseSpace = true;
		Common.setBootLoaderMode(false);
		IDT_Device.isCommandRunning = false;
	}

	private String version() {
		StringBuilder sb = new StringBuilder();
		assertEquals(0, d.device_getFirmwareVersion(sb));
		return sb.toString();
	}

	@Test
	public void packageOverUsb() throws Exception {
		connect(0x4490);
		// No update type is passed here, while packageOfWholeBlocks names FU_PACKAGE_DOWNLOAD
		// explicitly.
		assertEquals(0, d.device_updateFirmware(FirmwareSamples.pack("NEO v3.00.000", 2100), null));
		assertEquals(301, fw.awaitEnd(30));
		assertTrue(fw.progress.contains(100));
		assertEquals("NEO v3.00.000", version());
	}

	@Test
	public void scriptOverUsbInTwoPasses() throws Exception {
		connect(0x4491);
		java.util.List<String> script = new java.util.ArrayList<>(java.util.Arrays.asList(FirmwareSamples.script("NEO v3.00.001")));
		// Puts a TIMEOUT line two entries before the end of the script, so it runs ahead of the
		// last two lines.
		script.add(script.size() - 2, "TIMEOUT:4000");
		assertEquals(0, d.device_updateFirmware(script.toArray(new String[0])));
		assertEquals(301, fw.awaitEnd(30));
		// Both passes report, 310 and then 301, and the loop checks pair by pair that progress
		// never goes backward across them.
		assertEquals(java.util.Arrays.asList(310, 301), fw.results);
		for (int i = 1; i < fw.progress.size(); i++)
			assertTrue(fw.progress.toString(), fw.progress.get(i) >= fw.progress.get(i - 1));
		assertEquals("NEO v3.00.001", version());
	}

	@Test
	public void zipPicksTheEntryForTheProductId() throws Exception {
		connect(0x4492);
		File dir = tmp.getRoot();
		FirmwareSamples.write(dir, 0x4492);
		// neo2_other.zip is refused with false, while neo2.zip, written for this product id,
		// starts the update.
		assertFalse(d.device_updateFirmwareWithZipFile(new File(dir, "neo2_other.zip").getPath()));
		assertTrue(d.device_updateFirmwareWithZipFile(new File(dir, "neo2.zip").getPath()));
		assertEquals(301, fw.awaitEnd(30));
		assertEquals(FirmwareSamples.VERSION, version());
	}

	@Test
	public void corruptPackageFails() throws Exception {
		connect(0x4493);
		String before = reader.firmwareVersion;
		byte[] bad = FirmwareSamples.pack("NEO v9", 2100);
		// Flipping the last bit still lets the call return 0; the damage shows only during the
		// update, which ends with 303 and leaves the version as it was.
		bad[bad.length - 1] ^= 1;
		assertEquals(0, d.device_updateFirmware(bad, null));
		assertEquals(303, fw.awaitEnd(30));
		assertEquals(before, version());
	}

	/** A script on a USB reader whose long reports carry a count byte (VP3300, product id 0x3530): each report goes out once, and the image is written. */
	@Test
	public void scriptOverUsbOnVp3300() throws Exception {
		StandInUsb.plugIn(RuntimeEnvironment.getApplication(), reader, 0x3530);
		d = new IDT_Device(new RecordingListener(), null, RuntimeEnvironment.getApplication());
		d.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB, 0x3530);
		d.registerListen();
		d.setIDT_Device(new FirmwareUpdateTool(fw));
		assertEquals(0, d.device_updateFirmware(FirmwareSamples.script("NEO v3.00.005")));
		assertEquals(301, fw.awaitEnd(30));
		assertEquals("NEO v3.00.005", version());
	}

	/** Blocks of 1024 bytes numbered from 1: a package of exactly two blocks sends no empty third one. */
	@Test
	public void packageOfWholeBlocks() throws Exception {
		connect(0x4494);
		// The 1984 image bytes, together with what pack adds, make a package of exactly 2048
		// bytes, which is two full blocks.
		assertEquals(0, d.device_updateFirmware(FirmwareSamples.pack("NEO v3.00.002", 2048 - 64),
				ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_PACKAGE_DOWNLOAD));
		assertEquals(301, fw.awaitEnd(30));
		assertEquals("NEO v3.00.002", version());
	}

	/** The header's size must be the package's and the header must say FWPK, else 303 before any transfer. */
	@Test
	public void packageHeaderChecked() throws Exception {
		connect(0x4495);
		String before = reader.firmwareVersion;
		byte[] bad = FirmwareSamples.pack("NEO v9", 500);
		// The first case alters byte 6 with no type given; the second changes the first byte with
		// FU_PACKAGE_DOWNLOAD named; both end with 303.
		bad[6]++;
		assertEquals(0, d.device_updateFirmware(bad, null));
		assertEquals(303, fw.awaitEnd(30));
		bad = FirmwareSamples.pack("NEO v9", 500);
		bad[0] = 'X';
		assertEquals(0, d.device_updateFirmware(bad, ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_PACKAGE_DOWNLOAD));
		assertEquals(303, fw.awaitEnd(30));
		assertEquals(before, version());
	}

	/** The SDK is busy for the whole update; a script block out of order fails it and the version stays. */
	@Test
	public void scriptBlockOutOfOrderFails() throws Exception {
		connect(0x4496);
		String before = reader.firmwareVersion;
		String[] script = FirmwareSamples.script("NEO v9");
		// Swapping script entries 7 and 9 puts blocks out of order; the first pass still completes
		// with 310 before the update fails with 303.
		String block1 = script[7];
		script[7] = script[9];
		script[9] = block1;
		assertEquals(0, d.device_updateFirmware(script));
		// While the update thread runs, both a version query and a second update get
		// RETURN_CODE_BUSY.
		assertEquals(ErrorCodeInfo.RETURN_CODE_BUSY, d.device_getFirmwareVersion(new StringBuilder()));
		assertEquals(ErrorCodeInfo.RETURN_CODE_BUSY, d.device_updateFirmware(script));
		assertEquals(303, fw.awaitEnd(30));
		assertEquals(java.util.Arrays.asList(310, 303), fw.results);
		assertEquals(before, version());
	}

	/** Without a tool nothing runs; a password-protected zip entry cannot be read. */
	@Test
	public void noToolAndProtectedZip() throws Exception {
		connect(0x4497);
		d.setIDT_Device(null);
		// With the tool cleared, the update is refused as an invalid parameter, and the device
		// still answers other commands.
		assertEquals(ErrorCodeInfo.RETURN_CODE_INVALID_PARAMETER, d.device_updateFirmware(FirmwareSamples.script("NEO v9")));
		assertEquals(0, d.device_getFirmwareVersion(new StringBuilder()));
		d.setIDT_Device(new FirmwareUpdateTool(fw));
		File dir = tmp.getRoot();
		FirmwareSamples.write(dir, 0x4497);
		byte[] zip = java.nio.file.Files.readAllBytes(new File(dir, "neo2.zip").toPath());
		// Sets bit 0 of the general-purpose flag in the local header, at offset 6, and in each
		// central directory header, found by its signature, at offset 8; in the zip format that
		// bit marks an entry as encrypted.
		zip[6] |= 1;
		for (int i = 0; i + 8 < zip.length; i++)
			if (zip[i] == 'P' && zip[i + 1] == 'K' && zip[i + 2] == 1 && zip[i + 3] == 2)
				zip[i + 8] |= 1;
		File locked = new File(dir, "locked.zip");
		java.nio.file.Files.write(locked.toPath(), zip);
		assertFalse(d.device_updateFirmwareWithZipFile(locked.getPath()));
		assertTrue(fw.results.isEmpty());
	}

	/** A package over Bluetooth LE: 512-byte blocks, then the new version. */
	@Test
	public void packageOverBle() throws Exception {
		standin.StandInBle.powerOn(reader, "NEO2-1234", "00:11:22:33:44:66");
		RecordingListener listener = new RecordingListener();
		d = new IDT_Device(listener, null, RuntimeEnvironment.getApplication());
		d.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT);
		d.registerListen();
		assertEquals(0, d.device_enableBLESearch(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT, "NEO2", 5));
		// Waits up to about 10 s, in 100 ms steps, for the first listener event before starting
		// the update.
		for (int i = 0; i < 100 && listener.events.isEmpty(); i++)
			Thread.sleep(100);
		d.setIDT_Device(new FirmwareUpdateTool(fw));
		assertEquals(0, d.device_updateFirmware(FirmwareSamples.pack("NEO v3.00.003", 600), null));
		assertEquals(301, fw.awaitEnd(30));
		assertTrue(fw.progress.contains(100));
		assertEquals("NEO v3.00.003", version());
	}

	/** A script over RS232: the first pass ends at the erase (310), the second writes the image (301); RS232 takes no package. */
	@Test
	public void scriptOverRs232InTwoPasses() throws Exception {
		// currentType is static, so its value is saved here and restored in finally.
		ReaderInfo.DEVICE_TYPE saved = IDT_Device.currentType;
		standin.StandInRS232.plugIn(reader);
		try {
			d = new IDT_Device(new RecordingListener(), null, RuntimeEnvironment.getApplication());
			d.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM, 0);
			d.registerListen();
			d.setIDT_Device(new FirmwareUpdateTool(fw));
			// RS232 refuses a package with NOT_SUPPORTED, while a script is accepted.
			assertEquals(ErrorCodeInfo.RETURN_CODE_NOT_SUPPORTED, d.device_updateFirmware(FirmwareSamples.pack("NEO v9", 100), null));
			assertEquals(0, d.device_updateFirmware(FirmwareSamples.script("NEO v3.00.004")));
			assertEquals(301, fw.awaitEnd(30));
			assertEquals(java.util.Arrays.asList(310, 301), fw.results);
			assertEquals("NEO v3.00.004", version());
		} finally {
			d.release();
			standin.StandInRS232.unplug();
			IDT_Device.currentType = saved;
		}
	}
}
