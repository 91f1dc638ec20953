package com.zallatia.device.bluetooth;

import com.zallatia.device.IDTLCDData;
import com.zallatia.device.IDTMSRData;

/**
 * Events of the Bluetooth LE transport, delivered to the SDK on the transport's threads.
 */
public interface IDTechBluetoothMsg {
	void bt_onReceiveMsgConnected();

	void bt_onReceiveMsgDisconnected();

	void bt_onReceiveMsgCardData(IDTMSRData card);

	/** A reply or an unsolicited message, in addition to the value a command returned. */
	void bt_onReceiveMsgGetResponse(byte[] data);

	/** A whole 61-01 display message from the reader. */
	void bt_onReceiveMsgLCD(byte[] frame);

	/** A 61-FF screen event. */
	void bt_onReceiveMsgLcdData(IDTLCDData lcd);
}
