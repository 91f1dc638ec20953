/*
 * Maps the SDK's integer return codes to text. Fixed codes and reader status codes are stored once
 * in a static table, and getErrorCodeDescription builds a text for any code the table lacks.
 */
package com.zallatia.device;

import java.util.HashMap;
import java.util.Map;

/**
 * Return codes of the SDK's calls and their descriptions. A status byte s that the reader answers
 * a command with comes back as READER_STATUS + s.
 */
public class ErrorCodeInfo {
	public static final int RETURN_CODE_DO_SUCCESS = 0x0000;
	public static final int RETURN_CODE_NOT_CONNECTED = 0x0001;
	public static final int RETURN_CODE_BUSY = 0x0002;
	public static final int RETURN_CODE_INVALID_PARAMETER = 0x0003;
	public static final int RETURN_CODE_EXCEPTION_ERROR = 0x0004;
	/**
	 * Base added to the reader's status byte: status 0x05 comes back as 0x0305.
	 */
	public static final int READER_STATUS = 0x0300;
	public static final int RETURN_CODE_TIMEOUT = 0xF100;
	public static final int RETURN_CODE_HEX_STRING_INVALID = 0xF104;
	public static final int RETURN_CODE_NOT_SUPPORTED = 0xF107;

	/**
	 * Filled only during class initialisation, which completes before any call can read it;
	 * afterwards it is only read.
	 */
	private static final Map<Integer, String> DESCRIPTIONS = new HashMap<>();

	static {
		DESCRIPTIONS.put(RETURN_CODE_DO_SUCCESS, "Success");
		DESCRIPTIONS.put(RETURN_CODE_NOT_CONNECTED, "Device not connected");
		DESCRIPTIONS.put(RETURN_CODE_BUSY, "Another command is running or was cancelled");
		DESCRIPTIONS.put(RETURN_CODE_INVALID_PARAMETER, "Invalid parameter");
		DESCRIPTIONS.put(RETURN_CODE_EXCEPTION_ERROR, "Exception error");
		DESCRIPTIONS.put(0x025A, "Get Serial number failed");
		DESCRIPTIONS.put(0x025B, "Get Serial number not supported");
		DESCRIPTIONS.put(0x02FF, "USB pack length over 100");
		// Each reader status is keyed as READER_STATUS plus the status byte; 0x09 is not listed
		// and falls to the generated text.
		DESCRIPTIONS.put(READER_STATUS + 0x01, "Reader: incorrect header tag");
		DESCRIPTIONS.put(READER_STATUS + 0x02, "Reader: unknown command");
		DESCRIPTIONS.put(READER_STATUS + 0x03, "Reader: unknown sub-command");
		DESCRIPTIONS.put(READER_STATUS + 0x04, "Reader: CRC error in frame");
		DESCRIPTIONS.put(READER_STATUS + 0x05, "Reader: incorrect parameter");
		DESCRIPTIONS.put(READER_STATUS + 0x06, "Reader: parameter not supported");
		DESCRIPTIONS.put(READER_STATUS + 0x07, "Reader: mal-formatted data");
		DESCRIPTIONS.put(READER_STATUS + 0x08, "Reader: timeout");
		DESCRIPTIONS.put(READER_STATUS + 0x0A, "Reader: failed");
		DESCRIPTIONS.put(READER_STATUS + 0x0B, "Reader: command not allowed");
		DESCRIPTIONS.put(READER_STATUS + 0x0C, "Reader: sub-command not allowed");
		DESCRIPTIONS.put(READER_STATUS + 0x0D, "Reader: buffer overflow");
		DESCRIPTIONS.put(READER_STATUS + 0x0E, "Reader: user interface event");
		DESCRIPTIONS.put(RETURN_CODE_TIMEOUT, "Operation timeout");
		DESCRIPTIONS.put(0xF101, "Device list file load failed");
		DESCRIPTIONS.put(0xF102, "Device support feature not found");
		DESCRIPTIONS.put(0xF103, "Cannot find device");
		DESCRIPTIONS.put(RETURN_CODE_HEX_STRING_INVALID, "Hex string invalid");
		DESCRIPTIONS.put(0xF105, "Hex Integer invalid");
		DESCRIPTIONS.put(0xF106, "charset parameter invalid");
		DESCRIPTIONS.put(RETURN_CODE_NOT_SUPPORTED, "device does not support this command");
	}

	public static String getErrorCodeDescription(int errorCode) {
		String text = DESCRIPTIONS.get(errorCode);
		// Codes from 0x0301 to 0x03FF that are not in the table get the status byte in hex: 0x0309
		// gives "Reader: status 09". 0x0300 itself is outside this range.
		if (text == null && errorCode > READER_STATUS && errorCode <= READER_STATUS + 0xFF)
			text = "Reader: status " + String.format("%02X", errorCode - READER_STATUS);
		// Any other missing code is shown as four hex digits: 0xF1FF gives "Unknown error code
		// 0xF1FF".
		return text != null ? text : "Unknown error code " + String.format("0x%04X", errorCode);
	}
}
