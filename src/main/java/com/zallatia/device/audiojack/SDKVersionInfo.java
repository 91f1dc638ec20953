package com.zallatia.device.audiojack;

/**
 * Simple class to handle <b>version number information.</b>
 */
public class SDKVersionInfo {
    /**
     * SDK version string.
     */
    static final String SDK_VER_STRING = "IDTech Universal SDK Ver 1.00.169";
}
