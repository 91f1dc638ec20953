/*
 * Drives audio-jack readers end to end. open creates an IDT_Device with a type and an optional
 * profile file, and a StandInAudio jack is plugged in. Each test then sends commands, swipes,
 * auto-configures or updates firmware, and checks what reaches the listener. await idles the
 * Robolectric main looper between checks so callbacks posted there run. Other tests work below
 * IDT_Device, on LineCode with raw PCM and on TaskManager through a proxy ReaderCommunication.
 * tearDown releases the device, closes the jack and clears the static isCommandRunning flag.
 */
package com.zallatia.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.device.audiojack.io.LineCode;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.StandInAudio;
import standin.StandInReader;

/** Audio-jack readers through IDT_Device, CommManagerAudio, TaskManager and the audio link, against StandInAudio. */
@RunWith(RobolectricTestRunner.class)
public class AudioJackTest {
	/**
	 * Several tests load this file; they expect version 1.02 from it and a profile that
	 * auto-configuration can match to a reader at 44100 Hz input and 4800 baud.
	 */
	static final String SAMPLE = "example/audio_profiles.xml";

	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();
	private final StandInReader reader = new StandInReader();
	private final Listener listener = new Listener();
	private StandInAudio jack;
	private IDT_Device device;

	/**
	 * Adds counters for the callbacks these tests check; the lists are copy-on-write and profile
	 * is volatile so the test thread can read what task threads add.
	 */
	static class Listener extends RecordingListener {
		final List<Integer> codes = new CopyOnWriteArrayList<>(), progress = new CopyOnWriteArrayList<>(),
				xmlFailures = new CopyOnWriteArrayList<>();
		volatile StructConfigParameters profile;

		/**
		 * Timeout codes are recorded and then passed on, so RecordingListener still logs its
		 * timeout event.
		 */
		@Override public void timeout(int errorCode) { codes.add(errorCode); super.timeout(errorCode); }
		@Override public void autoConfigProgress(int value) { progress.add(value); }
		/**
		 * The profile is kept for device_connectWithProfile and still forwarded to the parent.
		 */
		@Override public void autoConfigCompleted(StructConfigParameters p) { profile = p; super.autoConfigCompleted(p); }
		@Override public void LoadXMLConfigFailureInfo(int index, String message) { xmlFailures.add(index); }
	}

	/** A device of the type with the stand-in on the jack (not yet plugged in); profiles from file, if given. */
	private void open(DEVICE_TYPE type, String profiles) {
		jack = new StandInAudio(RuntimeEnvironment.getApplication(), reader);
		device = new IDT_Device(listener, null, RuntimeEnvironment.getApplication());
		device.device_setDeviceType(type);
		if (profiles != null) {
			device.config_setXMLFileNameWithPath(profiles);
			// A false return fails the test here, so files expected to fail are loaded by the test
			// itself after open(type, null).
			assertTrue(device.config_loadingConfigurationXMLFile(false));
		}
		// The jack is still unplugged, so nothing connects until plugIn.
		device.registerListen();
	}

	/**
	 * Sets the output and input sample rates and the baud of the reader on the jack; tests that
	 * call it expect a profile to connect, or be found, only when it matches these.
	 */
	private void readerAt(int out, int in, int baud) {
		jack.outHz = out;
		jack.inHz = in;
		jack.baud = baud;
	}

	/**
	 * connected needs a loaded profile that fits the reader, so tests without one plug the jack in
	 * directly instead.
	 */
	private void plugIn() {
		jack.plugIn();
		await(() -> listener.events.contains("connected"), 15);
	}

