package com.zallatia.device;

import android.content.Context;
import android.os.Build;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.RemoteKeyInjectionTask;
import com.zallatia.device.usb.IDTechUsbHid;
import com.zallatia.device.usb.IDTechUsbHidMsg;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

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
		if (usb != null && (type != currentType || PID != productId))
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
		if (usb != null)
			return;
		if (usbBypass && _bypassDevice != null)
			currentType = _bypassDevice;
		if (isUsbType(currentType)) {
			usb = new IDTechUsbHid(new UsbEvents(), context, taskExport, bypassListener, productId);
			usb.registerListen();
		}
	}

	public void unregisterListen() {
		IDTechUsbHid u = usb;
		usb = null;
		if (u != null)
			u.unregisterListen();
	}

	/** Releases the transport and the listeners. */
	public void release() {
		unregisterListen();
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
		IDTechUsbHid u = usb;
		return u != null && u.isReaderConnected();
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

	// ---- command exchange ----

	/**
	 * Sends one command to the reader and waits up to timeoutSec for its reply. The reply's data
	 * goes to out.resData (when out is given). Returns 0, or the code of what went wrong: not
	 * connected, busy, timeout, or READER_STATUS + the reader's status byte.
	 */
	int exchange(int cmd, int sub, byte[] data, ResDataStruct out, int timeoutSec) {
		IDTechUsbHid u = usb;
		if (u == null || !u.isReaderConnected())
			return ErrorCodeInfo.RETURN_CODE_NOT_CONNECTED;
		byte[] msg = Common.grsiP2Command((byte) cmd, (byte) sub, data);
		byte[] reply = u.sendCommand(Common.base16Encode(msg), timeoutSec);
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
	public int felica_read(byte[] _server_code, int block_count, byte[] rCommand, ResDataStruct respData) {
		return felica(0x13, respData, _server_code, new byte[] {(byte) block_count}, rCommand);
	}

	/** Writes blocks of a service (2C-14); rCommand is the block list, Meum_FeliCa 16 bytes a block. */
	public int felica_write(byte[] service_code, int block_count, byte[] rCommand, byte[] Meum_FeliCa,
			ResDataStruct respData) {
		return felica(0x14, respData, service_code, new byte[] {(byte) block_count}, rCommand, Meum_FeliCa);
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
	public int device_loadCertCA(byte value, byte[] CACertDate) {
		return call(0x84, 0x01, null, value, CACertDate);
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

	public int lcd_updateLabel(String targetScreen, String targetObject, String returnedString) {
		return lcd(0x27, null, null, targetScreen, targetObject, returnedString);
	}

	public int lcd_updateColor(String targetScreen, String targetObject, byte[] returnedString) {
		return lcd(0x28, null, null, targetScreen, targetObject, returnedString);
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

	// ---- key injection ----

	private com.zallatia.device.audiojack.tasks.TaskManager rkiTasks;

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
		if (u == null || !u.isReaderConnected())
			return ErrorCodeInfo.RETURN_CODE_NOT_CONNECTED;
		if (rkiTasks == null)
			rkiTasks = new com.zallatia.device.audiojack.tasks.TaskManager(m_recListener, context, taskExport);
		return rkiTasks.task_start_rki(m_recListener, u) == com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet.SUCCESS
				? ErrorCodeInfo.RETURN_CODE_DO_SUCCESS : ErrorCodeInfo.RETURN_CODE_BUSY;
	}
}
