package com.zallatia.device.rs232;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.zallatia.device.Common;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.UMLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * <h1>RS232Controller</h1>
 * RS232Controller The RS232 device controller class. 
 * This class is used to communicate between the Android device and the reader. 
 */
public final class RS232Controller
{

	// / <summary>
	// / Set to true to open a android_serialport_api.SerialPort device
	// / </summary>
	public static boolean libRS232Avail = true;

	private static final String TAG = "SDK::RS232 Controller";
	private SerialPort mSerialPort = null;
	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;

	private final String _name;
	private final String _baudrate;
	private final int _flags;

	private Context ctx = null;
	private IDTechRS232Msg _msg = null;
	private RS232ControllerMsg _comMsg = null;
	private IntentFilter mComFilter = null;
	
	private PendingIntent pi;

	private CheckDeviceThread checkThread;
	private boolean waitingForResult = false;
	private boolean waitingForBulkTransfer = false;
	private boolean toClose = false;

	private int swipeTimeoutSec;
	private int swipeCount = 0;
	private SwipeDataReceiver swipeThread;
	private listenForDataOnThread listenThread = null;

	private byte[] swipeBuffer;
	private byte[] temp;
	
	public void externalConnect() {
		// These entry points act only in USB bypass mode. allowReceiverCallback is set before the
		// attach callback, so it is already true when onDeviceAttached runs.
		if (IDT_Device.getUSBBypass()) {
			if (null != _comMsg) {
				IDT_Device.allowReceiverCallback = true;
				_comMsg.onDeviceAttached();
			}
		}
	}
	
	public void externalDisconnect() {
		if (IDT_Device.getUSBBypass()) {
			if (null != _comMsg) {
				_comMsg.onDeviceDetached();
			}
		}
	}
	
	public void externalDeviceNotFound() {
		if (IDT_Device.getUSBBypass()) {
			if (null != _comMsg) {
				_comMsg.onDeviceNotFound();
			}
		}
	}

	/** RS232Controller construct(sets devices information) 
	 * @param  context - Android Context
	 * @param msg - IDTechRS232Msg
	 * @param cpMsg - RS232ControllerMsg */
	public RS232Controller(Context context, IDTechRS232Msg msg,
			RS232ControllerMsg cpMsg, String name, String baudrate, int flags) {
		ctx = context;
		_name = name;
		_baudrate = baudrate;
		_flags = flags;
		_msg = msg;
		_comMsg = cpMsg;
		swipeBuffer = new byte[4096];
		temp = new byte[4096];
		swipeTimeoutSec = 200;	// default (200second)
		mainHandler = new Handler(ctx.getMainLooper());
	}

	private Handler mainHandler = null;
	Runnable deviceAttached = new Runnable() {

		public void run() {
			UMLog.i(TAG, "Sending attached for device_filter");
			_comMsg.onDeviceAttached();	
		}
		
	};
	
	/** Initialized the Controller. */
	public boolean init() {

		if (findRS232Device()) {
			UMLog.i(TAG, "RS232 device is found.");
			return true;
		} else {
			UMLog.i(TAG, "RS232 device is not found.");
			_comMsg.onDeviceNotFound();
			return false;
		}
	}
	
	private static boolean _inThreadLoop = false;
	public boolean initWithThread() {
		// _inThreadLoop is static, so it spans all controller instances. A call made while another
		// is running returns false at once.
		if (_inThreadLoop) return false;
		else {
			_inThreadLoop = true;
		}
		if (findRS232Device()) {
			UMLog.i(TAG, "RS232 device is found.");
			UMLog.i(TAG, "Sending attached for device_filter");
			// The attach callback is posted to the main looper, so onDeviceAttached runs on the
			// main thread.
			mainHandler.post(deviceAttached);
			_inThreadLoop = false;
			return true;
		} else {
			_inThreadLoop = false;
			return false;
		}
		
	}


	/** Start checking connection of the device and the host(Android Device). */
	public void startCheckingConnection() {
		if (IDT_Device.getUSBBypass()) {
			return;
		}
		UMLog.i(TAG, "SDK starts monitoring if reader is connected.");
		checkThread = new CheckDeviceThread();
		checkThread.start();
	}

	private boolean registered = false;
	/** isRegisterReceiver 
	 * @return boolean */
	public boolean isRegistered(){
		// In USB bypass mode this reports true whatever registerReceiver or unregisterReceiver
		// did.
		if (IDT_Device.getUSBBypass()) {
			return true;
		}
		return registered;
	}
	
	/** Register the notification broadcast receiver. */
	public void registerReceiver() {
		registered = true;
	}

	/** Unregister the notification broadcast receiver. */
	public void unregisterReceiver() {
		if (IDT_Device.getUSBBypass()) {
			registered = false;
			return;
		}
		UMLog.i(TAG, "A Broadcast receiver unregistered.");
		// close() waits for any transfer in progress and leaves this instance refusing further
		// reads and writes.
		close();
		mComFilter = null;
		registered = false;
	}

	/** Enable to read card data from the device. */
	public boolean enableSwipe() {
		// Can't enable the same command while executing
		if ((mSerialPort == null) || (waitingForResult)) {
			return false;
		}
		UMLog.i(TAG, "SDK starts polling card data from reader.");
		if (swipeThread != null) {
			swipeThread.close();
		}
		swipeThread = new SwipeDataReceiver();
		// waitingForResult stays set until the swipe thread ends, so every send method refuses to
		// run during a swipe.
		waitingForResult = true;
		swipeCount = 0;
		swipeThread.start();
		return true;
	}

	/** Enable to listen card data from the device. */
	public boolean enableListen() {
		if (mSerialPort == null) {
			return false;
		}
		UMLog.i(TAG, "SDK starts listening card data from reader.");
		// While a listener thread exists, even one told to stop that has not yet exited, no second
		// thread is started and true is still returned.
		if (listenThread == null) {
			this.listenThread = new listenForDataOnThread();
			this.listenThread.isRunning = true;
			this.listenThread.start();
		}
		return true;
	}

	/** Disable to listen card data from the device. */
	public boolean disableListen() {
		UMLog.i(TAG, "SDK stops listening card data from reader.");
		if (listenThread == null) {
			return false;
		} else {
			// This only asks the thread to stop. It finishes its current pass, which may include a
			// command round trip, before it exits and clears listenThread.
			listenThread.isRunning = false;	
		}
		return true;
	}

	/** Enable read to get MESR response data packet. */
	public boolean enableRead(int timeout, ResDataStruct respData) {
		return true;
	}