	/** Runs the main looper until cond holds (fails after sec seconds); a start is retried while the connect task ends. */
	static void await(BooleanSupplier cond, int sec) {
		// Deadline in wall-clock milliseconds; sec * 1000L is long arithmetic, so large values do
		// not overflow int.
		long end = System.currentTimeMillis() + sec * 1000L;
		while (true) {
			// Idling first lets callbacks posted to the main looper run before cond is read; the
			// 20 ms sleep then gives task threads time.
			ShadowLooper.idleMainLooper();
			if (cond.getAsBoolean())
				return;
			assertTrue("not in time", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private String profiles(String... lines) throws Exception {
		// TemporaryFolder.newFile throws if the name already exists, so this can be called only
		// once per test; the root is given version 7.
		File f = tmp.newFile("profiles.xml");
		Files.writeString(f.toPath(), "<profiles version=\"7\">" + String.join("", lines) + "</profiles>");
		return f.getPath();
	}

	@After
	public void tearDown() {
		if (device != null)
			device.release();
		if (jack != null)
			jack.close();
		// The flag is static, so a test that ends during a command would otherwise leave the next
		// test busy.
		IDT_Device.isCommandRunning = false;
	}

	// ---- jobs ----

	@Test
	public void plugInCommandsAndUnplug() {
		open(DEVICE_TYPE.DEVICE_VP3300_AJ, SAMPLE);
		plugIn();
		assertTrue(listener.events.contains("connected"));
		StringBuilder fw = new StringBuilder();
		// deviceConnected comes from inside the connect task: the SDK is free once that task ends
		await(() -> device.device_getFirmwareVersion(fw) != ErrorCodeInfo.RETURN_CODE_BUSY, 5);
		assertEquals(reader.firmwareVersion, fw.toString());
		ResDataStruct res = new ResDataStruct();
		// F002 is sent raw; the reply data is one byte, the reader's battery level.
		assertEquals(0, device.device_sendDataCommand("F002", false, "", res));
		assertArrayEquals(new byte[] {(byte) reader.batteryLevel}, res.resData);
		jack.unplug();
		await(() -> listener.events.contains("disconnected"), 5);
		assertFalse(device.device_isConnected());
		// Once unplugged, the SDK refuses commands with RETURN_CODE_NOT_CONNECTED.
		assertEquals(ErrorCodeInfo.RETURN_CODE_NOT_CONNECTED, device.device_getFirmwareVersion(new StringBuilder()));
	}

	@Test
	public void swipeThenNoSwipe() throws Exception {
		open(DEVICE_TYPE.DEVICE_UNIPAY, SAMPLE);
		plugIn();
		// Retried until 0 because the SDK stays busy until the connect task ends after the
		// connected event.
		await(() -> device.msr_startMSRSwipe(5) == 0, 5);
		// jack.swipe() is retried while it returns false, up to 250 tries 20 ms apart, about 5 s.
		for (int i = 0; i < 250 && !jack.swipe(); i++)
			Thread.sleep(20);
		await(() -> !listener.cards.isEmpty(), 10);
		assertEquals("4761739001010010=28121011234", listener.cards.get(0).track2);
		// The second swipe is started with no retry, so the first swipe must have freed the SDK by
		// the time its card reached the listener; no card is offered, so it ends in exactly one
		// RETURN_CODE_TIMEOUT.
		assertEquals(0, device.msr_startMSRSwipe(5));
		await(() -> !listener.codes.isEmpty(), 10);
		assertEquals(List.of(ErrorCodeInfo.RETURN_CODE_TIMEOUT), listener.codes);
	}

	/** Profile choice by phone model: the sample's profile for this phone is loaded and connects. */
	@Test
	public void profileOfThisPhoneLoadsAndConnects() {
		// Build manufacturer and model pick this phone's entry in the profile file, so they are
		// set before open loads it.
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Phone 7");
		open(DEVICE_TYPE.DEVICE_UNIPAY, SAMPLE);
		assertEquals("1.02", device.config_getXMLVersionInfo());
		// With the reader at these rates, plugIn reaches connected only if the chosen profile
		// matches them.
		readerAt(48000, 44100, 4800);
		plugIn();
		assertTrue(listener.xmlFailures.isEmpty());
	}

	@Test
	public void fileWithoutThisPhoneFails() throws Exception {
		open(DEVICE_TYPE.DEVICE_UNIPAY, null);
		// This test sets no Build values, so the only entry, for Acme / Phone 7, does not fit the
		// running phone.
		device.config_setXMLFileNameWithPath(profiles("<profile manufacturer='Acme' model='Phone 7' output='48000' input='48000' baud='9600'/>"));
		assertFalse(device.config_loadingConfigurationXMLFile(false));
		// The failure is reported once, with index 2, and no version is kept even though the
		// file's root says 7.
		assertEquals(List.of(2), listener.xmlFailures);
		assertEquals(null, device.config_getXMLVersionInfo());
	}

	@Test
	public void autoConfigFindsTheReadersProfileAndConnectsWithIt() {
		open(DEVICE_TYPE.DEVICE_VP3300_AJ, null);
		readerAt(48000, 44100, 4800);
		// Plugged in without waiting for connected: no profile is loaded, so only the attach is
		// delivered when the main looper idles.
		jack.plugIn();
		ShadowLooper.idleMainLooper();
		assertEquals(0, device.autoConfig_start(SAMPLE));
		await(() -> listener.profile != null, 20);
		// Progress is reported at 33 and then 66 before the completed callback carries the found
		// profile.
		assertEquals(List.of(33, 66), listener.progress);
		assertEquals(44100, listener.profile.getFrequenceInput());
		assertEquals(4800, listener.profile.getBaudRate());
		// The found profile connects directly; connected is then awaited as for a normal plug-in.
		assertTrue(device.device_connectWithProfile(listener.profile));
		await(() -> device.device_isConnected(), 15);
	}

	@Test
	public void firmwareOverAudio() throws Exception {
		// A fixed seed gives the same 3000-byte image on every run.
		byte[] image = new byte[3000];
		new Random(5).nextBytes(image);
		for (DEVICE_TYPE type : new DEVICE_TYPE[] {DEVICE_TYPE.DEVICE_UNIPAY, DEVICE_TYPE.DEVICE_UNIMAG}) {
			open(type, SAMPLE);
			plugIn();
			FirmwareRecorder fw = new FirmwareRecorder();
			device.setIDT_Device(new FirmwareUpdateTool(fw));
			await(() -> device.device_updateFirmware(image, null) == 0, 5);
			await(() -> !fw.results.isEmpty(), 60);
			// Exactly one result, 301, is expected, and the first image the jack received must
			// equal the one sent.
			assertEquals(List.of(301), fw.results);
			assertFalse(fw.progress.isEmpty());
			assertArrayEquals(image, jack.firmwareImages.get(0));
			// Each device type needs its own device and jack, so the previous ones are torn down
			// inside the loop.
			tearDown();
		}
		// Cleared so the @After tearDown does not release the last device and jack a second time.
		device = null;
		jack = null;
	}

	// ---- rules ----

	@Test
	public void lineCodeRoundTripWithShiftedInput() {
		Random rnd = new Random(1);
		byte[] data = new byte[40];
		rnd.nextBytes(data);
		// sent is four PREAMBLE bytes followed by data; stripPreamble must give back exactly data.
		byte[] sent = new byte[data.length + 4];
		java.util.Arrays.fill(sent, 0, 4, LineCode.PREAMBLE);
		data[0] = 0x02;
		System.arraycopy(data, 0, sent, 4, data.length);
		int[][] profiles = {{48000, 9600}, {44100, 9600}, {44100, 4800}, {11025, 2400}};
		for (int[] p : profiles) {
			short[] pcm = LineCode.encode(sent, p[0], p[1], (short) 8000);
			// Shifts cover two bit lengths in samples: for 44100 Hz at 4800 baud, 2 * 44100 / 4800
			// is 18 by integer division, so shifts 0 to 17 are tried.
			for (int shift = 0; shift < 2 * p[0] / p[1]; shift++) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				LineCode.Decoder d = new LineCode.Decoder(p[0], p[1], 800, out::write);
				// Each run starts with shift * 3 zero samples and drops the first shift samples of
				// the signal, so the decoder must find bit edges at any offset.
				short[] lead = new short[shift * 3];
				d.feed(lead, 0, lead.length);
				// The rest goes in two calls split at cut, so a bit can straddle a feed boundary;
				// the second call starts where the first stopped.
				int cut = pcm.length / 3 + shift;
				d.feed(pcm, shift, cut - shift);
				d.feed(pcm, cut, pcm.length - cut);
				assertArrayEquals(p[0] + "/" + p[1] + " shift " + shift, data, LineCode.stripPreamble(out.toByteArray(), out.size()));
			}
		}
	}

	@Test
	public void noProfileFitsThenStopRun() throws Exception {
		open(DEVICE_TYPE.DEVICE_VP3300_AJ, null);
		// The one entry in the file below, 48000 in and 9600 baud, does not match a reader at
		// these rates.
		readerAt(48000, 16000, 2400);
		jack.plugIn();
		ShadowLooper.idleMainLooper();
		String file = profiles("<profile manufacturer='A' model='B' output='48000' input='48000' baud='9600'/>");
		assertEquals(0, device.autoConfig_start(file));
		await(() -> !listener.codes.isEmpty(), 10);
		// A run that finds nothing reports one timeout, with code 0xF103.
		assertEquals(List.of(0xF103), listener.codes);
		assertEquals(0, device.autoConfig_start(SAMPLE));
		// Stopped before any callback; after a stop and an idle of the main looper, the next start
		// returns 0 again.
		device.autoConfig_stop();
		ShadowLooper.idleMainLooper();
		assertEquals(0, device.autoConfig_start(file));
		device.autoConfig_stop();
		ShadowLooper.idleMainLooper();
		// Stopped runs report neither a profile nor another timeout, so the single code from the
		// first run remains.
		assertEquals(null, listener.profile);
		assertEquals(1, listener.codes.size());
	}

	@Test
	public void busyTaskManagerRefusesASecondTask() {
		open(DEVICE_TYPE.DEVICE_UNIPAY, SAMPLE);
		plugIn();
		await(() -> device.msr_startMSRSwipe(30) == 0, 5);
		// While the swipe task runs, auto-configuration and a second swipe both get
		// RETURN_CODE_BUSY.
		assertEquals(ErrorCodeInfo.RETURN_CODE_BUSY, device.autoConfig_start(SAMPLE));
		assertEquals(ErrorCodeInfo.RETURN_CODE_BUSY, device.msr_startMSRSwipe(30));
		assertEquals(0, device.msr_cancelMSRSwipe());
		ShadowLooper.idleMainLooper();
		// A cancelled swipe ends without a timeout callback.
		assertTrue(listener.codes.isEmpty());
	}

	@Test
	public void unplugDuringASwipeStopsItAndFreesTheSdk() {
		open(DEVICE_TYPE.DEVICE_UNIPAY, SAMPLE);
		plugIn();
		await(() -> device.msr_startMSRSwipe(30) == 0, 5);
		// The static flag marks the running swipe; unplugging must clear it without reporting a
		// timeout.
		assertTrue(IDT_Device.isCommandRunning);
		jack.unplug();
		await(() -> listener.events.contains("disconnected"), 5);
		assertFalse(IDT_Device.isCommandRunning);
		assertTrue(listener.codes.isEmpty());
		jack.plugIn();
		await(() -> device.msr_startMSRSwipe(30) == 0, 15);
	}

	@Test
	public void taskThatThrowsStillFreesTheSdk() {
		IDT_Device d = new IDT_Device(listener, null, RuntimeEnvironment.getApplication());
		IDT_Device.TaskExport te = d.new TaskExport();
		IOManager io = new IOManager(listener, RuntimeEnvironment.getApplication(), te);
		// The proxy reader is attached but not connected, and its connect throws; any method not
		// listed returns null.
		ReaderCommunication rc = (ReaderCommunication) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ReaderCommunication.class}, (p, m, a) -> {
					switch (m.getName()) {
					case "getState_isAttached": return true;
					case "getState_isConnected": return false;
					case "getIntern_IOManager": return io;
					case "getIntern_StructConfigParameters": return new StructConfigParameters();
					case "getIntern_uniMagReaderMsg": return listener;
					case "connect": throw new IllegalStateException("reader gone");
					default: return null;
					}
				});
		TaskManager tm = new TaskManager(listener, RuntimeEnvironment.getApplication(), te);
		tm.setReaderXommunication(rc);
		// The start only reports that the task began; the exception is thrown inside the task,
		// which must still return to NONE_TASK so a second start succeeds.
		assertEquals(TaskManager.TaskStartRet.SUCCESS, tm.task_start_connect());
		await(() -> tm.getState_getRunningTask() == TaskManager.RUNING_TASK.NONE_TASK, 5);
		assertEquals(TaskManager.TaskStartRet.SUCCESS, tm.task_start_connect());
		tm.task_stop();
	}

