package com.zallatia.device.audiojack.io;

/** Tones the phone plays to an attached reader between commands. */
public enum ToneType {
	/** The carrier that powers a reader without a battery and keeps a reader's input awake. */
	POWER(1000);

	/** Frequency in Hz. */
	public final int hz;

	ToneType(int hz) {
		this.hz = hz;
	}
}
