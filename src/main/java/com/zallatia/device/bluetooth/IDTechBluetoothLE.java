/*
 * Drives a card reader over Bluetooth LE through a BluetoothLEController: commands given as hex
 * strings are framed by Common.makeCommand or by a local RKI framer, sent over the controller, and
 * the raw response bytes are returned. A volatile connected flag is set when the controller's
 * initWithThread succeeds, either from registerListen or from the attach callback, and is cleared
 * on detach. Most send and read methods check it first and return null or false while it is false.
 * On connection the reader type reported by Common is copied into the shared TaskExport. Firmware
 * updates run on a separate thread that reports progress and result codes to a
 * FirmwareUpdateToolMsg.
 */
package com.zallatia.device.bluetooth;

import android.content.Context;
import android.os.Handler;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;

import java.util.Arrays;

public class IDTechBluetoothLE {
    private static final String SDK_VER_STRING     = "ID TECH Bluetooth SDK Ver 1.0";
    private static final String TAG  = "SDK::BTLE";
    private final int    FW_CMD_RETRY = 10;

    private BluetoothLEController _btle = null;
    private final IDTechBluetoothMsg _msg;
    private Context _context;
    /**
     * Written by the controller callbacks and registerListen and read by the send methods, so it
     * is volatile to make a change visible across threads.
     */
    private volatile boolean _state_isConnected;
    private IDT_Device.TaskExport _taskExport;

    public IDTechBluetoothLE(IDTechBluetoothMsg _callback, Context context, IDT_Device.TaskExport taskExport) {
        _msg = _callback;
        _context = context;
        _state_isConnected = false;
        _taskExport = taskExport;
        // Every reader type, DEVICE_VP3300_BT included, falls through to default, so the same
        // controller is built whatever the type.
        switch(_taskExport.getReaderType()){

            case DEVICE_VP3300_BT:

            default:
                _btle = new BluetoothLEController(context, _msg, new BluetoothControllerMsgImpl());
        }

    }

    private static String getSDKVersionInfo() {
        return SDK_VER_STRING;
    }

