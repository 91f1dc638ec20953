/*
 * Opens a USB connection to the attached device matching the constructor's vendor and product IDs,
 * then exchanges commands, replies and card data with it, over interrupt endpoints or, for two
 * device types, HID control transfers. Most paths branch on Common.getDeviceType(), and when
 * IDT_Device.getUSBBypass() is true, I/O goes through USBBypassListener and IDT_Device.rVD instead
 * of the UsbDeviceConnection. registerReceiver must run before init or startCheckingConnection,
 * since it creates the PendingIntent pi that permission requests pass; unregisterReceiver ends
 * with close(). The send methods and the swipe, command and listen threads share the
 * waitingForResult busy flag and the temp buffer, while toClose and waitingForBulkTransfer let
 * close() wait out an in-flight transfer. Results reach the app through IDTechUsbHidMsg and
 * UsbControllerMsg callbacks.
 */
package com.zallatia.device.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.zallatia.device.Common;
import com.zallatia.device.IDTLCDData;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.USBBypassListener;
import com.zallatia.device.audiojack.UMLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Class used to access a USB-HID device.
 */
public final class UsbController
{
	private final static String	TAG				= "SDK::USB Controller";

	/**
	 * Action of the broadcast that UsbManager.requestPermission sends back through pi;
	 * mPermissionReceiver is registered for the same string, so both uses must stay identical.
	 */
	private static final String				ACTION_USB_PERMISSION	= "com.zallatia.usbhid.USB_PERMISSION";
	/**
	 * Vendor ID a device must report to be opened by findUsbHidDevice or to count as detached in
	 * mUsbReceiver.
	 */
	private final int						VID;
	/**
	 * Product ID matched together with VID; for one device type with IDT_Device.neoGen equal to 3,
	 * the values 18000, 18001 and 18176 also switch findUsbHidDevice to the search for an
	 * interface with two or more endpoints.
	 */
	private final int						PID;

	/** USB Manager for opening and closing a USB connection */
	private UsbManager						mManager				= null;

	/**
	 * Pending intent to request permission when a new device is plugged in. Used when calling
	 * UsbManager.requestPermission(...)
	 */
	private PendingIntent					pi;

	/** USB device reference */
	private UsbDevice						usbDevice				= null;

	/** USB interface reference */
	private UsbInterface					usbInterface			= null;

	/** USB connection to the reader */
	private UsbDeviceConnection 			connection 				= null;

	/** Endpoint used for incoming transfers from the USB device */
	private static UsbEndpoint 				epIn 					= null;

	/** Endpoint used for outgoing transfers to the USB device */
	private static UsbEndpoint 				epOut 					= null;

	/**
	 * Context from the constructor, used for the USB system service, the main looper and the
	 * broadcast receiver registrations.
	 */
	private Context ctx = null;

	/**
	 * Callback target for command replies, LCD events, card data, failure codes and swipe
	 * timeouts.
	 */
	private IDTechUsbHidMsg					_msg					= null;

	/**
	 * Callback target for attach, detach and not-found events, and for raw swipe data from the
	 * control-transfer device types.
	 */
	private UsbControllerMsg				_usbMsg					= null;

	/**
	 * Permission listener built anew by each init or initWithThread call and passed to
	 * findUsbHidDevice; it asks the user for permission unless IDT_Device._isDeviceFilter is set.
	 */
	private IPermissionListener				mlistener				= null;

	/**
	 * Detach filter, built on the first registerReceiver call and reused until unregisterReceiver
	 * sets it back to null.
	 */
	private IntentFilter					mUsbFilter				= null;

	/**
	 * Latest device-search thread; startCheckingConnection overwrites this reference without
	 * stopping an earlier thread.
	 */
	private CheckDeviceThread				checkThread;

	/**
	 * Receiver of outgoing bytes and connect requests while IDT_Device.getUSBBypass() is true.
	 */
	private USBBypassListener						m_recListener			= null;

	/** flag for checking thread status */
	private boolean 						waitingForResult		= false;

	/** flag for checking if bulkTtransfer is being processed */
	private boolean 						waitingForBulkTransfer	= false;

	/**
	 * flag for closing a USB connection. if it is true, disallows any further read or write
	 * operation sequentially.
	 */
	private static boolean 					toClose					= false;

	/**
	 * Swipe limit set by setTimeoutOfSwipeCard: one branch of SwipeDataReceiver treats it as
	 * seconds, the generic branch as a count of empty reads.
	 */
	private int 							swipeTimeoutSec;
	/**
	 * Empty reads counted by the generic swipe loop; enableSwipe resets it before starting the
	 * thread.
	 */
	private int 							swipeCount				= 0;

	/**
	 * Current swipe thread; enableSwipe cancels the previous one before replacing it.
	 */
	private SwipeDataReceiver 				swipeThread;
	/**
	 * Listen thread, or null when none runs; the thread sets it back to null on exit, which lets
	 * enableListen start another.
	 */
	private listenForDataOnThread			listenThread			= null;

	/**
	 * Card data target; the constructor allocates 4096 bytes, while the control-transfer swipe
	 * loop swaps in a fresh 1024-byte array on every pass.
	 */
	private byte[] 							swipeBuffer;
	/**
	 * One 8-byte HID feature report, filled by readCommandBuffer and compared with
	 * previousCmdBuffer to spot a repeated report.
	 */
	private byte[] 							cmdBuffer;
	/**
	 * Scratch buffer shared by the read methods: read, read_KioskIII and readForRKI zero it in
	 * place, while readBuffer(ResDataStruct) and readMSR replace it with a new 4096-byte array, so
	 * reads running on different threads use the same field.
	 */
	private byte[] 							temp;

	/**
	 * Handler on the main looper, used to deliver the device-filter attach event from the search
	 * thread.
	 */
	private Handler			 				mainHandler				= null;
	/**
	 * Thread that gathers a control-transfer reply; sendCommand refuses a new command while it is
	 * alive.
	 */
	private CommandDataReceiver 			commandThread;
	/**
	 * Timeout argument of the control-transfer send, reused as an ID: the value 6 selects the
	 * longer pause before reading.
	 */
	private int 							cmdID					= -1;
	/**
	 * Pass counter of CommandDataReceiver; 80 passes without a complete reply end the wait with a
	 * one-byte zero result.
	 */
	private int 							dataCount				= 0;
	/**
	 * Pause after an empty read in the control-transfer swipe loop.
	 */
	private static final int 				PAUSE_SWIPE_READ			= 10;
	/**
	 * Pause between passes of the listen and command-reply threads.
	 */
	private static final int 				PAUSE_COMMAND_READ		= 30;
	/**
	 * Pause between sending a control-transfer command and starting CommandDataReceiver;
	 * PAUSE_BEFORE_READ_BUFFER_LONGER replaces it when cmdID is 6.
	 */
	private static final int 				PAUSE_BEFORE_READ_BUFFER	= 500;
	private static final int 				PAUSE_BEFORE_READ_BUFFER_LONGER	= 1000;
	/**
	 * Hex text of every 8-byte report received for the current control-transfer command;
	 * trimCommandResponse decodes it once the reply is complete. Sixteen characters make one
	 * report.
	 */
	private String							cmdBufferRet			= "";
	/**
	 * Last report seen by isDataRepeated; sendCommand resets it to null, so the first report of a
	 * new reply is never taken as a repeat.
	 */
	private byte[]							previousCmdBuffer		= null;
	/**
	 * Reply handed from CommandDataReceiver to the sender waiting on waitingForResult; null means
	 * a malformed reply, a single zero byte means 80 passes without one.
	 */
	private byte[]							secureMagBuf			= null;

	/**
	 * Posted through mainHandler so the attach callback runs on the main thread rather than on
	 * CheckDeviceThread.
	 */
	Runnable deviceAttached = new Runnable()
	{
		public void run()
		{
			UMLog.i(TAG, "Sending attached for device_filter");
			_usbMsg.onDeviceAttached();
		}
	};

	/**
	 * Static guard: while one initWithThread call is searching, further calls return false at
	 * once.
	 */
	private static boolean			_inThreadLoop			= false;
	/**
	 * Set by registerReceiver and cleared by unregisterReceiver; in bypass mode isRegistered
	 * reports true regardless.
	 */
	private boolean							registered				= false;

	/**
	 * Sleep before each write in sendCommand, sendCommandFw and sendCommandOnly; postSendDelay is
	 * the sleep between the write and the first read for the framed device types. Both start at 0
	 * ms.
	 */
	private static int 						preSendDelay			= 0; // in millisecond.
	private static int 						postSendDelay			= 0; // in millisecond.

	/**
	 * Tell peripheral app the Audio Plug is connected successfully
	 */
	public void externalConnect()
	{
		// Acts only in bypass mode and only once the controller callback exists;
		// allowReceiverCallback is raised before the attach event is reported.
		if (IDT_Device.getUSBBypass() && _usbMsg != null)
		{
			IDT_Device.allowReceiverCallback = true;
			_usbMsg.onDeviceAttached();
		}
	}

	/**
	 * Tell peripheral app the Audio Plug is disconnected
	 */
	public void externalDisconnect()
	{
		// Same bypass-only guard as externalConnect, without changing any flag.
		if ( IDT_Device.getUSBBypass() && _usbMsg != null)
		{
			_usbMsg.onDeviceDetached();
		}
	}

	/**
	 * Tell peripheral app there is no device found
	 */
	public void externalDeviceNotFound()
	{
		if (IDT_Device.getUSBBypass() && _usbMsg != null)
		{
			_usbMsg.onDeviceNotFound();
		}
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param msg Message handler
	 * @param usbmsg Message handler
	 * @param vendorId Integer value of vendor ID
	 * @param productId Integer value of product ID
	 */
	public UsbController(Context context, IDTechUsbHidMsg msg, UsbControllerMsg usbmsg, int vendorId, int productId, USBBypassListener listen)
	{
		// Only stores references and allocates buffers; no device is searched or opened until init
		// or startCheckingConnection.
		m_recListener = listen;

		ctx = context;
		VID 	= vendorId;
		PID 	= productId;
		_msg 	= msg;
		_usbMsg = usbmsg;
		// swipeBuffer and temp hold 4096 bytes, the largest single transfer the read methods
		// request; cmdBuffer matches the 8-byte feature report length.
		swipeBuffer		= new byte[4096];
		cmdBuffer 		= new byte[8];
		temp 			= new byte[4096];
		swipeTimeoutSec = 200; /* default swipe timeout */
		// findUsbHidDevice fetches the manager again if this is ever null, and CheckDeviceThread
		// stops when it finds it null.
		mManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		mainHandler = new Handler(context.getMainLooper());
	}

	/**
	 * Tries to initiate the USB HID connection to what is found by <tt>findUsbHidDevice()</tt> in
	 * the same thread.
	 * 
	 * @return boolean USB HID connection result
	 */
	public boolean init()
	{
		// In bypass mode the listener connects and success is reported at once, without any device
		// search or permission check.
		if(IDT_Device.getUSBBypass())
		{
			m_recListener.connectToDevice();
			return true;
		}
		else
		{
			mlistener = new IPermissionListener()
			{
				@Override
				public void onPermissionDenied(UsbDevice d)
				{
					// With IDT_Device._isDeviceFilter set, no permission dialog is requested here,
					// and findUsbHidDevice still goes on to open the device.
					if (!IDT_Device._isDeviceFilter)
					{
						UMLog.i(TAG, "Asking a permission for accessing USB-HID device (non-thread)");
						mManager.requestPermission(d, pi);
					}
				}
			};
			// Returns the search result synchronously; a permission request made on the way is
			// answered later through mPermissionReceiver, not through this return value.
			if (findUsbHidDevice(mlistener))
			{
				UMLog.i(TAG, "USB-HID device is found (non-thread).");
				return true;
			}
			else
			{
				UMLog.i(TAG, "USB-HID device is not found (non-thread).");
				// A failed search is reported to the controller callback here, while
				// initWithThread reports nothing on failure, so its retry loop stays silent.
				_usbMsg.onDeviceNotFound();
				return false;
			}
		}
	}

	/**
	 * Tries to initiate the USB HID connection to what is found by <tt>findUsbHidDevice()</tt> in
	 * the new thread.
	 * 
	 * @return boolean USB HID connection result
	 */
	private boolean initWithThread()
	{
		// A second caller, for example another CheckDeviceThread, gets false while a search is
		// under way.
		if (_inThreadLoop)
			return false;

		if (IDT_Device.getUSBBypass())
		{
			m_recListener.connectToDevice();
			return true;
		}
		// Set only after the bypass check, so bypass calls never hold the guard.
		_inThreadLoop = true;
		mlistener = new IPermissionListener()
		{
			@Override
			public void onPermissionDenied(UsbDevice d)
			{
				if (!IDT_Device._isDeviceFilter)
				{
					UMLog.i(TAG, "Asking a permission for accessing USB-HID device (thread)");
					mManager.requestPermission(d, pi);
				}
			}
		};
		if (findUsbHidDevice(mlistener))
		{
			UMLog.i(TAG, "USB-HID device is found (thread).");
			UMLog.i(TAG, "Permission Granted");
			// In device-filter mode this code requests no permission, so no permission broadcast
			// will report the attach and it is posted here; otherwise PermissionReceiver reports
			// it when the user grants access.
			if (IDT_Device._isDeviceFilter)
			{
				UMLog.i(TAG, "Sending attached for device_filter (thread)");
				mainHandler.post(deviceAttached);
			}
			// Cleared on both return paths so the next round of CheckDeviceThread can search
			// again.
			_inThreadLoop = false;
			return true;
		}
		_inThreadLoop = false;
		return false;
	}

	/**
	 * Start a checking thread to update USB connection status
	 */
	public void startCheckingConnection()
	{
		if(IDT_Device.getUSBBypass())
		{
			return;
		}
		
		UMLog.i(TAG, "SDK starts monitoring if reader is connected.");
		// Each call starts a new thread, which ends on its own once initWithThread returns true.
		checkThread = new CheckDeviceThread();
		checkThread.start();
	}

	/**
	 * Returns true if the USB device is registered and recognized
	 */

	public boolean isRegistered()
	{
		if (IDT_Device.getUSBBypass())
		{
			return true;
		}
		return registered;
	}

	/**
	 * Register a broadcast receiver for USB detached and permission events
	 */
	public void registerReceiver()
	{
		if(IDT_Device.getUSBBypass())
		{
			return;
		}
		
		UMLog.i(TAG, "Register a Broadcast receiver to get UsbManager.ACTION_USB_DEVICE_DETACHED.");
		// The detach receiver and the permission receiver are registered separately, and
		// unregisterReceiver removes both.
		if (mUsbFilter == null)
		{
			mUsbFilter = new IntentFilter();
			mUsbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		}
		ctx.registerReceiver(mUsbReceiver, mUsbFilter);
		// The system adds EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to this intent before
		// delivering it to PermissionReceiver, so on newer API levels the PendingIntent is created
		// mutable.
		if (Build.VERSION.SDK_INT > 22)
		{
			pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
		}
		else
		{
			pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION), 0);
		}
		ctx.registerReceiver(mPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
		registered = true;
	}

	/**
	 * Unregister the USB broadcast receiver.
	 */
	public void unregisterReceiver()
	{
		// In bypass mode no receivers were registered, so only the flag is cleared and the
		// connection is left alone.
		if (IDT_Device.getUSBBypass())
		{
			registered = false;
			return;
		}
		
		UMLog.i(TAG, "A Broadcast receiver unregistered.");
		ctx.unregisterReceiver(mUsbReceiver);
		ctx.unregisterReceiver(mPermissionReceiver);
		// close() blocks until any bulk transfer in flight has returned, then releases the
		// interface with up to three attempts half a second apart.
		close();
		mUsbFilter = null;
		registered = false;
	}

