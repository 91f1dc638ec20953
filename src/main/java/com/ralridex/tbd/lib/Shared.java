/*
 * Holds fixed contactless configuration blobs and small helpers for reader prompts and transaction
 * time tags. Each build method joins a fixed hex header to one stored TLV hex string and turns the
 * combined text into bytes through Common.base16Decode. The prompt check looks at the lines a
 * reader wants to display and reports through the supplied logger. The date/time builder produces
 * hex TLV text for a given moment or for the current one. The class keeps no state beyond its
 * constant strings.
 */
package com.ralridex.tbd.lib;

import com.zallatia.device.Common;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

public class Shared {

    /**
     * The header and the constant are decoded as one string, so each constant must stay whole
     * bytes (an even count of hex digits). The headers of these five methods differ only in their
     * last byte.
     */
    public static byte[] buildCtlsGroup1MastercardConfig() {
        String ctlsGroup01MastercardConfig = "ffe40101" + CTLS_GROUP_01_MASTERCARD_TLV_HEX;
        return Common.base16Decode(ctlsGroup01MastercardConfig);
    }

    public static byte[] buildCtlsGroup00Config() {
        String ctlsGroup00Config = "ffe40100" + CTLS_GROUP_00_TLV_HEX;
        return Common.base16Decode(ctlsGroup00Config);
    }

    public static byte[] buildCtlsGroup02Config() {
        String ctlsGroup02Config = "ffe40102" + CTLS_GROUP_02_TLV_HEX;
        return Common.base16Decode(ctlsGroup02Config);
    }

    public static byte[] buildCtlsGroup04Config() {
        String ctlsGroup04Config = "ffe40104" + CTLS_GROUP_04_TLV_HEX;
        return Common.base16Decode(ctlsGroup04Config);
    }

    public static byte[] buildCtlsGroup05Config() {
        String ctlsGroup05Config = "ffe40105" + CTLS_GROUP_05_TLV_HEX;
        return Common.base16Decode(ctlsGroup05Config);
    }

    /**
     * These are compile-time string constants, so the build methods above can use them even though
     * they are declared later. Each is a single run of hex tag-length-value entries with no
     * separators.
     */
    private final static String CTLS_GROUP_01_MASTERCARD_TLV_HEX = "5f2a0208405f3601029c01009f03060000000000009f090200029f150211119f1a0208409f1b04000000009f1c0800000000000000009f1d082c008000000000009f33030008089f3501219f3901919f400560000010019f5301009f6d0200019f7c1400000000000000000000000000000000000000009f7e0101df28030008e8df29030068e8df81180108df81190108df811a039f6a04df811e0110df811f0108df812406000000030000df812506000000030000df812606000000010000df812c0100df8132020000df8133020960df8134020fa0df8135020fa0df8136020fa0fff106000000010000fff2083030303030303030fff506000000008000fffc0136fffd05f850acf800fffe05f850aca000ffff050000000000";
    private final static String CTLS_GROUP_00_TLV_HEX = "5f2a0208405f3601029c01009f02060000000000019f03060000000000009f090200019f150200009f160f0000000000000000000000000000009f1a0208409f1b04000000009f1c0800000000000000009f33033028c89f3501219f400560000010019f4104000005839f4e1e0000000000000000000000000000000000000000000000000000000000009f5301009f660432c040009f7c140000000000000000000000000000000000000000df640100df650100df660100df680100df6a0101df7503003000df7c0100df7d0101df7f0100df891b0101df89500100df89510100df89520100dfed3f0100dfed490100dfee3a020000dfef4b03000000dfef6e020d0ddfef6f0130dfef720100ffee1d0504042a0c31ffee200205dcfff003020000fff106000000010000fff2083030303030303030fff30207fffff403010701fff506000000008000fff70100fff80103fff90103fffa020000fffb0100fffd05f850acf800fffe05f850aca000ffff050000000000";
    private final static String CTLS_GROUP_02_TLV_HEX = "5f2a0208409c01009f03060000000000009f090200019f1a0208409f1b04000000009f33036028c89f3501219f660432c040009f6e04d8e00000df5101c0ffee1c040000003cfff106000000015000fff506000000005000fffd050000000000fffe050000000000ffff050000000000";
    private final static String CTLS_GROUP_04_TLV_HEX = "5f2a0201245f3601029c01009f02060000000002009f03060000000000009f090200029f1a0201249f1b04000000009f33030008c89f3501219f400560000010019f5801039f59039007009f5a01009f5d060000000050009f5e0200009f5f06000000000000df2a06000000005000df2b0132df2c010adf891c0103fff106000000010000fff506000000008000fffd050000000000fffe050000000000ffff050000000000";
    private final static String CTLS_GROUP_05_TLV_HEX = "5f2a0208405f3601029c01009f03060000000000009f090200029f150211119f1a0208409f1b04000000009f1c0800000000000000009f33036008089f3501219f3901919f400560000010019f5301009f6d0200019f7c1400000000000000000000000000000000000000009f7e0100df28036008c8df29036008c8df811a039f6a04df811e0110df812406000000030000df812506000000030000df812c0100fff106000000010000fff2083030303030303030fff506000000008000fffc0102fffd05f850acf800fffe05f850aca000ffff050000000000";

    /**
     * Matched with equals, so case and any surrounding spaces must be exactly the same.
     */
    private final static String SWIPE_MSG_USECHIPREADER = "USE CHIP READER";

    // Returns true when the single displayed line is "USE CHIP READER"
    // (typically shown on a swipe), false otherwise.
    public static boolean handle_lcdDisplay_UseChipReader(String[] theStrings, Consumer<String> log) {

        try {
            // A null array, an empty array or one with more than one line is never treated as the
            // prompt.
            if (theStrings == null || theStrings.length != 1)
                return false;

            // is the message "USE CHIP READER"?
            String maybeUSE_CHIP_READER = theStrings[0];
            // A null first element makes this call throw; the catch below logs it and the method
            // returns false.
            if (!maybeUSE_CHIP_READER.equals(SWIPE_MSG_USECHIPREADER)) {
                // not the message "USE CHIP READER"
                return false;
            }

            log.accept("lcdDisplay: USE CHIP READER caught... probably a swipe?");
            return true;
        } catch (Exception e) {
            // Exceptions are logged rather than rethrown, and control then falls through to return
            // false.
            log.accept("lcdDisplay: error: " + e.getMessage());
        }

        return false;
    }

    /**
     * Formats the time twice, as yyMMdd for the date and as 24-hour HHmmss for the time, and puts
     * each behind a fixed header ending in 03, matching the six digits (three bytes) that follow.
     * For example, a time of 14:07:09 gives a result ending in 9F2103140709, and the whole result
     * is always 22 characters.
     */
    public static String buildDynamicTransactionDateTimeTags(LocalDateTime now) {
        String date = now.format(DateTimeFormatter.ofPattern("yyMMdd"));
        String time = now.format(DateTimeFormatter.ofPattern("HHmmss"));
        return "9A03" + date + "9F2103" + time;
    }

    /**
     * Uses LocalDateTime.now(), so the tags follow the system clock in the default time zone.
     */
    public static String buildDynamicTransactionDateTimeTags() {
        return buildDynamicTransactionDateTimeTags(LocalDateTime.now());
    }
}
