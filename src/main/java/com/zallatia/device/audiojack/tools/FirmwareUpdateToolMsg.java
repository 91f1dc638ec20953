package com.zallatia.device.audiojack.tools;

/**
 * Progress and result of a firmware update.
 */
public interface FirmwareUpdateToolMsg {
	void onReceiveMsgUpdateFirmwareProgress(int percent);

	void onReceiveMsgUpdateFirmwareResult(int code);
}
