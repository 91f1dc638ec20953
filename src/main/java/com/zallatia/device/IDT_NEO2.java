package com.zallatia.device;

import android.content.Context;

import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;

import java.util.List;
import java.util.Map;

/**
 * Thin front end for NEO2 readers. Every instance method forwards to one shared IDT_Device held in
 * a static field, so all IDT_NEO2 objects in the process act on whichever device the most recent
 * constructor created.
 */
public class IDT_NEO2 {

	/**
	 * This is static and replaced by each constructor call. It stays null until the first IDT_NEO2
	 * is built, and older IDT_NEO2 objects forward to the newest device rather than the one they
	 * created.
	 */
	private static IDT_Device device;

	/**
	 * Static accessor for the shared device. It returns null if no IDT_NEO2 has been constructed
	 * yet.
	 */
	public static IDT_Device getSDKInstance() {
		// This is the same object that getIDT_Device returns.
		return device;
	}

	// Class Constructor
	public IDT_NEO2(OnReceiverListener callback, OnReceiverListenerPIN pincallback, Context context) {
		// The device must exist before the type is chosen below, because the non-bypass branch
		// calls a method on it.
		device = new IDT_Device(callback, pincallback, context);

		// When USB bypass is on, the NEO2 USB type is written to a static on IDT_Device and
		// device_setDeviceType is not called. Otherwise the new device is set to NEO2 over
		// Bluetooth.
		if (IDT_Device.getUSBBypass()) {
			// This is a static field, so it affects every IDT_Device, not only the one just
			// created.
			IDT_Device._bypassDevice = ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB;
		} else
			device.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT);

	}

	/**
	 * Disconnects the current BLE connection.
	 * 
	 * @return result reported by the SDK
	 */
	public boolean device_disconnectBLE() {
		return device.device_disconnectBLE();
	}

	/**
	 * Starts a BLE search for a device of the given type and name.
	 * 
	 * @param type
	 *            device type to search for
	 * @param name
	 *            device name to search for
	 * @param timeout
	 *            search timeout
	 * @return return code
	 */
	public int device_enableBLESearch(ReaderInfo.DEVICE_TYPE type, String name, int timeout) {
		return device.device_enableBLESearch(type, name, timeout);
	}

	/**
	 * Returns the address of the BLE device.
	 * 
	 * @return BLE device address
	 */
	public String getBTLEDeviceAddress() {
		return device.getBTLEDeviceAddress();
	}

	/**
	 * Constructor - use with LCD to set product type for phones and create SDK
	 * IDT_device
	 * 
	 * @param OnReceiverListener
	 *            self
	 * @param OnReceiverListenerPIN
	 *            self
	 * @param OnReceiverListenerPINRequest
	 *            self
	 * @param Context
	 *            current context
	 */
	public IDT_NEO2(OnReceiverListener callback, OnReceiverListenerPIN pincallback, OnReceiverListenerPINRequest pinRequestCallback, Context context) {
		// No LCD listener is passed (null). Use the five-argument constructor when LCD callbacks
		// are needed.
		device = new IDT_Device(callback, pincallback, pinRequestCallback, null, context);

		// This is the same bypass-or-Bluetooth choice as the other constructors, made after the
		// device exists.
		if (IDT_Device.getUSBBypass()) {
			IDT_Device._bypassDevice = ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB;
		} else
			device.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT);

	}

	/**
	 * Constructor - use with LCD to set product type for phones and create SDK
	 * IDT_device
	 * 
	 * @param OnReceiverListener
	 *            self
	 * @param OnReceiverListenerPIN
	 *            self
	 * @param OnReceiverListenerPINRequest
	 *            self
	 * @param OnReceiverListenerLCD
	 *            self
	 * @param Context
	 *            current context
	 */
	public IDT_NEO2(OnReceiverListener callback, OnReceiverListenerPIN pincallback, OnReceiverListenerPINRequest pinRequestCallback, OnReceiverListenerLCD lcdcallback, Context context) {
		// Same as the four-argument constructor, but also registers the LCD listener.
		device = new IDT_Device(callback, pincallback, pinRequestCallback, lcdcallback, context);

		// This is the same bypass-or-Bluetooth choice as the other constructors, made after the
		// device exists.
		if (IDT_Device.getUSBBypass()) {
			IDT_Device._bypassDevice = ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB;
		} else
			device.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT);

	}

	/**
	 * Set the static isDeviceFilter flag to true to allow for the usb
	 * intentfilter to detect unknown product IDs.
	 */
	public static void useUSBIntentFilter() {
		// Static, so it can be called before any IDT_NEO2 is constructed. The flag is shared by
		// every IDT_Device.
		IDT_Device._isDeviceFilter = true;
	}

	/**
	 * Sets which generation of NEO to use.
	 * 
	 * @param ver
	 *            - gen to use
	 * 
	 */
	public void device_setNEOGen(int ver) {
		device.device_setNEOGen(ver);
	}

	/**
	 * This method is used to set which device type the SDK is to expect and to
	 * detect and connect to a device for. Default is NEO2. <br/>
	 * 
	 * @param devtype
	 *            device type SDK connects with
	 * @return Boolean: return true if the device type to set is connectable, false
	 *         otherwise
	 */
	public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE devtype) {
		// Only the NEO2 Bluetooth type reaches the device. NEO2 USB and every other type return
		// false without changing the configured type.
		if (devtype == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB){
			// USB is rejected here even though the constructors pick NEO2 USB through the bypass
			// path. That path never goes through this method.
			return false;
		}
		else if (devtype == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
			// The result comes from the device, so it may still be false for Bluetooth.
			return device.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT);
		}
		// Any type other than the two NEO2 variants ends up here.
		return false;
	}

	/**
	 * This method is used to set device type and set the Matched VID and PID for
	 * that product
	 * 
	 * @param devtype
	 *            device type SDK connects with
	 * @param PID
	 *            - will only search for the desired product ID for USB devices.
	 *            <br/>
	 * @return Boolean: return true if the device type to set is connectable, false
	 *         otherwise
	 */
	public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE devtype, int PID){
		// Unlike the one-argument overload, this passes any device type through unfiltered,
		// together with the product ID.
		return device.device_setDeviceType(devtype, PID);
	}

	
	/**
	 * Sets the firmware update tool used by the SDK instance.
	 * 
	 * @param fwTool - already registered fwTool
	 */
	public void setIDT_Device(FirmwareUpdateTool fwTool){
		// The tool is handed to the shared device, not kept in this wrapper.
		device.setIDT_Device(fwTool);
	}

	/**
	 * This method is used to get the device type that the SDK is expecting and
	 * connecting to. The purpose is to check the device type before connecting to
	 * it. <br/>
	 * 
	 * @return device type
	 */
	public ReaderInfo.DEVICE_TYPE device_getDeviceType() {
		return device.device_getDeviceType();
	}

	/**
	 * This method is used to register the listen objects to listen to the reader's
	 * events and data. This has to be the first IDTECH SDK function called in the
	 * application. <br/>
	 * 
	 */
	public void registerListen() {
		// This acts on the shared static device, so calling it from any IDT_NEO2 registers
		// listeners for the most recently constructed device.
		device.registerListen();
	}

	/**
	 * This method is used to get the current SDK instance object. <br/>
	 * 
	 * @return instance object
	 */
	public static IDT_Device getIDT_Device() {
		// Same static reference as getSDKInstance. It is null before the first constructor runs.
		return device;
	}

	/**
	 * This method is used to unregister all listener objects. <br/>
	 * 
	 */
	public void unregisterListen() {
		// This acts on the shared static device, which may be a newer one than this wrapper
		// created.
		device.unregisterListen();
	}

	/**
	 * Releases the SDK instance.
	 */
	public void release() {
		// This releases the shared static device. Other IDT_NEO2 objects still point at the same
		// released device until a new constructor runs.
		device.release();
	}

	/**
	 * This method is used to return the version of current SDK.
	 * 
	 * @return String return SDK version
	 */
	public String config_getSDKVersion() {
		return device.config_getSDKVersion();
	}

	/**
	 * This method is used to get the version of the current XML.
	 * 
	 * @return XML version information
	 */
	public String config_getXMLVersionInfo() {
		return device.config_getXMLVersionInfo();
	}

	/**
	 * This method is used to get phone information.
	 * 
	 * @return manufacture
	 */
	public String phone_getInfoManufacture() {
		return device.phone_getInfoManufacture();
	}

	/**
	 * This method is used to get phone information.
	 * 
	 * @return model
	 */
	public String phone_getInfoModel() {
		return device.phone_getInfoModel();
	}

	/**
	 * This method is used to set the verbose logging for the current instance of
	 * SDK, default to be false.
	 * 
	 * @param bEnable
	 *            - true to enable verbose logging
	 */
	public void log_setVerboseLoggingEnable(boolean bEnable) {
		device.log_setVerboseLoggingEnable(bEnable);
	}

	/**
	 * This method is used to set SDK to save log to the log file, which is at the
	 * location:
	 * <ul>
	 * <li>data/data/[your package name]/files/Log
	 * </ul>
	 * The log file stores one day logs. Each of its file size is limited to 2048KB,
	 * autogenerates another file with the same name plus a number appended when the
	 * log exceeds 2048KB Default to be false.
	 * 
	 * @param bEnable
	 */
	public void log_setSaveLogEnable(boolean bEnable) {
		device.log_setSaveLogEnable(bEnable);
	}

	/**
	 * This method deletes logs from the log file, which is at the location:
	 * <ul>
	 * <li>data/data/[your package name]/files/Log
	 * </ul>
	 * 
	 * <br/>
	 * 
	 * @return Return Code: RETURN_CODE_EXCEPTION_ERROR RETURN_CODE_DO_SUCCESS
	 * 
	 * @see RETURN_CODE
	 */
	public int log_deleteLogs() {
		return device.log_deleteLogs();
	}

	/**
	 * Whether or not to use downloaded XML as READER profile on next reload.
	 * 
	 * @param filename
	 *            - filename to set to use stored config file to use next reload
	 */
	public void config_setXMLFileNameWithPath(String filename) {
		device.config_setXMLFileNameWithPath(filename);
	}

	/**
	 * Loading a configuration XML file into the SDK through an URL.
	 * 
	 * @param updateFlag
	 *            A value equal to 1 indicates the SDK will automatically check if
	 *            the configuration file needs to be updated. A value equal to 0
	 *            indicates the SDK will not check for updating. In either case,
	 *            however, if the runtime configuration variables are empty, the
	 *            SDK will still retrieve its DeviceInfo.xml, LanguageInfo.xml, and
	 *            CFGInfo.xml regardless.
	 * @return
	 */
	public boolean config_loadingConfigurationXMLFile(boolean updateFlag) {
		return device.config_loadingConfigurationXMLFile(updateFlag);
	}

	/**
	 * This method is used to set the profile to which SDK is to connect with, using
	 * the following provided parameters.
	 * 
	 * @param struct
	 *            structure
	 * @return Boolean return true if profile is set successfully.
	 * 
	 * @see StructDeviceProfile
	 */
	public boolean device_connectWithProfile(StructConfigParameters struct) {
		return device.device_connectWithProfile(struct);
	}

	/**
	 * This method is used to set the profile without need validation
	 * @param bConnectWithoutValidation - true will not do validation, false will wait for validation
	 * values to be set for a valid connection.
	 * 
	 */
	public void device_ConnectWithoutValidation(boolean bConnectWithoutValidation) {
		// The device type is always passed as NEO2 USB, whatever type was set through
		// device_setDeviceType or the constructor.
		device.device_ConnectWithoutValidation(bConnectWithoutValidation, ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB);
	}

	/**
	 * Waits up to the given timeout for a token. The reply is written into respData and the return
	 * value is the device's return code.
	 */
	public int device_pollForToken(int timeout, ResDataStruct respData){
		// No argument checks are done here. A null respData is passed on unchanged.
		return device.device_pollForToken(timeout, respData);
	}

	/**
	 * This method is used to connect the reader and wait for an Android USB intent.
	 * 
	 * @return boolean Return true if device is connected, false if not.
	 */
	public boolean device_connect() {
		return device.device_connect();
	}

	/**
	 * This method is used to check current connection status. <br/>
	 * 
	 * @return boolean return if the connection status.
	 */
	public boolean device_isConnected() {
		return device.device_isConnected();
	}

	
	/**
	 * This method is to set PIN entry by passing PIN and KSN to device.<br/>
	 * 
	 * @param keyCode
	 *            key code
	 * @param KSN
	 *            The KSN for the PIN entered PIN.
	 * @param PIN
	 *            The PIN that the user entered
	 * @return succeed or not.
	 */
	public int emv_callbackResponsePIN(int keyCode, byte[] KSN, byte[] PIN) {
		return device.emv_callbackResponsePIN(keyCode, KSN, PIN);
	}

	/**
	 * There is no default SRKI RKI server. This must be set as a configuration
	 * setting in the XML configuration file or prior to disconnecting. URL must
	 * include '.php' file to be used. <br/>
	 * 
	 * @param srki_url
	 *            User defined SRKI RKI server URL
	 */
	public void device_setSymmetric_RKI_URL(String srki_url) {
		device.device_setSymmetric_RKI_URL(srki_url);
	}

	/**
	 * This command is performed before getting KSN. This method sends request to
	 * RKI to return PIN KSN & MSR KSN. In NEO2 there is no VSRED command.<br/>
	 * 
	 * @return return code
	 */
	public int device_startRKI() {
		return device.device_startRKI();
	}

	/**
	 * Copy and save filename.xml file into /files/config location to trigger EMV
	 * setting loading. <br/>
	 * and make sure that the AutoConfig file content has been configured correctly.
	 * 
	 * @param filename
	 *            - filename of avxml file
	 * @return return code
	 */
	public int autoConfig_start(String filename) {
		return device.autoConfig_start(filename);
	}

	/**
	 * Stop autoconfig process without purging the file.
	 */
	public void autoConfig_stop() {
		device.autoConfig_stop();
	}

	/**
	 * This method is used to start the transaction for the following parameters: <br/>
	 * 
	 * @param amount
	 *            transaction amount.
	 * @param amtOther
	 *            other amount.
	 * @param timeout
	 *            timeout value.
	 * @param transactionType
	 *            transaction type (tag 9C)
	 * @return succeed or not.
	 */
	public int device_startTransaction(double amount, double amtOther,
			int transactionType, int timeout, byte[] tags) {
		return device.device_startTransaction(amount, amtOther, transactionType, timeout, tags);
	}
	
	/**
	 * Same as the five-argument overload, with a flag that is forwarded as is to select the fast
	 * EMV variant on the device.
	 */
	public int device_startTransaction(double amount, double amtOther,
			int transactionType, int timeout, byte[] tags, boolean isFastEMV) {
		// The amount and other-amount doubles are passed through unconverted. Any rounding to card
		// units happens in the device.
		return device.device_startTransaction(amount, amtOther, transactionType, timeout, tags, isFastEMV);
	}

	/**
	 * This method is used to cancel the current transaction. <br/>
	 * 
	 */
	public int device_cancelTransaction(){
		return device.device_cancelTransaction();
	}

	/** 
	 * This method resets the transaction started with device_startTransaction().
	 * <br/>
	 * 
	 */
	public int device_resetTransaction(){
		return device.device_resetTransaction();
	}

	/**
	 * This method returns the reader firmware version. <br/>
	 * 
	 * @param version
	 *            [0] = reader firmware version
	 * @return return code
	 */
	public int device_getFirmwareVersion(StringBuilder version) {
		return device.device_getFirmwareVersion(version);
	}

	/**
	 * This method returns the reader DeviceTree version. <br/>
	 * 
	 * @param devicetreeVersion
	 *            [0] = DeviceTree version
	 * @return return code
	 */
	public int device_getDeviceTreeVersion(StringBuilder devicetreeVersion) {
		return device.device_getDeviceTreeVersion(devicetreeVersion);
	}

	/**
	 * This method is used to query the reader to determine if it is connected. This
	 * method is used across all reader models. <br/>
	 * 
	 * @return return code
	 */
	public int device_pingDevice() {
		return device.device_pingDevice();
	}

	/**
	 * This command queries the current Audio Jack settings used by the reader
	 * 
	 * @return
	 */
	public int device_ReviewAudioJackSetting(ResDataStruct respData) {
		return device.device_ReviewAudioJackSetting(respData);
	}

	/**
	 * This method is used to set Bluetooth device parameters: BT device name, BT
	 * pairing password Both have to be set a least once in simultaneously when
	 * device is paired. <br/>
	 * 
	 * @param deviceName
	 *            - not exceed 14 characters
	 * @param currentPassword
	 *            - current password
	 * @param newPassword
	 *            - login password
	 * @return return code
	 */
	public int device_setBluetoothParameters(String deviceName, byte currentPassword[], byte newPassword[]) {
		return device.device_setBluetoothParameters(deviceName, currentPassword, newPassword);
	}

	/**
	 * This command sets the method of data input to the unit via command mode or
	 * audio jack mode. Subsequent system reboots will set this as the default. This
	 * setting is saved in the module and in the reader configuration XML file.
	 * 
	 * @see ReaderInfo#INPUT_DATA_METHOD
	 * @param data
	 *            [0] = INPUT_DATA_METHOD.ByCommand or INPUT_DATA_METHOD.ByAudioJack
	 * @return return code
	 */
	public int device_setSource(byte[] data) {
		return device.device_setSource(data);
	}

	/**
	 * This command returns the method of data input to the unit via command mode or
	 * audio jack mode. <br/>
	 * 
	 * @see ReaderInfo#INPUT_DATA_METHOD
	 * @param data
	 *            [0] = current input method: INPUT_DATA_METHOD.ByCommand or
	 *            INPUT_DATA_METHOD.ByAudioJack
	 * @return return code
	 */
	public int device_getSource(byte[] data) {
		return device.device_getSource(data);
	}

	/**
	 * This command reads user data from the SD card internal storage, in the root /
	 * directory. <br/>
	 * 
	 * <font color=red><b>The max number of bytes = 2000 </b></font>
	 * 
	 * @param directoryName
	 *            "/"
	 * @param filename
	 *            Name of file
	 * @param offset
	 *            File offset
	 * @param numBytes
	 *            Number of bytes to be read - Max 2,000 bytes
	 * For file name with space in the filename, the engine cannot read. So the name should be case sensitive and be exact the same. 
	 * For example: File name in the SD card is "1234 5678 9.BMP" , the file name in the API should have all 16
	 * characters, including the 3 spaces.
	 * @return
	 */
	public int device_readFileFromSD(String directoryName, String filename, int offset, int numBytes, ResDataStruct respData) {
		return device.device_readFileFromSD(directoryName, filename, offset, numBytes, respData);
	}

	/**
	 * This method reads the serial number of the product to which SDK is connected. <br/>
	 * 
	 * @param serialNumber
	 *            serialNumber[0] = serial number
	 * @return return code
	 */
	public int config_getSerialNumber(StringBuilder serialNumber) {
		return device.config_getSerialNumber(serialNumber);
	}

	/**
	 * This method reads the model number of the product to which SDK is connected. <br/>
	 * 
	 * @param modNumber
	 *            modNumber[0] = model number
	 * @return return code
	 */
	public int config_getModelNumber(StringBuilder modNumber) {
		return device.config_getModelNumber(modNumber);
	}

	/**
	 * This command gets the Key Serial Number (KSN)
	 * <p>
	 * Note:Encryption method must be set to RSA 2048 to use M02 KSN 
	 * by prior command setting 'device_sendIDGCommand(INPUT_DATA_SOURCE.SRCINPUTSOURCE_OTG, "F4", "01");' 
	 * to reader, the resetReader must be done before.
	 * 
	 * @see ReaderInfo#CARD_DATA_ENCRYPTION_KEY_INDICATOR
	 * @param KeyNameIndex
	 *            - defined in the ReaderInfo library under
	 *            com.zallatia.device. <br/>
	 *            Example:
	 *            </p>
	 * 
	 *            <pre>
	 *            byte[] bKSN = new byte[10];
	 *            byte[] temp = iDTech.getKeyNameIndex(0x30);
	 * 
	 *            if (temp.length == 1) {
	 *               	bKSN[0] = temp[0]; // KEY CODE MSR ASN
	 *             }
	 * 
	 * </pre>
	 * @param keySlot
	 *            0x00 - ALL slots within a PED; main or primary slot 0x01 - Slot
	 *            within a PED labeled #1, this is also the first slot - even when
	 *            numbering from 0 0x02 - Slot within a PED labeled #2 0x03 - Slot
	 *            within a PED labeled #3 0x04 - Slot within a PED NOT labeled 0x05
	 *            - Slot within a PED NOT labeled <br/>
	 * @param resKSN
	 *            resKSN[0]="key serial number" resKSN[1]="Key Index
	 * @return return code
	 */
	public int device_getKSN(byte KeyNameIndex, byte[] keySlot, ResDataStruct resKSN) {
		return device.device_getKSN(KeyNameIndex, keySlot, resKSN);
	}

	/**
	 * This command sets a merchant record on the device. <br/>
	 * 
	 * @param index
	 *            - index of the merchant record
	 * @param enabled
	 *            - true: set the specified merchant record active, false: set it
	 *            inactive
	 * @param merchantID
	 *            - Max 32 characters
	 * @param merchantURL
	 *            - Max 32 characters
	 * @return Return Responses
	 */
	public int device_setMerchantRecord(int index, boolean enabled, String merchantID, String merchantURL) {
		return device.device_setMerchantRecord(index, enabled, merchantID, merchantURL);
	}

	/**
	 * This command gets a merchant record from the reader. <br/>
	 * 
	 * @param index
	 *            - index of the merchant record
	 * @param respData
	 *            - returned record
	 * @return succeed or not.
	 */
	public int device_getMerchantRecord(int index, ResDataStruct respData) {
		return device.device_getMerchantRecord(index, respData);
	}

	/**
	 * This method is to get the error code string based on the error code integer.
	 * ErrorCode 0x025A = Get Serial number failed, 0x025B = Get Serial number not
	 * supported, 0x02FF = USB pack length over 100, 0xF107 = device does not
	 * support this command, 0xF106 = charset parameter invalid, 0xF105 = Hex
	 * Integer invalid, 0xF104 = Hex string invalid, 0xF103 = Cannot find device,
	 * 0xF102 = Device support feature not found, 0xF101 = Device list file load
	 * failed, 0xF100 = Operation timeout.
	 * 
	 * @see ErrorCodeInfo
	 * @param errorCode
	 * @return description - String errorCode description
	 */
	public String device_getResponseCodeString(int errorCode) {
		// This is a static lookup that does not touch the device, so it works before connecting.
		// The error codes listed in the doc above are examples of what it maps.
		// The description string is returned exactly as ErrorCodeInfo gives it.
		return ErrorCodeInfo.getErrorCodeDescription(errorCode);
	}

	/**
	 * This command is used to send a firmware command to the device.
	 * 
	 * @param controlCode
	 *            controlCode is 8A format
	 * @param displayTLV
	 *            true to show TLV
	 * @param dataIn
	 *            data to send to device
	 * @param respData
	 *            returned values
	 * @return return code
	 */
	public int device_sendDataCommand(String controlCode, boolean displayTLV, String dataIn, ResDataStruct respData) {
		return device.device_sendDataCommand(controlCode, displayTLV, dataIn, respData);
	}

	/**
	 * This method is to send a command to reader and wait for the response. The
	 * timeout of waiting for response is defined. <br/>
	 * 
	 * @param controlCode
	 *            controlCode is 8A format
	 * @param displayTLV
	 *            true to show TLV
	 * @param dataIn
	 *            data to send to device
	 * @param respData
	 *            returned values
	 * @param timeout
	 *            the maximum duration to wait for getting command completed.
	 * @return integer Error Code
	 */
	public int device_sendDataCommand(String controlCode, boolean displayTLV, String dataIn, ResDataStruct respData, int timeout) {
		return device.device_sendDataCommand(controlCode, displayTLV, dataIn, respData, timeout);
	}

	/**
	 * This command is used to update the reader firmware. The sub-command tag (4.)
	 * is always set to 0.
	 * 
	 * @param dataIn
	 *            the FW Update file, must be parse firwmare by IDTParseFirmwareTool first.
	 * @param firmwareUpdateType
	 *            default is auto to let SDK determine the type based on firmware byte[]. 
	 * 	Or can set that for them to use the AU2 serial port updater specifically. FW_MAGTEK or FW_IDTECH are the only types that can be explicitly set.
	 *            <p>
	 *            {@link #FIRMWARE_UPDATE_TYPES#FW_IDTECH}
	 *            </p>
	 * @return return code
	 */
	public int device_updateFirmware(byte[] dataIn, ReaderInfo.FIRMWARE_UPDATE_TYPES firmwareUpdateType) {
		// The data must already be parsed by IDTParseFirmwareTool, as the doc above says. Raw file
		// bytes are not parsed here.
		return device.device_updateFirmware(dataIn, firmwareUpdateType);
	}

	/**
	 * This command is used to update the reader firmware in ASCII string.
	 * 
	 * @param firmwareUpdateData
	 *            Parsed from unzip function
	 * @return return code
	 */
	public int device_updateFirmware(String[] firmwareUpdateData) {
		return device.device_updateFirmware(firmwareUpdateData);
	}

	/**
	 * Unzip firmware password-protected base on product id
	 * 
	 * @param filePath
	 *            - File to be unzipped with path included
	 * @return boolean Success else failed
	 */
	public boolean device_updateFirmwareWithZipFile(String filePath) {
		return device.device_updateFirmwareWithZipFile(filePath);
	}

	/**
	 * This command helps to gather the transaction information before swiping or
	 * inserting card
	 * 
	 * @param cardData
	 * @return
	 */
	public int device_getTransactionResults(IDTMSRData cardData) {
		return device.device_getTransactionResults(cardData);
	}

	/**
	 * This sets the burst mode of the device.
	 * 
	 * @param mode
	 *            - 0: Turn Burst mode ON; 1: Turn Burst mode OFF
	 * @return return code
	 */
	public int device_setBurstMode(byte mode) {
		return device.device_setBurstMode(mode);
	}

	/**
	 * This sets the poll mode of the device.
	 * 
	 * @param mode
	 *            - 00: Turn Poll mode for Event based; 01: Turn Poll mode for
	 *            continuous 1 byte data.
	 * @return return code
	 */
	public int device_setPollMode(byte mode) {
		return device.device_setPollMode(mode);
	}

	/**
	 * This controls the user interface of the device.
	 * 
	 * @param values
	 *            - user interface control values
	 * @return return code
	 */
	public int device_controlUserInterface(byte[] values) {
		return device.device_controlUserInterface(values);
	}

	/**
	 * This gets the RTC date and time of the device.
	 * 
	 * @param data
	 *            - data to return
	 * @return return code
	 */
	public int device_getRTCDateTime(byte[] data) {
		return device.device_getRTCDateTime(data);
	}

	/**
	 * This sets the RTC date and time of the device.
	 * 
	 * @param data
	 *            - Values in this element are set to 00 when not used.
	 * @return return code
	 */
	public int device_setRTCDateTime(byte[] data) {
		return device.device_setRTCDateTime(data);
	}

	/**
	 * This command enables certificate management.
	 * 
	 * @param value
	 *            - Certificate Index 00: Retail customer 01: Main CA cert 02: ??
	 *            3: ?? 04: Main Cert 05: Main Exp: Length 06: Main Mod Length 07:
	 *            Output Exp. Length 08: OutpExp. Length 09: OutputMod. Length 0A:
	 *            App. CRC 0B: Config ID 0C: Config CA CRC 0D: Config CRC
	 * @param CACertData
	 *            - RSA certificate data
	 * @return return code
	 */
	public int device_loadCertCA(byte value, byte[] CACertData) {
		return device.device_loadCertCA(value, CACertData);
	}

	/**
	 * This uninstalls an application stored in the device.
	 * 
	 * @param dataIn
	 *            application name <br/>
	 * @return return code
	 */
	public int device_rrcUninstallApp(String dataIn) {
		return device.device_rrcUninstallApp(dataIn);
	}

	/**
	 * This installs an application stored in the device. <br/>
	 * 
	 * @param dataIn
	 *            application name <br/>
	 * @return return code
	 */
	public int device_rrcInstallApp(String dataIn) {
		return device.device_rrcInstallApp(dataIn);
	}

	/**
	 * This runes the validated application stored in the device. Device responds
	 * with a one-time approved 40 01 01 AE. All command parameters are hex values.
	 * <br/>
	 * 
	 * @param dataIn
	 *            application name <br/>
	 * @return return code
	 */
	public int device_rrcRunApp(String dataIn) {
		return device.device_rrcRunApp(dataIn);
	}

	/**
	 * This command downloads an application to the device. <br/>
	 * 
	 * @param zipFileName
	 *            zip file of the application, the full path should be included. <br/>
	 * @param appName
	 *            application name <br/>
	 * @return return code
	 */
	public int device_rrcDownloadApp(String zipFileName, String appName) {
		return device.device_rrcDownloadApp(zipFileName, appName);
	}

	/**
	 * This method is used to get an event response from ICC card interface or go to
	 * polling mode. If polling mode is selected, the return will be 0 once the
	 * response received from the ICC mode.
	 * 
	 * @param ICCStatus
	 *            Mode = 0, reader still in poll mode. Mode=1, event. Onece there's
	 *            lifted card, it will stop polling Contact interface status: Card
	 *            first inserted = 1; Card removed = 2. <br/>
	 * @return return Code
	 */
	public int icc_getICCReaderStatus(ICCReaderStatusStruct ICCStatus) {
		return device.icc_getICCReaderStatus(ICCStatus);
	}

	/**
	 * This method is used to get the ATR basic Information. <br/>
	 * 
	 * @param atrPPS
	 *            [0] = ATR and PPS information listed below ATR [0] = ATR length
	 *            [1] = IFSC [2..3] = T=0 WI + CWI adjuncts [4..5] = T=1 BWI + CWI
	 *            adjuncts [6 . . .] ATR in hexadecimal Software-risk return code
	 *            0x67 is returned when an invalid card is inserted into the
	 *            contact slot. After the invalid card is removed, restore order is
	 *            needed to enable the reader again. [1..9] = Data Block 1 (see
	 *            below) [10 . . .] Converse ATR string larger than 32 chars is
	 *            stored in Data Block 2 as needed PPS Responses [0] = Unique card
	 *            ID number [1] = PPS protocol successful [2] = Length of data
	 *            (always 06) [3] = PPS data [4] = ??
	 * @return return code
	 */
	public int icc_powerOnICC(ResDataStruct atrPPS) {
		return device.icc_powerOnICC(atrPPS);
	}
	
	/**
	 * Turns ICC passthrough on for the connected reader. The return value is the device's return
	 * code.
	 */
	public int icc_passthroughOnICC() {
		// This takes no response structure, so only the return code reports the outcome.
		return device.icc_passthroughOnICC();
	}
	
	/**
	 * Turns ICC passthrough off again. Pair it with icc_passthroughOnICC.
	 */
	public int icc_passthroughOffICC() {
		// This takes no response structure, so only the return code reports the outcome.
		return device.icc_passthroughOffICC();
	}
	
	/**
	 * This method is used to deactivate the current powered ICC. <br/>
	 * 
	 * @param respData
	 *            Response data
	 * @return return code
	 */
	public int icc_powerOffICC(ResDataStruct respData) {
		return device.icc_powerOffICC(respData);
	}

	/**
	 * This method is to send data to a contact or RFID card and respond. ISO 7816
	 * APDUs are the commands to the transport layer for the data that follows the
	 * commands. In USB and IP TLV communication, either User Input dataCmdSize or
	 * defaultPhysicalDeviceID could use to decide the communication type: USB, BT
	 * or IP (Sharing Sync Manager). dataCmdSize : dataIn.size() * 2 Default daca =
	 * 1 - USB; non 1 Value - BT; 2 - IP. Calls are limited to a maximum size of 255
	 * bytes. Commands over 255 bytes should be sent using a chained command. For
	 * API command format: 8D 09 [dataCmdSize] [dataCmd] ( 8D is command type, 09 is
	 * command ID for EXCHANGE APDU ) Note: For BT ONLY : will use default
	 * defaultPhysicalDeviceID if user enter:
	 * devmode.electro.config.updateICCMode.interface = <Interface ValidInterfaces :
	 * 1 - Contact, 2 - RFID,
	 * devmode.electro.config.updateICCMode.interface.value = 2 (RFID) Example to
	 * send APDU through TLV Interface to PICC: 8D 08 [TLV]: [TLV] = 28 05 02 00 02
	 * 00<br/>
	 * For PICC commands use below list of Transport Layer ( APDU + Command): PPSE :
	 * 00A404000E325041592E5359532E444446303100 <br/>
	 * AID : 00A4040007A0000000031010<br/>
	 * 
	 * Current Time : BF0D06DF56040000000103 <br/>
	 * 
	 * @param dataIn
	 *            In TLVs: ( 28 05 02 xx xx yy ) or APDUs: ( 00A4040007A0000000031010 )
	 *            <br/>
	 * @param respData
	 *            the response raw data from reader.
	 * @return return code
	 */
	public int icc_exchangeAPDU(byte[] dataIn, ResDataStruct respData) {
		return device.icc_exchangeAPDU(dataIn, respData);
	}

	/**
	 * This command is used to get EMV Kernel version <br/>
	 * 
	 * @param version
	 *            version[0] = EMV Kernel version
	 * @return return code
	 */
	public int emv_getEMVKernelVersion(StringBuilder version) {
		return device.emv_getEMVKernelVersion(version);
	}

	/**
	 * This command gets EMV Kernel Check Value <br/>
	 * 
	 * @param respData
	 *            return value
	 * @return return code
	 */
	public int emv_getEMVKernelCheckValue(ResDataStruct respData) {
		return device.emv_getEMVKernelCheckValue(respData);
	}

	/**
	 * This command gets EMV Configuration Check Value <br/>
	 * 
	 * @param respData
	 *            return value
	 * @return return code
	 */
	public int emv_getEMVConfigurationCheckValue(ResDataStruct respData) {
		return device.emv_getEMVConfigurationCheckValue(respData);
	}

	/**
	 * Static, so the fallback setting can be changed with no instance. It is stored on IDT_Device
	 * and shared by every device.
	 */
	public static void emv_allowFallback(boolean status) {
		// This does not go through the shared device field, so it works even when that field is
		// null.
		IDT_Device.emv_allowFallback(status);
	}

	/**
	 * This method is used to get the configuration parameters for the RID specific
	 * application. <br/>
	 * 
	 * @param dataIn
	 *            "A10000" gets data for all AIDs. "xxxxxx" gets data for one AID.
	 * @param respData
	 *            Return Response Data
	 * @return if succeed return code 0x00 else some error code.
	 */
	public int emv_retrieveApplicationData(String dataIn, ResDataStruct respData) {
		return device.emv_retrieveApplicationData(dataIn, respData);
	}

	/**
	 * This command clears out a single application and its data in one command.
	 * 
	 * @param aid
	 *            "ALL" deletes all AIDs. "xxxxxx" deletes the specified AID.
	 * @return if succeed return code 0x00 else some error code.
	 */
	public int emv_removeApplicationData(String aid, ResDataStruct respData) {
		return device.emv_removeApplicationData(aid, respData);
	}

	/**
	 * This method stores the data for a specific application first with the AID
	 * followed by the application data.Maximum of 200 applications at once total of
	 * 8 Kilobytes. Example: 6F648408A000000003101010A5584F08A00000000310109F08020002500C
	 * 4465626974204D6173746572636173659F6501FF9F651F524944206D757374206D6174636820
	 * 4B4559205249442028414230352044343030292C41423132204442324335364335 <br/>
	 * Response for Issuer set user term values as below: <br/>
	 * 5F2800,5F54,5F5700,57000000, <br/>
	 * 5F5280, 5F5300, 5F5480, 5F4280,<br/>
	 * 5F6E80, 5F6D80,<br/>
	 * 5F6080,5F6100,<br/>
	 * 5F6280,5F6300,<br/>
	 * 5F6680,5F6700,<br/>
	 * 9F7380
	 * 
	 * @param name
	 *            "ALL" to get information for all AIDs. "Aid" to get information
	 *            for the specified AID.
	 * @param tlv
	 *            Required TLV tag
	 * @param respData
	 *            Return response data
	 * @return Return Responses
	 */
	public int emv_setApplicationData(String name, byte[] tlv, ResDataStruct respData) {
		return device.emv_setApplicationData(name, tlv, respData);
	}

	/**
	 * This command is used to get the Terminal parameters. <br/>
	 * 
	 * @param respData
	 * @return
	 */
	public int emv_retrieveTerminalData(ResDataStruct respData) {
		return device.emv_retrieveTerminalData(respData);
	}

	/**
	 * This command clears all of the terminal information at once <br/>
	 * 
	 * @param respData
	 * @return Return Responses
	 */
	public int emv_removeTerminalData(ResDataStruct respData) {
		return device.emv_removeTerminalData(respData);
	}

	/**
	 * This command sets the EMV terminal data
	 * 
	 * @param value
	 * @return
	 */
	public int emv_setTerminalData(byte[] value, ResDataStruct respData) {
		return device.emv_setTerminalData(value, respData);
	}

	/**
	 * This command returns a list of all application identifiers (AID) loaded in
	 * the device.
	 * 
	 * @param respData
	 * @return
	 */
	public int emv_retrieveAidList(ResDataStruct respData) {
		return device.emv_retrieveAidList(respData);
	}

	/**
	 * This command gets the Certificate authority public key(s) of a specific root
	 * key capable certificate <br/>
	 * 
	 * @param data
	 *            E1 00 05 01 remoteKernel = 01 The RID and CAPK index are used to
	 *            query the data. 00 retail kernel = 00 Use the RID and CAPK index
	 *            ALL to query all certificate data. 9F06 Registered Application
	 *            Provider Identifier (RID) ALL : query all CAPKs. EFIndex Key
	 *            Index :An ALL parameter results in the return of all certificates
	 *            for the specific RID.
	 * @param respData
	 * @return return in TLV format
	 */
	public int emv_retrieveCAPK(byte[] data, ResDataStruct respData) {
		return device.emv_retrieveCAPK(data, respData);
	}

	/**
	 * EMV command to remove CAPKs. 9F06 Registered Application Provider Identifier
	 * (RID) EFIndex Key Index Use the ALL parameter to clear all CAPKs.
	 * 
	 * @param data
	 * @return return code
	 */
	public int emv_removeCAPK(byte[] data, ResDataStruct respData) {
		return device.emv_removeCAPK(data, respData);
	}

	/**
	 * This command sets the EMV CAPK parameters
	 * 
	 * @param data
	 */
	public int emv_setCAPK(byte[] data, ResDataStruct respData) {
		return device.emv_setCAPK(data, respData);
	}

	/**
	 * This method sets emv cryptogram authentication flag. If true, SDK will do the
	 * cryptogram authentication, if false, SDK will not do it. <br/>
	 * 
	 * @param auto
	 */
	public static void emv_setAutoAuthenticateTransaction(boolean auto) {
		// This stores a static flag on IDT_Device. It applies to every device and every later
		// transaction until it is changed.
		IDT_Device.emv_setAutoAuthenticateTransaction(auto);
	}

	/**
	 * This method gets emv cryptogram authentication flag.<p>
	 * If true, SDK will do the cryptogram authentication. <br>
	 * If false, SDK will not do it.
	 * @see #emv_setAutoAuthenticateTransaction
	 */
	public static boolean emv_getAutoAuthenticateTransaction() {
		// This reads the same static flag that emv_setAutoAuthenticateTransaction writes. No
		// instance is needed.
		return IDT_Device.emv_getAutoAuthenticateTransaction();
	}

	/**
	 * This method sets emv transaction complete flag.<br/>
	*<p>
	 * If true, SDK will do the CompleteTransaction command<br/>
	 * If false, SDK will not do it.
	 * 
	 * @param auto
	 */
	public static void emv_setAutoCompleteTransaction(boolean auto) {
		// This stores a static flag on IDT_Device, shared across devices, just like the
		// auto-authenticate flag.
		IDT_Device.emv_setAutoCompleteTransaction(auto);
	}

	/**
	 * This method gets emv transaction complete flag. <br>
	 * If true, SDK will do the CompleteTransaction command<br/>
	 * If false, SDK will not do it.
	 */
	public static boolean emv_getAutoCompleteTransaction() {
		// This reads the static flag written by emv_setAutoCompleteTransaction.
		return IDT_Device.emv_getAutoCompleteTransaction();
	}

	/**
	 * This command gets a list of the Certificate Authority Public Keys loaded in
	 * the device
	 * 
	 * @param respData
	 */
	public int emv_retrieveCAPKList(ResDataStruct respData) {
		return device.emv_retrieveCAPKList(respData);
	}

	/**
	 * This command is used to get the list of Issuer CAPK Certificate Revocation
	 * Lists (CRL) loaded in the device
	 * 
	 * @param respData
	 */
	public int emv_retrieveCRL(ResDataStruct respData) {
		return device.emv_retrieveCRL(respData);
	}

	/**
	 * This command allows the CAPK management server to remove selected Issuer CAPK
	 * Certificate Revocation List (CRL) elements stored in the reader. If all
	 * elements are deleted, this is the same as using the delete all CAPK command.
	 * 
	 * @param data
	 */
	public int emv_removeCRL(byte[] data, ResDataStruct respData) {
		return device.emv_removeCRL(data, respData);
	}

	/**
	 * Set EMV CRL using TLV format Updates the EMV kernel revocation list Tags used
	 * in CRL: (also found in tag 9F06 list) 9F069F079Dn_3where n = 07 hex to be used
	 * in future releases
	 * 
	 * @param data
	 * @param respData
	 */
	public int emv_setCRL(byte[] data, ResDataStruct respData) {
		return device.emv_setCRL(data, respData);
	}

	/**
	 * This command is used to get an event response from ICC or MSR card interface
	 * or go to the polling mode. If you select polling mode, the return will be 0
	 * once the response received from the ICC/MSR mode.
	 * 
	 * @param Amount
	 *            The transaction amount
	 * @param OtherAmount
	 *            The transaction amount
	 * @param TransactionType
	 *            A tag 9C value that may be used to determine which EMV process to
	 *            follow
	 * @param Timeout
	 *            The timeout value
	 * @param TLV
	 *            TLV structure with optional parameters.
	 * @param forceOnline
	 * 			  Force Transaction Online
	 * @return 
	 */
	public int emv_startTransaction(double amount, double amtOther, int transactionType, int timeout, byte[] tags, boolean forceOnline) {
		// forceOnline is the only difference from the other start overloads. Everything is passed
		// through unchanged.
		return device.emv_startTransaction(amount, amtOther, transactionType, timeout, tags,forceOnline);
	}

	/**
	 * This method sends a command to cancel an EMV process. This call requires the
	 * EMV Kernel to be installed in order to function correctly
	 * 
	 * @param respData
	 */
	public int emv_cancelTransaction(ResDataStruct respData) {
		return device.emv_cancelTransaction(respData);
	}

	/**
	 * <pre>
	 * This method is called prior to authentication to set parameters for a transaction:
	 * Amount
	 * Other amount
	 * TransactionType
	 * Timeout
	 * filter for APDU exchange
	 * </pre>
	 * 
	 * @param amount
	 *            amount
	 * @param amtOther
	 *            amount other
	 * @param transactionType
	 *            transaction type (tag 9C)
	 * @param timeout
	 *            timeout
	 * @param tags
	 *            filter
	 */
	public void emv_setTransactionParameters(double amount, double amtOther, int transactionType, int timeout, byte[] tags) {
		// Only stores the parameters on the device. Nothing is sent here and no return code comes
		// back.
		device.emv_setTransactionParameters(amount, amtOther, transactionType, timeout, tags);
	}

	/**
	 * This method sends a response command after receiving a LCD response to a EMV
	 * COmmand to display a PIN message
	 * 
	 * @param mode
	 *            mode
	 * @param selection
	 *            selection
	 */
	public void emv_lcdControlResponse(byte mode, byte selection) {
		// No return value. Any error surfaces only through the device's listeners.
		device.emv_lcdControlResponse(mode, selection);
	}

	/**
	 * This method is to send data for EMV online authorization. <br/>
	 * 
	 * @param TLV
	 *            The TLV data to send to the device.
	 * @return return code
	 */
	public int emv_authenticateTransaction(byte[] TLV) {
		return device.emv_authenticateTransaction(TLV);
	}

	/**
	 * This command sends the host response back to the payment card to finish
	 * transaction.<br/>
	 * 
	 * @param commError
	 *            Communication error with the host.
	 * @param authCode
	 *            The 2 byte length authorization response code provided with the
	 *            TLV 8A length
	 * @param IAD
	 *            Optional Issuer Authentication Data. The issuer authentication
	 *            data; 8 to 32 bytes for EMV transactions sent with TLV 91 length
	 *            data.
	 * @param issuerScript
	 *            Optional Issuer Script. Scripts are sent to the payment card if an
	 *            ICC payment card is present. Specific to EMV transaction (TLV "71
	 *            length")
	 * @param TLV
	 *            Optional. TLV structure with required parameters.
	 * @return return code
	 */
	public int emv_completeTransaction(boolean commError, byte[] authCode, byte[] IAD, byte[] issuerScript,
			byte[] TLV) {
		return device.emv_completeTransaction(commError, authCode, IAD, issuerScript, TLV);
	}

	/**
	 * This method is to get the data or key/value from transaction result for EMV/CTLS
	 * @param filter - byte[] with the tlv tags to get in 5A005F340084 format
	 * @param tlvValues - Map<String, Map<String, byte[]>> with key, value stored with tag as the map key and each map value being Map<String, byte[]>
	 * 		 based on the decoded tlv value, key, and value pair
	 * @return 0 if success, error code if failed
	 */
	public int emv_retrieveTransactionResult(byte[] filter,
			Map<String, Map<String, byte[]>> tlvValues) {
		// The map is filled in place by the device. The caller must pass a mutable map.
		return device.emv_retrieveTransactionResult(filter, tlvValues);
		
	}

	/**
	 * This method sets the PIN timeout, amount of PIN digits  for the specific worldwide region. Default is USA
	 * Has to be called for other regions or for custom.
	 * @param regionToUse = default is US, 1 = European, 2 = Custom.  
	 * @return Return Responses
	 */
	public int emv_setTerminalMajorConfiguration(int regionToUse) {
		return device.emv_setTerminalMajorConfiguration(regionToUse);
	}

	/**
	 * This command is used by the Web Based Update Manager to get a check value
	 * that allows it to compare current settings against ones maintained in a web
	 * based configuration and determine if the settings are out of sync or not
	 * 
	 * @param respData
	 */
	public int device_reviewAllSetting(ResDataStruct respData) {
		return device.device_reviewAllSetting(respData);
	}

	/**
	 * This method is used to set all of the available settings of the reader back
	 * to their default values
	 */
	public int msr_defaultAllSetting() {
		return device.msr_defaultAllSetting();
	}

	/**
	 * This method is used to cancel swipe card <br/>
	 * 
	 */
	public int msr_cancelMSRSwipe() {
		return device.msr_cancelMSRSwipe();
	}

	/**
	 * This is the default method to start swipe card and read the data which can be
	 * multiple items: <br/>
	 * <ul>
	 * <li>Encrypted or masked tagsList</li>
	 * <li>Track 1 data as the track is present</li>
	 * <li>Track 2 data as the track is present</li>
	 * <li>Track 3 data as the track is present</li>
	 * <li>key serial number</li>
	 * <li>card name</li>
	 * <li>encoding error</li>
	 * <li>card status</li>
	 * </ul>
	 * 
	 * @return return code
	 */
	public int msr_startMSRSwipe() {
		return device.msr_startMSRSwipe();
	}

	/**
	 * This command is to start Swipe function with timeout for the Max MSR swipe
	 * time alloted.
	 * 
	 * @param timeout
	 * @return
	 */
	public int msr_startMSRSwipe(int timeout) {
		return device.msr_startMSRSwipe(timeout);
	}

	/**
	 * This method is used to get the configuration parameters for the RID specific
	 * application <br/>
	 * 
	 * @param data
	 *            Specifics on the application
	 * @param respData
	 */
	public int ctls_retrieveApplicationData(String data, ResDataStruct respData) {
		return device.ctls_retrieveApplicationData(data, respData);
	}

	/**
	 * This command clears out a single application and its data in one command.
	 * 
	 * @param data
	 * @param respData
	 */
	public int ctls_removeApplicationData(String data, ResDataStruct respData) {
		return device.ctls_removeApplicationData(data, respData);
	}

	/**
	 * This method stores the data for a specific application first with the AID
	 * followed by the application data. Maximum of 200 applications at once total
	 * of 8 Kilobytes. Example:
	 * 6F648408A000000003101010A5584F08A00000000310109F08020002500C4465626974204D617374
	 * 6572636173659F6501FF9F651F524944206D757374206D61746368204B4559205249442028414230
	 * 352044343030292C41423132204442324335364335
	 * 
	 * @param data
	 * @return Return Responses
	 */
	public int ctls_setApplicationData(byte[] data, ResDataStruct respData) {
		return device.ctls_setApplicationData(data, respData);
	}

	/**
	 * This method instructs the SDK to store a Configuration Group
	 * 
	 * @param arrayOfTags
	 *            TLV data of the configuration group
	 * @return Return Responses
	 */
	public int ctls_setConfigurationGroup(byte[] arrayOfTags, ResDataStruct respData) {
		return device.ctls_setConfigurationGroup(arrayOfTags, respData);
	}

	/**
	 * This method instructs the SDK to return the value of a previously stored
	 * Configuration Group
	 * 
	 * @param ConfigKeyGroup
	 *            group number
	 * @return return code
	 */
	public int ctls_getConfigurationGroup(int ConfigKeyGroup, ResDataStruct respData) {
		return device.ctls_getConfigurationGroup(ConfigKeyGroup, respData);
	}

	/**
	 * This method instructs the SDK to return all previously stored Configuration
	 * Groups
	 * 
	 * @param respData
	 * @return response data
	 */
	public int ctls_getAllConfigurationGroups(ResDataStruct respData) {
		return device.ctls_getAllConfigurationGroups(respData);
	}

	/**
	 * This method instructs the SDK to remove a group from the terminal
	 * configuration
	 * 
	 * @param group
	 * @return return code
	 */
	public int ctls_removeConfigurationGroup(int group) {
		return device.ctls_removeConfigurationGroup(group);
	}

	/**
	 * This method is used to get the Terminal parameters
	 * 
	 * @param respData
	 */
	public int ctls_retrieveTerminalData(ResDataStruct respData) {
		return device.ctls_retrieveTerminalData(respData);
	}

	/**
	 * This command sets the EMV terminal data
	 * 
	 * @param tlvValue
	 * @param respData
	 */
	public int ctls_setTerminalData(byte[] tlvValue, ResDataStruct respData) {
		return device.ctls_setTerminalData(tlvValue, respData);
	}

	/**
	 * This command returns a list of all application identifiers (AID) loaded in
	 * the device
	 * 
	 * @param respData
	 */
	public int ctls_retrieveAidList(ResDataStruct respData) {
		return device.ctls_retrieveAidList(respData);
	}

	/**
	 * This command gets the Certificate authority public key of a specific root key
	 * capable certificate. <br/>
	 * 
	 * @param data
	 *            E1 00 05 01 remoteKernel = 01 The RID and CAPK index are used to
	 *            query the data. 00 retail kernel = 00 9F06 Registered Application
	 *            Provider Identifier (RID) ALL : query all CAPKs. EFIndex Key
	 *            Index :An ALL parameter results in the return of all certificates
	 *            for the specific RID.
	 * @param respData
	 * @return return in TLV format
	 */
	public int ctls_retrieveCAPK(byte[] data, ResDataStruct respData) {
		return device.ctls_retrieveCAPK(data, respData);
	}

	/**
	 * The CT command is used to remove CAPKs. 9F06 Registered Application Provider
	 * Identifier (RID) EFIndex Key Index Use ALL to clear all CAPKs.
	 * 
	 * @param datain
	 * @param respData
	 */
	public int ctls_removeCAPK(byte[] datain, ResDataStruct respData) {
		return device.ctls_removeCAPK(datain, respData);
	}

	/**
	 * This command sets the CT CAPK data in TLV format
	 * 
	 * @param data
	 */
	public int ctls_setCAPK(byte[] data, ResDataStruct respData) {
		return device.ctls_setCAPK(data, respData);
	}

	/**
	 * The contactless command is used to get a list of the Certificate Authority
	 * Public Keys loaded in the device
	 * 
	 * @param respData
	 */
	public int ctls_retrieveCAPKList(ResDataStruct respData) {
		return device.ctls_retrieveCAPKList(respData);
	}

	/**
	 * This command clears out all of the loaded CTLS application data from the
	 * reader
	 */
	public int ctls_removeAllApplicationData() {
		return device.ctls_removeAllApplicationData();
	}

	/**
	 * This command clears out all of the loaded CTLS certificates from the reader
	 */
	public int ctls_removeAllCAPK() {
		return device.ctls_removeAllCAPK();
	}

	/**
	 * This method is used to get an event response from ICC or MSR card interface
	 * or go to the polling mode. If you select polling mode, the return will be 0
	 * once the response received from the ICC/MSR mode.
	 * 
	 * @param amount
	 * @param amountOther
	 * @param transactionType
	 * @param timeout
	 * @param data
	 *            if NULL, it will use application set parameters
	 */
	public int ctls_startTransaction(double amount, double amountOther,
			int transactionType, int timeout, byte[] data) {
		// Per the doc above, a null data array makes the device use the parameters the application
		// set earlier.
		return device.ctls_startTransaction(amount, amountOther, transactionType, timeout, data);
	}

	/**
	 * This method sends a command to cancel a Contactless EMV process. This call
	 * requires the Contactless EMV Kernel to be installed in order to function
	 * correctly
	 */
	public int ctls_cancelTransaction() {
		return device.ctls_cancelTransaction();
	}

	/**
	 * This command is used to cancel PIN enter request.<br/>
	 * 
	 * @return
	 */
	public int pin_cancelPINEntry() {
		return device.pin_cancelPINEntry();
	}

	/**
	 * This command is used to display a message on the devices LCD screen and get
	 * an encrypted PIN.
	 * 
	 * @param panKeyType
	 *            PAN key type
	 * @param pan
	 *            PAN
	 * @param pinMaxLen
	 *            maximum PIN length
	 * @param pinMinLen
	 *            minimum PIN length
	 * @param message
	 *            message to display
	 * @param respData
	 * @return
	 */
	public int pin_displayMessageGetEncryptedPIN(byte panKeyType, byte[] pan, byte pinMaxLen, byte pinMinLen, byte[] message,
			ResDataStruct respData) {
		return device.pin_displayMessageGetEncryptedPIN(panKeyType, pan, pinMaxLen, pinMinLen, message, respData);
	}

	/**
	 * This command is used to get the function key used to press for the PIN
	 * 
	 * @param respData
	 * @return
	 */
	public int pin_getFunctionKey(ResDataStruct respData) {
		return device.pin_getFunctionKey(respData);
	}

	/**
	 * This command is used to display a message on the devices LCD screen and get
	 * a numeric key entry.
	 * 
	 * @param displayMode
	 *            display flag
	 * @param maxKeyPress
	 *            maximum key length
	 * @param minKeyPress
	 *            minimum key length
	 * @param message
	 *            message to display
	 * @param messageSIG
	 *            Signature
	 * @param respData
	 * @return
	 */
	public int pin_displayMessageGetNumericKey(byte displayMode, byte maxKeyPress, byte minKeyPress, byte[] message, byte[] messageSIG, ResDataStruct respData) {
		return device.pin_displayMessageGetNumericKey(displayMode, maxKeyPress, minKeyPress, message, messageSIG, respData);
	}

	/**
	 * This command is used to display a message on the devices LCD screen and get
	 * an amount entered by the cardholder.
	 * 
	 * @param displayMode
	 *            display flag
	 * @param maxKeyPress
	 *            maximum key length
	 * @param minKeyPress
	 *            minimum key length
	 * @param message
	 *            message to display
	 * @param messageSIG
	 *            Signature
	 * @param respData
	 * @return
	 */
	public int pin_displayMessageGetAmount(byte displayMode, byte maxKeyPress, byte minKeyPress, byte[] message, byte[] messageSIG,
			ResDataStruct respData) {
		return device.pin_displayMessageGetAmount(displayMode, maxKeyPress, minKeyPress, message, messageSIG, respData);
	}

	/**
	 * This command sends authentication data using the key and runs on ID-TECH FePs
	 * <br/>
	 * 
	 * @param key
	 *            Device Authentication Key = 16 byte length
	 * @return
	 */
	public int felica_authentication(byte[] key) {
		return device.felica_authentication(key);
	}

	/**
	 * This command is used to read data from a FeliCa card utilising a previously
	 * established 3DES mutual authentication, base session key and WCNT
	 * incrementation scheme calculated by the secure virtual FeliCa model contained
	 * within the ID-TECH FePs. <br/>
	 * <br/>
	 * Authentication1 Command - 16 bytes<br/>
	 * Authentication2 Command - 8 bytes<br/>
	 * Authentication1 Response - 12 bytes<br/>
	 * The following authentication steps to be performed by the Authentication
	 * Block and the PCD: - The PCD issues an authentication process by sending an
	 * “Authentication 1” command to the Authentication Block. - After the
	 * authentication process succeeded, the Authentication Block sends back a
	 * response which includes previous C1 and secure random number. - Based on the
	 * authentication response, the Authentication Block (HSM) generates the
	 * Session Key as well as the Authentication Parameter for the PICC and sends
	 * them as an “Authentication 2” command. - On receiving the “Authentication 2”
	 * command, the contactless smart card checks the correctness of the
	 * authentication parameter and, in case the command is accepted. If
	 * “Authentication 2” succeeded, read and write operation are made possible for
	 * access mode of the following:<br/>
	 * • Always <br/>
	 * • With mutual authentication and next session authentication state. <br/>
	 * Access is denied for the following access condition: <br/>
	 * • Authentication required.
	 * 
	 * @param block_count
	 * @param block_list
	 * @return
	 */
	public int felica_readWithMac(int block_count, byte[] block_list, ResDataStruct respData) {
		return device.felica_readWithMac(block_count, block_list, respData);
	}

	/**
	 * This command is used to write data to a FeliCa card utilising a previously
	 * established 3DES mutual authentication, base session key and WCNT
	 * incrementation scheme calculated by the secure virtual FeliCa model contained
	 * within the ID-TECH FePs. Authentication1 Command - 16 bytes Authentication2
	 * Command - 8 bytes Authentication1 Response - 12 bytes The following
	 * authentication steps to be performed by the Authentication Block and the PCD:
	 * - The PCD issues an authentication process by sending an “Authentication 1”
	 * command to the Authentication Block. - After the authentication process
	 * succeeded, the Authentication Block sends back a response which includes
	 * previous C1 and secure random number. - Based on the authentication
	 * response, the Authentication Block (HSM) generates the Session Key as well as
	 * the Authentication Parameter for the PICC and sends them as an
	 * “Authentication 2” command. - On receiving the “Authentication 2” command,
	 * the contactless smart card checks the correctness of the authentication
	 * parameter and, in case the command is accepted. If “Authentication 2”
	 * succeeded, read and write operation are made possible for access mode of the
	 * following:<br/>
	 * •Always <br/>
	 * •With mutual authentication and next session authentication state. <br/>
	 * Access is denied for the following access condition: <br/>
	 * •Authentication required.
	 * 
	 * @param block_count
	 * @param block_list
	 */
	public int felica_writeWithMac(byte block_count, byte[] block_list) {
		return device.felica_writeWithMac(block_count, block_list);
	}

	/**
	 * This command is used to read data from a FeliCa card. The ID-TECH FePs is
	 * used without encryption <br/>
	 * 
	 * @param service_code
	 * @param block_count
	 * @param rCommand
	 * @param respData
	 * @return
	 */
	public int felica_read(byte[] service_code, int block_count, byte[] rCommand, ResDataStruct respData) {
		return device.felica_read(service_code, block_count, rCommand, respData);
	}

	/**
	 * This command is used to write data to a FeliCa card. The ID-TECH FePs is used
	 * without encryption. <br/>
	 * 
	 * @param service_code
	 * @param block_count
	 * @param rCommand
	 * @param block_data
	 * @param respData
	 */
	public int felica_write(byte[] service_code, int block_count, byte[] rCommand, byte[] block_data, ResDataStruct respData) {
		return device.felica_write(service_code, block_count, rCommand, block_data, respData);
	}

	/**
	 * This command is used to activate an IC card in a field of the receiving
	 * device. This can be done by searching IDM/PMm/request data by system code. <br/>
	 * 
	 * @param systemCode
	 * @return
	 */
	public int felica_poll(byte[] systemCode, ResDataStruct respData) {
		return device.felica_poll(systemCode, respData);
	}

	/**
	 * This support command verifies the existence of specified areas and services,
	 * and acquires the Key Version. <br/>
	 * 
	 * @param parameterCode
	 * @return
	 */
	public int felica_requestService(byte[] parameterCode, ResDataStruct respData) {
		return device.felica_requestService(parameterCode, respData);
	}

	/**
	 * This method sends a command thru RFID to Emulated MSR card. Not EMV compliant
	 * 
	 * @param aid
	 * @param respData
	 * @return
	 */
	public int felica_SendCommand(byte[] aid, ResDataStruct respData) {
		return device.felica_SendCommand(aid, respData);
	}

	/**
	 * Clears the LCD display.
	 * 
	 * @return
	 */
	public int lcd_clearDisplay() {
		return device.lcd_clearDisplay();
	}

	/**
	 * Creates a named LCD screen. The created item comes back through returnItem and the return
	 * value is the device's return code.
	 */
	public int lcd_createScreen(String screenName, IDTLCDData returnItem) {
		// The screen name is forwarded as given. Any duplicate-name handling is done by the
		// device.
		return device.lcd_createScreen(screenName, returnItem);
	}

	/**
	 * {@link OnReceiverListenerForLCDInterface#lcd_getActiveScreen(IDTLCDData)}
	 * 
	 * @return
	 */
	public int lcd_getActiveScreen(IDTLCDData returnItem) {
		return device.lcd_getActiveScreen(returnItem);
	}

	/**
	 * {@link OnReceiverListenerForLCDInterface#lcd_destroyScreen(IDTLCDData)}
	 * 
	 * @param screenName
	 * @return
	 */
	public int lcd_destroyScreen(String screenName) {
		return device.lcd_destroyScreen(screenName);
	}

	/**
	 * {@link OnReceiverListenerForLCDInterface#lcd_showScreen(IDTLCDData)}
	 * 
	 * @param screenName
	 * @return
	 */
	public int lcd_showScreen(String screenName) {
		return device.lcd_showScreen(screenName);
	}

	/**
	 * {@link OnReceiverListenerForLCDInterface#lcd_cloneScreen(IDTLCDData)}
	 * 
	 * @param screenName
	 * @param clonedName
	 * @param returnItem
	 * @return
	 */
	public int lcd_cloneScreen(String screenName, String clonedName, IDTLCDData returnItem) {
		return device.lcd_cloneScreen(screenName, clonedName, returnItem);
	}

	/**
	 * {@link OnReceiverListenerForLCDInterface#lcd_updateLabel(IDTLCDData)}
	 * 
	 * @param targetScreen
	 * @param targetObject
	 * @param label
	 * @return
	 */
	public int lcd_updateLabel(String targetScreen, String targetObject, String label) {
		return device.lcd_updateLabel(targetScreen, targetObject, label);
	}

	/**
	 * {@link OnReceiverListenerForLCDInterface#lcd_updateColor(IDTLCDData)}
	 * 
	 * @param targetScreen
	 * @param targetObject
	 * @param color
	 * @return
	 */
	public int lcd_updateColor(String targetScreen, String targetObject, byte[] color) {
		return device.lcd_updateColor(targetScreen, targetObject, color);
	}

	/**
	 * {@link OnReceiverListenerForLCDInterface#lcd_updatePosition(IDTLCDData)}
	 * 
	 * @param targetScreen
	 * @param targetObject
	 * @param anchor
	 * @param new_xCord
	 * @param new_yCord
	 * @return
	 */
	public int lcd_updatePosition(String targetScreen, String targetObject, byte anchor, int new_xCord, int new_yCord) {
		return device.lcd_updatePosition(targetScreen, targetObject, anchor, new_xCord, new_yCord);
	}

	/**
	 * {@link OnReceiverListenerForLCDInterface#lcd_removeItem(IDTLCDData)}
	 * 
	 * @param screenName
	 * @param objectName
	 * @return
	 */
	public int lcd_removeItem(String screenName, String objectName) {
		return device.lcd_removeItem(screenName, objectName);
	}

	/**
	 * {@link OnReceiverListenerForLCDInterface#lcd_storeScreenInfo(IDTLCDData)}
	 * 
	 * @return
	 */
	public int lcd_storeScreenInfo() {
		return device.lcd_storeScreenInfo();
	}

	/**
	 * {@link OnReceiverListenerForLCDInterface#lcd_loadScreenInfo(IDTLCDData)}
	 * 
	 * @return
	 */
	public int lcd_loadScreenInfo() {
		return device.lcd_loadScreenInfo();
	}

	/**
	 * {@link OnReceiverListenerForLCDInterface#lcd_clearScreenInfo(IDTLCDData)}
	 * 
	 * @return
	 */
	public int lcd_clearScreenInfo() {
		return device.lcd_clearScreenInfo();
	}

	/**
	 * This returns the current set of screens and their associated ids present in
	 * the current loaded status template. <br/>
	 * {@link OnReceiverListenerForLCDInterface#lcd_getAllScreens(List)}<br/>
	 * 
	 * @param IDTScreenInfos
	 * @return
	 */
	public int lcd_getAllScreens(List<IDTLCDData> IDTScreenInfos) {
		return device.lcd_getAllScreens(IDTScreenInfos);
	}

	/**
	 * This returns the objects and associated descriptions in the screen.
	 * {@link OnReceiverListenerForLCDInterface#lcd_getAllObjects(List)}<br/>
	 * 
	 * @param screenID
	 * @param IDTScreenInfos
	 * @return List of all objects
	 */
	public int lcd_getAllObjects(String screenID, List<IDTLCDData> IDTScreenInfos) {
		return device.lcd_getAllObjects(screenID, IDTScreenInfos);
	}

	/**
	 * {@link OnReceiverListenerForLCDInterface#lcd_queryScreenbyName(IDTLCDData)}
	 * 
	 * @param query
	 * @param returnItem
	 * @return
	 */
	public int lcd_queryScreenbyName(String query, IDTLCDData returnItem) {
		return device.lcd_queryScreenbyName(query, returnItem);
	}

	/**
	 * {@link OnReceiverListenerForLCDInterface#lcd_queryObjectbyName(List)}
	 * 
	 * @param query
	 * @param foundItems
	 * @return
	 */
	public int lcd_queryObjectbyName(String query, List<IDTLCDData> foundItems) {
		return device.lcd_queryObjectbyName(query, foundItems);
	}

	/**
	 * {@link OnReceiverListenerForLCDInterface#lcd_queryScreenbyID(IDTLCDData)}
	 * 
	 * @param query
	 * @param returnItem
	 * @return
	 */
	public int lcd_queryScreenbyID(int query, IDTLCDData returnItem) {
		return device.lcd_queryScreenbyID(query, returnItem);
	}

	/**
	 * {@link OnReceiverListenerForLCDInterface#lcd_queryObjectbyID(List)}
	 * 
	 * @param query
	 * @param foundItems
	 * @return
	 */
	public int lcd_queryObjectbyID(int query, List<IDTLCDData> foundItems) {
		return device.lcd_queryObjectbyID(query, foundItems);
	}

	/**
	 * {@link OnReceiverListenerForLCDInterface}
	 * 
	 * @param mode
	 * @param screenId
	 * @return
	 */
	public int lcd_linkUIWithTransactionMessageId(byte mode, String screenId) {
		return device.lcd_linkUIWithTransactionMessageId(mode, screenId);
	}

	/**
	 * Sets the LCD backlight.
	 * 
	 * @param isBacklightOn
	 * @param mode
	 * @return
	 */
	public int lcd_setBacklight(boolean isBacklightOn, byte mode) {
		return device.lcd_setBacklight(isBacklightOn, mode);
	}

	/**
	 * {@link OnReceiverListenerForLCDInterface}
	 * 
	 * @param returnItem
	 * @return
	 */
	public int lcd_getButtonEvent(IDTLCDData returnItem) {
		return device.lcd_getButtonEvent(returnItem);
	}

	/**
	 * Add a button to a specific screen.
	 * 
	 * @param screenID
	 * @param objectID
	 * @param buttonType
	 * @param alignment
	 * @param x
	 * @param y
	 * @param label
	 * @return
	 */
	public int lcd_addButton(String screenID, String objectID, byte buttonType, byte alignment, int x, int y, String label,
			IDTLCDData returnItem) {
		return device.lcd_addButton(screenID, objectID, buttonType, alignment, x, y, label, returnItem);
	}

	/**
	 * Add an Ethernet indicator to a specific screen.
	 * 
	 * @param screenID
	 * @param objectID
	 * @param alignment
	 * @param x
	 * @param y
	 * @param returnItem
	 * @return
	 */
	public int lcd_addEthernet(String screenID, String objectID, byte alignment, int x, int y, IDTLCDData returnItem) {
		return device.lcd_addEthernet(screenID, objectID, alignment, x, y, returnItem);
	}

	/**
	 * Draw a indicator LED on a select screen.
	 * 
	 * @param screenID
	 * @param objectID
	 * @param alignment
	 * @param x
	 * @param y
	 * @param ledColor
	 * @param returnItem
	 * @return
	 */
	public int lcd_addLED(String screenID, String objectID, byte alignment, int x, int y, IDTLCDData returnItem, byte[] ledColor) {
		// The parameter order differs from the other lcd_add methods: returnItem comes before
		// ledColor here.
		return device.lcd_addLED(screenID, objectID, alignment, x, y, returnItem, ledColor);
	}

	/**
	 * Add Text to a specific location in the screen.
	 * 
	 * @param screenID
	 * @param objectID
	 * @param alignment
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param fontID
	 * @param color
	 * @param text
	 * @param returnItem
	 * @return
	 */
	public int lcd_addText(String screenID, String objectID, byte alignment, int x, int y, int w, int h, byte fontID, byte[] color,
			String text, IDTLCDData returnItem) {
		// Width and height appear only in this add method. The others take just x and y.
		return device.lcd_addText(screenID, objectID, alignment, x, y, w, h, fontID, color, text, returnItem);
	}

	/**
	 * Add an image to a specific screen
	 * 
	 * @param screenID
	 * @param objectID
	 * @param alignment
	 * @param x
	 * @param y
	 * @param imageFileName
	 * @param returnItem
	 * @return
	 */
	public int lcd_addImage(String screenID, String objectID, byte alignment, int x, int y, String imageFileName, IDTLCDData returnItem) {
		return device.lcd_addImage(screenID, objectID, alignment, x, y, imageFileName, returnItem);
	}

	/**
	 * Add a video to a specific location.
	 * 
	 * @param screenID
	 * @param objectID
	 * @param alignment
	 * @param x
	 * @param y
	 * @param videoFileName
	 * @param returnItem
	 * @return
	 */
	public int lcd_addVideo(String screenID, String objectID, byte alignment, int x, int y, String videoFileName, IDTLCDData returnItem) {
		return device.lcd_addVideo(screenID, objectID, alignment, x, y, videoFileName, returnItem);
	}

	/**
	 * Add more detailed video parameters to the screen.
	 * 
	 * @param screenID
	 * @param objectID
	 * @param alignment
	 * @param x
	 * @param y
	 * @param mode
	 * @param numVideos
	 * @param videoIDs
	 * @param returnItem
	 * @return
	 */
	public int lcd_addExtVideo(String screenID, String objectID, byte alignment, int x, int y, byte mode, byte numVideos, String videoIDs,
			IDTLCDData returnItem) {
		// The number of videos is passed separately from the videoIDs string. Keeping the two
		// consistent is left to the caller.
		return device.lcd_addExtVideo(screenID, objectID, alignment, x, y, mode, numVideos, videoIDs, returnItem);
	}

	/**
	 * Create EMV data string from the given EMV data.
	 * 
	 * @param emvObject
	 * @return EMVData in string format
	 */
	public String createFastEMVData(IDTEMVData emvObject) {
		return device.createFastEMVData(emvObject);
	}

	/**
	 * Perform a forwarded transaction.
	 * 
	 * @param callback
	 * @param forwardID
	 * @param password
	 * @param bypassProcessing
	 * @return
	 */
	public int forwardTransaction(WorldpayListener callback, String forwardID, String password, boolean bypassProcessing) {
		return new WorldPay().forwardTransaction(callback, forwardID, password, bypassProcessing);
	}
}
