package com.zallatia.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.ReaderInfo.FIRMWARE_UPDATE_TYPES;
import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.config.UniMagConfigHelper;
import com.zallatia.device.audiojack.tasks.CommandSynchroTask;
import com.zallatia.device.audiojack.tasks.FwGetChallengeTask;
import com.zallatia.device.audiojack.tasks.RemoteKeyInjectionTask;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.rs232.IDTechRS232Msg;
import com.zallatia.device.bluetooth.BluetoothLEController;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.bluetooth.IDTechBluetoothMsg;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;
import com.zallatia.device.usb.IDTechUsbHid;
import com.zallatia.device.usb.IDTechUsbHidMsg;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's device: it picks the transport for the reader type, turns the transport's events
 * into the caller's listener calls, and exchanges commands with the reader.
 */
public class IDT_Device {
	private static final String TAG = "SDK::Device";
	static final String SDK_VERSION = "1.0.0";
	/** Seconds a command waits for its reply unless the caller says otherwise. */
	static final int DEFAULT_TIMEOUT = 10;

	// ---- state shared with the transports ----
	static volatile DEVICE_TYPE currentType = DEVICE_TYPE.DEVICE_NEO2_BT;
	private static volatile boolean usbBypass;
	private static volatile USBBypassListener bypassListener;
	private static final ByteArrayOutputStream bypassInbound = new ByteArrayOutputStream();
	/** The reader type used in USB bypass mode. */
	public static DEVICE_TYPE _bypassDevice;
	/** Lets the USB intent filter accept reader product ids it does not list. */
	public static boolean _isDeviceFilter;
	public static boolean _isTTK, _isSRED, _isThales;
	public static volatile boolean isCommandRunning;
	public static volatile boolean kernel, kernelDone;
	public static int neoGen;
	public static volatile boolean allowReceiverCallback;
	public static volatile boolean isTransactionRead, emvCancelTransaction, cancelTransaction;
	public static volatile boolean isAutoPollOn, isBurstModeOn, isNotificationOn, isMonitorCtlsData, isVP6300;
	public static volatile boolean isCheckingNotification, isThreadReading;
	public static volatile boolean readyForCardSwipe;
	/** The KIOSK_III reader is a K4: key injection reads its serial number and certificate itself. */
	public static volatile boolean _isK4;

	/** The caller's listener; events go to whatever object is here when they arrive. */
	public OnReceiverListener m_recListener;
	private OnReceiverListenerPIN pinListener;
	private OnReceiverListenerPINRequest pinRequestListener;
	private OnReceiverListenerLCD lcdListener;
	/** The app's context; the key-injection task reads the app's raw resources through it. */
	public static Context context;
	private final TaskExport taskExport = new TaskExport();
	private int productId;
	private IDTechUsbHid usb;
	private IDTechRS232 rs232;

	public IDT_Device(OnReceiverListener callback, OnReceiverListenerPIN pinCallback, Context context) {
		this(callback, pinCallback, null, null, context);
	}

	public IDT_Device(OnReceiverListener callback, OnReceiverListenerPIN pinCallback,
			OnReceiverListenerPINRequest pinRequest, OnReceiverListenerLCD lcdCallback, Context context) {
		m_recListener = callback;
		pinListener = pinCallback;
		pinRequestListener = pinRequest;
		lcdListener = lcdCallback;
		IDT_Device.context = context;
	}

	/** The reader type as the transports see it. */
	public class TaskExport {
		public DEVICE_TYPE getReaderType() {
			return currentType;
		}

		public void setReaderType(DEVICE_TYPE type) {
			currentType = type;
		}

		/** Starts the audio connect task (on a headset plug). */
		public TaskManager.TaskStartRet startConnectTask() {
			TaskManager tm = taskManager;
			return tm == null ? TaskManager.TaskStartRet.NO_READER : tm.task_start_connect();
		}