	/**
	 * Starts a thread that polls for swiped card data; returns false when there is no connection
	 * (outside bypass mode) or when a swipe or command already holds waitingForResult.
	 */
	public boolean enableSwipe()
	{
		// The control-transfer device types first send a fixed seven-byte command through
		// sendCommand and then start the swipe thread without raising waitingForResult, so
		// commands can still be sent during their swipe.
		if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_SECUREMAG || Common.getDeviceType() == DEVICE_TYPE.DEVICE_SECUREMAG_KB)
		{
			if ((connection != null) && (waitingForResult == false))
			{
				UMLog.i(TAG, "Set Auto Mode...");

				byte[] command = new byte[] { 0x02, 0x53, 0x1A, 0x01, 0x31, 0x03, 0x78 };
				// In sendCommand this timeout, 21, becomes cmdID, which is not 6, so the 500 ms
				// pause applies; the call blocks until CommandDataReceiver finishes.
				sendCommand(command, 21);

				UMLog.i(TAG, "SDK starts polling card data from reader.");
				if (swipeThread != null)
				{
					swipeThread.close();
				}
				swipeThread = new SwipeDataReceiver();
				swipeThread.start();
				return true;
			}
			else
			{
				return false;
			}
		}

		if (connection == null && !(IDT_Device.getUSBBypass()))
		{
			return false;
		}

		if (waitingForResult)
		{
			return false;
		}

