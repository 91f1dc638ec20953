package com.ralridex.tbd.lib.common.enums;

/** Outcomes of the library's reader commands. */
public enum ResponseCodes2 {
    BATTERY_STATUS_SUCCESS,
    BATTERY_STATUS_NOT_CONNECTED,
    BATTERY_STATUS_SDK_BUSY,
    BATTERY_STATUS_NO_DEVICE_INSTANCE_CANNOT_CALL_METHOD,
    BATTERY_STATUS_UNKNOWN_ERROR
}
