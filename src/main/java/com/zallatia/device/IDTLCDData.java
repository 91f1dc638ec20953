package com.zallatia.device;

/**
 * A screen or screen object on the reader's display, or an event the display sent.
 */
public class IDTLCDData {
	public int screenID;
	public int objectID;
	public String screenName;
	public String objectName;
	public byte longPressed;
}
