package com.ralridex.tbd.lib.common.enums;

/** The reader's battery, as BatteryStatusCommand reports it. */
public enum BatteryStatus {
    UNKNOWN,
    LOW,
    NORMAL,
    FULL
}
