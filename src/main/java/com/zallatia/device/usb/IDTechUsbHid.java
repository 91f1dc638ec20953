/*
 * Drives a USB HID card reader through a UsbController built with the vendor ID and a product ID
 * chosen from the task export's reader type. The controller's attach, detach, not-found and
 * card-data events come back through UsbControllerMsgImpl, which keeps the connected flag and the
 * reader type in step and relays the events to the IDTechUsbHidMsg callback. Send methods return
 * null while no reader is connected. When Common asks for it, sendCommand and sendCommandOnly
 * pause a background thread that writes a zero packet every four seconds between commands.
 * Firmware updates run on FwUpdateThread, which picks a transfer protocol from the device type and
 * update type and reports progress and result codes through FirmwareUpdateToolMsg. In the script
 * and NEO2 application paths, the static isFirstTimeEraseSpace flag can split an update into two
 * calls: the first stops with 310 after the erase or bootloader step, and the second sends the
 * image.
 */
package com.zallatia.device.usb;

import android.annotation.SuppressLint;
import android.content.Context;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.USBBypassListener;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;

import java.util.Arrays;

public class IDTechUsbHid {
	/**
	 * Receives connection, disconnection and card-data notifications; the constructor also hands
	 * it to the UsbController it builds.
	 */
	private final IDTechUsbHidMsg _msg;
	/**
	 * Assigned in every constructor branch, so most methods use it without a null check; only the
	 * external* methods, enterBootloader, updateFirmware and the detach and not-found callbacks
	 * test it.
	 */
	private UsbController _usb = null;
	private Context _context;
	/**
	 * Volatile so writes from registerListen, unregisterListen and the controller callbacks are
	 * visible to any thread calling the send methods.
	 */
	private volatile boolean _state_isConnected;
	/**
	 * Holds the current reader type: the constructor reads it to choose a product ID, and both
	 * connect paths write it back.
	 */
	private IDT_Device.TaskExport _taskExport;

	@SuppressLint("NewApi")
	public void externalConnect() {
		// The three external* methods forward only while USB bypass mode is on, letting a caller
		// report attach, detach and not-found events to the controller; otherwise they do nothing.
		if (IDT_Device.getUSBBypass() && _usb != null) {
			_usb.externalConnect();
		}
	}

	@SuppressLint("NewApi")
	public void externalDisconnect() {
		if (IDT_Device.getUSBBypass() && _usb != null) {
			_usb.externalDisconnect();
		}
	}

	@SuppressLint("NewApi")
	public void externalDeviceNotFound() {
		if (IDT_Device.getUSBBypass() && _usb != null) {
			_usb.externalDeviceNotFound();
		}
	}

	private static final String TAG = "SDK::USB";
	/**
	 * Retry budget: loops written as numOfRetries < FW_CMD_RETRY + 1 make 11 attempts and fail on
	 * attempt index 10.
	 */
	private final int FW_CMD_RETRY = 10;
	private static final String SDK_VER_STRING = "ID TECH USB-HID SDK Ver 1.0";

	/**
	 * Vendor ID passed with every controller; the product ID constants below are chosen per reader
	 * type in the constructor.
	 */
	private static final int VID = 2765;
	private static final int PID_UNIPAY = 12560;
	private static final int PID_MINISMART_II = 13328;
	private static final int PID_VP3300_AJ = 13600;
	private static final int PID_VP3300_BT = 13632;
	private static final int PID_BTPAY = 10512;
	private static final int PID_AUGUSTA = 14368;
	private static final int PID_UNIPAY_I_V = 12592;
	private static final int PID_UNIPAY_I_V_TTK = 12608;
	private static final int PID_AUGUSTA_S_TTK = 14384;
	private static final int PID_AUGUSTA_S = 14624;
	private static final int PID_AUGUSTA_S_THALES = 17424;
	private static final int PID_KIOSK_III = 14096;
	private static final int PID_VP2000 = 17460;
	private static final int PID_KIOSK_III_S = 10288;
	private static final int PID_VENDI = 13584;
	
	private static final int PID_VP3300_USB = 13616;
	private static final int PID_VP8800 = 16912;

	private static final int PID_SECUREMAG = 8208;
	private static final int PID_SECUREMAG_KB = 8240;
	
	private static final int PID_PIP_READER = 17984;

