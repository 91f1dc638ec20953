package com.zallatia.device;

/**
 * Out-parameter of a reader command: the reply's data bytes and, for list replies, the entries.
 */
public class ResDataStruct {
	public byte[] resData;
	public String[] stringArray;
}
