package com.zallatia.device.audiojack.io;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.UMLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The audio link to a reader on the headset jack. Commands are played as 16-bit mono PCM through
 * an AudioTrack at the profile's output rate; a record thread reads an AudioRecord at the
 * profile's input rate and decodes what the reader sends into a receive buffer. Both directions
 * use {@link LineCode}: UART frames (start 0, eight data bits LSB first, stop 1) in biphase-mark
 * code on a square wave, one bit lasting sampleRate / baud samples at the profile's baud rate,
 * after an idle run of 1s; messages start with 0x55 preamble bytes, which the receiver drops.
 * A {@link ResponseProcessor} says when the received bytes hold a whole reply.
 */
public class IOManager {
	private static final String TAG = "SDK::IOManager";
	private static final String LOG_PREFIX = "IDT_Log_Audio_";
	/** Peak level of the square wave; samples within a tenth of it count as silence. */
	private static final short AMPLITUDE = 12000;

	/** A second listener told of connects and disconnects (set by the app's EMV layer). */
	public static volatile OnReceiverListener emvListener;

	public enum Status { OK, TIMEOUT, CANCELLED, NO_CONFIG }

	/** What an exchange ended with, and the reply (or what came of it). */
	public static class RPDResult {
		public final Status status;
		public final byte[] data;

		public RPDResult(Status status, byte[] data) {
			this.status = status;
			this.data = data;
		}
	}

	public interface ICancel {
		boolean isCancelled();
	}

	/** Frames replies in the received bytes (preamble already dropped). */
	public interface ResponseProcessor {
		/** Length of the whole reply at the start of data, 0 while more is needed, -1 to drop the first byte. */
		int replyLength(byte[] data);
	}

	private final Context context;
	private final OnReceiverListener umrMsg;
	private final TonePlayer tonePlayer = new TonePlayer(this);
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private volatile StructConfigParameters config;
	private volatile boolean attached, saveLog;
	private volatile Thread recordThread;

	public IOManager(OnReceiverListener umrMsg, Context context, IDT_Device.TaskExport taskExport) {
		this.context = context;
		this.umrMsg = umrMsg;
	}

	public void setAttached(boolean isAttached) {
		attached = isAttached;
		tonePlayer.setPlayingTone(isAttached ? ToneType.POWER : null);
	}

	public boolean isAttached() {
		return attached;
	}

	/** Takes the profile; a running record thread restarts at its input rate. */
	public void setConfig(StructConfigParameters cfg) {
		config = cfg;
		if (isRecording()) {
			stopRecordThread();
			startRecordThread();
		}
		if (tonePlayer.getPlayingTone() != null)
			tonePlayer.setPlayingTone(tonePlayer.getPlayingTone());
	}

	public StructConfigParameters getConfig() {
		return config;
	}

	public TonePlayer getTonePlayer() {
		return tonePlayer;
	}

	short amplitude() {
		return AMPLITUDE;
	}

	static AudioTrack newTrack(int rate, int bytes, int mode) {
		return new AudioTrack.Builder()
				.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
				.setAudioFormat(new AudioFormat.Builder().setSampleRate(rate)
						.setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
				.setTransferMode(mode).setBufferSizeInBytes(Math.max(bytes,
						AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)))
				.build();
	}

	public boolean isRecording() {
		return recordThread != null;
	}

