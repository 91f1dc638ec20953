/*
 * Starts reader tasks (connect, swipe, commands, firmware update, remote key injection,
 * auto-configuration) on their own threads and runs synchronous commands and receives on the
 * caller's thread. Each start method first calls task_checkStatusAndWarn with the conditions it
 * needs, then task_setAndStart records the task in _state_task and runningTask and starts its
 * thread. A non-null _state_task is what makes later starts fail with SDK_BUSY. The record is
 * cleared by task_stop, which cancels and joins the thread, or by task_signalStoppedStatus, which
 * posts the clearing to the main looper. The synchronous command and receive methods never set
 * _state_task; they post-process the reply before handing it back (dropping AsyUIMessage replies,
 * joining multi-packet R-APDU replies).
 */
package com.zallatia.device.audiojack.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.OnReceiverListenerPIN;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.config.UmXmlParser;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.usb.IDTechUsbHid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TaskManager {

	private static final String TAG = "SDK::TaskManager";
	/**
	 * Task currently recorded as running; SDK_BUSY is reported while this is non-null. It is
	 * written by callers of the start methods and by the runnable posted to the main looper, hence
	 * volatile.
	 */
	private volatile Task _state_task;
	private volatile Task waitingTask = null;
	/**
	 * Thread running _state_task; task_stop joins it until it has ended.
	 */
	private volatile Thread _state_task_thread;
	private ReaderCommunication _readerCommunication;
	private final OnReceiverListener _umrMsg;
	private final OnReceiverListenerPIN _umrPINMsg;
	private final Context _context;
	/**
	 * Seconds passed to the swipe tasks and the UniPay ReceiveSynchroTask; it starts at
	 * defaultTimeoutSec (32), and setWaitingResponseTimeout type 0 accepts 5 to 3600.
	 */
	private double _cfg_waitingMSRResponseTimeout;
	private double _cfg_waitingPINResponseTimeout = 30; //seconds
	private double _cfg_waitingAPDUResponseTimeout = 5; //seconds
	private double _cfg_waitingEMVResponseTimeout = 30; //seconds
	private final double defaultTimeoutSec = 32;//seconds
	/**
	 * Passed to ConnectTask and AutoConfigTask. Every connect call resets it to true, or to false
	 * for DEVICE_UNIMAG_PRO, so a value from setCfg_connectReaderWithCommand lasts only until the
	 * next connect.
	 */
	private boolean _cfg_connectReaderWithCommand = true;
	// current synchronous command, kept so it can be cancelled
	private CommandSynchroTask theCmd;

	/**
	 * Supplies the reader type that chooses task classes and checks, and the config for the UniPay
	 * firmware update.
	 */
	private IDT_Device.TaskExport _taskExport;

	/**
	 * Kind of task last started, read through getState_getRunningTask and mapped to a number by
	 * getRuningTaskCode.
	 */
	public enum RUNING_TASK {
		NONE_TASK,
		TASK_MSR,
		TASK_PIN,
		TASK_EMVL2,
		TASK_CONNECT,
		TASK_COMMAND,
		TASK_AUTO_CONFIG,
		TASK_POWER,
		TASK_FW_UPDATE,
		TASK_RKI
	}

	public RUNING_TASK getState_getRunningTask() {
		return runningTask; 
	}
	
	/**
	 * Set together with _state_task in task_setAndStart and returned to NONE_TASK whenever that
	 * record is cleared.
	 */
	private volatile RUNING_TASK runningTask;

	/**
	 * Builds a manager with no PIN listener (_umrPINMsg stays null), no reader link and no task
	 * running.
	 */
	public TaskManager(OnReceiverListener umrMsg, Context context, IDT_Device.TaskExport taskExport) {
		_umrMsg = umrMsg;
		_umrPINMsg = null;
		_context = context;
		_readerCommunication = null;
		_state_task = null;
		waitingTask = null;
		_state_task_thread = null;
		_taskExport = taskExport;

		runningTask = RUNING_TASK.NONE_TASK;
		_cfg_waitingMSRResponseTimeout = defaultTimeoutSec;
		_cfg_connectReaderWithCommand = true;
	}

	/**
	 * Same start state as the other constructor, but keeps the PIN listener as well.
	 */
	public TaskManager(OnReceiverListener umrMsg, OnReceiverListenerPIN umrPINMsg, Context context, IDT_Device.TaskExport taskExport) {
		_umrMsg = umrMsg;
		_umrPINMsg = umrPINMsg;
		_context = context;
		_readerCommunication = null;
		_state_task = null;
		waitingTask = null;
		_state_task_thread = null;
		_taskExport = taskExport;

		runningTask = RUNING_TASK.NONE_TASK;
		_cfg_waitingMSRResponseTimeout = defaultTimeoutSec;
		_cfg_connectReaderWithCommand = true;
	}

	/**
	 * Until a reader link is set here, every start method that checks NO_READER returns it.
	 */
	public void setReaderXommunication(ReaderCommunication readerCommunication) {
		_readerCommunication = readerCommunication;
	}

	private ReaderCommunication getReaderCommunication() {
		return _readerCommunication;
	}

	/**
	 * Puts the task record, running kind, MSR timeout and connect flag back to their constructor
	 * values; the PIN, APDU and EMV timeouts and the reader link are left as they are.
	 */
	@SuppressWarnings("unused")
	private void release() {
		_state_task = null;
		waitingTask = null;
		runningTask = RUNING_TASK.NONE_TASK;
		_state_task_thread = null;
		_cfg_waitingMSRResponseTimeout = defaultTimeoutSec;
		_cfg_connectReaderWithCommand = true;
	}

	// /////////////////////////////////////////////////
	// interface
	public static enum TaskType {
		Connect, Swipe, Command, FwUpdate, RemoteKeyInjection, AutoConfig, EMVL2
	}


	/**
	 * Maps the running kind to an int: for example TASK_PIN gives 6, each of the six connect,
	 * command, auto-config, power, firmware and key-injection kinds gives 19, and NONE_TASK or any
	 * other value gives 0.
	 */
	public int getRuningTaskCode()
	{
		switch (runningTask)
		{
			case NONE_TASK: return 0;
			case TASK_MSR: return 5;
			case TASK_PIN: return 6;
			case TASK_EMVL2: return 7;

			case TASK_CONNECT:
			case TASK_COMMAND:
			case TASK_AUTO_CONFIG:
			case TASK_POWER:
			case TASK_FW_UPDATE:
			case TASK_RKI:
				return 19;

			default: return 0;
		}
	}

	
	/**
	 * Outcome of a start method; the checks return the first condition that fails, and SUCCESS
	 * means the task was started or the synchronous exchange finished.
	 */
	public enum TaskStartRet {
		SUCCESS, NO_READER, SDK_BUSY, NO_CONFIG, NOT_CONNECTED, NOT_SUPPORTED, NO_RESPONSE, BLE_CMD_OVERFLOW, TRANS_FAIL
	}

	/**
	 * Requires an attached reader, no recorded task and loaded config, but not a live connection.
	 * It marks any existing connection as dropped, makes sure audio recording runs, starts
	 * ConnectTask and then notifies the listener.
	 */
	public TaskStartRet task_start_connect() {
		TaskStartRet chk = task_checkStatusAndWarn(
				TaskStartRet.NO_READER, // _readerCommunication != null
				TaskStartRet.SDK_BUSY, // _state_task == null
				TaskStartRet.NO_CONFIG// SDK config loaded is not null
		);
		if (chk != TaskStartRet.SUCCESS) {
			return chk;
		}
		
	    /**
		 * Start record
		 */
		IOManager ioManager = _readerCommunication.getIntern_IOManager(); 
		// An existing connection is marked disconnected before the new connect task starts.
		if (_readerCommunication.getState_isConnected()) {
			_readerCommunication.cxn_setDisconnected();
		}
		// Only when an IOManager exists and is not recording is the record thread stopped and
		// started again; a thread that is already recording is left running.
		if(ioManager!=null && false==ioManager.isRecording()){
			 ioManager.stopRecordThread();
			ioManager.startRecordThread();
			UMLog.i(TAG, "TaskManager -> task_start_connect");
		}
		
		_cfg_connectReaderWithCommand = true;
		if(_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO){
			_cfg_connectReaderWithCommand = false;
		}
		
		// The task thread is already running when msgToConnectDevice is called; the PUS overload
		// calls the listener before starting the task.
		task_setAndStart(new ConnectTask(this, _readerCommunication, _cfg_connectReaderWithCommand, _taskExport), RUNING_TASK.TASK_CONNECT);
		
		_umrMsg.msgToConnectDevice();
		return TaskStartRet.SUCCESS;
	}
	
	/**
	 * A null PUS falls back to the plain connect. Otherwise it runs the same checks and
	 * preparation, but ConnectTask gets the PUS instead of the connect flag.
	 */
	public TaskStartRet task_start_connect(Common.PUSType pus) {
		if(pus==null)
		{
			return task_start_connect();
		}
		
		TaskStartRet chk = task_checkStatusAndWarn(
				TaskStartRet.NO_READER, // _readerCommunication != null
				TaskStartRet.SDK_BUSY, // _state_task == null
				TaskStartRet.NO_CONFIG // SDK config loaded is not null
		);
		if (chk != TaskStartRet.SUCCESS) {
			return chk;
		}
		
	    /**
		 * Start record
		 */
		IOManager ioManager = _readerCommunication.getIntern_IOManager(); 
		if (_readerCommunication.getState_isConnected()) {
			_readerCommunication.cxn_setDisconnected();
		}
		if(ioManager!=null && false==ioManager.isRecording()){
			 ioManager.stopRecordThread();
			ioManager.startRecordThread();
			UMLog.i(TAG, "TaskManager -> task_start_connect");
		}
		
		// The flag is still updated here because task_start_autoConfig later reads it.
		_cfg_connectReaderWithCommand = true;
		if(_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO){
			_cfg_connectReaderWithCommand = false;
		}

		_umrMsg.msgToConnectDevice();

		task_setAndStart(new ConnectTask(this, _readerCommunication, pus), RUNING_TASK.TASK_CONNECT);

		return TaskStartRet.SUCCESS;
	}

	/**
	 * Needs a live connection as well. UniMag and UniMag Pro readers get SwipeUMTask, every other
	 * reader SwipeTask, both with the MSR timeout.
	 */
	public TaskStartRet task_start_swipe() {
		TaskStartRet chk = task_checkStatusAndWarn(
				TaskStartRet.NO_READER, // _readerCommunication != null
				TaskStartRet.SDK_BUSY, // _state_task == null
				TaskStartRet.NO_CONFIG, // SDK config loaded is not null
				TaskStartRet.NOT_CONNECTED // getState_isConnected() != false
		);
		if (chk != TaskStartRet.SUCCESS) {
			return chk;
		}
		
		if(_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG ||
				_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO){
			task_setAndStart(new SwipeUMTask(this, _readerCommunication,_cfg_waitingMSRResponseTimeout), RUNING_TASK.TASK_MSR);
		}else{
			task_setAndStart(new SwipeTask(this, _readerCommunication, _cfg_waitingMSRResponseTimeout), RUNING_TASK.TASK_MSR);
		}
		return TaskStartRet.SUCCESS;
	}
	

	 
	/**
	 * The status checks run only when no USB device is given. With a device, the task starts even
	 * while another is recorded, and task_setAndStart replaces that record.
	 */
	public TaskStartRet task_start_rki(
			OnReceiverListener _callback,
			IDTechUsbHid _usb
	) {
		
		if(_usb==null)
		{
			TaskStartRet chk = task_checkStatusAndWarn(
					TaskStartRet.NO_READER, // _readerCommunication != null
					TaskStartRet.SDK_BUSY, // _state_task == null
					TaskStartRet.NO_CONFIG, // SDK config loaded is not null
					TaskStartRet.NOT_CONNECTED // getState_isConnected() != false
			);
			if (chk != TaskStartRet.SUCCESS) {
				return chk;
			}
		}
		
		// The static isCommandRunning flag is raised, and the thread pauses 150 ms before the task
		// starts; an interrupt only cuts the pause short. task_stop lowers the flag only when it
		// finds no task recorded.
		IDT_Device.isCommandRunning = true;
		try {
			Thread.sleep(150);
		} catch (InterruptedException e1) {
		}
		task_setAndStart(new RemoteKeyInjectionTask(this, _readerCommunication, _callback, _usb, _taskExport), RUNING_TASK.TASK_RKI);
		return TaskStartRet.SUCCESS;
	}

	
	/**
	 * Same as the USB variant: with a serial port given, no status check runs.
	 */
	public TaskStartRet task_start_rki(
			OnReceiverListener _callback,
			IDTechRS232 _com
	) {
		
		if(_com==null)
		{
			TaskStartRet chk = task_checkStatusAndWarn(
					TaskStartRet.NO_READER, // _readerCommunication != null
					TaskStartRet.SDK_BUSY, // _state_task == null
					TaskStartRet.NO_CONFIG, // SDK config loaded is not null
					TaskStartRet.NOT_CONNECTED // getState_isConnected() != false
			);
			if (chk != TaskStartRet.SUCCESS) {
				return chk;
			}
		}
		
		IDT_Device.isCommandRunning = true;
		try {
			Thread.sleep(150);
		} catch (InterruptedException e1) {
		}
		task_setAndStart(new RemoteKeyInjectionTask(this, _readerCommunication, _callback, _com, _taskExport), RUNING_TASK.TASK_RKI);
		return TaskStartRet.SUCCESS;
	}
	
	/**
	 * Runs no status checks at all, so _readerCommunication is passed on even when it is null.
	 */
	public TaskStartRet task_start_rki(
			OnReceiverListener _callback,
			IDTechBluetoothLE _btle
	) {
		IDT_Device.isCommandRunning = true;
		try {
			Thread.sleep(150);
		} catch (InterruptedException e1) {
		}
		task_setAndStart(new RemoteKeyInjectionTask(this, _readerCommunication, _callback, _btle, _taskExport), RUNING_TASK.TASK_RKI);
		return TaskStartRet.SUCCESS;
	}
	
	
	/**
	 * Asynchronous command on a task thread, recorded as TASK_COMMAND; unlike the synchronous
	 * variants it also requires a live connection.
	 */
	private TaskStartRet task_start_command(byte[] command, int commandID) {
		TaskStartRet chk = task_checkStatusAndWarn(
				TaskStartRet.NO_READER, // _readerCommunication != null
				TaskStartRet.SDK_BUSY, // _state_task == null
				TaskStartRet.NO_CONFIG, // SDK config loaded is not null
				TaskStartRet.NOT_CONNECTED // getState_isConnected() != false
		);
		if (chk != TaskStartRet.SUCCESS) {
			return chk;
		}
		
		task_setAndStart(new CommandTask(this, _readerCommunication, command, commandID), RUNING_TASK.TASK_COMMAND);
		
		return TaskStartRet.SUCCESS;
	}
	
	/**
	 * Cancels the command last stored by task_start_command_synchro or the send-only variant.
	 * theCmd is never cleared, so this reaches the latest one even after it has answered. Firmware
	 * commands use a local and are not reached here.
	 */
	public void cancelCurrentCommand() {
		if (theCmd != null) {
			theCmd.cancel();
		}
	}

	/**
	 * Returns the same array when it is large enough, otherwise a copy of at least double size.
	 * For example, length 1000 with needed 1203 gives 2000, and needed 2500 gives 2500.
	 */
	private static byte[] ensureCapacity(byte[] buf, int needed) {
		if (needed <= buf.length) {
			return buf;
		}
		return Arrays.copyOf(buf, Math.max(needed, buf.length * 2));
	}

	//for UIMessage
	private static int lastIndexOf(byte[] source, byte[] match) {
		// Scans start positions from the last possible one backwards, so the first hit is the last
		// occurrence. For example, 45 00 55 AA 45 00 55 searched for 45 00 55 gives 4. An empty
		// match gives source.length.
		if (source.length < match.length) {
			return -1;
		}
		for (int i = source.length - match.length; i >= 0; i--) {
			if (startsWith(source, i, match)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * False when match would run past the end of source; otherwise the bytes are compared one by
	 * one from offset.
	 */
	private static boolean startsWith(byte[] source, int offset, byte[] match) {
		if (match.length > source.length - offset) {
			return false;
		}
		for (int i = 0; i < match.length; i++) {
			if (source[offset + i] != match[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks that a reader is attached, no task is recorded and config is loaded, but not that the
	 * reader is connected. The exchange runs on the caller's thread through
	 * CommandSynchroTask.getResponse, which fills respData, and _state_task is never set. The
	 * reply then goes through AsyUIMessage filtering before it reaches the data monitor.
	 */
	public TaskStartRet task_start_command_synchro(byte[] command, ResDataStruct respData) {
		TaskStartRet chk = task_checkStatusAndWarn(
				TaskStartRet.NO_READER, // _readerCommunication != null
				TaskStartRet.SDK_BUSY, // _state_task == null
				TaskStartRet.NO_CONFIG // SDK config loaded is not null
		);
		if (chk != TaskStartRet.SUCCESS) {
			return chk;
		}
		
		// hex format of the command for logging
		String strCommand = null;
		byte[] logCommand = command;
		
		if ( command != null)
		{
			// remove leading 0x55
			int i;
			// Counts the leading 0x55 bytes; for example 55 55 AA 01 is logged as AA01. If every
			// byte is 0x55, logCommand stays the whole command.
			for ( i=0; i<command.length && command[i]==0x55; i++){}
			
			if ( command.length - i > 0 )
			{
				logCommand = new byte[ command.length - i ];
				System.arraycopy(command, i, logCommand, 0, logCommand.length);
			}
		}	
		
		// A null command is logged as "null" instead of being encoded.
		strCommand = command == null ? "null" : (logCommand == null ? "null" : Common.base16Encode(logCommand));

		UMLog.i("**sendCommand**", strCommand);

		// Stored in theCmd so that cancelCurrentCommand can reach this exchange while getResponse
		// is waiting.
		theCmd = new CommandSynchroTask(this, _readerCommunication, command);
		theCmd.getResponse(respData);

		// check if response starts with the AsyUIMessage header ('45 00 55')
				
		String AsyUIMessage = "450055";
		String strData = Common.base16Encode(respData.resData);
		
		// Filtering applies only to replies longer than 8 bytes whose hex starts with the header
		// 450055. Shorter or other replies go straight to the monitor.
		if ( respData.resData != null && respData.resData.length > 8 && strData.length()>0 && strData.startsWith(AsyUIMessage) ) {
			
			// For a command whose hex contains this sequence, each reply that still starts with
			// the header is discarded and another is read. The loop ends at the first reply
			// without the header.
			if (strCommand.contains("5669564F7465636832000501")) {
				// keep reading responses until one is not an AsyUIMessage
				while (strData.startsWith(AsyUIMessage)) {
					// The old reply bytes are zeroed in place before the next read.
					Arrays.fill(respData.resData, (byte) 0x00);
					theCmd.getResponse(respData);

					// An empty reply becomes "", which lacks the header and so ends the loop.
					if (respData.resData.length > 0) {
						strData = Common.base16Encode(respData.resData);
					}
					else {
						strData = "";
					}
				}
			}else if (strCommand.contains("5669564F7465636832000240")) { // selectApplication()
				// A reply containing this sequence makes the method return TRANS_FAIL at once,
				// without trimming the reply or passing it to the data monitor.
				if (strData.contains("4500550304030000007F6D"))  {
					return TaskStartRet.TRANS_FAIL;
				}
			}

			// keep only the data from the last AsyUIMessage header on
			byte AsyncUIMessage[] = {(byte)0x45, 0x00, 0x55};
			int lastIndex = lastIndexOf(respData.resData, AsyncUIMessage);
			
			// Trimming happens only for a header found after index 0. For example, a last header
			// at index 10 of a 20-byte reply leaves the 10 bytes from there on. A header only at
			// index 0 leaves the reply unchanged.
			if (lastIndex > 0) {
				byte[] temp = new byte[respData.resData.length - lastIndex];

				System.arraycopy(respData.resData, lastIndex, temp, 0, respData.resData.length - lastIndex);
				respData.resData = temp;
			}
		}

		UMLog.i("**getResponse**", "okay");
		// The final reply is echoed to the listener's data monitor with the flag true.
		_umrMsg.dataInOutMonitor(respData.resData, true);
	

		return TaskStartRet.SUCCESS;
	}

	/**
	 * Same checks, logging and theCmd handling as task_start_command_synchro, but getResponse gets
	 * null and no reply is passed to the monitor.
	 */
	public TaskStartRet task_start_command_send_only_synchro(byte[] command) {
		TaskStartRet chk = task_checkStatusAndWarn(
				TaskStartRet.NO_READER, // _readerCommunication != null
				TaskStartRet.SDK_BUSY, // _state_task == null
				TaskStartRet.NO_CONFIG // SDK config loaded is not null
		);
		if (chk != TaskStartRet.SUCCESS) {
			return chk;
		}
		
		// hex format of the command for logging
		String strCommand = null;
		byte[] logCommand = command;
		
		if ( command != null)
		{
			// remove leading 0x55
			int i;
			for ( i=0; i<command.length && command[i]==0x55; i++){}
			
			if ( command.length - i > 0 )
			{
				logCommand = new byte[ command.length - i ];
				System.arraycopy(command, i, logCommand, 0, logCommand.length);
			}
		}	
		
		strCommand = command == null ? "null" : (logCommand == null ? "null" : Common.base16Encode(logCommand));

		UMLog.i("**sendCommand**", strCommand);

		theCmd = new CommandSynchroTask(this, _readerCommunication, command);
		theCmd.getResponse(null);
	
		return TaskStartRet.SUCCESS;
	}

	/**
	 * Has no SDK_BUSY check, so it runs even while a task is recorded, but it does require a live
	 * connection. Its CommandSynchroTask is a local, so cancelCurrentCommand cannot reach it.
	 */
	public TaskStartRet task_start_command_for_fw(byte[] command, ResDataStruct respData) {
		TaskStartRet chk = task_checkStatusAndWarn(
				TaskStartRet.NO_READER, // _readerCommunication != null
				TaskStartRet.NO_CONFIG, // SDK config loaded is not null
				TaskStartRet.NOT_CONNECTED // getState_isConnected() != false
		);
		if (chk != TaskStartRet.SUCCESS) {
			return chk;
		}

		CommandSynchroTask cmd = new CommandSynchroTask(this, _readerCommunication, command);
		cmd.getResponse(respData);

		UMLog.i("**getResponse**", "okay");
		_umrMsg.dataInOutMonitor(respData.resData, true);

		return TaskStartRet.SUCCESS;
	}

	/**
	 * Reads one reply in the way the reader type needs, then, if checkMuliAPDU is set, joins
	 * multi-packet R-APDU replies into one buffer.
	 */
	public TaskStartRet task_start_receive_synchro(ResDataStruct respData, boolean checkMuliAPDU,
			                                       IDT_Device device, boolean isReadRecord, IDTechUsbHid usb) 
	{
		ReceiveSynchroTask cmd = null;
		
		// A UniPay reader must pass all four checks and is read through ReceiveSynchroTask with
		// the MSR timeout.
		if(_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
		{
			TaskStartRet chk = task_checkStatusAndWarn(
					TaskStartRet.NO_READER, // _readerCommunication != null
					TaskStartRet.SDK_BUSY, // _state_task == null
					TaskStartRet.NO_CONFIG, // SDK config loaded is not null
					TaskStartRet.NOT_CONNECTED // getState_isConnected() != false
			);
			if (chk != TaskStartRet.SUCCESS) {
				return chk;
			}
			cmd = new ReceiveSynchroTask(this, _readerCommunication,_cfg_waitingMSRResponseTimeout);
			cmd.getResponse(respData);
	
			_umrMsg.dataInOutMonitor(respData.resData, true);
		}
		else if(_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
		{
			// A UniPay USB reader is read straight from the USB buffer with no status check; any
			// other reader type gets NOT_SUPPORTED.
			usb.readBuffer(respData);
		}
		else
		{
			return TaskStartRet.NOT_SUPPORTED;
		}
		
		
		// With checkMuliAPDU false the single response is left as it came.
		if (checkMuliAPDU != false) {
			// collect the R-APDU packets until the final packet arrives,
			// then join them behind a leading count byte
			ArrayList<byte[]> respPacket = new ArrayList<byte[]>();
			// An R-APDU packet has byte 3 equal to 6, byte 4 equal to 0xA1, byte 5 set to 0
			// (final) or 1 (more follow), and byte 6 holding a count. Its payload runs from byte 7
			// to three bytes before the end, so a 15-byte packet carries 5 payload bytes.
			boolean packetFinished = false;
			boolean isMultipleAPDU = true;
			int countRPDU = 0;
			int totalLen = 0;
			// 60 s gives a 60000 ms limit, checked on each pass; once it passes, the loop ends
			// without the final packet and NO_RESPONSE is returned. So does no response on UniPay
			// (its wait has already timed out) and a response that is no 0/1 R-APDU packet.
			long waitTime = 60;
			long timeLimit = waitTime * 1000;
			long timeBegin = System.currentTimeMillis();
			
			while (isMultipleAPDU && System.currentTimeMillis() - timeBegin < timeLimit) {
				// With no reply, UniPay USB waits 100 ms and reads again until the time limit
				// passes, while UniPay ends the loop.
				if (respData.resData == null) {
					if(_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
					{
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						usb.readBuffer(respData);
					} else {
						isMultipleAPDU = false;
					}
					
				} else if (respData.resData != null && respData.resData.length > 9 && respData.resData[3] == 6 && respData.resData[4] == (byte) 0xA1
						&& (respData.resData[5] == 0 || respData.resData[5] == 1)) {
					// The final packet's payload is kept as it came, without the record rewriting
					// applied to continuation packets.
					if (respData.resData[5] == 0) {
						// final packet
						packetFinished = true;
						countRPDU += respData.resData[6];
						int packetLen = respData.resData.length - 10;
						byte[] packet = new byte[packetLen];
						System.arraycopy(respData.resData, 7, packet, 0, packetLen);
						totalLen += packetLen;
						respPacket.add(packet);

						isMultipleAPDU = false;

					}else if (respData.resData[5] == 1) {
						// more packets follow
						countRPDU += respData.resData[6];

						int packetLen = respData.resData.length - 10;
						byte[] packet = new byte[packetLen];
						System.arraycopy(respData.resData, 7, packet, 0, packetLen);

						// 1000-byte scratch buffer, grown through ensureCapacity whenever a
						// rewritten record would not fit.
						byte temp[] = new byte[1000];
						int tempSize = 0;
						// Walks the payload as length-prefixed records. For example, 03 00 AA BB
						// CC becomes 04 00 00 AA BB CC. The walk stops when fewer than two bytes
						// remain or a length runs past the payload.
						for (int x = 0; x < packetLen; x++) {
							if (x + 1 >= packetLen) {
								break;
							}
							// two-byte little-endian length, rewritten as length + 1 followed by 0x00
							int len = (packet[x] & 0xFF) + (packet[x + 1] & 0xFF) * 256;
							if (len > packetLen - (x + 2)) {
								break;
							}
							// Room is made for the three header bytes plus the record before
							// anything is written.
							temp = ensureCapacity(temp, tempSize + 3 + len);
							temp[tempSize++] = (byte) ((len + 1) & 0xFF);
							temp[tempSize++] = (byte) (((len + 1) >> 8) & 0xFF);
							temp[tempSize++] = (byte) 0x00;
							x++;
							x++;
							// For read-record replies, each record goes through
							// device.parseR_APDU. The two length bytes already written, at
							// tempSize-3 and tempSize-2, are overwritten with the new length + 1,
							// and the 0x00 stays.
							if (isReadRecord) {
								byte updatedPacket[] = new byte[len];
								System.arraycopy(packet, x, updatedPacket, 0, len);

								UMLog.i("EMV_KERNEL", "Updated Packet 01 = " + Common.getHexStringFromBytes(updatedPacket));

								byte newPacket[] = device.parseR_APDU(updatedPacket);

								UMLog.i("EMV_KERNEL", "New Packet 01 = " + Common.getHexStringFromBytes(newPacket));

								int newlen = newPacket.length;
								temp = ensureCapacity(temp, tempSize + newlen);
								temp[tempSize - 3] = (byte) ((newlen + 1) & 0xFF);
								temp[tempSize - 2] = (byte) (((newlen + 1) >> 8) & 0xFF);

								System.arraycopy(newPacket, 0, temp, tempSize, newlen);
								tempSize += newlen;
							} else {
								System.arraycopy(packet, x, temp, tempSize, len);
								tempSize += len;
							}
							x += len;
						}

						// The scratch buffer is cut to the bytes actually written, and that
						// exact-size copy is what gets stored.
						packetLen = tempSize;
						packet = new byte[packetLen];
						System.arraycopy(temp, 0, packet, 0, packetLen);

						totalLen += packetLen;
						respPacket.add(packet);

						// The next packet is read only while time remains: UniPay through the same
						// ReceiveSynchroTask, UniPay USB after a 100 ms pause.
						if (System.currentTimeMillis() - timeBegin < timeLimit) {
							if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
								cmd.getResponse(respData);
							} else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								usb.readBuffer(respData);
							}
						} else {
							isMultipleAPDU = false;
						}
					}
				} else {
					isMultipleAPDU = false;
				}
			}

			if (false == packetFinished) {
				return TaskStartRet.NO_RESPONSE;
			} else {
				// The result is one count byte followed by every payload in arrival order. For
				// example, packets with counts 2 and 1 and payloads of 6 and 4 bytes give 11 bytes
				// starting with 3. The count is cut to its low 8 bits.
				byte[] packetData = new byte[totalLen + 1];
				packetData[0] = (byte) countRPDU;
				int sum = 1;
				for (int i = 0; i < respPacket.size(); i++) {
					byte[] temp2 = respPacket.get(i);
					System.arraycopy(temp2, 0, packetData, sum, temp2.length);
					sum += temp2.length;
				}
				respData.resData = packetData;
				respPacket.clear();
				respPacket.trimToSize();
				respPacket = null;
			}
		}
		return TaskStartRet.SUCCESS;
	}

	/**
	 * Runs FwGetChallengeTask on a task thread, recorded as TASK_COMMAND rather than
	 * TASK_FW_UPDATE; no live connection is required.
	 */
	public TaskStartRet task_start_fwGetChallenge(FirmwareUpdateToolMsg umtMsg) {
		TaskStartRet chk = task_checkStatusAndWarn(
				TaskStartRet.NO_READER, // _readerCommunication != null
				TaskStartRet.SDK_BUSY, // _state_task == null
				TaskStartRet.NO_CONFIG // SDK config loaded is not null
		);
		if (chk != TaskStartRet.SUCCESS) {
			return chk;
		}
		task_setAndStart(new FwGetChallengeTask(this, _readerCommunication, umtMsg), RUNING_TASK.TASK_COMMAND);
		return TaskStartRet.SUCCESS;

	}

	/**
	 * UniPay firmware update, given the config from _taskExport and the parsed firmware structure.
	 */
	public TaskStartRet task_start_fwUpdate(FirmwareUpdateToolMsg umtMsg, FirmwareUpdateTool.FMStruct fmFile) {
		TaskStartRet chk = task_checkStatusAndWarn(
				TaskStartRet.NO_READER, // _readerCommunication != null
				TaskStartRet.SDK_BUSY, // _state_task == null
				TaskStartRet.NO_CONFIG // SDK config loaded is not null
		);
		if (chk != TaskStartRet.SUCCESS) {
			return chk;
		}
		task_setAndStart(new FwUpdateTaskUniPay(this, _readerCommunication, _taskExport.getConfig(), umtMsg, fmFile), RUNING_TASK.TASK_FW_UPDATE);
		return TaskStartRet.SUCCESS;
	}

	/**
	 * Firmware update from a raw binary, with the encryption flag and challenge response passed to
	 * FwUpdateTask.
	 */
	public TaskStartRet task_start_fwUpdate(FirmwareUpdateToolMsg umtMsg, boolean isEncryptedUpdate, byte[] binFile, byte[] challengeResponse) {
		TaskStartRet chk = task_checkStatusAndWarn(
				TaskStartRet.NO_READER, // _readerCommunication != null
				TaskStartRet.SDK_BUSY, // _state_task == null
				TaskStartRet.NO_CONFIG // SDK config loaded is not null
		);
		if (chk != TaskStartRet.SUCCESS) {
			return chk;
		}
		task_setAndStart(new FwUpdateTask(this, _readerCommunication, umtMsg, isEncryptedUpdate, binFile, challengeResponse), RUNING_TASK.TASK_FW_UPDATE);
		return TaskStartRet.SUCCESS;
	}

	public TaskStartRet task_start_autoConfig(String strXMLFilename) {

		// The NOT_SUPPORTED entry rejects UniPay USB readers. No config or connection check runs.
		TaskStartRet chk = task_checkStatusAndWarn(
				TaskStartRet.NO_READER, // _readerCommunication != null
				TaskStartRet.SDK_BUSY, // _state_task == null
				TaskStartRet.NOT_SUPPORTED);
		if (chk != TaskStartRet.SUCCESS)
			return chk;// task_checkStatusAndWarn will log error

		// Stays null if the XML file cannot be opened or parsed; the task is then started with a
		// null list.
		List<StructConfigParameters> templates = null;
		if (strXMLFilename != null) {
			// The two nulls and true (silent mode) are handed to the parser as given.
			UmXmlParser.UMXmlParseResult parseResult = UmXmlParser.parseFile(strXMLFilename
					, null, null, true // silentMode
			);
			if (parseResult.fileExists) {
				if (parseResult.templates != null) {
					templates = parseResult.templates;
				} else {
					UMLog.w(TAG, "AutoConfig: templates not loaded: file parsing failed");
				}
			} else {
				UMLog.w(TAG, "AutoConfig: templates not loaded: cannot open file");
			}
		} else {

			// With no file, a built-in list of nine candidate settings is built. Each is added
			// only if Common.checkFrequencySupported, called as (input rate, output rate), accepts
			// its rates, so the list can be shorter or empty.
			templates = new ArrayList<StructConfigParameters>();

			StructConfigParameters struct;

			struct = new StructConfigParameters();
			struct.setFrequenceOutput(48000);
			struct.setFrequenceInput(48000);
			struct.setBaudRate(9600);
			struct.setVolumeLevelAdjust((short) 1);
			struct.setModelNumber("48K 48K 9600"); 
			if (Common.checkFrequencySupported(48000, 48000)) {
				templates.add(struct);
			}

			struct = new StructConfigParameters();
			struct.setFrequenceOutput(48000);
			struct.setFrequenceInput(48000);
			struct.setBaudRate(4800);
			struct.setModelNumber("48K 48K 4800"); 
			if (Common.checkFrequencySupported(48000, 48000)) {
				templates.add(struct);
			}

			struct = new StructConfigParameters();
			struct.setFrequenceOutput(48000);
			struct.setFrequenceInput(44100);
			struct.setBaudRate(9600);
			struct.setModelNumber("44.1K 48K 9600"); 
			if (Common.checkFrequencySupported(44100, 48000)) {
				templates.add(struct);
			}
			

			struct = new StructConfigParameters();
			struct.setFrequenceOutput(48000);
			struct.setFrequenceInput(32000);
			struct.setBaudRate(4800);
			struct.setModelNumber("48K 32K 4800"); 
			if (Common.checkFrequencySupported(32000, 48000)) {
				templates.add(struct);
			}

			struct = new StructConfigParameters();
			struct.setFrequenceOutput(48000);
			struct.setFrequenceInput(24000);
			struct.setBaudRate(2400);
			struct.setModelNumber("48K 24K 2400");
			if (Common.checkFrequencySupported(24000, 48000)) {
				templates.add(struct);
			}
			
			struct = new StructConfigParameters();
			struct.setFrequenceOutput(48000);
			struct.setFrequenceInput(16000);
			struct.setBaudRate(2400);
			struct.setModelNumber("48K 16K 2400");
			if (Common.checkFrequencySupported(16000, 48000)) {
				templates.add(struct);
			}


			// This candidate repeats 48K/48K at 4800 baud, but with volume adjust 2.
			struct = new StructConfigParameters();
			struct.setFrequenceOutput(48000);
			struct.setFrequenceInput(48000);
			struct.setBaudRate(4800);
			struct.setVolumeLevelAdjust((short) 2);
			struct.setModelNumber("48K 48K 4800 vol:-2");
			if (Common.checkFrequencySupported(48000, 48000)) {
				templates.add(struct);
			}

			struct = new StructConfigParameters();
			struct.setFrequenceOutput(48000);
			struct.setFrequenceInput(48000);
			struct.setBaudRate(4800);
			struct.setShuttleChannel((byte) 0x00);
			struct.setModelNumber("48K 48K 4800 output:n");
			if (Common.checkFrequencySupported(48000, 48000)) {
				templates.add(struct);
			}

			// The last candidate also sets voice recognition to 1.
			struct = new StructConfigParameters();
			struct.setFrequenceOutput(48000);
			struct.setFrequenceInput(11025);
			struct.setBaudRate(2400);
			struct.setUseVoiceRecognition((short) 1);
			struct.setModelNumber("48K 11K 2400");
			if (Common.checkFrequencySupported(11025, 48000)) {
				templates.add(struct);
			}

		}

		// As with connect, a live connection is marked dropped before auto-configuration starts.
		if (_readerCommunication.getState_isConnected()) {
			_readerCommunication.cxn_setDisconnected();
		}

		// Uses the current connect flag, last set by a connect call or
		// setCfg_connectReaderWithCommand.
		task_setAndStart(new AutoConfigTask(this, _readerCommunication, _cfg_connectReaderWithCommand, templates, _taskExport), RUNING_TASK.TASK_AUTO_CONFIG);

		return TaskStartRet.SUCCESS;
	}

	// /////////////////////////////////////////////////
	// internals
	private TaskStartRet task_checkStatusAndWarn(TaskStartRet... thingsToCheck) {
		// Checks run in the order given and the first failure is returned, or SUCCESS if none
		// fails or none is given. NO_CONFIG and NOT_CONNECTED call into _readerCommunication, so
		// NO_READER has to be listed before them.
		for (TaskStartRet thing : thingsToCheck) {
			switch (thing) {

			case NO_READER:
				if (_readerCommunication == null || false == _readerCommunication.getState_isAttached()) {
					UMLog.w(TAG, "Task not started: Reader not attached");
					return thing;
				}
				break;
			case SDK_BUSY:
				if (null != _state_task) {
					UMLog.w(TAG, "Task not started: SDK busy");
					return thing;
				}
				break;
			case NO_CONFIG:
				if (null == _readerCommunication.getIntern_StructConfigParameters()) {
					UMLog.w(TAG, "Task not started: SDK config not loaded");
					return thing;
				}
				break;
			case NOT_CONNECTED:
				if (false == _readerCommunication.getState_isConnected()) {
					UMLog.w(TAG, "Task not started: SDK connection state is disconnected");
					return thing;
				}
				break;
			case NOT_SUPPORTED:
				// Fails only for a UniPay USB reader; every other type passes.
				if(_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
				{
					UMLog.w(TAG, "Task not started: SDK connection state is disconnected");
					return thing;

				}
				break;
			// Passing SUCCESS as a condition throws IllegalArgumentException.
			case SUCCESS:	// function parameter is wrong
				throw new IllegalArgumentException();
			default:
				break;
			}
		}
		return TaskStartRet.SUCCESS;
	}

	/**
	 * Records and starts without any busy check, so callers run task_checkStatusAndWarn first or
	 * overwrite the task already recorded.
	 */
	private void task_setAndStart(Task task, RUNING_TASK _runningTask) {
		_state_task = task;
		runningTask = _runningTask;
		_state_task_thread = new Thread(task);
		// The thread is named "UMTask_" plus the task's type.
		_state_task_thread.setName("UMTask_" + _state_task.getType().toString());
		_state_task_thread.start();
	}

	/**
	 * Blocks the caller until the task thread has ended, then clears the record itself instead of
	 * waiting for the posted clearing.
	 */
	public void task_stop() {
		UMLog.i("===task_stop=====", "====  1 ====");

		// With no task recorded, it lowers IDT_Device.isCommandRunning and returns.
		if (_state_task == null) {
			IDT_Device.isCommandRunning = false;
			return;
		}
		UMLog.i("===task_stop=====", "====  2 ====");

		if (_state_task != null) {
			_state_task.cancel();
		}
		UMLog.i("===task_stop=====", "====  3 ====");

		if (_state_task_thread != null) {
			// join is retried after each interrupt and the interrupt is dropped. The null check
			// matters because the posted runnable can clear the field while this thread waits.
			while (_state_task_thread != null && _state_task_thread.isAlive()) {
				try {
					_state_task_thread.join();
				} catch (InterruptedException e) {
					// do nothing
				}
			}
		}
		UMLog.i("===task_stop=====", "====  4 ====");

		_state_task = null;
		runningTask = RUNING_TASK.NONE_TASK;
		_state_task_thread = null;
	}

	/**
	 * The clearing is posted to the main looper, so SDK_BUSY is still reported until the main
	 * thread runs it. It clears only the task that signalled: a task started meanwhile (after a
	 * task_stop) keeps its state.
	 */
	public void task_signalStoppedStatus() {
		// The task is captured now so that the posted runnable can tell whether a different task
		// has been recorded in the meantime.
		final Task stopped = _state_task;
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {

			@Override
			public void run() {
				if (_state_task != stopped)
					return;
				_state_task = null;
				runningTask = RUNING_TASK.NONE_TASK;
				_state_task_thread = null;
			}
		});
	}

	// ////////////////////////////////////////////////
	public boolean setWaitingResponseTimeout(int type, double seconds) {
		// Type 0 sets the MSR timeout (5 to 3600 s), 1 the PIN timeout (30 to 60), 2 the APDU
		// timeout (above 4, up to 10), and 3 the EMV timeout with no range check. For example, (2,
		// 4) returns false and (2, 4.5) returns true. Out-of-range values and other types leave
		// everything unchanged and return false.
		switch (type) {
		case 0:
			if (seconds >= 5 && seconds <= 3600) {
				_cfg_waitingMSRResponseTimeout = seconds;
				return true;
			}
			break;
		case 1:
			if (seconds >= 30 && seconds <= 60) {
				_cfg_waitingPINResponseTimeout = seconds;
				return true;
			}
			break;
		case 2:
			if (seconds > 4 && seconds <= 10) {
				_cfg_waitingAPDUResponseTimeout = seconds;
				return true;
			}
			break;
		case 3:
			_cfg_waitingEMVResponseTimeout = seconds;
			return true;
		}

		return false;
	}

	// ////////////////////////////////////////////////

	
	/**
	 * For autoConfig
	 * @param connectReaderWithCommand whether the reader is connected by sending a command
	 */
	public void setCfg_connectReaderWithCommand(boolean connectReaderWithCommand) {
		// The next connect call overwrites this value, so it counts only for an auto-configuration
		// started before then.
		this._cfg_connectReaderWithCommand = connectReaderWithCommand;
	}
}