		UMLog.i(TAG, "SDK starts polling card data from reader.");
		if (swipeThread != null)
		{
			swipeThread.close();
		}
		swipeThread = new SwipeDataReceiver();
		// Raised before start() so sendCommand and a second enableSwipe reject while the swipe
		// runs; SwipeDataReceiver and disableSwipe clear it.
		waitingForResult = true;
		swipeCount = 0;
		swipeThread.start();
		return true;
	}

	public boolean enableListen()
	{
		if (connection == null && !(IDT_Device.getUSBBypass()))
		{
			return false;
		}

		UMLog.i(TAG, "SDK starts listening card data from reader.");
		// At most one listen thread runs; a call while one exists still returns true without
		// starting another.
		if (listenThread == null)
		{
			listenThread = new listenForDataOnThread();
			listenThread.isRunning = true;
			listenThread.start();
		}
		return true;
	}

	public boolean disableListen()
	{
		UMLog.i(TAG, "SDK stops listening card data from reader.");
		if (listenThread == null)
		{
			return false;
		}
		// Only asks the thread to stop; it leaves after finishing its current pass, and
		// listenThread stays non-null until then.
		listenThread.isRunning = false;
		return true;
	}

	/**
	 * Polls readMSR until a reply arrives or the window ends. It returns true on timeout as well,
	 * with respData holding the default set below, and false only without a connection or when the
	 * reply's byte 3 is not 0x06.
	 */
	public boolean enableRead(int timeout, ResDataStruct respData)
	{
		if (connection == null && !(IDT_Device.getUSBBypass()))
		{
			return false;
		}

		int res = 0;
		long startTime = System.currentTimeMillis();
		long endTime = startTime;
		UMLog.i(TAG, "SDK starts polling data from reader.");

		// Default reply left in respData when nothing arrives; the first pair of types gets a
		// different three-byte default from the rest.
		if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II || Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA)
		{
			respData.resData = new byte[] { 0x15, (byte) 0x81, 0x00 };
		}
		else
		{
			respData.resData = new byte[] { 0x00, 0x0D, 0x00 };
		}

		// The window is the timeout plus 10 seconds: a timeout of 5 polls for up to 15000 ms, in
		// steps of a transfer of up to 300 ms plus a 100 ms sleep.
		while (endTime - startTime < (timeout + 10) * 1000)
		{
			res = readMSR(swipeBuffer);
			if (res > 0)
			{
				if (swipeBuffer[3] != 0x06)
				{
					return false;
				}
				// The first byte of the reply is dropped: a 20-byte reply yields 19 bytes in
				// respData.
				respData.resData = new byte[res - 1];
				System.arraycopy(swipeBuffer, 1, respData.resData, 0, res - 1);
				UMLog.i(TAG, "got: " + Common.getByteArrDesc(swipeBuffer));
				break;
			}
			else
			{
				res = 0;
			}
			try
			{
				// Sleep for 100 milliseconds instead of infinite sleep
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			// a timeout of 0 means wait without limit
			if (timeout == 0)
				startTime = System.currentTimeMillis();
			endTime = System.currentTimeMillis();
		}

		return true;
	}

	/**
	 * Waits for one pending message. startTime comes from the caller, so time spent before the
	 * call shortens the window. Returns true on cancellation or a delivered reply, false
	 * otherwise.
	 */
	public boolean readMessage(int timeout, long startTime, ResDataStruct respData, boolean ignoreLCDMsg)
	{
		if (connection == null && !(IDT_Device.getUSBBypass()))
		{
			return false;
		}

		int res = 0;
		if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III || Common.getDeviceType() == DEVICE_TYPE.DEVICE_PIP_READER
				|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB
				|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000
				|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800)
		{
			// Default reply kept if the loop ends without data: one zero byte for the framed
			// device types, three fixed bytes for the rest.
			respData.resData = new byte[] { 0x00 };
		}
		else
		{
			respData.resData = new byte[] { 0x15, (byte) 0x81, 0x00 };
		}

		byte[] buff = new byte[4096];
		long endTime = System.currentTimeMillis();
		// With a timeout of 2 the loop runs while at most 2000 ms have passed since startTime.
		while ((endTime - startTime) <= timeout * 1000)
		{
			// cancel transaction
			if (IDT_Device.isTransactionRead == true && (IDT_Device.emvCancelTransaction == true || IDT_Device.cancelTransaction == true))
			{
				// Only this device type has its read and cancel flags cleared here; for the others
				// the flags stay set.
				if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB) {
					IDT_Device.isTransactionRead = false;
					IDT_Device.cancelTransaction = false;	
				}
				
				Log.i(TAG, "## Transaction Cancelled ");
				return true;
			}

			res = _readMessage(buff);

			if (res > 0)
			{
				if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB)
				{
					UMLog.i("**readMessage**", "_readMessage " + Common.base16Encode(buff) + "\n");
					// LCD event: bytes 10 and 11 are 0x61 0xFF, bytes 12-13 give the payload
					// length, 14-15 the screen ID, 16-17 the object ID, and from byte 18 come two
					// NUL-terminated names. The event goes to usb_onReceiveMsgLcdData and the wait
					// continues.
					if (res > 20 && buff[10] == (byte) 0x61 && buff[11] == (byte) 0xFF)
					{
						int dataLen = ((buff[12] << 8) | buff[13]);
						IDTLCDData lcdData = new IDTLCDData();
						lcdData.screenID = (buff[14] << 8) | buff[15];
						lcdData.objectID = (buff[16] << 8) | buff[17];
						// screen name
						int chIdx = 18;
						int chIdx2 = 18;
						while (buff[chIdx] != 0x00)
						{
							chIdx++;
						}
						byte[] bytes = new byte[chIdx - chIdx2];
						System.arraycopy(buff, chIdx2, bytes, 0, bytes.length);
						lcdData.screenName = new String(bytes);

						// object name
						chIdx2 = chIdx + 1;
						chIdx++;
						while (buff[chIdx] != (byte) 0x00)
						{
							chIdx++;
						}
						bytes = new byte[chIdx - chIdx2];
						System.arraycopy(buff, chIdx2, bytes, 0, bytes.length);
						lcdData.objectName = new String(bytes);

						// check if long pressed
						if (dataLen > 4 + lcdData.screenName.length() + 1 + lcdData.objectName.length() + 1)
						{
							// The flag sits right after the object name's NUL: with screen name
							// "AB" and object name "C", the names fill bytes 18-19 and 21, the
							// NULs 20 and 22, and the flag is read from 20 + 2 + 1 = 23. It is
							// read only when the stated length exceeds 4 + 2 + 1 + 1 + 1 = 9.
							lcdData.longPressed = buff[20 + lcdData.screenName.length() + lcdData.objectName.length()];
						}
						_msg.usb_onReceiveMsgLcdData(lcdData);
						
						try
						{
							// Sleep for 100 milliseconds
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						endTime = System.currentTimeMillis();
						continue;
					}
					else if (ignoreLCDMsg && res > 12 && buff[10] == (byte) 0x61 && buff[11] == (byte) 0x01)
					{
						// With ignoreLCDMsg set, messages with 0x61 0x01 at bytes 10-11 are
						// skipped and the wait continues.
						try
						{
							// Sleep for 100 milliseconds
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						res = 0;
						continue;
					}
					else
					{
						break;
					}
				}
				else
				{
					break;
				}
			}
			try
			{
				// Sleep for 100 milliseconds
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			endTime = System.currentTimeMillis();
		}
		// Reached when the loop ran out of time; a message that arrives first breaks out earlier
		// with res above zero.
		if (endTime - startTime > timeout * 1000)
		{
			return false;
		}
		if (res > 0)
		{
			respData.resData = null;
			// The framed device types get the whole reply in respData and in the callback.
			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III || Common.getDeviceType() == DEVICE_TYPE.DEVICE_PIP_READER
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800)
			{
				respData.resData = new byte[res];
				try
				{
					System.arraycopy(buff, 0, respData.resData, 0, res);
				}
				catch (ArrayIndexOutOfBoundsException exception)
				{
					return false;
				}
				UMLog.i("**getResponse**", Common.base16Encode(respData.resData));
				_msg.usb_onReceiveMsgGetResponse(respData.resData);
			}
			else
			{
				// The other types keep the message without its first three and last three bytes in
				// respData, while the callback still gets the full reply: a 10-byte reply leaves
				// bytes 3 to 6 in respData.
				respData.resData = new byte[res - 6];
				byte[] fullNGA = new byte[res];
				try
				{
					System.arraycopy(buff, 3, respData.resData, 0, res - 6);
					System.arraycopy(buff, 0, fullNGA, 0, res);
				}
				catch (ArrayIndexOutOfBoundsException exception)
				{
					return false;
				}
				UMLog.i("**getResponse**", Common.base16Encode(fullNGA));
				_msg.usb_onReceiveMsgGetResponse(fullNGA);
			}
		}
		else
		{
			return false;
		}
		return true;
	}

	/**
	 * Asks the swipe thread to stop and clears the busy flag at once, so a new command can run
	 * before the thread has ended.
	 */
	public void disableSwipe()
	{
		UMLog.i(TAG, "SDK stops polling card data from reader.");
		if (swipeThread != null)
			swipeThread.close();
		waitingForResult = false;
	}

	private boolean isSwipeEnabled()
	{
		return waitingForResult;
	}

	/**
	 * See swipeTimeoutSec: the unit depends on which branch SwipeDataReceiver takes.
	 */
	public void setTimeoutOfSwipeCard(int timeoutInSec)
	{
		UMLog.i(TAG, "Timeout for card swipe changed to " + timeoutInSec + " seconds.");
		this.swipeTimeoutSec = timeoutInSec;
	}

	/**
	 * Reads one transfer of up to 4096 bytes and, when it is a command packet, stores its payload
	 * with the leading byte of each 64-byte USB packet removed; in every other case
	 * respData.resData stays null.
	 */
	public void readBuffer(ResDataStruct respData)
	{
		respData.resData = null;

		if (connection == null)
		{
			return;
		}

		// A fresh zeroed buffer, so the backward search for 0x03 below cannot find a byte left
		// over from an earlier read.
		temp = new byte[4096];
		int res = 0;

		if (toClose)
			return;

		waitingForBulkTransfer = true;
		res = connection.bulkTransfer(epIn, temp, 4096, 300);
		waitingForBulkTransfer = false;

		// More than seven bytes are needed, since the test reads offsets 1 and 4 and the end
		// marker must lie past offset 7.
		if (res > 7)
		{

			// which means this is a command packet , not MSR packet
			if (temp[1] == 0x02 && temp[4] == 0x06)
			{

				// The search runs from the end of the whole 4096-byte buffer, so it finds the last
				// 0x03 received.
				int endPos = -1;

				// find the end of command packet
				for (int i = temp.length - 1; i >= 0; i--)
				{
					if (temp[i] == 0x03)
					{
						endPos = i; // retrieve the marker for end of Message byte
						break;
					}
				}

				if (endPos > 7)
				{
					byte[] buffer = new byte[endPos + 1];

					System.arraycopy(temp, 0, buffer, 0, endPos + 1); // copy into the new buf
					res = endPos + 1;

					// Worked example: an end marker at 129 gives a 130-byte packet spanning 3 USB
					// packets (64 + 64 + 2), so 3 type bytes are dropped and res is 127.
					int countPacket64 = buffer.length / 64; // how many 64-byte packet received

					if (buffer.length % 64 != 0)
					{ // add 1 if there's a small packet have not
						// included for count
						countPacket64 += 1;
					}

					// reduce 1 to get rid of packet type byte(1 byte) in the front of each packet
					res = buffer.length - countPacket64;

					respData.resData = new byte[res];

					for (int i = 0; i < countPacket64; i++)
					{

						// start position in ada data package
						int startPos = (i * 64) + 1; // add 1 cuz the first byte is packet type

						// length in 64byte
						int length = 63; // max 63 byte read out from one usb packet
						if (i == countPacket64 - 1)
						{ // which means they are the last usb packet
							// In the same example the last packet holds 130 % 64 = 2 bytes, of
							// which 1 is payload; the full packets give 63 each, for 63 + 63 + 1 =
							// 127.
							length = buffer.length % 64 - 1;
						}

						System.arraycopy(buffer, startPos, respData.resData, (i) * 63, length);
					}
				}
			}
		}
		else
		{
			return;
		}

		return;
	}

	/**
	 * Takes the first attached device with matching IDs, picks an interface, opens and claims it
	 * and stores its interrupt endpoints; returns false when no device matches, it has no
	 * interface, the open fails or no input endpoint exists.
	 */
	private boolean findUsbHidDevice(IPermissionListener listener)
	{
		if(IDT_Device.getUSBBypass())
		{
			m_recListener.connectToDevice();
			return true;
		}
		else
		{
			if(mManager == null)
			{
				mManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
			}
	
			// Cleared first, so a failed search never leaves the previous device in place.
			usbDevice = null;
	
			// Get a list of connected USB devices
			HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			UsbDevice device;
	
			while (deviceIterator.hasNext())
			{
				device = deviceIterator.next();
	
				// IDTECH VID and PID has found
				if (device.getVendorId() == VID && device.getProductId() == PID)
				{
					// Check if we have permission to access this device
					if (!mManager.hasPermission(device))
					{
						// Missing permission only triggers the listener; the search goes on and
						// the open below is still attempted.
						listener.onPermissionDenied(device);
					}
					usbDevice = device;
					break;
				}
			}
	
			if (usbDevice == null)
			{
				return false;
			}
	
			// In these cases the first interface with at least two endpoints is used; if none has
			// two, usbInterface ends as the last interface tried.
			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_PIP_READER || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000
					|| (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB && IDT_Device.neoGen == 3 && (PID == 18000 || PID == 18001 || PID == 18176)))
			{
				for (int i = 0; i < usbDevice.getInterfaceCount(); i++)
				{
					// Get the USB interface
					if ((usbInterface = usbDevice.getInterface(i)).getEndpointCount() < 2)
					{
						continue;
					}
					else
					{
						break;
					}
				}
			}
			else
			{
				if (usbDevice.getInterfaceCount() <= 0)
				{
					return false;
				}
				UMLog.i("**findUsbHidDevice**", "usbDevice.getInterfaceCount()=" + usbDevice.getInterfaceCount());
				// Otherwise the last interface is taken: with three interfaces, index 2.
				usbInterface = usbDevice.getInterface(usbDevice.getInterfaceCount() - 1);
			}
	
			// Open USB connection
			if ((connection = mManager.openDevice(usbDevice)) == null)
			{
				return false;
			}
	
			// force = true lets the platform detach a kernel driver bound to the interface; the
			// result is not checked.
			connection.claimInterface(usbInterface, true);
	
			// Only interrupt endpoints count; if there are several in one direction, the last one
			// found wins. epIn and epOut are static, so every instance shares them.
			for (int i = 0; i < usbInterface.getEndpointCount(); i++)
			{
				if (usbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
				{
					if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN)
					{
						// Get input endpoint
						epIn = usbInterface.getEndpoint(i);
					}
					else if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT)
					{
						// Get output endpoint
						epOut = usbInterface.getEndpoint(i);
					}
				}
			}
	
			// Only the input endpoint is required here, and close() clears epIn but not epOut.
			// Reaching the end clears toClose, which close() sets, so reads and writes work again.
			if (epIn == null)
			{
				return false;
			}
	
			// finally connection with the USB device is established now
			toClose = false;
			return true;
		}
	}

	/**
	 * Writes a command between two 10 ms pauses and returns null without reading a reply; it uses
	 * the same busy check as sendCommand.
	 */
	public byte[] PAT_wakeup_sendCommand(byte[] command, int timeout)
	{
		if ((connection == null && !(IDT_Device.getUSBBypass())) || (waitingForResult == true))
		{
			UMLog.i(TAG, "Failed to send a command: ");
			waitingForResult = false;
			return null;
		}
		
		try
		{
			Thread.sleep(10);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		if (command != null)
			write(command, command.length);
		
		try
		{
			Thread.sleep(10);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Writes a command and waits for its reply, each device family in its own way. It returns the
	 * reply, null on cancel, rejection or no data, and a one-byte zero array when the framed types
	 * time out. A rejected call also clears waitingForResult.
	 */
	public byte[] sendCommand(byte[] command, int timeout)
	{
		if ((connection == null && !(IDT_Device.getUSBBypass())) || (waitingForResult == true))
		{
			UMLog.i(TAG, "Failed to send a command: ");
			waitingForResult = false;
			return null;
		}
		
		try
		{
			Thread.sleep(preSendDelay);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		byte[] responseData = null;
		byte[] buff = new byte[4096];
		int res = 0;

		// DEVICE_SECUREMAG should not write message at this point
		if (command != null && !(Common.getDeviceType() == DEVICE_TYPE.DEVICE_SECUREMAG) && !(Common.getDeviceType() == DEVICE_TYPE.DEVICE_SECUREMAG_KB))
		{
			// The control-transfer types send later with controlTransfer, so they skip this
			// interrupt write.
			write(command, command.length);
		}

		long startTime = System.currentTimeMillis();
		long endTime = startTime;

		if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III || Common.getDeviceType() == DEVICE_TYPE.DEVICE_PIP_READER
				|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB
				|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000
				|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800)
		{
			try
			{
				Thread.sleep(postSendDelay);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			// The window is the timeout plus two seconds: a timeout of 3 allows 5000 ms.
			while ((endTime - startTime) <= (timeout + 2) * 1000)
			{
				// A cancel ends the wait with null, unlike the one-byte zero array returned on
				// timeout.
				if (IDT_Device.getCancelTransaction())
				{
					responseData = null;
					waitingForResult = false;
					return responseData;
				}

				// With auto-poll on, these three types read through read_KioskIII, which keeps
				// reading until a transfer returns -1; the rest use read.
				if ((Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III || Common.getDeviceType() == DEVICE_TYPE.DEVICE_PIP_READER || Common
						.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI) && IDT_Device.isAutoPollOn)
				{
					res = read_KioskIII(buff);
				}
				else
				{
					res = read(buff);
				}

				if (res > 0)
				{
					if (res > 8)
					{
						final String AsyncUIMessage = "450055";
						String strTemp = Common.base16Encode(buff);
						// Replies whose encoded form starts with "450055" are dropped while
						// IDT_Device.readyForCardSwipe is set, and returned as the reply
						// otherwise; the listen thread strips messages that start with the same
						// three bytes.
						if(strTemp.startsWith(AsyncUIMessage))
						{
							if(IDT_Device.readyForCardSwipe)
							{
								endTime = System.currentTimeMillis();
								res = 0;
								continue;
							}
							else
							{
								//we have to return the data in other case
								break;
							}
						}
					}
					// Same LCD parsing as in readMessage; the event goes to the callback, and
					// after a 50 ms pause the wait continues with res reset.
					if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB && res > 20 && buff[10] == (byte) 0x61 && buff[11] == (byte) 0xFF)
					{
						int dataLen = ((buff[12] << 8) | buff[13]);
						IDTLCDData lcdData = new IDTLCDData();
						lcdData.screenID = (buff[14] << 8) | buff[15];
						lcdData.objectID = (buff[16] << 8) | buff[17];
						// screen name
						int chIdx = 18;
						int chIdx2 = 18;
						while (buff[chIdx] != 0x00)
						{
							chIdx++;
						}
						byte[] bytes = new byte[chIdx - chIdx2];
						System.arraycopy(buff, chIdx2, bytes, 0, bytes.length);
						lcdData.screenName = new String(bytes);

						// object name
						chIdx2 = chIdx + 1;
						chIdx++;
						while (buff[chIdx] != (byte) 0x00)
						{
							chIdx++;
						}
						bytes = new byte[chIdx - chIdx2];
						System.arraycopy(buff, chIdx2, bytes, 0, bytes.length);
						lcdData.objectName = new String(bytes);

						// check if long pressed
						if (dataLen > 4 + lcdData.screenName.length() + 1 + lcdData.objectName.length() + 1)
						{
							lcdData.longPressed = buff[20 + lcdData.screenName.length() + lcdData.objectName.length()];
						}
						_msg.usb_onReceiveMsgLcdData(lcdData);
						
						try
						{
							// Sleep for 50 milliseconds
							Thread.sleep(50);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						endTime = System.currentTimeMillis();
						res = 0;
						continue;
					}
				}
				else
				{
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					// No data: pause 50 ms and poll again.
					endTime = System.currentTimeMillis();
					continue;
				}

				// stop on a short reply or on a reply to the sent command
				if (res <= 12 || buff[10] == command[11] || (command[11] == 0x61 && command[12] == 0x01 && (buff[10] == 0x60 || buff[10] == 0x02)))
				{
					// The wait ends on a reply of 12 bytes or fewer, or when the reply's byte 10
					// equals the command's byte 11 (the offsets differ by one). For example, 0x2C
					// at command byte 11 matches 0x2C at reply byte 10. With command bytes 11-12
					// at 0x61 0x01, a reply byte 10 of 0x60 or 0x02 also counts.
					break;
				}

				// Other long replies are discarded and polling resumes.
				try
				{
					// Sleep for 50 milliseconds
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				endTime = System.currentTimeMillis();
				res = 0;
			}
			// On timeout a one-byte zero array is returned instead of null, so callers can tell it
			// from a cancel.
			if (endTime - startTime > (timeout + 2) * 1000)
			{
				UMLog.i(TAG, "Command Timeout");
				responseData = null;
				responseData = new byte[1];
				responseData[0] = 0;
				return responseData;
			}
		}
		else if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_SECUREMAG || Common.getDeviceType() == DEVICE_TYPE.DEVICE_SECUREMAG_KB)
		{
			// Control-transfer path: the command goes out as HID SET_REPORT requests and
			// CommandDataReceiver collects the reply.
			if (connection == null)
			{
				UMLog.i(TAG, "Failed to send a command: ");
				return null;
			}
			// Only one reply collector may run at a time.
			if (commandThread != null && commandThread.isAlive())
			{
				UMLog.i(TAG, "Failed to send a command: ");
				return null;
			}

			cmdID = timeout;

			// send command
			if (command.length <= 8)
			{
				// bmRequestType 0x21 with bRequest 0x09 is a HID SET_REPORT to the interface;
				// wValue 0x0300 selects feature report ID 0, and timeout 0 waits without limit.
				connection.controlTransfer(0x21, 0x09, 0x0300, 0x00, command, command.length, 0);
			}
			else
			{
				// Longer commands go out in 8-byte pieces: 20 bytes give 2 full pieces plus one of
				// 20 - 16 = 4 bytes, so times is 3. Each piece sits in a fresh 8-byte array, but
				// only len bytes are sent.
				int times = command.length / 8;
				if (command.length % 8 != 0)
					times++;
				for (int i = 0; i < times; i++)
				{
					byte[] temp;
					int len = 8;
					if (i == times - 1)
					{
						len = command.length - i * 8;
					}
					temp = new byte[8];
					System.arraycopy(command, i * 8, temp, 0, len);
					connection.controlTransfer(0x21, 0x09, 0x0300, 0x00, temp, len, 0);
				}
			}

			// cmdID 6 waits 1000 ms before reading, any other value 500 ms.
			if (cmdID == 0x06)
			{
				try
				{
					Thread.sleep(PAUSE_BEFORE_READ_BUFFER_LONGER);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				try
				{
					Thread.sleep(PAUSE_BEFORE_READ_BUFFER);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			commandThread = new CommandDataReceiver();
			// Raised before the thread starts; CommandDataReceiver clears it on every exit path,
			// which ends the wait below. The counters and report history are reset for the new
			// reply.
			waitingForResult = true;
			cmdBufferRet = "";
			dataCount = 0;
			previousCmdBuffer = null;

			// The caller blocks here, polling every 50 ms; the thread's 80-pass limit bounds the
			// wait, though each pass's control read has no timeout.
			commandThread.start();

			// block until thread is finished
			while (waitingForResult == true)
			{
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{}
			}

			// return here by assigning the return value
			if (secureMagBuf != null && secureMagBuf.length > 0)
			{
				// Every exit of CommandDataReceiver sets secureMagBuf, so this is the reply to
				// this command; when it is null, null is returned.
				responseData = new byte[secureMagBuf.length];
				System.arraycopy(secureMagBuf, 0, responseData, 0, secureMagBuf.length);
			}

			return responseData;
		}
		else
		{
			// Remaining types: poll read every 100 ms within the same timeout-plus-two-seconds
			// window.
			while (endTime - startTime <= (timeout + 2) * 1000)
			{
				res = read(buff);
				if (res > 0)
				{
					break;
				}
				else
				{
					res = 0;
				}
				try
				{
					// Sleep for 100 milliseconds
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				endTime = System.currentTimeMillis();
			}
			if (endTime - startTime > (timeout + 2) * 1000)
			{
				// For these two types a timeout returns a fixed three-byte reply; the others fall
				// through and get null.
				if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II || Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA)
				{
					responseData = new byte[] { 0x15, (byte) 0x81, 0x00 };
					return responseData;
				}
			}
		}

		// A reply is copied to its exact length, the busy flag is cleared, and the reply goes to
		// usb_onReceiveMsgGetResponse before it is returned.
		if (res > 0)
		{
			responseData = null;
			responseData = new byte[res];
			System.arraycopy(buff, 0, responseData, 0, res);
			waitingForResult = false;
			UMLog.i("**getResponse**", Common.base16Encode(responseData));
			_msg.usb_onReceiveMsgGetResponse(responseData);
			return responseData;
		}
		else
		{
			UMLog.i("**getResponse**", "NULL");
		}

		waitingForResult = false;
		return null;
	}

	/**
	 * Variant of sendCommand: the window is exactly timeout seconds with no two-second margin,
	 * most framed types write through write_fw, and for one type the reply must echo the command's
	 * byte 10.
	 */
	public byte[] sendCommandFw(byte[] command, int timeout)
	{
		if ((connection == null && !(IDT_Device.getUSBBypass())) || (waitingForResult == true))
		{
			UMLog.i(TAG, "Failed to send a command: ");
			waitingForResult = false;
			return null;
		}
		try
		{
			Thread.sleep(preSendDelay);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		byte[] responseData = null;
		byte[] buff = new byte[4096];
		int res = 0;

		// DEVICE_SECUREMAG should not write message at this point
		if (command != null && !(Common.getDeviceType() == DEVICE_TYPE.DEVICE_SECUREMAG) && !(Common.getDeviceType() == DEVICE_TYPE.DEVICE_SECUREMAG_KB))
		{
			// This list is shorter than the read list below: two framed types still write with
			// write.
			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_PIP_READER || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB)
			{
				UMLog.i("**sendCommandFw**", "write_fw: " + Common.base16Encode(command) + "\n");
				res = write_fw(command, command.length);
			}
			else
			{
				UMLog.i("**sendCommandFw**", "write: " + Common.base16Encode(command) + "\n");
				res = write(command, command.length);
			}
		}

		long startTime = System.currentTimeMillis();
		long endTime = startTime;

		if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III || Common.getDeviceType() == DEVICE_TYPE.DEVICE_PIP_READER
				|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB
				|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000
				|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800)
		{
			try
			{
				Thread.sleep(postSendDelay);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			while ((endTime - startTime) <= timeout * 1000)
			{
				if (IDT_Device.getCancelTransaction())
				{
					responseData = null;
					waitingForResult = false;
					return responseData;
				}

				if ((Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III || Common.getDeviceType() == DEVICE_TYPE.DEVICE_PIP_READER || Common
						.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI) && IDT_Device.isAutoPollOn)
				{
					res = read_KioskIII(buff);
				}
				else
				{
					res = read(buff);
				}

				if (res > 0)
				{
					if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB)
					{
						// Replies over 12 bytes whose byte 10 differs from the command's byte 10
						// are skipped after two 50 ms pauses, so the LCD test below only passes
						// when the command's own byte 10 is 0x61.
						if (res > 12 && buff[10] != command[10])
						{
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}							
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}	
							endTime = System.currentTimeMillis();
							res = 0;
							continue;
						}
						else if (res > 20 && buff[10] == (byte) 0x61 && buff[11] == (byte) 0xFF)
						{
							int dataLen = ((buff[12] << 8) | buff[13]);
							IDTLCDData lcdData = new IDTLCDData();
							lcdData.screenID = (buff[14] << 8) | buff[15];
							lcdData.objectID = (buff[16] << 8) | buff[17];
							// screen name
							int chIdx = 18;
							int chIdx2 = 18;
							while (buff[chIdx] != 0x00)
							{
								chIdx++;
							}
							byte[] bytes = new byte[chIdx - chIdx2];
							System.arraycopy(buff, chIdx2, bytes, 0, bytes.length);
							lcdData.screenName = new String(bytes);

							// object name
							chIdx2 = chIdx + 1;
							chIdx++;
							while (buff[chIdx] != (byte) 0x00)
							{
								chIdx++;
							}
							bytes = new byte[chIdx - chIdx2];
							System.arraycopy(buff, chIdx2, bytes, 0, bytes.length);
							lcdData.objectName = new String(bytes);

							// check if long pressed
							if (dataLen > 4 + lcdData.screenName.length() + 1 + lcdData.objectName.length() + 1)
							{
								lcdData.longPressed = buff[20 + lcdData.screenName.length() + lcdData.objectName.length()];
							}
							_msg.usb_onReceiveMsgLcdData(lcdData);
							
							try
							{
								// Sleep for 50 milliseconds
								Thread.sleep(50);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							endTime = System.currentTimeMillis();
							res = 0;
							continue;
						}
						break;
					}
					else
					{
						break;
					}
				}
				else
				{
					res = 0;
				}
				try
				{
					// Sleep for 50 milliseconds
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				endTime = System.currentTimeMillis();
			}
			// A timeout gives a one-byte zero array, as in sendCommand.
			if (endTime - startTime > timeout * 1000)
			{
				responseData = null;
				responseData = new byte[1];
				responseData[0] = 0;
				return responseData;
			}
		}
		else if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_SECUREMAG || Common.getDeviceType() == DEVICE_TYPE.DEVICE_SECUREMAG_KB)
		{
			if (connection == null)
			{
				UMLog.i(TAG, "Failed to send a command: ");
				return null;
			}
			if (commandThread != null && commandThread.isAlive())
			{
				UMLog.i(TAG, "Failed to send a command: ");
				return null;
			}

			cmdID = timeout;

			// send command
			if (command.length <= 8)
			{
				connection.controlTransfer(0x21, 0x09, 0x0300, 0x00, command, command.length, 0);
			}
			else
			{
				int times = command.length / 8;
				if (command.length % 8 != 0)
					times++;
				for (int i = 0; i < times; i++)
				{
					byte[] temp;
					int len = 8;
					if (i == times - 1)
					{
						len = command.length - i * 8;
					}
					temp = new byte[8];
					System.arraycopy(command, i * 8, temp, 0, len);
					connection.controlTransfer(0x21, 0x09, 0x0300, 0x00, temp, len, 0);
				}
			}

			if (cmdID == 0x06)
			{
				try
				{
					Thread.sleep(PAUSE_BEFORE_READ_BUFFER_LONGER);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				try
				{
					Thread.sleep(PAUSE_BEFORE_READ_BUFFER);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			commandThread = new CommandDataReceiver();
			waitingForResult = true;
			cmdBufferRet = "";
			dataCount = 0;
			previousCmdBuffer = null;

			commandThread.start();

			// block until thread is finished
			while (waitingForResult == true)
			{
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{}
			}

			// return here by assigning the return value
			if (secureMagBuf != null && secureMagBuf.length > 0)
			{
				responseData = new byte[secureMagBuf.length];
				System.arraycopy(secureMagBuf, 0, responseData, 0, secureMagBuf.length);
			}

			return responseData;
		}
		else
		{
			while (endTime - startTime <= timeout * 1000)
			{
				res = read(buff);
				if (res > 0)
				{
					break;
				}
				else
				{
					res = 0;
				}
				try
				{
					// Sleep for 100 milliseconds
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				endTime = System.currentTimeMillis();
			}
			if (endTime - startTime > timeout * 1000)
			{
				if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II || Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA)
				{
					responseData = new byte[] { 0x15, (byte) 0x81, 0x00 };
					return responseData;
				}
			}
		}

		if (res > 0)
		{
			responseData = null;
			responseData = new byte[res];
			System.arraycopy(buff, 0, responseData, 0, res);
			waitingForResult = false;
			UMLog.i("**getResponse**", Common.base16Encode(responseData));
			_msg.usb_onReceiveMsgGetResponse(responseData);
			return responseData;
		}
		else
		{
			UMLog.i("**getResponse**", "NULL");
		}

		waitingForResult = false;
		return null;
	}

	/**
	 * Writes the command after preSendDelay and returns null without reading; the busy flag is
	 * cleared afterwards.
	 */
	public byte[] sendCommandOnly(byte[] command, int timeout)
	{
		if ((connection == null && !(IDT_Device.getUSBBypass())) || (waitingForResult == true))
		{
			UMLog.i(TAG, "Failed to send a command: ");
			waitingForResult = false;
			return null;
		}

		try
		{
			Thread.sleep(preSendDelay);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		if (command != null)
			write(command, command.length);

		waitingForResult = false;
		return null;
	}

	/**
	 * Like sendCommand's generic path, but with a fixed 300 ms lead pause, a 1024-byte buffer and
	 * readForRKI; LCD events are reported and polling continues until another reply or the
	 * timeout.
	 */
	public byte[] sendCommandForRKI(byte[] command, int timeout)
	{
		if ((connection == null && !(IDT_Device.getUSBBypass())) || (waitingForResult == true))
		{
			UMLog.i(TAG, "Failed to send a command: ");
			waitingForResult = false;
			return null;
		}
	
		try
		{
			Thread.sleep(300);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		byte[] responseData = null;
		byte[] buff = new byte[1024];
		int res = 0;

		if (command != null)
			write(command, command.length);

		long startTime = System.currentTimeMillis();
		long endTime = startTime;

		while (endTime - startTime <= timeout * 1000)
		{
			res = readForRKI(buff);
			if (res > 0)
			{
				if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB && res > 20 && buff[10] == (byte) 0x61 && buff[11] == (byte) 0xFF)
				{
					int dataLen = ((buff[12] << 8) | buff[13]);
					IDTLCDData lcdData = new IDTLCDData();
					lcdData.screenID = (buff[14] << 8) | buff[15];
					lcdData.objectID = (buff[16] << 8) | buff[17];
					// screen name
					int chIdx = 18;
					int chIdx2 = 18;
					while (buff[chIdx] != 0x00)
					{
						chIdx++;
					}
					byte[] bytes = new byte[chIdx - chIdx2];
					System.arraycopy(buff, chIdx2, bytes, 0, bytes.length);
					lcdData.screenName = new String(bytes);

					// object name
					chIdx2 = chIdx + 1;
					chIdx++;
					while (buff[chIdx] != (byte) 0x00)
					{
						chIdx++;
					}
					bytes = new byte[chIdx - chIdx2];
					System.arraycopy(buff, chIdx2, bytes, 0, bytes.length);
					lcdData.objectName = new String(bytes);

					// check if long pressed
					if (dataLen > 4 + lcdData.screenName.length() + 1 + lcdData.objectName.length() + 1)
					{
						lcdData.longPressed = buff[20 + lcdData.screenName.length() + lcdData.objectName.length()];
					}
					_msg.usb_onReceiveMsgLcdData(lcdData);
				}
				else
				{
					break;
				}
			}
			else
			{
				res = 0;
			}
			try
			{
				// Sleep for 100 milliseconds
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			endTime = System.currentTimeMillis();
		}
		// On timeout only these two types return the fixed three-byte reply; the others go on to
		// the res check.
		if (endTime - startTime > timeout * 1000)
		{
			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II || Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA)
			{
				responseData = new byte[] { 0x15, (byte) 0x81, 0x00 };
				return responseData;
			}
		}

		if (res > 0)
		{
			responseData = null;
			responseData = new byte[res];
			System.arraycopy(buff, 0, responseData, 0, res);
			waitingForResult = false;
			UMLog.i("**getResponse**", Common.base16Encode(responseData));
			_msg.usb_onReceiveMsgGetResponse(responseData);
			return responseData;
		}

		waitingForResult = false;
		return null;
	}

	/**
	 * One-argument form: waits a fixed second, writes, and tries read up to five times, 100 ms
	 * apart; it makes no reply callback and does not check for cancellation.
	 */
	public byte[] sendCommandFw(byte[] command)
	{
		if ((connection == null && !(IDT_Device.getUSBBypass())) || (waitingForResult == true))
		{
			UMLog.i(TAG, "Failed to send a command: ");
			waitingForResult = false;
			return null;
		}

		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		byte[] responseData = null;
		byte[] buff = new byte[4096];
		int res = 0;

		write(command, command.length);
		// Five attempts, each taking as long as read's transfers, with 100 ms between them.
		for (int i = 0; i < 5; i++)
		{
			res = read(buff);
			if (res > 0)
			{
				break;
			}
			try
			{
				// Sleep for 100 milliseconds
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		if (res > 0)
		{
			responseData = null;
			responseData = new byte[res];
			System.arraycopy(buff, 0, responseData, 0, res);
			waitingForResult = false;
			return responseData;
		}

		waitingForResult = false;
		return null;
	}

	/**
	 * Reassembles one reply from 64-byte input reports into data and returns its length, or 0 for
	 * nothing, a status pattern or a bounds failure; the framing differs by device family.
	 */
	private int read(byte[] data)
	{
		if (IDT_Device.getUSBBypass())
		{
			return IDT_Device.rVD(data);
		}
		else
		{
			if (connection == null)
			{
				return 0;
			}
	
			int i = 0;
			int j = 0;
			int totalLen = 0;
			int dataLen = 0;
			int res = 0;
	
			// Zeroed first, so bytes from an earlier, longer reply cannot pass for part of this
			// one.
			Arrays.fill(temp, (byte) (0x00));
			byte[] tmp = new byte[64];
			int count = 0;
			int frameCount = 0;
	
			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III || Common.getDeviceType() == DEVICE_TYPE.DEVICE_PIP_READER
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800)
			{
				// collect 64-byte frames until the announced length is reached
				while (res != -1) // res being -1 continue
				{
					if (toClose)
						return 0;
	
					waitingForBulkTransfer = true;
					res = connection.bulkTransfer(epIn, tmp, 64, 300);
					waitingForBulkTransfer = false;
					// Transfers returning anything other than 64 bytes are skipped; the loop ends
					// only when a transfer returns -1 or the expected length is reached.
					if (res != 64)
						continue;
					if (count > 4096)
						break;
	
					try
					{
						System.arraycopy(tmp, 0, temp, count, 64);
					}
					catch (java.lang.ArrayIndexOutOfBoundsException exception)
					{
						return 0;
					}
					if (count == 0)
					{
						// The first frame's bytes 13-14 carry the payload length, high byte first.
						dataLen = ((temp[13] & 0xFF) << 8) | (temp[14] & 0xFF);
					}
	
					count += 64;
					frameCount++;
					// Stop once all bytes are in: the payload plus 16, plus one leading byte per
					// frame. For a payload of 100, one frame (64) is short of 117, and two frames
					// (128) cover 118.
					if (dataLen + 16 + frameCount <= count)
						break;
				}

				// These two fixed five-byte frames are reported to usb_onReceiveMsgCardData with
				// result codes 61093 and 61094 and yield no reply.
				if (count > 4 && temp[0] == 0x01 && temp[1] == 0x02 && temp[2] == 0x02 && temp[3] == (byte) 0x5B && temp[4] == (byte) 0x2F)
				{
					IDTMSRData card = new IDTMSRData();
					card.result = 61093;
					_msg.usb_onReceiveMsgCardData(card);
					return 0;
				}
				if (count > 4 && temp[0] == 0x01 && temp[1] == 0x02 && temp[2] == 0x03 && temp[3] == (byte) 0x4B && temp[4] == (byte) 0x0E)
				{
					IDTMSRData card = new IDTMSRData();
					card.result = 61094;
					_msg.usb_onReceiveMsgCardData(card);
					return 0;
				}

				if (Common.isP2())
				{
					dataLen = ((temp[13] & 0xFF) << 8) | (temp[14] & 0xFF);
					if (frameCount > 0)
					{
						// The reply is the payload plus 16 bytes, and each frame contributes its
						// bytes 1-63. With a payload of 100, totalLen is 116: frame 0 gives 63
						// bytes and frame 1 gives 116 - 63 = 53.
						totalLen = 14 + dataLen + 2;
					}
					if (frameCount >= 1)
					{
						for (int k = 0; k < frameCount; k++)
						{
							if (frameCount == 1)
							{
								// A single all-zero frame counts as no reply.
								boolean allZeros = true;
								for (int l = 0; l < 64; l++)
								{
									if (temp[l] != 0)
									{
										allZeros = false;
									}
								}
								if (allZeros)
								{
									totalLen = 0;
									return totalLen;
								}
							}
							if (k == frameCount - 1)
							{
								if (totalLen > 4096)
								{
									return 0;
								}
								try
								{
									System.arraycopy(temp, 1 + 64 * k, data, k * 63, totalLen - k * 63);
								}
								catch (java.lang.ArrayIndexOutOfBoundsException exception)
								{
									return 0;
								}
							}
							else
							{
								try
								{
									System.arraycopy(temp, 1 + 64 * k, data, k * 63, 63);
								}
								catch (java.lang.ArrayIndexOutOfBoundsException exception)
								{
									return 0;
								}
							}
						}
					}
				}
				else if (frameCount == 1)
				{
					// Outside Common.isP2, a single frame always yields its first 16 data bytes,
					// whatever the length field says.
					totalLen = 16;
					try
					{
						System.arraycopy(temp, 1, data, 0, 16);
					}
					catch (java.lang.ArrayIndexOutOfBoundsException exception)
					{
						return 0;
					}
				}
				else if (frameCount > 1)
				{
					// Multi-frame: 14 header bytes come from frame 0, and the rest from frame 1
					// starting at its byte 11, but only when that frame's byte 10 is 0x44;
					// otherwise just the 14 bytes are copied and totalLen is still returned.
					dataLen = ((temp[13] & 0xFF) << 8) | (temp[14] & 0xFF);
					totalLen = 16 + dataLen;
					try
					{
						System.arraycopy(temp, 1, data, 0, 14);
					}
					catch (java.lang.ArrayIndexOutOfBoundsException exception)
					{
						return 0;
					}
					// The payload plus 2 bytes remain, and frame 1 holds up to 53 of them. A
					// payload of 40 leaves 42, which fits, so 16 + 40 = 56 is returned.
					int remainingDataLen = dataLen + 2;
					int index = 14;
					if (temp[74] == 0x44)
					{
						if (remainingDataLen <= 53)
						{
							try
							{
								System.arraycopy(temp, 75, data, index, remainingDataLen);
								return totalLen;
							}
							catch (java.lang.ArrayIndexOutOfBoundsException exception)
							{
								return 0;
							}
						}
						try
						{
							System.arraycopy(temp, 75, data, index, 53);
						}
						catch (java.lang.ArrayIndexOutOfBoundsException exception)
						{
							return 0;
						}
						remainingDataLen -= 53;
						index += 53;
						int k = 2;
						while (k < frameCount)
						{
							// When the rest fits in this frame's 63 bytes, it is copied and the
							// method returns; otherwise 63 bytes are taken and the next frame
							// follows.
							if (63 - remainingDataLen >= 0)
							{
								try
								{
									System.arraycopy(temp, 1 + 64 * k, data, index, remainingDataLen);
									return totalLen;
								}
								catch (java.lang.ArrayIndexOutOfBoundsException exception)
								{
									return 0;
								}
							}
							try
							{
								System.arraycopy(temp, 1 + 64 * k, data, index, 63);
							}
							catch (java.lang.ArrayIndexOutOfBoundsException exception)
							{
								return 0;
							}
							remainingDataLen -= 63;
							index += 63;
							k++;
						}
						return totalLen;
					}
				}
				return totalLen;
			}
			else if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA || Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II)
			{
				// Two-type path: 1000 ms transfers; the loop ends on -1 or once the length from
				// the first frame is covered.
				while (res != -1) // res being -1 continue
				{
					Arrays.fill(tmp, (byte) (0x00));
					if (toClose)
						return 0;

					waitingForBulkTransfer = true;
					res = connection.bulkTransfer(epIn, tmp, 64, 1000);
					waitingForBulkTransfer = false;
					UMLog.i("**USB READ**", "Read res=" + res);
					if (res != 64)
						continue;

					try
					{
						System.arraycopy(tmp, 0, temp, count, 64);
					}
					catch (java.lang.ArrayIndexOutOfBoundsException exception)
					{
						return 0;
					}
					// With header type 0x02 in byte 1, bytes 2-3 give the payload length, low byte
					// first; the stop test adds 6 bytes plus one leading byte per frame.
					if (count == 0 && temp[1] == 0x02)
					{
						dataLen = (temp[2] & 0xFF) + ((temp[3] & 0xFF) * 256);
					}

					count += 64;
					frameCount++;
					if (dataLen + 6 + frameCount <= count) // 6 is NGA formatting
						break;
				}
				if (count > 0)
				{
					// Byte 0 is the frame's length byte. When it equals the payload plus 6 and is
					// under 64, the message fits one frame and totalLen + 1 bytes from byte 1 are
					// copied, one more than returned. Example: a length byte of 10 with a payload
					// of 4 returns 10.
					if (temp[1] == 0x02) // when NGA header type is 0x02
					{
						totalLen = temp[0] & 0xFF;
						dataLen = (temp[2] & 0xFF) + ((temp[3] & 0xFF) * 256);

						if (totalLen == dataLen + 6 && totalLen < 64)
						{
							for (i = 0; i < totalLen + 1; i++)
							{
								data[i] = temp[i + 1];
							}
							return totalLen;
						}
						else if (totalLen == 191)
						{
							// A length byte of 191 (0xBF) marks a frame that continues. The loop
							// copies up to 1024 source bytes, skipping the leading byte of each
							// 64-byte frame (j counts the skipped bytes), then returns the payload
							// plus 6.
							j = 0;
							for (i = 0; (i + j) < 1024; i++)
							{
								if ((i + j) % 64 == 0)
								{
									j++;
								}
								data[i] = temp[i + j];
							}
							return dataLen + 6;
						}
						else
						{
							return 0;
						}
					}
					else
					{ // NGA 64
						// Other headers: each 0xBF frame adds 63 bytes, then the final frame's
						// first byte gives how many bytes it holds. One 0xBF frame and a final
						// length of 10 give 73.
						count = 0;

						while (count + 64 <= temp.length && temp[count] == (byte) 0xBF)
						{
							try
							{
								System.arraycopy(temp, count + 1, data, totalLen, 63);
							}
							catch (java.lang.ArrayIndexOutOfBoundsException exception)
							{
								return 0;
							}
							totalLen += 63;
							count = count + 64;
						}
						try
						{
							System.arraycopy(temp, count + 1, data, totalLen, temp[count] /* len */);
						}
						catch (java.lang.ArrayIndexOutOfBoundsException exception)
						{
							return 0;
						}
						totalLen += temp[count]; /* len */
						return totalLen;
					}
				}
			}
			else
			{
				// Remaining types: one transfer of up to 1024 bytes with a 2300 ms timeout, parsed
				// by the same header-type-0x02 rules; any other header returns 0.
				if (toClose)
					return 0;

				waitingForBulkTransfer = true;
				res = connection.bulkTransfer(epIn, temp, 1024, 2300);
				waitingForBulkTransfer = false;
				if (res > 0)
				{
					if (temp[1] == 0x02) // when NGA header type is 0x02
					{
						totalLen = temp[0] & 0xFF;
						dataLen = (temp[2] & 0xFF) + ((temp[3] & 0xFF) * 256);

						if (totalLen == dataLen + 6 && totalLen < 64)
						{
							for (i = 0; i < totalLen + 1; i++)
							{
								data[i] = temp[i + 1];
							}
							return totalLen;
						}
						else if (totalLen == 0xBF)
						{
							j = 0;
							for (i = 0; (i + j) < 1024; i++)
							{
								if ((i + j) % 64 == 0)
								{
									j++;
								}
								data[i] = temp[i + j];
							}
							return dataLen + 6;
						}
						else
						{
							return 0;
						}
					}
				}
			}
			return 0;
		}
	}

	/**
	 * Reads 5 ms transfers until one returns -1, packing bytes 1 onward of each frame into data,
	 * then trims trailing zeros; the listen thread and the auto-poll send paths use it.
	 */
	private int read_KioskIII(byte[] data)
	{
		if (IDT_Device.getUSBBypass())
		{
			return IDT_Device.rVD(data);
		}
		else
		{
			if (connection == null)
			{
				return 0;
			}

			int res = 0;

			Arrays.fill(temp, (byte) (0x00));
			byte[] tmp = new byte[64];
			int count = 0;

			while (res != -1) // res being -1 continue
			{
				if (toClose)
					return 0;

				// VP6300: stop when a command is running while the listen thread reads
				if (IDT_Device.isVP6300)
				{
					// This test runs before and after each transfer, so a read by the listen
					// thread stops as soon as a command is running while the flag checked here is
					// set.
					if (IDT_Device.isThreadReading && IDT_Device.isCommandRunning)
					{
						return 0;
					}
				}
				waitingForBulkTransfer = true;
				res = connection.bulkTransfer(epIn, tmp, 64, 5);
				waitingForBulkTransfer = false;

				if (IDT_Device.isVP6300)
				{
					if (IDT_Device.isThreadReading && IDT_Device.isCommandRunning)
					{
						return 0;
					}
				}
				// A full frame gives 63 bytes after its leading byte, and reading continues.
				if (res == 64)
				{
					if (count + 63 > data.length)
						return 0;
					System.arraycopy(tmp, 1, data, count, 63);
					count += 63;
					continue;
				}
				// A zero-length result keeps reading; only -1 ends the loop.
				if (res == -1)
					break;
				else if (res == 0)
					continue;
				else if (res > 0)
				{
					if (res > tmp.length - 1 || count + res > data.length)
						return 0;
					System.arraycopy(tmp, 1, data, count, res);
					count += res - 1;
					continue;
				}
			}
			// Trailing zero bytes in data are dropped from the count: a 63-byte frame ending in 20
			// zeros counts 43.
			for (int i = count - 1; i >= 0; i--)
			{
				if (data[i] == 0x00)
				{
					count--;
					continue;
				}
				else
				{
					break;
				}
			}
			// The same two status patterns as in read, here without the leading report byte, are
			// reported to the card callback and reset the count to 0.
			if (count > 3 && data[0] == 0x02 && data[1] == 0x02 && data[2] == 0x5B && data[3] == 0x2F)
			{
				IDTMSRData card = new IDTMSRData();
				card.result = 61093;
				_msg.usb_onReceiveMsgCardData(card);
				count = 0;
			}
			else if (count > 3 && data[0] == 0x02 && data[1] == 0x03 && data[2] == 0x4B && data[3] == 0x0E)
			{
				IDTMSRData card = new IDTMSRData();
				card.result = 61094;
				_msg.usb_onReceiveMsgCardData(card);
				count = 0;
			}
			return count;
		}
	}

	/**
	 * Reads one reply for sendCommandForRKI; the framed types accept a single frame only.
	 */
	private int readForRKI(byte[] data)
	{
		if (IDT_Device.getUSBBypass())
		{
			return IDT_Device.rVD(data);
		}
		else
		{
			if (connection == null)
			{
				return 0;
			}
	
			int i = 0;
			int j = 0;
			int totalLen = 0;
			int dataLen = 0;
			int res = 0;
	
			Arrays.fill(temp, (byte) (0x00));
			byte[] tmp = new byte[64];
			int count = 0;
	
			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III || Common.getDeviceType() == DEVICE_TYPE.DEVICE_PIP_READER
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800)
			{
				while (res != -1) // res being -1 continue
				{
					if (toClose)
						return 0;
	
					waitingForBulkTransfer = true;
					res = connection.bulkTransfer(epIn, tmp, 64, 300);
					waitingForBulkTransfer = false;
					if (tmp != null)
					{
						// Waits for a frame whose byte 1 is 2. A -1 result also ends the wait, and
						// then no frame was read: 0 is returned.
						if (tmp[1] == 2)
							break;
					}
				}
				if (tmp[1] != 2)
					return 0;
				// Here the payload length is low byte first, unlike read's framed path; the reply
				// is the payload plus 6 bytes and must fit in the frame's 63 data bytes. A payload
				// of 10 gives 16 bytes.
				dataLen = (tmp[2] & 0xFF) | ((tmp[3] & 0xFF) << 8);
				totalLen = dataLen + 6;
				if (totalLen > tmp.length - 1 || totalLen > data.length)
				{
					return 0;
				}
				for (i = 0; i < totalLen; i++)
				{
					data[i] = tmp[1 + i];
				}
				return totalLen;
			}
			else if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA || Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II)
			{
				// Two-type path: frames are collected until a zero-length transfer after data, or
				// a -1; the buffer is then parsed as in read.
				while (res != -1) // res being -1 continue
				{
					if (toClose)
						return 0;

					waitingForBulkTransfer = true;
					res = connection.bulkTransfer(epIn, tmp, 64, 300);
					waitingForBulkTransfer = false;
					if (res == 64)
					{
						if (count + 64 > temp.length)
							return 0;
						System.arraycopy(tmp, 0, temp, count, 64);
						count += 64;
					}
					else if (res == 0)
					{
						if (count > 0)
							break;
						else
							continue;
					}
				}
				if (count > 0)
				{
					if (temp[1] == 0x02) // when NGA header type is 0x02
					{
						totalLen = temp[0] & 0xFF;
						dataLen = (temp[2] & 0xFF) + ((temp[3] & 0xFF) * 256);

						if (totalLen == dataLen + 6 && totalLen < 64)
						{
							for (i = 0; i < totalLen + 1; i++)
							{
								data[i] = temp[i + 1];
							}
							return totalLen;
						}
						else if (totalLen == 191)
						{
							j = 0;
							for (i = 0; (i + j) < 1024; i++)
							{
								if ((i + j) % 64 == 0)
								{
									j++;
								}
								data[i] = temp[i + j];
							}
							return dataLen + 6;
						}
						else
						{
							return 0;
						}
					}
					else
					{ // NGA 64
						count = 0;

						while (count + 64 <= temp.length && temp[count] == (byte) 0xBF)
						{
							if (totalLen + 63 > data.length)
								return 0;
							System.arraycopy(temp, count + 1, data, totalLen, 63);
							totalLen += 63;
							count = count + 64;
						}
						// The final frame's length byte must be non-negative and fit in both temp
						// and data before it is copied.
						if (count >= temp.length || temp[count] < 0 || count + 1 + temp[count] > temp.length
								|| totalLen + temp[count] > data.length)
							return 0;
						System.arraycopy(temp, count + 1, data, totalLen, temp[count] /* len */);
						totalLen += temp[count] /* len */;
						return totalLen;
					}
				}
			}
			else
			{
				// Remaining types: a single 1024-byte transfer with a 300 ms timeout.
				if (toClose)
					return 0;

				waitingForBulkTransfer = true;
				res = connection.bulkTransfer(epIn, temp, 1024, 300);
				waitingForBulkTransfer = false;
				if (res > 0)
				{
					if (temp[1] == 0x02) // when NGA header type is 0x02
					{
						totalLen = temp[0] & 0xFF;
						dataLen = (temp[2] & 0xFF) + ((temp[3] & 0xFF) * 256);

						if (totalLen == dataLen + 6 && totalLen < 64)
						{
							for (i = 0; i < totalLen + 1; i++)
							{
								data[i] = temp[i + 1];
							}
							return totalLen;
						}
						else if (totalLen == 0xBF)
						{
							j = 0;
							for (i = 0; (i + j) < 1024; i++)
							{
								if ((i + j) % 64 == 0)
								{
									j++;
								}
								data[i] = temp[i + j];
							}
							return dataLen + 6;
						}
						else
						{
							return 0;
						}
					}
				}
			}
			return 0;
		}
	}

	/**
	 * Reads one message made of 64-byte frames; returns its length, or 0 when nothing arrived, a
	 * status pattern was seen or a copy failed.
	 */
	private int _readMessage(byte[] data)
	{
		if (IDT_Device.getUSBBypass())
		{
			return IDT_Device.rVD(data);
		}
		else
		{
			if (connection == null)
			{
				return 0;
			}
	
			int dataLen = 0;
			int res = 1;
			byte[] tmp = new byte[64];
			int index = 0;
	
			if (toClose)
				return 0;
	
			waitingForBulkTransfer = true;
			res = connection.bulkTransfer(epIn, tmp, 64, 300);
			waitingForBulkTransfer = false;
	
			if (res > 0)
			{
				if (!(Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
						|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III || Common.getDeviceType() == DEVICE_TYPE.DEVICE_PIP_READER
						|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB
						|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000
						|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800))
				{ // length-prefixed frames
					// Non-framed types: bytes 2-3 hold the payload length, low byte first, and the
					// message is that payload plus 6 bytes.
					dataLen = ((tmp[2] & 0x00FF) | (((tmp[3]) & 0x00FF) << 8)) + 6;
	
					// A leading 0xBF marks a full frame with 63 data bytes; any other leading byte
					// means the whole message is here, so dataLen bytes are copied.
					if (tmp[0] == (byte) 0xBF) // NGA 64
					{
						try
						{
							System.arraycopy(tmp, 1, data, index, 63);
						}
						catch (java.lang.ArrayIndexOutOfBoundsException exception)
						{
							return 0;
						}
						index += 63;
					}
					else
					{
						if ((index + dataLen) > data.length)
						{
							return 0;
						}
						try
						{
							System.arraycopy(tmp, 1, data, index, dataLen);
						}
						catch (java.lang.ArrayIndexOutOfBoundsException exception)
						{
							return 0;
						}
						index += dataLen;
					}
	
					// Frames are added until the message is complete: for a 100-byte message
					// (payload 94), a 0xBF frame gives 63 bytes and the next, final frame the
					// remaining 37.
					while (index < dataLen)
					{
						if (toClose)
							return 0;
	
						waitingForBulkTransfer = true;
						res = connection.bulkTransfer(epIn, tmp, 64, 300);
						waitingForBulkTransfer = false;
	
						if (tmp[0] == (byte) 0xBF) // NGA 64
						{
							if ((index + 63) > (data.length))
							{
								return 0;
							}
							try
							{
								System.arraycopy(tmp, 1, data, index, 63);
							}
							catch (java.lang.ArrayIndexOutOfBoundsException exception)
							{
								return 0;
							}
							index += 63;
						}
						else
						{
							if (dataLen > data.length)
							{
								return 0;
							}
							try
							{
								System.arraycopy(tmp, 1, data, index, dataLen - index);
							}
							catch (java.lang.ArrayIndexOutOfBoundsException exception)
							{
								return 0;
							}
							index = dataLen;
						}
					}
				}
				else
				{ // NGA port V
					if (res > 4 && tmp[0] == 0x01 && tmp[1] == 0x02 && tmp[2] == 0x02 && tmp[3] == (byte) 0x5B && tmp[4] == (byte) 0x2F)
					{
						IDTMSRData card = new IDTMSRData();
						card.result = 61093;
						_msg.usb_onReceiveMsgCardData(card);
						return 0;
					}
					else if (res > 4 && tmp[0] == 0x01 && tmp[1] == 0x02 && tmp[2] == 0x03 && tmp[3] == (byte) 0x4B && tmp[4] == (byte) 0x0E)
					{
						IDTMSRData card = new IDTMSRData();
						card.result = 61094;
						_msg.usb_onReceiveMsgCardData(card);
						return 0;
					}
					else
					{
						// Framed types: bytes 13-14 give the payload length, high byte first, and
						// the message adds 16 bytes.
						dataLen = ((tmp[13] & 0x000000FF) << 8) | (tmp[14] & 0x000000FF);
						dataLen = dataLen + 16;
	
						if (dataLen <= 63)
						{
							try
							{
								System.arraycopy(tmp, 1, data, index, dataLen);
							}
							catch (java.lang.ArrayIndexOutOfBoundsException exception)
							{
								return 0;
							}
						}
						else
						{
							try
							{
								System.arraycopy(tmp, 1, data, index, 63);
							}
							catch (java.lang.ArrayIndexOutOfBoundsException exception)
							{
								return 0;
							}
							// Example: a payload of 100 makes 116 bytes. The first frame gives 63,
							// leaving 53, which is not over 63, so the loop is skipped and one
							// more frame supplies them.
							index = 63;
							while (dataLen - index > 63)
							{
								if (toClose)
									return 0;
								waitingForBulkTransfer = true;
								res = connection.bulkTransfer(epIn, tmp, 64, 300);
								waitingForBulkTransfer = false;
	
								if ((index + 63) > data.length)
								{
									return 0;
								}
								try
								{
									System.arraycopy(tmp, 1, data, index, 63);
								}
								catch (java.lang.ArrayIndexOutOfBoundsException exception)
								{
									return 0;
								}
								index += 63;
							}
	
							if (toClose)
								return 0;
							waitingForBulkTransfer = true;
							res = connection.bulkTransfer(epIn, tmp, 64, 300);
							waitingForBulkTransfer = false;
	
							if (dataLen > (data.length))
							{
								return 0;
							}
	
							try
							{
								System.arraycopy(tmp, 1, data, index, dataLen - index);
							}
							catch (java.lang.ArrayIndexOutOfBoundsException exception)
							{
								return 0;
							}
						}
					}
				}
			}
	
			return dataLen;
		}
	}

	private UsbDeviceConnection getConnection()
	{
		return connection;
	}

	private UsbEndpoint getEndpoint()
	{
		return epIn;
	}

	/**
	 * Validates and trims an assembled control-transfer reply. It returns null when the first byte
	 * is neither 0x06 nor 0x15, one byte when no 0x02 follows, the reply cut after its check byte
	 * when the LRC matches, and otherwise the reply without trailing zeros.
	 */
	private byte[] trimCommandResponse(byte[] data)
	{
		// if not commands
		if (data[0] != 0x06 && data[0] != 0x15)
		{
			return null;
		}

		// null (no track data)
		if (data.length > 1 && (data[0] == 0x06 || data[0] == 0x15) && data[1] != 0x02)
		{
			byte[] ret = { data[0] };
			return ret;
		}

		int pos = 0;

		// trim zeroes at the back
		for (pos = data.length - 1; pos >= 0; pos--)
		{
			if (data[pos] != 0x00)
			{
				break;
			}
		}

		// Worked example: 06 02 41 42 03 L 00 00, with L not 0x03, trims to 6 bytes with pos at 5;
		// the search below stops at pos 4 on the 0x03.
		byte[] ret = new byte[pos + 1];
		System.arraycopy(data, 0, ret, 0, pos + 1);

		// find 0x0303 or 0x03
		for (; pos >= 0; pos--)
		{
			if (data[pos] == 0x03)
			{
				break;
			}
		}

		// 0x03030
		if (data[pos - 1] == 0x03)
		{
			// A doubled 0x03 moves pos back to the first of the pair.
			pos--;
		}

		// try to check LRC
		if ((ret[0] == 0x06 || ret[0] == 0x15) && ret[1] == 0x02 && pos > 2)
		{
			// The LRC covers bytes 1 to pos, here 02 41 42 03; if it equals byte pos + 1 (L),
			// bytes 0 to pos + 1 are returned, 6 bytes in the example.
			byte[] temp = new byte[pos];
			System.arraycopy(ret, 1, temp, 0, pos);

			byte LRC = Common.getLRC(temp);

			if (LRC == ret[pos + 1])
			{
				temp = new byte[pos + 2];
				System.arraycopy(ret, 0, temp, 0, pos + 2);
				return temp;
			}
		}

		return ret;
	}

	/**
	 * Returns true only when the current report equals the previous one byte for byte; the first
	 * report and any changed report are stored and give false.
	 */
	private boolean isDataRepeated()
	{
		if (previousCmdBuffer == null)
		{
			previousCmdBuffer = new byte[8];
			System.arraycopy(cmdBuffer, 0, previousCmdBuffer, 0, 8);
			return false;
		}

		for (int i = 0; i < 8; i++)
		{
			if (previousCmdBuffer[i] != cmdBuffer[i])
			{
				System.arraycopy(cmdBuffer, 0, previousCmdBuffer, 0, 8);
				return false;
			}
		}

		return true;
	}

	/**
	 * HID GET_REPORT (bmRequestType 0xA1, bRequest 0x01) for feature report ID 0, reading 8 bytes
	 * into cmdBuffer, with timeout 0 meaning no time limit.
	 */
	private int readCommandBuffer()
	{
		if (connection == null)
		{
			return 0;
		}

		// VendorRequest, [ReportType << 8] | ReportID, Index, Data buffer, Data buffer length,
		// Timeout, Returns: the length of the message actually read.
		return connection.controlTransfer(0xA1, 0x0001, 0x0300, 0x0000, cmdBuffer, 8, 0);
	}

	/**
	 * One bulk transfer filling the buffer, with a 300 ms timeout; the control-transfer swipe loop
	 * calls it inside the try block that catches the declared exception.
	 */
	private int readBuffer(byte[] buffer) throws Exception
	{
		if (connection != null)
		{
			return (connection.bulkTransfer(epIn, buffer, buffer.length, 300));
		}
		else
		{
			return (0);
		}
	}

	/**
	 * Reads one message of up to 4096 bytes in a single transfer for the swipe and enableRead
	 * paths; returns its length or 0.
	 */
	private int readMSR(byte[] data)
	{
		if (IDT_Device.getUSBBypass())
		{
			return IDT_Device.rVD(data);
		}
		else
		{
			if (connection == null)
			{
				return 0;
			}
	
			// A new buffer each call, replacing the shared temp.
			temp = new byte[4096];
			int i = 0;
			int j = 0;
			int totalLen = 0;
			int dataLen = 0;
			int res = 0;
	
			if (toClose)
				return 0;
	
			waitingForBulkTransfer = true;
			res = connection.bulkTransfer(epIn, temp, 4096, 300);
			waitingForBulkTransfer = false;
	
			if (res > 0)
			{
				if (temp[1] == 0x02) // when NGA header type is 0x02
				{
					totalLen = temp[0] & 0xFF;
					dataLen = (temp[2] & 0xFF) + ((temp[3] & 0xFF) * 256);
	
					// A header-type-0x02 message that fits one frame: totalLen + 1 bytes are
					// copied and totalLen is returned.
					if (totalLen == dataLen + 6 && totalLen < 64)
					{
						for (i = 0; i < totalLen + 1; i++)
						{
							data[i] = temp[i + 1];
						}
						return totalLen;
					}
				}
				{
					// Reached for any other header, or for a type-0x02 message that did not fit
					// one frame: byte 0 alone decides the layout.
					totalLen = temp[0] & 0xFF; /* len */
					dataLen = (temp[3] & 0xFF) + ((temp[4] & 0xFF) * 256);
					// A length byte under 64 is a single frame whose data is copied and whose
					// length is returned.
					if (totalLen < 64)
					{
						for (i = 0; i < totalLen + 1; i++)
						{
							data[i] = temp[i + 1];
						}
						return totalLen;
					}
					else if (totalLen == 0xBF)
					{
						// accumulate the payload length frame by frame
						dataLen = 0;
						// Frame walk: at each 64-byte boundary the length byte is read. 0xBF adds
						// 63, a value from 1 to 63 copies that many final bytes and returns, and 0
						// returns what was counted. A 0xBF frame followed by a final length of 10
						// gives 73.
						j = 0;
						for (i = 0; (i + j) < 4096; i++)
						{
							if ((i + j) % 64 == 0)
							{
								totalLen = temp[i + j] & 0xFF; /* len */
								if (totalLen == 0xBF)
								{
									dataLen += 63;
								}
								else if (totalLen < 64 && totalLen > 0)
								{
									dataLen += totalLen;
									j++;
									for (int k = 0; k < totalLen; k++)
									{
										data[i + k] = temp[i + j + k];
									}
									return dataLen;
								}
								else if (totalLen == 0)
								{
									return dataLen;
								}
								j++;
							}
							data[i] = temp[i + j];
						}
						return dataLen;
					}
					else
					{
						return 0;
					}
				}
			}
	
			return 0;
		}
	}

	/**
	 * Marks the connection as closing, waits for any in-flight transfer, then releases the
	 * interface and closes the connection. It returns false, leaving the connection open, if the
	 * interface cannot be released in three tries.
	 */
	private boolean close()
	{
		if(IDT_Device.getUSBBypass()) 
		{ 
			return true; 
		}
		// Most read and write paths check toClose before each transfer and return 0, so no new
		// transfer starts after this; findUsbHidDevice clears it again.
		toClose = true;
		
		// The do-while always sleeps at least 50 ms; a transfer in flight can last up to its own
		// timeout, 2300 ms for writes.
		do
		{
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		while (waitingForBulkTransfer);
	
		if (epIn != null)
		{
			epIn = null;
		}
	
		if (connection != null)
		{
			int i = 0;
			boolean res = false;
			// Three attempts, 500 ms apart; i reaches 3 only when all of them fail.
			for (i = 0; i < 3; i++)
			{
				res = connection.releaseInterface(usbInterface);
				if (res)
					break;
	
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			if (i >= 3)
			{
				UMLog.i(TAG, "Could not close the USB connection " + connection.getSerial());
				return false;
			}
	
			// connection and usbInterface are cleared only after a successful release, so a later
			// call retries with the same objects.
			connection.close();
			usbInterface = null;
			connection = null;
		}
		System.gc();
		return true;
	}
	
	/**
	 * Sends a zero-length output transfer, repeating up to 10 times until one returns 0; in bypass
	 * mode it passes null to the listener instead. Without a connection it returns 0 at once,
	 * bypass mode included.
	 */
	public int writeNothing() {
		if (connection == null) {
			return 0;	
		}
		
		int res = 0;
		
		int iii=0;
		do
		{
			iii++;
			if (toClose)
				return 0;
			
			waitingForBulkTransfer = true;
			
			if(IDT_Device.getUSBBypass() == true)
			{
				m_recListener.usbBypassData(null);
				res = 0;
			}
			else
			{
				res = connection.bulkTransfer(epOut, null, 0, 2300);
			}
			
			waitingForBulkTransfer = false;
			UMLog.i("**USB bulkTransfer**", "write res=" + res);
		} while (res != 0 && iii<10);
		
		return res;
	}
	
	/**
	 * Sends a command through the bypass listener or over epOut, in the framing the device type
	 * expects; returns the byte count of the last transfer, or 0 when nothing was sent.
	 */
	private int write(byte[] command, int length)
	{
		if (IDT_Device.getUSBBypass())
		{
			byte[] temp = null;
			
			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III || Common.getDeviceType() == DEVICE_TYPE.DEVICE_PIP_READER
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB)
			{
				// In bypass mode these types drop the command's first byte: a 10-byte command
				// passes 9 bytes.
				temp = new byte[length-1];
				
				System.arraycopy(command, 1, temp, 0, temp.length);				
			}
			else
			{
				temp = new byte[length];
				
				System.arraycopy(command, 0, temp, 0, temp.length);
			}
			
			m_recListener.usbBypassData(temp);
			
			return temp.length;
		}
		else
		{
			if (length <= 0)
				return 0;
	
			if (connection == null)
			{
				return 0;
			}
	
			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800)
			{
				return write_VP8800(command, length);
			}
	
			int res = 0;
	
			if (length >= 64)
			{
				// Long commands are cut into 64-byte frames, each led by a marker: 0xBF on frames
				// that continue, and on the last frame the count of bytes it carries. len adds one
				// marker per 63 data bytes: 100 bytes give (99 / 63) + 1 + 100 = 102.
				int len = (length - 1) / 63 + 1 + length;
				byte[] com1 = new byte[len];
				int j = 0;
				for (int i = 0; i < len; i++)
				{
					// For 100 bytes, frame 0 gets 0xBF and command bytes 0-62. At i = 64, 38 bytes
					// remain, so the marker is 100 % 63 = 37, and bytes 65-101 take command bytes
					// 63-99 (i - j with j = 2). A last frame of exactly 64 bytes, as with 126
					// bytes, gets marker 63.
					if (i % 64 == 0)
					{
						j++;
						if (len - i > 64)
							com1[i] = (byte) 0xBF;
						else if (len - i < 64)
							com1[i] = (byte) (length % 63); // remainder
						else
							com1[i] = (byte) 63; // max 63
					}
					else
					{
						com1[i] = command[i - j];
					}
				}
	
				int iii=0;
				
				// Each frame goes out as its own 64-byte transfer, the last one zero-padded; only
				// the last result is returned, and no frame is retried.
				for (iii = 0; iii * 64 < len; iii++)
				{
					byte[] temp = new byte[64];
					if ((iii + 1) * 64 > len)
					{
						System.arraycopy(com1, 64 * iii, temp, 0, len - iii * 64);
					}
					else
					{
						System.arraycopy(com1, 64 * iii, temp, 0, 64);
					}
					if (toClose)
						return 0;
					waitingForBulkTransfer = true;
					res = connection.bulkTransfer(epOut, temp, 64, 2300);
					waitingForBulkTransfer = false;
					
					UMLog.i("**USB bulkTransfer 1**", "write res=" + res);
				}
			}
			else
			{
				// Short commands for these types go out as one zero-padded 64-byte frame led by
				// the length, retried up to 10 times while the transfer returns 0 or less.
				if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA || Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
						|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III || Common.getDeviceType() == DEVICE_TYPE.DEVICE_PIP_READER
						|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB
						|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000
						|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800)
				{
					byte[] com1 = new byte[64];
					com1[0] = (byte) (length);
					System.arraycopy(command, 0, com1, 1, length);
					for (int i = length + 1; i < 64; i++)
					{
						com1[i] = 0;
					}
					
					int iii=0;
					do
					{
						iii++;
						if (toClose)
							return 0;
						
						waitingForBulkTransfer = true;
						res = connection.bulkTransfer(epOut, com1, 64, 2300);
						waitingForBulkTransfer = false;
						UMLog.i("**USB bulkTransfer 2**", "write res=" + res);
					} while (res <= 0 && iii<10);
				}
				else
				{
					// Other types send exactly length + 1 bytes, length byte first, once.
					byte[] com1 = new byte[length + 1];
					com1[0] = (byte) length;
					System.arraycopy(command, 0, com1, 1, length);
					if (toClose)
						return 0;
	
					waitingForBulkTransfer = true;
					res = connection.bulkTransfer(epOut, com1, length + 1, 2300);
					waitingForBulkTransfer = false;
					UMLog.i("**USB bulkTransfer 3**", "write res=" + res);
				}
			}
			UMLog.i("**USB SEND**", "write res=" + res);
			return res;
		}
	}

	/**
	 * Firmware-path write: same bypass handling as write, but for some types long commands use
	 * start, middle and end frame markers.
	 */
	private int write_fw(byte[] command, int length)
	{
		if (IDT_Device.getUSBBypass())
		{
			byte[] temp = null;
			
			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III || Common.getDeviceType() == DEVICE_TYPE.DEVICE_PIP_READER
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000
					|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB)
			{
				temp = new byte[length-1];
				
				System.arraycopy(command, 1, temp, 0, temp.length);
			}
			else
			{
				temp = new byte[length];
				
				System.arraycopy(command, 0, temp, 0, temp.length);
			}
			
			m_recListener.usbBypassData(temp);
			
			return temp.length;
		}
		else
		{
			if (length <= 0)
				return 0;
	
			if (connection == null)
			{
				return 0;
			}
	
			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800)
			{
				return write_VP8800(command, length);
			}
	
			int res = 0;
	
			if (length >= 64)
			{
				// Frames skip the command's first byte and are marked 0x02, 0x03 and 0x04 for
				// first, middle and last. For 100 bytes, len = (99 / 63) + 1 + 99 = 101 and times
				// = 2; frame 0 takes bytes 1-63, frame 1 bytes 64-99.
				if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000 || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800)// NGA Port
				{
					int len = (length - 1) / 63 + 1 + (length - 1);
					byte[] com1 = new byte[len];
	
					int times = len / 64 + 1;
					for (int i = 0; i < times; i++)
					{
						if (i == times - 1)
						{
							com1[i * 64] = 0x04;
							System.arraycopy(command, 63 * i + 1, com1, 64 * i + 1, length - 1 - i * 63);
						}
						else if (i == 0)
						{
							com1[0] = 0x02;
							System.arraycopy(command, 1, com1, 1, 63);
						}
						else
						{
							com1[i * 64] = 0x03; // max 63
							System.arraycopy(command, 63 * i + 1, com1, 64 * i + 1, 63);
						}
					}
	
					for (int i = 0; i * 64 < len; i++)
					{
						byte[] temp = new byte[64];
						if ((i + 1) * 64 > len)
						{
							System.arraycopy(com1, 64 * i, temp, 0, len - i * 64);
						}
						else
						{
							System.arraycopy(com1, 64 * i, temp, 0, 64);
						}
						if (toClose)
							return 0;
						waitingForBulkTransfer = true;
						res = connection.bulkTransfer(epOut, temp, 64, 2300);
						waitingForBulkTransfer = false;
						UMLog.i("**USB bulkTransfer 1**", "write res=" + res);
					}
	
				}
				else if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB) // Neo2 USB
				{
					// Same markers, but including the command's first byte, 63 bytes per frame:
					// 130 bytes give frames of 63, 63 and 130 % 63 = 4. Since length is at least
					// 64 here, there are always two or more frames, so the first and last markers
					// never fall on the same frame.
					int times = length / 63;
					if (length % 63 != 0)
						times++;
					for (int i = 0; i < times; i++)
					{
						byte[] temp = new byte[64];
						if (i == times - 1)
						{
							temp[0] = 0x04;
							System.arraycopy(command, 63 * i, temp, 1, length % 63 == 0 ? 63 : length % 63);
						}
						else if (i == 0)
						{
							temp[0] = 0x02;
							System.arraycopy(command, 0, temp, 1, 63);
						}
						else
						{
							temp[0] = 0x03; // max 63
							System.arraycopy(command, 63 * i, temp, 1, 63);
						}
						UMLog.i("**USB bulkTransfer 1**", "toClose=" + toClose);
						if (toClose)
							return 0;
						UMLog.i("**USB bulkTransfer 1**", "epOut Address=" + epOut.getAddress());
						waitingForBulkTransfer = true;
						res = connection.bulkTransfer(epOut, temp, 64, 2300);
						waitingForBulkTransfer = false;
						UMLog.i("**USB bulkTransfer 1**", "write res=" + res);
					}
				}
				else
				{
					// Same framing as write's long path.
					int len = (length - 1) / 63 + 1 + length;
					byte[] com1 = new byte[len];
					int j = 0;
	
					for (int i = 0; i < len; i++)
					{
						if (i % 64 == 0)
						{
							j++;
							if (len - i > 64)
								com1[i] = (byte) 0xBF;
							else if (len - i < 64)
								com1[i] = (byte) (length % 63); // reminder
							else
								com1[i] = (byte) 63; // max 63
						}
						else
						{
							com1[i] = command[i - j];
						}
					}
	
					int iii;
					for (iii = 0; iii * 64 < len; iii++)
					{
						byte[] temp = new byte[64];
						if ((iii + 1) * 64 > len)
						{
							System.arraycopy(com1, 64 * iii, temp, 0, len - iii * 64);
						}
						else
						{
							System.arraycopy(com1, 64 * iii, temp, 0, 64);
						}
						if (toClose)
							return 0;
						waitingForBulkTransfer = true;
						res = connection.bulkTransfer(epOut, temp, 64, 2300);
						waitingForBulkTransfer = false;
						UMLog.i("**USB bulkTransfer 1**", "write res=" + res);
					}

					// If the last frame's transfer failed, the first 64 bytes of com1 are resent;
					// iii already equals the frame count, so 2 frames leave up to 8 retries.
					while (res <= 0 && iii < 10)
					{
						iii++;
						res = connection.bulkTransfer(epOut, com1, 64, 2300);
						UMLog.i("**USB bulkTransfer 1**", "write res=" + res);
					}

					return res;
				}
			}
			else
			{
				if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
						|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III || Common.getDeviceType() == DEVICE_TYPE.DEVICE_PIP_READER
						|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB
						|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000
						|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800)
				{
					byte[] com1 = new byte[64];
					// Short firmware frames for these types start with 0x01 instead of the length.
					com1[0] = 0x01;
					System.arraycopy(command, 0, com1, 1, length);
					for (int i = length + 1; i < 64; i++)
					{
						com1[i] = 0;
					}
					
					int iii=0;
					do
					{
						iii++;
						if (toClose)
							return 0;
						
						waitingForBulkTransfer = true;
						res = connection.bulkTransfer(epOut, com1, 64, 2300);
						waitingForBulkTransfer = false;
						UMLog.i("**USB bulkTransfer 2**", "write res=" + res);
					} while (res <= 0 && iii<10);
					
					return res;
				}
				else if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA || Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II)
				{
					byte[] com1 = new byte[64];
					com1[0] = (byte) (length);
					System.arraycopy(command, 0, com1, 1, length);
					for (int i = length + 1; i < 64; i++)
					{
						com1[i] = 0;
					}
					int iii=0;
					do
					{
						iii++;
						if (toClose)
							return 0;
						
						waitingForBulkTransfer = true;
						res = connection.bulkTransfer(epOut, com1, 64, 2300);
						waitingForBulkTransfer = false;
						UMLog.i("**USB bulkTransfer 2**", "write res=" + res);
					} while (res <= 0 && iii<10);
					
					return res;
				}
				else
				{
					// Other types: exactly length + 1 bytes, length first, in one attempt.
					byte[] com1 = new byte[length + 1];
					com1[0] = (byte) length;
					System.arraycopy(command, 0, com1, 1, length);
					if (toClose)
						return 0;
	
					waitingForBulkTransfer = true;
					res = connection.bulkTransfer(epOut, com1, length + 1, 2300);
					waitingForBulkTransfer = false;
					UMLog.i("**USB bulkTransfer 3**", "write res=" + res);
				}
			}
	
			return res;
		}
	}

	/**
	 * Commands of up to 63 bytes go out as one 0x01-led frame retried up to 10 times; longer ones
	 * go out as 0x02, 0x03 and 0x04 marked frames of 63 bytes, each sent once.
	 */
	private int write_VP8800(byte[] command, int length)
	{
		int res = 0;
		byte[] com1 = new byte[64];
		int index = 0;

		if (length <= 63)
		{
			com1[0] = 0x01;
			System.arraycopy(command, 0, com1, 1, length);
			for (int i = length + 1; i < 64; i++)
			{
				com1[i] = 0;
			}

			int iii = 0;
			
			do
			{
				iii++;
				if (toClose)
					return 0;
	
				waitingForBulkTransfer = true;
				res = connection.bulkTransfer(epOut, com1, 64, 2300);
				waitingForBulkTransfer = false;
				UMLog.i("**USB bulkTransfer 2**", "write res=" + res);
			} while (res <= 0 && iii<10);
		}
		else
		{
			int count = length / 63;
			if (length % 63 != 0)
				count++;

			for(int j=0;j<count;j++)
			{
				// com1 is reused, so its data bytes are zeroed before each frame; 130 bytes give
				// count 3 and copies of 63, 63 and 4 bytes.
				for(int i=1;i<64;i++)
				{
					com1[i] = 0;
				}
				if(j==0)
				{
					com1[0] = 0x02;
				}
				else if(j==count-1)
				{
					com1[0] = 0x04;
				}
				else
				{
					com1[0] = 0x03;
				}
				System.arraycopy(command, index, com1, 1, length - index > 63 ? 63 : length - index);
				index += 63;
				if (toClose)
					return 0;

				waitingForBulkTransfer = true;
				res = connection.bulkTransfer(epOut, com1, 64, 2300);
				waitingForBulkTransfer = false;
				UMLog.i("**USB bulkTransfer 1**", "write res=" + res);
			}
		}
		
		UMLog.i("**USB SEND**", "write res=" + res);
		return res;
	}

	/**
	 * Gets the result of USB detached events, and communicate it back to the app that
	 * uses the USB interface.
	 */
	private BroadcastReceiver	mUsbReceiver			= new BroadcastReceiver()
														{
															public void onReceive(Context context, Intent intent)
															{
																String action = intent.getAction();

																// Only detach events of a device matching VID and
																// PID are reported; the connection is not closed
																// here.
																if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED))
																{
																	UsbDevice device = (UsbDevice) intent
																			.getParcelableExtra(UsbManager.EXTRA_DEVICE);
																	if (device != null)
																	{
																		if (device.getVendorId() == VID && (device.getProductId() == PID))
																		{
																			UMLog.i(TAG, "USB device detached: " + device.getVendorId());
	
																			// Both callbacks must be set, though only _usbMsg is
																			// called.
																			if (_usbMsg != null && _msg != null)
																			{
																				_usbMsg.onDeviceDetached();
																			}
																		}
																	}
																}
															}
														};

	/**
	 * Gets the permission which user have granted to allow this app communicating with a USB
	 * device.
	 */
	private BroadcastReceiver	mPermissionReceiver		= new PermissionReceiver(new IPermissionListener()
														{
															// A denial arriving by broadcast is only logged; the
															// re-request in init's listener runs only during a
															// device search.
															@Override
															public void onPermissionDenied(UsbDevice d)
															{
																UMLog.i(TAG, "Permission denied on " + d.getDeviceId());
															}
														}
			);

	/**
	 * Callback for a matched device that lacks permission; findUsbHidDevice calls it before
	 * opening, PermissionReceiver after the user refuses.
	 */
	private interface IPermissionListener
	{
		void onPermissionDenied(UsbDevice d);
	}

	/**
	 * Handles the ACTION_USB_PERMISSION broadcast that pi produces.
	 */
	private class PermissionReceiver extends BroadcastReceiver
	{
		private final IPermissionListener	mPermissionListener;

		/**
		 * Constructor
		 * 
		 * @param permissionListener
		 */
		private PermissionReceiver(IPermissionListener permissionListener)
		{
			mPermissionListener = permissionListener;
		}

		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (action.equals(ACTION_USB_PERMISSION))
			{
				synchronized (this)
				{
					UMLog.i(TAG, "ACTION_USB_PERMISSION received, asking permission to user");
					UsbDevice dev = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					// The grant extra defaults to false, so a broadcast without it counts as a
					// denial; a grant outside bypass mode is reported as an attach.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
					{
						if(!(IDT_Device.getUSBBypass()))
						{
							UMLog.i(TAG, "User granted permission");
							_usbMsg.onDeviceAttached();	
						}						
					}
					else
					{
						UMLog.i(TAG, "User denied permission");
						mPermissionListener.onPermissionDenied(dev);
					}
				}
			}
		}
	}

	/**
	 * Retries initWithThread every two seconds, after a 300 ms start delay, until it succeeds or
	 * mManager is null.
	 */
	private class CheckDeviceThread extends Thread
	{
		boolean	res	= false;

		@Override
		public void run()
		{
			try
			{
				sleep(300);
			}
			catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}

			while (!res)
			{
				if (mManager == null)
				{
					break;
				}
				// A false result, including the one returned while another search holds
				// _inThreadLoop, just waits for the next round.
				res = initWithThread();
				try
				{
					sleep(2000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Background reader that, while isRunning, delivers unsolicited messages: notifications for
	 * one pair of device types, card and LCD data for the rest.
	 */
	private class listenForDataOnThread extends Thread
	{
		/**
		 * Cleared by disableListen; read only at the top of each pass.
		 */
		private boolean	isRunning	= true;

		public void run()
		{
			byte[] tmp = new byte[4096];
			while (isRunning)
			{
				if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II || Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA)
				{
					// For these two types the thread reads only while notifications are on and no
					// command runs.
					if (!(IDT_Device.isNotificationOn) || IDT_Device.isCommandRunning)
					{
						try
						{
							Thread.sleep(PAUSE_COMMAND_READ);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						continue;
					}

					IDT_Device.isCheckingNotification = true;
					int length = _readMessage(tmp);
					if (length > 0)
					{
						// The notification loses its first three and last three bytes: a 20-byte
						// message yields 14.
						byte[] data = new byte[length - 6];
						System.arraycopy(tmp, 3, data, 0, length - 6);
						UMLog.i("listenForDataOnThread", "got: " + Common.getByteArrDesc(data));
						_msg.usb_onReceiveMsgGetICCNotifyInfo(data);
					}
					try
					{
						Thread.sleep(PAUSE_COMMAND_READ);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					IDT_Device.isCheckingNotification = false;
				}
				else
				{
					// One device type reads whenever no command runs and the reader is not in
					// boot-loader mode; the others also need burst mode and auto-poll on.
					if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB) {
						if (IDT_Device.isCommandRunning || Common.getBootLoaderMode() == true) {
							try {
								Thread.sleep(PAUSE_COMMAND_READ);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
					}
					else if ((!IDT_Device.isBurstModeOn || !IDT_Device.isAutoPollOn || IDT_Device.isCommandRunning) || Common.getBootLoaderMode() == true)
					{
						try
						{
							Thread.sleep(PAUSE_COMMAND_READ);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}

						// without burst mode, report the poll result once the reader is idle
						if (!IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn
								&& (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V
								|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB
								|| Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800))
						{
							try
							{
								// Auto-poll without burst mode: after a further 950 ms, if no
								// command is running, a poll result is reported as a card event.
								Thread.sleep(950);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							if (!IDT_Device.isCommandRunning)
							{
								// Types outside the three listed get result code 61092 directly.
								if(Common.getDeviceType() != DEVICE_TYPE.DEVICE_VP3300_AJ_USB &&
										!(Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB) && !(Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB))
								{
									IDTMSRData card = new IDTMSRData();
									card.result = 61092;
									_msg.usb_onReceiveMsgCardData(card);
								}
								else // VP3300 can be either an MSR or a CTLS transaction
								{
									if (IDT_Device.isMonitorCtlsData) // MSR transaction
									{
										IDTMSRData card = new IDTMSRData();
										int len = 0;

										// With isMonitorCtlsData set, a fixed command is sent
										// through sendCommand with a one-second timeout. A length
										// field over 7 in reply bytes 12-13 means card data,
										// parsed by Common.parseCardData3in1; otherwise code 61092
										// is reported.
										byte[] command = Common.getByteArray("105669564F7465636832000340000096E2");
										byte[] data = sendCommand(command, 1);

										if (data != null && data.length > 13)
										{
											len = (data[12] & 0xFF) * 256 + (data[13] & 0xFF);
										}

										if (len > 7)
										{
											Common.parseCardData3in1(data, card);
											UMLog.i("listenForDataOnThread", "got: " + Common.getByteArrDesc(data));
											_msg.usb_onReceiveMsgCardData(card);
										}
										else
										{
											card.result = 61092;
											_msg.usb_onReceiveMsgCardData(card);
										}
									}
									else
									{
										IDTMSRData card = new IDTMSRData();
										card.result = 61092;
										_msg.usb_onReceiveMsgCardData(card);
									}
								}
							}
						}
						continue;
					}

					IDT_Device.isCheckingNotification = true;
					try
					{
						Thread.sleep(PAUSE_COMMAND_READ);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					// isThreadReading lets read_KioskIII end this read as soon as a command
					// starts.
					IDT_Device.isThreadReading = true; // lock read command
					int length = read_KioskIII(tmp); // command and normal messages share this read
					IDT_Device.isThreadReading = false; // release the lock
					if (length > 0)
					{
						if (length > 10)
						{
							// drop leading 11-byte UI messages
							while (length > 0 && tmp[0] == 0x45 && tmp[1] == 0x00 && tmp[2] == 0x55)
							{
								// Leading 11-byte messages starting 0x45 0x00 0x55 are removed and
								// the rest is moved to the front: a 30-byte read with one such
								// prefix keeps 19 bytes. If nothing is left, the pass ends without
								// a callback.
								length = length - 11;
								if (length >= 0)
								{
									if (length > 0)
									{
										byte[] temp = new byte[length];
										System.arraycopy(tmp, 11, temp, 0, length);
										Arrays.fill(tmp, (byte) (0x00));
										System.arraycopy(temp, 0, tmp, 0, length);
									}
									else
									{
										Arrays.fill(tmp, (byte) (0x00));
										break;
									}
								}
							}
							if (length <= 0)
								continue;
						}
						if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB) // Neo2 USB
						{
							UMLog.i("**listenForDataOnThread**", "read_KioskIII" + Common.base16Encode(tmp) + "\n"); 
							// For this type, messages with 0x61 0x01 or 0xEE 0xF0 at bytes 10-11
							// are dropped, and 0x61 0xFF is an LCD event parsed as in readMessage.
							if (length > 12 && tmp[10] == (byte) 0x61 && tmp[11] == (byte) 0x01)
							{
								try
								{
									Thread.sleep(PAUSE_COMMAND_READ);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
								continue;
							}
							else if (length > 12 && tmp[10] == (byte) 0xEE && tmp[11] == (byte) 0xF0)
							{
								try
								{
									Thread.sleep(PAUSE_COMMAND_READ);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
								continue;
							}
							else if (length > 20 && tmp[10] == (byte) 0x61 && tmp[11] == (byte) 0xFF)
							{
								int dataLen = ((tmp[12] << 8) | tmp[13]);
								IDTLCDData lcdData = new IDTLCDData();
								lcdData.screenID = (tmp[14] << 8) | tmp[15];
								lcdData.objectID = (tmp[16] << 8) | tmp[17];
								// screen name
								int chIdx = 18;
								int chIdx2 = 18;
								while (tmp[chIdx] != 0x00)
								{
									chIdx++;
								}
								byte[] bytes = new byte[chIdx - chIdx2];
								System.arraycopy(tmp, chIdx2, bytes, 0, bytes.length);
								lcdData.screenName = new String(bytes);

								// object name
								chIdx2 = chIdx + 1;
								chIdx++;
								while (tmp[chIdx] != (byte) 0x00)
								{
									chIdx++;
								}
								bytes = new byte[chIdx - chIdx2];
								System.arraycopy(tmp, chIdx2, bytes, 0, bytes.length);
								lcdData.objectName = new String(bytes);

								// check if long pressed
								if (dataLen > 4 + lcdData.screenName.length() + 1 + lcdData.objectName.length() + 1)
								{
									lcdData.longPressed = tmp[20 + lcdData.screenName.length() + lcdData.objectName.length()];
								}
								_msg.usb_onReceiveMsgLcdData(lcdData);
								try
								{
									Thread.sleep(PAUSE_COMMAND_READ);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
								continue;
							}
						}
						else if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB) // VP3300 USB
						{
							// For this type, 0x02 0xA0 and 0xEE 0xF0 at bytes 10-11 are reported
							// as result codes 61088 and 61168 instead of card data.
							if (length > 12 && tmp[10] == (byte) 0x02 && tmp[11] == (byte) 0xA0)
							{
								IDTMSRData card = new IDTMSRData();
								card.result = 61088;
								_msg.usb_onReceiveMsgCardData(card);

								try
								{
									Thread.sleep(PAUSE_COMMAND_READ);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
								continue;
							}
							else if (length > 12 && tmp[10] == (byte) 0xEE && tmp[11] == (byte) 0xF0)
							{
								IDTMSRData card = new IDTMSRData();
								card.result = 61168;
								_msg.usb_onReceiveMsgCardData(card);

								try
								{
									Thread.sleep(PAUSE_COMMAND_READ);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
								continue;
							}
						}

						// Anything else is decoded by Common.processCTLSData and delivered as card
						// data.
						byte[] data = new byte[length];
						System.arraycopy(tmp, 0, data, 0, length);

						IDTMSRData card = new IDTMSRData();
						Common.processCTLSData(data, card);

						UMLog.i("listenForDataOnThread", "got: " + Common.getByteArrDesc(data));
						_msg.usb_onReceiveMsgCardData(card);

					}

					try
					{
						Thread.sleep(PAUSE_COMMAND_READ);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					IDT_Device.isCheckingNotification = false;
				}
			}
			// Clearing the reference here lets enableListen start a new thread after a stop.
			listenThread = null;
		}
	}

	/**
	 * Collects a control-transfer reply 8 bytes at a time and hands it to the waiting sender
	 * through secureMagBuf.
	 */
	private class CommandDataReceiver extends Thread
	{
		public void run()
		{
			// At most 80 passes, each after a 30 ms pause plus a control read with no timeout.
			while (dataCount < 80)
			{
				try
				{
					sleep(PAUSE_COMMAND_READ);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}

				byte[] ret;

				int length = readCommandBuffer();
				UMLog.i(TAG, "Command response length received: " + length);

				if (length > 0)
				{
					// A report identical to the previous one ends the reply: it is not appended,
					// and what was gathered so far is decoded. A malformed result also reports
					// failure code 102.
					if (isDataRepeated() == true)
					{
						ret = trimCommandResponse(Common.getBytesFromHexString(cmdBufferRet));

						if (ret == null)
						{
							// Wrong data
							UMLog.i(TAG, "Wrong command response received: " + cmdBufferRet);
							_msg.usb_onReceiveMsgFailureInfo(102);
							secureMagBuf = null;
							break;
						}

						UMLog.i(TAG, "Command response received: " + Common.getHexStringFromBytes(ret));
						secureMagBuf = new byte[ret.length];
						System.arraycopy(ret, 0, secureMagBuf, 0, ret.length);
						break;
					}

					cmdBufferRet += Common.getHexStringFromBytes(cmdBuffer);
				}
				else
				{
					// With no report this pass and at least 16 hex characters (one full report)
					// gathered, the reply is decoded; an empty accumulation just keeps polling.
					if (cmdBufferRet.length() >= 16)
					{
						ret = trimCommandResponse(Common.getBytesFromHexString(cmdBufferRet));

						if (ret == null)
						{
							// Wrong data
							UMLog.i(TAG, "Wrong command response received: " + cmdBufferRet);
							secureMagBuf = null;
							break;
						}

						UMLog.i(TAG, "Command response received: " + Common.getHexStringFromBytes(ret));
						secureMagBuf = new byte[ret.length];
						System.arraycopy(ret, 0, secureMagBuf, 0, ret.length);
						break;
					}
				}

				dataCount++;
			}

			// After 80 passes the result is a single zero byte. Clearing waitingForResult
			// afterwards releases the blocked sender.
			if (dataCount >= 80)
			{
				dataCount = 0;
				// return empty
				secureMagBuf = new byte[1];
				secureMagBuf[0] = 0x00;
			}

			// set completed
			waitingForResult = false;
		}

	}

	/**
	 * Swipe poller with three strategies chosen by device type: a control-transfer read loop with
	 * no timeout, a command-driven poll, or a plain readMSR loop counted against swipeTimeoutSec.
	 */
	private class SwipeDataReceiver extends Thread
	{
		/**
		 * Set by close() or on success; each loop checks it before its next pass.
		 */
		private boolean	swipeCancelled	= false;

		public void run()
		{
			byte[] cardData = null;
			int length = 0;

			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_SECUREMAG || Common.getDeviceType() == DEVICE_TYPE.DEVICE_SECUREMAG_KB) // for SecureMag
			{
				while (!swipeCancelled)
				{
					try
					{
						swipeBuffer = new byte[1024];
						// A fresh 1024-byte buffer each pass, so the zeros parseCardData trims
						// belong to this report only.
						length = readBuffer(swipeBuffer);
						if (length > 0)
						{
							// trailing zero bytes of the HID report are trimmed
							cardData = parseCardData(swipeBuffer);

							// Data starting with 0x02 and ending with 0x03 must pass both checks
							// before reaching onDeviceMSRData; data starting with 0x00 and ending
							// with 0x0D is passed as is; anything else is logged and dropped.
							if (cardData != null && cardData.length > 0)
							{
								if ((cardData[0] == 0x02) && (cardData[cardData.length - 1] == 0x03))
								{
									// Card data bytes
									if (checkLRCAndChecksum(cardData) == true)
									{
										UMLog.i(TAG, "Card data received: " + Common.getHexStringFromBytes(cardData));

										_usbMsg.onDeviceMSRData(cardData);
									}
									else
									{
										// Card data error
										UMLog.e(TAG, "Card data error: " + Common.getHexStringFromBytes(cardData));

										_msg.usb_onReceiveMsgFailureInfo(103);
									}
								}
								else if (cardData[0] == 0x00 && (cardData[cardData.length - 1] == 0x0D))
								{
									// Printable text
									UMLog.i(TAG, "Card data received: clean text cannot shown shown in Log");
									_usbMsg.onDeviceMSRData(cardData);
								}
								else
								{
									// Unknown
									UMLog.i(TAG, "Filtered non-MSR data: " + Common.getHexStringFromBytes(cardData));
								}
							}
						}
						else
						{
							try
							{
								Thread.sleep(PAUSE_SWIPE_READ);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
					}
					// Exception may be thrown and caused App to crash.
					catch (Exception e)
					{
						// An exception ends only the current pass; the loop keeps running until
						// cancelled.
						UMLog.e(TAG, "Exception caught: " + e.getMessage());
					}
				}
				waitingForResult = false;
				
				return;
			}

			// Polls by sending a fixed command every 100 ms until a window of swipeTimeoutSec
			// seconds ends or the swipe is cancelled.
			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA)
			{
				// poll the reader for card data until timeout or cancel
				long startTime = System.currentTimeMillis();
				long endTime = startTime;
				while (endTime - startTime <= swipeTimeoutSec * 1000 && !swipeCancelled)
				{
					byte[] cmd = new byte[] { 0x02, 0x05, 0x00, 0x73, 0x46, 0x51, 0x01, 0x30, 0x55, 0x3B, 0x03 };
					// enableSwipe raises waitingForResult before this thread starts, so the first
					// sendCommand here is rejected with null and clears the flag; later passes
					// send normally.
					cardData = sendCommand(cmd, 1);
					if (cardData != null && cardData.length > 3)
					{
						// A reply whose byte 3 is not 0x15 is card data, parsed and delivered, and
						// ends the swipe.
						if (cardData[3] != 0x15)
						{
							swipeCancelled = true;
							IDTMSRData card = new IDTMSRData();
							Common.Response.parseCardDataAugusta(cardData, card);
							UMLog.i(TAG, "got: " + Common.getByteArrDesc(cardData));
							_msg.usb_onReceiveMsgCardData(card);
							break;
						}
						IDTMSRData card = new IDTMSRData();
						// The error code is 10, unless byte 1 is 0x03, in which case it comes from
						// bytes 4-5, high byte first. Code 34048 keeps polling; any other code is
						// reported and ends the swipe.
						card.result = 10;
						if (cardData[1] == 0x03)
						{
							card.result = (cardData[5] & 0xFF) + (cardData[4] & 0xFF) * 256;
						}
						UMLog.i(TAG, "got: Error Code " + card.result);
						if (card.result != 34048)
						{
							swipeCancelled = true;
							_msg.usb_onReceiveMsgCardData(card);
							break;
						}
					}
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					endTime = System.currentTimeMillis();
				}
				if (endTime - startTime > swipeTimeoutSec * 1000)
				{
					// Inside this class, close() resolves to SwipeDataReceiver.close, so on
					// timeout only the cancel flag is set and the connection stays open.
					close();
					_msg.usb_onReceiveMsgSwipeTimeout();
				}
				waitingForResult = false;
				IDT_Device.isCommandRunning = false;
				// readyForCardSwipe is raised again once this branch finishes.
				IDT_Device.readyForCardSwipe = true;
				return;
			}

			// Each empty pass costs two 100 ms sleeps plus readMSR's transfer of up to 300 ms, so
			// the default 200 empty reads take from 40 s to about 100 s.
			while (swipeCount < swipeTimeoutSec && !swipeCancelled)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				length = readMSR(swipeBuffer);
				if (length > 0)
				{
					swipeCancelled = true;
				}
				else
				{
					swipeCount++;
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					continue;
				}

				IDTMSRData card = new IDTMSRData();
				cardData = new byte[length];
				System.arraycopy(swipeBuffer, 0, cardData, 0, length);
				// The layout is chosen by header: 0x02 at byte 0 with byte 3 in the listed set
				// goes to parseCardData, 0x02 at byte 1 with byte 4 in the set goes to the second
				// parser, and anything else goes to parseCardClearData.
				if ((cardData[0] == 0x02)
						&& (cardData[3] == (byte) 0x80 || cardData[3] == (byte) 0x81 || cardData[3] == (byte) 0x83 || cardData[3] == (byte) 0x84
								|| cardData[3] == (byte) 0x85 || cardData[3] == (byte) 0x86 || cardData[3] == (byte) 0xC0))
				{
					Common.Response.parseCardData(cardData, card, 0);
				}
				else if ((cardData[1] == 0x02)
						&& (cardData[4] == (byte) 0x80 || cardData[4] == (byte) 0x81 || cardData[4] == (byte) 0x83 || cardData[4] == (byte) 0x84
								|| cardData[4] == (byte) 0x85 || cardData[4] == (byte) 0x86 || cardData[4] == (byte) 0xC0))
				{
					Common.Response.parseCardDataUniPay(cardData, card);
				}
				else
				{
					Common.Response.parseCardClearData(cardData, card);
				}
				// The log shows the whole swipeBuffer, not only the length bytes copied into
				// cardData.
				UMLog.i(TAG, "got: " + Common.getByteArrDesc(swipeBuffer));
				_msg.usb_onReceiveMsgCardData(card);
				break;
			}
			if (swipeCount >= swipeTimeoutSec)
			{
				// As above, this close() is SwipeDataReceiver.close, which only sets the cancel
				// flag.
				close();
				_msg.usb_onReceiveMsgSwipeTimeout();
			}
			waitingForResult = false;
			IDT_Device.isCommandRunning = false;
		}

		private void close()
		{
			swipeCancelled = true;
		}

		/**
		 * Cuts trailing zeros: 02 41 03 00 00 becomes 3 bytes. When only byte 0 is non-zero it
		 * returns null; an all-zero buffer gives an empty array, which the caller's length check
		 * drops.
		 */
		private byte[] parseCardData(byte[] data)
		{
			int pos = 0;

			// trim zeroes at the back
			for (pos = data.length - 1; pos >= 0; pos--)
			{
				if (data[pos] != 0)
				{
					break;
				}
			}

			if (pos == 0)
			{
				return null;
			}

			byte[] ret = new byte[pos + 1];
			System.arraycopy(data, 0, ret, 0, pos + 1);

			return ret;
		}

		/**
		 * Perform LRC and checksum to check the correctness of Card data
		 * 
		 * @param data
		 * @return LRC and checksum are correct or not
		 */
		private boolean checkLRCAndChecksum(byte[] data)
		{
			// The data is expected to end with the LRC at length - 3, the checksum at length - 2
			// and 0x03 last.
			if (data[data.length - 3] == calculateLRC(data))
			{
				if (data[data.length - 2] == calculateCheckSum(data))
					return true;
			}

			return false;
		}

		/**
		 * Calculate LRC (Longitudinal Redundancy Check) by processing data bytes with
		 * byte index from 3 to length - 3
		 * 
		 * @param data
		 * @return LRC
		 */
		private byte calculateLRC(byte[] data)
		{
			byte result = 0;
			// XOR of bytes 3 to length - 4: in a 10-byte message that is bytes 3-6, with the LRC
			// at byte 7 and the checksum at byte 8.
			for (int i = 3; i < data.length - 3; i++)
			{
				result ^= data[i];
			}
			return (byte) (0xFF & result);
		}

		/**
		 * Calculate CheckSum by processing data bytes with byte index from 3 to length -
		 * 3
		 * 
		 * @param data
		 * @return CheckSum
		 */
		private byte calculateCheckSum(byte[] data)
		{
			byte result = 0;
			// Byte sum over the same range, wrapping at 256: bytes 0xF0 and 0x20 sum to 0x10.
			for (int i = 3; i < data.length - 3; i++)
			{
				result += data[i];
			}
			return (byte) (0xFF & result);
		}
	}
}