		/**
		 * Stops the audio task under way (not from the task's own thread, which it would wait for).
		 * The wait is bounded: the link calls this holding the lock that a finishing connect task may
		 * be waiting for.
		 */
		public void stopTasks() {
			TaskManager tm = taskManager;
			if (tm == null || Thread.currentThread().getName().startsWith("UMTask_"))
				return;
			Thread stop = new Thread(tm::task_stop, "UMStop");
			stop.start();
			try {
				stop.join(3000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			isCommandRunning = false;
		}

		/** The audio link's profile. */
		public StructConfigParameters getConfig() {
			CommManagerAudio a = audio;
			return a == null ? null : a.getCfg_config();
		}
	}

	// ---- USB bypass ----

	public static boolean getUSBBypass() {
		return usbBypass;
	}

	/**
	 * Turns USB bypass mode on or off. In bypass mode the SDK hands the bytes for the reader to
	 * the listener, and the app hands the reader's bytes back through {@link #usbBypassReceive}.
	 */
	public static void setUSBBypass(boolean bypass, USBBypassListener listener) {
		usbBypass = bypass;
		bypassListener = listener;
		synchronized (bypassInbound) {
			bypassInbound.reset();
		}
	}

	/** Bytes the reader sent, handed in by the app in bypass mode. */
	public static void usbBypassReceive(byte[] data) {
		synchronized (bypassInbound) {
			bypassInbound.write(data, 0, data.length);
		}
	}

	/**
	 * Takes one whole reader message that the app handed in, if there is one: copies it into data
	 * and returns its length, else returns 0 at once.
	 */
	public static int rVD(byte[] data) {
		synchronized (bypassInbound) {
			byte[] buf = bypassInbound.toByteArray();
			int start = 0, len;
			if (Common.isP2()) {
				start = indexOf(buf, Common.P2_HEADER);
				if (start < 0 || buf.length - start < 14)
					return 0;
				len = 16 + (((buf[start + 12] & 0xFF) << 8) | (buf[start + 13] & 0xFF));
			} else if (buf.length >= 3 && buf[0] == 0x02) {
				len = 6 + ((buf[1] & 0xFF) | ((buf[2] & 0xFF) << 8));
			} else {
				len = buf.length;
			}
			if (len == 0 || buf.length - start < len || len > data.length)
				return 0;
			System.arraycopy(buf, start, data, 0, len);
			bypassInbound.reset();
			bypassInbound.write(buf, start + len, buf.length - start - len);
			return len;
		}
	}

	private static int indexOf(byte[] buf, byte[] pattern) {
		outer:
		for (int i = 0; i + pattern.length <= buf.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (buf[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	public static boolean getCancelTransaction() {
		return cancelTransaction;
	}

	// ---- type, connection and listeners ----

	/** Sets the reader type to expect and connect to; true when the SDK can connect to it. */
	public boolean device_setDeviceType(DEVICE_TYPE type) {
		return device_setDeviceType(type, productId);
	}

	/** Sets the reader type and the USB product id searched for. */
	public boolean device_setDeviceType(DEVICE_TYPE type, int PID) {
		if (type == null)
			return false;
		if ((usb != null || rs232 != null || audio != null) && (type != currentType || PID != productId))
			unregisterListen();
		currentType = type;
		productId = PID;
		return true;
	}

	public DEVICE_TYPE device_getDeviceType() {
		return Common.getDeviceType();
	}

	/** Which generation of NEO reader to use. */
	public void device_setNEOGen(int ver) {
		neoGen = ver;
	}

	private static boolean isUsbType(DEVICE_TYPE type) {
		return type.name().endsWith("_USB") || type == DEVICE_TYPE.DEVICE_KIOSK_III
				|| type == DEVICE_TYPE.DEVICE_PIP_READER || type == DEVICE_TYPE.DEVICE_VENDI
				|| type == DEVICE_TYPE.DEVICE_VP2000 || type == DEVICE_TYPE.DEVICE_VP8800
				|| type == DEVICE_TYPE.DEVICE_AUGUSTA || type == DEVICE_TYPE.DEVICE_MINISMART_II
				|| type == DEVICE_TYPE.DEVICE_SECUREMAG || type == DEVICE_TYPE.DEVICE_SECUREMAG_KB;
	}

	/** Starts the transport of the current type and listens for the reader. */
	public void registerListen() {
		if (usb != null || btle != null || rs232 != null)
			return;
		if (usbBypass && _bypassDevice != null)
			currentType = _bypassDevice;
		if (isAudioType(currentType))
			audioRegister();
		if (!usbBypass && isBleType(currentType)) {
			bleTransport().registerListen();
		} else if (isUsbType(currentType)) {
			usb = new IDTechUsbHid(new UsbEvents(), context, taskExport, bypassListener, productId);
			usb.registerListen();
		} else if (currentType == DEVICE_TYPE.DEVICE_VP3300_COM) {
			rs232 = new IDTechRS232(new RS232Events(), context, taskExport, RS232_PORT, RS232_BAUDRATE, 0);
			rs232.registerListen();
		}
	}

	public void unregisterListen() {
		IDTechUsbHid u = usb;
		usb = null;
		if (u != null)
			u.unregisterListen();
		audioRelease();
		IDTechRS232 r = rs232;
		rs232 = null;
		if (r != null) {
			boolean connected = r.isReaderConnected();
			r.unregisterListen();
			if (connected)
				new RS232Events().com_onReceiveMsgDisconnected();
		}
		closeBle();
	}

	/** Releases the transport and the listeners. */
	public void release() {
		unregisterListen();
		updating = false;
		m_recListener = null;
		pinListener = null;
		pinRequestListener = null;
		lcdListener = null;
	}

	/** Connects the reader: starts listening, and is true once the reader is there. */
	public boolean device_connect() {
		registerListen();
		return device_isConnected();
	}

	public boolean device_isConnected() {
		if (audio != null)
			return audio.getState_isConnected();
		IDTechUsbHid u = usb;
		IDTechBluetoothLE b = btle;
		IDTechRS232 r = rs232;
		return b != null ? b.isReaderConnected() : u != null && u.isReaderConnected() || r != null && r.isReaderConnected();
	}

	private class UsbEvents implements IDTechUsbHidMsg {
		@Override
		public void usb_onReceiveMsgConnected() {
			OnReceiverListener l = m_recListener;
			if (l != null)
				l.deviceConnected();
		}

		@Override
		public void usb_onReceiveMsgDisconnected() {
			OnReceiverListener l = m_recListener;
			if (l != null)
				l.deviceDisconnected();
		}

		@Override
		public void usb_onReceiveMsgCardData(byte[] data) {
			IDTMSRData card = new IDTMSRData();
			Common.Response.parseCardClearData(data, card);
			usb_onReceiveMsgCardData(card);
		}

		@Override
		public void usb_onReceiveMsgCardData(IDTMSRData card) {
			OnReceiverListener l = m_recListener;
			if (l != null)
				l.swipeMSRData(card);
		}

		@Override
		public void usb_onReceiveMsgGetResponse(byte[] data) {
			OnReceiverListener l = m_recListener;
			if (l != null)
				l.dataInOutMonitor(data, true);
		}

		@Override
		public void usb_onReceiveMsgLcdData(IDTLCDData lcd) {
			OnReceiverListenerLCD l = lcdListener;
			if (l != null)
				l.lcdEvent(lcd);
		}

		@Override
		public void usb_onReceiveMsgFailureInfo(int code) {
			UMLog.w(TAG, "transport failure " + code);
		}

		@Override
		public void usb_onReceiveMsgSwipeTimeout() {
			OnReceiverListener l = m_recListener;
			if (l != null)
				l.timeout(ErrorCodeInfo.RETURN_CODE_TIMEOUT);
		}

		@Override
		public void usb_onReceiveMsgGetICCNotifyInfo(byte[] payload) {
			OnReceiverListener l = m_recListener;
			if (l != null)
				l.ICCNotifyInfo(payload, Common.base16Encode(payload));
		}
	}

	// ---- audio jack ----
	// Readers on the headset jack (UniMag, UniMag Pro, UniPay, UniPay I/V, VP3300 audio) go through
	// CommManagerAudio (attach, connect state, profile, audio I/O) and TaskManager (one task at a
	// time: connect, swipe, auto-config, firmware; commands synchronously on the caller's thread).

	/** Read by the audio link's card poller and set by the EMV layer. */
	public static volatile boolean cardSeated, autoEMV, audioUnplugged;
	public static volatile double emv_amount;
	public static volatile int emv_type, emv_timeout;
	public static volatile byte[] emv_tags;
	/** Preamble bytes before an audio command. */
	private static final int AUDIO_PREAMBLE = 8;

	private volatile CommManagerAudio audio;
	private volatile TaskManager taskManager;
	private String audioXmlPath;
	private boolean audioWithoutValidation;

	private static boolean isAudioType(DEVICE_TYPE type) {
		switch (type) {
		case DEVICE_UNIMAG: case DEVICE_UNIMAG_PRO: case DEVICE_UNIPAY: case DEVICE_UNIPAY_I_V: case DEVICE_VP3300_AJ:
			return true;
		default:
			return false;
		}
	}

	/** The audio link, made on first use while the reader type is an audio one; else null. */
	private synchronized CommManagerAudio audio() {
		if (audio == null && isAudioType(currentType) && context != null) {
			OnReceiverListener events = new AudioEvents();
			taskManager = new TaskManager(events, pinListener, context, taskExport);
			audio = new CommManagerAudio(events, context, taskExport);
			taskManager.setReaderXommunication(audio);
			CommManagerAudio.audioDevice = this;
			if (audioXmlPath != null)
				audio.config_setPath(audioXmlPath);
		}
		return audio;
	}

	private void audioRegister() {
		CommManagerAudio a = audio();
		if (a == null)
			return;
		if (a.getCfg_config() == null && audioWithoutValidation)
			a.setCfg_config(new StructConfigParameters());
		a.listener_register();
	}

	private synchronized void audioRelease() {
		CommManagerAudio a = audio;
		if (a == null)
			return;
		taskExport.stopTasks();
		// a connected link also has its card poller to stop
		if (a.getState_isConnected())
			a.cxn_setDisconnected();
		a.release();
		audio = null;
		taskManager = null;
		if (CommManagerAudio.audioDevice == this)
			CommManagerAudio.audioDevice = null;
	}

	/** The audio link's events go to whatever listener the device holds when they arrive. */
	private class AudioEvents implements OnReceiverListener {
		private OnReceiverListener l() {
			OnReceiverListener l = m_recListener;
			return l != null ? l : (OnReceiverListener) java.lang.reflect.Proxy.newProxyInstance(
					OnReceiverListener.class.getClassLoader(), new Class<?>[] {OnReceiverListener.class}, (p, m, a) -> null);
		}

		@Override public void swipeMSRData(IDTMSRData card) { isCommandRunning = false; l().swipeMSRData(card); }
		@Override public void lcdDisplay(int mode, String[] lines, int timeout) { l().lcdDisplay(mode, lines, timeout); }
		@Override public void lcdDisplay(int mode, String[] lines, int timeout, byte[] lang, byte id) { l().lcdDisplay(mode, lines, timeout, lang, id); }
		@Override public void ctlsEvent(byte event, byte scheme, byte data) { l().ctlsEvent(event, scheme, data); }
		@Override public void emvTransactionData(IDTEMVData emvData) { l().emvTransactionData(emvData); }
		@Override public void deviceConnected() { l().deviceConnected(); }
		@Override public void deviceDisconnected() { l().deviceDisconnected(); }
		@Override public void timeout(int errorCode) { isCommandRunning = false; l().timeout(errorCode); }
		@Override public void autoConfigCompleted(StructConfigParameters profile) { l().autoConfigCompleted(profile); }
		@Override public void autoConfigProgress(int progressValue) { l().autoConfigProgress(progressValue); }
		@Override public void msgRKICompleted(String message) { l().msgRKICompleted(message); }
		@Override public void ICCNotifyInfo(byte[] dataNotify, String strMessage) { l().ICCNotifyInfo(dataNotify, strMessage); }
		@Override public void msgBatteryLow() { l().msgBatteryLow(); }
		@Override public void LoadXMLConfigFailureInfo(int index, String strMessage) { l().LoadXMLConfigFailureInfo(index, strMessage); }
		@Override public void msgToConnectDevice() { l().msgToConnectDevice(); }
		@Override public void msgAudioVolumeAjustFailed() { l().msgAudioVolumeAjustFailed(); }
		@Override public void dataInOutMonitor(byte[] data, boolean isIncoming) { l().dataInOutMonitor(data, isIncoming); }
	}

	/**
	 * Sends an audio command (a null one only waits for what the reader sends by itself) and
	 * leaves the reply in respData. From inside an audio task (whose thread holds the SDK) it goes
	 * past the busy check, as the tasks' own commands do.
	 */
	public TaskManager.TaskStartRet sendAudioCommand_helper(byte[] command, int timeoutSec, ResDataStruct respData) {
		TaskManager tm = taskManager;
		if (tm == null)
			return TaskManager.TaskStartRet.NO_READER;
		CommandSynchroTask.setWaitSec(timeoutSec);
		if (Thread.currentThread().getName().startsWith("UMTask_"))
			return tm.task_start_command_for_fw(command, respData);
		return tm.task_start_command_synchro(command, respData);
	}

	/**
	 * exchange() over the audio jack: a "ViVOtech2" message after the preamble, and its reply; the
	 * readers that take NGA frames (UniMag, UniPay) do not know these messages.
	 */
	private int audioExchange(int cmd, int sub, byte[] data, ResDataStruct out, int timeoutSec) {
		CommManagerAudio a = audio;
		if (a == null || !a.getState_isConnected())
			return ErrorCodeInfo.RETURN_CODE_NOT_CONNECTED;
		if (!Common.isP2())
			return ErrorCodeInfo.RETURN_CODE_NOT_SUPPORTED;
		byte[] msg = Common.makeCommand(Common.base16Encode(Common.grsiP2Command((byte) cmd, (byte) sub, data)), AUDIO_PREAMBLE);
		ResDataStruct res = new ResDataStruct();
		TaskManager.TaskStartRet r = sendAudioCommand_helper(msg, timeoutSec, res);
		if (r == TaskManager.TaskStartRet.SDK_BUSY)
			return ErrorCodeInfo.RETURN_CODE_BUSY;
		byte[] reply = res.resData;
		if (r != TaskManager.TaskStartRet.SUCCESS || reply == null || reply.length < 16)
			return ErrorCodeInfo.RETURN_CODE_TIMEOUT;
		int len = Math.min(((reply[12] & 0xFF) << 8) | (reply[13] & 0xFF), reply.length - 14);
		if (out != null)
			out.resData = Arrays.copyOfRange(reply, 14, 14 + len);
		int status = reply[11] & 0xFF;
		return status == 0 ? ErrorCodeInfo.RETURN_CODE_DO_SUCCESS : ErrorCodeInfo.READER_STATUS + status;
	}

	/**
	 * One record of a UniPay R-APDU read: the card's answer without its status word when that is
	 * 90 00, else as it came.
	 */
	public byte[] parseR_APDU(byte[] rapdu) {
		int n = rapdu.length;
		if (n >= 2 && rapdu[n - 2] == (byte) 0x90 && rapdu[n - 1] == 0)
			return Arrays.copyOf(rapdu, n - 2);
		return rapdu;
	}

	/** The reader-profile file config_loadingConfigurationXMLFile reads. */
	public void config_setXMLFileNameWithPath(String filename) {
		audioXmlPath = filename;
		CommManagerAudio a = audio();
		if (a != null)
			a.config_setPath(filename);
	}

	/**
	 * Loads this phone's profile from the file set (also from files/config when updateFlag);
	 * false, with LoadXMLConfigFailureInfo, when it has none for this phone.
	 */
	public boolean config_loadingConfigurationXMLFile(boolean updateFlag) {
		CommManagerAudio a = audio();
		return a != null && a.config_load(updateFlag);
	}

	/** Version of the profile file loaded, or null. */
	public String config_getXMLVersionInfo() {
		CommManagerAudio a = audio;
		return a == null ? null : a.getInfo_loadedXmlVersion();
	}

	/** Connects with this profile (at once when a reader is attached, else on the next plug). */
	public boolean device_connectWithProfile(StructConfigParameters profile) {
		CommManagerAudio a = audio();
		if (a == null || !a.setCfg_config(profile))
			return false;
		if (a.getState_isAttached())
			taskManager.task_start_connect();
		return true;
	}

	/** With true, an audio reader connects with the default profile when no profile is loaded. */
	public void device_ConnectWithoutValidation(boolean bConnectWithoutValidation, DEVICE_TYPE type) {
		audioWithoutValidation = bConnectWithoutValidation;
	}

	/**
	 * Copies the profile file into files/config and tries its profiles on the attached reader
	 * (progress and the result come to the listener).
	 */
	public int autoConfig_start(String filename) {
		CommManagerAudio a = audio();
		if (a == null)
			return ErrorCodeInfo.RETURN_CODE_NOT_SUPPORTED;
		String path = null;
		if (filename != null) {
			try {
				java.io.File src = new java.io.File(filename);
				java.io.File dir = new java.io.File(context.getFilesDir(), UniMagConfigHelper.CONFIG_DIR);
				dir.mkdirs();
				java.io.File dst = new java.io.File(dir, src.getName());
				java.nio.file.Files.copy(src.toPath(), dst.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				path = dst.getPath();
			} catch (java.io.IOException | RuntimeException e) {
				return ErrorCodeInfo.RETURN_CODE_INVALID_PARAMETER;
			}
		}
		return audioRc(taskManager.task_start_autoConfig(path));
	}

	/** Stops an auto-config run; nothing more is reported for it. */
	public void autoConfig_stop() {
		TaskManager tm = taskManager;
		if (tm != null && tm.getState_getRunningTask() == TaskManager.RUNING_TASK.TASK_AUTO_CONFIG)
			tm.task_stop();
	}

	/** Starts the swipe task; the timeout is held to TaskManager's 5..3600 s. */
	private int audioSwipe(int timeout) {
		TaskManager tm = taskManager;
		tm.setWaitingResponseTimeout(0, Math.max(5, Math.min(3600, timeout)));
		int rc = audioRc(tm.task_start_swipe());
		if (rc == 0)
			isCommandRunning = true;
		return rc;
	}

	private int audioCancelSwipe() {
		TaskManager tm = taskManager;
		if (tm != null && tm.getState_getRunningTask() == TaskManager.RUNING_TASK.TASK_MSR)
			tm.task_stop();
		isCommandRunning = false;
		return ErrorCodeInfo.RETURN_CODE_DO_SUCCESS;
	}

	/**
	 * Firmware over the audio jack, reported to the tool's FirmwareUpdateToolMsg: a UniMag reader
	 * first gives its challenge, then takes the image with it; the other readers take the image in
	 * the tool's blocks.
	 */
	private int audioUpdateFirmware(byte[] image) {
		FirmwareUpdateTool tool = fwTool;
		TaskManager tm = taskManager;
		if (tool == null)
			return ErrorCodeInfo.RETURN_CODE_INVALID_PARAMETER;
		FirmwareUpdateToolMsg msg = tool.getMsg();
		if (currentType != DEVICE_TYPE.DEVICE_UNIMAG && currentType != DEVICE_TYPE.DEVICE_UNIMAG_PRO)
			return audioRc(tm.task_start_fwUpdate(msg, tool.makeFMStruct(image)));
		return audioRc(tm.task_start_fwGetChallenge(new FwGetChallengeTask.ChallengeListener() {
			@Override
			public void onReceiveMsgUpdateFirmwareProgress(int percent) {
				msg.onReceiveMsgUpdateFirmwareProgress(percent);
			}

			@Override
			public void onReceiveMsgUpdateFirmwareResult(int code) {
				msg.onReceiveMsgUpdateFirmwareResult(code);
			}

			@Override
			public void onReceiveChallenge(byte[] challenge) {
				if (tm.task_start_fwUpdate(msg, false, image, challenge) != TaskManager.TaskStartRet.SUCCESS)
					msg.onReceiveMsgUpdateFirmwareResult(303);
			}
		}));
	}

	private static int audioRc(TaskManager.TaskStartRet r) {
		switch (r) {
		case SUCCESS: return ErrorCodeInfo.RETURN_CODE_DO_SUCCESS;
		case SDK_BUSY: return ErrorCodeInfo.RETURN_CODE_BUSY;
		case NO_READER: case NOT_CONNECTED: return ErrorCodeInfo.RETURN_CODE_NOT_CONNECTED;
		case NOT_SUPPORTED: return ErrorCodeInfo.RETURN_CODE_NOT_SUPPORTED;
		default: return ErrorCodeInfo.RETURN_CODE_TIMEOUT;
		}
	}

	// ---- Bluetooth LE ----
	/** Sends of a command in all while the reader answers status 04 (CRC error in frame). */
	public static int bleRetryCount = 3;
	/** Set before a connection, so that the controller leaves the first Connected to registerListen. */
	public static volatile boolean btleFirstConnect = true;
	public static volatile boolean btleFirstBypass, btleReConnect;
	/** Lets the controller close the link while it is not connected. */
	public static volatile boolean btleDisconnect;
	/** What the listener's timeout gets when the search finds no reader ("Cannot find device"). */
	static final int BLE_NOT_FOUND = 0xF103;
	private volatile IDTechBluetoothLE btle;
	private volatile BluetoothDevice bleDevice;
	private volatile Thread bleSearch;

	private static boolean isBleType(DEVICE_TYPE type) {
		return type == DEVICE_TYPE.DEVICE_NEO2_BT || type == DEVICE_TYPE.DEVICE_VP3300_BT
				|| type == DEVICE_TYPE.DEVICE_VP8800_BT;
	}

	/** The BLE transport, built on the caller's thread (its controller needs a Looper). */
	private IDTechBluetoothLE bleTransport() {
		if (btle == null)
			btle = new IDTechBluetoothLE(new BleEvents(), context, taskExport);
		return btle;
	}

	/**
	 * Scans for a reader whose advertised name starts with name, for up to timeout seconds, and
	 * connects to the first one found on a thread of its own. Returns at once; the listener gets
	 * deviceConnected, or timeout(0xF103) when no reader is found or it does not connect.
	 */
	public int device_enableBLESearch(DEVICE_TYPE type, String name, int timeout) {
		if (!isBleType(type) || name == null)
			return ErrorCodeInfo.RETURN_CODE_INVALID_PARAMETER;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
		if (scanner == null)
			return ErrorCodeInfo.RETURN_CODE_NOT_SUPPORTED;
		if (bleSearch != null || device_isConnected())
			return ErrorCodeInfo.RETURN_CODE_BUSY;
		if (usb != null || rs232 != null)
			unregisterListen();
		currentType = type;
		IDTechBluetoothLE b = bleTransport();
		Thread search = new Thread(() -> {
			BlockingQueue<BluetoothDevice> found = new ArrayBlockingQueue<>(1);
			ScanCallback cb = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					String n = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
					if (n == null)
						n = result.getDevice().getName();
					if (n != null && n.startsWith(name))
						found.offer(result.getDevice());
				}
			};
			BluetoothDevice dev = null;
			try {
				scanner.startScan(null, new ScanSettings.Builder().build(), cb);
				dev = found.poll(timeout, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				scanner.stopScan(cb);
			}
			if (dev != null && btle == b) {
				bleDevice = dev;
				BluetoothLEController.setBluetoothDevice(dev);
				btleFirstConnect = true;
				b.registerListen();
			}
			bleSearch = null;
			if (btle == b && !b.isReaderConnected()) {
				bleDevice = null;
				OnReceiverListener l = m_recListener;
				if (l != null)
					l.timeout(BLE_NOT_FOUND);
			}
		}, "BLE search");
		bleSearch = search;
		search.start();
		return ErrorCodeInfo.RETURN_CODE_DO_SUCCESS;
	}

	/** The connected reader's Bluetooth address, or null. */
	public String getBTLEDeviceAddress() {
		BluetoothDevice dev = bleDevice;
		return dev != null && device_isConnected() ? dev.getAddress() : null;
	}

	/** Closes the Bluetooth LE link; the listener gets deviceDisconnected. */
	public boolean device_disconnectBLE() {
		IDTechBluetoothLE b = btle;
		if (b == null || !b.isReaderConnected())
			return false;
		closeBle();
		// closing the link gives no callback of its own
		new BleEvents().bt_onReceiveMsgDisconnected();
		return true;
	}

	private void closeBle() {
		IDTechBluetoothLE b = btle;
		btle = null;
		bleDevice = null;
		Thread search = bleSearch;
		if (search != null)
			search.interrupt();
		if (b != null) {
			btleDisconnect = true;
			b.unregisterListen();
			btleDisconnect = false;
		}
	}

	/**
	 * The swipe over BLE: arms it (60-20), then waits on a thread of its own for the reader's swipe
	 * message (the first message not a screen's), whose tracks go to swipeMSRData; none within timeout seconds goes to timeout. A
	 * cancel (cancelTransaction while isTransactionRead) ends the wait.
	 */
	private int bleSwipe(IDTechBluetoothLE b, int timeout) {
		if (!b.isReaderConnected())
			return ErrorCodeInfo.RETURN_CODE_NOT_CONNECTED;
		if (isCommandRunning)
			return ErrorCodeInfo.RETURN_CODE_BUSY;
		int rc = exchange(TX, 0x20, new byte[] {(byte) (timeout >> 8), (byte) timeout}, null, DEFAULT_TIMEOUT);
		if (rc != 0)
			return rc;
		isCommandRunning = true;
		// A cancel left by an audio reader's disconnect would end this read at once.
		cancelTransaction = emvCancelTransaction = false;
		isTransactionRead = true;
		Thread t = new Thread(() -> {
			ResDataStruct r = new ResDataStruct();
			boolean got = b.readMessage(timeout, System.currentTimeMillis(), r, true);
			boolean cancelled = cancelTransaction || !isTransactionRead;
			isTransactionRead = false;
			cancelTransaction = false;
			isCommandRunning = false;
			byte[] m = r.resData;
			OnReceiverListener l = m_recListener;
			if (cancelled || l == null)
				return;
			if (got && m != null && m.length >= 16) {
				int len = Math.min(((m[12] & 0xFF) << 8) | (m[13] & 0xFF), m.length - 16);
				IDTMSRData card = new IDTMSRData();
				Common.Response.parseCardClearData(Arrays.copyOfRange(m, 14, 14 + len), card);
				l.swipeMSRData(card);
			} else if (!got) {
				l.timeout(ErrorCodeInfo.RETURN_CODE_TIMEOUT);
			}
		}, "BLE swipe");
		t.setDaemon(true);
		t.start();
		return rc;
	}

	/** Turns BLE events into the caller's listener calls, as USB's are. */
	private class BleEvents implements IDTechBluetoothMsg {
		private final UsbEvents events = new UsbEvents();

		@Override
		public void bt_onReceiveMsgConnected() {
			events.usb_onReceiveMsgConnected();
		}

		@Override
		public void bt_onReceiveMsgDisconnected() {
			events.usb_onReceiveMsgDisconnected();
		}

		@Override
		public void bt_onReceiveMsgCardData(IDTMSRData card) {
			events.usb_onReceiveMsgCardData(card);
		}

		@Override
		public void bt_onReceiveMsgGetResponse(byte[] data) {
			events.usb_onReceiveMsgGetResponse(data);
		}

		/** The message's data is its text lines, each ended by a NUL. */
		@Override
		public void bt_onReceiveMsgLCD(byte[] frame) {
			OnReceiverListener l = m_recListener;
			if (l != null && frame.length >= 16)
				l.lcdDisplay(0, Common.getAsciiFromByte(Arrays.copyOfRange(frame, 14, frame.length - 2)).split("\0"), 0);
		}

		@Override
		public void bt_onReceiveMsgLcdData(IDTLCDData lcd) {
			events.usb_onReceiveMsgLcdData(lcd);
		}
	}

	// ---- RS232 ----

	/** The serial port and speed of the RS232 reader (RS232Controller opens these whatever it is given). */
	private static final String RS232_PORT = "/dev/ttyHSL3", RS232_BAUDRATE = "115200";

	/** Turns RS232 events into the caller's listener calls, as USB's are. */
	private class RS232Events implements IDTechRS232Msg {
		private final UsbEvents events = new UsbEvents();

		@Override
		public void com_onReceiveMsgConnected() {
			events.usb_onReceiveMsgConnected();
		}

		@Override
		public void com_onReceiveMsgDisconnected() {
			events.usb_onReceiveMsgDisconnected();
		}

		@Override
		public void com_onReceiveMsgGetResponse(byte[] data) {
			events.usb_onReceiveMsgGetResponse(data);
		}

		@Override
		public void com_onReceiveMsgCardData(IDTMSRData card) {
			events.usb_onReceiveMsgCardData(card);
		}

		@Override
		public void com_onReceiveMsgSwipeTimeout() {
			events.usb_onReceiveMsgSwipeTimeout();
		}
	}

	/** Empty swipe polls a second over RS232: each takes at least 500 ms. */
	private static final int RS232_SWIPE_POLLS = 2;

	// ---- command exchange ----

	/**
	 * Sends one command to the reader and waits up to timeoutSec for its reply. The reply's data
	 * goes to out.resData (when out is given). Returns 0, or the code of what went wrong: not
	 * connected, busy, timeout, or READER_STATUS + the reader's status byte.
	 */
	int exchange(int cmd, int sub, byte[] data, ResDataStruct out, int timeoutSec) {
		if (audio != null)
			return audioExchange(cmd, sub, data, out, timeoutSec);
		IDTechUsbHid u = usb;
		IDTechBluetoothLE b = btle;
		IDTechRS232 r = rs232;
		if (b != null ? !b.isReaderConnected()
				: (u == null || !u.isReaderConnected()) && (r == null || !r.isReaderConnected()))
			return ErrorCodeInfo.RETURN_CODE_NOT_CONNECTED;
		if (updating)
			return ErrorCodeInfo.RETURN_CODE_BUSY;
		byte[] msg = Common.grsiP2Command((byte) cmd, (byte) sub, data);
		String hex = Common.base16Encode(msg);
		byte[] reply = b != null ? b.sendCommand(hex, timeoutSec)
				: u != null ? u.sendCommand(hex, timeoutSec) : r.sendCommand(hex, timeoutSec);
		if (reply == null)
			return ErrorCodeInfo.RETURN_CODE_BUSY;
		if (reply.length < 16)
			return ErrorCodeInfo.RETURN_CODE_TIMEOUT;
		int len = Math.min(((reply[12] & 0xFF) << 8) | (reply[13] & 0xFF), reply.length - 14);
		if (out != null)
			out.resData = Arrays.copyOfRange(reply, 14, 14 + len);
		int status = reply[11] & 0xFF;
		return status == 0 ? ErrorCodeInfo.RETURN_CODE_DO_SUCCESS : ErrorCodeInfo.READER_STATUS + status;
	}

	/** Text of a reply's data, appended to the caller's StringBuilder on success. */
	private int exchangeText(int cmd, int sub, StringBuilder out) {
		ResDataStruct res = new ResDataStruct();
		int rc = exchange(cmd, sub, null, res, DEFAULT_TIMEOUT);
		if (rc == 0 && out != null)
			out.append(Common.getAsciiFromByte(res.resData).trim());
		return rc;
	}

	// ---- reader core ----

	/**
	 * Sends a command given as hex: controlCode is the command and sub-command bytes, dataIn the
	 * data. The reply's data is in respData.resData.
	 */
	public int device_sendDataCommand(String controlCode, boolean displayTLV, String dataIn, ResDataStruct respData) {
		return device_sendDataCommand(controlCode, displayTLV, dataIn, respData, DEFAULT_TIMEOUT);
	}

	public int device_sendDataCommand(String controlCode, boolean displayTLV, String dataIn, ResDataStruct respData,
			int timeout) {
		byte[] code, data;
		try {
			code = Common.base16Decode(controlCode == null ? "" : controlCode);
			data = Common.base16Decode(dataIn == null ? "" : dataIn);
		} catch (IllegalArgumentException e) {
			return ErrorCodeInfo.RETURN_CODE_HEX_STRING_INVALID;
		}
		if (code.length != 2 || controlCode.length() != 4 || (dataIn != null && dataIn.length() % 2 != 0))
			return ErrorCodeInfo.RETURN_CODE_HEX_STRING_INVALID;
		int rc = exchange(code[0], code[1], data, respData, timeout);
		if (displayTLV && respData != null)
			UMLog.i(TAG, "reply " + Common.getByteArrDesc(respData.resData));
		return rc;
	}

	/** Asks whether the reader is there and answering. */
	public int device_pingDevice() {
		return exchange(0x18, 0x01, null, null, DEFAULT_TIMEOUT);
	}

	public int device_getFirmwareVersion(StringBuilder version) {
		return exchangeText(0x29, 0x00, version);
	}

	public int config_getSerialNumber(StringBuilder serial) {
		return exchangeText(0x12, 0x01, serial);
	}

	public int config_getModelNumber(StringBuilder model) {
		return exchangeText(0x12, 0x04, model);
	}

	public String config_getSDKVersion() {
		return SDK_VERSION;
	}

	public String phone_getInfoManufacture() {
		return Build.MANUFACTURER;
	}

	public String phone_getInfoModel() {
		return Build.MODEL;
	}

	// ---- EMV configuration ----
	// Contact configuration is command D0 (chosen); contactless AIDs, groups and terminal data are
	// 03 (get) and 04 (set); contactless keys are 24. A request that names no AID, key or entry
	// acts on all of them.

	private int cfg(int cmd, int sub, byte[] data, ResDataStruct out) {
		return exchange(cmd, sub, data, out, DEFAULT_TIMEOUT);
	}

	/** Sends tag 9F06 with the AID, then tlv; no AID when aid is the keyword all. */
	private int aidCmd(int cmd, int sub, String aid, String all, byte[] tlv, ResDataStruct out) {
		boolean every = aid != null && aid.equalsIgnoreCase(all);
		if (!every && (aid == null || !aid.matches("(\\p{XDigit}{2})+")))
			return ErrorCodeInfo.RETURN_CODE_HEX_STRING_INVALID;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (!every) {
			byte[] id = Common.base16Decode(aid);
			b.write(0x9F);
			b.write(0x06);
			b.write(id.length);
			b.writeBytes(id);
		}
		if (tlv != null)
			b.writeBytes(tlv);
		return cfg(cmd, sub, b.toByteArray(), out);
	}

	/**
	 * Sends a list request; the reply's entries go to out.stringArray as hex: "9F06 length AID"
	 * entries, or entries of size bytes when size > 0.
	 */
	private int listCmd(int cmd, int sub, int size, ResDataStruct out) {
		ResDataStruct res = out != null ? out : new ResDataStruct();
		int rc = cfg(cmd, sub, null, res);
		if (rc != 0 || res.resData == null)
			return rc;
		byte[] d = res.resData;
		java.util.List<String> list = new java.util.ArrayList<>();
		for (int i = 0, head = size > 0 ? 0 : 3; i + head < d.length; ) {
			int len = size > 0 ? size : d[i + 2] & 0xFF;
			if (i + head + len > d.length)
				break;
			list.add(Common.base16Encode(Arrays.copyOfRange(d, i + head, i + head + len)));
			i += head + len;
		}
		res.stringArray = list.toArray(new String[0]);
		return rc;
	}

	/** Stores an AID's data: name is the AID, tlv its data. */
	public int emv_setApplicationData(String name, byte[] tlv, ResDataStruct respData) {
		return aidCmd(0xD0, 0x01, name, null, tlv, respData);
	}

	/** One AID's data; "A10000" gets every AID's. */
	public int emv_retrieveApplicationData(String aid, ResDataStruct respData) {
		return aidCmd(0xD0, 0x02, aid, "A10000", null, respData);
	}

	/** Removes one AID; "ALL" removes every AID. */
	public int emv_removeApplicationData(String aid, ResDataStruct respData) {
		return aidCmd(0xD0, 0x03, aid, "ALL", null, respData);
	}

	public int emv_removeAllApplicationData() {
		return emv_removeApplicationData("ALL", null);
	}

	/** The loaded AIDs, in respData.stringArray as hex. */
	public int emv_retrieveAidList(ResDataStruct respData) {
		return listCmd(0xD0, 0x04, 0, respData);
	}

	public int emv_setTerminalData(byte[] value, ResDataStruct respData) {
		return cfg(0xD0, 0x05, value, respData);
	}

	public int emv_retrieveTerminalData(ResDataStruct respData) {
		return cfg(0xD0, 0x06, null, respData);
	}

	public int emv_removeTerminalData(ResDataStruct respData) {
		return cfg(0xD0, 0x07, null, respData);
	}

	/** Region: 0 US (the default), 1 European, 2 Custom. */
	public int emv_setTerminalMajorConfiguration(int regionToUse) {
		return cfg(0xD0, 0x08, new byte[] {(byte) regionToUse}, null);
	}

	/**
	 * Stores a key: RID(5), index(1), hash algorithm(1), encryption algorithm(1), hash(20),
	 * exponent(4), modulus length(2, low byte first), modulus.
	 */
	public int emv_setCAPK(byte[] data, ResDataStruct respData) {
		return cfg(0xD0, 0x09, data, respData);
	}

	/** The key named by data, RID(5) and index(1); every key when data is empty. */
	public int emv_retrieveCAPK(byte[] data, ResDataStruct respData) {
		return cfg(0xD0, 0x0A, data, respData);
	}

	/** Removes the key named by data, RID(5) and index(1); every key when data is empty. */
	public int emv_removeCAPK(byte[] data, ResDataStruct respData) {
		return cfg(0xD0, 0x0B, data, respData);
	}

	/** The loaded keys, in respData.stringArray as RID and index in hex. */
	public int emv_retrieveCAPKList(ResDataStruct respData) {
		return listCmd(0xD0, 0x0C, 6, respData);
	}

	public int emv_removeAllCAPK() {
		return emv_removeCAPK(null, null);
	}

	/** Adds revocation entries: RID(5), key index(1), certificate serial number(3) each. */
	public int emv_setCRL(byte[] data, ResDataStruct respData) {
		return cfg(0xD0, 0x0D, data, respData);
	}

	/** The revocation entries, also in respData.stringArray as hex. */
	public int emv_retrieveCRL(ResDataStruct respData) {
		return listCmd(0xD0, 0x0E, 9, respData);
	}

	/** Removes the revocation entries in data; every entry when data is empty. */
	public int emv_removeCRL(byte[] data, ResDataStruct respData) {
		return cfg(0xD0, 0x0F, data, respData);
	}

	public int emv_removeAllCRL() {
		return emv_removeCRL(null, null);
	}

	/** Adds one exception-list entry. */
	public int emv_setException(byte[] data) {
		return cfg(0xD0, 0x10, data, null);
	}

	public int emv_removeAllExceptions() {
		return cfg(0xD0, 0x11, null, null);
	}

	public int emv_getEMVKernelVersion(StringBuilder version) {
		return exchangeText(0xD0, 0x12, version);
	}

	public int emv_getEMVKernelCheckValue(ResDataStruct respData) {
		return cfg(0xD0, 0x13, null, respData);
	}

	public int emv_getEMVConfigurationCheckValue(ResDataStruct respData) {
		return cfg(0xD0, 0x14, null, respData);
	}

	/** Stores a contactless AID's data, which holds the AID in tag 9F06. */
	public int ctls_setApplicationData(byte[] data, ResDataStruct respData) {
		return cfg(0x04, 0x02, data, respData);
	}

	public int ctls_retrieveApplicationData(String aid, ResDataStruct respData) {
		return aidCmd(0x03, 0x04, aid, null, null, respData);
	}

	public int ctls_removeApplicationData(String aid, ResDataStruct respData) {
		return aidCmd(0x04, 0x04, aid, null, null, respData);
	}

	public int ctls_removeAllApplicationData() {
		return cfg(0x04, 0x04, null, null);
	}

	/** The loaded contactless AIDs, in respData.stringArray as hex. */
	public int ctls_retrieveAidList(ResDataStruct respData) {
		return listCmd(0x03, 0x05, 0, respData);
	}

	public int ctls_setTerminalData(byte[] tlvValue, ResDataStruct respData) {
		return cfg(0x04, 0x00, tlvValue, respData);
	}

	public int ctls_retrieveTerminalData(ResDataStruct respData) {
		return cfg(0x03, 0x02, null, respData);
	}

	/** Stores a group: tag FFE4 with the group number, then the group's TLVs. */
	public int ctls_setConfigurationGroup(byte[] arrayOfTags, ResDataStruct respData) {
		return cfg(0x04, 0x03, arrayOfTags, respData);
	}

	public int ctls_getConfigurationGroup(int group, ResDataStruct respData) {
		return cfg(0x03, 0x06, new byte[] {(byte) group}, respData);
	}

	public int ctls_getAllConfigurationGroups(ResDataStruct respData) {
		return cfg(0x03, 0x07, null, respData);
	}

	public int ctls_removeConfigurationGroup(int group) {
		return cfg(0x04, 0x05, new byte[] {(byte) group}, null);
	}

	/** Stores a contactless key, in the layout emv_setCAPK takes. */
	public int ctls_setCAPK(byte[] data, ResDataStruct respData) {
		return cfg(0x24, 0x01, data, respData);
	}

	/** Removes the key named by data, RID(5) and index(1); every key when data is empty. */
	public int ctls_removeCAPK(byte[] data, ResDataStruct respData) {
		return cfg(0x24, 0x02, data, respData);
	}

	public int ctls_removeAllCAPK() {
		return ctls_removeCAPK(null, null);
	}

	/** The key named by data, RID(5) and index(1); every key when data is empty. */
	public int ctls_retrieveCAPK(byte[] data, ResDataStruct respData) {
		return cfg(0x24, 0x04, data, respData);
	}

	/** The loaded contactless keys, in respData.stringArray as RID and index in hex. */
	public int ctls_retrieveCAPKList(ResDataStruct respData) {
		return listCmd(0x24, 0x05, 6, respData);
	}

	/**
	 * Sends a reader command given as its command and sub-command bytes, waiting up to timeout
	 * milliseconds; the reply's data goes to out.resData.
	 */
	public int device_sendGen2Cmd(byte[] cmd, byte[] data, Gen2DataStruct out, int timeout) {
		if (cmd == null || cmd.length != 2)
			return ErrorCodeInfo.RETURN_CODE_INVALID_PARAMETER;
		ResDataStruct res = new ResDataStruct();
		int rc = exchange(cmd[0], cmd[1], data, res, Math.max(1, (timeout + 999) / 1000));
		if (out != null)
			out.resData = res.resData;
		return rc;
	}

	// ---- cards, PIN and FeliCa ----

	/** Seconds a keypad entry waits for the cardholder. */
	private static final int ENTRY_TIMEOUT = 60;
	/** Bytes of APDU data per chained part, so that a part stays within 255 bytes. */
	private static final int APDU_PART = 249;

	/** The parts one after the other; a null part adds nothing. */
	private static byte[] joinParts(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			if (p != null)
				out.write(p, 0, p.length);
		return out.toByteArray();
	}

	/** A one-byte length, then the bytes. */
	private static byte[] withLength(byte[] b) {
		return joinParts(new byte[] {(byte) (b == null ? 0 : b.length)}, b);
	}

	/** Contact slot state (8D-03): the reader answers 1 when a card is inserted, 2 when removed. */
	public int icc_getICCReaderStatus(ICCReaderStatusStruct ICCStatus) {
		ResDataStruct res = new ResDataStruct();
		int rc = exchange(0x8D, 0x03, null, res, DEFAULT_TIMEOUT);
		if (rc == 0 && ICCStatus != null)
			ICCStatus.cardSeated = res.resData.length > 0 && res.resData[0] == 1;
		return rc;
	}

	/**
	 * Powers the contact card (8D-01). atrPPS.resData: [0] ATR length, [1] IFSC, [2..3] T=0 WI + CWI,
	 * [4..5] T=1 BWI + CWI, [6..] ATR. With no card seated, the reader's status.
	 */
	public int icc_powerOnICC(ResDataStruct atrPPS) {
		return exchange(0x8D, 0x01, null, atrPPS, DEFAULT_TIMEOUT);
	}

	public int icc_powerOffICC(ResDataStruct respData) {
		return exchange(0x8D, 0x02, null, respData, DEFAULT_TIMEOUT);
	}

	/** Pass-through mode (2C-01, data 01): APDUs may then go to the contactless card. */
	public int icc_passthroughOnICC() {
		return exchange(0x2C, 0x01, new byte[] {1}, null, DEFAULT_TIMEOUT);
	}

	public int icc_passthroughOffICC() {
		return exchange(0x2C, 0x01, new byte[] {0}, null, DEFAULT_TIMEOUT);
	}

	/**
	 * Sends an APDU (8D-09, data [size][APDU]) or a TLV with tag 28 (8D-08, data as given); the
	 * card's answer, data then SW1 SW2, is in respData.resData. An APDU over 255 bytes goes in
	 * ISO 7816-4 chained parts: CLA bit 0x10 set on all parts but the last, each answered 9000.
	 */
	public int icc_exchangeAPDU(byte[] dataIn, ResDataStruct respData) {
		if (dataIn == null || dataIn.length < 4)
			return ErrorCodeInfo.RETURN_CODE_INVALID_PARAMETER;
		if (dataIn[0] == 0x28)
			return exchange(0x8D, 0x08, dataIn, respData, DEFAULT_TIMEOUT);
		if (dataIn.length <= 255)
			return exchange(0x8D, 0x09, withLength(dataIn), respData, DEFAULT_TIMEOUT);
		boolean ext = dataIn[4] == 0;
		int start = ext ? 7 : 5;
		int end = start + (ext ? ((dataIn[5] & 0xFF) << 8) | (dataIn[6] & 0xFF) : dataIn[4] & 0xFF);
		if (end > dataIn.length)
			return ErrorCodeInfo.RETURN_CODE_INVALID_PARAMETER;
		ResDataStruct res = respData != null ? respData : new ResDataStruct();
		for (int at = start; ; at += APDU_PART) {
			int n = Math.min(APDU_PART, end - at);
			boolean last = at + n == end;
			// the last part keeps a short Le (00) when the APDU had one
			byte[] part = new byte[5 + n + (last && end < dataIn.length ? 1 : 0)];
			part[0] = (byte) (last ? dataIn[0] : dataIn[0] | 0x10);
			System.arraycopy(dataIn, 1, part, 1, 3);
			part[4] = (byte) n;
			System.arraycopy(dataIn, at, part, 5, n);
			int rc = exchange(0x8D, 0x09, withLength(part), res, DEFAULT_TIMEOUT);
			if (rc != 0 || last)
				return rc;
			byte[] r = res.resData;
			if (r.length < 2 || r[r.length - 2] != (byte) 0x90 || r[r.length - 1] != 0)
				return rc;
		}
	}

	/**
	 * Shows message and gets a PIN (62-01), sent as panKeyType, [len] PAN, max, min, [len] message.
	 * respData.resData: the KSN (10 bytes), then the encrypted PIN block (8 bytes).
	 */
	public int pin_displayMessageGetEncryptedPIN(byte panKeyType, byte[] pan, byte pinMaxLen, byte pinMinLen,
			byte[] message, ResDataStruct respData) {
		byte[] data = joinParts(new byte[] {panKeyType}, withLength(pan), new byte[] {pinMaxLen, pinMinLen}, withLength(message));
		return exchange(0x62, 0x01, data, respData, ENTRY_TIMEOUT);
	}

	/** A keypad entry: mode, max, min, [len] message, [len] signature; the keys are in respData. */
	private int keyEntry(int sub, byte displayMode, byte max, byte min, byte[] message, byte[] messageSIG,
			ResDataStruct respData) {
		byte[] data = joinParts(new byte[] {displayMode, max, min}, withLength(message), withLength(messageSIG));
		return exchange(0x62, sub, data, respData, ENTRY_TIMEOUT);
	}

	/** Numeric entry (62-02); respData.resData holds the digits entered, as ASCII. */
	public int pin_displayMessageGetNumericKey(byte displayMode, byte maxKeyPress, byte minKeyPress, byte[] message,
			byte[] messageSIG, ResDataStruct respData) {
		return keyEntry(0x02, displayMode, maxKeyPress, minKeyPress, message, messageSIG, respData);
	}

	/** Amount entry (62-03); respData.resData holds the amount entered, as ASCII. */
	public int pin_displayMessageGetAmount(byte displayMode, byte maxKeyPress, byte minKeyPress, byte[] message,
			byte[] messageSIG, ResDataStruct respData) {
		return keyEntry(0x03, displayMode, maxKeyPress, minKeyPress, message, messageSIG, respData);
	}

	/** The function key pressed (62-04), as ASCII in respData.resData. */
	public int pin_getFunctionKey(ResDataStruct respData) {
		return exchange(0x62, 0x04, null, respData, ENTRY_TIMEOUT);
	}

	/** Cancels the keypad entry (62-05); the entry then ends with READER_STATUS + 0x0E. */
	public int pin_cancelPINEntry() {
		return exchange(0x62, 0x05, null, null, DEFAULT_TIMEOUT);
	}

	/** Hands the reader a PIN entered on the phone (62-06): keyCode, [len] KSN, [len] PIN. */
	public int emv_callbackResponsePIN(int keyCode, byte[] KSN, byte[] PIN) {
		return exchange(0x62, 0x06, joinParts(new byte[] {(byte) keyCode}, withLength(KSN), withLength(PIN)), null, DEFAULT_TIMEOUT);
	}

	/**
	 * A FeliCa command (2C-sub). Block lists are 2-byte elements (80, block number); replies hold
	 * the card's status flags 1 and 2, then any block data; a card error comes with the reader's
	 * status 0x0A and the flags in respData.resData.
	 */
	private int felica(int sub, ResDataStruct respData, byte[]... parts) {
		return exchange(0x2C, sub, joinParts(parts), respData, DEFAULT_TIMEOUT);
	}

	/** Mutual authentication with the 16-byte key (2C-10). */
	public int felica_authentication(byte[] key) {
		if (key == null || key.length != 16)
			return ErrorCodeInfo.RETURN_CODE_INVALID_PARAMETER;
		return felica(0x10, null, key);
	}

	/** Reads blocks after authentication (2C-11): flags, block data, then an 8-byte MAC. */
	public int felica_readWithMac(int block_count, byte[] block_list, ResDataStruct respData) {
		return felica(0x11, respData, new byte[] {(byte) block_count}, block_list);
	}

	/** Writes blocks after authentication (2C-12); block_list holds the elements, then 16 bytes a block. */
	public int felica_writeWithMac(byte block_count, byte[] block_list) {
		return felica(0x12, null, new byte[] {block_count}, block_list);
	}

	/** Reads blocks of a service (2C-13); rCommand is the block list. */
	public int felica_read(byte[] service_code, int block_count, byte[] rCommand, ResDataStruct respData) {
		return felica(0x13, respData, service_code, new byte[] {(byte) block_count}, rCommand);
	}

	/** Writes blocks of a service (2C-14); rCommand is the block list, block_data 16 bytes a block. */
	public int felica_write(byte[] service_code, int block_count, byte[] rCommand, byte[] block_data,
			ResDataStruct respData) {
		return felica(0x14, respData, service_code, new byte[] {(byte) block_count}, rCommand, block_data);
	}

	/** Polls by system code (2C-15); respData.resData: IDm (8 bytes), then PMm (8 bytes). */
	public int felica_poll(byte[] systemCode, ResDataStruct respData) {
		return felica(0x15, respData, systemCode);
	}

	/** Key versions of 2-byte node codes (2C-16): the count, then a version a node (FFFF: none). */
	public int felica_requestService(byte[] parameterCode, ResDataStruct respData) {
		int n = parameterCode == null ? 0 : parameterCode.length / 2;
		return felica(0x16, respData, new byte[] {(byte) n}, parameterCode);
	}

	/** Selects the AID on the card in the field (2C-17); the card's answer is in respData. */
	public int felica_SendCommand(byte[] aid, ResDataStruct respData) {
		return felica(0x17, respData, aid);
	}

	// ---- settings, screens and logs ----

	/*
	 * Commands used here (cmd-sub). The reader's: 01-01 poll mode, 01-02 user interface, 25-02/25-04
	 * get time/date, 25-01/25-03 set time/date, 81-0B KSN, 04-11/04-12 get/set merchant record.
	 * Chosen: 01-03 burst mode, 01-04/01-0A set/get source, 01-06 Bluetooth parameters, 01-07
	 * audio jack settings, 01-08 defaults, 01-09 settings check value, 29-10 DeviceTree version,
	 * 84-01 load certificate, 84-10 install, 84-11 uninstall, 84-12 run, 84-13 app part, 84-14
	 * app end, 84-20 read file.
	 * LCD, all 61 (61-FF is the reader's screen event): 10 clear display, 11 create, 12 destroy,
	 * 13 show, 14 active screen, 15 clone, 16/17/18 store/load/clear screen info, 19 backlight,
	 * 1A link message id, 1B button event; 20-26 add button/text/image/video/ext video/LED/Ethernet,
	 * 27 label, 28 colour, 29 position, 2A remove item; 30 all screens, 31 all objects, 32/33
	 * screen by name/id, 34/35 objects by name/id. LCD replies are records: screen id (2), object id
	 * (2), screen name NUL, object name NUL, long-press byte.
	 */
	private static final int MAX_MERCHANT_TEXT = 32, MAX_BT_NAME = 14, MAX_FILE_READ = 2000, APP_PART = 512;
	private static final String LOG_PREFIX = "IDT_Log_Txt_";

	/**
	 * Data of a command from parts: a String as its bytes and a NUL, an Integer as 2 bytes
	 * big-endian, a Byte as one byte, a byte[] as it is; null when a part is null.
	 */
	private static byte[] pack(Object... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (Object p : parts) {
			byte[] raw;
			if (p instanceof String)
				raw = (p + "\0").getBytes(java.nio.charset.StandardCharsets.US_ASCII);
			else if (p instanceof Integer)
				raw = new byte[] {(byte) ((Integer) p >> 8), (byte) (int) (Integer) p};
			else if (p instanceof Byte)
				raw = new byte[] {(Byte) p};
			else if (p instanceof byte[])
				raw = (byte[]) p;
			else
				return null;
			b.write(raw, 0, raw.length);
		}
		return b.toByteArray();
	}

	private static byte[] int32(int v) {
		return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}

	/** One exchange of the packed parts; a null part is an invalid parameter. */
	private int call(int cmd, int sub, ResDataStruct out, Object... parts) {
		byte[] data = pack(parts);
		return data == null ? ErrorCodeInfo.RETURN_CODE_INVALID_PARAMETER : exchange(cmd, sub, data, out, DEFAULT_TIMEOUT);
	}

	/** One exchange whose reply's data is copied into out from off on. */
	private int read(int cmd, int sub, byte[] out, int off) {
		ResDataStruct res = new ResDataStruct();
		int rc = exchange(cmd, sub, null, res, DEFAULT_TIMEOUT);
		if (rc == 0)
			System.arraycopy(res.resData, 0, out, off, Math.min(res.resData.length, out.length - off));
		return rc;
	}

	/** The NUL-terminated text at d[from..]; end[0] gets the index after its NUL. */
	private static String text(byte[] d, int from, int[] end) {
		int e = from;
		while (e < d.length && d[e] != 0)
			e++;
		end[0] = e + 1;
		return new String(d, from, e - from, java.nio.charset.StandardCharsets.US_ASCII);
	}

	/** data gets [0..3] the date yyyyMMdd and [4..5] time HHmm, in BCD. */
	public int device_getRTCDateTime(byte[] data) {
		if (data == null || data.length < 6)
			return ErrorCodeInfo.RETURN_CODE_INVALID_PARAMETER;
		int rc = read(0x25, 0x04, data, 0);
		return rc != 0 ? rc : read(0x25, 0x02, data, 4);
	}

	/** data: [0..3] date yyyyMMdd and [4..5] time HHmm, in BCD; unused values 00. */
	public int device_setRTCDateTime(byte[] data) {
		if (data == null || data.length < 6)
			return ErrorCodeInfo.RETURN_CODE_INVALID_PARAMETER;
		int rc = call(0x25, 0x03, null, Arrays.copyOf(data, 4));
		return rc != 0 ? rc : call(0x25, 0x01, null, Arrays.copyOfRange(data, 4, 6));
	}

	/** resKSN.stringArray: [0] the KSN, [1] the key index, as hex. */
	public int device_getKSN(byte KeyNameIndex, byte[] keySlot, ResDataStruct resKSN) {
		int rc = call(0x81, 0x0B, resKSN, KeyNameIndex, keySlot);
		if (rc == 0 && resKSN != null && resKSN.resData.length >= 10)
			resKSN.stringArray = new String[] {Common.base16Encode(Arrays.copyOf(resKSN.resData, 10)),
					Common.base16Encode(Arrays.copyOfRange(resKSN.resData, 10, resKSN.resData.length))};
		return rc;
	}

	/** Merchant ID and URL are at most 32 characters each. */
	public int device_setMerchantRecord(int index, boolean enabled, String merchantID, String merchantURL) {
		if (merchantID != null && merchantID.length() > MAX_MERCHANT_TEXT
				|| merchantURL != null && merchantURL.length() > MAX_MERCHANT_TEXT)
			return ErrorCodeInfo.RETURN_CODE_INVALID_PARAMETER;
		return call(0x04, 0x12, null, (byte) index, (byte) (enabled ? 1 : 0), merchantID, merchantURL);
	}

	/** resData: index, enabled, ID NUL, URL NUL; stringArray: [0] ID, [1] URL. */
	public int device_getMerchantRecord(int index, ResDataStruct respData) {
		int rc = call(0x04, 0x11, respData, (byte) index);
		if (rc == 0 && respData != null && respData.resData.length > 2) {
			int[] end = new int[1];
			String id = text(respData.resData, 2, end);
			String url = end[0] < respData.resData.length ? text(respData.resData, end[0], end) : "";
			respData.stringArray = new String[] {id, url};
		}
		return rc;
	}

	/** 0 turns burst mode on, 1 off. */
	public int device_setBurstMode(byte mode) {
		return call(0x01, 0x03, null, mode);
	}

	/** 00 event based, 01 continuous 1-byte data. */
	public int device_setPollMode(byte mode) {
		return call(0x01, 0x01, null, mode);
	}

	public int device_controlUserInterface(byte[] values) {
		return call(0x01, 0x02, null, values);
	}

	/** data[0]: the input method the reader keeps. */
	public int device_setSource(byte[] data) {
		return data == null || data.length == 0 ? ErrorCodeInfo.RETURN_CODE_INVALID_PARAMETER : call(0x01, 0x04, null, data[0]);
	}

	public int device_getSource(byte[] data) {
		return data == null || data.length == 0 ? ErrorCodeInfo.RETURN_CODE_INVALID_PARAMETER : read(0x01, 0x0A, data, 0);
	}

	/** deviceName is at most 14 characters. */
	public int device_setBluetoothParameters(String deviceName, byte[] currentPassword, byte[] newPassword) {
		if (deviceName == null || deviceName.length() > MAX_BT_NAME || currentPassword == null || newPassword == null)
			return ErrorCodeInfo.RETURN_CODE_INVALID_PARAMETER;
		return call(0x01, 0x06, null, deviceName, (byte) currentPassword.length, currentPassword,
				(byte) newPassword.length, newPassword);
	}

	public int device_ReviewAudioJackSetting(ResDataStruct respData) {
		return exchange(0x01, 0x07, null, respData, DEFAULT_TIMEOUT);
	}

	/** Sets every reader setting back to its default. */
	public int msr_defaultAllSetting() {
		return exchange(0x01, 0x08, null, null, DEFAULT_TIMEOUT);
	}

	/** A check value of the reader's current settings. */
	public int device_reviewAllSetting(ResDataStruct respData) {
		return exchange(0x01, 0x09, null, respData, DEFAULT_TIMEOUT);
	}

	public int device_getDeviceTreeVersion(StringBuilder devicetreeVersion) {
		return exchangeText(0x29, 0x10, devicetreeVersion);
	}

	/** value: the certificate index, 00..0D. */
	public int device_loadCertCA(byte value, byte[] CACertData) {
		return call(0x84, 0x01, null, value, CACertData);
	}

	public int device_rrcInstallApp(String dataIn) {
		return call(0x84, 0x10, null, dataIn);
	}

	public int device_rrcUninstallApp(String dataIn) {
		return call(0x84, 0x11, null, dataIn);
	}

	/** Runs an installed app. */
	public int device_rrcRunApp(String dataIn) {
		return call(0x84, 0x12, null, dataIn);
	}

	/** Sends the zip file's bytes to the reader in parts, then the app's name and size. */
	public int device_rrcDownloadApp(String zipFileName, String appName) {
		byte[] zip;
		try {
			zip = java.nio.file.Files.readAllBytes(new java.io.File(zipFileName).toPath());
		} catch (Exception e) {
			return ErrorCodeInfo.RETURN_CODE_EXCEPTION_ERROR;
		}
		for (int off = 0; off < zip.length; off += APP_PART) {
			int rc = call(0x84, 0x13, null, int32(off), Arrays.copyOfRange(zip, off, Math.min(zip.length, off + APP_PART)));
			if (rc != 0)
				return rc;
		}
		return call(0x84, 0x14, null, appName, int32(zip.length));
	}

	/** Reads at most 2000 bytes from offset of a file on the reader's SD card. */
	public int device_readFileFromSD(String directoryName, String filename, int offset, int numBytes, ResDataStruct respData) {
		if (offset < 0 || numBytes < 0 || numBytes > MAX_FILE_READ)
			return ErrorCodeInfo.RETURN_CODE_INVALID_PARAMETER;
		return call(0x84, 0x20, respData, directoryName, filename, int32(offset), numBytes);
	}

	public void log_setVerboseLoggingEnable(boolean bEnable) {
		UMLog.setEnableVerbose(bEnable);
	}

	/** Saves the log in files/Log under the app's files directory, one file a day. */
	public void log_setSaveLogEnable(boolean bEnable) {
		if (bEnable && context != null)
			UMLog.open(logDir(), LOG_PREFIX);
		else
			UMLog.close();
	}

	/** Deletes the saved logs: RETURN_CODE_DO_SUCCESS, or RETURN_CODE_EXCEPTION_ERROR. */
	public int log_deleteLogs() {
		try {
			UMLog.deleteLogs(logDir(), LOG_PREFIX);
			return ErrorCodeInfo.RETURN_CODE_DO_SUCCESS;
		} catch (Exception e) {
			return ErrorCodeInfo.RETURN_CODE_EXCEPTION_ERROR;
		}
	}

	private java.io.File logDir() {
		return new java.io.File(context.getFilesDir(), "Log");
	}

	/** An LCD command 61-sub; the reply's first record fills one, all of them fill many. */
	private int lcd(int sub, IDTLCDData one, java.util.List<IDTLCDData> many, Object... parts) {
		ResDataStruct res = new ResDataStruct();
		int rc = call(0x61, sub, res, parts);
		if (rc != 0)
			return rc;
		if (many != null)
			many.clear();
		int[] end = new int[1];
		for (int p = 0; p + 4 < res.resData.length; p = end[0] + 1) {
			byte[] d = res.resData;
			IDTLCDData r = p == 0 && one != null ? one : new IDTLCDData();
			r.screenID = ((d[p] & 0xFF) << 8) | (d[p + 1] & 0xFF);
			r.objectID = ((d[p + 2] & 0xFF) << 8) | (d[p + 3] & 0xFF);
			r.screenName = text(d, p + 4, end);
			r.objectName = text(d, Math.min(end[0], d.length), end);
			r.longPressed = end[0] < d.length ? d[end[0]] : 0;
			if (many != null)
				many.add(r);
		}
		return rc;
	}

	public int lcd_clearDisplay() {
		return lcd(0x10, null, null);
	}

	public int lcd_createScreen(String screenName, IDTLCDData returnItem) {
		return lcd(0x11, returnItem, null, screenName);
	}

	public int lcd_destroyScreen(String screenName) {
		return lcd(0x12, null, null, screenName);
	}

	public int lcd_showScreen(String screenName) {
		return lcd(0x13, null, null, screenName);
	}

	public int lcd_getActiveScreen(IDTLCDData returnItem) {
		return lcd(0x14, returnItem, null);
	}

	public int lcd_cloneScreen(String screenName, String clonedName, IDTLCDData returnItem) {
		return lcd(0x15, returnItem, null, screenName, clonedName);
	}

	public int lcd_storeScreenInfo() {
		return lcd(0x16, null, null);
	}

	public int lcd_loadScreenInfo() {
		return lcd(0x17, null, null);
	}

	public int lcd_clearScreenInfo() {
		return lcd(0x18, null, null);
	}

	public int lcd_setBacklight(boolean isBacklightOn, byte mode) {
		return lcd(0x19, null, null, (byte) (isBacklightOn ? 1 : 0), mode);
	}

	public int lcd_linkUIWithTransactionMessageId(byte mode, String screenId) {
		return lcd(0x1A, null, null, mode, screenId);
	}

	/** The last button event: screen, object and long press. */
	public int lcd_getButtonEvent(IDTLCDData returnItem) {
		return lcd(0x1B, returnItem, null);
	}

	public int lcd_addButton(String screenID, String objectID, byte buttonType, byte alignment, int x, int y, String label,
			IDTLCDData returnItem) {
		return lcd(0x20, returnItem, null, screenID, objectID, alignment, x, y, buttonType, label);
	}

	public int lcd_addText(String screenID, String objectID, byte alignment, int x, int y, int w, int h, byte fontID,
			byte[] color, String text, IDTLCDData returnItem) {
		return lcd(0x21, returnItem, null, screenID, objectID, alignment, x, y, w, h, fontID, color, text);
	}

	public int lcd_addImage(String screenID, String objectID, byte alignment, int x, int y, String imageFileName,
			IDTLCDData returnItem) {
		return lcd(0x22, returnItem, null, screenID, objectID, alignment, x, y, imageFileName);
	}

	public int lcd_addVideo(String screenID, String objectID, byte alignment, int x, int y, String videoFileName,
			IDTLCDData returnItem) {
		return lcd(0x23, returnItem, null, screenID, objectID, alignment, x, y, videoFileName);
	}

	public int lcd_addExtVideo(String screenID, String objectID, byte alignment, int x, int y, byte mode, byte numVideos,
			String videoIDs, IDTLCDData returnItem) {
		return lcd(0x24, returnItem, null, screenID, objectID, alignment, x, y, mode, numVideos, videoIDs);
	}

	public int lcd_addLED(String screenID, String objectID, byte alignment, int x, int y, IDTLCDData returnItem,
			byte[] ledColor) {
		return lcd(0x25, returnItem, null, screenID, objectID, alignment, x, y, ledColor);
	}

	public int lcd_addEthernet(String screenID, String objectID, byte alignment, int x, int y, IDTLCDData returnItem) {
		return lcd(0x26, returnItem, null, screenID, objectID, alignment, x, y);
	}

	public int lcd_updateLabel(String targetScreen, String targetObject, String label) {
		return lcd(0x27, null, null, targetScreen, targetObject, label);
	}

	public int lcd_updateColor(String targetScreen, String targetObject, byte[] color) {
		return lcd(0x28, null, null, targetScreen, targetObject, color);
	}

	public int lcd_updatePosition(String targetScreen, String targetObject, byte anchor, int new_xCord, int new_yCord) {
		return lcd(0x29, null, null, targetScreen, targetObject, anchor, new_xCord, new_yCord);
	}

	public int lcd_removeItem(String screenName, String objectName) {
		return lcd(0x2A, null, null, screenName, objectName);
	}

	public int lcd_getAllScreens(java.util.List<IDTLCDData> IDTScreenInfos) {
		return lcd(0x30, null, IDTScreenInfos);
	}

	public int lcd_getAllObjects(String screenID, java.util.List<IDTLCDData> IDTScreenInfos) {
		return lcd(0x31, null, IDTScreenInfos, screenID);
	}

	public int lcd_queryScreenbyName(String query, IDTLCDData returnItem) {
		return lcd(0x32, returnItem, null, query);
	}

	public int lcd_queryScreenbyID(int query, IDTLCDData returnItem) {
		return lcd(0x33, returnItem, null, query);
	}

	public int lcd_queryObjectbyName(String query, java.util.List<IDTLCDData> foundItems) {
		return lcd(0x34, null, foundItems, query);
	}

	public int lcd_queryObjectbyID(int query, java.util.List<IDTLCDData> foundItems) {
		return lcd(0x35, null, foundItems, query);
	}

	// ---- firmware update ----

	private FirmwareUpdateTool fwTool;
	/** True from the start of a firmware update until its result: the SDK is busy. */
	private volatile boolean updating;

	/** Sets the tool whose FirmwareUpdateToolMsg gets the progress and result of an update. */
	public void setIDT_Device(FirmwareUpdateTool fwTool) {
		this.fwTool = fwTool;
	}

	/**
	 * Updates the reader's firmware with an image: type says which part it writes; null (auto)
	 * takes it from the image's header: a "FWPK" package, else the application. Returns at once;
	 * progress and result go to the tool's FirmwareUpdateToolMsg.
	 */
	public int device_updateFirmware(byte[] dataIn, FIRMWARE_UPDATE_TYPES firmwareUpdateType) {
		if (dataIn == null || dataIn.length < 4)
			return ErrorCodeInfo.RETURN_CODE_INVALID_PARAMETER;
		if (audio != null)
			return audioUpdateFirmware(dataIn);
		FIRMWARE_UPDATE_TYPES type = firmwareUpdateType;
		if (type == null)
			type = new String(dataIn, 0, 4, StandardCharsets.US_ASCII).equals("FWPK")
					? FIRMWARE_UPDATE_TYPES.FU_PACKAGE_DOWNLOAD : FIRMWARE_UPDATE_TYPES.FU_APPLICATION;
		return startUpdate(dataIn, null, type);
	}

	/** Updates the reader's firmware by a script: TIMEOUT:, SLEEP:, SEND: and WAIT: lines. */
	public int device_updateFirmware(String[] firmwareUpdateData) {
		if (firmwareUpdateData == null || firmwareUpdateData.length == 0)
			return ErrorCodeInfo.RETURN_CODE_INVALID_PARAMETER;
		return startUpdate(null, firmwareUpdateData, null);
	}

	/**
	 * Runs the update in the zip file meant for the reader's product id: the entry whose name holds
	 * the id as 4 hex digits, a script when the name ends in .txt, else an image. False when there
	 * is none, it cannot be read (a password-protected entry cannot), or the update does not start.
	 */
	public boolean device_updateFirmwareWithZipFile(String filePath) {
		String pid = String.format("%04X", productId);
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(filePath)) {
			for (java.util.zip.ZipEntry e : java.util.Collections.list(zip.entries())) {
				String name = new java.io.File(e.getName()).getName();
				if (e.isDirectory() || !name.toUpperCase(java.util.Locale.ROOT).contains(pid))
					continue;
				byte[] data;
				try (java.io.InputStream in = zip.getInputStream(e)) {
					data = in.readAllBytes();
				}
				if (name.toLowerCase(java.util.Locale.ROOT).endsWith(".txt"))
					return device_updateFirmware(new String(data, StandardCharsets.US_ASCII).split("\\r?\\n")) == 0;
				return device_updateFirmware(data, null) == 0;
			}
		} catch (java.io.IOException | RuntimeException e) {
			UMLog.w(TAG, "firmware zip not read: " + e);
		}
		return false;
	}

	private int startUpdate(byte[] image, String[] script, FIRMWARE_UPDATE_TYPES type) {
		FirmwareUpdateTool tool = fwTool;
		if (tool == null)
			return ErrorCodeInfo.RETURN_CODE_INVALID_PARAMETER;
		if (!device_isConnected())
			return ErrorCodeInfo.RETURN_CODE_NOT_CONNECTED;
		// the BLE update thread takes only a package and the RS232 one only a script; given
		// anything else it ends without a result, which would leave the SDK busy
		if (btle != null && type != FIRMWARE_UPDATE_TYPES.FU_PACKAGE_DOWNLOAD || rs232 != null && script == null)
			return ErrorCodeInfo.RETURN_CODE_NOT_SUPPORTED;
		synchronized (this) {
			if (updating)
				return ErrorCodeInfo.RETURN_CODE_BUSY;
			updating = true;
		}
		if (type != null)
			Common.update_type = type;
		FirmwareUpdateTool.FMStruct fm = image != null ? tool.makeFMStruct(image) : tool.makeFMStruct(script);
		if (!runUpdate(new UpdateRelay(tool.getMsg(), fm), fm)) {
			updating = false;
			return ErrorCodeInfo.RETURN_CODE_NOT_CONNECTED;
		}
		return ErrorCodeInfo.RETURN_CODE_DO_SUCCESS;
	}

	/** Starts the current transport's update thread. */
	private boolean runUpdate(FirmwareUpdateToolMsg relay, FirmwareUpdateTool.FMStruct fm) {
		IDTechUsbHid u = usb;
		IDTechBluetoothLE b = btle;
		IDTechRS232 r = rs232;
		return b != null ? b.updateFirmware(relay, fm) : u != null ? u.updateFirmware(relay, fm) : r != null && r.updateFirmware(relay, fm);
	}

	/**
	 * Hands the transport's progress and result to the app's receiver. After 310 (the reader is in
	 * its boot loader) it starts the second pass once the first pass's thread has ended.
	 */
	private class UpdateRelay implements FirmwareUpdateToolMsg {
		private final FirmwareUpdateToolMsg app;
		private final FirmwareUpdateTool.FMStruct fm;
		private boolean secondPass;

		UpdateRelay(FirmwareUpdateToolMsg app, FirmwareUpdateTool.FMStruct fm) {
			this.app = app;
			this.fm = fm;
		}

		@Override
		public void onReceiveMsgUpdateFirmwareProgress(int percent) {
			if (app != null)
				app.onReceiveMsgUpdateFirmwareProgress(percent);
		}

		@Override
		public void onReceiveMsgUpdateFirmwareResult(int code) {
			boolean again = code == FW_FIRST_PASS_DONE && !secondPass;
			if (!again)
				updating = false;
			if (app != null)
				app.onReceiveMsgUpdateFirmwareResult(code);
			if (!again)
				return;
			secondPass = true;
			Thread firstPass = Thread.currentThread();
			new Thread(() -> {
				try {
					firstPass.join(FW_PASS_END_MS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				if (firstPass.isAlive() || !runUpdate(this, fm))
					onReceiveMsgUpdateFirmwareResult(FW_FAILED);
			}, "fw-second-pass").start();
		}
	}

	private static final int FW_FIRST_PASS_DONE = 310, FW_FAILED = 303, FW_PASS_END_MS = 10000;

	// ---- transactions ----
	/*
	 * Commands (chosen; the USB transport already takes a 60 reply to 61-01): 60-10 start, 60-11
	 * authenticate, 60-12 complete, 60-13 next event, 60-14 cancel (data 01: also forget the
	 * result), 60-15 result tags, 60-16 menu answer, 60-17 online result, 60-18 poll for token,
	 * 60-19 last card data, 60-20 arm the swipe, 60-21 disarm it.
	 * Start data: flags (01 force online, 02 fallback allowed, 04 fast EMV), interfaces (as tag
	 * DFEF37: 01 swipe, 02 contactless, 04 contact), timeout (seconds, 2 bytes), then TLV 9F02,
	 * 9F03, 9C and the caller's tags. Complete data: commError (1), then TLV 8A, 91, 71 and the
	 * caller's. An event (the reply to 60-13, empty while there is none): 01 prompt (mode, timeout,
	 * lines separated by LF), 02 contactless event (event, scheme, data), 03 result (code 2 bytes,
	 * card type, TLV), 04 swipe (the clear tracks). Card data of a swipe in TLV is in tag DFEE23.
	 * The tracks of an armed swipe come unsolicited as message 23-00, to the USB swipe path.
	 */
	private static final int TX = 0x60, EV_PROMPT = 1, EV_CTLS = 2, EV_RESULT = 3, EV_SWIPE = 4;
	private static final int IF_SWIPE = 1, IF_CTLS = 2, IF_CONTACT = 4, IF_ALL = 7;
	private static final int GO_ONLINE = 0x04, AUTHENTICATE_NEXT = 0x10, TIME_OUT = 0x08;
	/** Milliseconds between two asks for the reader's next event. */
	private static final int EVENT_POLL = 50;
	/** Empty swipe polls a second: each takes at least 200 ms. */
	private static final int SWIPE_POLLS = 5;
	private static volatile boolean allowFallback = true, autoAuthenticate = true, autoComplete = true;
	/** Set by WorldPay and the audio jack; kept for them. */
	public static int maxLoopNum;
	public static volatile boolean readyForNextCommand;
	private final Object txLock = new Object();
	/** Counts starts and cancels: a worker of an older count stops. */
	private final java.util.concurrent.atomic.AtomicInteger txGen = new java.util.concurrent.atomic.AtomicInteger();
	private volatile Thread txWorker;
	private volatile int txTimeout, txCardType;
	/** What emv_setTransactionParameters stored, or null. */
	private volatile Object[] txParams;

	public static void emv_allowFallback(boolean allow) {
		allowFallback = allow;
	}

	public static void emv_setAutoAuthenticateTransaction(boolean auto) {
		autoAuthenticate = auto;
	}

	public static boolean emv_getAutoAuthenticateTransaction() {
		return autoAuthenticate;
	}

	public static void emv_setAutoCompleteTransaction(boolean auto) {
		autoComplete = auto;
	}

	public static boolean emv_getAutoCompleteTransaction() {
		return autoComplete;
	}

	/** One transaction command; the worker and the caller's thread take turns. */
	private int txCmd(int sub, byte[] data, ResDataStruct out) {
		synchronized (txLock) {
			return exchange(TX, sub, data, out, DEFAULT_TIMEOUT);
		}
	}

	/** One TLV data item. */
	private static byte[] tlv(String tag, byte[] value) {
		int n = value.length;
		byte[] len = n < 0x80 ? new byte[] {(byte) n} : n < 0x100 ? new byte[] {(byte) 0x81, (byte) n}
				: new byte[] {(byte) 0x82, (byte) (n >> 8), (byte) n};
		return joinParts(Common.base16Decode(tag), len, value);
	}

	/** An amount in minor units as 6 bytes of BCD. */
	private static byte[] bcdAmount(double amount) {
		return Common.base16Decode(String.format("%012d", Math.round(amount * 100)));
	}

	private int startTx(double amount, double amtOther, int type, int timeout, byte[] tags, int ifaces, int flags,
			int cardType) {
		if (isCommandRunning)
			return ErrorCodeInfo.RETURN_CODE_BUSY;
		flags |= allowFallback ? 2 : 0;
		byte[] data = joinParts(new byte[] {(byte) flags, (byte) ifaces, (byte) (timeout >> 8), (byte) timeout},
				tlv("9F02", bcdAmount(amount)), tlv("9F03", bcdAmount(amtOther)), tlv("9C", new byte[] {(byte) type}), tags);
		int gen = txGen.incrementAndGet();
		int rc = txCmd(0x10, data, null);
		if (rc != 0)
			return rc;
		isCommandRunning = true;
		txTimeout = timeout;
		txCardType = cardType;
		follow(gen);
		return rc;
	}

	/** Starts the worker that takes the reader's events until a result ends this step. */
	private void follow(int gen) {
		Thread t = new Thread(() -> events(gen), "transaction");
		t.setDaemon(true);
		txWorker = t;
		t.start();
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Takes the reader's events and hands them to the listener, until a result or a cancel. */
	private void events(int gen) {
		long end = System.currentTimeMillis() + (txTimeout + 5) * 1000L;
		ResDataStruct res = new ResDataStruct();
		while (txGen.get() == gen) {
			int rc = txCmd(0x13, null, res);
			byte[] d = res.resData;
			if (txGen.get() != gen)
				return;
			if (rc != 0 || System.currentTimeMillis() > end) {
				// the reader stopped answering: the transaction ends as timed out
				txCmd(0x14, null, null);
				IDTEMVData e = new IDTEMVData();
				e.result = TIME_OUT;
				e.cardType = txCardType;
				endTx();
				deliver(e);
				return;
			}
			if (d == null || d.length == 0) {
				pause(EVENT_POLL);
				continue;
			}
			OnReceiverListener l = m_recListener;
			if (d[0] == EV_PROMPT && d.length >= 3) {
				String text = new String(d, 3, d.length - 3, java.nio.charset.StandardCharsets.US_ASCII);
				if (l != null)
					l.lcdDisplay(d[1], text.split("\n"), d[2]);
			} else if (d[0] == EV_CTLS && d.length >= 4) {
				if (l != null)
					l.ctlsEvent(d[1], d[2], d[3]);
			} else if (d[0] == EV_SWIPE) {
				IDTMSRData card = new IDTMSRData();
				Common.processCTLSData(Arrays.copyOfRange(d, 1, d.length), card);
				endTx();
				l = m_recListener;
				if (l != null)
					l.swipeMSRData(card);
				return;
			} else if (d[0] == EV_RESULT && d.length >= 4) {
				IDTEMVData e = emvData(d);
				if (e.result == AUTHENTICATE_NEXT && autoAuthenticate && txCmd(0x11, null, null) == 0)
					continue;
				if (e.result == GO_ONLINE && autoComplete && txCmd(0x12, new byte[] {1}, null) == 0)
					continue;
				if (e.result != AUTHENTICATE_NEXT && e.result != GO_ONLINE)
					endTx();
				txWorker = null;
				deliver(e);
				return;
			}
		}
	}

	private void deliver(IDTEMVData e) {
		OnReceiverListener l = m_recListener;
		if (l != null)
			l.emvTransactionData(e);
	}

	private void endTx() {
		txWorker = null;
		isCommandRunning = false;
	}

	/** A result event: 03, code (2), card type, TLV. */
	private static IDTEMVData emvData(byte[] d) {
		IDTEMVData e = new IDTEMVData();
		e.result = ((d[1] & 0xFF) << 8) | (d[2] & 0xFF);
		e.cardType = d[3];
		java.util.Map<String, java.util.Map<String, byte[]>> t = Common.processTLV(Arrays.copyOfRange(d, 4, d.length));
		e.unencryptedTags = t.get("tags");
		e.maskedTags = t.get("masked");
		e.encryptedTags = t.get("encrypted");
		if (e.unencryptedTags.containsKey("DFEE23")) {
			e.msr_cardData = new IDTMSRData();
			fillCard(e.msr_cardData, e.unencryptedTags);
		}
		return e;
	}

	/** Card data from the reader's tags: the tracks of DFEE23 (4 header bytes, then clear tracks). */
	private static void fillCard(IDTMSRData card, java.util.Map<String, byte[]> tags) {
		byte[] raw = tags.get("DFEE23");
		if (raw != null)
			Common.Response.parseCardClearData(raw, card);
		card.rawTrackData = raw;
		card.unencryptedTags = tags;
	}

	/** A step of a transaction under way (authenticate, complete): its events follow. */
	private int txStep(int sub, byte[] data) {
		int gen = txGen.get();
		int rc = txCmd(sub, data, null);
		if (rc == 0) {
			isCommandRunning = true;
			follow(gen);
		}
		return rc;
	}

	/** Stops the transaction under way; the reader is free afterwards. */
	private int cancelTx(byte[] data, ResDataStruct out) {
		txGen.incrementAndGet();
		Thread w = txWorker;
		int rc = txCmd(0x14, data, out);
		if (w != null && w != Thread.currentThread()) {
			try {
				w.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		endTx();
		return rc;
	}

	/** A contact EMV transaction; timeout in seconds. */
	public int emv_startTransaction(double amount, double amtOther, int transactionType, int timeout, byte[] tags,
			boolean forceOnline) {
		return startTx(amount, amtOther, transactionType, timeout, tags, IF_CONTACT, forceOnline ? 1 : 0, 0);
	}

	/** A contactless transaction; with data null, the parameters emv_setTransactionParameters stored. */
	public int ctls_startTransaction(double amount, double amtOther, int transactionType, int timeout, byte[] data) {
		Object[] p = txParams;
		if (data == null && p != null)
			return startTx((Double) p[0], (Double) p[1], (Integer) p[2], (Integer) p[3], (byte[]) p[4], IF_CTLS, 0, 1);
		return startTx(amount, amtOther, transactionType, timeout, data, IF_CTLS, 0, 1);
	}

	public int device_startTransaction(double amount, double amtOther, int transactionType, int timeout, byte[] tags) {
		return device_startTransaction(amount, amtOther, transactionType, timeout, tags, false);
	}

	/** A transaction on the interfaces tag DFEF37 of tags names (every interface without it). */
	public int device_startTransaction(double amount, double amtOther, int transactionType, int timeout, byte[] tags,
			boolean isFastEMV) {
		byte[] ifaces = Common.processTLVUnencrypted(tags).get("DFEF37");
		int i = ifaces != null && ifaces.length == 1 ? ifaces[0] & IF_ALL : IF_ALL;
		return startTx(amount, amtOther, transactionType, timeout, tags, i, isFastEMV ? 4 : 0, (i & IF_CTLS) != 0 ? 1 : 0);
	}

	/** Stores the parameters of the next contactless start with no data; nothing is sent. */
	public void emv_setTransactionParameters(double amount, double amtOther, int transactionType, int timeout,
			byte[] tags) {
		txParams = new Object[] {amount, amtOther, transactionType, timeout, tags};
	}

	/** Hands the card's data for authentication (after result 16). */
	public int emv_authenticateTransaction(byte[] TLV) {
		return txStep(0x11, TLV);
	}

	/** Hands the host's answer to the card (after result 4): 8A authCode, 91 IAD, 71 script. */
	public int emv_completeTransaction(boolean commError, byte[] authCode, byte[] IAD, byte[] issuerScript, byte[] TLV) {
		return txStep(0x12, joinParts(new byte[] {(byte) (commError ? 1 : 0)}, authCode == null ? null : tlv("8A", authCode),
				IAD == null ? null : tlv("91", IAD), issuerScript == null ? null : tlv("71", issuerScript), TLV));
	}

	public int device_cancelTransaction() {
		return cancelTx(null, null);
	}

	/** Cancels the transaction, and the reader forgets its result. */
	public int device_resetTransaction() {
		return cancelTx(new byte[] {1}, null);
	}

	public int emv_cancelTransaction(ResDataStruct respData) {
		return cancelTx(null, respData);
	}

	public int ctls_cancelTransaction() {
		return cancelTx(null, null);
	}

	/**
	 * The last transaction's tags that tagFilter lists (tags one after the other, 00 bytes
	 * skipped): "tags", "masked" and "encrypted" are put in tlvValues.
	 */
	public int emv_retrieveTransactionResult(byte[] tagFilter, java.util.Map<String, java.util.Map<String, byte[]>> tlvValues) {
		ResDataStruct res = new ResDataStruct();
		int rc = txCmd(0x15, tagFilter, res);
		if (rc == 0 && tlvValues != null)
			tlvValues.putAll(Common.processTLV(res.resData));
		return rc;
	}

	/** The card data of the last transaction or swipe. */
	public int device_getTransactionResults(IDTMSRData cardData) {
		ResDataStruct res = new ResDataStruct();
		int rc = txCmd(0x19, null, res);
		if (rc == 0 && cardData != null) {
			fillCard(cardData, Common.processTLVUnencrypted(res.resData));
			cardData.cardData = res.resData;
		}
		return rc;
	}

	/** Waits up to timeout seconds for a contactless token; its TLV is in respData.resData. */
	public int device_pollForToken(int timeout, ResDataStruct respData) {
		ResDataStruct res = respData != null ? respData : new ResDataStruct();
		long end = System.currentTimeMillis() + timeout * 1000L;
		boolean held = isCommandRunning;
		isCommandRunning = true;
		try {
			do {
				int rc = txCmd(0x18, null, res);
				if (rc != 0 || res.resData.length > 0)
					return rc;
				pause(EVENT_POLL);
			} while (System.currentTimeMillis() < end);
			return ErrorCodeInfo.RETURN_CODE_TIMEOUT;
		} finally {
			isCommandRunning = held;
		}
	}

	/** Answers a menu the reader shows: the mode of its prompt and the line chosen. */
	public void emv_lcdControlResponse(byte mode, byte selection) {
		txCmd(0x16, new byte[] {mode, selection}, null);
	}

	/** Shows the host's answer on the reader: APPROVED or DECLINED, or the message when given. */
	public int ctls_displayOnlineAuthResult(boolean approved, byte[] message) {
		return txCmd(0x17, joinParts(new byte[] {(byte) (approved ? 1 : 0)}, message), null);
	}

	/** The data as text: hex TLV of the plain tags, then the masked ones in FF8101, the encrypted in FF8102. */
	public String createFastEMVData(IDTEMVData emvObject) {
		if (emvObject == null)
			return "";
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		String[] box = {null, "FF8101", "FF8102"};
		java.util.List<java.util.Map<String, byte[]>> maps = Arrays.asList(emvObject.unencryptedTags, emvObject.maskedTags,
				emvObject.encryptedTags);
		for (int i = 0; i < 3; i++) {
			ByteArrayOutputStream items = new ByteArrayOutputStream();
			if (maps.get(i) != null)
				maps.get(i).forEach((tag, value) -> items.writeBytes(tlv(tag, value)));
			if (box[i] == null)
				b.writeBytes(items.toByteArray());
			else if (items.size() > 0)
				b.writeBytes(tlv(box[i], items.toByteArray()));
		}
		return Common.base16Encode(b.toByteArray());
	}

	/** Arms the swipe for at least timeout seconds; the card comes to swipeMSRData, none to timeout. */
	public int msr_startMSRSwipe(int timeout) {
		if (audio != null)
			return audioSwipe(timeout);
		if (btle != null)
			return bleSwipe(btle, timeout);
		IDTechUsbHid u = usb;
		IDTechRS232 r = rs232;
		if ((u == null || !u.isReaderConnected()) && (r == null || !r.isReaderConnected()))
			return ErrorCodeInfo.RETURN_CODE_NOT_CONNECTED;
		if (isCommandRunning)
			return ErrorCodeInfo.RETURN_CODE_BUSY;
		int rc = exchange(TX, 0x20, new byte[] {(byte) (timeout >> 8), (byte) timeout}, null, DEFAULT_TIMEOUT);
		if (rc != 0)
			return rc;
		if (u != null)
			u.setTimeoutOfSwipeCard(Math.max(1, timeout * SWIPE_POLLS));
		else
			r.setTimeoutOfSwipeCard(Math.max(1, timeout * RS232_SWIPE_POLLS));
		isCommandRunning = true;
		if (!(u != null ? u.startSwipeCard() : r.startSwipeCard())) {
			isCommandRunning = false;
			return ErrorCodeInfo.RETURN_CODE_BUSY;
		}
		return rc;
	}

	/** Arms the swipe for 30 seconds. */
	public int msr_startMSRSwipe() {
		return msr_startMSRSwipe(30);
	}

	/** Stops the swipe under way: the swipe thread ends, then the reader disarms. */
	public int msr_cancelMSRSwipe() {
		if (audio != null)
			return audioCancelSwipe();
		IDTechUsbHid u = usb;
		IDTechRS232 r = rs232;
		if (btle != null)
			cancelTransaction = true;
		else if (u == null && r == null)
			return ErrorCodeInfo.RETURN_CODE_NOT_CONNECTED;
		else if (u != null)
			u.stopSwipeCard();
		else
			r.stopSwipeCard();
		for (int i = 0; i < 50 && isCommandRunning; i++)
			pause(20);
		isCommandRunning = false;
		return exchange(TX, 0x21, null, null, DEFAULT_TIMEOUT);
	}

	// ---- key injection ----

	private TaskManager rkiTasks;

	/** Sets the symmetric key server's URL (SRKI_URL) that key injection uses. */
	public void device_setSymmetric_RKI_URL(String srki_url) {
		RemoteKeyInjectionTask.SRKI_URL = srki_url;
	}

	/**
	 * Starts remote key injection through the key server over the current transport and returns at
	 * once: 0 when it started, RETURN_CODE_BUSY while a command or injection runs,
	 * RETURN_CODE_NOT_CONNECTED without a reader. The listener then gets msgRKICompleted or
	 * timeout(code).
	 */
	public int device_startRKI() {
		if (isCommandRunning)
			return ErrorCodeInfo.RETURN_CODE_BUSY;
		IDTechUsbHid u = usb;
		IDTechBluetoothLE b = btle;
		IDTechRS232 r = rs232;
		if (rkiTasks == null)
			rkiTasks = new TaskManager(m_recListener, context, taskExport);
		TaskManager.TaskStartRet ret;
		if (u != null && u.isReaderConnected())
			ret = rkiTasks.task_start_rki(m_recListener, u);
		else if (b != null && b.isReaderConnected())
			ret = rkiTasks.task_start_rki(m_recListener, b);
		else if (r != null && r.isReaderConnected())
			ret = rkiTasks.task_start_rki(m_recListener, r);
		else
			return ErrorCodeInfo.RETURN_CODE_NOT_CONNECTED;
		return ret == TaskManager.TaskStartRet.SUCCESS ? ErrorCodeInfo.RETURN_CODE_DO_SUCCESS : ErrorCodeInfo.RETURN_CODE_BUSY;
	}
}
