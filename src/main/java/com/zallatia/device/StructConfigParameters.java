package com.zallatia.device;

import java.util.EnumSet;
import java.util.Set;

/**
 * A reader connection profile: how the phone's audio jack talks to an audio-jack reader (output
 * and input sample rates, baud rate, volume, channel, recognition settings) and which reader types
 * the profile is known to work with. Profiles come from an XML file (audiojack.config) or from
 * auto-config.
 */
public class StructConfigParameters implements Cloneable {
	private int frequenceOutput = 48000;
	private int frequenceInput = 48000;
	private int baudRate = 9600;
	private short volumeLevelAdjust;
	private String modelNumber;
	private byte shuttleChannel = 1;
	private short useVoiceRecognition;
	private short reverseAudioEvents;
	private Set<ReaderInfo.DEVICE_TYPE> supported = EnumSet.noneOf(ReaderInfo.DEVICE_TYPE.class);

	@Override
	public StructConfigParameters clone() {
		try {
			StructConfigParameters c = (StructConfigParameters) super.clone();
			c.supported = EnumSet.noneOf(ReaderInfo.DEVICE_TYPE.class);
			c.supported.addAll(supported);
			return c;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	/** Sample rate (Hz) the phone plays commands and the power tone at. */
	public int getFrequenceOutput() { return frequenceOutput; }
	public void setFrequenceOutput(int hz) { frequenceOutput = hz; }

	/** Sample rate (Hz) the phone records the reader's replies at. */
	public int getFrequenceInput() { return frequenceInput; }
	public void setFrequenceInput(int hz) { frequenceInput = hz; }

	/** Bits per second of the audio line code, both directions. */
	public int getBaudRate() { return baudRate; }
	public void setBaudRate(int baud) { baudRate = baud; }

	/** Volume steps below the stream's maximum that commands are played at. */
	public short getVolumeLevelAdjust() { return volumeLevelAdjust; }
	public void setVolumeLevelAdjust(short steps) { volumeLevelAdjust = steps; }

	/** The phone model (or template name) the profile is for. */
	public String getModelNumber() { return modelNumber; }
	public void setModelNumber(String model) { modelNumber = model; }

	/** 1: commands go out on both output channels; 0: only on the left. */
	public byte getShuttleChannel() { return shuttleChannel; }
	public void setShuttleChannel(byte channel) { shuttleChannel = channel; }

	/** 1: record through the voice-recognition source instead of the microphone. */
	public short getUseVoiceRecognition() { return useVoiceRecognition; }
	public void setUseVoiceRecognition(short use) { useVoiceRecognition = use; }

	/** 1: the phone reports audio events reversed, so UniMag readers record after playing. */
	public short getReverseAudioEvents() { return reverseAudioEvents; }
	public void setReverseAudioEvents(short reverse) { reverseAudioEvents = reverse; }

	/** Marks a reader type as working with this profile. */
	public void setSupported(ReaderInfo.DEVICE_TYPE type) { supported.add(type); }

	public ReaderInfo.SupportStatus querySupportStatus(ReaderInfo.DEVICE_TYPE type) {
		return supported.contains(type) ? ReaderInfo.SupportStatus.SUPPORTED : ReaderInfo.SupportStatus.UNSUPPORTED;
	}

	@Override
	public String toString() {
		return modelNumber + " out=" + frequenceOutput + " in=" + frequenceInput + " baud=" + baudRate;
	}
}