	/** Records at the profile's input rate and decodes into the receive buffer; needs a profile. */
	public synchronized void startRecordThread() {
		StructConfigParameters cfg = config;
		if (recordThread != null || cfg == null)
			return;
		int rate = cfg.getFrequenceInput();
		int size = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), rate / 10 * 2);
		AudioRecord rec;
		try {
			rec = new AudioRecord(cfg.getUseVoiceRecognition() == 1 ? MediaRecorder.AudioSource.VOICE_RECOGNITION
					: MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
			rec.startRecording();
		} catch (RuntimeException e) {
			UMLog.w(TAG, "cannot record: " + e);
			return;
		}
		LineCode.Decoder decoder = new LineCode.Decoder(rate, cfg.getBaudRate(), AMPLITUDE / 10, b -> {
			synchronized (received) {
				received.write(b);
				received.notifyAll();
			}
		});
		Thread t = new Thread(() -> {
			short[] buf = new short[size / 2];
			while (recordThread == Thread.currentThread()) {
				int n = rec.read(buf, 0, buf.length);
				if (n < 0)
					break;
				decoder.feed(buf, 0, n);
			}
			rec.stop();
			rec.release();
		}, "UMRecord");
		recordThread = t;
		t.start();
	}

	public synchronized void stopRecordThread() {
		Thread t = recordThread;
		recordThread = null;
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * One exchange: plays cmd (when withPlay and cmd is given; at the profile's volume, or the
	 * stream's maximum less the profile's adjustment when maximizeVolume), then waits up to
	 * waitLenSec for a whole reply, as proc frames it. With recordAfterPlay the recording starts
	 * only once the command has played. Bytes after the reply stay for the next exchange; playing
	 * a command drops what was received before. Once the reader is detached nothing more comes.
	 */
	public RPDResult recordPlayDecode(byte[] cmd, double waitLenSec, ICancel cancel, ResponseProcessor proc,
			boolean recordAfterPlay, boolean maximizeVolume, boolean withPlay) {
		StructConfigParameters cfg = config;
		if (cfg == null)
			return new RPDResult(Status.NO_CONFIG, null);
		if (recordAfterPlay)
			stopRecordThread();
		else
			startRecordThread();
		if (withPlay && cmd != null) {
			synchronized (received) {
				received.reset();
			}
			play(cmd, cfg, maximizeVolume);
			log("TX", cmd);
		}
		if (recordAfterPlay)
			startRecordThread();
		long end = System.currentTimeMillis() + (long) (waitLenSec * 1000);
		synchronized (received) {
			while (true) {
				byte[] got = LineCode.stripPreamble(received.toByteArray(), received.size());
				int n = 0;
				while (got.length > 0 && proc != null && (n = proc.replyLength(got)) < 0)
					got = java.util.Arrays.copyOfRange(got, 1, got.length);
				if (proc == null || n > 0 && n <= got.length) {
					byte[] reply = java.util.Arrays.copyOf(got, proc == null ? got.length : n);
					received.reset();
					received.write(got, reply.length, got.length - reply.length);
					if (reply.length > 0)
						log("RX", reply);
					return new RPDResult(Status.OK, reply);
				}
				if (cancel != null && cancel.isCancelled())
					return new RPDResult(Status.CANCELLED, got);
				long left = end - System.currentTimeMillis();
				if (left <= 0 || !attached)
					return new RPDResult(Status.TIMEOUT, got);
				try {
					received.wait(Math.min(left, 50));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return new RPDResult(Status.CANCELLED, got);
				}
			}
		}
	}

	private void play(byte[] cmd, StructConfigParameters cfg, boolean maximizeVolume) {
		int rate = cfg.getFrequenceOutput();
		short[] pcm = LineCode.encode(cmd, rate, cfg.getBaudRate(), AMPLITUDE);
		byte[] bytes = new byte[pcm.length * 2];
		for (int i = 0; i < pcm.length; i++) {
			bytes[2 * i] = (byte) pcm[i];
			bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
		}
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (maximizeVolume && am != null) {
			int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			try {
				am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, max - cfg.getVolumeLevelAdjust()), 0);
			} catch (SecurityException e) {
				// the phone does not let the app set the volume (do not disturb)
				umrMsg.msgAudioVolumeAjustFailed();
			}
		}
		tonePlayer.pause();
		try {
			AudioTrack track = newTrack(rate, bytes.length, AudioTrack.MODE_STREAM);
			track.play();
			track.write(bytes, 0, bytes.length);
			// the track plays out what is buffered before it stops
			Thread.sleep(Math.min(500, pcm.length * 1000L / rate));
			track.stop();
			track.release();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (RuntimeException e) {
			UMLog.w(TAG, "cannot play: " + e);
		} finally {
			tonePlayer.resume();
		}
	}

	public void setSaveLog(boolean enable) {
		saveLog = enable;
	}

	private void log(String dir, byte[] data) {
		UMLog.i(TAG, dir + " " + Common.getByteArrDesc(data));
		if (!saveLog)
			return;
		File file = new File(Common.getDir_externalOrSandbox(context),
				LOG_PREFIX + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".txt");
		try (FileWriter w = new FileWriter(file, true)) {
			w.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + dir + " "
					+ Common.base16Encode(data) + "\n");
		} catch (IOException e) {
			UMLog.w(TAG, "exchange log not written: " + e);
		}
	}

	/** Deletes the exchange logs; returns how many files went. */
	public int deleteLogs() {
		return UMLog.deleteLogs(Common.getDir_externalOrSandbox(context), LOG_PREFIX);
	}

	public void release() {
		stopRecordThread();
		tonePlayer.setPlayingTone(null);
	}
}
