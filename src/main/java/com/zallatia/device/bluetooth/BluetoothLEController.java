/*
 * Connects to a card reader over Bluetooth LE, discovers the service and characteristics to use,
 * and exchanges framed binary messages with it. A command is cut into slices and written to the
 * write characteristic. Notifications arrive in gattCallback and are joined by addReceivedData
 * into whole frames, using the length field at bytes 12-13. Finished frames wait in responseFrame
 * until read or read_autoPoll takes them under mutexNotifyDataReady. sendCommand, readMessage and
 * the listen thread all consume frames this way, and they pass LCD events, status frames and
 * responses out through the _msg callback. The static connection flag is set only by
 * connectionDone, so every send and read returns early until service discovery has finished.
 */
package com.zallatia.device.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.zallatia.device.Common;
import com.zallatia.device.IDTLCDData;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.UMLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothLEController extends Activity {

	
	/**
	 * Size of the receive buffers used by readMessage and sendCommand; read copies at most this
	 * many bytes, so longer assembled data is cut off.
	 */
	static private int MAXBUFFERSIZE = 20000;
	
	/**
	 * Selects the link style for every instance, because the field is static: 1 uses SPS_CHARAC
	 * for both directions with 20-byte slices and 100 ms read waits; 2 looks up a proprietary
	 * service with separate read and write characteristics, 150-byte slices and 20 ms read waits.
	 */
	public static int device_BLE_Type = 2;
	/**
	 * When true, a type-2 disconnect that is not in the bypass phase does not trigger an automatic
	 * reconnect.
	 */
	public static boolean isVP8800 = false;
	
	// UUIDs for the device
	// BLE standard

	private final static UUID SPS_SERVICE = UUID.fromString("00001820-0000-1000-8000-00805f9b34fb");
	/**
	 * Looked up in every discovered service for type 1; the first service carrying it whose
	 * notification can be enabled is used for both writing and receiving.
	 */
	private final static UUID SPS_CHARAC = UUID.fromString("00002A80-0000-1000-8000-00805f9b34fb");
	/**
	 * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
	 * into it turns on notifications from the peripheral.
	 */
	private final static UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Type-2 discovery tries the services in this order: this one, the VP3350 one, the LERD one,
	 * the VP6800 one, then SPS_FLOW_CTRL_UUID. Each is paired with its own read and write
	 * characteristics below.
	 */
	private static UUID SERVICE_ISSC_PROPRIETARY = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
	private static UUID SERVICE_ISSC_PROPRIETARY_VP3350 = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
	
	private static UUID CHR_ISSC_READ = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
	private static UUID CHR_ISSC_READ_VP3350 = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
	
	private static UUID CHR_ISSC_WRITE = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
	private static UUID CHR_ISSC_WRITE_VP3350 = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
	/**
	 * For the first service, this write characteristic is tried before CHR_ISSC_WRITE, which is
	 * used only when this one is absent.
	 */
	private static UUID CHR_ISSC_WRITE_VP3320 = UUID.fromString("49535343-6DAA-4D02-ABF6-19569ACA69FE");
	
	private static final int ENABLE_NOTIFICATION_VALUE = 0x5987;
	private static final int DISABLE_NOTIFICATION_VALUE = 0x5988;

	private static UUID SERVICE_ISSC_PROPRIETARY_LERD = UUID.fromString("01fffee7-ba5e-f4ee-5ca1-eb1e5e4b1ce0");
	private static UUID CHR_ISSC_READ_LERD = UUID.fromString("01fffec6-ba5e-f4ee-5ca1-eb1e5e4b1ce0");
	private static UUID CHR_ISSC_WRITE_LERD = UUID.fromString("01fffec8-ba5e-f4ee-5ca1-eb1e5e4b1ce0");
	
	private static UUID SERVICE_ISSC_PROPRIETARY_LERD_VP6800 = UUID.fromString("0000A002-0000-1000-8000-00805F9B34FB");
	private static UUID CHR_ISSC_READ_LERD_VP6800 = UUID.fromString("0000C306-0000-1000-8000-00805F9B34FB");
	private static UUID CHR_ISSC_WRITE_LERD_VP6800 = UUID.fromString("0000C304-0000-1000-8000-00805F9B34FB");
	
	
	// SPS service
	private static UUID SPS_FLOW_CTRL_UUID = UUID.fromString("B95C49D2-04A3-4071-A0B5-35853EB08307");	
	/**
	 * For the SPS service, SPS_SERVER_TX_UUID becomes mTransWrite and SPS_SERVER_RX_UUID becomes
	 * mTransRead.
	 */
	private static UUID SPS_SERVER_RX_UUID = UUID.fromString("BA5C49D2-04A3-4071-A0B5-35853EB08307");
	private static UUID SPS_SERVER_TX_UUID = UUID.fromString("B85C49D2-04A3-4071-A0B5-35853EB08307");
	
	/**
	 * MTU requested after a type-2 connect. onMtuChanged caps it at 200, so after a 517
	 * negotiation the next connect asks for 200. The type-1 write paths overwrite it with 20,
	 * while type-2 writes use their own local 150.
	 */
	int LEN_SLICE = 517;
	
	private final static String TAG = "BTLE_Controller";

	/**
	 * Static, so it is shared by all instances. Set through setBluetoothDevice and cleared by
	 * close; the disconnect handler reconnects to it.
	 */
	private static BluetoothDevice btleDevice = null;

	/**
	 * True only after connectionDone. It is cleared when a new connection starts, on disconnect
	 * and by close or cancel; sends and reads refuse to work while it is false.
	 */
	private static boolean connection = false;

	private Context ctx = null;



	// Callback to send messages
	private static IDTechBluetoothMsg _msg = null;
	private BluetoothControllerMsg _btMsg = null;
	private CheckDeviceThread checkThread;
	private BroadcastReceiver btleReceiver = null;
	private listenForDataOnThread listenThread;
	private static boolean btleEnabled = false;

	// Is BTLE enabled - available on this device?
	private static boolean isBTEnabled() {
		return btleEnabled;
	}

	public boolean isConnected() {
		return connection;
	}

	public void setConnected(boolean connected) {
		connection = connected;
	}
	// Support for Swipe
	private int swipeTimeoutSec;
	
	private SwipeDataReceiver swipeThread;
	private byte[] swipeBuffer;

	// BLE Stuff
	private BluetoothGatt mGatt = null;

	/**
	 * Guards responseResults, responseFrame, resData and dataAvailable. addReceivedData and
	 * listenForBLEDataOnThread notifyAll on it after queuing a frame, and read and read_autoPoll
	 * wait on it.
	 */
	private Object mutexNotifyDataReady = new Object();
	/**
	 * Raw notification chunks that have not yet formed a whole frame; rebuilt into resData on
	 * every new chunk.
	 */
	private List<byte[]> responseResults = new ArrayList<byte[]>();
	/**
	 * Complete frames waiting for a consumer. read returns all of them joined together, while
	 * read_autoPoll keeps only the last one.
	 */
	private List<byte[]> responseFrame = new ArrayList<byte[]>();
	

	/**
	 * Type-1 characteristic, used for notifications and writes alike; set during type-1 service
	 * discovery.
	 */
	private BluetoothGattCharacteristic characteristic = null;
	/**
	 * Set with the lock held when a frame is queued and cleared by the consumer that wakes. It
	 * tells a real notify apart from a wait that timed out.
	 */
	private boolean dataAvailable = false;

	/**
	 * initWithThread waits on this lock and connectionDone notifies it.
	 */
	private Object mutexNotifyConnection = new Object();

	/**
	 * These three are filled only while they are null. A reconnect therefore keeps the service and
	 * characteristics found before, and they are cleared only when discovery finishes after mGatt
	 * was closed.
	 */
	private BluetoothGattService proprietary = null;
	private BluetoothGattCharacteristic mTransRead = null;
	private BluetoothGattCharacteristic mTransWrite = null;

	/**
	 * Must be called before initWithThread or CheckDeviceThread, which return false while no
	 * device is set.
	 */
	public static void setBluetoothDevice(BluetoothDevice btleDev) {
		btleDevice = btleDev;
	}

	/**
	 * Creates the Bluetooth LE controller.
	 * 
	 * @param context
	 */
	public BluetoothLEController(Context context, IDTechBluetoothMsg msg, BluetoothControllerMsg btMsg) {
		// The context is used for connectGatt and for registering and unregistering the broadcast
		// receiver.
		ctx = context;
		_msg = msg;
		_btMsg = btMsg;
		swipeBuffer = new byte[1024];
		swipeTimeoutSec = 200;
	}

	/**
	 * This routine is responsible for establishing the communication with the
	 * device. Waits up to about 10 seconds for the connection.
	 * 
	 * @return true when connected
	 */
	public boolean initWithThread() {

		// Already connected: no new GATT attempt is made.
		if (connection) {
			return true;
		} 
		else  {
			if (btleDevice == null) {
				// if device's not set, just return false.
				return false;
			} else {
				// connectGatt returns at once. The link comes up later through gattCallback, which
				// calls connectionDone after service discovery, so the loop below polls for that.
				connectToDevice(btleDevice);

				if (mutexNotifyConnection != null) {
					synchronized (mutexNotifyConnection) {
						try {
							int i = 0;
							// Up to 100 waits of 100 ms, about 10 seconds. notifyAll from
							// connectionDone ends a wait early, and connection is checked after
							// every wake because a wait can also end by timeout.
							for (i = 0; i < 100; i++) {
								mutexNotifyConnection.wait(100);
								if(connection){
									break;
								}
							}
							// i reaches 100 only when no wake ever saw connection set; the GATT
							// attempt stays open and may still finish later.
							if(i==100){
								return false;
							}
						} catch (InterruptedException ie) {
							return false;
						}
					}
				} else {
					return true;
				}
			}

		}
		return true;
	}

	/**
	 * A Runnable, ready to be posted to a Handler, that performs the same two steps that end
	 * type-2 service discovery.
	 */
	private Runnable enableNotifyHandler = new Runnable() {
		
		@Override
		public void run() {
			Log.i(TAG, "@@ delayed to enableNotification");
			enableNotification();
			connectionDone();
			
		}
		
	};
	/**
	 * Turns on local notification for mTransRead and writes the enable value into every descriptor
	 * of that characteristic, not only CCC. The results are only logged, so a failure here is not
	 * reported to the caller.
	 */
	private void enableNotification(){
		Log.i(TAG, "##enableNotification");
		boolean set = false;
		if(mGatt != null){
			set = mGatt.setCharacteristicNotification(mTransRead, true);
				Log.i(TAG, "set mTransRead notification:" + set);
			for(BluetoothGattDescriptor dp : mTransRead.getDescriptors()){
				dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				boolean success = mGatt.writeDescriptor(dp);
				Log.i(TAG, "writing enable descriptor:" + success);
			}
		} else	{
			Log.i(TAG, "mGatt == null, set mTransRead notification:" + set);
		}
	}
	
	/**
	 * Creates a GATT client only when none exists. For that reason the disconnect handler closes
	 * mGatt and sets it to null before reconnecting; autoConnect false asks for a direct
	 * connection.
	 */
	private void connectToDevice(BluetoothDevice device) {
		if (mGatt == null && device!=null) {
			mGatt = device.connectGatt(ctx, false, gattCallback);
		}
	}

	// Device connect call in callback.
	boolean characteristicChanged = false;
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			Log.d("---BLE", "onMtuChanged mtu=" + mtu + ",status=" + status);
			if (0 == status) {
				Log.e("---tt", "set MTU OK");
				if(mtu>200){
					LEN_SLICE = 200;
				}else{
					LEN_SLICE = mtu;
				}
				
				Log.d("---BLE", "Will Use mtu=" + LEN_SLICE);
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			
			// The handling runs on a new thread, so the lookups and reconnect below do not run on
			// the thread that delivers GATT callbacks.
			new Thread(new Runnable(){

				@Override
				public void run(){
					Log.i("onConnectionStateChange", "Status: " + status);
					switch (newState) {
						case BluetoothProfile.STATE_CONNECTED:
							Log.i("gattCallback", "STATE_CONNECTED");
							// Only type 2 asks for a larger MTU, using the current LEN_SLICE. The
							// answer arrives later in onMtuChanged.
							if(device_BLE_Type==2){
								setMTU(LEN_SLICE);
							}
							// connection stays false from here until discovery completes and
							// connectionDone runs, so sends issued in between are refused.
							connection = false;
							isConnectionDone = false;
							gatt.discoverServices();
							// Drops partial chunks left over from the previous link so they are
							// not joined with new data.
							responseResults.clear();
							break;
						case BluetoothProfile.STATE_DISCONNECTED:
							Log.e("gattCallback", "STATE_DISCONNECTED");
							connection = false;
							UMLog.i("gattCallback", "device_BLE_Type: " + device_BLE_Type + " btleFirstConnect: " + IDT_Device.btleFirstConnect + " btleFirstBypass: " + IDT_Device.btleFirstBypass);
							// Type 2 always reports the disconnect. Type 1 reports it only outside
							// the first-connect and bypass phases.
							if ((device_BLE_Type == 1 && IDT_Device.btleFirstConnect == false && IDT_Device.btleFirstBypass == false) || device_BLE_Type == 2) {
								_msg.bt_onReceiveMsgDisconnected();
							}
							// Closing and setting mGatt to null lets the next connectToDevice call
							// create a fresh client.
							if(mGatt!=null){
								mGatt.close();
								mGatt = null;
							}
							// Bypass phase, set after the first type-2 connect: reconnect only
							// once a bonded device has the same name as btleDevice, and leave
							// bypass at that point. If no such device is found, nothing
							// reconnects.
							if (IDT_Device.btleFirstBypass) {
								boolean bFindPairedDevice = false;		
								BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
								Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
								String target = btleDevice.getName();
								for (BluetoothDevice bt: pairedDevices) {
									if (bt.getName() != null && bt.getName().equals(target)) {
										bFindPairedDevice = true;
									}
								}	
								if (bFindPairedDevice) {
									IDT_Device.btleFirstBypass = false;
									connectToDevice(btleDevice);
								}
							} else if(!isVP8800){
							    connectToDevice(btleDevice);
						    }
							break;
						default:
							Log.e("gattCallback", "STATE_OTHER");
						break;
					}					
					
				}
				
			}).start();
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			
			new Thread(new Runnable(){

				@Override
				public void run() {
	
					// Type 1: the first service that has SPS_CHARAC and accepts the notification
					// request is used. done becomes true only if the CCC descriptor write is
					// accepted.
					if(device_BLE_Type == 1){
						List<BluetoothGattService> services = gatt.getServices();
						Log.i("onServicesDiscovered", services.toString());
						boolean done = false;
						for (BluetoothGattService service : services) {						
							characteristic = service.getCharacteristic(SPS_CHARAC);
							if (characteristic == null)
								continue;
							Log.i(TAG, "##Got characteristic");
	
							// Enable notification
							boolean ret = mGatt.setCharacteristicNotification(characteristic, true);
							// If the notification request is refused, the search moves on to the
							// next service; characteristic may still be left non-null even though
							// done stays false.
							if (ret) {
								BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC);
								descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
								ret = mGatt.writeDescriptor(descriptor);
								done = ret;
							} else {
								Log.i(TAG, "##Could not set characteristic");
								continue;
							}
	
							break;
						}
						if (characteristic == null)
							Log.i(TAG, "##Could not get characteristic");
						
						if (done)
							connectionDone();
						
						// The first successful discovery only clears btleFirstConnect and sends no
						// connected message; later discoveries set btleReConnect and report the
						// reconnect.
						if (IDT_Device.btleFirstConnect) {
							IDT_Device.btleFirstConnect = false;
							return;
						}
						else {
							IDT_Device.btleReConnect = true;
							_msg.bt_onReceiveMsgConnected();
						}
					} else if (device_BLE_Type == 2) {
						boolean bFlag = false;

						Log.i("@@@@onServicesDiscovered", "Status: " + status);
						if (status == BluetoothGatt.GATT_SUCCESS) {

							// Records which service matched (1 to 5) so that the matching
							// characteristic pair is chosen below. It stays 0 when proprietary was
							// already kept from an earlier connection.
							int type = 0;	

							// Try the known proprietary services in order
							if (proprietary == null) {
								proprietary = mGatt.getService(SERVICE_ISSC_PROPRIETARY);
								if (proprietary != null) {
									type = 1;
								}
							}
							
							if (proprietary == null) {
								proprietary = mGatt.getService(SERVICE_ISSC_PROPRIETARY_VP3350);
								if (proprietary != null) {
									type = 2; // VP3350
								}
							}
							
							if (proprietary == null) {
								proprietary = mGatt.getService(SERVICE_ISSC_PROPRIETARY_LERD);
								if (proprietary != null) {
									type = 3;
								}
							}

							if (proprietary == null) {
								proprietary = mGatt.getService(SERVICE_ISSC_PROPRIETARY_LERD_VP6800);
								if (proprietary != null) {
									type = 4; // VP6800
								}
							}

							if (proprietary == null) {
								proprietary = mGatt.getService(SPS_FLOW_CTRL_UUID);
								if (proprietary != null) {
									type = 5; 
								}
							}

							if (proprietary != null) {

								if(type == 1){
									if (mTransWrite == null) {
										mTransWrite = proprietary.getCharacteristic(CHR_ISSC_WRITE_VP3320);
									}
									if (mTransWrite == null) {
										mTransWrite = proprietary.getCharacteristic(CHR_ISSC_WRITE);
									}
									if (mTransRead == null) {
										mTransRead = proprietary.getCharacteristic(CHR_ISSC_READ);
									}
								} else if (type == 2) { // VP3350
									if (mTransWrite == null) {
										mTransWrite = proprietary.getCharacteristic(CHR_ISSC_WRITE_VP3350);
									}
									if (mTransRead == null) {
										mTransRead = proprietary.getCharacteristic(CHR_ISSC_READ_VP3350);
									}
								} else if (type == 3) {
									if (mTransWrite == null) {
										mTransWrite = proprietary.getCharacteristic(CHR_ISSC_WRITE_LERD);
									}
									if (mTransRead == null) {
										mTransRead = proprietary.getCharacteristic(CHR_ISSC_READ_LERD);
									}
								} else if (type == 4) { // VP6800
									if (mTransWrite == null) {
										mTransWrite = proprietary.getCharacteristic(CHR_ISSC_WRITE_LERD_VP6800);
									}
									if (mTransRead == null) {
										mTransRead = proprietary.getCharacteristic(CHR_ISSC_READ_LERD_VP6800);
									}
								} else if (type == 5) {
									if (mTransWrite == null) {
										mTransWrite = proprietary.getCharacteristic(SPS_SERVER_TX_UUID);
									}
									if (mTransRead == null) {
										mTransRead = proprietary.getCharacteristic(SPS_SERVER_RX_UUID);
									}
								}
	
								Log.i(TAG, String.format("@@found Tx:%b, Rx:%b, ", mTransWrite != null, mTransRead != null));
								// Setup finishes only when both directions were found; otherwise
								// connection stays false and initWithThread times out.
								if (mTransRead != null && mTransWrite != null) {
									try {
										// Waits 500 ms after discovery before enabling
										// notifications and marking the link done.
										Thread.sleep(500);
									} catch (InterruptedException e) {
									}
									enableNotification();
									// Sets connection and wakes initWithThread. This happens after
									// the descriptor write has been issued, not after it has been
									// confirmed.
									connectionDone();
		
									// On the first connect this enters the bypass phase, which the
									// disconnect handler uses to wait for bonding before
									// reconnecting.
									if (IDT_Device.btleFirstConnect) {
										IDT_Device.btleFirstBypass = true;
										IDT_Device.btleFirstConnect = false;
									} else {
	
										// The client was closed while discovery was being handled:
										// the cached service is cleared so the next discovery
										// looks it up again, and no connected message is sent.
										if(mGatt==null){
											proprietary = null;
											mTransWrite = null;
											mTransRead = null;
											return;
										}
										
										IDT_Device.btleReConnect = true;
										_msg.bt_onReceiveMsgConnected();
									}
								}
							} else {
								Log.i(TAG, "Could not get characteristic");
							}
						}
					}
	
					
				}
				
				
			}).start();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// The write, read and descriptor callbacks only log. Write completion is not tracked;
			// the write paths space their slices with fixed sleeps instead.
			Log.i(TAG, "##Write = " + Common.getHexStringFromBytes(characteristic.getValue()));
			
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.i(TAG, "onDescriptorWrite " + status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.i(TAG, "##Read = " + Common.getHexStringFromBytes(characteristic.getValue()));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// The value is read here only for logging; it is read again inside the lock below.
			if (characteristic.getValue() == null) {
				Log.i(TAG, "##Data Received from BLE = " + "NULL");
			} else {
				Log.i(TAG, "##Data Received from BLE = " + Common.getHexStringFromBytes(characteristic.getValue()));
			}

			// The lock is the callback object itself, so notifications are handled one at a time.
			synchronized (this) {
				byte[] value = characteristic.getValue();
				
				if (value == null) {
					Log.i(TAG, "## DATA Null - Exiting routine");
					return;
				}

				if (value.length == 0) {
					Log.i(TAG, "## DATA Length = 0 - Exiting routine");
					return;
				}
				
				// Only for type 2; the existing comment's frame check needs more than three bytes.
				if (device_BLE_Type == 2) {
					// Frame starting with "ViV": delay 200ms
					if (value.length > 3 && value[0] == 0x56 && value[1] == 0x69 && value[2] == 0x56) {
					
						try {
							Thread.sleep(200);
						} catch (InterruptedException e1) {
						}
					}
				}
				
				// The flag stays true for the 50 ms pause below, longer than the 30 ms polling
				// step of a waiting listenForBLEDataOnThread. That thread sees it and exits before
				// addReceivedData can reset it.
				characteristicChanged = true;
				
				// begin to wait for the response
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
				}
				Log.i(TAG, "## Adding data to buffer = " + Common.getHexStringFromBytes(value));
				// Always returns true; the result is not used here.
				addReceivedData(value);
			}
		}
	};

	/**
	 * All pending chunks joined together, rebuilt on every notification. listenForBLEDataOnThread
	 * also delivers it as a frame when no header is recognised.
	 */
	byte[] resData;
	boolean startFrame = false;

	/**
	 * Appends the chunk and rebuilds resData from every pending chunk. When resData starts with
	 * 0x56 and has a 14-byte header, the length at bytes 12-13 decides whether a whole frame is
	 * present; otherwise a timer thread later delivers what has arrived. Always returns true.
	 */
	private boolean addReceivedData(byte[] response) {
		if (mutexNotifyDataReady != null) {
			if (response == null)
				return true;
			if (responseResults == null)
				return true;

			synchronized (mutexNotifyDataReady) {
				// save response in the buffer
				responseResults.add(response);

				int i;
				int size = responseResults.size();
				int totalCount = 0;

				for (i = 0; i < size; i++) {
					totalCount = totalCount + responseResults.get(i).length;
				}

				resData = new byte[totalCount];
				totalCount = 0;
				for (i = 0; i < size; i++) {
					System.arraycopy(responseResults.get(i), 0, resData, totalCount, responseResults.get(i).length);
					totalCount = totalCount + responseResults.get(i).length;
				}
				
				// A full frame is header(14) + data + CRC(2)
				if (totalCount >= 14 && resData[0] == 0x56) {
					// Big-endian data length. For example bytes 0x00 0x05 give dataLen 5 and
					// frameLen 14+5+2 = 21. Chunks of 20 and then 1 byte complete it on the second
					// call.
					int dataLen = ((resData[12] & 0xFF) << 8) | (resData[13] & 0xFF);
					int frameLen = 14 + dataLen + 2;
					Log.d(TAG, "## totalCount = " + totalCount + " , frameLen = " + frameLen);
					if (totalCount >= frameLen) {
						// Exact fit: the whole buffer becomes one frame and the pending chunks are
						// emptied.
						if(totalCount == frameLen){
							responseFrame.add(resData);
							responseResults.clear();
							Log.d(TAG, "## ---notifyAll-----##");
							dataAvailable = true;
							mutexNotifyDataReady.notifyAll();
						}else{
							// More than one frame received: pass on the first frame
							// and keep the remaining bytes for the next one.
							byte[] frameData = new byte[frameLen];
							System.arraycopy(resData, 0, frameData, 0, frameLen);
							responseFrame.add(frameData);
							
							// For example 25 bytes with frameLen 21: the first 21 bytes are queued
							// and 4 are kept as the start of the next frame. Only one frame is
							// split off per call; the rest is examined again when the next
							// notification arrives.
							int redundantLen = totalCount - frameLen;
							byte[] redundant = new byte[redundantLen];
							System.arraycopy(resData, frameLen, redundant, 0, redundantLen);
							responseResults.clear();
							responseResults.add(redundant);
							
							Log.d(TAG, "## ---notifyAll-----##");
							dataAvailable = true;
							mutexNotifyDataReady.notifyAll();							
						}
					}
				} else {
					// Unframed or short data: the flag is reset and a new 300 ms timer thread is
					// started. A chunk arriving before it expires makes the timer exit, and that
					// chunk's call starts another one.
					characteristicChanged = false;
					listenForBLEDataOnThread listenThread = new listenForBLEDataOnThread();
					listenThread.start();
				}		
			}
		}
		return true;
	}

	/**
	 * Timer for data that has no recognised frame header. It waits 300 ms in 30 ms steps and exits
	 * quietly if a newer notification arrived; otherwise it queues resData as a frame and wakes
	 * the readers.
	 */
	private class listenForBLEDataOnThread extends Thread {
		@Override
		public void run() {
			long startTime = System.currentTimeMillis();

			// Wait up to 300ms for more data; if none arrives, deliver what we have
			while (true){
				if (System.currentTimeMillis() - startTime < 300) {
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
					}
				}else{
					break;
				}
				
				if (characteristicChanged == true) {
					characteristicChanged = false;
					return;
				}
				
			}
			
			// Queues the joined data as one frame and empties the chunk list, so the next
			// notification starts a new message.
			if (mutexNotifyDataReady != null) {
				synchronized (mutexNotifyDataReady) {
					responseFrame.add(resData);
					responseResults.clear();
					Log.d(TAG, "## ---notifyAll-----##");
					dataAvailable = true;
					mutexNotifyDataReady.notifyAll();
				}
			}
		}
	}

	/**
	 * Set by connectionDone. Cleared when a connection starts and on an ACL disconnect broadcast;
	 * the receivers spin on it before reporting a connect.
	 */
	boolean isConnectionDone = false;
	/**
	 * The only place that sets connection to true. It wakes every thread waiting in
	 * initWithThread.
	 */
	private void connectionDone() {
		if (mutexNotifyConnection != null) {
			synchronized (mutexNotifyConnection) {
				connection = true;
				isConnectionDone = true;
				mutexNotifyConnection.notifyAll();
			}
		}
	}

	/**
	 * Starts a background thread that retries initWithThread every 2 seconds until it succeeds.
	 */
	public void startCheckingConnection() {
		UMLog.i("BTLE_Controller", "SDK starts monitoring if reader is connected.");
		checkThread = new CheckDeviceThread();
		checkThread.start();
	}

	private boolean registered = false;

	public boolean isRegistered() {
		return registered;
	}

	/**
	 * The filter lists only ACTION_FOUND, so with this registration onReceive is called for that
	 * action alone, and the ACL branches are reached only for actions added to the filter.
	 */
	@SuppressLint("InlinedApi")
	public void registerReceiver() {
		// Set the receiver for device connect/disconnect
		UMLog.i("BTLE_Controller", "Register a Broadcast receiver to get BluetoothDevice.ACTION_FOUND.");
		btleReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					// Do nothing
				} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
					// Polls every 50 ms until connectionDone has run, then reports the connect.
					while (isConnectionDone == false) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
					}
					_msg.bt_onReceiveMsgConnected();
				}

				else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

					connection = false;
					isConnectionDone = false;
					_msg.bt_onReceiveMsgDisconnected();
				}
			}
		};

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		ctx.registerReceiver(btleReceiver, filter);

		registered = true;
	}	

	/**
	 * Same receiver as the overload above, but onReceive runs on the thread of the given Handler;
	 * the null argument means no broadcast permission is required.
	 */
	public void registerReceiver(Handler scheduler) {
		// Set the receiver for device connect/disconnect
		UMLog.i("BTLE_Controller", "Register a Broadcast receiver to get BluetoothDevice.ACTION_FOUND.");
		btleReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					// Do nothing
				} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
					while (isConnectionDone == false) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
					}
					_msg.bt_onReceiveMsgConnected();
				}

				else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

					connection = false;
					isConnectionDone = false;
					_msg.bt_onReceiveMsgDisconnected();
				}
			}
		};

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		ctx.registerReceiver(btleReceiver, filter, null, scheduler);

		registered = true;

	}

	/**
	 * Also tears down the GATT link through close, so the controller is unusable until it is
	 * reconnected.
	 */
	public void unregisterReceiver() {
		UMLog.i("BTLE_Controller", "A Broadcast receiver unregistered.");
		ctx.unregisterReceiver(btleReceiver);
		close();
		registered = false;
	}

	// Enable swipe
	public boolean enableSwipe() {
		// Only reports whether a connection exists; nothing is started.
		if (!connection)
			return false;

		return true;
	}

	/**
	 * Starts a new listening thread on every call. disableListen only stops the thread that the
	 * field refers to at that moment.
	 */
	public boolean enableListen() {
		if (!connection)
			return false;

		UMLog.i("BTLE_Controller", "SDK starts listening card data from reader.");
		listenThread = new listenForDataOnThread();
		listenThread.isRunning = true;
		listenThread.start();

		return true;
	}

	/**
	 * Only asks the thread to stop; it leaves after finishing its current pass and then clears
	 * listenThread itself.
	 */
	public boolean disableListen() {
		if (listenThread == null) {
			return false;
		}

		listenThread.isRunning = false;

		return true;
	}

	public boolean enableRead(int timeout, ResDataStruct respData) {
		return true;
	}


	/**
	 * Background loop that watches for unsolicited reader data. It pauses while a command runs or
	 * the bootloader is active. On VP3300 and VP8800 with auto poll but no burst mode, it polls
	 * the reader itself. Otherwise it takes frames through read_autoPoll and reports them through
	 * the _msg callback.
	 */
	private class listenForDataOnThread extends Thread {
		public boolean isRunning = true;

		public void run() {
			byte[] tmp = new byte[2048];
			int length = 0;

			while (isRunning) {
				// NEO2 readers are listened to whenever no command is running, whatever the burst
				// and auto-poll settings are.
				if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_BT) {
					if (IDT_Device.isCommandRunning || Common.getBootLoaderMode()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
				} else if (!IDT_Device.isBurstModeOn || !IDT_Device.isAutoPollOn || IDT_Device.isCommandRunning || Common.getBootLoaderMode()) {
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// Auto poll without burst mode: poll the reader for card data
					if (!IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn
							&& (Common.getDeviceType()== DEVICE_TYPE.DEVICE_VP3300_BT || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800_BT)) {
						try {
							Thread.sleep(900);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}															
						if(!IDT_Device.isCommandRunning){
							if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT){									
								if (IDT_Device.isMonitorCtlsData){
									IDTMSRData card = new IDTMSRData();
									// A fixed polling command sent through sendCommand with a
									// 1-second timeout. Its reply length comes from bytes 12-13.
									byte[] command = Common.getByteArray("5669564F7465636832000340000096E2");
									byte[] data = sendCommand(command, 1);										
									length = 0;									
									if (data != null && data.length > 13) {						
										length = (data[12] & 0xFF) * 256 + (data[13] & 0xFF);						
									}							
									// A reply whose data length is more than 7 is parsed as card
									// data; a shorter reply, or none at all, is reported with the
									// fixed result code instead.
									if (length > 7) {
										Common.parseCardData3in1(data, card);
										UMLog.i("listenForDataOnThread","got: " + Common.getByteArrDesc(data));
										_msg.bt_onReceiveMsgCardData(card);
									} else {									
										card.result = 0xEEA4;									
										_msg.bt_onReceiveMsgCardData(card);
									}
								} else {
									IDTMSRData card = new IDTMSRData();									
									card.result = 0xEEA4;									
									_msg.bt_onReceiveMsgCardData(card);
								}

							} else {
								IDTMSRData card = new IDTMSRData();									
								card.result = 0xEEA4;									
								_msg.bt_onReceiveMsgCardData(card);
							}	
						}
					}
					continue;
				}
				
				// This flag is set while a notification read is in progress; the continue paths
				// below leave it set.
				IDT_Device.isCheckingNotification = true;
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// Marks the span during which this thread waits on mutexNotifyDataReady.
				IDT_Device.isThreadReading = true;
				length = read_autoPoll(tmp);
				IDT_Device.isThreadReading = false;
				
				if (length > 0) {
					// Skip leading async UI messages (45 00 55)
					if (length > 10) {
						// Drops each leading 11-byte message that starts with 'E', 0, 'U',
						// shifting the rest to the front. For example 22 bytes holding two such
						// messages leave 0 bytes. A negative remainder also ends the pass.
						while (length > 0 && tmp[0] == 'E' && tmp[1] == 0 && tmp[2] == 'U') {
							length -= 11;
							if (length >= 0 ) {
								if (length > 0) {
									byte[] temp = new byte [length];
									System.arraycopy(tmp, 11, temp, 0, length);
									Arrays.fill(tmp, (byte) 0 );
									System.arraycopy(temp, 0, tmp, 0, length );
								} else {
									Arrays.fill(tmp, (byte) 0 );
								}
							}
						}
						if (length <= 0) {
							continue;
						}
					}
					
					// On NEO2, frames with 0x61 0x01 or 0xEE 0xF0 at bytes 10-11 are skipped, and
					// 0x61 0xFF frames are parsed as LCD events.
					if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_BT) {
						UMLog.i("**listenForDataOnThread**", "read_autoPoll" + Common.base16Encode(tmp)+ "\n");	
						if ((length > 12) && (tmp[10] == 0x61 && tmp[11] == 0x01)) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						} else if ((length > 12) && (tmp[10] == (byte) 0xEE && tmp[11] == (byte) 0xF0)) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						else if ((length > 20) && (tmp[10] == 0x61 && tmp[11] == (byte) 0xFF)) {
							
							// Data length at bytes 12-13. Screen and object IDs follow at bytes
							// 14-17, then two zero-terminated names from byte 18.
							int dataLen = ((tmp[12] & 0xFF) << 8) | (tmp[13] & 0xFF);
							
							IDTLCDData lcdData = new IDTLCDData();
							
							lcdData.screenID = ((tmp[14] & 0xFF) << 8) | (tmp[15] & 0xFF);
							lcdData.objectID = ((tmp[16] & 0xFF) << 8) | (tmp[17] & 0xFF);
							
							int chIdx = 18;
							while (chIdx < length && tmp[chIdx] != (byte) 0) {
								chIdx++;
							}
							byte[] bytes = new byte [chIdx - 18];
							System.arraycopy(tmp, 18, bytes, 0, bytes.length);
							lcdData.screenName = new String (bytes);
							
							// Skips the first name's terminator without going past length. chIdx2
							// marks where the object name starts.
							chIdx = Math.min(chIdx + 1, length);
							int chIdx2 = chIdx;
							while (chIdx < length && tmp[chIdx] != (byte) 0) {
								chIdx++;
							}
							bytes = new byte[chIdx - chIdx2];
							System.arraycopy(tmp, chIdx2, bytes, 0, bytes.length);
							lcdData.objectName = new String(bytes);
							
							// The long-press byte follows both names and their terminators. For
							// example with screen "AB" and object "C", bytes 18-22 hold the names
							// and terminators, so it sits at 20+2+1 = 23, and dataLen must be at
							// least 10.
							if (dataLen > (4+lcdData.screenName.length()+1+lcdData.objectName.length()+1)
									&& (20+lcdData.screenName.length()+lcdData.objectName.length()) < length) {
								lcdData.longPressed = tmp[((20+lcdData.screenName.length()+lcdData.objectName.length()))];
							}
							
							_msg.bt_onReceiveMsgLcdData(lcdData);
							
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						} 
					} else if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT) {
						// VP3300 status frames with 0x02 0xA0 or 0xEE 0xF0 at bytes 10-11 are
						// reported as bare result codes instead of card data.
						if ((length > 12) && (tmp[10] == 0x02 && tmp[11] == (byte) 0xA0)) {
							IDTMSRData card = new IDTMSRData();
							card.result = 0xEEA0;
							_msg.bt_onReceiveMsgCardData(card);
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						else if ((length > 12) && (tmp[10] == (byte) 0xEE && tmp[11] == (byte) 0xF0)) {
							IDTMSRData card = new IDTMSRData();
							card.result = 0xEEF0;
							_msg.bt_onReceiveMsgCardData(card);
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
					}
												
					// Anything else is decoded as contactless card data. A two-byte reply whose
					// first byte is zero is not reported.
					byte[] data = new byte[length];
					System.arraycopy(tmp, 0, data, 0, length);
					IDTMSRData card = new IDTMSRData();
					Common.processCTLSData(data, card);
					UMLog.i("listenForDataOnThread", "got: " + Common.getByteArrDesc(data));
					if (data.length == 2 && data[0] == 0x00) {
						// Nothing to report
					} else {

						_msg.bt_onReceiveMsgCardData(card);
					}


				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				IDT_Device.isCheckingNotification = false;
				
			}
			// Clearing the field lets disableListen return false once the loop has ended.
			listenThread = null;
		}
	}

	/**
	 * Waits up to 400 ms for a frame notification. It returns 0 if a command is running in
	 * burst-and-auto-poll mode, if the wait timed out, or if no frame is queued. Otherwise it
	 * copies the newest frame into buff, cut to buff's length, drops all queued frames and returns
	 * the number of bytes copied.
	 */
	private int read_autoPoll(byte[] buff) {
		if (mutexNotifyDataReady != null) {
			synchronized (mutexNotifyDataReady) {
				try {
					mutexNotifyDataReady.wait(400);
					
					// In this state the frames belong to the running command, so they are left in
					// the queue for read.
					if ((IDT_Device.isBurstModeOn) && (IDT_Device.isAutoPollOn)&& (IDT_Device.isCommandRunning))
							return 0;

					if (dataAvailable == false)
						return 0;
					dataAvailable = false;

					if (responseFrame.size() <= 0) {
						// no response
						Log.i(TAG, "## Auto Poll No Resp ");
						return 0;
					}
					
					// Only the last frame is used
					int i;
					// Both loops start at size-1, so only the last queued frame is copied; earlier
					// frames are thrown away by the clear below.
					int size = responseFrame.size();
					int totalCount = 0;

					for (i = size-1; i < size; i++) {
						totalCount = totalCount + responseFrame.get(i).length;
					}

					totalCount = 0;
					for (i = size-1; i < size; i++) {
						int copyLen = Math.min(responseFrame.get(i).length, buff.length - totalCount);
						System.arraycopy(responseFrame.get(i), 0, buff,totalCount, copyLen);
						totalCount = totalCount + copyLen;
					}

					// remove data
					responseFrame.clear();

					Log.i(TAG, "## Auto Poll Resp = "+ Common.getHexStringFromBytes(buff));
					return totalCount;
				} catch (InterruptedException ie) {
					return 0;
				}
			}
		} else
			return 0;
	}

	/**
	 * Older form of readMessage. It splits out 0x61 0x01 LCD frames only for NEO2 when
	 * ignoreLCDMsg is set; otherwise it makes a single read.
	 */
	private boolean readMessage_old(int timeout, long startTime,
			ResDataStruct respData, boolean ignoreLCDMsg) {
		if (!connection)
			return false;

		dataAvailable = false;

		respData.resData = new byte[] { 0 };

		byte[] buff = new byte[MAXBUFFERSIZE];

		int res = 0;

		// Calculate the time limit
		long timelimit = (timeout * 1000)
				- (System.currentTimeMillis() - startTime);
		responseFrame.clear();
		
		// Read all bluetooth data
		if (ignoreLCDMsg && Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_BT) {
			while (true) {
				timelimit = (timeout * 1000)
						- (System.currentTimeMillis() - startTime);
				if (timelimit <= 0) {
					return false;
				}
				
				if(IDT_Device.isTransactionRead && (IDT_Device.emvCancelTransaction || IDT_Device.cancelTransaction)) {
					IDT_Device.isTransactionRead = false;
					IDT_Device.cancelTransaction = false;
					Log.i(TAG, "## Transaction Cancelled ");
					return true;
				}
				
				res = read(buff, timelimit);
				
				if(res == -1){
					return true;
				}
				
				// Separate LCD messages
				if(res > 0 ) {
					int idx = 0;
					
					while ((res-idx) > 13 && (buff[10+idx] == 0x61 && buff[11+idx] == 0x01)) {
						int dataLen;
						dataLen = ((buff[12+idx] & 0xFF) << 8) | (buff[13+idx] & 0xFF);
						
						if (dataLen+10+6 > res-idx) {
							break;
						}
						byte[] theData = new byte[dataLen+10+6];
						System.arraycopy(buff, idx, theData, 0, theData.length);
						
						_msg.bt_onReceiveMsgLCD(theData);
						
						idx += dataLen+10+6;
					}
					
					if (res == idx) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						res = 0;
						continue;
					} else {
						respData.resData = null;
						if (res-idx > 0) {
							respData.resData = new byte[res-idx];
							System.arraycopy(buff, idx, respData.resData, 0, respData.resData.length);
						
							UMLog.i("**getResponse**",Common.base16Encode(respData.resData));
							_msg.bt_onReceiveMsgGetResponse(respData.resData);
						} else {
							return false;
						}
					}
					
					break;
				}
			}
		} else {
			res = read(buff, timelimit);
			
			if(res == -1){
				return true;
			}
			
			if(res > 0 ) {
				respData.resData = null;
				respData.resData = new byte[res];
				System.arraycopy(buff, 0, respData.resData, 0, res);

				UMLog.i("**getResponse**", Common.base16Encode(respData.resData));
				_msg.bt_onReceiveMsgGetResponse(respData.resData);
			} else {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Waits for a reply until timeout seconds after startTime. Leading LCD frames (0x61 at byte 10
	 * with 0x01 or 0xFF at byte 11) are peeled off; the remaining bytes go into respData and the
	 * callback. Returns true on a reply or on cancellation, and false on timeout, when not
	 * connected, or when the LCD frame lengths overrun the data.
	 */
	public boolean readMessage(int timeout, long startTime,
			ResDataStruct respData, boolean ignoreLCDMsg) {
		if (!connection)
			return false;

		// Clears any earlier notify, so only frames that arrive after this point end read's wait
		// early.
		dataAvailable = false;

		// A caller that gets false on timeout sees a single zero byte rather than null.
		respData.resData = new byte[] { 0 };

		byte[] buff = new byte[MAXBUFFERSIZE];

		int res = 0;

		// Calculate the time limit
		long timelimit = (timeout * 1000)
				- (System.currentTimeMillis() - startTime);
		responseFrame.clear();
		
		// Read all bluetooth data
		
		while (true) {
			
			// Recomputed on every pass, so re-reads after LCD-only data use only the time that is
			// left.
			timelimit = (timeout * 1000)
					- (System.currentTimeMillis() - startTime);
			if (timelimit <= 0) {
				return false;
			}
			
			// Clears both flags and reports success without a response. emvCancelTransaction is
			// left as it is.
			if(IDT_Device.isTransactionRead && (IDT_Device.emvCancelTransaction || IDT_Device.cancelTransaction)) {
				IDT_Device.isTransactionRead = false;
				IDT_Device.cancelTransaction = false;
				Log.i(TAG, "## Transaction Cancelled ");
				return true;
			}
			
			res = read(buff, timelimit);
			
			// read returns -1 when a transaction was cancelled during its wait.
			if(res == -1){
				return true;
			}
			
			// Separate LCD messages
			if(res > 0 ) {
				int idx = 0;
				
				// Each LCD frame is dataLen+16 bytes, that is the 14-byte header, the data and a
				// 2-byte CRC. For example dataLen 5 takes 21 bytes.
				while ((res-idx) > 13 && (buff[10+idx] == 0x61) && ((buff[11+idx] == 0x01) || (buff[11+idx] == (byte)0xFF))) {
					int dataLen;
					dataLen = ((buff[12+idx] & 0xFF) << 8) | (buff[13+idx] & 0xFF);
					// Raw 0x01 frames are passed on only when ignoreLCDMsg is false. An incomplete
					// one stops the walk, and the rest is delivered as the response.
					if (buff[11+idx] == 0x01) {
						if (ignoreLCDMsg == false) {
							if (dataLen+10+6 > res-idx) {
								break;
							}
							byte[] theData = new byte[dataLen+10+6];
							System.arraycopy(buff, idx, theData, 0, theData.length);
							
							_msg.bt_onReceiveMsgLCD(theData);
						}
					} else if ((res-idx) > 20 && buff[11+idx] == (byte)0xFF) {

						IDTLCDData lcdData = new IDTLCDData();
						
						// Same LCD event layout as in the listen thread, shifted by idx to the
						// current frame.
						lcdData.screenID = ((buff[14+idx] & 0xFF) << 8) | (buff[15+idx] & 0xFF);
						lcdData.objectID = ((buff[16+idx] & 0xFF) << 8) | (buff[17+idx] & 0xFF);
						
						int chIdx = 18+idx;
						while (chIdx < res && buff[chIdx] != (byte) 0) {
							chIdx++;
						}
						byte[] bytes = new byte [chIdx - (18+idx)];
						System.arraycopy(buff, 18+idx, bytes, 0, bytes.length);
						lcdData.screenName = new String (bytes);
						
						chIdx = Math.min(chIdx + 1, res);
						int chIdx2 = chIdx;
						while (chIdx < res && buff[chIdx] != (byte) 0) {
							chIdx++;
						}
						bytes = new byte[chIdx - chIdx2];
						System.arraycopy(buff, chIdx2, bytes, 0, bytes.length);
						lcdData.objectName = new String(bytes);
						
						if (dataLen > (4+lcdData.screenName.length()+1+lcdData.objectName.length()+1)
								&& (20+idx+lcdData.screenName.length()+lcdData.objectName.length()) < res) {
    						lcdData.longPressed = buff[(20+idx+lcdData.screenName.length()+lcdData.objectName.length())];
    					}
						
						_msg.bt_onReceiveMsgLcdData(lcdData);
					}
					
					// With ignoreLCDMsg true there is no length check, so a declared length larger
					// than the data moves idx past res. That gives the false return below.
					idx += dataLen+10+6;
				}
				
				// The reply held only LCD frames: pause and wait again for the real response.
				if (res == idx) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					res = 0;
					continue;
				} else {
					respData.resData = null;
					if (res-idx > 0) {
						respData.resData = new byte[res-idx];
						System.arraycopy(buff, idx, respData.resData, 0, respData.resData.length);
					
						UMLog.i("**getResponse**",Common.base16Encode(respData.resData));
						_msg.bt_onReceiveMsgGetResponse(respData.resData);
					} else {
						return false;
					}
				}
				
				break;
			}
		}		
		
		return true;
	}

	/**
	 * Waits for a frame in steps of 100 ms (type 1) or 20 ms (type 2), at least one step. It
	 * copies every queued frame into buff and strips leading 4-byte status frames, reporting each
	 * one as a card result. Returns the byte count, 0 for no data or nothing left, or -1 on
	 * cancellation.
	 */
	private int read(byte[] buff, long timeLimit) {
		if (mutexNotifyDataReady != null) {
			synchronized (mutexNotifyDataReady) {
				try {
					// Step count rounds up: 7050 ms with type 2 gives 352 full steps plus 1, so
					// 353 steps of 20 ms.
					long times = timeLimit / (device_BLE_Type == 1? 100 : 20);
					long remain = timeLimit % (device_BLE_Type == 1? 100 : 20);
					
					if (remain != 0) {
						times++;
					}
					
					if (times < 1) {
						times = 1;
					}
					
					long i = 0;
					
					for (i = 0; i < times; i++)
					{
						// A pending cancelTransaction request is turned into a cancel command
						// written to the reader, and waiting then continues.
						if (cancelFlag == true)
						{
							cancelFlag = false;
							writeRXCharacteristic_try3times(Common.grsiP2Command((byte)0x05, (byte)0x01, new byte[0]));
						}
						
						// Only NEO2 clears the cancel flags here; for other readers they stay set
						// for the caller to handle.
						if(IDT_Device.isTransactionRead && (IDT_Device.emvCancelTransaction || IDT_Device.cancelTransaction ) ) {
							if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_BT) {
								IDT_Device.isTransactionRead = false;
								IDT_Device.cancelTransaction = false;
							}
							Log.i(TAG, "## Transaction Cancelled ");
							return -1;
						}
						
						// wait releases the lock, which lets the notification thread queue frames
						// in the meantime.
						mutexNotifyDataReady.wait(device_BLE_Type == 1? 100 : 20);
						if (dataAvailable == true)
						{
							dataAvailable = false;
							break;
						}
					}

					// Frames queued without a notify during the wait are still returned, because
					// only the queue is checked here.
					if (responseFrame.size() <= 0) {
						// no response
						Log.i(TAG, "## No Resp ");
						return 0;
					}

					// Get the response copy it into buffer

					int i2;
					int size = responseFrame.size();
					int totalCount = 0;

					for (i2 = 0; i2 < size; i2++) {
						totalCount = totalCount + responseFrame.get(i2).length;
					}

					totalCount = 0;
					// Frames are joined in arrival order and cut off at buff's length.
					for (i2 = 0; i2 < size; i2++) {
						int copyLen = Math.min(responseFrame.get(i2).length, buff.length - totalCount);
						System.arraycopy(responseFrame.get(i2), 0, buff,
								totalCount, copyLen);
						totalCount = totalCount + copyLen;
					}
					// taken: a later read in the same command sees only new frames
					responseFrame.clear();

					UMLog.i(TAG, "## Resp = " + Common.getHexStringFromBytes(buff));
					
					// Strip leading 4-byte status frames and report them as card results
					while(totalCount > 3 && ((buff[0] == 0x02 && buff[1] == 0x02 && buff[2] == 0x5b && buff[3] == 0x2f)
											  || (buff[0] == 0x02 && buff[1] == 0x03 && buff[2] == 0x4b && buff[3] == 0x0e))) {
						// Each status frame is reported with its own result code, and the rest is
						// shifted to the front. For example 4 status bytes followed by a 20-byte
						// reply fire one callback and return 20.
						if(totalCount > 3 && buff[0] == 0x02 && buff[1] == 0x02 && buff[2] == 0x5b && buff[3] == 0x2f) {
							IDTMSRData card = new IDTMSRData();									
							card.result = 0xEEA5;									
							_msg.bt_onReceiveMsgCardData(card);
							totalCount -= 4;
							// Nothing followed the status frame: the buffer is zeroed and 0 is
							// returned, as if no data had come.
							if(totalCount <= 0) {
								Arrays.fill(buff, (byte) 0);
								return 0;
							}
							byte[] temp = new byte[totalCount];
							System.arraycopy(buff, 4, temp, 0, totalCount);
							Arrays.fill(buff, (byte) 0);
							System.arraycopy(temp, 0, buff, 0, totalCount);
						} else if(totalCount > 3 && buff[0] == 0x02 && buff[1] == 0x03 && buff[2] == 0x4b && buff[3] == 0x0e) {
							IDTMSRData card = new IDTMSRData();									
							card.result = 0xEEA6;									
							_msg.bt_onReceiveMsgCardData(card);
							totalCount -= 4;
							if(totalCount <= 0) {
								Arrays.fill(buff, (byte) 0);
								return 0;
							}
							byte[] temp = new byte[totalCount];
							System.arraycopy(buff, 4, temp, 0, totalCount);
							Arrays.fill(buff, (byte) 0);
							System.arraycopy(temp, 0, buff, 0, totalCount);
						}
					}

					return totalCount;
				} catch (InterruptedException ie) {
					return 0;
				}
			}
		} else {
			return 0;
		}
	}

	// Disable swipe
	public void disableSwipe() {
		UMLog.i("BTLE_Controller",
				"disableSwipe SDK stops polling card data from reader.");
		if (swipeThread != null) {
			swipeThread.close();
		}
	}

	public void setTimeoutOfSwipeCard(int timeoutInSec) {
		UMLog.i("BTLE_Controller", "Timeout for card swipe changed to "
				+ timeoutInSec + " seconds.");
		swipeTimeoutSec = timeoutInSec;
	}
	private boolean cancelFlag = false;
	/**
	 * Returns 10 when sendCommand is not waiting. Otherwise it sets cancelFlag, which read checks
	 * on each wait step and the NEO2 loop in sendCommand checks on each pass, and returns 0.
	 */
	public int cancelTransaction() {
		if (inLoop == false) {
			return 10;
		}
		cancelFlag = true;
		
		return 0;
	}

	/**
	 * True only while sendCommand is waiting for a reply, so cancelTransaction can tell whether a
	 * cancel can be delivered.
	 */
	boolean inLoop = false;
	private static final int WRITE_TYPE_DEFAULT = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
	/**
	 * Writes the command and waits for its reply within timeout+2 seconds of the start. Async UI
	 * messages are skipped or returned depending on readyForCardSwipe. On NEO2 it also walks LCD
	 * frames until a frame whose byte 10 matches the command's byte 10. Returns the reply bytes,
	 * or null when not connected, on a failed write or on timeout.
	 */
	public byte[] sendCommand(byte[] command, int timeout) {
		// Check to see if we have a connection
		if (!connection) {
			UMLog.i("BTLE_Controller", "Failed to send a command: ");
			return null;
		}

		long startTime = System.currentTimeMillis();

		// A zero timeout becomes 20 s when bytes 10-11 are 0x03 0x07 and 5 s otherwise. This reads
		// command[10] and command[11], so the command must then be at least 12 bytes long.
		if (timeout == 0 ) {
			if (command[10] == 0x03 && command[11] == 0x07){
				timeout = 20;
			} else{
				timeout = 5;
			}
		}

		byte[] responseData = null;
		byte[] buff = new byte[MAXBUFFERSIZE];
		byte[] temp = null;
		int res = 0;
		
		// Send the command
		synchronized (mutexNotifyDataReady) {
			// Leftover chunks and frames are thrown away before writing, so the reply is not mixed
			// with older data.
			responseResults.clear();
			responseFrame.clear();
			dataAvailable = false;
		}
		
		boolean sent = writeRXCharacteristic_try3times(command);
		if(false == sent){
			UMLog.e("BTLE_Controller", "Failed to write the command.");
			return null;
		}
		



		try {
			// Waits 300 ms after writing before the first read; this time counts against the
			// budget.
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Wait for the response
		String AsyncUIMessage = "450055"; 
		// cancelTransaction returns 10 until a read loop below sets inLoop.
		inLoop = false;
		cancelFlag = false;
		if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_BT) {
			while (true) {
				inLoop = true;
				
								
				if (cancelFlag == true)
				{
					cancelFlag = false;
					writeRXCharacteristic_try3times(Common.grsiP2Command((byte)0x05, (byte)0x01, new byte[0]));
				}
				
				// Budget of timeout+2 seconds from the start: with timeout 5 the wait may last
				// until 7000 ms after startTime.
				long timelimit = (timeout + 2) * 1000
						- (System.currentTimeMillis() - startTime);
				if (timelimit <= 0) {
					inLoop = false;
					return null;
				}
	
				res = read(buff, timelimit);
				String strTemp = "";
				
				// The async message check needs more than 8 bytes; base16Encode is compared
				// against the hex of the leading bytes 45 00 55.
				if (res > 8) {
					strTemp = Common.base16Encode(buff);
					while(strTemp.startsWith(AsyncUIMessage)) {
						// Ready for a swipe: the message, whose length is byte 4 plus 7 (byte 4 =
						// 4 gives 11), is dropped. Any nonzero data after it is shifted forward;
						// if nothing follows, a fresh read is made.
						if (IDT_Device.readyForCardSwipe) {
							int len = (buff[4] & 0xFF)+7;
							boolean allzero = true;
							for(int x=len;x<buff.length;x++) {
								if(buff[x]!=0) {
									allzero = false;
									break;
								}
							}
							if(allzero==false) {
								temp = new byte[buff.length];
								System.arraycopy(buff, len, temp, 0, buff.length-len);
								Arrays.fill(buff, (byte) 0 );
								System.arraycopy(temp, 0, buff, 0, temp.length-len);
								strTemp = Common.base16Encode(buff);
								res -= len;							
							}else{
								Arrays.fill(buff, (byte) 0 );
								timelimit = (timeout + 2) * 1000
										- (System.currentTimeMillis() - startTime);
								inLoop = true;
								cancelFlag = false;
								res = read(buff,timelimit);
								inLoop = false;
								if(res>0) {
									strTemp = Common.base16Encode(buff);
								} else {
									strTemp = "";
								}
							}
						} else {
							// Not ready for a swipe: the async message itself is returned as the
							// command's reply.
							responseData = null;
							responseData = new byte[res];
							System.arraycopy(buff, 0, responseData, 0, res);

							UMLog.i("**getResponse**",
									Common.base16Encode(responseData));
							_msg.bt_onReceiveMsgGetResponse(responseData);

							// Return response
							return responseData;
						}
					}
				}
				
				if(res > 0 ) {
					int idx = 0;
					
					// Walks the frames, each dataLen+16 bytes long. LCD events are parsed and
					// skipped, a frame whose byte 10 matches the command stops the walk, and any
					// other frame is skipped.
					while (res-idx > 13) {
						int dataLen;
						dataLen = ((buff[12+idx] & 0xFF) << 8) | (buff[13+idx] & 0xFF);
						
						if ((res-idx) > 20 && (buff[10+idx] == 0x61 && buff[11+idx] == (byte) 0xFF)) {
							
							IDTLCDData lcdData = new IDTLCDData();
							
							lcdData.screenID = ((buff[14+idx] & 0xFF) << 8) | (buff[15+idx] & 0xFF);
							lcdData.objectID = ((buff[16+idx] & 0xFF) << 8) | (buff[17+idx] & 0xFF);
							
							int chIdx = 18+idx;
							while (chIdx < res && buff[chIdx] != (byte) 0) {
								chIdx++;
							}
							byte[] bytes = new byte [chIdx - (18+idx)];
							System.arraycopy(buff, 18+idx, bytes, 0, bytes.length);
							lcdData.screenName = new String (bytes);
							
							chIdx = Math.min(chIdx + 1, res);
							int chIdx2 = chIdx;
							while (chIdx < res && buff[chIdx] != (byte) 0) {
								chIdx++;
							}
							bytes = new byte[chIdx - chIdx2];
							System.arraycopy(buff, chIdx2, bytes, 0, bytes.length);
							lcdData.objectName = new String(bytes);
							
							if (dataLen > (4+lcdData.screenName.length()+1+lcdData.objectName.length()+1)
									&& (20+idx+lcdData.screenName.length()+lcdData.objectName.length()) < res) {
	    						lcdData.longPressed = buff[(20+idx+((lcdData.screenName.length()+lcdData.objectName.length())))];
	    					}
							
							_msg.bt_onReceiveMsgLcdData(lcdData);
							
							idx += dataLen+10+6;
						} 
						else if (buff[10+idx] == command[10]) {
							break;
						} else {
							idx += dataLen+10+6;
						}
					}
					
					
					// Only events or unrelated frames arrived: pause 50 ms and read again within
					// the same budget.
					if (res == idx) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						res = 0;
						continue;
					} 
						
					responseData = null;
					// If the frame lengths overrun the data, res-idx is negative and null is
					// returned.
					if (res-idx > 0) {
						responseData = new byte[res-idx];
						System.arraycopy(buff, idx, responseData, 0, responseData.length);
						
						UMLog.i("**getResponse**",Common.base16Encode(responseData));
						_msg.bt_onReceiveMsgGetResponse(responseData);
						
					}
					inLoop = false;
					return responseData;
				}		
			}	
		} else {
			// For other readers there is a single read with the same timeout+2 second budget,
			// without frame matching.
			long timelimit = (timeout + 2) * 1000
					- (System.currentTimeMillis() - startTime);
			inLoop = true;
			cancelFlag = false;
			res = read(buff, timelimit);
			inLoop = false;

			String strTemp = "";
			
			if (res > 8) {
				strTemp = Common.base16Encode(buff);
				while(strTemp.startsWith(AsyncUIMessage)) {
					if (IDT_Device.readyForCardSwipe) {
						int len = (buff[4] & 0xFF)+7;
						boolean allzero = true;
						for(int x=len;x<buff.length;x++) {
							if(buff[x]!=0) {
								allzero = false;
								break;
							}
						}
						if(allzero==false) {
							temp = new byte[buff.length];
							System.arraycopy(buff, len, temp, 0, buff.length-len);
							Arrays.fill(buff, (byte) 0 );
							System.arraycopy(temp, 0, buff, 0, temp.length-len);
							strTemp = Common.base16Encode(buff);
							res -= len;							
						}else{
							Arrays.fill(buff, (byte) 0 );
							timelimit = (timeout + 2) * 1000
									- (System.currentTimeMillis() - startTime);
							inLoop = true;
							cancelFlag = false;
							res = read(buff,timelimit);
							inLoop = false;
							if(res>0) {
								strTemp = Common.base16Encode(buff);
							} else {
								strTemp = "";
							}
						}
					} else {
						responseData = null;
						responseData = new byte[res];
						System.arraycopy(buff, 0, responseData, 0, res);

						UMLog.i("**getResponse**",
								Common.base16Encode(responseData));
						_msg.bt_onReceiveMsgGetResponse(responseData);

						// Return response
						return responseData;
					}
				}
			}

			// Whatever remains after the async message handling is returned as the reply.
			if (res > 0) {
				responseData = null;
				responseData = new byte[res];
				System.arraycopy(buff, 0, responseData, 0, res);

				UMLog.i("**getResponse**", Common.base16Encode(responseData));
				_msg.bt_onReceiveMsgGetResponse(responseData);

				// Return response
				return responseData;
			}
		}
		return null;
	}
	
	/**
	 * Clears pending data, writes the command and returns null in every case; the timeout is not
	 * used, and any reply is left for a later read or for the listen thread.
	 */
	public byte[] sendCommandOnly(byte[] command, int timeout) {
		// Check to see if we have a connection
		if (!connection) {
			UMLog.i("BTLE_Controller", "Failed to send a command: ");
			return null;
		}

		if (timeout == 0 ){
			timeout = 3;
		}

		// Send the command
		synchronized (mutexNotifyDataReady) {
			responseResults.clear();
			responseFrame.clear();
		}
		
		boolean sent = writeRXCharacteristic_try3times(command);
		if(false == sent){
			UMLog.e("BTLE_Controller", "Failed to write the command.");
			return null;
		}

		return null;
	}
	
	/**
	 * Same write-and-match sequence as the NEO2 path of sendCommand, but with one read, a 2 KB
	 * buffer and a budget of timeout seconds without the extra 2.
	 */
	private byte[] sendCommandForRKI(byte[] command, int timeout) {
		// Check to see if we have a connection
		if (!connection) {
			UMLog.i("BTLE_Controller", "Failed to send a command: ");
			return null;
		}

		long startTime = System.currentTimeMillis();

		if (timeout == 0 ) {
			timeout = 5;
		}

		byte[] responseData = null;
		byte[] buff = new byte[2*1024];
		
		int res = 0;
		
		// Send the command
		synchronized (mutexNotifyDataReady) {
			responseResults.clear();
			responseFrame.clear();
			dataAvailable = false;
		}
		
		boolean sent = writeRXCharacteristic_try3times(command);
		if(false == sent){
			UMLog.e("BTLE_Controller", "Failed to write the command.");
			return null;
		}



		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Wait for the response
		long timelimit = (timeout * 1000)
				- (System.currentTimeMillis() - startTime);
		// Only a single read is made; if the reply holds only LCD frames, responseData stays null.
		res = read(buff, timelimit);
		
		if(res > 0 ) {
			int idx = 0;
			
			while (res-idx > 13) {
				int dataLen;
				dataLen = ((buff[12+idx] & 0xFF) << 8) | (buff[13+idx] & 0xFF);
				
				if ((res-idx) > 20 && (buff[10+idx] == 0x61 && buff[11+idx] == (byte) 0xFF)) {
					
					IDTLCDData lcdData = new IDTLCDData();
					
					lcdData.screenID = ((buff[14+idx] & 0xFF) << 8) | (buff[15+idx] & 0xFF);
					lcdData.objectID = ((buff[16+idx] & 0xFF) << 8) | (buff[17+idx] & 0xFF);
					
					int chIdx = 18+idx;
					while (chIdx < res && buff[chIdx] != (byte) 0) {
						chIdx++;
					}
					byte[] bytes = new byte [chIdx - (18+idx)];
					System.arraycopy(buff, 18+idx, bytes, 0, bytes.length);
					lcdData.screenName = new String (bytes);
					
					chIdx = Math.min(chIdx + 1, res);
					int chIdx2 = chIdx;
					while (chIdx < res && buff[chIdx] != (byte) 0) {
						chIdx++;
					}
					bytes = new byte[chIdx - chIdx2];
					System.arraycopy(buff, chIdx2, bytes, 0, bytes.length);
					lcdData.objectName = new String(bytes);
					
					if (dataLen > (4+lcdData.screenName.length()+1+lcdData.objectName.length()+1)
							&& (20+idx+lcdData.screenName.length()+lcdData.objectName.length()) < res) {
						lcdData.longPressed = buff[(20+idx+((lcdData.screenName.length()+lcdData.objectName.length())))];
					}
					
					_msg.bt_onReceiveMsgLcdData(lcdData);
					
					idx += dataLen+10+6;
				} 
				else if (buff[10+idx] == command[10]) {
					break;
				} else {
					idx += dataLen+10+6;
				}
			}
			
			responseData = null;
			if (res-idx > 0) {
				responseData = new byte[res-idx];
				System.arraycopy(buff, idx, responseData, 0, responseData.length);
				
				UMLog.i("**getResponse**",
						Common.base16Encode(responseData));
				_msg.bt_onReceiveMsgGetResponse(responseData);;
			}
		}	
		
		return responseData;
	}

	/**
	 * requestMtu exists only from Android 5.0 (API 21), and the value is requested only above 20.
	 * The negotiated MTU is reported later in onMtuChanged.
	 */
	@SuppressLint("NewApi")
	private boolean setMTU(int mtu) {
		
		Log.d("---BLE", "setMTU " + mtu);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mtu > 20){
			boolean ret = mGatt.requestMtu(mtu);
			Log.d("BLE", "requestMTU " + mtu + " ret=" + ret);
			return ret;
		}else{
			return false;
		}
	}

	/**
	 * Writes the command in slices with no retry, only logging each status. Type 1 uses 20-byte
	 * slices 50 ms apart and type 2 uses 150-byte slices 150 ms apart. A null command, or a
	 * missing characteristic, sends nothing.
	 */
	private void writeRXCharacteristic(byte[] command) {
		if (command == null)
			return;
		
		if(device_BLE_Type==1){
			if (characteristic == null) {
				Log.i(TAG, "Characteristic not available!");
				return;
			}		
			
		
			// Overwrites the shared field, which also changes the MTU that a later type-2 connect
			// would request.
			LEN_SLICE = 20;
			
			// Slice count rounds up: 45 bytes give 2 full slices plus a 5-byte tail, and 40 bytes
			// give exactly 2. An empty command gives 0, so nothing is written.
			int len = command.length;
			int count = len / LEN_SLICE;
			int mod = len % LEN_SLICE;
			
			if(mod>0){
				count = count + 1;
			}else if(mod==0){
				if(len==LEN_SLICE){
					count = 1;
				}
			}
			
			
		
			Log.d(TAG, "CMD =" + Common.getHexStringFromBytes(command));
			
			for(int i=0; i< count; i++){
				int length = LEN_SLICE;
				if(i==(count-1)){
					if(mod>0){
						length = mod;
					}
				}
				
				
				byte[] slice = new byte[length];
				System.arraycopy(command,i*LEN_SLICE,slice,0,length);
				
				Log.d(TAG, "Send "+i +" =" + Common.getHexStringFromBytes(slice));

				characteristic.setValue(slice);
				boolean status = mGatt.writeCharacteristic(characteristic);

				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.d(TAG, "write TXchar - status=" + status);
				
			}
			
		}else if(device_BLE_Type==2){
			if (mTransWrite == null) {
				Log.i(TAG, "Characteristic not available!");
				return;
			}		
			
			// A local value that shadows the field, so type-2 slices stay 150 bytes whatever MTU
			// was negotiated.
			int LEN_SLICE=150;
			int len = command.length;
			int count = len / LEN_SLICE;
			int mod = len % LEN_SLICE;
			
			if(mod>0){
				count = count + 1;
			}else if(mod==0){
				if(len==LEN_SLICE){
					count = 1;
				}
			}
			
			
		
			Log.d(TAG, "CMD =" + Common.getHexStringFromBytes(command));
			
			for(int i=0; i< count; i++){
				int length = LEN_SLICE;
				if(i==(count-1)){
					if(mod>0){
						length = mod;
					}
				}
				
				
				byte[] slice = new byte[length];
				System.arraycopy(command,i*LEN_SLICE,slice,0,length);
				
				Log.d(TAG, "Send "+i +" =" + Common.getHexStringFromBytes(slice));

				mTransWrite.setValue(slice);
				boolean status = mGatt.writeCharacteristic(mTransWrite);

				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.d(TAG, "write TXchar - status=" + status);
				
			}
		}
	}


	/**
	 * Same slicing as writeRXCharacteristic, but each slice is tried up to 3 times. The first
	 * slice that still fails ends the call with false, after the earlier slices were already sent.
	 * Returns true once every slice is accepted (also for an empty command), and false for a null
	 * command, no client, no characteristic, an unknown type or any exception.
	 */
	private boolean writeRXCharacteristic_try3times(byte[] command) {
		if (command == null)
			return false;
		
		
		// Without an open client nothing can be written; this is the state after a disconnect or
		// cancel.
		if(null == mGatt){
			Log.e(TAG, "mGatt not available!");
			return false;
		}
		
		
		try{
			if(device_BLE_Type == 1){
				
				if (characteristic == null) {
					Log.e(TAG, "Characteristic not available!");
					return false;
				}
				
				// Type 1 also resets the shared slice field to 20.
				LEN_SLICE = 20;
				
				int len = command.length;
				int count = len / LEN_SLICE;
				int mod = len % LEN_SLICE;
				
				if(mod>0){
					count = count + 1;
				}else if(mod==0){
					if(len==LEN_SLICE){
						count = 1;
					}
				}
				
				
				Log.d(TAG, "CMD =" + Common.getHexStringFromBytes(command));
				
				for(int i=0; i< count; i++){
					int length = LEN_SLICE;
					if(i==(count-1)){
						if(mod>0){
							length = mod;
						}
					}
					
					
					byte[] slice = new byte[length];
					System.arraycopy(command,i*LEN_SLICE,slice,0,length);
					
					Log.d(TAG, "Send "+i +" =" + Common.getHexStringFromBytes(slice));

					characteristic.setValue(slice);
					boolean status = false;
					
					// Try the write up to 3 times
					for(int k=0; k<3; k++){
						
						// Android's writeCharacteristic returns false while a previous GATT
						// operation is still pending, so the retry comes after a pause.
						status = mGatt.writeCharacteristic(characteristic);
						if(status) break;
						
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					// After three refusals the rest of the command is abandoned.
					if( false == status){
						Log.e(TAG, "Send 3 times, all failed!");
						return false;
					}
				

					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.d(TAG, "write TXchar - status=" + status);
					
				}
				
				return true;
				
			}else if(device_BLE_Type==2){
				
				if (mTransWrite == null) {
					Log.e(TAG, "Characteristic not available!");
					return false;
				}		
				
				int LEN_SLICE=150;
				int len = command.length;
				int count = len / LEN_SLICE;
				int mod = len % LEN_SLICE;
				
				if(mod>0){
					count = count + 1;
				}else if(mod==0){
					if(len==LEN_SLICE){
						count = 1;
					}
				}
				
				
			
				Log.d(TAG, "CMD =" + Common.getHexStringFromBytes(command));
				
				for(int i=0; i< count; i++){
					int length = LEN_SLICE;
					if(i==(count-1)){
						if(mod>0){
							length = mod;
						}
					}
					
					
					byte[] slice = new byte[length];
					System.arraycopy(command,i*LEN_SLICE,slice,0,length);
					
					Log.d(TAG, "Send "+i +" =" + Common.getHexStringFromBytes(slice));

					mTransWrite.setValue(slice);
					boolean status = false;
					
					// Try the write up to 3 times
					for(int k=0; k<3; k++){
						
						status = mGatt.writeCharacteristic(mTransWrite);
						if(status) break;
						
						try {
							Thread.sleep(150);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					if( false == status){
						Log.e(TAG, "Send 3 times, all failed!");
						return false;
					}
					

					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.d(TAG, "write TXchar - status=" + status);
					
				}
				
				return true;
			}
				
		}catch(Exception e){
			// Any runtime failure during writing is reported as a failed send.
			return false;
		}
		
		return false;
	}

	@SuppressWarnings("unused")
	private static String asciiBytesToString(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return "";
		}

		char[] result = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			result[i] = (char) bytes[i];
		}

		return new String(result);
	}

	/**
	 * Waits 300 ms, then calls initWithThread every 2 seconds until it returns true. Each attempt
	 * can itself wait about 10 seconds.
	 */
	private class CheckDeviceThread extends Thread {
		boolean res = false;

		public void run() {
			try {
				sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			while (res == false) {
				res = initWithThread();
				try {
					sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// FW Update
	public byte[] sendCommandFw(byte[] command) {
		return null;
	}

	// Swipe receiver, currently does nothing
	private class SwipeDataReceiver extends Thread {

		public void run() {
		}

		public void close() {
		}
	}

	private int readMSR(byte[] data) {
		if (!connection)
			return 0;

		return 0;
	}
	
	/**
	 * Tears down only when connected or when btleDisconnect is set. It clears the static device,
	 * so later connect attempts fail until setBluetoothDevice is called again. Always returns
	 * true.
	 */
	private boolean close() {
		if (connection || IDT_Device.btleDisconnect) {
			cancel();
			connection = false;
			btleDevice = null;
		}
		System.gc();
		return true;
	}

	// Does not check to see if is connected - simple close and leave
	private void cancel() {
		if (mGatt == null)
			return;
		
		// On NEO2, connectionDone is called first. This sets connection and wakes any thread
		// waiting in initWithThread, which then sees success, before the flag is cleared below.
		if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_BT) {
			connectionDone();
			try {
				Thread.sleep(60);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		}
		mGatt.close();
		mGatt = null;
		
		connection = false;
	
	}
}
