/*
 * Checks the base protocol through an IDT_Device that the BypassReader rule connects in USB
 * bypass. It covers reading reader information and sending raw data commands, and how reader
 * status bytes and SDK errors map to return codes and descriptions. It also covers the bypass
 * inbound buffer, which hands out one whole message per read, and the framing that Common builds.
 * Each test gets a fresh reader and device from the rule.
 */
package com.zallatia.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class ReaderCoreTest {
	@Rule public final BypassReader standIn = new BypassReader();
	private StandInReader reader;
	private IDT_Device device;

	@Before
	public void names() {
		reader = standIn.reader;
		device = standIn.device;
	}

	@Test
	public void bypassModeConnectsAndReadsReaderInfo() {
		assertTrue(device.device_isConnected());
		// Connecting in bypass produces exactly one listener event.
		assertEquals("[connected]", standIn.listener.events.toString());
		StringBuilder fw = new StringBuilder(), serial = new StringBuilder(), model = new StringBuilder();
		assertEquals(0, device.device_getFirmwareVersion(fw));
		assertEquals(0, device.config_getSerialNumber(serial));
		assertEquals(0, device.config_getModelNumber(model));
		assertEquals(reader.firmwareVersion + "|" + reader.serialNumber + "|" + reader.modelNumber,
				fw + "|" + serial + "|" + model);
		assertEquals(0, device.device_pingDevice());
		assertEquals(DEVICE_TYPE.DEVICE_NEO2_USB, device.device_getDeviceType());
	}

	@Test
	public void rawCommandsReturnDataAndMapReaderStatus() {
		ResDataStruct res = new ResDataStruct();
		reader.batteryLevel = 0xC5;
		assertEquals(0, device.device_sendDataCommand("F002", false, "", res, 20));
		assertArrayEquals(new byte[] {(byte) 0xC5}, res.resData);
		// Reader status bytes come back as READER_STATUS plus the byte: 0x02 for 7711 and 0x03 for
		// F0EE.
		assertEquals(ErrorCodeInfo.READER_STATUS + 0x02, device.device_sendDataCommand("7711", false, "", res));
		assertEquals(ErrorCodeInfo.READER_STATUS + 0x03, device.device_sendDataCommand("F0EE", true, "01", res));
		assertEquals("Reader: unknown sub-command", ErrorCodeInfo.getErrorCodeDescription(0x0303));
	}

	@Test
	public void badHexIsTheSdksOwnError() {
		ResDataStruct res = new ResDataStruct();
		// Empty, non-hex and odd-length strings all return HEX_STRING_INVALID, whose code is
		// 0xF104.
		assertEquals(ErrorCodeInfo.RETURN_CODE_HEX_STRING_INVALID, device.device_sendDataCommand("", false, "", res));
		assertEquals(ErrorCodeInfo.RETURN_CODE_HEX_STRING_INVALID, device.device_sendDataCommand("F0G2", false, "", res));
		assertEquals(ErrorCodeInfo.RETURN_CODE_HEX_STRING_INVALID, device.device_sendDataCommand("F002", false, "123", res));
		assertEquals("Hex string invalid", ErrorCodeInfo.getErrorCodeDescription(0xF104));
	}

	@Test
	public void notConnectedAfterUnregister() {
		device.unregisterListen();
		// Once unregistered, the device reports not connected, which is code 1.
		assertEquals(ErrorCodeInfo.RETURN_CODE_NOT_CONNECTED, device.device_pingDevice());
		assertEquals("Device not connected", ErrorCodeInfo.getErrorCodeDescription(1));
	}

	@Test
	public void bypassInboundGivesOneWholeMessagePerRead() {
		device.unregisterListen();
		byte[] a = StandInReader.message(0x29, 0, new byte[] {1, 2});
		byte[] b = StandInReader.message(0x12, 0, new byte[0]);
		byte[] both = new byte[a.length + b.length];
		System.arraycopy(a, 0, both, 0, a.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		byte[] buf = new byte[4096];
		IDT_Device.usbBypassReceive(java.util.Arrays.copyOf(both, 12));
		// The first 12 bytes do not make a whole message, so rVD returns 0 until the rest arrives.
		assertEquals(0, IDT_Device.rVD(buf));
		IDT_Device.usbBypassReceive(java.util.Arrays.copyOfRange(both, 12, both.length));
		assertEquals(a.length, IDT_Device.rVD(buf));
		assertEquals(b.length, IDT_Device.rVD(buf));
		// Byte 10 of the second message is its command, 0x12, the first argument given to message.
		assertEquals(0x12, buf[10]);
		assertEquals(0, IDT_Device.rVD(buf));
	}

	@Test
	public void framesCarryBigEndianLengthAndCrc() {
		// With no data, a frame is a 10-byte header, the command and sub-command bytes, a 2-byte
		// length and a 2-byte CRC, 16 bytes in all.
		assertEquals("5669564F7465636832000340000096E2",
				Common.base16Encode(Common.grsiP2Command((byte) 0x03, (byte) 0x40, null)));
		byte[] msg = Common.grsiP2Command((byte) 0xF0, (byte) 0x02, new byte[300]);
		// 300 data bytes make 16 + 300 = 316 bytes, and the length at offsets 12 and 13 is 01 2C,
		// high byte first.
		assertEquals(316, msg.length);
		assertEquals(0x01, msg[12]);
		assertEquals(0x2C, msg[13]);
		// With the rule's NEO2 USB bypass in place, makeCommand adds 0x10 before the frame; after
		// switching to NEO2 BT and turning the bypass off, the first byte is the frame's own.
		assertEquals(0x10, Common.makeCommand("5669564F7465636832000340000096E2")[0]);
		device.device_setDeviceType(DEVICE_TYPE.DEVICE_NEO2_BT);
		IDT_Device.setUSBBypass(false, null);
		assertEquals(0x56, Common.makeCommand("5669564F7465636832000340000096E2")[0]);
	}
}
