/*
 * Sends one fixed data command to a card reader to read its battery level and wraps the outcome in
 * a result object. The static get method runs the whole exchange: it checks SDK state and the
 * device reference, sends command F002 with no TLV data, and maps the numeric reply to a
 * ResponseCodes2 value. On success the reply bytes are hex-encoded and parsed by the private
 * constructor into batteryLevel, which getBatteryStatus then sorts into bands. Every path,
 * including exceptions and unexpected reply codes, returns a non-null instance.
 */
package com.ralridex.tbd.lib.commands;

import androidx.annotation.NonNull;

import com.ralridex.tbd.lib.IDTechManager;
import com.ralridex.tbd.lib.common.enums.BatteryStatus;
import com.ralridex.tbd.lib.common.enums.ResponseCodes2;
import com.ralridex.tbd.lib.log.Logger;
import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ResDataStruct;

public class BatteryStatusCommand {

    ResponseCodes2 responseCode;
    /**
     * Holds the parsed reply as an int, or -1 when there was no reply or the reply could not be
     * parsed.
     */
    int batteryLevel;

    public ResponseCodes2 getResponseCode() {
        return responseCode;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * -1 maps to UNKNOWN, above 0xD2 (210) to FULL, below 0xC0 (192) to LOW, and 192 to 210
     * inclusive to NORMAL. For example, a reply of C8 parses to 200, which is NORMAL.
     */
    public BatteryStatus getBatteryStatus() {
        if (batteryLevel == -1)
            return BatteryStatus.UNKNOWN;
        if (batteryLevel > 0xD2)
            return BatteryStatus.FULL;
        if (batteryLevel < 0xC0)
            return BatteryStatus.LOW;

        return BatteryStatus.NORMAL;
    }

    private BatteryStatusCommand(ResponseCodes2 responseCode, String maybeBatteryLevel) {
        this.responseCode = responseCode;
        if (maybeBatteryLevel == null)
            this.batteryLevel = -1;
        else
            try {
                // The whole hex string is parsed as one number, so a reply of 00C8 also gives 200.
                // An empty string or a value above 7FFFFFFF throws here and becomes -1.
                this.batteryLevel = Integer.parseInt(maybeBatteryLevel, 16);
            } catch (NumberFormatException e) {
                this.batteryLevel = -1;
            }
    }

    @NonNull
    public static BatteryStatusCommand get(IDT_Device idt_vp3300) {
        try {
            Logger.log("battery status: start");

            if (IDTechManager.isIDTechSDKReady()) {
                Logger.log("battery status: sdk busy, aborting...");
                return new BatteryStatusCommand(ResponseCodes2.BATTERY_STATUS_SDK_BUSY, null);
            }
            // A missing device is reported through its own response code instead of causing an
            // exception.
            if (idt_vp3300 == null) {
                Logger.log("battery status: no device; cannot call method");
                return new BatteryStatusCommand(
                        ResponseCodes2.BATTERY_STATUS_NO_DEVICE_INSTANCE_CANNOT_CALL_METHOD, null);
            }

            String tag = "F002";
            boolean tlv = false;
            String tlvData = "";
            ResDataStruct resDataStruct = new ResDataStruct();
            // F002 goes out without TLV framing and with empty data. maxDelay is passed to the SDK
            // unchanged, and the reply is written into resDataStruct.
            int maxDelay = 20;

            Logger.log("battery status: sending command...");
            int response = idt_vp3300.device_sendDataCommand(
                    tag,
                    tlv,
                    tlvData,
                    resDataStruct,
                    maxDelay);
            Logger.log("battery status: command finished: response: " + response);

            // Only reply codes 0 and 1 are handled. Any other code leaves the switch and reaches
            // the unknown-error return after the finally block.
            switch (response) {
                case 0: // success
                    Logger.log("battery status: sending back 'success'");
                    return new BatteryStatusCommand(
                            ResponseCodes2.BATTERY_STATUS_SUCCESS,
                            Common.bytesToHex(resDataStruct.resData));

                case 1: // device not connected
                    Logger.log("battery status: sending back 'not connected'");
                    return new BatteryStatusCommand(
                            ResponseCodes2.BATTERY_STATUS_NOT_CONNECTED, null);
            }
        } catch (Exception e) {
            Logger.log("battery status: error: " + e.getMessage());
            Logger.log("battery status: error: " + e.getClass().getSimpleName());
        } finally {
            // Runs on every path, so "end" is logged after a return value is built and before the
            // unknown-error lines on the fall-through path.
            Logger.log("battery status: end");
        }

        Logger.log("battery status: sending back 'unknown error'");
        // Reached after an exception or an unhandled reply code. batteryLevel is -1 here, so
        // getBatteryStatus reports UNKNOWN.
        return new BatteryStatusCommand(ResponseCodes2.BATTERY_STATUS_UNKNOWN_ERROR, null);
    }
}
