/*
 * Pushes EMV terminal configuration from a JSON document onto a connected IDT_Device. loadConfig
 * parses the whole document first, then clears and re-sets the contact data (terminal data, CAPKs,
 * AIDs, exceptions) and the contactless data (CAPKs, AIDs, configuration groups, set only when the
 * hardware block allows it), and ends with a beeper command. Most device writes go through
 * executeWithRetry, which turns a nonzero status or an exception into false after repeated
 * attempts. Step results are folded together with non-short-circuit &=, so one failure never stops
 * later steps. Every message goes to the ILogger and, when a Context is given, also out as a local
 * broadcast.
 */
package com.ralridex.tbd.lib;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralridex.tbd.lib.log.ILogger;
import com.zallatia.device.Common;
import com.zallatia.device.Gen2DataStruct;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ResDataStruct;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cihaza JSON üzerinden EMV (temaslı ve temassız) parametrelerini yükleyen
 * utility sınıfı.
 *
 * <p>
 * Tüm IDT SDK çağrıları yeniden deneme (retry) mekanizması ile sarılmıştır.
 * Bir işlem başarısız olsa da sonraki işlemler denenmeye devam eder.
 * </p>
 *
 * <p>
 * Hata durumunda false döndürülür ve loglanır.
 * Başarılı olursa true döndürülür ve loglanır.
 * </p>
 */
public class JsonConfigLoader {

    /**
     * Intent action for the local broadcast that log sends with each message; a receiver in the
     * same app process can use it to show progress.
     */
    static final String ACTION_CONFIG_LOG = "com.ralridex.tbd.lib.ACTION_CONFIG_LOG";
    /**
     * Intent extra key under which log puts the message text.
     */
    static final String EXTRA_MESSAGE = "message";

