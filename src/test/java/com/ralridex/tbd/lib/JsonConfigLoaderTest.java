/*
 * Checks JsonConfigLoader.loadConfig against the device that the BypassReader rule supplies. Tests
 * seed the device's EMV and contactless tables with entries the JSON lacks, run a load, and read
 * the tables back through IDT_Device retrieve calls. A pass shows that the loader removed the
 * stale entries and wrote the JSON's. Other cases cover a write the reader refuses, inputs refused
 * before any command, and a reader without contactless.
 */
package com.ralridex.tbd.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zallatia.device.BypassReader;
import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.RecordingListener;
import com.zallatia.device.ResDataStruct;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsonConfigLoaderTest {
	/**
	 * HASH is 20 bytes and MODULUS is 248 bytes, written as hex, and both recur in the expected
	 * key records below.
	 */
	private static final String HASH = "11".repeat(20), MODULUS = "AB".repeat(248);
	private static final String CAPK = "{name:'A00000000392',hash_algorithm:1,encryption_algorithm:1,hash_value:'"
			+ HASH + "',exponent:'03',modulus:'" + MODULUS + "'}";
	@Rule public final BypassReader standIn = new BypassReader();
	private final Context app = RuntimeEnvironment.getApplication();
	private final List<String> logs = new ArrayList<>();
	private final ResDataStruct res = new ResDataStruct();
	private IDT_Device d;

	@Before
	public void setUp() {
		d = standIn.device;
	}

	private static byte[] hex(String s) {
		return Common.base16Decode(s);
	}

	/**
	 * Only the contactless_available flag varies. The JSON always gives one contact AID, terminal
	 * data, one CAPK on each side, one exception and one contactless configuration group.
	 */
	private static String json(boolean contactless) {
		return "{hardware:{contactless_available:" + contactless + "},"
				+ "transaction:{exception_list:{exception_data:['5413330089010434']}},"
				+ "general_configuration:{contact:{terminal_data:'5F3601029F1A020840',capk:[" + CAPK + "],"
				+ "aid:[{name:'A0000000031010',value:'5F2A020840'}]},"
				+ "contactless:{capk:[" + CAPK + "],aids:[{value:'9F0607A0000000041010FFE40105'}],"
				+ "configuration_groups:[{group:5,data:'9F1A020840'}]},"
				+ "terminal_user_interface:{beeper:{enabled:true}}}}";
	}

	/** Entries the loader must remove: an AID, a key and a revocation entry on each side, an exception. */
	private void holdStaleEntries() {
		// A key record in the layout traced at the retrieval check, here with modulus length 01 00
		// (one byte) and modulus CD.
		String key = "A00000000401" + "0101" + HASH + "00000003" + "0100" + "CD";
		d.emv_setApplicationData("A0000000999999", hex("9F09020002"), res);
		d.emv_setCAPK(hex(key), res);
		d.emv_setCRL(hex("A00000000392000001"), res);
		d.emv_setException(hex("4111111111111111"));
		d.ctls_setApplicationData(hex("9F0607A0000000999999"), res);
		d.ctls_setCAPK(hex(key), res);
	}

	/**
	 * Each retrieve writes into the shared res, so this reads the list that call just stored,
	 * after checking that its return code is 0.
	 */
	private String[] list(int rc) {
		assertEquals(0, rc);
		return res.stringArray;
	}

	@Test
	public void loadConfigLeavesWhatTheJsonGives() {
		holdStaleEntries();
		List<String> broadcast = new ArrayList<>();
		// Collects each message the loader broadcasts as ACTION_CONFIG_LOG, to compare with the
		// log callback.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcast.add(intent.getStringExtra(JsonConfigLoader.EXTRA_MESSAGE));
			}
		}, new IntentFilter(JsonConfigLoader.ACTION_CONFIG_LOG));

		assertTrue(JsonConfigLoader.loadConfig(d, json(true), logs::add, app));
		// LocalBroadcastManager delivers through the main looper, so the queue is drained before
		// the two lists are compared.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logs.contains("JsonConfigLoader: config loaded successfully"));
		assertEquals(logs, broadcast);

		// The key record is RID and index A00000000392, hash and encryption algorithm 01 01, the
		// 20-byte hash, exponent 03 in four bytes, modulus length 248 as F8 00 with the low byte
		// first, then the modulus.
		String key = "A00000000392" + "0101" + HASH + "00000003" + "F800" + MODULUS;
		assertArrayEquals(new String[] {"A0000000031010"}, list(d.emv_retrieveAidList(res)));
		assertEquals(0, d.emv_retrieveApplicationData("A10000", res));
		// The AID as tag 9F06 with length 07, followed by the JSON's value 5F2A020840.
		assertEquals("9F0607A00000000310105F2A020840", Common.base16Encode(res.resData));
		assertEquals(0, d.emv_retrieveTerminalData(res));
		assertEquals("5F3601029F1A020840", Common.base16Encode(res.resData));
		assertArrayEquals(new String[] {"A00000000392"}, list(d.emv_retrieveCAPKList(res)));
		assertEquals(0, d.emv_retrieveCAPK(hex("A00000000392"), res));
		assertEquals(key, Common.base16Encode(res.resData));
		assertEquals(0, list(d.emv_retrieveCRL(res)).length);
		// the exception list holds exactly the JSON's entry when setting it alone changes nothing
		assertEquals(0, d.emv_getEMVConfigurationCheckValue(res));
		byte[] loaded = res.resData;
		d.emv_removeAllExceptions();
		d.emv_setException(hex("5413330089010434"));
		assertEquals(0, d.emv_getEMVConfigurationCheckValue(res));
		assertArrayEquals(loaded, res.resData);

		assertArrayEquals(new String[] {"A0000000041010"}, list(d.ctls_retrieveAidList(res)));
		assertArrayEquals(new String[] {"A00000000392"}, list(d.ctls_retrieveCAPKList(res)));
		assertEquals(0, d.ctls_retrieveCAPK(hex("A00000000392"), res));
		assertEquals(key, Common.base16Encode(res.resData));
		assertEquals(0, d.ctls_getAllConfigurationGroups(res));
		// Tag FFE4 with length 01 and value 05 carries group 5, followed by the group's data
		// 9F1A020840.
		assertEquals("FFE401059F1A020840", Common.base16Encode(res.resData));
	}

	@Test
	public void aWriteTheReaderRefusesFailsTheLoad() {
		// a contactless AID entry that names no AID (no tag 9F06), which the reader refuses
		String json = json(true).replace("9F0607A0000000041010FFE40105", "5F2A020840");
		assertFalse(JsonConfigLoader.loadConfig(d, json, logs::add, null));
		assertTrue(logs.contains("JsonConfigLoader: config loaded with errors"));
	}

	@Test
	public void refusesBeforeAnyCommand() {
		// Seeds an AID that must survive all three refused loads.
		d.emv_setApplicationData("A0000000031010", hex("9F09020002"), res);
		IDT_Device unconnected = new IDT_Device(new RecordingListener(), null, app);
		// A JSON with only the hardware section, a device that was never connected, and a null
		// device each give false.
		assertFalse(JsonConfigLoader.loadConfig(d, "{hardware:{contactless_available:true}}", logs::add, null));
		assertFalse(JsonConfigLoader.loadConfig(unconnected, json(true), logs::add, null));
		assertFalse(JsonConfigLoader.loadConfig(null, json(true), logs::add, null));
		// The seeded AID is still the only one, so none of these loads wrote or cleared anything.
		assertArrayEquals(new String[] {"A0000000031010"}, list(d.emv_retrieveAidList(res)));
	}

	@Test
	public void contactlessUnavailableClearsWithoutWriting() {
		holdStaleEntries();
		// With contactless unavailable the load still succeeds, yet the contactless tables end
		// empty even though the JSON lists contactless entries.
		assertTrue(JsonConfigLoader.loadConfig(d, json(false), logs::add, null));
		assertEquals(0, list(d.ctls_retrieveAidList(res)).length);
		assertEquals(0, list(d.ctls_retrieveCAPKList(res)).length);
		assertEquals(0, d.ctls_getAllConfigurationGroups(res));
		// An empty group set still returns code 0, with an empty array rather than null.
		assertEquals(0, res.resData.length);
	}
}
