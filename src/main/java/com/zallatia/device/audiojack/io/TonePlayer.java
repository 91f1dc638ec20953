package com.zallatia.device.audiojack.io;

import android.media.AudioTrack;

import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.UMLog;

/**
 * Plays a tone without end: one second of the sine, at the profile's output rate, looped by a
 * static AudioTrack. Paused while a command plays.
 */
public class TonePlayer {
	private static final String TAG = "SDK::TonePlayer";
	private final IOManager io;
	private AudioTrack track;
	private ToneType tone;

	TonePlayer(IOManager io) {
		this.io = io;
	}

	public synchronized ToneType getPlayingTone() {
		return tone;
	}

	/** Starts the tone, replacing the one playing; null stops it. */
	public synchronized void setPlayingTone(ToneType newTone) {
		if (track != null) {
			track.stop();
			track.release();
			track = null;
		}
		tone = newTone;
		StructConfigParameters cfg = io.getConfig();
		if (newTone == null || cfg == null)
			return;
		int rate = cfg.getFrequenceOutput();
		byte[] pcm = new byte[rate * 2];
		for (int i = 0; i < rate; i++) {
			short s = (short) (io.amplitude() * Math.sin(2 * Math.PI * newTone.hz * i / rate));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		try {
			track = IOManager.newTrack(rate, pcm.length, AudioTrack.MODE_STATIC);
			track.write(pcm, 0, pcm.length);
			track.setLoopPoints(0, rate, -1);
			track.play();
		} catch (RuntimeException e) {
			UMLog.w(TAG, "tone not played: " + e);
			track = null;
		}
	}

	synchronized void pause() {
		if (track != null)
			track.pause();
	}

	synchronized void resume() {
		if (track != null)
			track.play();
	}
}
