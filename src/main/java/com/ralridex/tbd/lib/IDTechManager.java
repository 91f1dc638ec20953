package com.ralridex.tbd.lib;

import com.zallatia.device.IDT_Device;

/**
 * State of the card-reader SDK as this library sees it.
 */
public class IDTechManager {

    /**
     * True while the SDK is armed for a card (a transaction or swipe holds the reader), so other
     * commands must wait.
     */
    public static boolean isIDTechSDKReady() {
        return IDT_Device.isCommandRunning;
    }
}
