package com.ralridex.tbd.lib.log;

/** Receives log lines, one call per line. */
public interface ILogger {
	void log(String message);
}