    /**
     * JSON üzerinden cihaza parametre yükler.
     */
    public static boolean loadConfig(IDT_Device device, String jsonConfig,
                                     ILogger logger, Context context) {
        // The connection checks run before any parsing, so a missing or disconnected device
        // returns false without touching the JSON.
        if (device == null) {
            log(context, logger, "JsonConfigLoader: device is null");
            return false;
        }
        if (!device.device_isConnected()) {
            log(context, logger, "JsonConfigLoader: device not connected");
            return false;
        }

        JSONObject root;
        JSONObject general;
        JSONObject contact;
        JSONObject ctls;
        boolean contactlessAvailable;

        try {
            log(context, logger, "JsonConfigLoader: JSON parse: start");
            // Parsing happens in full before the first device call, so a malformed document
            // returns false and leaves the device configuration untouched.
            root = new JSONObject(jsonConfig);
            // general_configuration and its contact object are required; getJSONObject throws if
            // either is absent, which lands in the catch below.
            general = root.getJSONObject("general_configuration");
            contact = general.getJSONObject("contact");

            JSONObject hardware = root.optJSONObject("hardware");
            // A missing hardware block or a missing contactless_available key both count as true;
            // only an explicit false turns contactless setup off.
            contactlessAvailable = hardware == null
                    || hardware.optBoolean("contactless_available", true);
            log(context, logger, "JsonConfigLoader: hardware.contactless_available="
                    + contactlessAvailable);

            // The contactless object is required only when contactless is available; when it is
            // not, ctls stays null and is never passed to the ctls set methods.
            ctls = contactlessAvailable ? general.getJSONObject("contactless") : null;
            log(context, logger, "JsonConfigLoader: JSON parse: end");
        } catch (Exception e) {
            log(context, logger, "JsonConfigLoader: JSON parse: error: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            return false;
        }

        // Starts true and is ANDed with each step's result; a single false anywhere makes
        // loadConfig return false, but every step still runs.
        boolean allOk = true;

        // contact: remove, then set
        allOk &= emv_removeAllContactData(device, context, logger);
        // Terminal data, CAPKs and AIDs are set only after emv_removeAllContactData, so the device
        // ends up holding just what this JSON lists.
        allOk &= emv_setTerminalData(contact, device, context, logger);
        allOk &= emv_setCAPKs(contact, device, context, logger);
        allOk &= emv_setApplicationDatas(contact, device, context, logger);
        // Exceptions come from root.transaction, not from the contact object, and are set after
        // emv_removeAllExceptions has cleared the old list.
        allOk &= emv_setExceptions(root, device, context, logger);

        // contactless: remove, then set (set skipped when hardware lacks NFC)
        allOk &= ctls_removeAllContactlessData(device, context, logger);
        // Contactless data is always removed, even when contactless is unavailable, so a reader
        // without NFC keeps no stale contactless CAPKs or AIDs.
        if (contactlessAvailable) {
            allOk &= ctls_setCAPKs(ctls, device, context, logger);
            allOk &= ctls_setApplicationDatas(ctls, device, context, logger);
            allOk &= ctls_setConfigurationGroups(ctls, device, context, logger);
        } else {
            log(context, logger, "JsonConfigLoader: ctls set operations skipped"
                    + " (hardware.contactless_available=false)");
        }

        // UI
        allOk &= config_setTerminalUI(general, device, context, logger);

        // The return value matches this log line: true only if every step, including the
        // skipped-step returns, reported success.
        if (!allOk) {
            log(context, logger, "JsonConfigLoader: config loaded with errors");
        } else {
            log(context, logger, "JsonConfigLoader: config loaded successfully");
        }
        return allOk;
    }

    // ── EMV Remove ─────────────────────────────────────────────

    private static boolean emv_removeAllContactData(IDT_Device device,
            Context ctx, ILogger logger) {
        // Runs four removals in a fixed order, each with retries, and keeps going after a failed
        // one; the result is false if any of them failed.
        boolean ok = true;
        log(ctx, logger, "JsonConfigLoader: emv_removeAllApplicationData: start");
        ok &= executeWithRetry("emv_removeAllApplicationData", 3, 1000,
                () -> device.emv_removeAllApplicationData(), ctx, logger);
        log(ctx, logger, "JsonConfigLoader: emv_removeAllApplicationData: end");

        log(ctx, logger, "JsonConfigLoader: emv_removeAllCAPK: start");
        ok &= executeWithRetry("emv_removeAllCAPK", 3, 1000,
                () -> device.emv_removeAllCAPK(), ctx, logger);
        log(ctx, logger, "JsonConfigLoader: emv_removeAllCAPK: end");

        log(ctx, logger, "JsonConfigLoader: emv_removeAllCRL: start");
        ok &= executeWithRetry("emv_removeAllCRL", 3, 1000,
                () -> device.emv_removeAllCRL(), ctx, logger);
        log(ctx, logger, "JsonConfigLoader: emv_removeAllCRL: end");

        log(ctx, logger, "JsonConfigLoader: emv_removeAllExceptions: start");
        ok &= executeWithRetry("emv_removeAllExceptions", 3, 1000,
                () -> device.emv_removeAllExceptions(), ctx, logger);
        log(ctx, logger, "JsonConfigLoader: emv_removeAllExceptions: end");

        // False if any of the four removals still failed after its retries.
        return ok;
    }

    // ── CTLS Remove ────────────────────────────────────────────

    private static boolean ctls_removeAllContactlessData(IDT_Device device,
            Context ctx, ILogger logger) {
        boolean ok = true;

        // Contactless CAPKs are removed with retries; application data is removed below only after
        // checking that the device has AIDs.
        log(ctx, logger, "JsonConfigLoader: ctls_removeAllCAPK: start");
        ok &= executeWithRetry("ctls_removeAllCAPK", 3, 1000,
                () -> device.ctls_removeAllCAPK(), ctx, logger);
        log(ctx, logger, "JsonConfigLoader: ctls_removeAllCAPK: end");

        log(ctx, logger, "JsonConfigLoader: ctls_retrieveAidList: start");
        // The ResDataStruct is filled by the device call; only its stringArray is read here to
        // count AIDs.
        ResDataStruct aidList = new ResDataStruct();
        boolean hasAids = false;
        try {
            int rc = device.ctls_retrieveAidList(aidList);
            // An AID count is trusted only when rc is 0; a nonzero rc or an empty or null array
            // leaves hasAids false and the removal below is skipped.
            hasAids = (rc == 0 && aidList.stringArray != null
                    && aidList.stringArray.length > 0);
            log(ctx, logger, "JsonConfigLoader: ctls_retrieveAidList: rc=" + rc
                    + " count=" + (aidList.stringArray != null
                            ? aidList.stringArray.length : 0));
        } catch (ArrayIndexOutOfBoundsException e) {
            // This exception is treated as meaning AIDs exist, so the removal below is still
            // attempted instead of leaving old AIDs in place.
            hasAids = true;
            log(ctx, logger, "JsonConfigLoader: ctls_retrieveAidList:"
                    + " IDT SDK bug (AIOOBE), assuming AIDs present");
        } catch (Exception e) {
            // Any other failure marks the step failed and leaves hasAids false, so application
            // data removal is skipped.
            log(ctx, logger, "JsonConfigLoader: ctls_retrieveAidList: failed: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            ok = false;
        }
        log(ctx, logger, "JsonConfigLoader: ctls_retrieveAidList: end");

        // Removal runs only when AIDs were seen or assumed present; an empty list skips it without
        // counting as an error.
        if (hasAids) {
            log(ctx, logger, "JsonConfigLoader: ctls_removeAllApplicationData: start");
            try {
                // Called once, not through executeWithRetry; a nonzero rc marks the step failed.
                ok &= device.ctls_removeAllApplicationData() == 0;
            } catch (ArrayIndexOutOfBoundsException e) {
                // This exception is logged and does not set ok to false, so it does not make
                // loadConfig fail.
                log(ctx, logger, "JsonConfigLoader: ctls_removeAllApplicationData:"
                        + " IDT SDK bug (AIOOBE) — skipping");
            } catch (Exception e) {
                log(ctx, logger, "JsonConfigLoader: ctls_removeAllApplicationData: failed: "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
                ok = false;
            }
            log(ctx, logger, "JsonConfigLoader: ctls_removeAllApplicationData: end");
        } else {
            log(ctx, logger, "JsonConfigLoader: ctls_removeAllApplicationData: skipped (no AIDs)");
        }

        return ok;
    }

    // ── EMV Set ────────────────────────────────────────────────

    private static boolean emv_setTerminalData(JSONObject contact, IDT_Device device,
            Context ctx, ILogger logger) {
        // terminal_data is a hex string decoded with base16Decode inside the retried call, so a
        // decode error is retried like a device error.
        String terminalData = contact.optString("terminal_data", "");
        if (terminalData.isEmpty()) {
            log(ctx, logger, "JsonConfigLoader: emv_setTerminalData: skipped (no terminal_data)");
            // Unlike the other set steps, which return true when their data is absent, a missing
            // or empty terminal_data makes loadConfig report failure.
            return false;
        }

        log(ctx, logger, "JsonConfigLoader: emv_setTerminalData: start");
        boolean ok = executeWithRetry("emv_setTerminalData", 3, 1000,
                () -> device.emv_setTerminalData(Common.base16Decode(terminalData),
                        new ResDataStruct()), ctx, logger);
        log(ctx, logger, "JsonConfigLoader: emv_setTerminalData: end");
        return ok;
    }

    /**
     * Sends each entry of contact.capk as one CAPK record built by buildCapkBytes; an absent or
     * empty array counts as success.
     */
    private static boolean emv_setCAPKs(JSONObject contact, IDT_Device device,
            Context ctx, ILogger logger) {
        JSONArray capks = contact.optJSONArray("capk");
        if (capks == null || capks.length() == 0) {
            log(ctx, logger, "JsonConfigLoader: emv_setCAPK: skipped (no data)");
            return true;
        }
        boolean allOk = true;
        log(ctx, logger, "JsonConfigLoader: emv_setCAPK: start");
        for (int i = 0; i < capks.length(); i++) {
            final JSONObject capk;
            try {
                // A non-object array entry marks the result false and moves on to the next entry
                // without a device call.
                capk = capks.getJSONObject(i);
            } catch (Exception e) {
                allOk = false;
                continue;
            }
            // buildCapkBytes runs inside the lambda, so a malformed CAPK (short name, missing
            // field, bad hex) throws on each attempt and is retried like a device error before
            // failing.
            allOk &= executeWithRetry("emv_setCAPK[" + i + "]", 3, 1000,
                    () -> device.emv_setCAPK(buildCapkBytes(capk), new ResDataStruct()), ctx, logger);
        }
        log(ctx, logger, "JsonConfigLoader: emv_setCAPK: end");
        return allOk;
    }

    /**
     * Same flow as emv_setCAPKs, but reads the contactless object and calls ctls_setCAPK.
     */
    private static boolean ctls_setCAPKs(JSONObject ctls, IDT_Device device,
            Context ctx, ILogger logger) {
        // Both CAPK lists use the key "capk", while the AID lists differ: "aid" for contact and
        // "aids" for contactless.
        JSONArray capks = ctls.optJSONArray("capk");
        if (capks == null || capks.length() == 0) {
            log(ctx, logger, "JsonConfigLoader: ctls_setCAPK: skipped (no data)");
            return true;
        }
        boolean allOk = true;
        log(ctx, logger, "JsonConfigLoader: ctls_setCAPK: start");
        for (int i = 0; i < capks.length(); i++) {
            final JSONObject capk;
            try {
                capk = capks.getJSONObject(i);
            } catch (Exception e) {
                allOk = false;
                continue;
            }
            allOk &= executeWithRetry("ctls_setCAPK[" + i + "]", 3, 1000,
                    () -> device.ctls_setCAPK(buildCapkBytes(capk), new ResDataStruct()), ctx, logger);
        }
        log(ctx, logger, "JsonConfigLoader: ctls_setCAPK: end");
        return allOk;
    }

    /**
     * Each contact AID entry needs a name (passed as the AID string) and a hex value (the decoded
     * AID data); either missing skips that entry and marks failure.
     */
    private static boolean emv_setApplicationDatas(JSONObject contact, IDT_Device device,
            Context ctx, ILogger logger) {
        JSONArray aids = contact.optJSONArray("aid");
        if (aids == null || aids.length() == 0) {
            log(ctx, logger, "JsonConfigLoader: emv_setApplicationData: skipped (no data)");
            return true;
        }
        boolean allOk = true;
        log(ctx, logger, "JsonConfigLoader: emv_setApplicationData: start");
        for (int i = 0; i < aids.length(); i++) {
            final String aidHex;
            final byte[] aidData;
            try {
                JSONObject aid = aids.getJSONObject(i);
                // Both fields are read and decoded before any device call, so a bad entry fails
                // once without retries.
                aidHex = aid.getString("name");
                aidData = Common.base16Decode(aid.getString("value"));
            } catch (Exception e) {
                allOk = false;
                continue;
            }
            allOk &= executeWithRetry("emv_setApplicationData[" + i + "]", 3, 1000,
                    () -> device.emv_setApplicationData(aidHex, aidData, new ResDataStruct()), ctx, logger);
        }
        log(ctx, logger, "JsonConfigLoader: emv_setApplicationData: end");
        return allOk;
    }

    /**
     * Contactless AID entries need only a hex value; any name field is ignored because
     * ctls_setApplicationData takes just the bytes.
     */
    private static boolean ctls_setApplicationDatas(JSONObject ctls, IDT_Device device,
            Context ctx, ILogger logger) {
        // Reads the plural key "aids", unlike the contact side's "aid".
        JSONArray aids = ctls.optJSONArray("aids");
        if (aids == null || aids.length() == 0) {
            log(ctx, logger, "JsonConfigLoader: ctls_setApplicationData: skipped (no data)");
            return true;
        }
        boolean allOk = true;
        log(ctx, logger, "JsonConfigLoader: ctls_setApplicationData: start");
        for (int i = 0; i < aids.length(); i++) {
            final byte[] aidData;
            try {
                JSONObject aid = aids.getJSONObject(i);
                aidData = Common.base16Decode(aid.getString("value"));
            } catch (Exception e) {
                allOk = false;
                continue;
            }
            allOk &= executeWithRetry("ctls_setApplicationData[" + i + "]", 3, 1000,
                    () -> device.ctls_setApplicationData(aidData, new ResDataStruct()), ctx, logger);
        }
        log(ctx, logger, "JsonConfigLoader: ctls_setApplicationData: end");
        return allOk;
    }

    /**
     * Each group entry needs an integer group and a hex data string, which buildConfigGroupBytes
     * wraps into one command payload.
     */
    private static boolean ctls_setConfigurationGroups(JSONObject ctls, IDT_Device device,
            Context ctx, ILogger logger) {
        JSONArray groups = ctls.optJSONArray("configuration_groups");
        if (groups == null || groups.length() == 0) {
            log(ctx, logger, "JsonConfigLoader: ctls_setConfigurationGroup: skipped (no data)");
            return true;
        }
        boolean allOk = true;
        log(ctx, logger, "JsonConfigLoader: ctls_setConfigurationGroup: start");
        for (int i = 0; i < groups.length(); i++) {
            final byte[] groupBytes;
            final int groupNum;
            try {
                JSONObject group = groups.getJSONObject(i);
                String data = group.optString("data", "");
                // An entry with empty or missing data is skipped silently and does not affect the
                // result.
                if (data.isEmpty()) {
                    continue;
                }
                // group is read only after data is known to be non-empty; a missing or non-integer
                // group marks failure and skips the entry.
                groupNum = group.getInt("group");
                groupBytes = buildConfigGroupBytes(groupNum, data);
            } catch (Exception e) {
                allOk = false;
                continue;
            }
            try {
                // A 500 ms pause comes before every group send, on top of any retry delays, so n
                // groups take at least n half-seconds.
                Thread.sleep(500);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                log(ctx, logger, "JsonConfigLoader: ctls_setConfigurationGroup: interrupted");
                // Interruption abandons the remaining groups and returns false after restoring the
                // thread's interrupt flag.
                return false;
            }
            allOk &= executeWithRetry("ctls_setConfigurationGroup[" + groupNum + "]", 3, 1000,
                    () -> device.ctls_setConfigurationGroup(groupBytes, new ResDataStruct()), ctx, logger);
        }
        log(ctx, logger, "JsonConfigLoader: ctls_setConfigurationGroup: end");
        return allOk;
    }

    /**
     * The list sits at root.transaction.exception_list.exception_data; any missing level means
     * nothing to set, which counts as success.
     */
    private static boolean emv_setExceptions(JSONObject root, IDT_Device device,
            Context ctx, ILogger logger) {
        JSONObject transaction = root.optJSONObject("transaction");
        JSONObject exceptionList = transaction != null
                ? transaction.optJSONObject("exception_list") : null;
        JSONArray exceptionData = exceptionList != null
                ? exceptionList.optJSONArray("exception_data") : null;

        if (exceptionData == null || exceptionData.length() == 0) {
            log(ctx, logger, "JsonConfigLoader: emv_setException: skipped (no data)");
            return true;
        }

        boolean allOk = true;
        log(ctx, logger, "JsonConfigLoader: emv_setException: start");
        for (int i = 0; i < exceptionData.length(); i++) {
            final byte[] exBytes;
            try {
                // Each array element must be a hex string; a non-string or undecodable value marks
                // failure and skips that element.
                exBytes = Common.base16Decode(exceptionData.getString(i));
            } catch (Exception e) {
                allOk = false;
                continue;
            }
            allOk &= executeWithRetry("emv_setException[" + i + "]", 3, 1000,
                    () -> device.emv_setException(exBytes), ctx, logger);
        }
        log(ctx, logger, "JsonConfigLoader: emv_setException: end");
        return allOk;
    }

    /**
     * Only sends the beeper command when terminal_user_interface.beeper.enabled is true; every
     * missing level or a false value returns true without a device call.
     */
    private static boolean config_setTerminalUI(JSONObject general, IDT_Device device,
            Context ctx, ILogger logger) {
        JSONObject terminalUI = general.optJSONObject("terminal_user_interface");
        if (terminalUI == null) {
            log(ctx, logger, "JsonConfigLoader: config_setBeeperController: skipped (no data)");
            return true;
        }

        JSONObject beeper = terminalUI.optJSONObject("beeper");
        if (beeper == null) {
            log(ctx, logger, "JsonConfigLoader: config_setBeeperController: skipped (no beeper config)");
            return true;
        }

        // optString turns a JSON boolean into its text, so both true and "true" enable the beeper,
        // compared case-insensitively; any other value disables it.
        boolean enabled = Boolean.parseBoolean(beeper.optString("enabled", ""));
        if (!enabled) {
            log(ctx, logger, "JsonConfigLoader: config_setBeeperController: skipped (beeper not enabled)");
            return true;
        }

        // Fixed command and payload bytes; nothing from the JSON goes into them.
        byte[] cmd = { 0x01, 0x05 };
        byte[] data = { 0x11, 0x05, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

        log(ctx, logger, "JsonConfigLoader: config_setBeeperController: start");
        // Sent once with a 3000 ms timeout and not through executeWithRetry; only a zero return
        // counts as success.
        int rc = device.device_sendGen2Cmd(cmd, data, new Gen2DataStruct(), 3000);
        boolean ok = (rc == 0);
        log(ctx, logger, "JsonConfigLoader: config_setBeeperController: rc=" + rc);
        log(ctx, logger, "JsonConfigLoader: config_setBeeperController: end");
        return ok;
    }

    // ── Retry & Logging ───────────────────────────────────────

    @FunctionalInterface
    private interface IDTOperation {
        /**
         * Wraps one device call; a return of 0 means success and anything else, or a thrown
         * exception, is treated as failure by executeWithRetry.
         */
        int execute() throws Exception;
    }

    /**
     * Used by nearly every device write here, always with 3 retries and a 1000 ms delay.
     */
    private static boolean executeWithRetry(String opName, int maxRetries, long delayMs,
            IDTOperation op, Context ctx, ILogger logger) {
        // Runs up to maxRetries + 1 attempts. With 3 and 1000 that is four calls and at most three
        // one-second pauses. A thrown exception or a nonzero status code from the device call
        // counts as failure.
        for (int attempt = 1; attempt <= maxRetries + 1; attempt++) {
            try {
                int rc = op.execute();
                // A nonzero status is turned into an exception so that status failures and thrown
                // errors share one retry path and one log format.
                if (rc != 0)
                    throw new Exception("rc=" + rc);
                return true;
            } catch (Exception e) {
                // On attempt maxRetries + 1 the error is logged and false returned without a
                // further sleep, so the last failure costs no extra delay.
                if (attempt > maxRetries) {
                    log(ctx, logger, "JsonConfigLoader: " + opName + ": failed: "
                            + e.getClass().getSimpleName() + ": "
                            + e.getMessage());
                    return false;
                }
                log(ctx, logger, "JsonConfigLoader: " + opName + ": retry " + attempt);
                try {
                    // An interrupt during the pause stops the retries, restores the interrupt flag
                    // and reports failure.
                    Thread.sleep(delayMs);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    log(ctx, logger, "JsonConfigLoader: " + opName + ": interrupted");
                    return false;
                }
            }
        }
        // Reached only if maxRetries is negative, in which case the loop never runs and the
        // operation counts as failed without being called.
        return false;
    }

    /**
     * logger must not be null since it is called first; ctx may be null, in which case the message
     * only goes to the logger.
     */
    private static void log(Context ctx, ILogger logger, String message) {
        logger.log(message);
        // Without a Context no broadcast is sent.
        if (ctx == null) return;
        Intent intent = new Intent(ACTION_CONFIG_LOG);
        intent.putExtra(EXTRA_MESSAGE, message);
        // The broadcast stays inside the app process; receivers registered with
        // LocalBroadcastManager for ACTION_CONFIG_LOG get each message under EXTRA_MESSAGE.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    // ── CAPK Byte Builder ─────────────────────────────────────

    private static byte[] buildCapkBytes(JSONObject capk) throws Exception {
        // name holds the RID and key index run together as hex; fewer than 12 characters makes
        // substring throw, which fails this CAPK.
        String name = capk.getString("name");
        // The first 10 hex characters are the 5-byte RID and the next 2 are the 1-byte key index.
        String rid = name.substring(0, 10);
        String pkIndex = name.substring(10, 12);
        int hashAlgorithm = capk.getInt("hash_algorithm");
        int encryptionAlgorithm = capk.getInt("encryption_algorithm");
        String hashValue = capk.getString("hash_value");
        String exponent = capk.getString("exponent");
        String modulus = capk.getString("modulus");

        // Left-pads the exponent with zeros to 8 hex characters (4 bytes): "03" becomes
        // "00000003"; a value longer than 8 characters is kept as it is.
        String pkExponent = String.format("%8s", exponent).replace(' ', '0');
        // The modulus length in bytes as 4 hex digits: a 256-character modulus is 128 bytes,
        // giving "0080".
        String modLenBig = String.format("%04X", modulus.length() / 2);
        // Swaps the two bytes to little-endian order, so "0080" becomes "8000" in the record.
        String modLenLittle = modLenBig.substring(2) + modLenBig.substring(0, 2);

        String hex = rid + pkIndex
                + String.format("%02X", hashAlgorithm)
                + String.format("%02X", encryptionAlgorithm)
                + hashValue
                + pkExponent
                + modLenLittle
                + modulus;
        return Common.base16Decode(hex);
    }

    /**
     * Builds the payload for one contactless configuration group from the group number and the hex
     * TLVs already in the JSON.
     */
    private static byte[] buildConfigGroupBytes(int groupNum, String groupData) {
        // Two hex digits for the group number; a value above 255 gives three or more digits and
        // changes the length byte below.
        String subCmd = String.format("%02X", groupNum);
        // Tag FFE4 with a one-byte length and the group number, then groupData's TLVs, as Shared's
        // builders make: group 5 gives "ffe4" + "01" + "05" + data.
        String dataLen = String.format("%02X", subCmd.length() / 2);
        String hex = "ffe4" + dataLen + subCmd + groupData;
        return Common.base16Decode(hex);
    }
}
