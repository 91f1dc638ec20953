package com.zallatia.device;

/** Out-parameter of device_sendGen2Cmd: the reply's data bytes. */
public class Gen2DataStruct {
	public byte[] resData;
}
