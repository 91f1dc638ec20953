package com.zallatia.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralridex.tbd.lib.Shared;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class EmvConfigTest {
	static final String VISA = "A0000000031010", MC = "A0000000041010", AMEX = "A00000002501";
	/**
	 * A missing entry is reported as the reader's generic failed status, not as a separate SDK
	 * code.
	 */
	static final int NOT_FOUND = ErrorCodeInfo.READER_STATUS + StandInReader.FAILED;
	@Rule public final BypassReader standIn = new BypassReader();
	private IDT_Device d;
	private final ResDataStruct res = new ResDataStruct();

	@Before
	public void setUp() {
		d = standIn.device;
	}

	static byte[] hex(String s) {
		return Common.base16Decode(s);
	}

	private String data() {
		return Common.base16Encode(res.resData);
	}

	/** A key in the layout JsonConfigLoader builds: SHA-1, RSA, exponent 3, modulus length low byte first. */
	static String capk(String ridIndex, int modLen) {
		// For example, capk("A00000000392", 8) gives the 6-byte id, then 0101, twenty 11 bytes,
		// exponent 00000003, length bytes 0800 and eight AB bytes; with 248 the length bytes are
		// F800, and with 300 they would be 2C01.
		return ridIndex + "0101" + "11".repeat(20) + "00000003"
				+ String.format("%02X%02X", modLen & 0xFF, modLen >> 8) + "AB".repeat(modLen);
	}

	private byte[] configCheckValue() {
		// A nonzero return fails the test here, so callers only compare the returned bytes.
		assertEquals(0, d.emv_getEMVConfigurationCheckValue(res));
		return res.resData;
	}

	@Test
	public void contactAids() {
		assertEquals(0, d.emv_setApplicationData(VISA, hex("5F2A020840"), res));
		assertEquals(0, d.emv_setApplicationData(MC, hex("9F09020002"), res));
		assertEquals(0, d.emv_retrieveApplicationData(VISA, res));
		// Retrieving by a stored AID returns only that entry: tag 9F06, the AID's length 07, the
		// AID, then the tags stored for it.
		assertEquals("9F0607" + VISA + "5F2A020840", data());
		// A10000 matches no stored AID, and the reply is every entry concatenated in the order
		// they were set.
		assertEquals(0, d.emv_retrieveApplicationData("A10000", res));
		assertEquals("9F0607" + VISA + "5F2A020840" + "9F0607" + MC + "9F09020002", data());
		assertEquals(0, d.emv_retrieveAidList(res));
		assertArrayEquals(new String[] {VISA, MC}, res.stringArray);
		// "ALL" clears the list, and the lines below show that emv_removeAllApplicationData does
		// the same without a result holder.
		assertEquals(0, d.emv_removeApplicationData("ALL", res));
		assertEquals(0, d.emv_retrieveAidList(res));
		assertEquals(0, res.stringArray.length);
		d.emv_setApplicationData(VISA, hex("5F2A020840"), res);
		assertEquals(0, d.emv_removeAllApplicationData());
		assertEquals(NOT_FOUND, d.emv_retrieveApplicationData(VISA, res));
	}

	@Test
	public void contactTerminalData() {
		assertEquals(0, d.emv_setTerminalData(hex("5F3601029F1A020840"), res));
		assertEquals(0, d.emv_retrieveTerminalData(res));
		assertEquals("5F3601029F1A020840", data());
		assertEquals(0, d.emv_removeTerminalData(res));
		assertEquals(0, d.emv_retrieveTerminalData(res));
		// After removal the terminal data reads back as an empty byte string, which encodes to "".
		assertEquals("", data());
		assertEquals(0, d.emv_setTerminalMajorConfiguration(1));
		assertEquals(ErrorCodeInfo.READER_STATUS + StandInReader.INCORRECT_PARAMETER,
				d.emv_setTerminalMajorConfiguration(7));
	}

	@Test
	public void contactKeysRevocationsAndExceptions() {
		String key = capk("A00000000392", 8);
		assertEquals(0, d.emv_setCAPK(hex(key), res));
		assertEquals(0, d.emv_retrieveCAPK(hex("A00000000392"), res));
		assertEquals(key, data());
		assertEquals(0, d.emv_removeCAPK(hex("A00000000392"), res));
		d.emv_setCAPK(hex(key), res);
		assertEquals(0, d.emv_removeAllCAPK());
		assertEquals(0, d.emv_retrieveCAPKList(res));
		assertEquals(0, res.stringArray.length);

		// The input is two 9-byte entries back to back, each made of a 6-byte key id and 3 further
		// bytes; entries are removed and listed whole, as 18-hex-digit strings.
		assertEquals(0, d.emv_setCRL(hex("A00000000392000001A00000000392000002"), res));
		assertEquals(0, d.emv_removeCRL(hex("A00000000392000001"), res));
		assertEquals(0, d.emv_retrieveCRL(res));
		assertArrayEquals(new String[] {"A00000000392000002"}, res.stringArray);
		assertEquals(0, d.emv_removeAllCRL());
		assertEquals(0, d.emv_retrieveCRL(res));
		assertEquals("", data());

		// Exceptions are not read back here; instead the configuration check value must change
		// when one is added and return to its earlier value once all are removed.
		byte[] before = configCheckValue();
		assertEquals(0, d.emv_setException(hex("5413330089010434")));
		assertFalse(Arrays.equals(before, configCheckValue()));
		assertEquals(0, d.emv_removeAllExceptions());
		assertArrayEquals(before, configCheckValue());
	}

	@Test
	public void contactlessAidsTerminalDataAndKeys() {
		// Contactless AIDs are set as complete TLV strings that carry the AID in 9F06, unlike the
		// contact calls that take the AID separately, and they read back exactly as set.
		String visa = "9F0607" + VISA + "FFE40101", mc = "9F0607" + MC + "FFE40102";
		assertEquals(0, d.ctls_setApplicationData(hex(visa), res));
		assertEquals(0, d.ctls_setApplicationData(hex(mc), res));
		assertEquals(0, d.ctls_retrieveApplicationData(MC, res));
		assertEquals(mc, data());
		assertEquals(0, d.ctls_removeApplicationData(MC, res));
		assertEquals(0, d.ctls_retrieveAidList(res));
		assertArrayEquals(new String[] {VISA}, res.stringArray);
		assertEquals(0, d.ctls_removeAllApplicationData());
		assertEquals(0, d.ctls_retrieveAidList(res));
		assertEquals(0, res.stringArray.length);

		assertEquals(0, d.ctls_setTerminalData(hex("FFF70101DF891B0100"), res));
		assertEquals(0, d.ctls_retrieveTerminalData(res));
		assertEquals("FFF70101DF891B0100", data());

		String key = capk("A00000000492", 8);
		assertEquals(0, d.ctls_setCAPK(hex(key), res));
		assertEquals(0, d.ctls_retrieveCAPK(hex("A00000000492"), res));
		assertEquals(key, data());
		assertEquals(0, d.ctls_retrieveCAPKList(res));
		assertArrayEquals(new String[] {"A00000000492"}, res.stringArray);
		assertEquals(0, d.ctls_removeCAPK(hex("A00000000492"), res));
		d.ctls_setCAPK(hex(key), res);
		assertEquals(0, d.ctls_removeAllCAPK());
		assertEquals(NOT_FOUND, d.ctls_retrieveCAPK(hex("A00000000492"), res));
	}

	@Test
	public void contactlessGroups() {
		// The groups are set 5 then 2, but getAllConfigurationGroups returns them ordered 2 then
		// 5, each group's bytes exactly as built.
		byte[] g2 = Shared.buildCtlsGroup02Config(), g5 = Shared.buildCtlsGroup05Config();
		assertEquals(0, d.ctls_setConfigurationGroup(g5, res));
		assertEquals(0, d.ctls_setConfigurationGroup(g2, res));
		assertEquals(0, d.ctls_getConfigurationGroup(5, res));
		assertArrayEquals(g5, res.resData);
		assertEquals(0, d.ctls_getAllConfigurationGroups(res));
		assertEquals(Common.base16Encode(g2) + Common.base16Encode(g5), data());
		assertEquals(0, d.ctls_removeConfigurationGroup(2));
		assertEquals(NOT_FOUND, d.ctls_getConfigurationGroup(2, res));
		assertEquals(0, d.ctls_getAllConfigurationGroups(res));
		assertArrayEquals(g5, res.resData);
	}

	@Test
	public void kernelInformation() {
		StringBuilder version = new StringBuilder();
		assertEquals(0, d.emv_getEMVKernelVersion(version));
		assertTrue(version.length() > 0);
		assertEquals(0, d.emv_getEMVKernelCheckValue(res));
		byte[] kernel = res.resData;
		assertEquals(4, kernel.length);
		// The configuration check value follows the terminal data and returns to its
		// empty-configuration value once that data is removed, while the 4-byte kernel check value
		// stays the same throughout.
		byte[] empty = configCheckValue();
		d.emv_setTerminalData(hex("5F3601029F1A020840"), res);
		assertFalse(Arrays.equals(empty, configCheckValue()));
		d.emv_removeTerminalData(res);
		assertArrayEquals(empty, configCheckValue());
		assertEquals(0, d.emv_getEMVKernelCheckValue(res));
		assertArrayEquals(kernel, res.resData);
	}

	@Test
	public void gen2Command() {
		Gen2DataStruct out = new Gen2DataStruct();
		// Sends command bytes 01 05 with eight data bytes and 3000 as the last argument, and
		// expects an empty reply; D0 7F is then rejected with UNKNOWN_SUB_COMMAND.
		assertEquals(0, d.device_sendGen2Cmd(new byte[] {0x01, 0x05}, new byte[] {0x11, 0x05, 0, 0, 0, 0, 0, 0},
				out, 3000));
		assertEquals(0, out.resData.length);
		assertEquals(ErrorCodeInfo.READER_STATUS + StandInReader.UNKNOWN_SUB_COMMAND,
				d.device_sendGen2Cmd(new byte[] {(byte) 0xD0, 0x7F}, null, out, 1000));
	}

	@Test
	public void keysAreKeptByRidAndIndex() {
		// The keys have different modulus lengths (248, 176 and 8 bytes) and are set in the order
		// a94, b92, a92, yet the list comes back in ascending key-id order.
		String a92 = capk("A00000000392", 248), a94 = capk("A00000000394", 176), b92 = capk("A00000000492", 8);
		for (String key : new String[] {a94, b92, a92})
			assertEquals(0, d.emv_setCAPK(hex(key), res));
		assertEquals(0, d.emv_retrieveCAPKList(res));
		assertArrayEquals(new String[] {"A00000000392", "A00000000394", "A00000000492"}, res.stringArray);
		assertEquals(0, d.emv_removeCAPK(hex("A00000000392"), res));
		assertEquals(0, d.emv_retrieveCAPK(hex("A00000000394"), res));
		assertEquals(a94, data());
		assertEquals(0, d.emv_retrieveCAPK(hex("A00000000492"), res));
		assertEquals(b92, data());
		// One extra byte after a 248-byte modulus makes the key longer than its length field says,
		// so it is rejected as MALFORMED_DATA.
		assertEquals(ErrorCodeInfo.READER_STATUS + StandInReader.MALFORMED_DATA,
				d.emv_setCAPK(hex(a92 + "AB"), res));
	}

	@Test
	public void removingOneAidLeavesTheOthers() {
		for (String aid : new String[] {VISA, MC, AMEX})
			assertEquals(0, d.emv_setApplicationData(aid, hex("9F09020002"), res));
		assertEquals(0, d.emv_removeApplicationData(MC, res));
		assertEquals(0, d.emv_retrieveAidList(res));
		assertArrayEquals(new String[] {VISA, AMEX}, res.stringArray);
		assertEquals(0, d.emv_retrieveApplicationData(AMEX, res));
		// AMEX's AID is 6 bytes long, so its 9F06 length byte is 06, where VISA's and MC's is 07.
		assertEquals("9F0606" + AMEX + "9F09020002", data());
		assertEquals(NOT_FOUND, d.emv_retrieveApplicationData(MC, res));
	}
}
