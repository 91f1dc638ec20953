package com.zallatia.device.audiojack;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log: Android's log (info lines only when verbose), plus an optional file log with one
 * file a day, rolled over with a number appended past 2048 KB.
 */
public class UMLog {
	static final long MAX_FILE_BYTES = 2048L * 1024;
	private static volatile boolean verbose;
	private static File logDir;
	private static String logPrefix;

	public static void setEnableVerbose(boolean enable) {
		verbose = enable;
	}

	public static void i(String tag, String msg) {
		if (verbose)
			Log.i(tag, msg);
		toFile("I", tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
		toFile("W", tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
		toFile("E", tag, msg);
	}

	/** Copies every later line into files named prefix + date in dir. */
	public static synchronized void open(File dir, String prefix) {
		logDir = dir;
		logPrefix = prefix;
	}

	public static synchronized void close() {
		logDir = null;
	}

	/** Deletes the log files with this prefix in dir; returns how many were deleted. */
	public static synchronized int deleteLogs(File dir, String prefix) {
		File[] files = dir.listFiles((d, name) -> name.startsWith(prefix));
		int n = 0;
		if (files != null)
			for (File f : files)
				if (f.delete())
					n++;
		return n;
	}

	private static synchronized void toFile(String level, String tag, String msg) {
		if (logDir == null)
			return;
		Date now = new Date();
		String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
		File file = new File(logDir, logPrefix + day + ".txt");
		for (int n = 1; file.length() > MAX_FILE_BYTES; n++)
			file = new File(logDir, logPrefix + day + "_" + n + ".txt");
		logDir.mkdirs();
		String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now);
		try (FileWriter w = new FileWriter(file, true)) {
			w.write(time + " " + level + "/" + tag + ": " + msg + "\n");
		} catch (IOException ignored) {
			// the file log is best effort; Android's log has the line
		}
	}
}