	/**
	 * Selects the product ID from the reader type in taskExport. The PID argument is used only for
	 * DEVICE_NEO2_USB, and for DEVICE_KIOSK_III when _isSRED is off and PID is not 0.
	 */
	public IDTechUsbHid(IDTechUsbHidMsg callback, Context context,
			IDT_Device.TaskExport taskExport,USBBypassListener listener, int PID) {
		// Assigned first because every UsbController built below receives it.
		m_recListener = listener;
		_msg = callback;
		_context = context;
		_state_isConnected = false;
		_taskExport = taskExport;
		// Each branch builds the controller with a fresh UsbControllerMsgImpl, whose callbacks
		// reach back into this object's fields.
		switch (_taskExport.getReaderType()) {
		case DEVICE_MINISMART_II:
			_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(),VID, PID_MINISMART_II,m_recListener);
			break;
		case DEVICE_VP3300_AJ_USB:
			_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, 
					PID_VP3300_AJ,m_recListener);
			break;
		case DEVICE_VP3300_BT_USB:
			_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, 
					PID_VP3300_BT,m_recListener);
			break;
		case DEVICE_UNIPAY_I_V_USB:
			if(IDT_Device._isTTK){
				_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, 
						PID_UNIPAY_I_V_TTK,m_recListener);
			}else{
				_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, 
						PID_UNIPAY_I_V,m_recListener);
			}
			break;
		case DEVICE_VENDI:
			_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, 
					PID_VENDI,m_recListener);
			break;
		case DEVICE_BTPAY_USB:
			_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, 
					PID_BTPAY,m_recListener);
			break;
		case DEVICE_AUGUSTA:
			// Order matters when more than one flag is set: _isSRED wins over _isTTK, which wins
			// over _isThales.
			if(IDT_Device._isSRED){
				_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, 
						PID_AUGUSTA_S,m_recListener);
			}else if(IDT_Device._isTTK){
				_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, 
						PID_AUGUSTA_S_TTK,m_recListener);
			}else if(IDT_Device._isThales){
				_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, 
						PID_AUGUSTA_S_THALES,m_recListener);
			}
			else{
				_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, 
						PID_AUGUSTA,m_recListener);
			}
			break;
		case DEVICE_KIOSK_III:
			if(IDT_Device._isSRED){
				_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, 
						PID_KIOSK_III_S,m_recListener);
			}else if(PID==0){
				_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, 
						PID_KIOSK_III,m_recListener);
			}else{
				_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, 
						PID,m_recListener);
			}
			break;
		case DEVICE_PIP_READER:
			_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, 
					PID_PIP_READER,m_recListener);
			break;
		case DEVICE_VP3300_USB:
			_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, 
					PID_VP3300_USB,m_recListener);
			break;
		case DEVICE_VP2000:
			_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, 
					PID_VP2000,m_recListener);
			break;
		case DEVICE_NEO2_USB:
			_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, 
					PID,m_recListener);
			break;
		case DEVICE_VP8800:
			_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, 
					PID_VP8800,m_recListener);
			break;
		case DEVICE_SECUREMAG:
			_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, 
					PID_SECUREMAG,m_recListener);
			break;
		case DEVICE_SECUREMAG_KB:
			_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, 
					PID_SECUREMAG_KB,m_recListener);
			break;
		// Reader types with no case, such as DEVICE_UNIPAY, fall back to PID_UNIPAY.
		default:
			_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, 
					PID_UNIPAY,m_recListener);
			break;
		}
	}
	private static String getSDKVersionInfo() {
		return SDK_VER_STRING;
	}

	/**
	 * Registers the controller's receiver only once, then tries to open the device. On success it
	 * marks the reader connected, copies Common's device type into the task export and notifies
	 * the callback. If init fails nothing changes and no callback fires; a later attach event can
	 * still connect through onDeviceAttached.
	 */
	@SuppressLint("NewApi")
	public void registerListen() {
		if (!_usb.isRegistered()) {
			_usb.registerReceiver();
		}
		if (_usb.init()) {
			_state_isConnected = true;

			if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB){
				_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB);
			}else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB){
				_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB);
			}else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II){
				_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II);
			}else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
				_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA);
			}else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB){
				_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB);
			}else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI){
				_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VENDI);
			}else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III){
				_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III);
			}else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER){
				_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER);
			}else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000){
				_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP2000);
			}else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB){
				_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB);
			}else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB){
				_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB);
			}else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB){
				_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB);
			}else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800){
				_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP8800);
			}else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG){
				_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG);
			}else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB){
				_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB);
			}else{
				_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB);
			}


			// Fires only after the reader type is set, so the callback runs with the final type
			// already in place.
			_msg.usb_onReceiveMsgConnected();
		}

	}

	/**
	 * Unregisters the receiver if it is registered and clears the connected flag without notifying
	 * the callback. The send methods then return null until the reader connects again.
	 */
	public void unregisterListen() {
		if (_usb.isRegistered()) {
			_usb.unregisterReceiver();
		}
		_state_isConnected = false;
	}

	public boolean isReaderConnected() {
		return _state_isConnected;
	}

	/**
	 * Frames a hex command string with Common.makeCommand and returns the controller's reply, or
	 * null when disconnected. When Common.isNeedWakeup() is true it stops the wakeup thread first
	 * and restarts it afterwards, so no heartbeat packet is written while the command runs.
	 */
	public byte[] sendCommand(String cmd, int timeout) {
		if (!_state_isConnected) {
			return null;
		}
		if(Common.isNeedWakeup()==true){
			PAT_stopWakeupThread();
		}
		// SecureMag types keep swipe enabled during commands; every other type has swipe disabled
		// before sending.
		if (Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
			&& Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
		{
			_usb.disableSwipe();
		}
		byte[] command = Common.makeCommand(cmd);
		// A command containing this fixed hex marker, in either letter case, is logged as the
		// marker alone rather than as the full encoded packet.
		if(cmd!=null&&(cmd.contains("5669564F7465636832009025")||cmd.contains("5669564f7465636832009025"))){
			UMLog.i("**"+"sendCommand"+"**", "5669564F7465636832009025" + " timeout: " + timeout);
		}else{
			UMLog.i("**"+"sendCommand"+"**",  Common.base16Encode(command) + " timeout: " + timeout);
		}
		
		byte[] _return = _usb.sendCommand(command, timeout);
		// Restarted after every command. This also starts the thread the first time a command runs
		// while wakeup is needed.
		if(Common.isNeedWakeup()==true){
			PAT_startWakeupThread();
		}
		return _return;
	}
	/**
	 * Same wakeup and logging handling as sendCommand, but swipe is disabled for every reader type
	 * and the packet goes through the controller's sendCommandOnly.
	 */
	public byte[] sendCommandOnly(String cmd, int timeout) {
		if (!_state_isConnected) {
			return null;
		}
		if(Common.isNeedWakeup()==true){
			PAT_stopWakeupThread();
		}
		
		_usb.disableSwipe();
		
		byte[] command = Common.makeCommand(cmd);
		
		if(cmd!=null&&(cmd.contains("5669564F7465636832009025")||cmd.contains("5669564f7465636832009025"))){
			UMLog.i("**"+"sendCommand"+"**", "5669564F7465636832009025" + " timeout: " + timeout);
		}else{
			UMLog.i("**"+"sendCommand"+"**",  Common.base16Encode(command) + " timeout: " + timeout);
		}
		
		byte[] _return = _usb.sendCommandOnly(command, timeout);
		if(Common.isNeedWakeup()==true){
			PAT_startWakeupThread();
		}
		return _return;
	}
	/**
	 * Sends without touching the wakeup thread, which lets that thread call it. Calling
	 * PAT_stopWakeupThread from that thread would make it join itself.
	 */
	private byte[] PAT_sendCommand(String cmd, int timeout) {
		if (!_state_isConnected) {
			return null;
		}
		
		_usb.disableSwipe();
		
		byte[] command = Common.makeCommand(cmd);
		
		UMLog.i("**"+"PAT_sendCommand"+"**",  Common.base16Encode(command) + " timeout: " + timeout);
		
		byte[] _return = _usb.sendCommand(command, timeout);
		
		return _return;
	}
	
	
	/**
	 * Run flag shared by the wakeup thread and its start and stop methods. The loop checks it
	 * after each sleep or heartbeat.
	 */
	volatile boolean isWakeupThreadRunning = false;
	
	private boolean isWakeup_Thread_Running() {
		return isWakeupThreadRunning;
	}

	/**
	 * Disables swipe, issues writeNothing and logs the returned code; it does not check the
	 * connected flag.
	 */
	public  void PAT_Wakeup() {
		_usb.disableSwipe();
		byte[] command = new byte[1];
		command[0]=0;
		
		int ret = _usb.writeNothing();
		
		UMLog.i("**"+"writeNothing:", " ret = "+ret);
	}

	/**
	 * Stops any running wakeup thread before starting a new one, so a second heartbeat thread is
	 * not left running beside it. The flag is set before start so the new loop does not exit at
	 * once.
	 */
	private void PAT_startWakeupThread() {
		if (isWakeupThreadRunning) {
			PAT_stopWakeupThread();
		}
		isWakeupThreadRunning = true;
		wakeup_Runnable = new PAT_Wakeup_Runnable();
		wakeup_Runnable.start();
	}
	PAT_Wakeup_Runnable wakeup_Runnable = null;
	/**
	 * Heartbeat loop: once more than 4000 ms have passed since the last beat it sends one packet;
	 * otherwise it sleeps 300 ms. It repeats until the run flag is cleared or the thread is
	 * interrupted.
	 */
	class PAT_Wakeup_Runnable extends Thread {
		@Override
		public void run() {
			this.setName("Wakeup PAT-110 Thread Background");
			
			byte[] version;
			long timeBegin = System.currentTimeMillis();
			long lastTime = 0;
			// Example: timeBegin is set when the thread starts, and checks about 300 ms apart pass
			// until elapsed time exceeds 4000 ms. A beat is then sent and timeBegin is reset.
			long wakeup_heartbeat = 4000;
			int ret = 0;
			
			try {
				while (isWakeupThreadRunning) {
					while(false == isWakeupThreadRunning) return;
					
					try {
						while (isWakeupThreadRunning) {
							if(false == isWakeupThreadRunning) return;
							
							
							lastTime  = System.currentTimeMillis()- timeBegin;
							if (lastTime > wakeup_heartbeat) {
								timeBegin = System.currentTimeMillis();
								
								//here do the Wakeup Command!!!
								
								_usb.disableSwipe();
								
								int timeout = 5;
							
								// wakeup_option is fixed at 1, so each beat sends a single zero
								// byte through PAT_wakeup_sendCommand with timeout 5; cases 0 and
								// 2 are the other beat forms.
								int wakeup_option = 1;      //0:Get Version, 1:Zero Packet,  2:NULL Packet
								
								switch(wakeup_option) {
								case 0:
									//Get Version ID
									version = PAT_sendCommand("784601", timeout);
									UMLog.i("**Wakeup: Get Version **", "Ret:" + Common.getHexStringFromBytes(version));
									break;
								case 1:
									//Zero packet
									byte[] command = new byte[1];
									command[0]=0;
									
									_usb.PAT_wakeup_sendCommand(command, timeout);
									UMLog.i("**Wakeup: Zero Packet **" + lastTime, " Zero Packet  ");
									break;
								case 2:
									ret = _usb.writeNothing();
									UMLog.i("**Wakeup: NULL Packet ** " + lastTime, " ret = "+ret);
									break;
								}
								
							}else {
								Thread.sleep(300);
							}
							
							//break message loop
							if(false == isWakeupThreadRunning) return;
						}
					} catch (InterruptedException e) {
						// An interrupt ends the thread; the finally block then clears the run
						// flag.
						return;
					}
					
					//break main loop
					if(false == isWakeupThreadRunning) return;
				}
			}catch (Exception ex) {
				ex.printStackTrace();
				return;
			} finally {
				// Clearing the flag on every exit, including an exception, lets
				// PAT_startWakeupThread start a fresh thread later.
				isWakeupThreadRunning = false;
			}
			
			
			
		}
	}
	
	
	/**
	 * Clears the run flag and gives the loop 200 ms to notice. It then joins until the thread is
	 * dead, swallowing interrupts, so it returns only after the heartbeat thread has stopped.
	 */
	private void PAT_stopWakeupThread() {
		if (!isWakeupThreadRunning){
			return;
		}

		isWakeupThreadRunning = false;
		
		try {
			Thread.sleep(200);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		if (wakeup_Runnable != null) {
			while (wakeup_Runnable.isAlive()) {
				try {
					wakeup_Runnable.join();
				} catch (InterruptedException e) {}
			}
			wakeup_Runnable = null;
		}
	}
	
	
	/**
	 * Frames the command with makeCommandForRKI instead of Common.makeCommand and skips the wakeup
	 * handling; returns null while disconnected.
	 */
	public byte[] sendCommandForRKI(String cmd, int timeout) {
		if (!_state_isConnected) {
			return null;
		}
		
		
		_usb.disableSwipe();
		
		byte[] command = makeCommandForRKI(cmd);
		
		UMLog.i("**"+"sendCommandForRKI"+"**",  Common.base16Encode(command) + " timeout: " + timeout);
		return _usb.sendCommandForRKI(command, timeout);
	}

	/**
	 * Reads a message through the controller without a connection check; FwUpdateThread also uses
	 * it to collect a final reply after an RT1050 update.
	 */
	public boolean readMessage(int timeout, long startTime,
			ResDataStruct respData, boolean ignoreLCDMsg) {
		return _usb.readMessage(timeout, startTime, respData, ignoreLCDMsg);

	}

	/**
	 * Legacy firmware send: frames the hex command like sendCommand but uses the controller's
	 * sendCommandFw, with no timeout argument and no swipe or wakeup handling.
	 */
	private byte[] sendCommandFw(String cmd) {
		if (!_state_isConnected) {
			return null;
		}
		byte[] command = Common.makeCommand(cmd);
		return _usb.sendCommandFw(command);
	}

	/**
	 * Before returning false for a disconnected reader, it also clears
	 * IDT_Device.isCommandRunning.
	 */
	public boolean startSwipeCard() {
		UMLog.i(TAG, "To enable Swipe...");
		if (!_state_isConnected) {
			IDT_Device.isCommandRunning = false;
			return false;
		}
		return _usb.enableSwipe();
	}

	public boolean startListenCard() {
		UMLog.i(TAG, "To enable Listen...");
		if (!_state_isConnected) {
			return false;
		}
		return _usb.enableListen();
	}

	/**
	 * Unlike the start methods, the stop methods call the controller even when disconnected.
	 */
	public boolean stopListenCard() {
		UMLog.i(TAG, "To disable Listen...");
		return _usb.disableListen();
	}
	
	private boolean startReadCard(int timeout, ResDataStruct respData) {
		UMLog.i(TAG, "To enable read...");
		if (!_state_isConnected) {
			return false;
		}
		return _usb.enableRead(timeout, respData);
	}

	public void stopSwipeCard() {
		UMLog.i(TAG, "To disable Swipe...");
		_usb.disableSwipe();
	}

	/**
	 * Always returns true; the controller's own result is not passed on.
	 */
	public boolean setTimeoutOfSwipeCard(int timeoutValue) {
		_usb.setTimeoutOfSwipeCard(timeoutValue);
		return true;
	}
	
	public void readBuffer(ResDataStruct respData) {
		_usb.readBuffer(respData);
	}

	/**
	 * Sends a fixed command with timeout 5 through sendCommand. Byte 3 of the reply equal to 0x06
	 * means success; a null reply or any other byte gives false.
	 */
	@SuppressWarnings("unused")
	private boolean enterBootloader() {
		if (_usb == null) {
			return false;
		}
		byte[] ret = sendCommand("78467A495246570000000000000000", 5);
		if (ret != null) {
			UMLog.w(TAG, "RET: " + Common.base16Encode(ret));
			if (ret[3] == 0x06) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Starts FwUpdateThread and returns true at once; false comes only when no controller exists.
	 * The outcome arrives later through _umtMsg as a result code. 301 means completion and 303 a
	 * failed send, reply or check. 310 means a first pass stopped after the erase or bootloader
	 * step, 302 a failed NEO2 first-pass query or bootloader switch, and 304 a failed legacy
	 * checksum block.
	 */
	public boolean updateFirmware(FirmwareUpdateToolMsg _umtMsg,
			FirmwareUpdateTool.FMStruct fmFile) {
		if (_usb == null) {
			return false;
		}

		FwUpdateThread fwThread = new FwUpdateThread(fmFile, _umtMsg);
		fwThread.start();
		return true;
	}

	/**
	 * Static, so every instance shares it. True means the next update call is a first pass that
	 * may stop with 310. Progress is reported in the script and NEO2 application paths only while
	 * it is false, and completing those paths sets it back to true.
	 */
	public static boolean isFirstTimeEraseSpace = true;
	/**
	 * Set while a NEO2 application image transfer runs, so a second call in that pass returns at
	 * once; it is cleared when the transfer finishes or fails.
	 */
	public static boolean isStartFirmwareUpadte = false;

	/**
	 * Worker thread that carries out one update call on its own thread, so updateFirmware does not
	 * block.
	 */
	public class FwUpdateThread extends Thread {
		FirmwareUpdateTool.FMStruct fmFile;
		FirmwareUpdateToolMsg _umtMsg;
		ReaderInfo.FIRMWARE_UPDATE_TYPES _ft;

		private FwUpdateThread(FirmwareUpdateTool.FMStruct fm,
				FirmwareUpdateToolMsg msg) {

			this.fmFile = fm;

			this._umtMsg = msg;

		}

		/**
		 * Chooses the protocol from Common.getDeviceType() and, for NEO2 without script lines,
		 * from Common.update_type. Every branch ends by reporting a result code through _umtMsg,
		 * except a NEO2 second pass that finds a transfer already running.
		 */
		@Override
		public void run() {
			/**
			 * fw update
			 * */
			
			int numRetries=3;
			
			// Script path: these device types, and DEVICE_NEO2_USB when the file carries command
			// lines, replay fmFile.commands. Each line reads KEYWORD:value, with TIMEOUT, SLEEP,
			// SEND or WAIT as the keyword. Lines with any other keyword, empty ones included, are
			// skipped.
			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_PIP_READER
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI 
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000
					|| (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB
					&& fmFile.commands != null)) {
				
				ResDataStruct respData = new ResDataStruct();
				
				int timeout = 0;
				int sleep = 0;
				int cmdCount = 0;
				// prevSend and repeatCount count how often the same SEND line is replayed after
				// WAIT mismatches.
				int prevSend = -1;
				int repeatCount = 0;
				// Set for the rest of the script once any empty line is seen; it makes WAIT rewind
				// one extra line.
				boolean jumpLine = false;
				// Marks the final-stage SEND matched below; the next WAIT then skips its
				// comparison and clears the flag.
				boolean isLastC743 = false;
				
				for (int n = 0; n < fmFile.commands.length; n++) {
					if(fmFile.commands[n].length() == 0)
						jumpLine = true;

					String[] strArray = fmFile.commands[n].split(":");
					if (strArray[0].equalsIgnoreCase("TIMEOUT")) {
						timeout = Integer.parseInt(strArray[1]);

						// TIMEOUT:0 becomes 5, and nonzero values below 2000 are raised to 2000.
						// SEND lines pass timeout/1000, so TIMEOUT:1500 gives 2 and TIMEOUT:8000
						// gives 8.
						if (timeout == 0) {
							timeout = 5;
							Common.commandTime = 5.0;
						} else {
							if (timeout < 2000){
								timeout = 2000;
							}
							Common.commandTime = timeout / 1000;
						}
						
						if(!isFirstTimeEraseSpace) {
							_umtMsg.onReceiveMsgUpdateFirmwareProgress(n * 100 / fmFile.commands.length + 1);
						}
					} else if (strArray[0].equalsIgnoreCase("SLEEP")) {
						sleep = Integer.parseInt(strArray[1]);
						try {
							Thread.sleep(sleep);
						} catch (InterruptedException e) {
							UMLog.i(TAG,"notify failed firmware update (Line#" + n + ") SLEEP");
							_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
							IDT_Device.isCommandRunning = false;
							return;
						}
						
						if(!isFirstTimeEraseSpace) {
							_umtMsg.onReceiveMsgUpdateFirmwareProgress(n * 100 / fmFile.commands.length + 1);
						}
						
					} else if (strArray[0].equalsIgnoreCase("SEND")) {
						
						// Bytes 10 and 11 of the packet without report IDs are compared below
						// against fixed pairs to pick special handling, so every SEND packet must
						// be at least 12 bytes long.
						byte[] cmd = Common.removeReportIds(strArray[1]);
						String cmdTEST = Common.getHexStringFromBytes(cmd);
						cmdCount++;
	
						byte[] ret;
						// This command is held for 10 seconds before it is sent.
						if(cmd[10] == (byte)0xC7 && cmd[11] == 0x15) {
							try {
								Thread.sleep(10000);
							} catch (InterruptedException e) {
								UMLog.i(TAG,"notify failed firmware update (Line#" + n + ") SEND");
								_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
								IDT_Device.isCommandRunning = false;
								return;
							}
						}
						else if(cmd[10] == (byte)0xC7 && cmd[11] == 0x41) {
							Common.setBootLoaderMode(true);
							if((Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III || Common.getDeviceType() == DEVICE_TYPE.DEVICE_PIP_READER) && !isFirstTimeEraseSpace) {
								continue;
							}
						}
						
						// A line sent again right after a WAIT rewind has the same n and raises
						// repeatCount; any other line resets it to 0.
						if (prevSend == n)
							repeatCount++;
						else
							repeatCount = 0;
						prevSend = n;
							
						// Of the device types admitted above, only DEVICE_VP2000 passes every test
						// here, so it alone uses sendCommand; the rest use sendCommandFw.
						if (Common.getDeviceType() != DEVICE_TYPE.DEVICE_VP3300_AJ_USB
								&& Common.getDeviceType() != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
								&& Common.getDeviceType() != DEVICE_TYPE.DEVICE_KIOSK_III
								&& Common.getDeviceType() != DEVICE_TYPE.DEVICE_PIP_READER
								&& Common.getDeviceType() != DEVICE_TYPE.DEVICE_VENDI 
								&& Common.getDeviceType() != DEVICE_TYPE.DEVICE_VP3300_USB
								&& Common.getDeviceType() != DEVICE_TYPE.DEVICE_VP3300_BT_USB
								&& Common.getDeviceType() != DEVICE_TYPE.DEVICE_NEO2_USB) {
							ret = _usb.sendCommand(cmd, timeout/1000);
						} else {
							//one of the last lines: C7-43 gets a longer timeout
							if(n > fmFile.commands.length - 5 && 
									strArray[1].contains("5669564F746563683200C7430104")){
								isLastC743 = true;
							
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									UMLog.i(TAG,"notify failed firmware update (Line#" + n + ") SEND");
									_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
									IDT_Device.isCommandRunning = false;
									return;
								}
								ret = _usb.sendCommandFw(cmd, timeout/1000>7?timeout/1000:7);
								
							}else{
								ret = _usb.sendCommandFw(cmd, timeout/1000);
							}
							
							
						}
	
						// DEVICE_KIOSK_III, DEVICE_PIP_READER and DEVICE_NEO2_USB end a first pass
						// with 310 after this command; the other types end it after the pair
						// checked in the else branch.
						if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III || Common.getDeviceType() == DEVICE_TYPE.DEVICE_PIP_READER || Common.getDeviceType()== DEVICE_TYPE.DEVICE_NEO2_USB) {
							if(cmd[10] == (byte)0xC7 && cmd[11] == 0x41) {
								if(isFirstTimeEraseSpace) {
									_umtMsg.onReceiveMsgUpdateFirmwareResult(310);
									isFirstTimeEraseSpace = false;
									IDT_Device.isCommandRunning = false;
									return;
								}
							}
							else if (cmd[10] == (byte) 0xC7 && cmd[11] == 0x16) {
								// For this command the reply is replaced with a fixed 16-byte
								// value, and the null check and progress are skipped, so the
								// following WAIT compares against that value.
								respData.resData = new byte[16];
								System.arraycopy(
										Common.getByteArray("5669564F746563683200C7000000866E"),
										0, respData.resData, 0, 16);
								continue;
							}
							else if(isLastC743)
							{
								try {
									Thread.sleep(3000);
								} catch (InterruptedException e) {
									UMLog.i(TAG,"notify failed firmware update (Line#" + n + ") SEND");
									_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
									IDT_Device.isCommandRunning = false;
									return;
								}
							}
						} else {
							if (cmd[10] == (byte) 0xC7 && cmd[11] == 0x12) {
								if(isFirstTimeEraseSpace) {
									_umtMsg.onReceiveMsgUpdateFirmwareResult(310);
									isFirstTimeEraseSpace = false;
									IDT_Device.isCommandRunning = false;
									return;
								}
							}
						}
	
						// A null reply fails the whole update with 303 and clears
						// isCommandRunning.
						if (ret == null) {
							UMLog.i(TAG,"notify failed firmware update (Line#" + n + ") SEND");
							_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
							IDT_Device.isCommandRunning = false;
							return;
						} else {
							UMLog.i(TAG,"Line#" + (n + 1) + " sent successfully.");
						}
						
						// The reply is copied into respData, where the next WAIT line compares it.
						respData.resData = new byte[ret.length];
						System.arraycopy(ret, 0, respData.resData, 0, ret.length);
						
						if(!isFirstTimeEraseSpace) {
							_umtMsg.onReceiveMsgUpdateFirmwareProgress(n * 100 / fmFile.commands.length + 1);
						}
						
					} else if (strArray[0].equalsIgnoreCase("WAIT")) {
	
						byte[] resp = Common.removeReportIds(strArray[1]);
						if (!isLastC743 && !Arrays.equals(resp, respData.resData) && !strArray[1].contains("5669564F7465636832002900")) {
							if (repeatCount >= 3) {
								// Failed.
								UMLog.i(TAG,"notify failed firmware update (Line#" + n + ") WAIT");
								_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
								IDT_Device.isCommandRunning = false;
								return;
							} else {
								if (jumpLine) {
									n -= 3;
								} else {
									n -= 2;
								}
							}
						}
	
						if(!isFirstTimeEraseSpace) {
							_umtMsg.onReceiveMsgUpdateFirmwareProgress(n * 100 / fmFile.commands.length + 1);
						}
	
						// Pause after each WAIT: 100 ms for DEVICE_NEO2_USB, 500 ms otherwise; an
						// interrupt here is ignored.
						try {
							if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB) {
								Thread.sleep(100);
							} else {
								Thread.sleep(500);
							}
						} catch (InterruptedException e) {
						}
						
						if(isLastC743)
						{
							isLastC743 = false;
						}
	
					}
				}
				
				// Reaching the end of the script counts as success; bootloader mode is cleared and
				// the first-pass flag is restored for the next update.
				_umtMsg.onReceiveMsgUpdateFirmwareResult(301);
				Common.setBootLoaderMode(false);
				isFirstTimeEraseSpace = true;
				IDT_Device.isCommandRunning = false;
				
			}
			else
			{
				
				// NEO2 without script lines: Common.update_type selects the application image
				// path, the RT1050 paths, or the kernel and package paths.
				if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB) {

					byte[] ret = null;
					
					if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_APPLICATION)
					{
						IDT_Device.kernel = false;
						
						// First pass: 29-00 queries the version. A reply containing the fixed hex
						// marker below means the reader is already in bootloader mode, and the
						// pass ends with 310. Otherwise C7-41 is sent to switch it, ending with
						// 310 on success or 302 on failure.
						if(isFirstTimeEraseSpace) {
							IDT_Device.isCommandRunning = true;
							ret = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command(
									(byte)0x29, 
									(byte)0x00, 
									new byte[0])), 3);
							
							IDT_Device.isCommandRunning = false;
							
					    	// A reply counts as good only with at least 16 bytes and byte 11 equal
					    	// to 0x00; most firmware commands below use the same test.
					    	if (ret != null && ret.length >= 16 && ret[11] == (byte)0x00)
					    	{
					    		String firmwareVersion = Common.getHexStringFromBytes(ret);
					    		if(firmwareVersion.contains("426F6F746C6F61646572"))
					    		{
					    			Common.setBootLoaderMode(true);
					    			_umtMsg.onReceiveMsgUpdateFirmwareResult(310);
					    			isFirstTimeEraseSpace = false;
					    			IDT_Device.isCommandRunning = false;
					    			return;
					    		}
					    		else
					    		{
					    			IDT_Device.isCommandRunning = true;
					    			ret = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command(
					    					(byte)0xC7, 
											(byte)0x41, 
											new byte[0])), 3);
					    			
					    			IDT_Device.isCommandRunning = false;
					    			if (ret != null && ret.length >= 16 && ret[11] == (byte)0x00) {
					    				Common.setBootLoaderMode(true);
					    				_umtMsg.onReceiveMsgUpdateFirmwareResult(310);
					    				isFirstTimeEraseSpace = false;
					    				isStartFirmwareUpadte = false;
						    			IDT_Device.isCommandRunning = false;
						    			return;
					    			}
					    			else {
				    					_umtMsg.onReceiveMsgUpdateFirmwareResult(302);
				    					IDT_Device.isCommandRunning = false;
						    			isFirstTimeEraseSpace = true;
						    			return;
				    				}
					    		}
					    	} else {
								_umtMsg.onReceiveMsgUpdateFirmwareResult(302);
								IDT_Device.isCommandRunning = false;
								return;
							}
					    	
						}
						else
						{
							// Second pass: returns at once if another transfer has set the flag,
							// otherwise sets it.
							if(isStartFirmwareUpadte)
							{
								return;
							}
							else
							{
								isStartFirmwareUpadte = true;
							}
					    	
							byte[] smallBlock = new byte[4 + 256];
							byte[] largeBlock = new byte[4 + 1024];
					    	
					    	// Image layout: the block count is little-endian in bytes 16 and 17,
					    	// e.g. 0x58, 0x02 gives 0x58 + 2*256 = 600; data starts at offset 64.
					    	int totalblocks = (fmFile.blockS[16] & 0xFF) + (fmFile.blockS[17] & 0xFF)*256;
							int filePointer = 64;
							int blockCounter = 0;
					    	
							smallBlock[1] = 0;
							smallBlock[2] = 0;
							smallBlock[3] = 0;
							
							UMLog.i("**FwUpdateThread**", "Update K81 or Bootloader");
							
							// Two 256-byte blocks from offsets 64 and 320 go first with header
							// i,0,0,0 under C7-43, each tried up to 11 times 100 ms apart.
							for (int i = 0; i < 2; i++)
							{
								smallBlock[0] = (byte)i;
								System.arraycopy(fmFile.blockS, filePointer,smallBlock , 4, 256);
								filePointer += 256;
								
								UMLog.i("**FwUpdateThread**", i + " smallBlock.length="+smallBlock.length +" "+ Common.base16Encode(smallBlock));
					            
								for (int numOfRetries=0;numOfRetries<FW_CMD_RETRY+1;numOfRetries++){
									ret = _usb.sendCommandFw(Common.grsiP2Command(
											(byte)0xC7, 
											(byte)0x43,
											smallBlock),5);
									if (ret != null && ret.length >= 16 && ret[11] == (byte)0x00){
										break;
									} else if(numOfRetries == FW_CMD_RETRY) {
										_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
										isStartFirmwareUpadte = false;
										isFirstTimeEraseSpace = true;
										IDT_Device.isCommandRunning = false;
										return;
									} else {
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
										}
									}
								}
								
								if(!isFirstTimeEraseSpace) {
									// The divisor is (totalblocks + 3)/100, with 0 replaced by 1.
									// For 600 blocks it is 6, so these two steps report 0 and the
									// large blocks climb to (598+2)/6 = 100.
									int progresspercent = (i)/(((totalblocks + 3)/100)==0?1:((totalblocks + 3)/100));
									_umtMsg.onReceiveMsgUpdateFirmwareProgress(progresspercent);
								}
					            
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
								}
							}

							byte[] data = new byte[4];
							data[0] = (byte)0x00;
							data[1] = (byte)0x00;
							data[2] = fmFile.blockS[17];
							data[3] = fmFile.blockS[16];
							// The start address is read big-endian from bytes 18 to 21, written
							// low byte first into each large block header, and advanced by 1024
							// per block; e.g. 0x00010000 becomes header 00 00 01 00.
							int index = (fmFile.blockS[18] & 0xFF) * 0x1000000 + (fmFile.blockS[19] & 0xFF) * 0x10000 + (fmFile.blockS[20] & 0xFF) * 0x100 + (fmFile.blockS[21] & 0xFF);

							ResDataStruct respData = new ResDataStruct();
							
							// The 1024-byte chunks follow the small blocks in the file and go
							// under C7-43 with the same 11-attempt retry.
							for (int i = 0; i < totalblocks; i++) {
								largeBlock[0] = (byte)(index & 0xFF);
								largeBlock[1] = (byte)((index>>8) & 0xFF);
								largeBlock[2] = (byte)((index>>16) & 0xFF);
								largeBlock[3] = (byte)((index>>24) & 0xFF);
								System.arraycopy(fmFile.blockS, filePointer, largeBlock, 4, 1024);
								
								UMLog.i("**FwUpdateThread**", i+2 + " largeBlock.length="+largeBlock.length + " "+Common.base16Encode(largeBlock));
					            
								for (int numOfRetries=0;numOfRetries<FW_CMD_RETRY+1;numOfRetries++){
									ret = _usb.sendCommandFw(Common.grsiP2Command(
											(byte)0xC7, 
											(byte)0x43,
											largeBlock),5);
									if (ret != null && ret.length >= 16 && ret[11] == (byte)0x00){
										break;
									} else if(numOfRetries == FW_CMD_RETRY) {
										_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
										isStartFirmwareUpadte = false;
										isFirstTimeEraseSpace = true;
										IDT_Device.isCommandRunning = false;
										return;
									} else {
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
										}
									}
								}
								
								filePointer += 1024;
								index += 1024;
								data[0] = (byte) (((blockCounter+1)>>8) & 0xFF); 
								data[1] = (byte) ((blockCounter+1) & 0xFF);
								
								// Clamped because small counts overshoot: 150 blocks gives divisor
								// 1, so i+2 reaches 151.
								int percent = (i+2)/(((totalblocks + 3)/100)==0?1:((totalblocks + 3)/100));
								if(percent>100)  percent = 100;
								if(!isFirstTimeEraseSpace) {
									_umtMsg.onReceiveMsgUpdateFirmwareProgress(percent);
								}
								blockCounter = blockCounter + 1;
								
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
								}
							}
							
							// After the large blocks, a 3 second pause comes before the closing
							// 256-byte block, which has header FF FF FF FF and timeout 7.
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
							}
							
							
							smallBlock[0] = (byte)0xFF;
							smallBlock[1] = (byte)0xFF;
							smallBlock[2] = (byte)0xFF;
							smallBlock[3] = (byte)0xFF;
							System.arraycopy(fmFile.blockS, filePointer, smallBlock, 4, 256);
							filePointer += 256;
							
							for (int numOfRetries=0;numOfRetries<FW_CMD_RETRY+1;numOfRetries++){
								ret = _usb.sendCommandFw(Common.grsiP2Command(
										(byte)0xC7, 
										(byte)0x43,
										smallBlock),7);
								if (ret != null && ret.length >= 16 && ret[11] == (byte)0x00){
									break;
								} else if(numOfRetries == FW_CMD_RETRY) {
									_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
									isStartFirmwareUpadte = false;
									isFirstTimeEraseSpace = true;
									IDT_Device.isCommandRunning = false;
									return;
								} else {
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
									}
								}
							}
							
							if(!isFirstTimeEraseSpace) {
								_umtMsg.onReceiveMsgUpdateFirmwareProgress(100);
							}
							
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
							}
							
							// Reads one message with ignoreLCDMsg set into a scratch respData
							// whose contents are not used. It then clears the update flags and
							// reports 301.
							_usb.readMessage(1,  System.currentTimeMillis(), respData, true);
							
							Common.setBootLoaderMode(false);
							isFirstTimeEraseSpace = true;
							isStartFirmwareUpadte = false;
			    			IDT_Device.isCommandRunning = false;
							
							UMLog.i("**FwUpdateThread**", "Second smallBlock done");
							
							_umtMsg.onReceiveMsgUpdateFirmwareResult(301);
						}
					}
					else if (Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_RT1050 || Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_DT_PRJ_RT1050 )
					{
						// RT1050 paths: a start command carries the image type and length,
						// 1024-byte blocks follow under C7-46, and C7-47 closes the transfer in
						// one of two ways chosen by IDT_Device.neoGen.
						IDT_Device.kernel = false;
						IDT_Device.isCommandRunning = true;
						byte[] data = new byte[5];
						byte CMD = (byte)0x45;
						
						if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_DT_PRJ_RT1050) {
							data[0]	= (byte)0x11;
						} else {
							data[0]	= (byte)0x10;
						}
						// Image length goes in little-endian: a 0x012345-byte image gives 45 23 01
						// 00.
						data[1]  = (byte)(fmFile.blockS.length & 0xFF);
						data[2]  = (byte)((fmFile.blockS.length & 0xFF00)   >> 8);
						data[3]  = (byte)((fmFile.blockS.length & 0xFF0000) >> 16);
						data[4]  = (byte)((fmFile.blockS.length & 0xFF000000) >> 24);
						
						if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_RT1050){
							// For FU_RT1050 the version from 29-80 picks the start subcommand. It
							// is 0x48 when neoGen is 3, when the version sorts after
							// v1.00.001.0098 and before v1.00.040.0000, or when it sorts after
							// v1.00.500.0020; otherwise it is 0x45. E.g. v1.00.020.0000 gives 0x48
							// and v1.00.100.0000 gives 0x45.
							ret = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x29, (byte)0x80, new byte[0])), 9);
							if (ret != null && ret.length >= 16 && ret[11] == (byte)0x00)
							{
								String firmwareVersion = Common.getAsciiFromByte(ret);
								int firstIndex = firmwareVersion.indexOf("v");
								// The version is the 14 characters starting at the first 'v' in
								// the ASCII form of the reply, compared as plain strings.
								int endIndex = firstIndex + "v1.00.000.0000".length();
								String rt1050ver = new String(firmwareVersion.substring(firstIndex, endIndex));
								if(IDT_Device.neoGen == 3){
									CMD = (byte)0x48;
								}else if(rt1050ver.compareTo("v1.00.040.0000") < 0) {
									if(rt1050ver.compareTo("v1.00.001.0098") > 0) {
										CMD = (byte)0x48;
									}
								} else if(rt1050ver.compareTo("v1.00.500.0020") > 0) {
									CMD = (byte)0x48;
								}
								UMLog.i("**FwUpdateThread**", "Update RT1050");
							} else {
								_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
								IDT_Device.isCommandRunning = false;
		        				return;
							}
						} else {
							// The device tree type always uses subcommand 0x48 and skips the
							// version query.
							CMD = (byte)0x48;
							UMLog.i("**FwUpdateThread**", "Update RT1050 Device Tree");
						}
						
						// The start command is tried up to 11 times 500 ms apart; the device then
						// gets 1.5 seconds before any data.
						for (int numOfRetries=0;numOfRetries<FW_CMD_RETRY+1;numOfRetries++){
							ret = _usb.sendCommandFw(Common.grsiP2Command(
									(byte)0xC7, 
									CMD,
									data),3);
							
							if (ret != null && ret.length >= 16 && ret[11] == (byte)0x00){
								break;
							} else if(numOfRetries == FW_CMD_RETRY) {
								_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
								IDT_Device.isCommandRunning = false;
		        				return;
							}
							
							 try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						byte[] reply = null;
						int keyDataLen = 1024;
						byte[] keyData = new byte[keyDataLen + 4];
						// Full 1024-byte blocks go first and the remainder is sent separately at
						// the end; e.g. a 5000-byte image gives 4 blocks and 904 leftover bytes.
						int totalblocks = (fmFile.blockS.length/keyDataLen);
						int totalbytes = (fmFile.blockS.length%keyDataLen);
						int filepoint = 0;
						int blockCount = 0;
						
						//Send RT105x Image
						for (int i = 0; i < totalblocks; i++)
						{
							if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_DT_PRJ_RT1050) {
								keyData[0] =  (byte)0x11;
							} else {
								keyData[0] =  (byte)0x10;
							}
							
							keyData[1] = (byte)0x00;
							// The block index is written little-endian after the type byte and a
							// zero byte.
							keyData[2] = (byte)(blockCount & 0xFF);
							keyData[3] = (byte)((blockCount>>8) & 0xFF);
							System.arraycopy(fmFile.blockS, filepoint, keyData, 4, keyDataLen);
							
							for (int numOfRetries=0;numOfRetries<FW_CMD_RETRY+1;numOfRetries++){
								reply = _usb.sendCommandFw(Common.grsiP2Command(
										(byte)0xC7, 
										(byte)0x46,
										keyData),3);
								
								if (reply != null && reply.length >= 16 && reply[11] == (byte)0x00){
									break;
								} else if(numOfRetries == FW_CMD_RETRY) {
									_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
									IDT_Device.isCommandRunning = false;
				    				return;
								}
								
								 try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							
							filepoint += keyDataLen;
							blockCount += 1;
							
							// The progress divisor is (totalblocks + 1)/100 with 0 replaced by 1,
							// clamped to 100.
							int percent = (i+1)/(((totalblocks + 1)/100)==0?1:((totalblocks + 1)/100));
							if(percent > 100)  percent = 100;
							
							if (i == totalblocks)
								_umtMsg.onReceiveMsgUpdateFirmwareProgress(100);
							else
								_umtMsg.onReceiveMsgUpdateFirmwareProgress(percent);
						}
						
						// With neoGen 3 the remainder goes as one more C7-46 block numbered
						// totalblocks, then C7-47 carries only the type byte. Other generations
						// send the remainder inside C7-47 itself, always with type byte 0x10.
						if(IDT_Device.neoGen == 3) {
							byte[] smallBlock = new byte[4 + totalbytes];
							
							if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_DT_PRJ_RT1050) {
								smallBlock[0] = (byte)0x11;
							} else {
								smallBlock[0] = (byte)0x10;
							}
							
							smallBlock[1] = (byte)0x00;
							smallBlock[2] = (byte)(totalblocks & 0xFF);
							smallBlock[3] = (byte)((totalblocks>>8) & 0xFF);
							System.arraycopy(fmFile.blockS, filepoint, smallBlock, 4, totalbytes);
							filepoint += totalbytes;
							
							ret = _usb.sendCommandFw(Common.grsiP2Command(
									(byte)0xC7, 
									(byte)0x46,
									smallBlock),3);
							
							// The first try accepts status 0x00 or 0x63; the retries accept only
							// 0x00, with up to 10 more attempts 500 ms apart.
							if (ret == null || ret.length < 16 || (ret[11] != (byte)0x00 && ret[11] != (byte)0x63)) {
								for (int numOfRetries=0;numOfRetries<FW_CMD_RETRY;numOfRetries++){
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
									ret = _usb.sendCommandFw(Common.grsiP2Command(
											(byte)0xC7, 
											(byte)0x46,
											smallBlock),3);
									
									if (ret != null && ret.length >= 16 && ret[11] == (byte)0x00){
										break;
									} else if(numOfRetries == FW_CMD_RETRY-1) {
										_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
										IDT_Device.isCommandRunning = false;
					    				return;
									}
								}
							}
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							byte[] sendkernelCmd = new byte[1];
							if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_DT_PRJ_RT1050) {
								sendkernelCmd[0] = (byte)0x11;
							} else {
								sendkernelCmd[0] = (byte)0x10;
							}
							
							ret = _usb.sendCommandFw(Common.grsiP2Command(
									(byte)0xC7, 
									(byte)0x47,
									sendkernelCmd),10);
							
							if (ret != null && ret.length >= 16 && (ret[11] == (byte)0x00||ret[11] == (byte)0x63))
							{
								ResDataStruct respData = new ResDataStruct();
								// A final message is read into a scratch struct before 301 is
								// reported.
								IDTechUsbHid.this.readMessage(6,  System.currentTimeMillis(), respData, true);
								
								IDT_Device.isCommandRunning = false;
								_umtMsg.onReceiveMsgUpdateFirmwareResult(301);
								
							} else {
								_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
		        				IDT_Device.isCommandRunning = false;
		        				return;
							}
						} else {
							
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							byte[] smallBlock = new byte[1 + totalbytes];
							smallBlock[0] = (byte)0x10;
							System.arraycopy(fmFile.blockS, filepoint, smallBlock, 1, totalbytes);
							filepoint += totalbytes;
							
							ret = _usb.sendCommandFw(Common.grsiP2Command(
									(byte)0xC7, 
									(byte)0x47,
									smallBlock),7);
							
							if (ret == null || ret.length < 16 || (ret[11] != (byte)0x00 && ret[11] != (byte)0x63)) {
								for (int numOfRetries=0;numOfRetries<FW_CMD_RETRY;numOfRetries++){
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
									ret = _usb.sendCommandFw(Common.grsiP2Command(
											(byte)0xC7, 
											(byte)0x47,
											smallBlock),7);
									
									if (ret != null && ret.length >= 16 && ret[11] == (byte)0x00)
									{
										break;
									} else if(numOfRetries == FW_CMD_RETRY-1) {
										_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
					    				IDT_Device.isCommandRunning = false;
					    				return;
					    			}
								}
							}
							
							ResDataStruct respData = new ResDataStruct();
							IDTechUsbHid.this.readMessage(6,  System.currentTimeMillis(), respData, true);
							
							IDT_Device.isCommandRunning = false;
							_umtMsg.onReceiveMsgUpdateFirmwareResult(301);
						}
					}
					else
					{
						// Kernel and package paths; kernel stays true for every kernel type and is
						// set false for package download.
						IDT_Device.kernel = true;
						byte[] start_cmd = new byte[12];
						byte[] send_cmd = null;
						int packageSize = 2*1024;
						byte[] keyData  = null;
						
						int totalblocks = 0;
						int totalbytes = 0;
						int filepoint = 0;
						int blockCount = 0;
						byte CMD=(byte)0xC7;
						byte SUBCMD=(byte)0x11;
						
						// Package download: C7-74 queries the reader, then the file header and
						// declared size are checked. Unless the reply already holds a matching
						// hash, the package goes as the C7-71 size, 1024-byte C7-72 blocks and
						// C7-73. C7-75 ends every successful run.
						if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_PACKAGE_DOWNLOAD)
						{
							IDT_Device.kernel = false;
							SUBCMD=(byte)0x74;
							packageSize = 1*1024;
							// Sent before the header check, so the query reaches the reader even
							// when the file then fails.
							send_cmd= _usb.sendCommandFw(Common.grsiP2Command(CMD, SUBCMD, new byte[0]),7);
							//check FWPK header
							if(fmFile.blockS[0]==(byte)0x46&&fmFile.blockS[1]==(byte)0x57&&fmFile.blockS[2]==(byte)0x50&&fmFile.blockS[3]==(byte)0x4B){
								UMLog.i("**FwUpdateThread**", "Package Download");
							}else{
								UMLog.i("**FwUpdateThread**", "FWPK Error");
								_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
								IDT_Device.isCommandRunning = false;
				    			IDT_Device.kernelDone = true;
			    				return;
							}
							//file size from the package header
							int firmsize = (fmFile.blockS[9] & 0xFF) * 0x1000000 + (fmFile.blockS[8] & 0xFF) * 0x10000 + (fmFile.blockS[7] & 0xFF) * 0x100 + (fmFile.blockS[6] & 0xFF);
							
							// The declared size is little-endian in bytes 6 to 9 and must equal
							// the file length; a mismatch fails with 303.
							if(firmsize!=fmFile.blockS.length){
								UMLog.i("**FwUpdateThread**", "File Size Error");
								_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
								IDT_Device.isCommandRunning = false;
			    				return;
							}
							boolean skipfwpk = false;
							if (send_cmd != null && send_cmd.length > 13){
								// The reply length is big-endian in bytes 12 and 13. With at least
								// 69, the 32 bytes at reply offset 37 are compared with file bytes
								// 32 to 63: a mismatch fails with 303, and a match skips the
								// transfer.
								int len = (0xFF & send_cmd[12])*256 + (0xFF & send_cmd[13]);
								//may already update, there is hash data in response
								if(len >= 32+32+4+1){
									byte[] sha256Byte = new byte[32];
									byte[] encSha256Byte = new byte[32];
									System.arraycopy(fmFile.blockS,32, sha256Byte, 0, 32);
									System.arraycopy(send_cmd,32+4+1, encSha256Byte, 0, 32);
									
									if(!Arrays.equals(sha256Byte, encSha256Byte)){
										UMLog.i("**FwUpdateThread**", "File Size Error");
										_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
										IDT_Device.isCommandRunning = false;
					    				return;
									}
									skipfwpk = true;
								}
							}
							totalblocks = (fmFile.blockS.length/packageSize);
							totalbytes = (fmFile.blockS.length%packageSize);
							boolean sendDone = false;
							//send fw package
							if(!skipfwpk){
								// The inner loop either sets sendDone and breaks or returns, so
								// this outer loop runs once.
								for(;;){
									for(int i=0;i<10;i++){
										byte[] fwpk = new byte[4];
										// The size goes big-endian, reversing header bytes 6 to 9.
										fwpk[0]=fmFile.blockS[9];
										fwpk[1]=fmFile.blockS[8];
										fwpk[2]=fmFile.blockS[7];
										fwpk[3]=fmFile.blockS[6];
										
										send_cmd= _usb.sendCommandFw(Common.grsiP2Command(CMD, (byte)0x71, fwpk),37);
										if (send_cmd != null && send_cmd.length >= 16 && send_cmd[11] == (byte)0x00){
											sendDone = true;
											break;
										}
										UMLog.i("**FwUpdateThread**", "0xC7-71 retry number "+i);
										if (i == 9){
											UMLog.i("**FwUpdateThread**", "0xC7-71");
											_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
											IDT_Device.isCommandRunning = false;
							    			IDT_Device.kernelDone = true;
						    				return;
										}
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									if(sendDone) break;
								}
								
								sendDone = false;
								// One extra pass carries the remainder when the length is not a
								// multiple of 1024; e.g. 2500 bytes gives blocks of 1024, 1024 and
								// 452.
								for (int i = 0; i < (totalbytes > 0 ? totalblocks + 1 : totalblocks); i++)
								{
									keyData = new byte[2 + packageSize];
									// Block numbers start at 1 and are big-endian: the first block
									// carries 00 01.
									keyData[0] = (byte) ((blockCount+1) >> 8 & 0xFF); 
									keyData[1] = (byte) ((blockCount+1) & 0xFF);
									
									// Each block gets up to 10 attempts 500 ms apart before the
									// update fails with 303.
									for (int j=0;j<10;j++){
										if(i == totalblocks){
											byte[] tempkey = new byte[2+totalbytes];
											System.arraycopy(keyData, 0, tempkey, 0, 2);
											System.arraycopy(fmFile.blockS, packageSize*i, tempkey, 2, totalbytes);
											send_cmd = _usb.sendCommandFw(Common.grsiP2Command(
													(byte)0xC7, 
													(byte)0x72,
													tempkey),7);
										}else{
											System.arraycopy(fmFile.blockS, packageSize*i, keyData, 2, packageSize);
											send_cmd = _usb.sendCommandFw(Common.grsiP2Command(
													(byte)0xC7, 
													(byte)0x72,
													keyData),7);
										}
										
										if (send_cmd != null && send_cmd.length >= 16 && send_cmd[11] == (byte)0x00){
											sendDone = true;
											break;
										}
										UMLog.i("**FwUpdateThread**", "0xC7-72 retry number "+j);
										if (j == 9){
											UMLog.i("**FwUpdateThread**", "0xC7-72 Block "+i);
											_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
											IDT_Device.isCommandRunning = false;
							    			IDT_Device.kernelDone = true;
						    				return;
										}
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									
									sendDone = false;
									blockCount += 1;
									int percent = (i+1)/(((totalblocks + 1)/100)==0?1:((totalblocks + 1)/100));
									if(percent > 100)  percent = 100;
									
									_umtMsg.onReceiveMsgUpdateFirmwareProgress(percent);
								}
								_umtMsg.onReceiveMsgUpdateFirmwareProgress(100);
								for (int i=0;i<10;i++){
									send_cmd = _usb.sendCommandFw(Common.grsiP2Command((byte)0xC7, (byte)0x73, new byte[0]),12);
									if (send_cmd != null && send_cmd.length >= 16 && send_cmd[11] == (byte)0x00){
										
										sendDone = true;
										break;
									}
									UMLog.i("**FwUpdateThread**", "0xC7-73 retry number "+i);
									if (i == 9){
										UMLog.i("**FwUpdateThread**", "0xC7-73");
										_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
										IDT_Device.isCommandRunning = false;
						    			IDT_Device.kernelDone = true;
					    				return;
									}
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								
							}
							
							// C7-75 runs whether or not the transfer was skipped, with up to 10
							// attempts.
							for (int i=0;i<10;i++){
								send_cmd = _usb.sendCommandFw(Common.grsiP2Command(CMD, (byte)0x75, new byte[0]),12);
								if (send_cmd != null && send_cmd.length >= 16 && send_cmd[11] == (byte)0x00){
									
									sendDone = true;
									break;
								}
								UMLog.i("**FwUpdateThread**", "0xC7-75 retry number "+i);
								if (i == 9){
									UMLog.i("**FwUpdateThread**", "0xC7-75");
									_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
									IDT_Device.isCommandRunning = false;
					    			IDT_Device.kernelDone = true;
				    				return;
								}
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							
							_umtMsg.onReceiveMsgUpdateFirmwareResult(301);
							IDT_Device.isCommandRunning = false;
			    			IDT_Device.kernelDone = true;
							return;
						}	
						//Not Package Download
						
						if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_CT)
						{
							// start_cmd[0] carries the kernel identifier chosen by update type,
							// and it is repeated in every data and finish packet; an unlisted type
							// leaves it 0.
							start_cmd[0] = (byte)0x00;
							UMLog.i("**FwUpdateThread**", "Update CT");
						}
						else if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_PPSE)
						{
							start_cmd[0] = (byte)0x01;
							UMLog.i("**FwUpdateThread**", "Update PPSE");
						}
						else if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_VCPS)
						{
							start_cmd[0] = (byte)0x02;
							UMLog.i("**FwUpdateThread**", "Update VCPS");
						}
						else if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_MCHIP)
						{
							start_cmd[0] = (byte)0x03;
							UMLog.i("**FwUpdateThread**", "Update MCHIP");
						}
						else if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_DPASS)
						{
							start_cmd[0] = (byte)0x04;
							UMLog.i("**FwUpdateThread**", "Update DPASS");
						}
						else if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_AMEX)
						{
							start_cmd[0] = (byte)0x05;
							UMLog.i("**FwUpdateThread**", "Update AMEX");
						}
						else if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_INTERAC)
						{
							start_cmd[0] = (byte)0x06;
							UMLog.i("**FwUpdateThread**", "Update INTERAC");
						}
						else if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_CUP)
						{
							start_cmd[0] = (byte)0x07;
							UMLog.i("**FwUpdateThread**", "Update CUP");
						}
						else if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_JCP)
						{
							start_cmd[0] = (byte)0x08;
							UMLog.i("**FwUpdateThread**", "Update JCP");
						}
						else if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_APVAS)
						{
							start_cmd[0] = (byte)0x09;
							UMLog.i("**FwUpdateThread**", "Update APVAS");
						}
						else if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_SMARTTAP)
						{
							start_cmd[0] = (byte)0x0A;
							UMLog.i("**FwUpdateThread**", "Update SMARTTAP");
						}
						else if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_SCRP)
						{
							start_cmd[0] = (byte)0x0B;
							UMLog.i("**FwUpdateThread**", "Update SCRP");
						}
						else if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_DT_SEC)
						{
							start_cmd[0] = (byte)0x30;
							UMLog.i("**FwUpdateThread**", "Update DT SEC");
						}
						else if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_DT_PRJ)
						{
							start_cmd[0] = (byte)0x31;
							UMLog.i("**FwUpdateThread**", "Update DT PRJ");
							// Files starting with either of these byte pairs are trimmed: 576
							// bytes are dropped from the front and 256 from the end. E.g. 10000
							// bytes keeps offsets 576 to 9743, 9168 bytes; files of 832 bytes or
							// less fail with 303. fmFile.blockS is replaced, so the caller's
							// struct holds the trimmed image afterwards.
							if((fmFile.blockS[0] == (byte)0x50 && fmFile.blockS[1] == (byte)0x43) || (fmFile.blockS[0] == (byte)0x4e && fmFile.blockS[1] == (byte)0x4f)) {
								if(fmFile.blockS.length <= 832) {
									_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
					    			IDT_Device.isCommandRunning = false;
					    			IDT_Device.kernelDone = true;
									return;
								}
								byte[] new_block = new byte[fmFile.blockS.length - 832];
								System.arraycopy(fmFile.blockS, 576, new_block, 0, new_block.length);
								fmFile.blockS = new byte[new_block.length];
								System.arraycopy(new_block, 0, fmFile.blockS, 0, new_block.length);
							}
		
						}

						// The length is 24-bit little-endian in bytes 1 to 3; the other 8 bytes of
						// start_cmd stay zero.
						start_cmd[1]  = (byte)(fmFile.blockS.length & 0xFF);
						start_cmd[2]  = (byte)((fmFile.blockS.length & 0xFF00)   >> 8);
						start_cmd[3]  = (byte)((fmFile.blockS.length & 0xFF0000) >> 16);
						
						// The C7-11 start gets up to 10 attempts, one fewer than elsewhere,
						// because this loop fails at FW_CMD_RETRY - 1.
						for (int numOfRetries=0;numOfRetries<FW_CMD_RETRY;numOfRetries++)
						{
							send_cmd= _usb.sendCommandFw(Common.grsiP2Command(
									(byte)0xC7, 
									(byte)0x11,
									start_cmd),3);
							
							if (send_cmd != null && send_cmd.length >= 16 && send_cmd[11] == (byte)0x00)
							{
								break;
							}
							else if( numOfRetries == FW_CMD_RETRY-1 )
							{
								_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
								IDT_Device.isCommandRunning = false;
				    			IDT_Device.kernelDone = true;
			    				return;
							}
							 try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						//Send Firmware
						
						if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_DT_PRJ)
							packageSize = 1*1024;
						
						// Each packet holds the id, three zero bytes and a chunk of 2048 bytes, or
						// 1024 for DT PRJ; a 5000-byte kernel gives 2 full chunks and a 904-byte
						// tail.
						keyData = new byte[4 + packageSize];
						totalblocks = (fmFile.blockS.length/packageSize);
						totalbytes = (fmFile.blockS.length%packageSize);
						blockCount = 0;
						
						for (int i = 0; i < totalblocks; i++) {
							keyData[0] = start_cmd[0];
							keyData[1] = (byte)0x00;
							keyData[2] = (byte)0x00;
							keyData[3] = (byte)0x00;
							System.arraycopy(fmFile.blockS, filepoint, keyData, 4, packageSize);
							
							send_cmd = _usb.sendCommandFw(Common.grsiP2Command(
									(byte)0xC7, 
									(byte)0x14,
									keyData),3);
							
							// A failed first try is followed by up to 10 retries 500 ms apart.
							if (send_cmd == null || send_cmd.length < 16 || send_cmd[11] != (byte)0x00){
								
								for (int j=0;j<10;j++) {
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
									send_cmd = _usb.sendCommandFw(Common.grsiP2Command(
											(byte)0xC7, 
											(byte)0x14,
											keyData),3);
									
									if (send_cmd != null && send_cmd.length >= 16 && send_cmd[11] == (byte)0x00){
										break;
									}
									if (j == 9){
										_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
										IDT_Device.isCommandRunning = false;
						    			IDT_Device.kernelDone = true;
					    				return;
									}
								}
							}
							
							filepoint += packageSize;
							
							int percent = (i+1)/(((totalblocks + 1)/100)==0?1:((totalblocks + 1)/100));
							if(percent > 100)  percent = 100;
							
							if (i == totalblocks)
								_umtMsg.onReceiveMsgUpdateFirmwareProgress(100);
							else
								_umtMsg.onReceiveMsgUpdateFirmwareProgress(percent);
						}
						
						// The tail packet is sent even when the length divides evenly; it then
						// holds only the four header bytes.
						keyData = new byte[4 + totalbytes];
						keyData[0] = start_cmd[0];
						keyData[1] = (byte)0x00;
						keyData[2] = (byte)0x00;
						keyData[3] = (byte)0x00;
						System.arraycopy(fmFile.blockS, filepoint, keyData, 4, totalbytes);
						filepoint += totalbytes;
						
						send_cmd = _usb.sendCommandFw(Common.grsiP2Command(
								(byte)0xC7, 
								(byte)0x14,
								keyData),3);
						
						if (send_cmd == null || send_cmd.length < 16 || send_cmd[11] != (byte)0x00){
							for (int j=0;j<10;j++) {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
								send_cmd = _usb.sendCommandFw(Common.grsiP2Command(
										(byte)0xC7, 
										(byte)0x14,
										keyData),3);
								
								if (send_cmd != null && send_cmd.length >= 16 && send_cmd[11] == (byte)0x00){
									break;
								}
								if (j == 9){
									_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
									IDT_Device.isCommandRunning = false;
					    			IDT_Device.kernelDone = true;
				    				return;
								}
							}
						}
						
						//Send kernel Finish
						
						byte[] kernel_id = new byte[1];
						// C7-15 with the kernel id closes the transfer and is retried the same
						// way.
						kernel_id[0] = start_cmd[0];
						
						send_cmd = _usb.sendCommandFw(Common.grsiP2Command(
								(byte)0xC7, 
								(byte)0x15,
								kernel_id),3);
						
						if (send_cmd == null || send_cmd.length < 16 || send_cmd[11] != (byte)0x00){
							for (int j=0;j<10;j++) {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
								send_cmd = _usb.sendCommandFw(Common.grsiP2Command(
										(byte)0xC7, 
										(byte)0x15,
										kernel_id),3);
								
								if (send_cmd != null && send_cmd.length >= 16 && send_cmd[11] == (byte)0x00){
									break;
								}
								if (j == 9){
									_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
									IDT_Device.isCommandRunning = false;
					    			IDT_Device.kernelDone = true;
				    				return;
								}
							}
						}
						
						_umtMsg.onReceiveMsgUpdateFirmwareResult(301);
						IDT_Device.isCommandRunning = false;
						IDT_Device.kernelDone = true;
					}
				}
				else
				{
					// Legacy protocol for the other device types: block 0, then fmFile.N blocks
					// each split into parts of 1024, 1024 and 256 bytes, then a checksum block
					// from blockN. Each reply must have 0x06 at byte 3. This path ignores
					// isFirstTimeEraseSpace and leaves isCommandRunning unchanged.
					_umtMsg.onReceiveMsgUpdateFirmwareProgress(0);
					_umtMsg.onReceiveMsgUpdateFirmwareProgress(1);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// Block 0 goes as 42 00 00 followed by its data.
					byte[] ret = sendCommandFw("420000" + Common.base16Encode(fmFile.getBlock(0)));
					if (ret == null || ret[3] != 0x06) {
						UMLog.i(TAG, "notify failed firmware update (Block #0)");
						_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
						return;
					}
					UMLog.i(TAG, "Block #0 sent successfully.");
					
					for (int curBlock = 0; curBlock < fmFile.N; curBlock++) {
						// Progress counts N+3 steps with block 0 as step 1: with N=10 the first
						// block reports 2*100/13 = 15 and the checksum step 12*100/13 = 92.
						int currentProgress = (curBlock + 2) * 100 / (fmFile.N + 3);
						_umtMsg.onReceiveMsgUpdateFirmwareProgress(currentProgress);
						int blockNumber = curBlock + 1;
						
						//each block is sent in three parts: 1024, 1024 and 256 bytes
						for (int part = 0; part < 3; part++) {
							// Part p copies from offset p*1024 of the block, so the three parts
							// cover 2304 bytes; each packet is 42, block number, part index, then
							// the data.
							int partSize = (part < 2) ? 1024 : 256;
							byte[] command = new byte[3 + partSize];
							command[0] = (byte)0x42;
							command[1] = (byte)blockNumber;
							command[2] = (byte)part;
							System.arraycopy(fmFile.getBlock(blockNumber), part * 1024, command, 3, partSize);
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							ret = sendCommandFw(Common.getHexStringFromBytes(command));
							if (ret == null || ret[3] != 0x06) {
								UMLog.i(TAG, "notify failed firmware update (Block #" + blockNumber + "-" + part + ")");
								_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
								return;
							} else {
								UMLog.i(TAG, "Block #" + blockNumber + "-" + part + " sent successfully.");
							}
						}
					}
					
					int currentProgress = (fmFile.N + 2) * 100 / (fmFile.N + 3);
					_umtMsg.onReceiveMsgUpdateFirmwareProgress(currentProgress);
					
					// The checksum packet uses FF FF in place of block and part numbers, and a
					// failure here reports 304 instead of 303.
					byte[] checksumCommand = new byte[3 + 256];
					checksumCommand[0] = (byte)0x42;
					checksumCommand[1] = (byte)0xFF;
					checksumCommand[2] = (byte)0xFF;
					System.arraycopy(fmFile.blockN, 0, checksumCommand, 3, 256);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					ret = sendCommandFw(Common.base16Encode(checksumCommand));
					if (ret == null) {
						UMLog.i(TAG, "notify failed firmware update (checksum block)");
						_umtMsg.onReceiveMsgUpdateFirmwareResult(304);
					} else if (ret[3] != 0x06) {
						UMLog.i(TAG, "notify failed firmware update ((checksum block))");
						_umtMsg.onReceiveMsgUpdateFirmwareResult(304);
					} else {
						UMLog.i(TAG, "Checksum block sent successfully.");
						UMLog.i(TAG, "notify finished successfully");
						_umtMsg.onReceiveMsgUpdateFirmwareResult(301);
					}
				}
			}
		}
	}

	/**
	 * Receives the controller's events and applies them to this object's connected flag, reader
	 * type and callback.
	 */
	private class UsbControllerMsgImpl implements UsbControllerMsg {
		public UsbControllerMsgImpl() {
		}

		@Override
		public void onDeviceAttached() {
			// On a successful init it marks the reader connected and maps DEVICE_UNIPAY,
			// DEVICE_VP3300_AJ, DEVICE_UNIPAY_I_V and DEVICE_BTPAY to their _USB types. Other
			// listed types are written back unchanged and unlisted types stay as they are. Unlike
			// registerListen, it reads the type from the task export, not from Common.
			if (_usb.init()) {
				_state_isConnected = true;
				if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_UNIPAY_USB);
				} 
				else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_AJ)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_VP3300_AJ_USB);
				}
				else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB);
				}
				else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_BTPAY)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_BTPAY_USB);
				}
				else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_MINISMART_II)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_MINISMART_II);
				}
				else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_AUGUSTA)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_AUGUSTA);
				}
				else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_KIOSK_III)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_KIOSK_III);
				}else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_PIP_READER)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_PIP_READER);
				}else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP2000)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_VP2000);
				}else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VENDI)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_VENDI);
				}
				else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_USB)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_VP3300_USB);
				}
				else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_VP3300_BT_USB);
				}
				else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_NEO2_USB)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_NEO2_USB);
				}
				else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP8800)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_VP8800);
				}
				else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_SECUREMAG)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_SECUREMAG);
				}
				else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_SECUREMAG_KB)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_SECUREMAG_KB);
				}
				_msg.usb_onReceiveMsgConnected();
			}
		}

		@Override
		public void onDeviceDetached() {
			// Clears the connected flag before notifying, then asks the controller to start
			// checking for the reader again so a reattach can be found.
			_state_isConnected = false;
			_msg.usb_onReceiveMsgDisconnected();
			if (_usb != null) {
				_usb.startCheckingConnection();
			}
		}

		@Override
		public void onDeviceNotFound() {
			// A failed search restarts the controller's connection check without changing the
			// connected flag or notifying the callback.
			if (_usb != null) {
				_usb.startCheckingConnection();
			}
		}

		@Override
		public void onDeviceMSRData(byte[] data) {
			// Card data is logged as hex and passed to the callback unchanged.
			UMLog.i(TAG, "Data: " + Common.getHexStringFromBytes(data));
			_msg.usb_onReceiveMsgCardData(data);
		}
	}
	/**
	 * Listener handed to every UsbController this object builds.
	 */
	private USBBypassListener m_recListener;
	/**
	 * make command for RKI
	 * 
	 * STX CMD-LEN_L CMD-LEN_H Command 1 Command 2 … Command N LRC SUM ETX
	 */
	private static byte[] makeCommandForRKI(String commandBodyData) {
		// Null input yields null. The length is the body's byte count, written low byte first;
		// e.g. body 0102 gives bytes 02 02 00 01 02 03 03 03, where LRC and SUM are both 03.
		if (commandBodyData == null) {
			return null;
		}
		String sum = getSUM(commandBodyData);
		String lrc = getLRC(commandBodyData);
		short length = (short) (commandBodyData.length() / 2);
		byte[] lowHigh = new byte[2];
		byte[] cmdLen = new byte[1];
		lowHigh[0] = (byte) (length & 0xFF);
		lowHigh[1] = (byte) ((length >> 8) & 0xFF);
		cmdLen[0] = lowHigh[0];
		String lengthCommand = Common.getHexStringFromBytes(lowHigh);
		String commandData = "02" + lengthCommand + commandBodyData + lrc + sum
				+ "03";

		return Common.getByteArray(commandData);
	}

	/**
	 * Byte-wise sum of the decoded body kept to 8 bits, e.g. FF plus 02 gives 01; data[0] is read
	 * first, so the body must hold at least one byte.
	 */
	private static String getSUM(String strData) {
		String strSum = null;
		byte[] data = Common.getByteArray(strData);
		byte[] sum = new byte[1];
		sum[0] = data[0];
		for (int i = 1; i < data.length; i++) {
			sum[0] = (byte)(sum[0] + data[i]);
		}
		strSum = Common.getHexStringFromBytes(sum);
		return strSum;
	}

	/**
	 * XOR of all body bytes, e.g. 01 XOR 02 gives 03; like getSUM it reads data[0] first, so the
	 * body must hold at least one byte.
	 */
	private static String getLRC(String strData) {
		String strLRC = null;
		byte[] data = Common.getByteArray(strData);
		byte[] lrc = new byte[1];
		lrc[0] = data[0];
		for (int i = 1; i < data.length; i++) {
			lrc[0] = (byte)(lrc[0] ^ data[i]);
		}
		strLRC = Common.getHexStringFromBytes(lrc);
		return strLRC;
	}
}