    /**
     * The receiver is registered at most once. If initWithThread fails, nothing more happens here,
     * and the connection can still arrive later through onDeviceAttached.
     */
    public void registerListen()     {
    	if ( _btle.isRegistered() == false ) {
	        _btle.registerReceiver();
    	}
        if ( _btle.initWithThread() ) {
            _state_isConnected = true;

            // Only these three Bluetooth types are copied; any other type reported by Common
            // leaves the TaskExport reader type unchanged.
            if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT){
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT);
            } else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT);
            } else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT){
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT);
            }

            _msg.bt_onReceiveMsgConnected();
        }
    }

    /**
     * Same sequence as registerListen(), except that the handler is passed on to the receiver
     * registration.
     */
    public void registerListen(Handler h)     {
    	if ( _btle.isRegistered() == false ) {
	        _btle.registerReceiver(h);
    	}
        if ( _btle.initWithThread() ) {
            _state_isConnected = true;

            if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT){
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT);
            } else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT);
            } else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT){
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT);
            }

            _msg.bt_onReceiveMsgConnected();
        }
    }

    /**
     * Leaves the local connected flag as it is, so the send methods still pass their check after
     * unregistering.
     */
    public void unregisterListen() {
        if ( _btle.isRegistered() ) {
            _btle.unregisterReceiver();
        }
    }    
    
    /**
     * Asks the controller rather than the local flag, so the two answers can differ, for example
     * after setConnected or unregisterListen.
     */
    public boolean isReaderConnected() {
        return _btle.isConnected();
    }

    public BluetoothLEController getBluetoothController(){
    	return _btle;
    }

    /**
     * Counts sendCommand and sendCommandFw calls only for the log line.
     */
    int cnt = 0;
    /**
     * Resends while the response's status byte at index 11 equals 4, up to bleRetryCount sends in
     * total, with at least one send. With a count of 3 and a reader that answers 4 every time, the
     * command goes out three times and the third response is returned. A null response or one of
     * 11 bytes or fewer ends the loop at once.
     */
    public byte[] sendCommand(String data, int timeout)
	{
        if (_state_isConnected == false){
            return null;
        }

        _btle.disableSwipe();
        
        byte[] command = Common.makeCommand(data);
        UMLog.i("**sendCommand**", Common.base16Encode(command) + " timeout: "+timeout+" cnt: "+cnt);
        cnt++;
       	byte[] ret = null;

        int rc, retry;
        
        retry = IDT_Device.bleRetryCount;
        
        if ( retry < 1)
        	retry = 1;

        int counter = 0;
        for( boolean continueInRetry = true; continueInRetry; ) {
        	continueInRetry = false;
        	++counter;
        	UMLog.i("sendCommand", "counter: "+counter);
        	ret = _btle.sendCommand(command, timeout);
        	if ( ret != null && ret.length > 11 ) {
        		rc = ret[11];
        		if ( rc == 4 && counter < retry ) { // retry on status 4
        			continueInRetry = true;
        		}
        	}
        }

		return ret;
	}
    
    /**
     * A single send through the controller's sendCommandOnly, with no status check and no retry.
     */
    public byte[] sendCommandOnly(String data, int timeout)
	{
        if (_state_isConnected == false){
            return null;
        }

        _btle.disableSwipe();
        
        byte[] command = Common.makeCommand(data);
        UMLog.i("**sendCommand**", Common.base16Encode(command) + " timeout: "+timeout);
       	byte[] ret = null;

        ret = _btle.sendCommandOnly(command, timeout);

		return ret;
	}
    
	/**
	 * Unlike the public overload, this one neither disables swipe nor logs nor retries. It sends
	 * once through the controller's sendCommandFw and is used for each block by run_old.
	 */
	private byte[] sendCommandFw(String data)
	{
        if (_state_isConnected == false){
            return null;
        }
		
        byte[] command = Common.makeCommand(data);
		return _btle.sendCommandFw(command);	
	}

	/**
	 * Follows the same retry rule as sendCommand and also sends through the controller's
	 * sendCommand; only the log tag differs.
	 */
	public byte[] sendCommandFw(String data, int timeout)
	{
        if (_state_isConnected == false){
            return null;
        }

        _btle.disableSwipe();

        byte[] command = Common.makeCommand(data);
        UMLog.i("**sendCommandFw**", Common.base16Encode(command) + " timeout: "+timeout);
        cnt++;
       	byte[] ret = null;

        int rc, retry;
        
        retry = IDT_Device.bleRetryCount;
        
        if ( retry < 1)
        	retry = 1;

        int counter = 0;
        for( boolean continueInRetry = true; continueInRetry; ) {
        	continueInRetry = false;
        	++counter;
        	UMLog.i("sendCommandFw", "counter: "+counter);
        	ret = _btle.sendCommand(command, timeout);
        	if ( ret != null && ret.length > 11 ) {
        		rc = ret[11];
        		if ( rc == 4 && counter < retry ) { // retry on status 4
        			continueInRetry = true;
        		}
        	}
        }

		return ret;
	}

	/**
	 * When not connected it also clears the global isCommandRunning flag before returning false,
	 * which startListenCard does not do.
	 */
	public boolean startSwipeCard(){
        UMLog.i(TAG, "To enable Swipe...");
        if ( _state_isConnected == false ){
        	IDT_Device.isCommandRunning = false;
            return false;
        }

        return _btle.enableSwipe();
	}

	public boolean startListenCard(){
        UMLog.i(TAG, "To enable Listen...");
        if ( _state_isConnected == false ){
        	 return false;
        }

        return _btle.enableListen();
	}

	/**
	 * Does not check the connected flag; the request always goes to the controller.
	 */
	public boolean stopListenCard() {
        UMLog.i(TAG, "To disable Listen...");
        return _btle.disableListen();
	}
	
	/**
	 * Only the controller's state changes; the local flag that gates the send methods is left
	 * alone.
	 */
	public void setConnected(boolean isConnected){
		_btle.setConnected(isConnected);
	}

	private boolean startReadCard(int timeoutValue, ResDataStruct respData){
        UMLog.i(TAG, "To enable Swipe...");
        if ( _state_isConnected == false ){
            return false;
        }

        return _btle.enableRead(timeoutValue, respData);
	}

	/**
	 * startTime and ignoreLCDMsg are passed through unchanged; the controller decides how they
	 * bound and filter the read.
	 */
	public boolean readMessage(int timeoutValue, long startTime, ResDataStruct respData, boolean ignoreLCDMsg) {
        UMLog.i(TAG, "To read message...");
        if ( _state_isConnected == false ){
            return false;
        }

        return _btle.readMessage(timeoutValue, startTime, respData, ignoreLCDMsg);
	}

    /**
     * A single attempt with no status-4 retry, using the RKI frame instead of Common.makeCommand.
     */
    public byte[] sendCommandForRKI(String data, int timeout)
    {
        if (_state_isConnected == false){
            return null;
        }

        _btle.disableSwipe();

        byte[] command = makeCommandForRKI(data);
        UMLog.i("**sendCommandForRKI**", Common.base16Encode(command) + " timeout: "+timeout);

        return _btle.sendCommand(command, timeout);
    }

	/**
	 * Builds 02, a two-byte little-endian length, the data, the LRC, the SUM and 03. For data A1B2
	 * the length bytes are 02 00, the LRC is A1^B2 = 13 and the SUM is A1+B2 = 0x153, kept as 53,
	 * giving 02 02 00 A1 B2 13 53 03.
	 */
	private static byte[] makeCommandForRKI(String data) {
    	String strCmdData = data;
    	
    	if(strCmdData == null)
    		return null;
    	
    	String strSUM = getSUM(strCmdData);
    	String strLRC = getLRC(strCmdData);

		short cmdLen = 0;
		// The length counts only the data bytes, taken as the hex characters divided by two, so an
		// odd last character is not counted.
		cmdLen = (short) (strCmdData.length() / 2); 

		byte[] shortbytes = new byte[2];
		byte[] cmdLen_1B = new byte[1]; 
		shortbytes[0] = (byte) (cmdLen & 0xFF);
		shortbytes[1] = (byte) ((cmdLen >> 8) & 0xFF);
		cmdLen_1B[0] = shortbytes[0]; 
		
		String strCmdLen = Common.getHexStringFromBytes(shortbytes);
		
		String command = "02" + strCmdLen + strCmdData + strLRC + strSUM + "03";
		return Common.getByteArray(command);
	}

	private void stopSwipeCard() {
        UMLog.i(TAG, "To disable Swipe...");
        _btle.disableSwipe();
	}

	/**
	 * Reports true whatever the controller does with the value.
	 */
	private boolean setTimeoutOfSwipeCard(int iTimeoutValue) {
		_btle.setTimeoutOfSwipeCard(iTimeoutValue);
		return true;
	}

	/**
	 * Sends a fixed command through sendCommand with a 30 timeout and counts it as success only
	 * when byte 3 of the response equals 0x06. A null response gives false.
	 */
	private boolean enterBootloader() {
		if ( _btle == null )
			return false;
		
		byte[] ret;
		ret = sendCommand("78467A495246570000000000000000", 30);	// enter bootloader
		
		if ( ret != null ) {
			UMLog.w(TAG, "RET: "+Common.base16Encode(ret));
			if ( ret[3] == 0x06 )
				return true;
			else
				return false;
		}
		
		return false;
	}


	/**
	 * True means only that the thread was started; the outcome arrives later through the _umtMsg
	 * callbacks. False is returned only when there is no controller.
	 */
	public boolean updateFirmware(FirmwareUpdateToolMsg _umtMsg, FirmwareUpdateTool.FMStruct fmFile) {
		if ( _btle == null )
			return false;
		FwUpdateThread fwThread = new FwUpdateThread(fmFile, _umtMsg);
	    fwThread.start();
		return true;
	}
	/**
	 * Receives attach, detach and not-found events from the controller and keeps the connected
	 * flag and the reader type in step with them.
	 */
	private class BluetoothControllerMsgImpl implements BluetoothControllerMsg {
		@Override
		public void onDeviceAttached() {
			if ( _btle.initWithThread() ) {
			    _state_isConnected = true;

                if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT){
                    _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT);
                } else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
                    _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT);
                } else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT){
                    _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT);
                }
			}
		}

		@Override
		public void onDeviceDetached() {
            _state_isConnected = false;
	        _msg.bt_onReceiveMsgDisconnected();
            if (_btle != null) {
                _btle.startCheckingConnection();
            }
		}

		@Override
		public void onDeviceNotFound() {
            if (_btle != null) {
                _btle.startCheckingConnection();
            }
		}
		
	}

	/**
	 * Holds the package and the progress listener for one update run; run performs the package
	 * download.
	 */
	private class FwUpdateThread extends Thread {
		FirmwareUpdateTool.FMStruct fmFile = null;
		FirmwareUpdateToolMsg _umtMsg;
		
		private FwUpdateThread(FirmwareUpdateTool.FMStruct fm, FirmwareUpdateToolMsg umt) {
			fmFile = fm;
			_umtMsg = umt;
		}

		@SuppressWarnings("unused")
		public void run_old() {
			int i, MessageIndex;
			byte[] ret;
			
			_umtMsg.onReceiveMsgUpdateFirmwareProgress(0);
			
			MessageIndex = 0;
			_umtMsg.onReceiveMsgUpdateFirmwareProgress(1+MessageIndex);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		ret = sendCommandFw("420000"+ Common.base16Encode(fmFile.getBlock(0)));
    		
    		if (null == ret) {
				UMLog.i(TAG, "notify failed firmware update (Block #0)");
				_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
				return;
    		} else {
    			if ( ret[3] != 0x06 ) {
    				UMLog.i(TAG, "notify failed firmware update (Block #0)");
    				_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
    				return;
    			} else {
    				UMLog.i(TAG, "Block #0 sent successfully.");
    			}
			}
			
			for ( i = 0; i < fmFile.N; i++) {
				// With N = 7, the first block reports (2*100)/10 = 20 and the final record reports
				// 90.
				int percentage = ((i+2)*100) / (fmFile.N+3);// current progress
				_umtMsg.onReceiveMsgUpdateFirmwareProgress(percentage);
				
				MessageIndex = i + 1;
				
				byte[] dataBlock = new byte[1027];
				// Each part starts with three bytes: 0x42, the block index and the part number 0,
				// 1 or 2.
				dataBlock[0] = 0x42;
				dataBlock[1] = (byte) MessageIndex;
				dataBlock[2] = 0x00;
				System.arraycopy(fmFile.getBlock(MessageIndex), 0, dataBlock, 3, 1024);

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    		ret = sendCommandFw(Common.getHexStringFromBytes(dataBlock));
				
				if (null == ret) {
	    			UMLog.i(TAG, "notify failed firmware update (Block #"+(MessageIndex)+"-0)");
	    			_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
	    		} else {
	    			if ( ret[3] != 0x06 ) {
	    				UMLog.i(TAG, "notify failed firmware update (Block #"+(MessageIndex)+"-0)");
	    				_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
	    			} else {
	    				UMLog.i(TAG, "Block #"+(MessageIndex)+"-0 sent successfully.");
	    			}
				}
	    		
				
				dataBlock = new byte[1027];
				dataBlock[0] = 0x42;
				dataBlock[1] = (byte) MessageIndex;
				dataBlock[2] = 0x01;
				System.arraycopy(fmFile.getBlock(MessageIndex), 1024, dataBlock, 3, 1024);
				

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    		ret = sendCommandFw(Common.getHexStringFromBytes(dataBlock));
				
				if (null == ret) {
	    			UMLog.i(TAG, "notify failed firmware update (Block #"+(MessageIndex)+"-1)");
	    			_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
	    		} else {
	    			if ( ret[3] != 0x06 ) {
	    				UMLog.i(TAG, "notify failed firmware update (Block #"+(MessageIndex)+"-1)");
	    				_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
	    			} else {
	    				UMLog.i(TAG, "Block #"+(MessageIndex)+"-1 sent successfully.");
	    			}
				}				

				
				dataBlock = new byte[259];
				dataBlock[0] = 0x42;
				dataBlock[1] = (byte) MessageIndex;
				dataBlock[2] = 0x02;
				System.arraycopy(fmFile.getBlock(MessageIndex), 2048, dataBlock, 3, 256);
				

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    		ret = sendCommandFw(Common.getHexStringFromBytes(dataBlock));
				
				if (null == ret) {
					UMLog.i(TAG, "notify failed firmware update (Block #"+(MessageIndex)+"-2)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
	    		} else {
	    			if ( ret[3] != 0x06 ) {
	    				UMLog.i(TAG, "notify failed firmware update (Block #"+(MessageIndex)+"-2)");
	    				_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
	    			} else {
	    				UMLog.i(TAG, "Block #"+(MessageIndex)+"-2 sent successfully.");
	    			}
				}
				
			}
			int percentage = ((fmFile.N+2)*100) / (fmFile.N+3);// current progress
			_umtMsg.onReceiveMsgUpdateFirmwareProgress(percentage);
			
			byte[] dataBlock = new byte[259];
			dataBlock[0] = 0x42;
			dataBlock[1] = (byte) 0xFF;
			dataBlock[2] = (byte) 0xFF;
			System.arraycopy(fmFile.blockN, 0, dataBlock, 3, 256);
			// checksum
			

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ret = sendCommandFw(Common.base16Encode(dataBlock));
			if (null == ret) {
				UMLog.i(TAG, "notify failed firmware update (checksum block)");
				_umtMsg.onReceiveMsgUpdateFirmwareResult(304);
				return;
    		} else {
    			if ( ret[3] != 0x06 ) {
    				UMLog.i(TAG, "notify failed firmware update ((checksum block))");
    				_umtMsg.onReceiveMsgUpdateFirmwareResult(304);
    				return;
    			} else {
    				UMLog.i(TAG, "Checksum block sent successfully.");
    			}
			}
			UMLog.i(TAG, "notify finished successfully");
			_umtMsg.onReceiveMsgUpdateFirmwareResult(301);
			
			return;
		}

		@Override
		public void run() {
			// If download firmware package mode
			if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_PACKAGE_DOWNLOAD){
				IDT_Device.kernel = false;
				
				// Package data goes out in payloads of 512 bytes, each behind a two-byte block
				// number.
				int blockSize = 512;
				byte data[] = null;
				
				UMLog.i("**sendCommand**", Common.base16Encode(Common.grsiP2Command((byte)0xC7, (byte)0x74, new byte[0])) + " timeout: " + 7);
				// The reply to C7-74 is used only in the hash check below; a null reply simply
				// leads to a full transfer.
				data = _btle.sendCommand(Common.grsiP2Command((byte)0xC7, (byte)0x74, new byte[0]), 7);
				
				// package must start with "FWPK"
				if(fmFile.blockS[0] == (byte)0x46 && fmFile.blockS[1] == (byte)0x57 && fmFile.blockS[2] == (byte)0x50 && fmFile.blockS[3] == (byte)0x4b) {
					UMLog.i("**FwUpdateThread**", "Package Download");

					// size stored little-endian in bytes 6..9
					int uncompressedSize = ((fmFile.blockS[9] & 0xFF) << 24) | ((fmFile.blockS[8] & 0xFF) << 16)
							| ((fmFile.blockS[7] & 0xFF) << 8) | (fmFile.blockS[6] & 0xFF);
					// The size in the header must equal the whole file length, header included.
					if(uncompressedSize != fmFile.blockS.length) {
						UMLog.i("**FwUpdateThread**", "File Size Error");
						_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
						IDT_Device.isCommandRunning = false;
						return;
					}

					boolean hashMatched = false;
					// The reply is checked for a big-endian length in bytes 12 and 13 of at least
					// 69, then its 32 bytes from index 37 are compared with the package's 32 bytes
					// from offset 32. A match skips the whole transfer and goes straight to C7-75.
					// Only when the reply is missing, too short or under that length is the
					// package transferred block by block.
					if(data != null && data.length > 13 && (((data[12] & 0xFF) << 8) | (data[13] & 0xFF)) >= 69){
						byte[] fwHashTmp = new byte[32];
						byte[] kernelHashTmp = new byte[32];

						System.arraycopy((fmFile.blockS), 32, fwHashTmp, 0, 32);
						System.arraycopy(data, 37, kernelHashTmp, 0, 32);

						if(Arrays.equals(fwHashTmp, kernelHashTmp)){
							hashMatched = true;
						} else {
							UMLog.i("**FwUpdateThread**", "File Size Error");
							_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
							IDT_Device.isCommandRunning = false;
							return;
						}
					}

					if(hashMatched == false) {
						// Each step in this run is tried up to ten times, 500 ms apart. A reply
						// counts as success only when it is at least 16 bytes long and byte 11 is
						// zero. After the tenth failure the run reports 303, clears
						// isCommandRunning and sets kernelDone.
						for(int i = 0; i < 10; i++) {
							// The header's size bytes are sent in reverse order, most significant
							// first.
							byte[] sub_data = { fmFile.blockS[9], fmFile.blockS[8], fmFile.blockS[7], fmFile.blockS[6]};
							UMLog.i("**sendCommand**", Common.base16Encode(Common.grsiP2Command((byte) 0xC7, (byte) 0x71, sub_data)) + " timeout: " + 37);
							data = _btle.sendCommand(Common.grsiP2Command((byte) 0xC7, (byte) 0x71, sub_data), 37);
							if (data == null || data.length < 16 || data[11] != 0x00) {
								UMLog.i("**FwUpdateThread**", "0xC7-71 retry number " + i);
							} else {
								break;
							}
							if (i == 9) {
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

						// A 1300-byte package gives 2 full blocks and a 276-byte remainder, so
						// count is 3 and the blocks are numbered 1, 2 and 3.
						int blocks = fmFile.blockS.length / blockSize;
						int remainder = fmFile.blockS.length % blockSize;

						for (int i = 0, count = (remainder > 0) ? (blocks + 1) : blocks; i < count; i++) {
							byte[] sub_data = new byte[blockSize + 2];
							sub_data[0] = (byte) (((i + 1) >> 8) & 0xFF);
							sub_data[1] = (byte) ((i + 1) & 0xFF);

							for (int j = 0; j < 10; j++) {
								// i reaches blocks only when there is a remainder, so the last
								// payload is shortened to the bytes that are left.
								if(i == blocks) {
									byte[] sub_data_tmp = new byte[remainder + 2];
									System.arraycopy(sub_data, 0, sub_data_tmp, 0, 2);
									System.arraycopy(fmFile.blockS, (i * blockSize), sub_data_tmp, 2, remainder);
									UMLog.i("**sendCommand**", Common.base16Encode(Common.grsiP2Command((byte) 0xC7, (byte) 0x72, sub_data_tmp)) + " timeout: " + 7);
									data = _btle.sendCommand(Common.grsiP2Command((byte) 0xC7, (byte) 0x72, sub_data_tmp), 7);
								} else {
									System.arraycopy(fmFile.blockS, (i * blockSize), sub_data, 2, blockSize);
									UMLog.i("**sendCommand**", Common.base16Encode(Common.grsiP2Command((byte) 0xC7, (byte) 0x72, sub_data)) + " timeout: " + 7);
									data = _btle.sendCommand(Common.grsiP2Command((byte) 0xC7, (byte) 0x72, sub_data), 7);
								}
								if (data == null || data.length < 16 || data[11] != 0x00) {
									UMLog.i("**FwUpdateThread**", "0xC7-72 retry number " + j);
								} else {
									break;
								}
								if (j == 9) {
									UMLog.i("**FwUpdateThread**", "0xC7-72 Block " + i);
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
							// The share of the count blocks sent so far, in percent: with 150
							// blocks, block 75 reports 50.
							int percentage = (i + 1) * 100 / count;
							percentage = percentage > 100 ? 100 : percentage;
							_umtMsg.onReceiveMsgUpdateFirmwareProgress(percentage);
						}
						// 100 is reported again here even though the last loop pass already
						// reported it.
						_umtMsg.onReceiveMsgUpdateFirmwareProgress(100);

						// C7-73 is sent only after a full transfer, with a 12 timeout and the same
						// retry rule.
						for (int j = 0; j < 10; j++) {
							UMLog.i("**sendCommand**", Common.base16Encode(Common.grsiP2Command((byte) 0xC7, (byte) 0x73, new byte[0])) + " timeout: " + 12);
							data = _btle.sendCommand(Common.grsiP2Command((byte) 0xC7, (byte) 0x73, new byte[0]), 12);
							if (data == null || data.length < 16 || data[11] != 0x00) {
								UMLog.i("**FwUpdateThread**", "0xC7-73 retry number " + j);
							} else {
								break;
							}
							if (j == 9) {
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

					// C7-75 runs on both paths, after a transfer or after a hash match.
					for (int j = 0; j < 10; j++) {
						UMLog.i("**sendCommand**", Common.base16Encode(Common.grsiP2Command((byte) 0xC7, (byte) 0x75, new byte[0])) + " timeout: " + 12);
						data = _btle.sendCommand(Common.grsiP2Command((byte) 0xC7, (byte) 0x75, new byte[0]), 12);
						if (data == null || data.length < 16 || data[11] != 0x00) {
							UMLog.i("**FwUpdateThread**", "0xC7-75 retry number " + j);
						} else {
							break;
						}
						if (j == 9) {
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

					// Success also clears isCommandRunning and sets kernelDone, which the failure
					// paths of this run do as well.
					_umtMsg.onReceiveMsgUpdateFirmwareResult(301);
					IDT_Device.isCommandRunning = false;
					IDT_Device.kernelDone = true;
					return;
				} else {
					// The package does not begin with the expected marker bytes, so nothing is
					// sent beyond the C7-74 query.
					UMLog.i("**FwUpdateThread**", "FWPK Error");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
					IDT_Device.isCommandRunning = false;
					IDT_Device.kernelDone = true;
					return;
				}
			}
		}
	}




    /**
     * Adds all the bytes into one byte, so the sum wraps at 256; for 80 90 the result is 10. The
     * data must hold at least one byte.
     */
    private static String getSUM(String strData) {
		String strSum = null;
		byte[] data = Common.getByteArray(strData);
		byte[] sum = new byte[1];
		sum[0] = data[0];
		for (int i = 1; i < data.length; i++) {
			sum[0] += data[i];
		}

		strSum = Common.getHexStringFromBytes(sum);
		return strSum;
	}

	/**
	 * XORs all the bytes together; for 0F F0 the result is FF. Like getSUM, it starts from the
	 * first byte, so at least one byte is required.
	 */
	private static String getLRC(String strData) {
		String strLRC = null;
		byte[] data = Common.getByteArray(strData);

		byte[] lrc = new byte[1];
		lrc[0] = data[0];
		for (int i = 1; i < data.length; i++) {
			lrc[0] = (byte) (lrc[0] ^ data[i]);
		}

		strLRC = Common.getHexStringFromBytes(lrc);

		return strLRC;
	}
}