	/** Enable read to get MESR response data packet. */
	public boolean readMessage(int timeout, long startTime, ResDataStruct respData, boolean ignoreLCDMsg) {
		if (mSerialPort == null) {
			return false;
		}
		respData.resData = new byte[] { 0 };
		byte[] buff = new byte[4096];
		// read data for response
		int res = 0;
		long endTime = System.currentTimeMillis();
		// timeout is in seconds and counts from the caller's startTime, so time spent before the
		// call is included. Each pass waits up to 300 ms in _readMessage, then 100 ms more.
		while (((endTime - startTime) <= timeout * 1000)) {
			
			if (IDT_Device.isTransactionRead && (IDT_Device.emvCancelTransaction || IDT_Device.cancelTransaction) ) {
				Log.i(TAG, "## Transaction Cancelled ");
				// A cancelled transaction returns true with resData still holding the placeholder
				// {0}.
				return true;
			}
			res = _readMessage(buff);
			if (res > 0) {
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			endTime = System.currentTimeMillis();
		}

		if ((endTime - startTime) > timeout * 1000) {
			return false;
		}
		else if(res>0) {
			respData.resData = null;
			respData.resData = new byte[res];
			System.arraycopy(buff, 0, respData.resData, 0, res);
			UMLog.i("**getResponse**", Common.base16Encode(respData.resData));
			
			_msg.com_onReceiveMsgGetResponse(respData.resData);
			return true;
		} else {
			return false;
		}
	}

	/** Disable to read data from the device. */
	public void disableSwipe() {
		UMLog.i(TAG, "SDK stops polling card data from reader.");
		if (swipeThread != null) {
			swipeThread.close();
		}
		waitingForResult = false;
	}

	private boolean isSwipeEnabled() {
		return waitingForResult;
	}

	/** Set the timeout of swipe card. */
	public void setTimeoutOfSwipeCard(int timeoutInSec) {
		UMLog.i(TAG, "Timeout for card swipe changed to " + timeoutInSec
				+ " seconds.");
		swipeTimeoutSec = timeoutInSec;
	}

	/** Read buffer. 
	 * @param respData - ResDataStruct*/
	public void readBuffer(ResDataStruct respData) {
		// resData stays null on every early return.
		respData.resData = null;
		if ((mSerialPort == null) || (mInputStream == null))
			return;
		// A fresh zero-filled buffer matters here: the search for the trailing 0x03 scans all 4096
		// bytes from the end, and stale bytes could otherwise be taken as the end marker.
		temp = new byte[4096];
		int res = 0, dataLen = 0;
		if (toClose)
			return;
		try {
			int availbytes = 0;
			int times = 0;

			while (availbytes == 0 && times < 6) {
				availbytes = mInputStream.available();
				times++;
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
			if (times >= 6)
				return;
			res = mInputStream.read(temp);
		} catch (IOException e) {
			res = 0;
		}
		waitingForBulkTransfer = false;

		// it can be a multiple of 64 bytes
		if (res <= 7)
			return;

		// Only replies with 0x02 at index 1 and 0x06 at index 4 are unpacked; any other reply
		// leaves resData null.
		if ((temp[1] == 2) && (temp[4] == 6)) {
			int endPos = -1;
			for (int i = temp.length - 1; i >= 0; i--) {
				if (temp[i] == 3) {
					endPos = i;
					break;
				}
			}
			if (endPos <= 7)
				return;

			byte[] buffer = new byte[endPos + 1];
			System.arraycopy(temp, 0, buffer, 0, endPos + 1);
			dataLen = endPos + 1;
			// For example, endPos 100 gives a 101-byte buffer in 2 packets, so resData has 99
			// bytes: buffer[1..63] followed by buffer[65..100].
			int countPacket64 = buffer.length / 64;
			if ((buffer.length % 64) != 0)
				countPacket64++;
			dataLen = buffer.length - countPacket64;
			respData.resData = new byte[dataLen];
			// strip the first byte of each 64-byte packet
			for (int i = 0; i < countPacket64; i++) {
				int startPos = 1 + i * 64;
				int length = 63;
				if (i == countPacket64 - 1 && (buffer.length % 64) != 0)
					length = (buffer.length % 64) - 1;
				System.arraycopy(buffer, startPos, respData.resData, i * 63,
						length);
			}
			return;
		}

	}

	/** Find RS232 Device(SerialPort) */
	private boolean findRS232Device() {
		if (mSerialPort != null) {
			return true;
		}
		String path = _name;

		int baudrate = Integer.parseInt(_baudrate);
		if ((path.length() == 0) || (baudrate == -1)) {
			return false;
		}
		try {
			mSerialPort = new SerialPort(new File(path), baudrate, 0);
			// With libRS232Avail false, the device is reported as not found.
			if (!libRS232Avail) {
				mSerialPort.close();
				mSerialPort = null;
				return false;
			}
		} catch (SecurityException e) {
			mSerialPort = null;
			return false;
		} catch (IOException e) {
			mSerialPort = null;
			return false;
		} 

		mInputStream = mSerialPort.getInputStream();
		mOutputStream = mSerialPort.getOutputStream();

		return true;
	}
	
	private static int preSendDelay = 0;
	private static int postSendDelay = 0;

	/** Write a command to the device without reading a response. */
	public byte[] PAT_wakeup_sendCommand(byte[] command, int timeout) {
		byte[] responseData = null;
		
		if ((mSerialPort == null) || (waitingForResult)) {
			UMLog.i(TAG, "Failed to send a command: ");
			return responseData;
		}

		try {
			Thread.sleep(10);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		if(command!=null){
		write(command, command.length);
		}
		try {
			Thread.sleep(10);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}

		return responseData;
	}

	/** Send command to the device. 
	 * @param command - byte[]
	 * @param timeout - int	 */
	public byte[] sendCommand(byte[] command, int timeout) { 
		byte[] responseData = null;
		
		// A call made while waitingForResult is set fails with null and leaves the flag set. Every
		// send method uses this same guard, which is how an active swipe blocks commands.
		if ((mSerialPort == null) || (waitingForResult)) {
			UMLog.i(TAG, "Failed to send a command: ");
			return responseData;
		}

		// delay before sending the command
		try {
			Thread.sleep(preSendDelay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte[] buff = new byte[4096];
		// send the command
		int res = 0;
		if(command!=null)
			write(command, command.length);
		
		UMLog.i("**send command**", Common.base16Encode(command));
		
		// read data for response
		long startTime = System.currentTimeMillis();
		long endTime = startTime;

		// delay to wait for response
		try {
			Thread.sleep(postSendDelay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// timeout is in seconds, and timeout * 1000 is int arithmetic, so values above 2147483
		// wrap. The clock only advances when a read comes back empty or is discarded, and each
		// read() may itself wait about 300 ms for data.
		while (((endTime - startTime) <= timeout * 1000)) {

			// Check if cancel command has been called to release any waiting transaction commands
			if(IDT_Device.getCancelTransaction()) {
				responseData = null;
				waitingForResult = false;
				
				return responseData;
			}

			res = read(buff);
			if (res <= 0) {
				try {
					Thread.sleep(50); // sleep for 50 msec then try again.
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				endTime = System.currentTimeMillis();
				continue;
			}
			
			if(res>8){
			String AsyncUIMessage = "450055";
			String strTemp = Common.base16Encode(buff);
			// The prefix test looks at the first three bytes of buff. While a card swipe is
			// expected, the message is dropped and the wait goes on. Otherwise the loop breaks and
			// the message is returned as the response.
			if (strTemp.startsWith(AsyncUIMessage)) {
				// asynchronous UI message: keep waiting while a card swipe is expected
				if(IDT_Device.readyForCardSwipe)
					endTime = System.currentTimeMillis();
				else
					  break;
					res=0; // reset count
					continue;
			}
			}
			
			// check to see that response matches the command. If the command field
			// is different between command and response buffers, we sent out our command too 
			// soon and reading response from previous command 
			if( res>12 && buff[10] != command[11] ){
				// treat this as a failed attempt to get response
				try {
					// buff[10] and command[11] sit at the same offset on the wire. write()
					// replaces command[0] with a header byte, and read() drops the first byte of
					// each frame before copying into buff. A mismatch discards this reply and
					// polls again. Replies of 12 bytes or fewer skip the check.
					Thread.sleep(50); // sleep for 50 msec then try again.
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				endTime = System.currentTimeMillis();
				res=0; // reset count
				continue;
			} else
				break;
			
		}

		// A timeout yields the one-byte array {0}. Ending the loop with no data yields null.
		if ((endTime - startTime) > timeout * 1000) {
			responseData = null;
			responseData = new byte[1];
			responseData[0] = 0x00;
			return responseData;
		}
		else if (res > 0) {
			responseData = null;
			responseData = new byte[res];
			System.arraycopy(buff, 0, responseData, 0, res);
			waitingForResult = false;
			UMLog.i("**getResponse**", Common.base16Encode(responseData));
			_msg.com_onReceiveMsgGetResponse(responseData);
			return responseData;
		}

		UMLog.i("**getResponse**", "NULL");
		waitingForResult = false;
		return null;
	}

	/** Send a command with no response. */
	public byte[] sendCommandOnly(byte[] command, int timeout) { 
			
		if ((mSerialPort == null) || (waitingForResult)) {
			UMLog.i(TAG, "Failed to send a command: ");
			return null;
		}

		// delay before sending the command
		try {
			Thread.sleep(preSendDelay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// send the command
		
		if(command!=null)
			write(command, command.length);
		
		waitingForResult = false;
		return null;
	}

	/** Send the command for RKI and read the response.
@param command - byte[]
@param timeout - int	 */
	public byte[] sendCommandForRKI(byte[] command, int timeout) { 
		byte[] responseData = null;
		
		if ((mSerialPort == null) || (waitingForResult)) {
			UMLog.i(TAG, "Failed to send a command: ");
			return responseData;
		}

		// delay before sending the command
		try {
			// A fixed 300 ms pause comes before the write. Each later poll waits up to 300 ms in
			// readForRKI plus 100 ms, until the timeout in seconds runs out.
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		byte[] buff = new byte[1024];
		// send the command
		int res = 0;
		if(command!=null)
			write(command, command.length);
		
		// read data for response
		long startTime = System.currentTimeMillis();
		long endTime = startTime;

		while (((endTime - startTime) <= timeout * 1000)) {
			res = readForRKI(buff);
			if (res <= 0) {
				try {
					Thread.sleep(100); // sleep for 100 msec then try again.
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				endTime = System.currentTimeMillis();
				continue;
			} else
				break;
		}
		// Unlike sendCommand, both a timeout and no data return null here.
		if (res > 0) {
			responseData = null;
			responseData = new byte[res];
			System.arraycopy(buff, 0, responseData, 0, res);
			waitingForResult = false;
			UMLog.i("**getResponse**", Common.base16Encode(responseData));
			_msg.com_onReceiveMsgGetResponse(responseData);
			return responseData;

		}
		waitingForResult = false;
		return null;
	}

	/**
	 * Send large command to the device
	 * @param command - byte[] - command to be sent to the device. 
	 * @return responseData - byte[]
	 */
	public byte[] sendCommandFw(byte[] command) {
		byte[] responseData = null;
		if ((mSerialPort == null) || (waitingForResult)) {
			UMLog.i(TAG, "Failed to send a command: ");
			return responseData;
		}

		// delay before sending the command
		try {
			// A fixed 1 s pause comes before the write. The reply is tried at most 5 times, each
			// with up to 300 ms of waiting plus 100 ms.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		byte[] buff = new byte[2048 * 2];
		// send the command
		int res = 0;
		write(command, command.length);

		// read data for response

		for (int i = 0; i < 5; i++) {
			res = read(buff);
			if (res <= 0) {
				try {
					Thread.sleep(100); // sleep for 100 msec then try again.
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				continue;
			} else
				break;
		}
		if (res > 0) {
			responseData = null;
			responseData = new byte[res];
			System.arraycopy(buff, 0, responseData, 0, res);
			waitingForResult = false;
			return responseData;
		}
		waitingForResult = false;
		return null;
	}


	private int read_org(byte[] data) {
		if ((mSerialPort == null) || (mInputStream == null))
			return 0;

		int i = 0, j = 0;
		int totalLen = 0;
		int dataLen = 0;
		int res = 0;

		Arrays.fill(temp, (byte) 0);
		byte[] tmp = new byte[64];
		int count = 0, frameCount = 0;

		while (res != -1) {

			if (toClose)
				return 0;
			waitingForBulkTransfer = true;
			try {
				int availbytes = 0;
				int times = 0;

				while (availbytes == 0 && times < 6) {
					availbytes = mInputStream.available();
					times++;
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}
				if (times >= 6)
					return 0;

				res = mInputStream.read(tmp);
			} catch (IOException e) {
				res = 0;
			}

			waitingForBulkTransfer = false;
			if (res == 64) {
				if (count + 64 > temp.length)
					break;
				System.arraycopy(tmp, 0, temp, count, 64);
				if (count == 0) {
					// Z, STX, LenH, LenL, CMD, SUB
					int lenH = 0; // normal commands sized less 256 bytes long.
					int lenL = 0;

					lenH = temp[12 + 1] & 0xff;
					lenL = temp[12 + 2] & 0xff;
					dataLen = (lenH << 8) | lenL;
				}
				count += 64;
				frameCount++;
				if (dataLen + 16 + frameCount <= count)
					break;
			} else if (res == -1) {
				break;
			} else if (res == 0) {
				continue;
			}
		}

		if(Common.isP2()){
			int lenH = 0; // normal commands sized less 256 bytes long.
			int lenL = 0;

			lenH = temp[12 + 1] & 0xff;
			lenL = temp[12 + 2] & 0xff;
			dataLen = (lenH << 8) | lenL;
			
			if(frameCount>0){
				totalLen = 12 + 2 + dataLen + 2;
			}
			final int MAX_PAYLOAD_SIZE = 63;
			// multiple packets
			if (frameCount >= 1) {
				for (int k = 0; k < frameCount; k++) {
					if (frameCount == 1) {
						boolean isZero = true;
						for (int ii = 0; ii < 64; ii++) {
							if (temp[ii] != 0) {
								isZero = false;
							}
						}
						if (isZero == true) {
							totalLen = 0;
							break;
						}
					}

					if (k == (frameCount - 1)) {
						if (totalLen > data.length
								|| 1 + 64 * k + totalLen - k * MAX_PAYLOAD_SIZE > temp.length)
							return 0;
						System.arraycopy(temp, 1 + 64 * k, data, k
								* MAX_PAYLOAD_SIZE, totalLen - k * MAX_PAYLOAD_SIZE);
					} else {
						System.arraycopy(temp, 1 + 64 * k, data, k
								* MAX_PAYLOAD_SIZE, MAX_PAYLOAD_SIZE);
					}
				}
			}
			
		}else{
		if (frameCount == 1) {
			totalLen = 12 + 4;
			System.arraycopy(temp, 1, data, 0, totalLen);
		} else if (frameCount > 1) {
			// parse the first packet
			int lenH = 0; // normal commands sized less 256 bytes long.
			int lenL = 0;

			lenH = temp[12 + 0 + 1] & 0xff;
			lenL = temp[12 + 1 + 1] & 0xff;
			dataLen = (lenH << 8) | lenL;
			totalLen = 12 + 2 + dataLen + 2;

			// copy first 12+2 bytes to output
			System.arraycopy(temp, 0 + 1, data, 0, 12 + 2);
			dataLen += 2; // account for checksum written over data
			j = 12 + 2; // data write counter (index)

			if (temp[74] == 0x44) {
				if (dataLen <= 63 - 10) {
					// copy dataLen number of bytes to output
					System.arraycopy(temp, 75, data, j, dataLen);
					return totalLen;
				}
				// copy 53 bytes to output
				System.arraycopy(temp, 75, data, j, 53);
				dataLen -= 53;
				j += 53;
				// copy a frame to output
				for (int k = 2; k < frameCount; k++) {
					if (63 - dataLen >= 0) {
						System.arraycopy(temp, 64 * k + 1, data, j, dataLen);
						break;
					}
					System.arraycopy(temp, 64 * k + 1, data, j, 63);
					dataLen -= 63;
					j += 63;
				}
			}
		}
		}

		return totalLen;
	}
	
	
	private int read(byte[] data) {
		if ((mSerialPort == null) || (mInputStream == null))
			return 0;

		int i = 0, j = 0;
		int totalLen = 0;
		int dataLen = 0;
		int res = 0;

		Arrays.fill(temp, (byte) 0);
		byte[] tmp = new byte[4096];
		int count = 0, frameCount = 0;
		// read the first packet
		
		while (res != -1) {

			if (toClose)
				return 0;
			waitingForBulkTransfer = true;
			try {
				int availbytes = 0;
				int times = 0;
				
				while (availbytes == 0 && times < 6) {
					    availbytes = mInputStream.available();	
						
					    UMLog.i(TAG, "availbytes: " + availbytes);
						times++;
						
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
				}
				if (times >= 6)
					{ waitingForBulkTransfer = false; return 0; }

				Arrays.fill(tmp, (byte) 0);
				res = mInputStream.read(tmp);

		    	String str = Common.base16Encode(tmp);
		    	UMLog.i(TAG, "res: " + res + "\ndata: " + str);
		    	
			} catch (IOException e) {
				res = 0;
			}
			
			
			waitingForBulkTransfer = false;

			if (res > 0) {

				if (count + res > temp.length)
					break;
				System.arraycopy(tmp, 0, temp, count, res);
				if (count + res >= 15) {
					// Z, STX, LenH, LenL, CMD, SUB
					dataLen = ((temp[12 + 1] & 0xff) << 8) | (temp[12 + 2] & 0xff);
				}
				count += res;
				// dataLen is the big-endian value at bytes 13-14, read once 15 bytes are in. The
				// read is complete once its whole 64-byte packets hold dataLen + 16 bytes, 63 a
				// packet; for example, dataLen 0 stops at 64 bytes. Six idle checks of 50 ms return
				// 0 and drop whatever was collected.
				if (dataLen + 16 <= count / 64 * 63)
					break;
			} 
		}

		// Only whole 64-byte frames count. Fewer than 64 collected bytes give frameCount 0, and
		// both branches then return 0.
		frameCount = count / 64;
		if(Common.isP2()){
			dataLen = (temp[12 + 1] & 0xff) << 8 | (temp[12 + 2] & 0xff);
			
			if(frameCount>0){
				// totalLen counts the 12 bytes before the length field, the 2 length bytes, the
				// payload and 2 checksum bytes.
				totalLen = 12 + 2 + dataLen + 2;
			}
			final int MAX_PAYLOAD_SIZE = 63;
			// multiple packets
			if (frameCount >= 1) {
				// Each 64-byte frame carries 63 payload bytes after its first byte. For example,
				// totalLen 100 over two frames copies temp[1..63] to data[0..62] and temp[65..101]
				// to data[63..99].
				for (int k = 0; k < frameCount; k++) {
					// A single frame of all zeros is treated as no reply.
					if (frameCount == 1) {
						boolean isZero = true;
						for (int ii = 0; ii < 64; ii++) {
							if (temp[ii] != 0) {
								isZero = false;
							}
						}
						if (isZero == true) {
							totalLen = 0;
							break;
						}
					}

					if (k == (frameCount - 1)) {
						if (totalLen > 4096)
							return 0;
						
						if((totalLen - k*MAX_PAYLOAD_SIZE)>0 && totalLen <= data.length
								&& 1 + 64 * k + totalLen - k * MAX_PAYLOAD_SIZE <= temp.length)
						System.arraycopy(temp, 1 + 64 * k, data, k
								* MAX_PAYLOAD_SIZE, totalLen - k * MAX_PAYLOAD_SIZE);
						else{
							totalLen = 0;
						}
					} else {
						System.arraycopy(temp, 1 + 64 * k, data, k
								* MAX_PAYLOAD_SIZE, MAX_PAYLOAD_SIZE);
					}
				}
			}
			
		}else{
		// if only one packet returned
		if (frameCount == 1) {
			// A single frame always yields 16 bytes, whatever the length field says.
			totalLen = 12 + 4;
			System.arraycopy(temp, 1, data, 0, totalLen);
		} 
		// multiple packets
		else if (frameCount > 1) {
			// parse the first packet
			int lenH = 0; // normal commands sized less 256 bytes long.
			int lenL = 0;

			lenH = temp[12 + 0 + 1] & 0xff;
			lenL = temp[12 + 1 + 1] & 0xff;
			dataLen = (lenH << 8) | lenL;
			totalLen = 12 + 2 + dataLen + 2;
			if (totalLen > data.length)
				return 0;

			// copy first 12+2 bytes to output
			System.arraycopy(temp, 0 + 1, data, 0, 12 + 2);
			dataLen += 2; // account for checksum written over data
			j = 12 + 2; // data write counter (index)

			// temp[74] is byte 10 of the second frame. When it is 0x44, the payload continues at
			// temp[75], which leaves 53 bytes in that frame and then 63 in each further frame. Any
			// other value fills only the first 14 bytes of data, while totalLen is still returned.
			if (temp[74] == 0x44) {
				if (dataLen <= 53) {
					// copy dataLen number of bytes to output, not to exceed one
					// chunk
					System.arraycopy(temp, 75, data, j, dataLen);
					return totalLen;
				}
				// copy 53 bytes to output
				System.arraycopy(temp, 75, data, j, 53);
				dataLen -= 53;
				j += 53;
				// copy a frame to output
				for (int k = 2; k < frameCount; k++) {
					if (63 - dataLen >= 0) {
						System.arraycopy(temp, 64 * k + 1, data, j, dataLen);
						break;
					}
					System.arraycopy(temp, 64 * k + 1, data, j, 63);
					dataLen -= 63;
					j += 63;
				}
			}
		}
		}

		return totalLen;
	}
	
	private int read_KioskIII(byte[] data) {
		if ((mSerialPort == null) || (mInputStream == null))
			return 0;
		int res = 0;

		Arrays.fill(temp, (byte) 0);
		byte[] tmp = new byte[64];
		int count = 0;
		boolean isExit = false;
		while (res != -1) {

			if (toClose)
				return 0;
			waitingForBulkTransfer = true;
			try {
				int availbytes = 0;
				int times = 0;
				

				// Reading stops once available() drops to 0 after something has been read. With
				// nothing read at all, it returns 0 after 6 idle checks (about 300 ms).
				while (availbytes == 0 && times < 6) {

					  availbytes = mInputStream.available();
					  
					  if(availbytes > 0){
						  UMLog.i(TAG, "availbytes > 0");
					  }
					  
					  // no more data after something has been read: done
					  if(availbytes == 0 && count > 0){
						  isExit = true;
						  break;
					  }
					  
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
					  
					  
						times++;
				}
				if(isExit){
					break;
				}
				
				if (times >= 6)
					{ waitingForBulkTransfer = false; return 0; }

				res = mInputStream.read(tmp);
			} catch (IOException e) {
				res = 0;
			}

			waitingForBulkTransfer = false;
			
			if (res > 0 && count + res > data.length) {
				break;
			}
			if (res == 64) {
		        // A full 64-byte read adds 63 bytes. A shorter read of res bytes copies res bytes
		        // but advances count by only res - 1, so its last byte is overwritten by the next
		        // chunk or left past count.
		        System.arraycopy(tmp, 1, data, count, 63);
		        count += 63;
			} else if (res == -1) {
				break;
			} else if (res == 0) {
				continue;
			} else if (res > 0) {
		        System.arraycopy(tmp, 1, data, count, res);
		        count += res - 1;
			}
		}
		
		// remove trailing zeros at the end of data
		while( (count-1 >= 0) && (data[count-1]== 0) )
			count--;
		
        // Trailing zero bytes have been trimmed, so a payload that really ends in 0x00 comes back
        // shorter.
        return count;
	}
	
	private int readForRKI(byte[] data) {
		if ((mSerialPort == null) || (mInputStream == null))
			return 0;

		int i = 0, j = 0;
		int totalLen = 0;
		int dataLen = 0;
		int res = 0;

		Arrays.fill(temp, (byte) 0);
		byte[] tmp = new byte[64];
		int count = 0;
		// read the first packet
		
		while (res != -1) {

			if (toClose)
				return 0;
			waitingForBulkTransfer = true;
			try {
				int availbytes = 0;
				int times = 0;

				while (availbytes == 0 && times < 6) {
					availbytes = mInputStream.available();
					times++;
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}
				if (times >= 6)
					{ waitingForBulkTransfer = false; return 0; }

				res = mInputStream.read(tmp);

				
			} catch (IOException e) {
				res = 0;
			}
			waitingForBulkTransfer = false;
			// Reads repeat until a chunk has 0x02 at index 1. A -1 from read() also ends the loop,
			// and tmp is then parsed as it stands.
			if (tmp != null && tmp[1] == 0x02)
				break;
		}
		// The length is little-endian in bytes 2 and 3. The whole reply of dataLen + 6 bytes must
		// fit in one 64-byte read; for example, dataLen 10 copies tmp[1..16].
		dataLen = (tmp[2] & 0xff) + (tmp[3] & 0xff) * 256;
		totalLen = dataLen + 6;
		if (totalLen >= tmp.length || totalLen > data.length)
			return 0;
		for (i = 0; i < totalLen; i++) {
			data[i] = tmp[i + 1];
		}

		
		return totalLen;
	}

	private int _readMessage(byte[] data) {
		if ((mSerialPort == null) || (mInputStream == null))
			return 0;
		byte[] tmp = new byte[64];
		int index = 0;
		int res = 1;
		int dataLen = 0;

		if (toClose)
			return 0;
		waitingForBulkTransfer = true;
		try {
			int availbytes = 0;
			int times = 0;

			while (availbytes == 0 && times < 6) {
				availbytes = mInputStream.available();
				times++;
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
			if (times >= 6)
				{ waitingForBulkTransfer = false; return 0; }

			res = mInputStream.read(tmp);
		} catch (IOException e) {
			res = 0;
		}
		waitingForBulkTransfer = false;
		if (res > 0) {
			// The size is the big-endian length at bytes 13-14 plus 16. Each 64-byte read supplies
			// 63 bytes after its leading byte. For example, length 100 gives dataLen 116: the
			// first read gives 63, the middle loop does not run because 53 remain, and the last
			// read supplies those 53.
			dataLen = ((tmp[12 + 1] & 0xff) << 8) | (tmp[12 + 2] & 0xff);
			dataLen += 16;
			if (dataLen > 63) {
				// copy first 63 bytes
				System.arraycopy(tmp, 1, data, index, 63);
				index = 63;

				while ((dataLen - index) > 63) {
					if (toClose)
						return 0;
					waitingForBulkTransfer = true;

					try {
						int availbytes1 = 0;
						int times2 = 0;

						while (availbytes1 == 0 && times2 < 6) {
							availbytes1 = mInputStream.available();
							times2++;
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
							}
						}
						if (times2 >= 6)
							{ waitingForBulkTransfer = false; return 0; }
						res = mInputStream.read(tmp);

					} catch (IOException e) {
						res = 0;
					}

					waitingForBulkTransfer = false;

					if (index + 63 > data.length) {
						// this shouldn't happen
						return 0;
					}
					System.arraycopy(tmp, 1, data, index, 63);

					index += 63;
				}
				// read the last
				if (toClose)
					return 0;
				waitingForBulkTransfer = true;

				try {
					int availbytes1 = 0;
					int times2 = 0;

					while (availbytes1 == 0 && times2 < 6) {
						availbytes1 = mInputStream.available();
						times2++;
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
					}
					if (times2 >= 6)
						{ waitingForBulkTransfer = false; return 0; }
					res = mInputStream.read(tmp);

				} catch (IOException e) {
					res = 0;
				}

				waitingForBulkTransfer = false;

				if (dataLen > data.length) {
					// this shouldn't happen
					return 0;
				}
				System.arraycopy(tmp, 1, data, index, (dataLen - index));
				return dataLen;
			} else {
				System.arraycopy(tmp, 1, data, index, dataLen);
			}
		}
		else {return 0;}

		return dataLen;
	}

	private SerialPort getConnection() {
		return mSerialPort;
	}

	/** Thread to check connection. */
	private class CheckDeviceThread extends Thread {
		boolean res = false;

		@Override
		public void run() {

			// allow time for device to respond
			try {
				sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// This retries every 2 s until a port is open. With USB bypass on,
			// startCheckingConnection never starts this thread.
			while (!res && (mSerialPort == null)) {
				res = initWithThread();
				try {
					sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Swipe Data Receiver Thread. */
	private class SwipeDataReceiver extends Thread {
		private boolean swipeCancelled = false;

		@Override
		public void run() {
			int length;
			// swipeTimeoutSec counts empty polls, not seconds. Each empty poll sleeps 100 ms, lets
			// readMSR wait up to 6 x 50 ms, then sleeps another 100 ms. So one poll takes at least
			// 500 ms, and the default 200 polls last at least 100 s. Any non-empty read ends the
			// loop.
			while ((swipeCount < swipeTimeoutSec) && (!swipeCancelled)) {
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				length = readMSR(swipeBuffer);

				if ((length <= 0)) {
					swipeCount++;
					try {
						sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				} else {
					swipeCancelled = true;
					IDTMSRData card = new IDTMSRData();
					byte[] cardData = new byte[length];
					System.arraycopy(swipeBuffer, 0, cardData, 0, length);
		            
					// There are two reply shapes: the type byte at index 3 after a leading 0x02,
					// or at index 4 after 0x02 at index 1. Anything else is parsed as clear card
					// data.
					if ((cardData[0] == 0x02)
							&& ((cardData[3] == (byte) 0x80)
									|| (cardData[3] == (byte) 0x81)
									||(cardData[3] == (byte) 0x83)
									||(cardData[3] == (byte) 0x84)
									||(cardData[3] == (byte) 0x85)
									||(cardData[3] == (byte) 0x86)
									|| (cardData[3] == (byte) 0xC0))) {
						Common.Response.parseCardData(cardData, card, 0);
					} else if ((cardData[1] == 0x02) && (cardData[4] == (byte) 0x80
									|| cardData[4] == (byte) 0x81
									|| cardData[4] == (byte) 0x83
									|| cardData[4] == (byte) 0x84
									|| cardData[4] == (byte) 0x85
									|| cardData[4] == (byte) 0x86
									|| cardData[4] == (byte) 0xC0)) {
						Common.Response.parseCardDataUniPay(cardData, card);
					} else {
						Common.Response.parseCardClearData(cardData, card);
					}
					UMLog.i(TAG,
							"got: "
									+ Common.getByteArrDesc(swipeBuffer));
					_msg.com_onReceiveMsgCardData(card);
					break;
				}
			}
			// swipeCount stays below the limit after a card read or a cancel, so the timeout
			// callback fires only when the polls ran out.
			if (swipeCount >= swipeTimeoutSec) {
				// Inside this thread class, close() resolves to SwipeDataReceiver.close(), which
				// only sets swipeCancelled; the serial port stays open.
				close();
				_msg.com_onReceiveMsgSwipeTimeout();
			}
			// These are cleared on every exit path (card, timeout or cancel), which lets the send
			// methods run again.
			waitingForResult = false;
			IDT_Device.isCommandRunning = false;
		}

		/** Close the Swipe Data Receiver Thread. */
		public void close() {
			swipeCancelled = true;
		}
	}

	/** Thread to listen data from device. */
	private class listenForDataOnThread extends Thread {
		/** Is thread running */
		public boolean isRunning = true;

		@Override
		public void run() {

			int length;
			byte[] tmp = new byte[4096];
			while (isRunning) {

				// Pushed data is read only in burst mode with auto-poll on, while no command is
				// running and the reader is not in boot loader mode. isThreadReading is true only
				// for the length of the read.
				if (IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn
						&& !IDT_Device.isCommandRunning && !Common.getBootLoaderMode()
						) {
					IDT_Device.isCheckingNotification = true;

					try {
						Thread.sleep(30);
					} catch (InterruptedException ex) {

						ex.printStackTrace();
					}

					IDT_Device.isThreadReading = true;
					length = read_KioskIII(tmp);
					IDT_Device.isThreadReading = false;
					

					if (length > 0) {

						if (length > 10) {
							// check if Kiosk IV INJ BUG
							while (length > 0 && (tmp[0] == 69) && (tmp[1] == 0x00)
									&& (tmp[2] == 85)) {
								// get real data length from USB, then remove 11 bytes
								length = length - 11;
								// Each pass removes an 11-byte prefix whose leading bytes 69, 0,
								// 85 match the prefix sendCommand treats as an asynchronous UI
								// message. When nothing remains, tmp is zeroed, the loop ends and
								// this read is skipped; so it is when less than a prefix remained.
								if (length >= 0) {
									if(length > 0) {
										// This local temp shadows the field, so the shared
										// 4096-byte buffer is not touched here.
										byte[] temp = new byte[length];
										System.arraycopy(tmp, 11, temp, 0, length);	// copy real data to temp array without 11 header bytes
										Arrays.fill(tmp, (byte) 0);
										System.arraycopy(temp, 0, tmp, 0,
												length);
									}
									else {
										Arrays.fill(tmp, (byte) 0);
									}
								}
							}
							if (length <= 0) {
								continue;
							}
						}

						// Z 00 LnH LnL CmdH CmdL SubL RspH RspL ErH ErL P (PackerSquence)
						if (length > 12 && tmp[10] == 0x02 && tmp[11] == (byte) 0xA0) {
							IDTMSRData card = new IDTMSRData();
							card.result = 0xEEA0;
							_msg.com_onReceiveMsgCardData(card);
							try {
								Thread.sleep(30);
							} catch (InterruptedException ex) {
								ex.printStackTrace();
							}
							continue;
						}
						if (length > 12 && tmp[10] == (byte) 0xEE
								&& tmp[11] == (byte) 0xF0) {
							IDTMSRData card = new IDTMSRData();
							card.result = 0xEEF0;
							_msg.com_onReceiveMsgCardData(card);
							try {
								Thread.sleep(30);
							} catch (InterruptedException ex) {
								ex.printStackTrace();
							}
							continue;
						}

						byte[] data = new byte[length];
						System.arraycopy(tmp, 0, data, 0, length);

						IDTMSRData card = new IDTMSRData();

						Common.processCTLSData(data, card);

						UMLog.i("listenForDataOnThread",
								"got: " + Common.getByteArrDesc(data));
						_msg.com_onReceiveMsgCardData(card);
					}

					try {
						Thread.sleep(30);
					} catch (InterruptedException ex) {

						ex.printStackTrace();
					}

					IDT_Device.isCheckingNotification = false;
				} else {

					// autoPollingThread
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// Without burst mode, auto-poll sends one request roughly every 980 ms (30 +
					// 950) with a 1-second timeout. A timeout returns the one-byte {0} array, so
					// len stays 0 and 0xEEA4 is reported.
					if (!IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn) {

						try {
							Thread.sleep(950);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						if (!IDT_Device.isCommandRunning) {
							if(IDT_Device.isMonitorCtlsData) {
								IDTMSRData card = new IDTMSRData();
								byte[] command = Common.getByteArray("005669564F7465636832000340000096E2");
								byte[] data = sendCommand(command, 1);
								int len = 0;
								if (data!= null && data.length > 13) {
									// The length is big-endian at bytes 12-13; for example, 0x01,
									// 0x02 gives 258.
									len = 256*(0x000000FF&data[12]) + (0x000000FF&data[13]);
								}
								if (len > 7) {
									Common.parseCardData3in1(data, card);
									UMLog.i("listenForDataOnThread", "got: " + Common.getByteArrDesc(data));
									_msg.com_onReceiveMsgCardData(card);
								} else {
									card.result = (0xEEA4);
									_msg.com_onReceiveMsgCardData(card);
								}
							}
							else {
								IDTMSRData card = new IDTMSRData();
								card.result = (0xEEA4);
								_msg.com_onReceiveMsgCardData(card);
							}
						}
					}
				}
			}

			// Clearing the reference lets enableListen start a new thread once this one has
			// stopped.
			listenThread = null;
		}
	}

    
	private int readMSR(byte[] data) {
		if ((mSerialPort == null) || (mInputStream == null))
			return 0;
		// temp is replaced by a fresh buffer on every call, so bytes from earlier reads do not
		// carry over.
		temp = new byte[4096];
		int i = 0, j = 0;
		int totalLen = 0;
		int dataLen = 0;
		int res = 0;

		if (toClose)
			return 0;
		waitingForBulkTransfer = true;
		try {

			int availbytes = 0;
			int times = 0;

			while (availbytes == 0 && times < 6) {
				availbytes = mInputStream.available();
				times++;
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
			if (times >= 6)
				{ waitingForBulkTransfer = false; return 0; }

			res = mInputStream.read(temp);
		} catch (IOException e) {
			res = 0;
		}
		waitingForBulkTransfer = false;
		if (res > 0) {
			// In this shape, byte 0 is a length that must equal the little-endian length at bytes
			// 2-3 plus 6 and stay below 64. Here and in the single-packet case below, totalLen + 1
			// bytes are copied from temp[1], though totalLen is returned.
			if (temp[1] == 0x02) {
				totalLen = temp[0] & 0xff;
				dataLen = (temp[2] & 0xff) + (temp[3] & 0xff) * 256;
				if (totalLen == dataLen + 6 && totalLen < 64) {
					for (i = 0; i < totalLen + 1; i++) {
						data[i] = temp[i + 1];
					}
					return totalLen;
				}
			}
			totalLen = temp[0] & 0xff;
			dataLen = (temp[3] & 0xff) + (temp[4] & 0xff) * 256;
			if (totalLen < 64) {
				for (i = 0; i < totalLen + 1; i++) {
					data[i] = temp[i + 1];
				}
				return totalLen;
			} else if (totalLen == 0xBF) {

				// multi-packet data: each 64-byte packet starts with a length byte
				dataLen = 0;
				j = 0;
				for (i = 0; (i + j) < 4096; i++) {
					if ((i + j) % 64 == 0) {
						totalLen = temp[i + j] & 0xff;
						if (totalLen == 0xBF) {
							dataLen += 63;
						} else if (totalLen < 64 && totalLen > 0) {
							dataLen += totalLen;
							j++;
							if (i + j + totalLen > temp.length || i + totalLen > data.length)
								return 0;

							for (int k = 0; k < totalLen; k++) {
								data[i + k] = temp[i + j + k];
							}
							return dataLen;
						} else if (totalLen == 0) {
							return dataLen;
						}
						j++;
					}
					data[i] = temp[i + j];
				}
				return dataLen;
			}
		}
		return 0;
	}
		


	private boolean close() {
		// toClose is set before the wait so that read and write loops stop before starting another
		// transfer. Nothing in this class sets it back to false, so after close() every read and
		// write on this instance returns 0.
		toClose = true;
		
		// wait for any pending transfer to finish
		do	{

			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}	while (waitingForBulkTransfer);

		
		if (mSerialPort != null) {
			mSerialPort.close();
			mSerialPort = null;
			mInputStream = null;  
			mOutputStream = null;
		}
		System.gc();
		return true;
	}

	private BroadcastReceiver mComReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
		}
	};

	/**
	 * Write an empty transfer to the device.
	 * 
	 * @return write result
	 ***/
	public int writeNothing() {
		if ((mSerialPort == null) || (mOutputStream == null))
			return 0;

		int res = 0, iii = 0;

		do {
			iii++;

			if (toClose)
				return 0;
			waitingForBulkTransfer = true;

			try {

				mOutputStream.write(new byte[0]);

			} catch (IOException e) {
				res = 0;
			}
			waitingForBulkTransfer = false;
			UMLog.i("**RS232 bulkTransfer**", "write res=" + res);
		} while (res != 0 && iii < 10);

		return res;
	}

	/**
	 * Send command with new protocol
	 * @param command - byte[]
	 * @param length - int
	 * @return res - int
	 */
	private int write_new(byte[] command, int length) {
		if (length <= 0)
			return 0;
		if ((mSerialPort == null) || (mOutputStream == null))
			return 0;
		int res = 0;

		if (length >= 64) {
			// payload up to 63 bytes in each packet
			int len = (length - 1) / 63 + 1 + length;
			byte[] com1 = new byte[len];
			int j = 0;
			for (int i = 0; i < len; i++) {
				if (i % 64 == 0) {
					j++;
					if (len - i > 64)
						com1[i] = (byte) 0xBF;
					else if (len - i < 64) {
						com1[i] = (byte) (length % 63);
					} else {
						com1[i] = (byte) 0x3F;
					}
				} else {
					com1[i] = command[i - j];
				}
			}

			int iii = 0;
			while (iii * 64 < len) {
				byte[] temp = new byte[64];
				if ((iii + 1) * 64 > len) {
					System.arraycopy(com1, iii * 64, temp, 0, len - iii * 64);
				} else {
					System.arraycopy(com1, iii * 64, temp, 0, 64);
				}

				if (toClose)
					return 0;
				waitingForBulkTransfer = true;

				try {
					mOutputStream.write(temp, 0, 64);
				} catch (IOException e) {
				}
				waitingForBulkTransfer = false;
				UMLog.i("**RS232 bulkTransfer 1**", "write res=" + res);
				iii++;
			}
		} else {
			if (toClose)
				return 0;
			waitingForBulkTransfer = true;

			try {
				// len<64
				command[0] = 1; // overwrite the first byte with packet length 01
				mOutputStream.write(command, 0, length);
				res = length;

			} catch (IOException e) {
				res = 0;
			}
			waitingForBulkTransfer = false;
			UMLog.i("**RS232 bulkTransfer 2**", "write res=" + res);
		}
		UMLog.i("**RS232 SEND**", "write res=" + res);
		return res;
	}

	/**
	 * Send command with protocol
	 * 
	 * @param command - command to be sent.
	 * @param length - length of the command to be sent
	 * @return res - result of the writing to mOutputStream
	 ***/
private int write(byte[] command, int length) {
	if (length <= 0)
		return 0;
	if ((mSerialPort == null) || (mOutputStream == null))
		return 0;
	int res = 0;

	final int MAX_PAYLOAD_SIZE = 63;
	// For example, length 100 gives (99 / 63) + 1 = 2 header bytes plus 99 payload bytes, so len =
	// 101. Block 0 is 0x02 followed by command[1..63]; block 1 is 0x04 followed by
	// command[64..99]. command[0] is never sent on this path.
	if (length > 64) {
		// long command: split into 64-byte blocks, header 0x02 for the first
		// block, 0x03 for middle blocks and 0x04 for the last block.
		int len = (length - 1) / MAX_PAYLOAD_SIZE + 1
				+ (length - 1);
		byte[] com1 = new byte[len];

		// len % 64 is never 0, so reps + 1 blocks always cover len. When length - 1 is a multiple
		// of 63, the last block is a lone 0x04 byte. For example, length 127 gives len 129, sent
		// as 64, 64 and 1 bytes.
		int reps = len / 64;
		int times = reps + 1;
		for (int i = 0; i < times; i++) {
			if(i == times-1) {
				com1[64*i] = (byte) 0x04;
				System.arraycopy(command, i*MAX_PAYLOAD_SIZE+1,com1, i*64+1, (length-1) - (i*MAX_PAYLOAD_SIZE));
			} else {
				if(i==0) {
					com1[i] = (byte) 0x02;
					System.arraycopy(command, i+1,com1, i+1,63 );
				} else {
					com1[i*64] = (byte) 0x03;
					System.arraycopy(command, i*MAX_PAYLOAD_SIZE+1, com1, i*64+1, 63);
				}
			}
		}

		int iii = 0;
		while (iii * 64 < len) {
			byte[] temp = new byte[64];
			if ((iii + 1) * 64 > len) {
				System.arraycopy(com1, iii * 64, temp, 0, len - iii
						* 64);
			} else {
				System.arraycopy(com1, iii * 64, temp, 0, 64);
			}

			if (toClose)
				return 0;
			waitingForBulkTransfer = true;

			try {
				if ((iii + 1) * 64 > len) {
					mOutputStream.write(temp, 0, len - iii * 64);
					res = len - iii * 64;
				} else {
					mOutputStream.write(temp, 0, 64);
					res = 64;
				}
			} catch (IOException e) {
				res = 0;
			}

			waitingForBulkTransfer = false;

			UMLog.i("**RS232 bulkTransfer 1**", "write res=" + res);
			iii++;
		}
	} else {
		// write command to mOutputStream
		if (toClose)
			return 0;
		waitingForBulkTransfer = true;
		try {
			// A command of exactly 64 bytes also takes this single-write path. The caller's array
			// is changed in place.
			command[0] = 1; // overwrite the first byte with header 01
			mOutputStream.write(command, 0, length);
			res = length;
		} catch (IOException e) {
			res = 0;
		}
		waitingForBulkTransfer = false;
		UMLog.i("**USB bulkTransfer 2**", "write res=" + res);
	}

	UMLog.i("**RS232 SEND**", "write res=" + res);
	return res;
}
}