	/** A link to an attached reader with a profile loaded; connect and waitResponse go to calls. */
	private TaskManager taskManager(DEVICE_TYPE type, java.lang.reflect.InvocationHandler calls) {
		IDT_Device d = new IDT_Device(listener, null, RuntimeEnvironment.getApplication());
		d.device_setDeviceType(type);
		IDT_Device.TaskExport te = d.new TaskExport();
		IOManager io = new IOManager(listener, RuntimeEnvironment.getApplication(), te);
		// Unlike the throwing proxy above, this one reports connected as well as attached.
		ReaderCommunication rc = (ReaderCommunication) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ReaderCommunication.class}, (p, m, a) -> {
					switch (m.getName()) {
					case "getState_isAttached": case "getState_isConnected": return true;
					case "getIntern_IOManager": return io;
					case "getIntern_StructConfigParameters": return new StructConfigParameters();
					case "getIntern_uniMagReaderMsg": return listener;
					case "connect": case "waitResponse": return calls.invoke(p, m, a);
					default: return null;
					}
				});
		TaskManager tm = new TaskManager(listener, RuntimeEnvironment.getApplication(), te);
		tm.setReaderXommunication(rc);
		return tm;
	}

	/** A plain response is taken as it came when no R-APDU packets are asked for; else it, or none, ends the wait. */
	@Test(timeout = 20000)
	public void receiveSynchroTakesAPlainResponseAndEndsOnNone() throws Throwable {
		// the ACK frame of a reply with data "STANDIN": no R-APDU packet
		byte[] plain = Common.base16Decode("020800065354414E44494E4D1703");
		// The one-element array lets the handler read a reply the test swaps later; null becomes a
		// TIMEOUT result.
		byte[][] next = {plain};
		TaskManager tm = taskManager(DEVICE_TYPE.DEVICE_UNIPAY, (p, m, a) ->
				new IOManager.RPDResult(next[0] == null ? IOManager.Status.TIMEOUT : IOManager.Status.OK, next[0]));
		ResDataStruct res = new ResDataStruct();
		// With no R-APDU packets asked for, the whole frame comes back unchanged as resData.
		assertEquals(TaskManager.TaskStartRet.SUCCESS, tm.task_start_receive_synchro(res, false, null, false, null));
		assertArrayEquals(plain, res.resData);
		// With packets asked for, the same plain frame ends the wait with NO_RESPONSE, and so does
		// a timeout once next holds null.
		assertEquals(TaskManager.TaskStartRet.NO_RESPONSE, tm.task_start_receive_synchro(new ResDataStruct(), true, null, false, null));
		next[0] = null;
		assertEquals(TaskManager.TaskStartRet.NO_RESPONSE, tm.task_start_receive_synchro(new ResDataStruct(), true, null, false, null));
	}

	/** A task stopped and replaced before its stop reaches the main looper leaves the new task running and the SDK busy. */
	@Test(timeout = 20000)
	public void stoppedTaskLeavesTheNextTaskBusy() throws Throwable {
		java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
		TaskManager tm = taskManager(DEVICE_TYPE.DEVICE_UNIPAY, (p, m, a) -> {
			// no answer until the task is cancelled or the test lets go
			while (!((IOManager.ICancel) a[2]).isCancelled() && hold.getCount() > 0)
				Thread.sleep(10);
			// Every answer is CANCELLED, whether the task was cancelled or the test released the
			// latch.
			return new IOManager.RPDResult(IOManager.Status.CANCELLED, null);
		});
		assertEquals(TaskManager.TaskStartRet.SUCCESS, tm.task_start_connect());
		// The main looper is not idled between these calls, so the second start happens while the
		// first task's stop is still queued.
		tm.task_stop();
		assertEquals(TaskManager.TaskStartRet.SUCCESS, tm.task_start_connect());
		ShadowLooper.idleMainLooper();
		// Idling runs the queued stop, which must not clear the newer task: it stays TASK_CONNECT,
		// and a third start gets SDK_BUSY.
		assertEquals(TaskManager.RUNING_TASK.TASK_CONNECT, tm.getState_getRunningTask());
		assertEquals(TaskManager.TaskStartRet.SDK_BUSY, tm.task_start_connect());
		// Releasing the latch lets waitResponse return so task_stop can end the blocked task.
		hold.countDown();
		tm.task_stop();
	}
}
