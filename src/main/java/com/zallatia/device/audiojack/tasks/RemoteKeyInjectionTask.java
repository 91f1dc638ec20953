/*
 * Performs remote key injection in two stages: it reads the reader's serial number and a firmware
 * or certificate string, then relays data between the reader and a key server until the server
 * accepts the final step. taskMain picks the commands for both stages by reader type. It reaches
 * the reader through the task manager or through the USB HID, Bluetooth LE or RS-232 handle given
 * to the constructor. Server traffic is either HTTP(S) POSTs of tagged hex strings or JSON GET
 * requests made by submitRequest. deviceSn and fwVersion carry the stage-one results into stage
 * two. The returned Runnable only logs, clears IDT_Device.isCommandRunning and calls the listener.
 */
package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.usb.IDTechUsbHid;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteKeyInjectionTask extends Task {

    /**
     * Source of the reader type that selects every branch of taskMain and sendCommand.
     * getReaderType is called again at each test rather than cached in a local, so each branch
     * decision asks the export afresh.
     */
    private IDT_Device.TaskExport _taskExport;
    /**
     * USB HID handle, set only by the first constructor and left null by the other two. The USB
     * reader types, including the two raw-frame types of the JSON branch, send every command
     * through it, so a task for those types must be built with that constructor.
     */
    private IDTechUsbHid _usb;
    /**
     * Bluetooth LE handle, set only by the third constructor. taskMain and sendCommand use it for
     * the three Bluetooth reader types and never touch it for any other type.
     */
    private IDTechBluetoothLE _btle;
    /**
     * RS-232 handle, set only by the second constructor. Both taskMain and sendCommand use it for
     * the one serial reader type of the transport group.
     */
    private IDTechRS232 _com;

    /**
     * Base of the JSON GET endpoints for the last branch of stage two. The segments authorize/,
     * step1/, step2/ and step3/ and their path values are appended directly, so the base must end
     * with a slash. It is public and not final, so other code can change it before a task starts.
     */
    public static String RKI_URL = "https://rki.keyserver.example:8443/RKS_WebService/rest/rki/";
    /**
     * POST endpoint of the certificate exchange for the one reader type whose path is decided by
     * URL text. Besides being the target, its lower-cased text is searched for "test" or "demo" to
     * choose between the isRevB path and the trust-store path. As with every URL here, the
     * presence of "https:" decides which connection class is used.
     */
    public static String SRKI_URL = "http://symtest.keyserver.example:8731/api/srki/process";
    /**
     * Default POST endpoint for the tagged-string exchanges of the transport group and of the two
     * USB types queried with 7831. The two 0x92 reader types post here only after it has been
     * changed from this initial text; otherwise they use a fixed alternative host.
     */
    public static String LSRKI_URL = "https://sym.keyserver.example/api/lrki/process";

    // OnReceiverListener instance for callback
    private OnReceiverListener _callback;

    /**
     * Stage-one results read by every stage-two branch. deviceSn goes into the POST bodies and
     * into most JSON URLs, right after the step tag or path segment. fwVersion holds whatever
     * stage one stored there: a hex reply, version text or certificate hex. It opens the exchange
     * in the certificate, 0x92 and JSON branches and is not sent by the others.
     */
    private String fwVersion = null, deviceSn = null;

    /**
     * Builds the task for readers reached over USB HID or through the task manager. _btle and _com
     * stay null, so the reader type must not be a Bluetooth or serial type, since those branches
     * dereference these handles.
     */
    protected RemoteKeyInjectionTask(TaskManager taskManager, ReaderCommunication readerCommunication, OnReceiverListener callback, IDTechUsbHid usb, IDT_Device.TaskExport taskExport) {
        super(taskManager, readerCommunication);
        this._callback = callback;
        this._usb = usb;
        this._taskExport = taskExport;
    }

    /**
     * Builds the task for the serial reader type. _usb and _btle stay null, and every command of
     * that type, in both stages and in sendCommand, goes through _com.
     */
    protected RemoteKeyInjectionTask(TaskManager taskManager, ReaderCommunication readerCommunication, OnReceiverListener callback, IDTechRS232 com, IDT_Device.TaskExport taskExport) {
        super(taskManager, readerCommunication);
        this._callback = callback;
        this._com = com;
        this._taskExport = taskExport;
    }

    /**
     * Builds the task for Bluetooth LE readers. _usb and _com stay null, and the Bluetooth
     * branches send every reader command through _btle.
     */
    protected RemoteKeyInjectionTask(TaskManager taskManager, ReaderCommunication readerCommunication, OnReceiverListener callback, IDTechBluetoothLE btle, IDT_Device.TaskExport taskExport) {
        super(taskManager, readerCommunication);
        this._callback = callback;
        this._btle = btle;
        this._taskExport = taskExport;
    }

    /**
     * Identifies this task to the task manager. The type is the same for every instance, whichever
     * transport the constructor received.
     */
    @Override
    public TaskManager.TaskType getType() {
        return TaskManager.TaskType.RemoteKeyInjection;
    }

    /**
     * Runs both stages synchronously and returns the notification to post. Each early return
     * carries its own log text and a numeric code for timeout; success calls msgRKICompleted.
     * Reader replies differ by type. Some are acknowledged by 0x06 at index 3 or index 0. Others
     * carry a status byte at index 11 that must be 0x00, a big-endian payload length at indexes 12
     * and 13, and the payload from index 14. Exceptions thrown in stage one are not caught here;
     * stage two catches its own and falls through to the final Runnable.
     */
    @Override
    protected Runnable taskMain() {
        // Chooses both the reader command set and the stage-two branch. Stage one sets it from
        // firmware version checks for two groups of types, and stage two sets it for one more type
        // from the text of SRKI_URL.
        boolean isRevB = false;

        // device info
        if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
            // Branch for the single reader type driven entirely through the task manager. Each
            // query is framed by Common.makeCommand with a second argument of 200, and
            // task_start_command_for_fw writes the reply into the ResDataStruct passed with it.
            ResDataStruct resDataFw = new ResDataStruct();
            ResDataStruct resDataSn = new ResDataStruct();

            // Both queries run before either result is checked, so the serial query is still sent
            // when the firmware query fails. The two results are then judged together, and a
            // failure of either one ends the task.
            TaskManager.TaskStartRet retFw = _taskManager.task_start_command_for_fw(Common.makeCommand("7831", 200), resDataFw);
            TaskManager.TaskStartRet retSn = _taskManager.task_start_command_for_fw(Common.makeCommand("784602", 200), resDataSn);

            // A failed start of either command, or a serial reply under 10 bytes, ends the task
            // with code 258 before anything is read from the replies.
            if (retFw != TaskManager.TaskStartRet.SUCCESS || retSn != TaskManager.TaskStartRet.SUCCESS || resDataSn.resData.length < 10) {
                // Notify Caller (Failed to get FW version)
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }
            // Byte 3 of each reply must be 0x06. Any other value is logged as a NAK and reported
            // with the same code 258, so only the log text tells this failure from the one above.
            if (resDataFw.resData[3] != 0x06 || resDataSn.resData[3] != 0x06) {
                // Notify Caller (Failed to get FW version)
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }

            UMLog.i(TAG, "Fw version, SN received successfully");
            // Both values are the hex text of the complete replies, framing included. This type
            // falls to the JSON branch of stage two, which puts them unchanged into the authorize
            // URL.
            fwVersion = Common.getHexStringFromBytes(resDataFw.resData);
            deviceSn = Common.getHexStringFromBytes(resDataSn.resData);
        } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                   || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
            // Branch for the two task-manager types that use structured commands. Only the serial
            // is queried, so fwVersion stays null for them. Stage two sends reader data in its
            // place and never reads fwVersion for these types.
            ResDataStruct resDataSn = new ResDataStruct();

            // Common.grsiP2Command builds the structured request from a command byte, a
            // sub-command byte and a data array. Here it is 0x12/0x01 with no data, the serial
            // query that the structured branches below also use.
            TaskManager.TaskStartRet retSn = _taskManager.task_start_command_for_fw(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[0]), resDataSn);

            // At least 24 bytes are required because the serial is copied from offsets 14 to 23
            // below. A failed start also ends here with 258.
            if (retSn != TaskManager.TaskStartRet.SUCCESS || resDataSn.resData.length < 24) {
                // Notify Caller (Failed to get Serial Number)
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to get Serial Number");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }
            // Index 11 is the status byte of a structured reply. A non-zero value is logged as a
            // NAK and ends the task with 258.
            if (resDataSn.resData[11] != 0x00) {
                // Notify Caller (Failed to get Serial Number)
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to get Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }

            UMLog.i(TAG,"SN received successfully: "+deviceSn);
            byte[] Data = new byte[10];
            // Copies the ten bytes at offsets 14 to 23 and converts them with
            // Common.getAsciiFromByte, so the serial goes to the server as text rather than as
            // hex.
            System.arraycopy(resDataSn.resData, 14, Data, 0, 10);
            deviceSn = Common.getAsciiFromByte(Data);
        } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                    || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                    || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                    || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                    || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                    || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM
                    || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
            // Branch for the transport-attached types. The serial (0x12/0x01) and firmware
            // (0x29/0x00) queries are sent as hex text with second argument 2, and each handle
            // returns the raw reply bytes or null.
            byte[] resDataSn;
            byte[] resDataFw;

            // The Bluetooth type uses _btle, the serial type _com and the rest of the group _usb.
            // The same three-way choice recurs for every command these types receive in stage two,
            // so each must have been built with the matching constructor.
            if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) {
                resDataSn = _btle.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[0])),2);
                resDataFw = _btle.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, (byte) 0x00, new byte[0])),2);
            } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
                resDataSn = _com.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[0])),2);
                resDataFw = _com.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, (byte) 0x00, new byte[0])),2);
            } else {
                resDataSn = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[0])),2);
                resDataFw = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, (byte) 0x00, new byte[0])),2);
            }

            // Only the serial reply can end the task here: it needs 24 bytes so that offsets 14 to
            // 23 exist. A missing or short firmware reply just leaves fwVersion unset and isRevB
            // false.
            if (resDataSn == null || resDataSn.length < 24) {
                // Notify Caller (Failed to get FW version)
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }
            // A non-zero status byte at index 11 is a NAK and ends the task with 258, like the
            // other stage-one failures of this branch.
            if (resDataSn[11] != 0x00) {
                // Notify Caller (Failed to get Serial Number)
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to get Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }

            // A firmware reply longer than 19 bytes becomes fwVersion as text. Containing "v1.1"
            // anywhere sets isRevB, so "v1.10" matches too. isRevB sends the reader to the
            // certificate branch of stage two instead of the three-command exchange.
            if (resDataFw != null && resDataFw.length > 19) {
                fwVersion = Common.getAsciiFromByte(resDataFw);
                if (fwVersion.contains("v1.1")) {
                    isRevB = true;
                }
            }

            // This one type is kept off the isRevB path whatever its firmware text contains, so it
            // always takes the three-command exchange of stage two.
            if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
                isRevB = false;
            }

            byte[] Data = new byte[10];
            // The serial is the ten bytes at offsets 14 to 23, converted to text. The 24-byte
            // check above guarantees that they exist.
            System.arraycopy(resDataSn, 14, Data, 0, 10);
            deviceSn = Common.getAsciiFromByte(Data);

            UMLog.i(TAG,"SN received successfully: "+deviceSn);

            // isRevB readers replace both values. The serial becomes Common.byteToString of the
            // same ten bytes. fwVersion becomes the hex payload of the 0x90/0x22 reply, which the
            // certificate branch sends in its first POST after the serial.
            if (isRevB) {
                byte[] resData;

                Data = Arrays.copyOfRange(resDataSn, 14, 24);
                deviceSn = Common.byteToString(Data);

                // 0x90/0x22 carries no data and is sent with second argument 8 instead of the 2
                // used for the short queries, through the same per-type handle.
                if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) {
                    resData = _btle.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x22, new byte[0])),8);
                } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
                    resData = _com.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x22, new byte[0])),8);
                } else {
                    resData = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x22, new byte[0])),8);
                }

                // A reply under 16 bytes ends the task with 258 before the status and length
                // header at indexes 11 to 13 is read.
                if (resData == null || resData.length < 16) {
                    // Notify Caller (Failed to get certificates)
                    return new Runnable() {
                        public void run() {
                            UMLog.i(TAG, "notify failed to get Certificates");
                            IDT_Device.isCommandRunning = false;
                            _callback.timeout(258);
                        }
                    };
                }

                // Besides a zero status, the reply must hold the whole declared payload. With
                // bytes 12 and 13 equal to 0x01 and 0x02, the payload is 258 bytes, so at least 14
                // + 258 = 272 bytes are needed.
                if (resData[11] != 0x00 || resData.length < 14 + (resData[12] & 0xFF) * 256 + (resData[13] & 0xFF)) {
                    // Notify Caller (Failed to get certificates)
                    return new Runnable() {
                        public void run() {
                            UMLog.i(TAG, "notify failed to get Certificates");
                            IDT_Device.isCommandRunning = false;
                            _callback.timeout(258);
                        }
                    };
                }

                // Masking with 0xFF keeps each byte unsigned, so a length byte of 0x80 counts as
                // 128 instead of -128. The total therefore stays between 0 and 65535.
                int RespLen = (resData[12] & 0xFF) * 256 + (resData[13] & 0xFF);
                byte[] Resp = new byte[RespLen];
                System.arraycopy(resData, 14, Resp, 0, RespLen);
                // From here fwVersion holds certificate hex rather than a version string, and the
                // serial is in the byteToString form. Both go into the first POST of the isRevB
                // path.
                fwVersion = Common.getHexStringFromBytes(Resp);
            }
        } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
                || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            // Branch for the two USB types queried with the hex command strings 7831 (firmware)
            // and 784602 (serial), second argument 5. Their replies carry 0x06 at index 3, and the
            // useful data lies between four leading bytes and three trailing bytes.
            byte[] resDataSn;
            byte[] resDataFw;

            resDataFw = _usb.sendCommand("7831", 5);

            // More than 7 bytes are needed so that at least one firmware byte remains after four
            // are dropped at the front and three at the end.
            if (resDataFw == null || resDataFw.length <= 7) {
                // Notify Caller (Failed to get FW version)
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }
            // Index 3 must be 0x06. Any other value is logged as a NAK and ends the task with 258.
            if (resDataFw[3] != 0x06) {
                // Notify Caller (Failed to get FW version)
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }

            // Keeps the bytes between the four-byte head and the three-byte tail. A 20-byte reply
            // gives 20 - 7 = 13 firmware bytes, copied from offsets 4 to 16 and then converted to
            // text.
            byte[] fwData = new byte[resDataFw.length - 7];
            System.arraycopy(resDataFw, 4, fwData, 0, fwData.length);
            fwVersion = Common.getAsciiFromByte(fwData);
            UMLog.i(TAG, "FW version: " + fwVersion);

            // Takes five characters starting at the first 'V', such as "V2.05". The text must
            // contain a 'V' followed by at least four characters; otherwise substring throws, and
            // nothing in stage one catches it.
            int verPos = fwVersion.indexOf('V');
            String ver = fwVersion.substring(verPos, verPos + 5);

            // The thresholds are compared as strings, character by character. "V2.10" is not below
            // "V2.03" and sets isRevB, while "V1.99" is below it and does not. isRevB then selects
            // the command strings ending 33, 34 and 35 in stage two.
            if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
                if (ver.compareTo("V2.03") >= 0) {
                    isRevB = true;
                }
            } else {
                // The other type in this branch uses the lower threshold "V1.03", with the same
                // string comparison.
                if (ver.compareTo("V1.03") >= 0) {
                    isRevB = true;
                }
            }

            // The serial is read only after the version check, with second argument 5, and must
            // meet the same rules as the firmware reply: more than 7 bytes and 0x06 at index 3.
            resDataSn = _usb.sendCommand("784602", 5);

            if (resDataSn == null || resDataSn.length <= 7) {
                // Notify Caller (Failed to get Serial Number)
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }
            // A byte other than 0x06 at index 3 is a NAK and ends with 258.
            if (resDataSn[3] != 0x06) {
                // Notify Caller (Failed to get Serial Number)
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }

            byte[] Data = new byte[10];
            // The serial is the ten bytes right after the four-byte head, offsets 4 to 13,
            // converted to text.
            System.arraycopy(resDataSn, 4, Data, 0, 10);
            deviceSn = Common.getAsciiFromByte(Data);
            UMLog.i(TAG, "Device SN: " + deviceSn);
        } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
                || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
            // Branch for the two USB types that take raw hex frames. Their replies start with 0x06
            // at index 0, and both values are kept as complete hex replies for the JSON URLs of
            // stage two.
            byte[] resData = _usb.sendCommand("0252220371",3);

            // The firmware query uses second argument 3, and a reply of four bytes is the minimum
            // accepted.
            if (resData == null || resData.length < 4) {
                // Notify Caller (Failed to get FW version)
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }
            if (resData[0] != 0x06) {
                // Notify Caller (Failed to get FW version)
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }

            // The whole reply, leading 0x06 included, becomes fwVersion as hex. Nothing is trimmed
            // for these types.
            fwVersion = Common.getHexStringFromBytes(resData);
            UMLog.i(TAG, "FW version: " + fwVersion);

            // The serial query uses second argument 7 and needs at least 7 bytes back, again with
            // 0x06 first.
            resData = _usb.sendCommand("02524E031D",7);

            if (resData == null || resData.length < 7) {
                // Notify Caller (Failed to get Serial Number)
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }
            if (resData[0] != 0x06) {
                // Notify Caller (Failed to get Serial Number)
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }

            // The complete serial reply in hex becomes deviceSn, so the authorize URL carries the
            // leading 0x06 byte and any framing too.
            deviceSn = Common.getHexStringFromBytes(resData);
            UMLog.i(TAG, "Device SN: " + deviceSn);
        } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) {
            // IDT_Device._isK4 splits this reader type into two flows. Both read the serial with
            // 0x12/0x01 and the certificate with 0x90/0x22 over USB, and stage two treats their
            // results the same way.
            if (IDT_Device._isK4) {
                byte[] resData = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[0])), 2);

                if (resData == null || resData.length < 10) {
                    // Notify Caller (Failed to get Serial Number)
                    return new Runnable() {
                        public void run() {
                            UMLog.i(TAG, "notify failed to get Serial Number");
                            IDT_Device.isCommandRunning = false;
                            _callback.timeout(258);
                        }
                    };
                }
                // A non-zero status at index 11 is a NAK and ends with 258.
                if (resData[11] != 0x00) {
                    // Notify Caller (Failed to get Serial Number)
                    return new Runnable() {
                        public void run() {
                            UMLog.i(TAG, "notify failed to get Serial Number: received NAK");
                            IDT_Device.isCommandRunning = false;
                            _callback.timeout(258);
                        }
                    };
                }

                // Bytes 14 to 23 are turned into the serial by Common.byteToString, the same
                // conversion the isRevB transport readers use, rather than the text conversion of
                // the other branches.
                byte[] Data = Arrays.copyOfRange(resData, 14, 24);
                deviceSn = Common.byteToString(Data);

                // The certificate query uses second argument 8. Its payload becomes fwVersion and
                // is the first thing the server receives after the serial.
                byte[] resDataFw = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x22, new byte[0])), 8);

                // At least 16 bytes are needed before the length header at indexes 12 and 13 is
                // read.
                if (resDataFw == null || resDataFw.length < 16) {
                    // Notify Caller (Failed to get certificates)
                    return new Runnable() {
                        public void run() {
                            UMLog.i(TAG, "notify failed to get Certificates");
                            IDT_Device.isCommandRunning = false;
                            _callback.timeout(258);
                        }
                    };
                }

                // Big-endian payload length from bytes 12 and 13: 0x02 and 0x00 give 512 bytes,
                // copied from offset 14.
                int RespLen = (resDataFw[12] & 0xFF) * 256 + (resDataFw[13] & 0xFF);
                byte[] Resp = new byte[RespLen];
                System.arraycopy(resDataFw, 14, Resp, 0, RespLen);
                fwVersion = Common.getHexStringFromBytes(Resp);
            } else {
                // Flow for the other value of IDT_Device._isK4. It repeats the serial and
                // certificate queries of the flow above.
                byte[] resData = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[0])), 2);

                if (resData == null || resData.length < 10) {
                    // Notify Caller (Failed to get Serial Number)
                    return new Runnable() {
                        public void run() {
                            UMLog.i(TAG, "notify failed to get Serial Number");
                            IDT_Device.isCommandRunning = false;
                            _callback.timeout(258);
                        }
                    };
                }
                if (resData[11] != 0x00) {
                    // Notify Caller (Failed to get Serial Number)
                    return new Runnable() {
                        public void run() {
                            UMLog.i(TAG, "notify failed to get Serial Number: received NAK");
                            IDT_Device.isCommandRunning = false;
                            _callback.timeout(258);
                        }
                    };
                }

                byte[] Data = Arrays.copyOfRange(resData, 14, 24);
                // Serial from bytes 14 to 23 via Common.byteToString, as in the other flow.
                deviceSn = Common.byteToString(Data);

                byte[] resDataFw = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x22, new byte[0])), 8);

                // Here the certificate reply must also carry a zero status at index 11 before its
                // payload is taken.
                if (resDataFw == null || resDataFw.length < 16 || resDataFw[11] != 0x00) {
                    // Notify Caller (Failed to get certificates)
                    return new Runnable() {
                        public void run() {
                            UMLog.i(TAG, "notify failed to get Certificates");
                            IDT_Device.isCommandRunning = false;
                            _callback.timeout(258);
                        }
                    };
                }

                // fwVersion is the certificate payload in hex, as in the other flow.
                int RespLen = (resDataFw[12] & 0xFF) * 256 + (resDataFw[13] & 0xFF);
                byte[] Resp = new byte[RespLen];
                System.arraycopy(resDataFw, 14, Resp, 0, RespLen);
                fwVersion = Common.getHexStringFromBytes(Resp);
            }
        } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
            // Branch for a USB type queried with the same 7831 and 784602 strings and the same
            // framing checks as the two-type branch above. Here the complete replies are kept as
            // hex for the JSON URLs of stage two.
            byte[] resDataSn;
            byte[] resDataFw;

            // Firmware first, with second argument 5. The reply must be longer than 7 bytes and
            // carry 0x06 at index 3.
            resDataFw = _usb.sendCommand("7831", 5);

            if (resDataFw == null || resDataFw.length <= 7) {
                // Notify Caller (Failed to get FW version)
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }
            if (resDataFw[3] != 0x06) {
                // Notify Caller (Failed to get FW version)
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }

            // No trimming or text conversion: the full firmware reply, framing included, becomes
            // fwVersion.
            fwVersion = Common.getHexStringFromBytes(resDataFw);
            UMLog.i(TAG, "FW version: " + fwVersion);

            // The serial query follows with the same second argument and the same length and ACK
            // rules.
            resDataSn = _usb.sendCommand("784602", 5);

            if (resDataSn == null || resDataSn.length <= 7) {
                // Notify Caller (Failed to get Serial Number)
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }
            if (resDataSn[3] != 0x06) {
                // Notify Caller (Failed to get Serial Number)
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }

            // deviceSn is the complete serial reply in hex, head and tail included.
            deviceSn = Common.getHexStringFromBytes(resDataSn);
            UMLog.i(TAG, "Device SN: " + deviceSn);
        } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                   || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
            // Branch for the two 0x92 reader types. It sends the serial query 0x12/0x01, then
            // 0x12/0x00 with one zero data byte, then 0x92/0x00, whose payload provides the
            // certificate text for the first POST.
            byte[] resData;
            // The Bluetooth type uses _btle and the other type _usb. This pairing repeats for
            // every command these types receive in both stages.
            if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
                resData = _btle.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[0])), 2);
            } else {
                resData = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[0])), 2);
            }

            if (resData == null || resData.length < 10) {
                // Notify Caller (Failed to get Serial Number)
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }
            // A non-zero status at index 11 ends with 258.
            if (resData[11] != 0x00) {
                // Notify Caller (Failed to get Serial Number)
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }

            byte[] ser = new byte[10];
            // Ten serial bytes at offsets 14 to 23, converted to text.
            System.arraycopy(resData, 14, ser, 0, 10);
            deviceSn = Common.getAsciiFromByte(ser);
            UMLog.i(TAG,"SN received successfully: "+deviceSn);

            // The 0x12/0x00 reply is checked only for length and a zero status; nothing from it is
            // kept.
            if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
                resData = _btle.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x00, new byte[]{0x00})), 2);
            } else {
                resData = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x00, new byte[]{0x00})), 2);
            }

            if (resData == null || resData.length < 10) {
                // Notify Caller
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to send the command 0x12-00");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }
            if (resData[11] != 0x00) {
                // Notify Caller
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to send the command 0x12-00: received NAK");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }

            if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
                // 0x92/0x00 carries no data. The certificate material is in its reply payload,
                // read with the usual length header.
                resData = _btle.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x00, new byte[0])), 2);
            } else {
                resData = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x00, new byte[0])), 2);
            }

            if (resData == null || resData.length < 16) {
                // Notify Caller
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to send the command 0x92-00");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }

            // Big-endian payload length: bytes 0x04 and 0x10 give 4 * 256 + 16 = 1040.
            int RespLen = (resData[12] & 0xFF)*256 + (resData[13] & 0xFF);
            byte[] Resp = new byte[RespLen];
            System.arraycopy(resData, 14, Resp, 0, RespLen);
            // fwVersion starts as the whole payload in hex. It is replaced below when one of two
            // layouts is recognised; otherwise it stays as it is.
            fwVersion = Common.getHexStringFromBytes(Resp);
            // When the payload hex contains this fixed marker, the cert length is little-endian at
            // payload bytes 4 and 5, and the cert starts at byte 6. Bytes 0x20 and 0x03 give 3 *
            // 256 + 32 = 800.
            if (fwVersion.contains("066746F4D6020000")) {
                int certCSKLen = (Resp[5] & 0xFF)*256 + (Resp[4] & 0xFF);
                // The cert must fit in the payload after its six leading bytes. A larger length
                // ends the task with code 259.
                if (certCSKLen > RespLen - 6) {
                    // Notify Caller
                    return new Runnable() {
                        public void run() {
                            UMLog.i(TAG, "notify failed to get certCSK 1");
                            IDT_Device.isCommandRunning = false;
                            _callback.timeout(259);
                        }
                    };
                }

                byte[] certCSK = new byte[certCSKLen];
                // Only the cert bytes are kept as fwVersion; any bytes after them are ignored.
                System.arraycopy(Resp, 6, certCSK, 0, certCSKLen);
                fwVersion = Common.getHexStringFromBytes(certCSK);
            } else if (RespLen > 1020) {
                // Without the marker, a payload over 1020 bytes is read as blocks with big-endian
                // length prefixes, and a payload of 1020 bytes or less stays whole. The first
                // length sits in payload bytes 0 and 1.
                int certCSKLen = (Resp[0] & 0xFF)*256 + (Resp[1] & 0xFF);
                // The first block must fit after its two length bytes, or the task ends with 259.
                if (certCSKLen > RespLen - 2) {
                    // Notify Caller
                    return new Runnable() {
                        public void run() {
                            UMLog.i(TAG, "notify failed to get certCSK 2");
                            IDT_Device.isCommandRunning = false;
                            _callback.timeout(259);
                        }
                    };
                }

                byte[] certCSK = new byte[certCSKLen];
                System.arraycopy(Resp, 2, certCSK, 0, certCSKLen);
                fwVersion = Common.getHexStringFromBytes(certCSK);

                // Offset just past the first block: a 768-byte block gives totalcsk = 770.
                int totalcsk = certCSKLen + 2;
                // A second block is read only when bytes remain after the first. With RespLen 1500
                // and totalcsk 770, its length is at bytes 770 and 771 and may be at most 1500 -
                // 772 = 728.
                if (RespLen > totalcsk) {
                    int certCEKLen = (Resp[totalcsk] & 0xFF)*256 + (Resp[totalcsk+1] & 0xFF);
                    if (certCEKLen > RespLen - (totalcsk + 2)) {
                        // Notify Caller
                        return new Runnable() {
                            public void run() {
                                UMLog.i(TAG, "notify command 0x92-00 response error 3");
                                IDT_Device.isCommandRunning = false;
                                _callback.timeout(259);
                            }
                        };
                    }

                    byte[] certCEK = new byte[certCEKLen];
                    System.arraycopy(Resp, totalcsk+2, certCEK, 0, certCEKLen);
                    // The second block's hex is appended after a ';', so the first POST carries
                    // both blocks in one string.
                    fwVersion += ";" + Common.getHexStringFromBytes(certCEK);
                }
            }
        } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
                   || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                   || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
            // Branch for three types that use the structured serial (0x12/0x01) and firmware
            // (0x29/0x00) queries but keep both replies whole as hex for the JSON URLs of stage
            // two.
            byte[] resDataSn;
            byte[] resDataFw;

            // The Bluetooth type uses _btle and the other two use _usb, each with second argument
            // 2.
            if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
                resDataSn = _btle.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[0])), 2);
                resDataFw = _btle.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, (byte) 0x00, new byte[0])), 2);
            } else {
                resDataSn = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[0])), 2);
                resDataFw = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, (byte) 0x00, new byte[0])), 2);
            }

            // Both replies must exist and be at least 10 bytes; either one failing ends the task
            // with 258.
            if (resDataSn == null || resDataFw == null || resDataSn.length < 10 || resDataFw.length < 10) {
                // Notify Caller (Failed to get FW version)
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }
            // Both status bytes at index 11 must be zero.
            if (resDataFw[11] != 0x00 || resDataSn[11] != 0x00) {
                // Notify Caller (Failed to get FW version)
                return new Runnable() {
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        _callback.timeout(258);
                    }
                };
            }

            // replace "Kiosk" in the firmware version with "NEO  "
            if (resDataFw != null && resDataFw.length > 19
                    && resDataFw[14] == (byte) 0x4b && resDataFw[15] == (byte) 0x69
                    && resDataFw[16] == (byte) 0x6f && resDataFw[17] == (byte) 0x73
                    && resDataFw[18] == (byte) 0x6b) {
                // The bytes are patched in the reply array itself, before the hex conversion
                // below, so the server sees the altered text. The length test above, more than 19
                // bytes, makes indexes 14 to 18 safe to read.
                resDataFw[14] = (byte) 0x4e;
                resDataFw[15] = (byte) 0x45;
                resDataFw[16] = (byte) 0x4f;
                resDataFw[17] = (byte) 0x20;
                resDataFw[18] = (byte) 0x20;
            }

            // fwVersion is the complete, possibly patched, firmware reply in hex.
            fwVersion = Common.getHexStringFromBytes(resDataFw);
            // Lower-casing with Locale.US makes the prefix test below independent both of the hex
            // helper's letter case and of the default locale.
            deviceSn = Common.getHexStringFromBytes(resDataSn).toLowerCase(Locale.US);
            // A serial beginning with this 28-character prefix keeps its next 24 characters,
            // positions 28 to 51, behind a second prefix that differs only in its last two
            // characters. The result is always 52 characters, and anything after position 51 is
            // dropped.
            if (deviceSn.startsWith("5669564f7465636832001200000f")) {
                String sn = deviceSn.substring(28, 52);
                deviceSn = "5669564f7465636832001200000a" + sn;
            }

            UMLog.i(TAG, "Fw version, SN received successfully: " + fwVersion + " / " + deviceSn);
        } else {
            // Notify Caller (unsupported device)
            return new Runnable() {
                // Reader types without a stage-one branch end here, before any server contact,
                // with code 258.
                public void run() {
                    UMLog.i(TAG, "notify RKI failed: unsupported device");
                    IDT_Device.isCommandRunning = false;
                    _callback.timeout(258);
                }
            };
        }

        // create data
        JSONObject authorizeReqObj = null;
        // Shared buffer for every reader reply in stage two; each command overwrites the previous
        // reply.
        byte[] resData = null;

        // Server bodies accumulate here. The first read of each branch appends to this empty
        // string, and each later read clears it first, so it holds one body at a time.
        String strResponse = "";
        // One of these two is used per request, chosen by whether the URL contains "https:". A
        // fresh connection is opened for every POST and disconnected after its body has been read.
        HttpsURLConnection connHttps = null;
        HttpURLConnection connHttp = null;
        // Stream objects of the current request. Each is replaced, not reused, when the next
        // request is built.
        DataOutputStream wr = null;
        BufferedReader in = null;
        OutputStream os = null;
        InputStream is = null;
        // Built once per branch from rkiUrl and reused to open every connection of that branch.
        URL url = null;

        // Data to write to the server
        String soapAction = "";
        // Initial endpoint. Each POST branch assigns its own before building url, and the JSON
        // branch does not use it.
        String rkiUrl = LSRKI_URL;

        // Only JSONException is caught at this level. It comes from the getString calls of the
        // JSON branch and leads to the final Runnable; the POST branches catch their own
        // exceptions inside.
        try {
            // Stage two for the two USB types queried with 7831. Three reader commands alternate
            // with three POSTs to LSRKI_URL, each server answer feeds the next reader command, and
            // success needs a 'Y' in all three answers.
            if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
                    || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
                String respStr;
                String cmd;

                // 1. Send Initialize RKI command
                if (isRevB) {
                    // isRevB readers get the command string ending 33 and later 34 and 35; the
                    // others get 30, 31 and 32. All are sent with second argument 5.
                    resData = _usb.sendCommand("55524B4933", 5);
                } else {
                    resData = _usb.sendCommand("55524B4930", 5);
                }

                // At least 29 bytes are needed; a shorter or missing reply ends with 258.
                if (resData == null || resData.length < 29) {
                    return new Runnable() {
                        public void run() {
                            UMLog.i(TAG, "Response length is too short");
                            IDT_Device.isCommandRunning = false;
                            _callback.timeout(258);
                        }
                    };
                }

                // The NAK log names the exact command string that was refused, so the two series
                // can be told apart in the log.
                if (resData[3] != 0x06) {// 0x06-ACK
                    String nakCmd;
                    if (isRevB) {
                        nakCmd = "55524B4933";
                    } else {
                        nakCmd = "55524B4930";
                    }
                    return new Runnable() {
                        public void run() {
                            UMLog.i(TAG, "received NAK for command "+nakCmd);
                            IDT_Device.isCommandRunning = false;
                            _callback.timeout(258);
                        }
                    };
                }

                // From here the reply is handled as hex text.
                respStr = Common.getHexStringFromBytes(resData);
                UMLog.i(TAG, "Response String 1: " + respStr);

                int len = respStr.length();
                // Drops 8 hex characters (four bytes) at the front and 6 (three bytes) at the end,
                // and upper-cases the rest. A 29-byte reply is 58 characters and leaves 44, that
                // is 22 bytes of reader data.
                String strData = respStr.substring(8, len - 6).toUpperCase(Locale.US);

                // LSRKI_URL is read at this point, so a value assigned before the task started is
                // the one used.
                rkiUrl = LSRKI_URL;

                try {
                    // The URL object is built once here and reused for the second and third
                    // connections.
                    url = new URL(rkiUrl);

                    // Both connection classes get identical settings: POST, caching off, input and
                    // output enabled, 15 s to connect and 35 s to read. A timeout surfaces as an
                    // exception, handled by the catch at the end of the branch.
                    if (rkiUrl.contains("https:")) {
                        connHttps = (HttpsURLConnection) url.openConnection();
                        connHttps.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        connHttps.setRequestMethod("POST");
                        connHttps.setConnectTimeout(15000);
                        connHttps.setReadTimeout(35000);
                        connHttps.setDoInput(true);
                        connHttps.setDoOutput(true);
                        connHttps.setUseCaches(false);

                        // getOutputStream connects and sends the headers, so every setting above
                        // has to be made before it.
                        os = connHttps.getOutputStream();
                    } else {
                        connHttp = (HttpURLConnection) url.openConnection();
                        connHttp.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        connHttp.setRequestMethod("POST");
                        connHttp.setConnectTimeout(15000);
                        connHttp.setReadTimeout(35000);
                        connHttp.setDoInput(true);
                        connHttp.setDoOutput(true);
                        connHttp.setUseCaches(false);

                        // The same step for a plain HTTP URL.
                        os = connHttp.getOutputStream();
                    }

                    // writeBytes sends each char as its low byte only, so the body goes out as
                    // single-byte characters.
                    wr = new DataOutputStream(os);

                    // Data to write to the server
                    soapAction = "IDTECH01" + deviceSn + strData;

                    // The body is a plain concatenation of the eight-character round tag ending
                    // 01, the serial text and the trimmed reader hex. A ten-character serial and
                    // 44 hex characters give 8 + 10 + 44 = 62 characters.
                    UMLog.i(TAG, "1. URL: " + rkiUrl + "\nDATA: " + soapAction);

                    wr.writeBytes(soapAction);

                    // Closing the writer and the stream ends the request body; only then is the
                    // response read.
                    wr.flush();
                    wr.close();
                    os.close();

                    // The response comes from the same connection that took the body. An HTTP
                    // status of 400 or more makes getInputStream throw, which the catch at the end
                    // of the branch handles.
                    if (rkiUrl.contains("https:")) {
                        is = connHttps.getInputStream();
                    } else {
                        is = connHttp.getInputStream();
                    }

                    // Processing response from Server
                    in = new BufferedReader(new InputStreamReader(is));

                    // readLine drops line terminators, so a multi-line body is joined into one
                    // line.
                    String line = "";
                    while ((line = in.readLine()) != null) {
                        strResponse += line;
                    }
                    UMLog.i(TAG, "[Response 1] " + strResponse);

                    // Closes this request's reader and stream and disconnects; the next round
                    // opens a new connection.
                    in.close();
                    is.close();
                    if (rkiUrl.contains("https:")) {
                        connHttps.disconnect();
                    } else {
                        connHttp.disconnect();
                    }

                    // Normalises the answer. A body starting with '<' is cut from the first
                    // occurrence of the six-letter request prefix to the last '<' and then quoted.
                    // Any other body that does not start with a quote gets quotes. Either way, the
                    // round tag begins at index 1.
                    if (strResponse != null && strResponse.length() > 0) {
                        if (strResponse.charAt(0) == '<') {
                            int start = strResponse.indexOf("IDTECH");
                            int end = strResponse.lastIndexOf('<');
                            // With no prefix, no '<', or the prefix after the last '<', nothing
                            // can be cut out, and the task ends with 258.
                            if (start == -1 || end == -1 || start >= end) {
                                // Notify Caller
                                return new Runnable() {
                                    public void run() {
                                        UMLog.i(TAG, "notify failed to parse data from server for < >");
                                        IDT_Device.isCommandRunning = false;
                                        _callback.timeout(258);
                                    }
                                };
                            }

                            // For a body "<r>" + prefix + "01Yab</r>", the cut keeps prefix +
                            // "01Yab", which the next line wraps in quotes.
                            strResponse = strResponse.substring(start, end);
                            strResponse = "\"" + strResponse + "\"";
                        } else if (strResponse.charAt(0) != '"') {
                            // A body that already starts with a quote is left unchanged.
                            strResponse = "\"" + strResponse + "\"";
                        }
                    }

                    // check whether the server accepted the request
                    if (strResponse != null && strResponse.length() > 9 && strResponse.charAt(9) == 'Y') {
                        // Index 9 follows the opening quote and the eight-character tag. 'Y' there
                        // means the server accepted the round; anything else, or a body of 9
                        // characters or fewer, ends with 258.
                        len = strResponse.length();

                        // 2. Send server response to the reader
                        if (isRevB) {
                            // substring(10, len - 1) drops the quote, tag and 'Y' at the front and
                            // the closing quote at the end. A 15-character body with data ABCD
                            // yields ABCD, which is appended to the round-two command string.
                            cmd = "55524B4934" + strResponse.substring(10, len - 1);
                        } else {
                            cmd = "55524B4931" + strResponse.substring(10, len - 1);
                        }
                        // Round two: the reader receives the server data with second argument 5.
                        resData = _usb.sendCommand(cmd,5);

                        // The round-two reply also needs at least 29 bytes.
                        if (resData == null || resData.length < 29) {
                            // Notify Caller
                            return new Runnable() {
                                public void run() {
                                    UMLog.i(TAG, "Response length is too short");
                                    IDT_Device.isCommandRunning = false;
                                    _callback.timeout(258);
                                }
                            };
                        }

                        if (resData[3] != 0x06) {// 0x06-ACK
                            // Notify Caller
                            String nakCmd;
                            // The NAK log names the round-two command string of the active series.
                            if (isRevB) {
                                nakCmd = "55524B4934";
                            } else {
                                nakCmd = "55524B4931";
                            }
                            return new Runnable() {
                                public void run() {
                                    UMLog.i(TAG, "received NAK for command "+nakCmd);
                                    IDT_Device.isCommandRunning = false;
                                    _callback.timeout(258);
                                }
                            };
                        }

                        respStr = Common.getHexStringFromBytes(resData);
                        UMLog.i(TAG, "Response String 2: " + respStr);

                        len = respStr.length();
                        // Trimmed the same way as round one: four bytes at the front and three at
                        // the end.
                        strData = respStr.substring(8, len - 6).toUpperCase(Locale.US);

                        // 3. Send reader response to RKI Server

                        if (rkiUrl.contains("https:")) {
                            // A URLConnection serves one request, so round two opens a new one
                            // from the same URL with the same settings.
                            connHttps = (HttpsURLConnection) url.openConnection();
                            connHttps.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            connHttps.setRequestMethod("POST");
                            connHttps.setConnectTimeout(15000);
                            connHttps.setReadTimeout(35000);
                            connHttps.setDoInput(true);
                            connHttps.setDoOutput(true);
                            connHttps.setUseCaches(false);

                            os = connHttps.getOutputStream();
                        } else {
                            connHttp = (HttpURLConnection) url.openConnection();
                            connHttp.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            connHttp.setRequestMethod("POST");
                            connHttp.setConnectTimeout(15000);
                            connHttp.setReadTimeout(35000);
                            connHttp.setDoInput(true);
                            connHttp.setDoOutput(true);
                            connHttp.setUseCaches(false);

                            os = connHttp.getOutputStream();
                        }

                        wr = new DataOutputStream(os);

                        // Data to write to the server
                        soapAction = "IDTECH02" + deviceSn + strData;

                        // Round two's body uses the tag ending 02 and the same serial.
                        UMLog.i(TAG, "2. URL: " + rkiUrl + "\nDATA: " + soapAction);

                        wr.writeBytes(soapAction);

                        wr.flush();
                        wr.close();
                        os.close();

                        if (rkiUrl.contains("https:")) {
                            is = connHttps.getInputStream();
                        } else {
                            is = connHttp.getInputStream();
                        }

                        // Processing response from Server
                        in = new BufferedReader(new InputStreamReader(is));

                        // line and strResponse are cleared so that the round-two answer does not
                        // follow the round-one text.
                        line = "";
                        strResponse = "";
                        while ((line = in.readLine()) != null) {
                            strResponse += line;
                        }
                        UMLog.i(TAG, "[Response 2] " + strResponse);

                        in.close();
                        is.close();
                        if (rkiUrl.contains("https:")) {
                            connHttps.disconnect();
                        } else {
                            connHttp.disconnect();
                        }

                        // The same normalisation as for the first answer.
                        if (strResponse != null && strResponse.length() > 0) {
                            if (strResponse.charAt(0) == '<') {
                                int start = strResponse.indexOf("IDTECH");
                                int end = strResponse.lastIndexOf('<');
                                if (start == -1 || end == -1 || start >= end) {
                                    // Notify Caller
                                    return new Runnable() {
                                        public void run() {
                                            UMLog.i(TAG, "notify failed to parse data from server for < >");
                                            IDT_Device.isCommandRunning = false;
                                            _callback.timeout(258);
                                        }
                                    };
                                }

                                strResponse = strResponse.substring(start, end);
                                strResponse = "\"" + strResponse + "\"";
                            } else if (strResponse.charAt(0) != '"') {
                                strResponse = "\"" + strResponse + "\"";
                            }
                        }

                        // check whether the server accepted the request
                        if (strResponse != null && strResponse.length() > 9 && strResponse.charAt(9) == 'Y') {
                            // An accepted second answer goes to the reader with the round-three
                            // command string. A rejected one ends with 259, rather than the 258
                            // used after round one.
                            len = strResponse.length();

                            // 4. Send server response to the reader
                            if (isRevB) {
                                cmd = "55524B4935" + strResponse.substring(10, len - 1);
                            } else {
                                cmd = "55524B4932" + strResponse.substring(10, len - 1);
                            }
                            resData = _usb.sendCommand(cmd, 5);

                            // The minimum reply length depends on isRevB: 29 bytes for isRevB
                            // readers, 6 for the others.
                            if (resData == null || (isRevB && resData.length < 29) || (!isRevB && resData.length < 6)) {
                                // Notify Caller
                                return new Runnable() {
                                    public void run() {
                                        UMLog.i(TAG, "Response length is too short");
                                        IDT_Device.isCommandRunning = false;
                                        _callback.timeout(258);
                                    }
                                };
                            }

                            // ACK check as in the earlier rounds, naming the round-three string on
                            // failure.
                            if (resData[3] != 0x06) {// 0x06-ACK
                                // Notify Caller
                                String nakCmd;
                                if (isRevB) {
                                    nakCmd = "55524B4935";
                                } else {
                                    nakCmd = "55524B4932";
                                }
                                return new Runnable() {
                                    public void run() {
                                        UMLog.i(TAG, "received NAK for command "+nakCmd);
                                        IDT_Device.isCommandRunning = false;
                                        _callback.timeout(258);
                                    }
                                };
                            }

                            respStr = Common.getHexStringFromBytes(resData);
                            UMLog.i(TAG, "Response String 3: " + respStr);

                            len = respStr.length();
                            // Trimmed like the earlier replies.
                            strData = respStr.substring(8, len - 6).toUpperCase(Locale.US);

                            // 5. Send reader response to RKI Server

                            if (rkiUrl.contains("https:")) {
                                // Third connection, opened from the same URL.
                                connHttps = (HttpsURLConnection) url.openConnection();
                                connHttps.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                connHttps.setRequestMethod("POST");
                                connHttps.setConnectTimeout(15000);
                                connHttps.setReadTimeout(35000);
                                connHttps.setDoInput(true);
                                connHttps.setDoOutput(true);
                                connHttps.setUseCaches(false);

                                os = connHttps.getOutputStream();
                            } else {
                                connHttp = (HttpURLConnection) url.openConnection();
                                connHttp.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                connHttp.setRequestMethod("POST");
                                connHttp.setConnectTimeout(15000);
                                connHttp.setReadTimeout(35000);
                                connHttp.setDoInput(true);
                                connHttp.setDoOutput(true);
                                connHttp.setUseCaches(false);

                                os = connHttp.getOutputStream();
                            }

                            wr = new DataOutputStream(os);

                            // Data to write to the server
                            soapAction = "IDTECH03" + deviceSn + strData;

                            // Round three's body uses the tag ending 03.
                            UMLog.i(TAG, "3. URL: " + rkiUrl + "\nDATA: " + soapAction);

                            wr.writeBytes(soapAction);

                            wr.flush();
                            wr.close();
                            os.close();

                            if (rkiUrl.contains("https:")) {
                                is = connHttps.getInputStream();
                            } else {
                                is = connHttp.getInputStream();
                            }

                            // Processing response from Server
                            in = new BufferedReader(new InputStreamReader(is));

                            line = "";
                            // Cleared again before the final answer is read.
                            strResponse = "";
                            while ((line = in.readLine()) != null) {
                                strResponse += line;
                            }
                            UMLog.i(TAG, "[Response 3] " + strResponse);

                            in.close();
                            is.close();
                            if (rkiUrl.contains("https:")) {
                                connHttps.disconnect();
                            } else {
                                connHttp.disconnect();
                            }

                            // The final answer is normalised like the others.
                            if (strResponse != null && strResponse.length() > 0) {
                                if (strResponse.charAt(0) == '<') {
                                    int start = strResponse.indexOf("IDTECH");
                                    int end = strResponse.lastIndexOf('<');
                                    if (start == -1 || end == -1 || start >= end) {
                                        // Notify Caller
                                        return new Runnable() {
                                            public void run() {
                                                UMLog.i(TAG, "notify failed to parse data from server for < >");
                                                IDT_Device.isCommandRunning = false;
                                                _callback.timeout(258);
                                            }
                                        };
                                    }

                                    strResponse = strResponse.substring(start, end);
                                    strResponse = "\"" + strResponse + "\"";
                                } else if (strResponse.charAt(0) != '"') {
                                    strResponse = "\"" + strResponse + "\"";
                                }
                            }

                            // final message
                            if (strResponse != null && strResponse.length() > 9 && strResponse.charAt(9) == 'Y') {
                                // Notify Caller (RKI Success)
                                return new Runnable() {
                                    public void run() {
                                        // Success passes the fixed text "00" to msgRKICompleted;
                                        // the server's final answer is not forwarded.
                                        UMLog.i(TAG, "notify RKI Success");
                                        IDT_Device.isCommandRunning = false;
                                        _callback.msgRKICompleted("00");
                                    }
                                };
                            } else {
                                return new Runnable() {
                                    public void run() {
                                        UMLog.i(TAG, "notify RKI timeout");
                                        IDT_Device.isCommandRunning = false;
                                        // A final answer without 'Y' at index 9 ends with 257.
                                        _callback.timeout(257);
                                    }
                                };
                            }
                        } else {
                            // Notify Caller
                            return new Runnable() {
                                public void run() {
                                    UMLog.i(TAG, "notify failed to parse data from server");
                                    IDT_Device.isCommandRunning = false;
                                    _callback.timeout(259);
                                }
                            };
                        }
                    } else {
                        // Notify Caller
                        return new Runnable() {
                            public void run() {
                                UMLog.i(TAG, "notify failed to parse data from server");
                                IDT_Device.isCommandRunning = false;
                                _callback.timeout(258);
                            }
                        };
                    }
                } catch (Exception E) {
                    // Any exception in the three rounds, such as an IOException from a connection
                    // or an out-of-range substring, is logged to standard output and to UMLog with
                    // its stack trace. Control then leaves this branch and reaches the final
                    // Runnable, which reports 257.
                    System.out.println("Exception While Connecting: " + E.getMessage());
                    UMLog.i(TAG, "Exception While Connecting: " + E.getMessage());

                    // The stack trace is printed into a StringWriter so that UMLog receives it as
                    // one string; the following printStackTrace also sends it to standard error.
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    E.printStackTrace(pw);
                    UMLog.i(TAG, sw.toString());
                    E.printStackTrace();
                }
            } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                    || isRevB) {
                /* standard transaction */
                if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                        && (SRKI_URL.toLowerCase(Locale.US).contains("test") || SRKI_URL.toLowerCase(Locale.US).contains("demo"))) {
                    // For this reader type the isRevB path is forced when SRKI_URL, lower-cased,
                    // contains "test" or "demo". With SRKI_URL at its initial value the condition
                    // holds.
                    isRevB = true;
                }

                // isRevB path. The certificate text from stage one opens the exchange, and the two
                // server answers are decoded from hex and sent to the reader with 0x90/0x23 and
                // then 0x90/0x24.
                if (isRevB) {
                    // Data holds hex taken from a server answer; Response holds the reader payload
                    // in hex.
                    String Data, Response;

                    // The one type forced onto this path keeps SRKI_URL as its target, while
                    // isRevB readers of the transport group post to LSRKI_URL.
                    if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) {
                        rkiUrl = SRKI_URL;
                    } else {
                        rkiUrl = LSRKI_URL;
                    }

                    try {
                        UMLog.i(TAG, "URL: " + rkiUrl + "\n");

                        // url is built once and reused for all three POSTs.
                        url = new URL(rkiUrl);

                        // The connection settings match every other POST in this file.
                        if (rkiUrl.contains("https:")) {
                            connHttps = (HttpsURLConnection) url.openConnection();
                            connHttps.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            connHttps.setRequestMethod("POST");
                            connHttps.setConnectTimeout(15000);
                            connHttps.setReadTimeout(35000);
                            connHttps.setDoInput(true);
                            connHttps.setDoOutput(true);
                            connHttps.setUseCaches(false);

                            os = connHttps.getOutputStream();
                        } else {
                            connHttp = (HttpURLConnection) url.openConnection();
                            connHttp.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            connHttp.setRequestMethod("POST");
                            connHttp.setConnectTimeout(15000);
                            connHttp.setReadTimeout(35000);
                            connHttp.setDoInput(true);
                            connHttp.setDoOutput(true);
                            connHttp.setUseCaches(false);

                            os = connHttp.getOutputStream();
                        }

                        wr = new DataOutputStream(os);

                        // Data to write to the server
                        soapAction = "IDTECH01" + deviceSn + fwVersion;

                        // Round one sends the tag ending 01, the serial and fwVersion, which for
                        // these readers is the certificate payload hex read with 0x90/0x22.
                        UMLog.i(TAG, "1. URL: " + rkiUrl + "\nDATA: " + soapAction);

                        wr.writeBytes(soapAction);

                        wr.flush();
                        wr.close();
                        os.close();

                        if (rkiUrl.contains("https:")) {
                            is = connHttps.getInputStream();
                        } else {
                            is = connHttp.getInputStream();
                        }

                        // Processing response from Server
                        in = new BufferedReader(new InputStreamReader(is));

                        String line = "";
                        while ((line = in.readLine()) != null) {
                            strResponse += line;
                        }
                        UMLog.i(TAG, "[Response 1] " + strResponse);

                        in.close();
                        is.close();
                        if (rkiUrl.contains("https:")) {
                            connHttps.disconnect();
                        } else {
                            connHttp.disconnect();
                        }

                        // The same normalisation of the answer as in the other branches.
                        if (strResponse != null && strResponse.length() > 0) {
                            if (strResponse.charAt(0) == '<') {
                                int start = strResponse.indexOf("IDTECH");
                                int end = strResponse.lastIndexOf('<');
                                if (start == -1 || end == -1 || start >= end) {
                                    // Notify Caller
                                    return new Runnable() {
                                        public void run() {
                                            UMLog.i(TAG, "notify failed to parse data from server for < >");
                                            IDT_Device.isCommandRunning = false;
                                            _callback.timeout(258);
                                        }
                                    };
                                }

                                strResponse = strResponse.substring(start, end);
                                strResponse = "\"" + strResponse + "\"";
                            } else if (strResponse.charAt(0) != '"') {
                                strResponse = "\"" + strResponse + "\"";
                            }
                        }

                        // check whether the server accepted the request
                        if (strResponse != null && strResponse.length() > 9 && strResponse.charAt(9) == 'Y') {
                            // Characters 10 to 93 are 84 hex digits, which Common.base16Decode
                            // turns into 42 bytes of command data. An answer shorter than 94
                            // characters makes substring throw and ends in the catch of this
                            // branch.
                            Data = strResponse.substring(10, 94);

                            // The command goes through the handle matching the reader type, with
                            // second argument 8.
                            if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) {
                                resData = _btle.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x23, Common.base16Decode(Data))),8);
                            } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
                                resData = _com.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x23, Common.base16Decode(Data))),8);
                            } else {
                                resData = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x23, Common.base16Decode(Data))),8);
                            }

                            // Failures of the 0x90/0x23 step end with 259.
                            if (resData == null || resData.length < 16) {
                                // Notify Caller
                                return new Runnable() {
                                    public void run() {
                                        UMLog.i(TAG, "notify failed to get Certificates");
                                        IDT_Device.isCommandRunning = false;
                                        _callback.timeout(259);
                                    }
                                };
                            }

                            // A non-zero status at index 11 gives the same result.
                            if (resData[11] != 0x00) {
                                // Notify Caller
                                return new Runnable() {
                                    public void run() {
                                        UMLog.i(TAG, "notify failed to get Certificates");
                                        IDT_Device.isCommandRunning = false;
                                        _callback.timeout(259);
                                    }
                                };
                            }

                            // Big-endian length of the reader payload, which is copied from offset
                            // 14.
                            int RespLen = (resData[12] & 0xFF) * 256 + (resData[13] & 0xFF);
                            byte[] Resp = new byte[RespLen];
                            System.arraycopy(resData, 14, Resp, 0, RespLen);
                            // The payload hex becomes round two's data.
                            Response = Common.getHexStringFromBytes(Resp);

                            // 3. Send reader response to RKI Server
                            soapAction = "IDTECH02" + deviceSn + Response;

                            // Round two uses the tag ending 02.
                            UMLog.i(TAG, "2. URL: " + rkiUrl + "\nDATA: " + soapAction);

                            // Round two opens a new connection from the same URL.
                            if (rkiUrl.contains("https:")) {
                                connHttps = (HttpsURLConnection) url.openConnection();
                                connHttps.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                connHttps.setRequestMethod("POST");
                                connHttps.setConnectTimeout(15000);
                                connHttps.setReadTimeout(35000);
                                connHttps.setDoInput(true);
                                connHttps.setDoOutput(true);
                                connHttps.setUseCaches(false);

                                os = connHttps.getOutputStream();
                            } else {
                                connHttp = (HttpURLConnection) url.openConnection();
                                connHttp.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                connHttp.setRequestMethod("POST");
                                connHttp.setConnectTimeout(15000);
                                connHttp.setReadTimeout(35000);
                                connHttp.setDoInput(true);
                                connHttp.setDoOutput(true);
                                connHttp.setUseCaches(false);

                                os = connHttp.getOutputStream();
                            }

                            wr = new DataOutputStream(os);

                            // Data to write to the server
                            wr.writeBytes(soapAction);

                            wr.flush();
                            wr.close();
                            os.close();

                            if (rkiUrl.contains("https:")) {
                                is = connHttps.getInputStream();
                            } else {
                                is = connHttp.getInputStream();
                            }

                            // Processing response from Server
                            in = new BufferedReader(new InputStreamReader(is));

                            // Cleared before the second answer is read.
                            strResponse = "";
                            line = "";
                            while ((line = in.readLine()) != null) {
                                strResponse += line;
                            }
                            UMLog.i(TAG, "[Response 2] " + strResponse);

                            in.close();
                            is.close();
                            if (rkiUrl.contains("https:")) {
                                connHttps.disconnect();
                            } else {
                                connHttp.disconnect();
                            }

                            if (strResponse != null && strResponse.length() > 0) {
                                if (strResponse.charAt(0) == '<') {
                                    int start = strResponse.indexOf("IDTECH");
                                    int end = strResponse.lastIndexOf('<');
                                    if (start == -1 || end == -1 || start >= end) {
                                        // Notify Caller
                                        return new Runnable() {
                                            public void run() {
                                                UMLog.i(TAG, "notify failed to parse data from server for < >");
                                                IDT_Device.isCommandRunning = false;
                                                _callback.timeout(258);
                                            }
                                        };
                                    }

                                    strResponse = strResponse.substring(start, end);
                                    strResponse = "\"" + strResponse + "\"";
                                } else if (strResponse.charAt(0) != '"') {
                                    strResponse = "\"" + strResponse + "\"";
                                }
                            }

                            // check whether the server accepted the request
                            if (strResponse != null && strResponse.length() > 9 && strResponse.charAt(9) == 'Y') {
                                // Unlike round one, all data from index 10 up to the closing quote
                                // is decoded for 0x90/0x24, whatever its length.
                                Data = strResponse.substring(10, strResponse.length() - 1);

                                if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) {
                                    resData = _btle.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x24, Common.base16Decode(Data))), 8);
                                } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
                                    resData = _com.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x24, Common.base16Decode(Data))), 8);
                                } else {
                                    resData = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x24, Common.base16Decode(Data))), 8);
                                }

                                // Failures of the 0x90/0x24 step also end with 259 on this path.
                                if (resData == null || resData.length < 16) {
                                    // Notify Caller
                                    return new Runnable() {
                                        public void run() {
                                            UMLog.i(TAG, "notify failed to get Certificates");
                                            IDT_Device.isCommandRunning = false;
                                            _callback.timeout(259);
                                        }
                                    };
                                }

                                if (resData[11] != 0x00) {
                                    // Notify Caller
                                    return new Runnable() {
                                        public void run() {
                                            UMLog.i(TAG, "notify failed to get Certificates");
                                            IDT_Device.isCommandRunning = false;
                                            _callback.timeout(259);
                                        }
                                    };
                                }

                                // RespLen and Resp are reused for the second reader payload.
                                RespLen = (resData[12] & 0xFF) * 256 + (resData[13] & 0xFF);
                                Resp = new byte[RespLen];
                                System.arraycopy(resData, 14, Resp, 0, RespLen);
                                // strResponse briefly holds reader hex rather than server text,
                                // until it is cleared before the third answer.
                                strResponse = Common.getHexStringFromBytes(Resp);

                                // 3. Send reader response to RKI Server
                                soapAction = "IDTECH03" + deviceSn + strResponse;

                                // Round three, with the tag ending 03.
                                UMLog.i(TAG, "3. URL: " + rkiUrl + "\nDATA: " + soapAction);

                                if (rkiUrl.contains("https:")) {
                                    connHttps = (HttpsURLConnection) url.openConnection();
                                    connHttps.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                    connHttps.setRequestMethod("POST");
                                    connHttps.setConnectTimeout(15000);
                                    connHttps.setReadTimeout(35000);
                                    connHttps.setDoInput(true);
                                    connHttps.setDoOutput(true);
                                    connHttps.setUseCaches(false);

                                    os = connHttps.getOutputStream();
                                } else {
                                    connHttp = (HttpURLConnection) url.openConnection();
                                    connHttp.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                    connHttp.setRequestMethod("POST");
                                    connHttp.setConnectTimeout(15000);
                                    connHttp.setReadTimeout(35000);
                                    connHttp.setDoInput(true);
                                    connHttp.setDoOutput(true);
                                    connHttp.setUseCaches(false);

                                    os = connHttp.getOutputStream();
                                }

                                wr = new DataOutputStream(os);

                                // Data to write to the server
                                wr.writeBytes(soapAction);

                                wr.flush();
                                wr.close();
                                os.close();

                                if (rkiUrl.contains("https:")) {
                                    is = connHttps.getInputStream();
                                } else {
                                    is = connHttp.getInputStream();
                                }

                                // Processing response from Server
                                in = new BufferedReader(new InputStreamReader(is));

                                // Cleared before the final answer is read.
                                strResponse = "";
                                line = "";
                                while ((line = in.readLine()) != null) {
                                    strResponse += line;
                                }
                                UMLog.i(TAG, "[Response 3] " + strResponse);

                                in.close();
                                is.close();
                                if (rkiUrl.contains("https:")) {
                                    connHttps.disconnect();
                                } else {
                                    connHttp.disconnect();
                                }

                                if (strResponse != null && strResponse.length() > 0) {
                                    if (strResponse.charAt(0) == '<') {
                                        int start = strResponse.indexOf("IDTECH");
                                        int end = strResponse.lastIndexOf('<');
                                        if (start == -1 || end == -1 || start >= end) {
                                            // Notify Caller
                                            return new Runnable() {
                                                public void run() {
                                                    UMLog.i(TAG, "notify failed to parse data from server for < >");
                                                    IDT_Device.isCommandRunning = false;
                                                    _callback.timeout(258);
                                                }
                                            };
                                        }

                                        strResponse = strResponse.substring(start, end);
                                        strResponse = "\"" + strResponse + "\"";
                                    } else if (strResponse.charAt(0) != '"') {
                                        strResponse = "\"" + strResponse + "\"";
                                    }
                                }

                                // final message
                                if (strResponse != null && strResponse.length() > 9 && strResponse.charAt(9) == 'Y') {
                                    // Notify Caller (RKI Success)
                                    return new Runnable() {
                                        public void run() {
                                            UMLog.i(TAG, "notify RKI Success");
                                            IDT_Device.isCommandRunning = false;
                                            // Success passes "00" to msgRKICompleted, as in the
                                            // other POST branches.
                                            _callback.msgRKICompleted("00");
                                        }
                                    };
                                } else {
                                    // Notify Caller
                                    return new Runnable() {
                                        public void run() {
                                            UMLog.i(TAG, "notify RKI timeout");
                                            IDT_Device.isCommandRunning = false;
                                            // A final answer without 'Y' ends with 257.
                                            _callback.timeout(257);
                                        }
                                    };
                                }
                            } else {
                                // Notify Caller
                                return new Runnable() {
                                    public void run() {
                                        UMLog.i(TAG, "notify failed to parse data from server");
                                        IDT_Device.isCommandRunning = false;
                                        // A rejected second answer ends with 259 on this path.
                                        _callback.timeout(259);
                                    }
                                };
                            }
                        } else {
                            // Notify Caller
                            return new Runnable() {
                                public void run() {
                                    UMLog.i(TAG, "notify failed to parse data from server");
                                    IDT_Device.isCommandRunning = false;
                                    // A rejected first answer ends with 258.
                                    _callback.timeout(258);
                                }
                            };
                        }
                    } catch (Exception E) {
                        // The same logging as in the other POST branches; afterwards the final
                        // Runnable reports 257.
                        System.out.println("Exception While Connecting: " + E.getMessage());
                        UMLog.i(TAG, "Exception While Connecting: " + E.getMessage());

                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        E.printStackTrace(pw);
                        UMLog.i(TAG, sw.toString());
                        E.printStackTrace();
                    }
                } else {
                    // do the regular version
                    rkiUrl = SRKI_URL;

                    // Path for the forced type when SRKI_URL mentions neither "test" nor "demo".
                    // It runs the same three rounds and 0x90 commands as the isRevB path, but
                    // every reader command goes through _usb, and HTTPS connections trust only the
                    // certificates in a store bundled with the app.
                    try {
                        UMLog.i(TAG, "URL: " + rkiUrl + "\n");

                        url = new URL(rkiUrl);

                        // The connection is configured but not yet opened; the socket factory has
                        // to be attached before getOutputStream below.
                        if (rkiUrl.contains("https:")) {
                            connHttps = (HttpsURLConnection) url.openConnection();
                            connHttps.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            connHttps.setRequestMethod("POST");
                            connHttps.setConnectTimeout(15000);
                            connHttps.setReadTimeout(35000);
                            connHttps.setDoInput(true);
                            connHttps.setDoOutput(true);
                            connHttps.setUseCaches(false);
                        } else {
                            connHttp = (HttpURLConnection) url.openConnection();
                            connHttp.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            connHttp.setRequestMethod("POST");
                            connHttp.setConnectTimeout(15000);
                            connHttp.setReadTimeout(35000);
                            connHttp.setDoInput(true);
                            connHttp.setDoOutput(true);
                            connHttp.setUseCaches(false);
                        }

                        // trust store bundled with the app resources
                        KeyStore ksTrust = KeyStore.getInstance("BKS");
                        // IDT_Device.context must be a live Android Context. Its resources supply
                        // the raw store named by Common.mystore, which is loaded in BKS format
                        // with no password.
                        InputStream inputStream = IDT_Device.context.getResources().openRawResource(Common.mystore);
                        ksTrust.load(inputStream, null);

                        // Trust managers built from that store replace the platform defaults for
                        // connections that use this context's socket factory.
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        tmf.init(ksTrust);

                        // A TLS context with default key managers and default randomness; only its
                        // socket factory is used.
                        SSLContext sslContext = SSLContext.getInstance("TLS");
                        sslContext.init(null, tmf.getTrustManagers(), null);

                        // The factory is attached only to HTTPS connections, and before
                        // getOutputStream connects, since it applies to sockets created
                        // afterwards.
                        if (rkiUrl.contains("https:")) {
                            connHttps.setSSLSocketFactory(sslContext.getSocketFactory());
                        }

                        if (rkiUrl.contains("https:")) {
                            os = connHttps.getOutputStream();
                        } else {
                            os = connHttp.getOutputStream();
                        }

                        wr = new DataOutputStream(os);

                        // Data to write to the server
                        soapAction = "IDTECH01" + deviceSn + fwVersion;

                        // Round one sends the tag ending 01, the serial and the certificate hex
                        // from stage one.
                        UMLog.i(TAG, "1. URL: " + rkiUrl + "\nDATA: " + soapAction);

                        wr.writeBytes(soapAction);

                        wr.flush();
                        wr.close();
                        os.close();

                        if (rkiUrl.contains("https:")) {
                            is = connHttps.getInputStream();
                        } else {
                            is = connHttp.getInputStream();
                        }

                        // Processing response from Server
                        in = new BufferedReader(new InputStreamReader(is));

                        String line = "";
                        while ((line = in.readLine()) != null) {
                            strResponse += line;
                        }
                        UMLog.i(TAG, "[Response 1] " + strResponse);

                        in.close();
                        is.close();
                        if (rkiUrl.contains("https:")) {
                            connHttps.disconnect();
                        } else {
                            connHttp.disconnect();
                        }

                        if (strResponse != null && strResponse.length() > 0) {
                            if (strResponse.charAt(0) == '<') {
                                int start = strResponse.indexOf("IDTECH");
                                int end = strResponse.lastIndexOf('<');
                                if (start == -1 || end == -1 || start >= end) {
                                    // Notify Caller
                                    return new Runnable() {
                                        public void run() {
                                            UMLog.i(TAG, "notify failed to parse data from server for < >");
                                            IDT_Device.isCommandRunning = false;
                                            _callback.timeout(258);
                                        }
                                    };
                                }

                                strResponse = strResponse.substring(start, end);
                                strResponse = "\"" + strResponse + "\"";
                            } else if (strResponse.charAt(0) != '"') {
                                strResponse = "\"" + strResponse + "\"";
                            }
                        }

                        // check whether the server accepted the request
                        if (strResponse != null && strResponse.length() > 9 && strResponse.charAt(9) == 'Y') {
                            // The 84 hex digits at characters 10 to 93 become 42 bytes before
                            // being wrapped into 0x90/0x23. A shorter answer throws into the catch
                            // of this path.
                            byte[] Data = Common.base16Decode(strResponse.substring(10, 94));

                            // This path always sends through _usb, with second argument 8.
                            resData = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x23, Data)), 8);

                            if (resData == null || resData.length < 16) {
                                // Notify Caller
                                return new Runnable() {
                                    public void run() {
                                        UMLog.i(TAG, "notify failed to get Certificates");
                                        IDT_Device.isCommandRunning = false;
                                        // Failures of 0x90/0x23 end with 259 here.
                                        _callback.timeout(259);
                                    }
                                };
                            }

                            if (resData[11] != 0x00) {
                                // Notify Caller
                                return new Runnable() {
                                    public void run() {
                                        UMLog.i(TAG, "notify failed to get Certificates");
                                        IDT_Device.isCommandRunning = false;
                                        _callback.timeout(259);
                                    }
                                };
                            }

                            int RespLen = (resData[12] & 0xFF) * 256 + (resData[13] & 0xFF);
                            byte[] Resp = new byte[RespLen];
                            System.arraycopy(resData, 14, Resp, 0, RespLen);
                            strResponse = Common.getHexStringFromBytes(Resp);

                            // 3. Send reader response to RKI Server
                            soapAction = "IDTECH02" + deviceSn + strResponse;

                            UMLog.i(TAG, "2. URL: " + rkiUrl + "\nDATA: " + soapAction);

                            if (rkiUrl.contains("https:")) {
                                connHttps = (HttpsURLConnection) url.openConnection();
                                connHttps.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                connHttps.setRequestMethod("POST");
                                connHttps.setConnectTimeout(15000);
                                connHttps.setReadTimeout(35000);
                                connHttps.setDoInput(true);
                                connHttps.setDoOutput(true);
                                connHttps.setUseCaches(false);

                                // Each new HTTPS connection needs the same socket factory again,
                                // because the setting belongs to the connection object.
                                connHttps.setSSLSocketFactory(sslContext.getSocketFactory());

                                os = connHttps.getOutputStream();
                            } else {
                                connHttp = (HttpURLConnection) url.openConnection();
                                connHttp.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                connHttp.setRequestMethod("POST");
                                connHttp.setConnectTimeout(15000);
                                connHttp.setReadTimeout(35000);
                                connHttp.setDoInput(true);
                                connHttp.setDoOutput(true);
                                connHttp.setUseCaches(false);

                                os = connHttp.getOutputStream();
                            }

                            wr = new DataOutputStream(os);

                            // Data to write to the server
                            wr.writeBytes(soapAction);

                            wr.flush();
                            wr.close();
                            os.close();

                            if (rkiUrl.contains("https:")) {
                                is = connHttps.getInputStream();
                            } else {
                                is = connHttp.getInputStream();
                            }

                            // Processing response from Server
                            in = new BufferedReader(new InputStreamReader(is));

                            // Cleared before the second answer is read.
                            strResponse = "";
                            line = "";
                            while ((line = in.readLine()) != null) {
                                strResponse += line;
                            }
                            UMLog.i(TAG, "[Response 2] " + strResponse);

                            in.close();
                            is.close();
                            if (rkiUrl.contains("https:")) {
                                connHttps.disconnect();
                            } else {
                                connHttp.disconnect();
                            }

                            if (strResponse != null && strResponse.length() > 0) {
                                if (strResponse.charAt(0) == '<') {
                                    int start = strResponse.indexOf("IDTECH");
                                    int end = strResponse.lastIndexOf('<');
                                    if (start == -1 || end == -1 || start >= end) {
                                        // Notify Caller
                                        return new Runnable() {
                                            public void run() {
                                                UMLog.i(TAG, "notify failed to parse data from server for < >");
                                                IDT_Device.isCommandRunning = false;
                                                _callback.timeout(258);
                                            }
                                        };
                                    }

                                    strResponse = strResponse.substring(start, end);
                                    strResponse = "\"" + strResponse + "\"";
                                } else if (strResponse.charAt(0) != '"') {
                                    strResponse = "\"" + strResponse + "\"";
                                }
                            }

                            // check whether the server accepted the request
                            if (strResponse != null && strResponse.length() > 9 && strResponse.charAt(9) == 'Y') {
                                // All data after index 9, up to the closing quote, is decoded for
                                // 0x90/0x24.
                                Data = Common.base16Decode(strResponse.substring(10, strResponse.length() - 1));

                                resData = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x24, Data)), 8);

                                if (resData == null || resData.length < 16) {
                                    // Notify Caller
                                    return new Runnable() {
                                        public void run() {
                                            UMLog.i(TAG, "notify failed to get Certificates");
                                            IDT_Device.isCommandRunning = false;
                                            // Failures of 0x90/0x24 end with 260 on this path.
                                            _callback.timeout(260);
                                        }
                                    };
                                }

                                if (resData[11] != 0x00) {
                                    // Notify Caller
                                    return new Runnable() {
                                        public void run() {
                                            UMLog.i(TAG, "notify failed to get Certificates");
                                            IDT_Device.isCommandRunning = false;
                                            _callback.timeout(260);
                                        }
                                    };
                                }

                                // RespLen and Resp are reused for the second reader payload.
                                RespLen = (resData[12] & 0xFF) * 256 + (resData[13] & 0xFF);
                                Resp = new byte[RespLen];
                                System.arraycopy(resData, 14, Resp, 0, RespLen);
                                strResponse = Common.getHexStringFromBytes(Resp);

                                // 3. Send reader response to RKI Server
                                soapAction = "IDTECH03" + deviceSn + strResponse;

                                // Round three, with the tag ending 03.
                                UMLog.i(TAG, "3. URL: " + rkiUrl + "\nDATA: " + soapAction);

                                if (rkiUrl.contains("https:")) {
                                    connHttps = (HttpsURLConnection) url.openConnection();
                                    connHttps.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                    connHttps.setRequestMethod("POST");
                                    connHttps.setConnectTimeout(15000);
                                    connHttps.setReadTimeout(35000);
                                    connHttps.setDoInput(true);
                                    connHttps.setDoOutput(true);
                                    connHttps.setUseCaches(false);

                                    // The third connection gets the same socket factory.
                                    connHttps.setSSLSocketFactory(sslContext.getSocketFactory());

                                    os = connHttps.getOutputStream();
                                } else {
                                    connHttp = (HttpURLConnection) url.openConnection();
                                    connHttp.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                    connHttp.setRequestMethod("POST");
                                    connHttp.setConnectTimeout(15000);
                                    connHttp.setReadTimeout(35000);
                                    connHttp.setDoInput(true);
                                    connHttp.setDoOutput(true);
                                    connHttp.setUseCaches(false);

                                    os = connHttp.getOutputStream();
                                }

                                wr = new DataOutputStream(os);

                                // Data to write to the server
                                wr.writeBytes(soapAction);

                                wr.flush();
                                wr.close();
                                os.close();

                                if (rkiUrl.contains("https:")) {
                                    is = connHttps.getInputStream();
                                } else {
                                    is = connHttp.getInputStream();
                                }

                                // Processing response from Server
                                in = new BufferedReader(new InputStreamReader(is));

                                strResponse = "";
                                line = "";
                                while ((line = in.readLine()) != null) {
                                    strResponse += line;
                                }
                                UMLog.i(TAG, "[Response 3] " + strResponse);

                                in.close();
                                is.close();
                                if (rkiUrl.contains("https:")) {
                                    connHttps.disconnect();
                                } else {
                                    connHttp.disconnect();
                                }

                                if (strResponse != null && strResponse.length() > 0) {
                                    if (strResponse.charAt(0) == '<') {
                                        int start = strResponse.indexOf("IDTECH");
                                        int end = strResponse.lastIndexOf('<');
                                        if (start == -1 || end == -1 || start >= end) {
                                            // Notify Caller
                                            return new Runnable() {
                                                public void run() {
                                                    UMLog.i(TAG, "notify failed to parse data from server for < >");
                                                    IDT_Device.isCommandRunning = false;
                                                    _callback.timeout(258);
                                                }
                                            };
                                        }

                                        strResponse = strResponse.substring(start, end);
                                        strResponse = "\"" + strResponse + "\"";
                                    } else if (strResponse.charAt(0) != '"') {
                                        strResponse = "\"" + strResponse + "\"";
                                    }
                                }

                                // final message
                                if (strResponse != null && strResponse.length() > 9 && strResponse.charAt(9) == 'Y') {
                                    // Notify Caller (RKI Success)
                                    return new Runnable() {
                                        public void run() {
                                            UMLog.i(TAG, "notify RKI Success");
                                            IDT_Device.isCommandRunning = false;
                                            // Success passes "00" to msgRKICompleted.
                                            _callback.msgRKICompleted("00");
                                        }
                                    };
                                } else {
                                    // Notify Caller
                                    return new Runnable() {
                                        public void run() {
                                            UMLog.i(TAG, "notify RKI timeout");
                                            IDT_Device.isCommandRunning = false;
                                            // A final answer without 'Y' ends with 257.
                                            _callback.timeout(257);
                                        }
                                    };
                                }
                            } else {
                                // Notify Caller
                                return new Runnable() {
                                    public void run() {
                                        UMLog.i(TAG, "notify failed to parse data from server");
                                        IDT_Device.isCommandRunning = false;
                                        // Here a rejected second answer ends with 258, not the 259
                                        // of the isRevB path.
                                        _callback.timeout(258);
                                    }
                                };
                            }
                        } else {
                            // Notify Caller
                            return new Runnable() {
                                public void run() {
                                    UMLog.i(TAG, "notify failed to parse data from server");
                                    IDT_Device.isCommandRunning = false;
                                    // A rejected first answer ends with 258.
                                    _callback.timeout(258);
                                }
                            };
                        }
                    } catch (Exception E) {
                        // The same logging as in the other branches; afterwards the final Runnable
                        // reports 257.
                        System.out.println("Exception While Connecting: " + E.getMessage());
                        UMLog.i(TAG, "Exception While Connecting: " + E.getMessage());

                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        E.printStackTrace(pw);
                        UMLog.i(TAG, sw.toString());
                        E.printStackTrace();
                    }
                }
            } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                    || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                    || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                    || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                    || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                    || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                    || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                    || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM
                    || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
                /* VP3300 and UniPay I/V readers */
                String respStr = null;

                // 1. Send Initialize RKI command
                if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                    respStr = sendCommand("55524B4933");
                } else {
                    // The first command goes through sendCommand, which picks the task manager,
                    // USB, serial or Bluetooth route from the reader type and returns the whole
                    // reply as hex, or null.
                    respStr = sendCommand("55524B4930");
                }

                // A null reply ends with 257, unlike the 258 of the length check below.
                if (respStr == null) {
                    return new Runnable() {
                        public void run() {
                            UMLog.i(TAG, "notify failed on Initialize RKI command");
                            IDT_Device.isCommandRunning = false;
                            _callback.timeout(257);
                        }
                    };
                }
                // At least 30 hex characters, that is 15 bytes, are required before trimming.
                if (respStr.length() < 30) {
                    return new Runnable() {
                        public void run() {
                            UMLog.i(TAG, "Response length is too short");
                            IDT_Device.isCommandRunning = false;
                            _callback.timeout(258);
                        }
                    };
                }

                UMLog.i(TAG, "Response String 1: " + respStr);

                int len = respStr.length();
                // These hex replies lose 6 characters (three bytes) at each end, not the four-byte
                // head of the 7831 branch. A 30-character reply leaves 18 characters.
                String strData = respStr.substring(6, len - 6).toUpperCase(Locale.US);

                // LSRKI_URL is the target for the whole exchange.
                rkiUrl = LSRKI_URL;

                try {
                    url = new URL(rkiUrl);

                    if (rkiUrl.contains("https:")) {
                        connHttps = (HttpsURLConnection) url.openConnection();
                        connHttps.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        connHttps.setRequestMethod("POST");
                        connHttps.setConnectTimeout(15000);
                        connHttps.setReadTimeout(35000);
                        connHttps.setDoInput(true);
                        connHttps.setDoOutput(true);
                        connHttps.setUseCaches(false);

                        os = connHttps.getOutputStream();
                    } else {
                        connHttp = (HttpURLConnection) url.openConnection();
                        connHttp.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        connHttp.setRequestMethod("POST");
                        connHttp.setConnectTimeout(15000);
                        connHttp.setReadTimeout(35000);
                        connHttp.setDoInput(true);
                        connHttp.setDoOutput(true);
                        connHttp.setUseCaches(false);

                        os = connHttp.getOutputStream();
                    }

                    wr = new DataOutputStream(os);

                    // Data to write to the server
                    soapAction = "IDTECH01" + deviceSn + strData;

                    // Round one sends the tag ending 01, the serial text and the trimmed reader
                    // hex.
                    UMLog.i(TAG, "1. URL: " + rkiUrl + "\nDATA: " + soapAction);

                    wr.writeBytes(soapAction);

                    wr.flush();
                    wr.close();
                    os.close();

                    if (rkiUrl.contains("https:")) {
                        is = connHttps.getInputStream();
                    } else {
                        is = connHttp.getInputStream();
                    }

                    // Processing response from Server
                    in = new BufferedReader(new InputStreamReader(is));

                    String line = "";
                    while ((line = in.readLine()) != null) {
                        strResponse += line;
                    }
                    UMLog.i(TAG, "[Response 1] " + strResponse);

                    in.close();
                    is.close();
                    if (rkiUrl.contains("https:")) {
                        connHttps.disconnect();
                    } else {
                        connHttp.disconnect();
                    }

                    // The same normalisation as in the other branches.
                    if (strResponse != null && strResponse.length() > 0) {
                        if (strResponse.charAt(0) == '<') {
                            int start = strResponse.indexOf("IDTECH");
                            int end = strResponse.lastIndexOf('<');
                            if (start == -1 || end == -1 || start >= end) {
                                // Notify Caller
                                return new Runnable() {
                                    public void run() {
                                        UMLog.i(TAG, "notify failed to parse data from server for < >");
                                        IDT_Device.isCommandRunning = false;
                                        _callback.timeout(258);
                                    }
                                };
                            }

                            strResponse = strResponse.substring(start, end);
                            strResponse = "\"" + strResponse + "\"";
                        } else if (strResponse.charAt(0) != '"') {
                            strResponse = "\"" + strResponse + "\"";
                        }
                    }

                    // check whether the server accepted the request
                    if (strResponse != null && strResponse.length() > 9 && strResponse.charAt(9) == 'Y') {
                        // The quotes are stripped, and substring(9) then drops the tag and 'Y'.
                        // This yields the same data as substring(10, len - 1) elsewhere; it is
                        // upper-cased before being appended to the command.
                        if (strResponse != null) {
                            len = strResponse.length();
                            strResponse = strResponse.substring(1, len - 1);
                        }

                        strResponse = strResponse.substring(9).toUpperCase(Locale.US);

                        // 2. Send key request command to the reader
                        respStr = sendCommand("55524B4931" + strResponse);

                        // A null reply to the second command ends with 258.
                        if (respStr == null) {
                            // Notify Caller
                            return new Runnable() {
                                public void run() {
                                    UMLog.i(TAG, "Failed on key request command.");
                                    IDT_Device.isCommandRunning = false;
                                    _callback.timeout(258);
                                }
                            };
                        }

                        UMLog.i(TAG, "Response String 2: " + respStr);

                        len = respStr.length();
                        // Trimmed like the first reply.
                        strData = respStr.substring(6, len - 6).toUpperCase(Locale.US);

                        // 3. Send reader response to RKI Server

                        if (rkiUrl.contains("https:")) {
                            connHttps = (HttpsURLConnection) url.openConnection();
                            connHttps.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            connHttps.setRequestMethod("POST");
                            connHttps.setConnectTimeout(15000);
                            connHttps.setReadTimeout(35000);
                            connHttps.setDoInput(true);
                            connHttps.setDoOutput(true);
                            connHttps.setUseCaches(false);

                            os = connHttps.getOutputStream();
                        } else {
                            connHttp = (HttpURLConnection) url.openConnection();
                            connHttp.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            connHttp.setRequestMethod("POST");
                            connHttp.setConnectTimeout(15000);
                            connHttp.setReadTimeout(35000);
                            connHttp.setDoInput(true);
                            connHttp.setDoOutput(true);
                            connHttp.setUseCaches(false);

                            os = connHttp.getOutputStream();
                        }

                        wr = new DataOutputStream(os);

                        // Data to write to the server
                        soapAction = "IDTECH02" + deviceSn + strData;

                        // Round two, with the tag ending 02.
                        UMLog.i(TAG, "2. URL: " + rkiUrl + "\nDATA: " + soapAction);

                        wr.writeBytes(soapAction);

                        wr.flush();
                        wr.close();
                        os.close();

                        if (rkiUrl.contains("https:")) {
                            is = connHttps.getInputStream();
                        } else {
                            is = connHttp.getInputStream();
                        }

                        // Processing response from Server
                        in = new BufferedReader(new InputStreamReader(is));

                        // Cleared before the second answer is read.
                        strResponse = "";
                        line = "";
                        while ((line = in.readLine()) != null) {
                            strResponse += line;
                        }
                        UMLog.i(TAG, "[Response 2] " + strResponse);

                        in.close();
                        is.close();
                        if (rkiUrl.contains("https:")) {
                            connHttps.disconnect();
                        } else {
                            connHttp.disconnect();
                        }

                        if (strResponse != null && strResponse.length() > 0) {
                            if (strResponse.charAt(0) == '<') {
                                int start = strResponse.indexOf("IDTECH");
                                int end = strResponse.lastIndexOf('<');
                                if (start == -1 || end == -1 || start >= end) {
                                    // Notify Caller
                                    return new Runnable() {
                                        public void run() {
                                            UMLog.i(TAG, "notify failed to parse data from server for < >");
                                            IDT_Device.isCommandRunning = false;
                                            _callback.timeout(258);
                                        }
                                    };
                                }

                                strResponse = strResponse.substring(start, end);
                                strResponse = "\"" + strResponse + "\"";
                            } else if (strResponse.charAt(0) != '"') {
                                strResponse = "\"" + strResponse + "\"";
                            }
                        }

                        // check whether the server accepted the request
                        if (strResponse != null && strResponse.length() > 9 && strResponse.charAt(9) == 'Y') {
                            // The second answer is unwrapped the same way as the first.
                            if (strResponse != null) {
                                len = strResponse.length();
                                strResponse = strResponse.substring(1, len - 1);
                            }

                            strResponse = strResponse.substring(9).toUpperCase(Locale.US);

                            // 4. Send key data to the reader
                            respStr = sendCommand("55524B4932" + strResponse);

                            // The third reply must exist, be at least 7 hex characters and have
                            // "06" at characters 6 and 7, that is 0x06 in byte 3.
                            if (respStr == null || respStr.length() < 7 || respStr.charAt(6) != '0'
                                    || respStr.charAt(7) != '6') {
                                // Notify Caller
                                return new Runnable() {
                                    public void run() {
                                        UMLog.i(TAG, "Failed on key request command.");
                                        IDT_Device.isCommandRunning = false;
                                        _callback.timeout(258);
                                    }
                                };
                            }

                            UMLog.i(TAG, "Response String 3: " + respStr);

                            len = respStr.length();
                            // Trimmed like the earlier replies.
                            strData = respStr.substring(6, len - 6).toUpperCase(Locale.US);

                            // 5. Send reader response to RKI Server

                            if (rkiUrl.contains("https:")) {
                                connHttps = (HttpsURLConnection) url.openConnection();
                                connHttps.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                connHttps.setRequestMethod("POST");
                                connHttps.setConnectTimeout(15000);
                                connHttps.setReadTimeout(35000);
                                connHttps.setDoInput(true);
                                connHttps.setDoOutput(true);
                                connHttps.setUseCaches(false);

                                os = connHttps.getOutputStream();
                            } else {
                                connHttp = (HttpURLConnection) url.openConnection();
                                connHttp.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                connHttp.setRequestMethod("POST");
                                connHttp.setConnectTimeout(15000);
                                connHttp.setReadTimeout(35000);
                                connHttp.setDoInput(true);
                                connHttp.setDoOutput(true);
                                connHttp.setUseCaches(false);

                                os = connHttp.getOutputStream();
                            }

                            wr = new DataOutputStream(os);

                            // Data to write to the server
                            soapAction = "IDTECH03" + deviceSn + strData;

                            // Round three, with the tag ending 03.
                            UMLog.i(TAG, "3. URL: " + rkiUrl + "\nDATA: " + soapAction);

                            wr.writeBytes(soapAction);

                            wr.flush();
                            wr.close();
                            os.close();

                            if (rkiUrl.contains("https:")) {
                                is = connHttps.getInputStream();
                            } else {
                                is = connHttp.getInputStream();
                            }

                            // Processing response from Server
                            in = new BufferedReader(new InputStreamReader(is));

                            // Cleared before the final answer is read.
                            strResponse = "";
                            line = "";
                            while ((line = in.readLine()) != null) {
                                strResponse += line;
                            }
                            UMLog.i(TAG, "[Response 3] " + strResponse);

                            in.close();
                            is.close();
                            if (rkiUrl.contains("https:")) {
                                connHttps.disconnect();
                            } else {
                                connHttp.disconnect();
                            }

                            if (strResponse != null && strResponse.length() > 0) {
                                if (strResponse.charAt(0) == '<') {
                                    int start = strResponse.indexOf("IDTECH");
                                    int end = strResponse.lastIndexOf('<');
                                    if (start == -1 || end == -1 || start >= end) {
                                        // Notify Caller
                                        return new Runnable() {
                                            public void run() {
                                                UMLog.i(TAG, "notify failed to parse data from server for < >");
                                                IDT_Device.isCommandRunning = false;
                                                _callback.timeout(258);
                                            }
                                        };
                                    }

                                    strResponse = strResponse.substring(start, end);
                                    strResponse = "\"" + strResponse + "\"";
                                } else if (strResponse.charAt(0) != '"') {
                                    strResponse = "\"" + strResponse + "\"";
                                }
                            }

                            // final message
                            if (strResponse != null && strResponse.length() > 9 && strResponse.charAt(9) == 'Y') {
                                // Notify Caller (RKI Success)
                                return new Runnable() {
                                    public void run() {
                                        UMLog.i(TAG, "notify RKI Success");
                                        IDT_Device.isCommandRunning = false;
                                        // Success passes "00" to msgRKICompleted.
                                        _callback.msgRKICompleted("00");
                                    }
                                };
                            } else {
                                return new Runnable() {
                                    public void run() {
                                        UMLog.i(TAG, "notify RKI timeout");
                                        IDT_Device.isCommandRunning = false;
                                        // A final answer without 'Y' ends with 257.
                                        _callback.timeout(257);
                                    }
                                };
                            }
                        } else {
                            // Notify Caller
                            return new Runnable() {
                                public void run() {
                                    UMLog.i(TAG, "notify failed to parse data from server");
                                    IDT_Device.isCommandRunning = false;
                                    // A rejected second answer ends with 259.
                                    _callback.timeout(259);
                                }
                            };
                        }
                    } else {
                        // Notify Caller
                        return new Runnable() {
                            public void run() {
                                UMLog.i(TAG, "notify failed to parse data from server");
                                IDT_Device.isCommandRunning = false;
                                // A rejected first answer ends with 258.
                                _callback.timeout(258);
                            }
                        };
                    }
                } catch (Exception E) {
                    // The same logging as in the other branches; afterwards the final Runnable
                    // reports 257.
                    System.out.println("Exception While Connecting: " + E.getMessage());
                    UMLog.i(TAG, "Exception While Connecting: " + E.getMessage());

                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    E.printStackTrace(pw);
                    UMLog.i(TAG, sw.toString());
                    E.printStackTrace();
                }
            } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                        || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
                // The two 0x92 reader types post to LSRKI_URL only after it has been changed.
                // While it still equals its initial text, a fixed alternative host is used
                // instead.
                rkiUrl = LSRKI_URL;
                if (LSRKI_URL.equals("https://sym.keyserver.example/api/lrki/process")) {
                    rkiUrl = "https://pki.keyserver.example/api/prki/process";
                }

                try {
                    // url is built once and reused for the three POSTs.
                    url = new URL(rkiUrl);

                    if (rkiUrl.contains("https:")) {
                        connHttps = (HttpsURLConnection) url.openConnection();
                        connHttps.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        connHttps.setRequestMethod("POST");
                        connHttps.setConnectTimeout(15000);
                        connHttps.setReadTimeout(35000);
                        connHttps.setDoInput(true);
                        connHttps.setDoOutput(true);
                        connHttps.setUseCaches(false);

                        os = connHttps.getOutputStream();
                    } else {
                        connHttp = (HttpURLConnection) url.openConnection();
                        connHttp.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        connHttp.setRequestMethod("POST");
                        connHttp.setConnectTimeout(15000);
                        connHttp.setReadTimeout(35000);
                        connHttp.setDoInput(true);
                        connHttp.setDoOutput(true);
                        connHttp.setUseCaches(false);

                        os = connHttp.getOutputStream();
                    }

                    wr = new DataOutputStream(os);

                    // Data to write to the server
                    soapAction = "IDTECH01" + deviceSn + fwVersion;

                    // Round one sends the tag ending 01, the serial and fwVersion, which holds one
                    // certificate block in hex or two blocks joined by ';'.
                    UMLog.i(TAG, "1. URL: " + rkiUrl + "\nDATA: " + soapAction);

                    wr.writeBytes(soapAction);

                    wr.flush();
                    wr.close();
                    os.close();

                    if (rkiUrl.contains("https:")) {
                        is = connHttps.getInputStream();
                    } else {
                        is = connHttp.getInputStream();
                    }

                    // Processing response from Server
                    in = new BufferedReader(new InputStreamReader(is));

                    String line = "";
                    while ((line = in.readLine()) != null) {
                        strResponse += line;
                    }
                    UMLog.i(TAG, "[Response 1] " + strResponse);

                    in.close();
                    is.close();
                    if (rkiUrl.contains("https:")) {
                        connHttps.disconnect();
                    } else {
                        connHttp.disconnect();
                    }

                    // The same normalisation as in the other branches.
                    if (strResponse != null && strResponse.length() > 0) {
                        if (strResponse.charAt(0) == '<') {
                            int start = strResponse.indexOf("IDTECH");
                            int end = strResponse.lastIndexOf('<');
                            if (start == -1 || end == -1 || start >= end) {
                                // Notify Caller
                                return new Runnable() {
                                    public void run() {
                                        UMLog.i(TAG, "notify failed to parse data from server for < >");
                                        IDT_Device.isCommandRunning = false;
                                        _callback.timeout(258);
                                    }
                                };
                            }

                            strResponse = strResponse.substring(start, end);
                            strResponse = "\"" + strResponse + "\"";
                        } else if (strResponse.charAt(0) != '"') {
                            strResponse = "\"" + strResponse + "\"";
                        }
                    }

                    // check whether the server accepted the request
                    if (strResponse != null && strResponse.length() > 9 && strResponse.charAt(9) == 'Y') {
                        // From here, a copy of the answer without the quotes added by the
                        // normalisation is parsed.
                        String tsDeviceResp = strResponse;

                        int len = tsDeviceResp.length();
                        tsDeviceResp = tsDeviceResp.substring(1, len - 1);

                        // The copy must begin with the round-one tag followed by 'Y'. An accepted
                        // answer tagged for another round ends with 258.
                        if (!tsDeviceResp.startsWith("IDTECH01Y")) {
                            // Notify Caller
                            return new Runnable() {
                                public void run() {
                                    UMLog.i(TAG, "Error RKI identifying device.");
                                    IDT_Device.isCommandRunning = false;
                                    _callback.timeout(258);
                                }
                            };
                        }

                        // After the nine characters of tag and 'Y', characters 9 to 40 (32 hex
                        // digits, 16 bytes) are key request data, and everything from 41 on is
                        // command data. An answer shorter than 41 characters throws into the catch
                        // of this branch.
                        byte[] KeyRequestData = Common.getBytesFromHexString(tsDeviceResp.substring(9, 41));
                        byte[] cmdData = Common.getBytesFromHexString(tsDeviceResp.substring(41));

                        // Command data goes first, with 0x92/0x01 and second argument 2; only its
                        // length and status are checked.
                        if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
                            resData = _btle.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x01, cmdData)),2);
                        } else {
                            resData = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x01, cmdData)),2);
                        }

                        if (resData == null || resData.length < 10) {
                            // Notify Caller
                            return new Runnable() {
                                public void run() {
                                    UMLog.i(TAG, "notify failed to send the command 0x92-01");
                                    IDT_Device.isCommandRunning = false;
                                    _callback.timeout(258);
                                }
                            };
                        }
                        if (resData[11] != 0x00) {
                            // Notify Caller
                            return new Runnable() {
                                public void run() {
                                    UMLog.i(TAG, "notify failed to send the command 0x92-01: received NAK");
                                    IDT_Device.isCommandRunning = false;
                                    _callback.timeout(258);
                                }
                            };
                        }

                        // Then 0x92/0x02 carries the 16 key request bytes, and its reply payload
                        // becomes round two's data.
                        if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
                            resData = _btle.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x02, KeyRequestData)),2);
                        } else {
                            resData = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x02, KeyRequestData)),2);
                        }

                        // A short reply or a non-zero status ends with 259.
                        if (resData == null || resData.length < 16 || resData[11] != 0x00) {
                            // Notify Caller
                            return new Runnable() {
                                public void run() {
                                    UMLog.i(TAG, "notify failed to get Certificates");
                                    IDT_Device.isCommandRunning = false;
                                    _callback.timeout(259);
                                }
                            };
                        }

                        // Big-endian payload length; the payload is copied from offset 14.
                        int RespLen = (resData[12] & 0xFF) * 256 + (resData[13] & 0xFF);
                        byte[] Resp = new byte[RespLen];
                        System.arraycopy(resData, 14, Resp, 0, RespLen);
                        strResponse = Common.getHexStringFromBytes(Resp);

                        // 3. Send reader response to RKI Server
                        soapAction = "IDTECH02" + deviceSn + strResponse;

                        // Round two, with the tag ending 02.
                        UMLog.i(TAG, "2. URL: " + rkiUrl + "\nDATA: " + soapAction);

                        // Round two opens a new connection from the same URL.
                        if (rkiUrl.contains("https:")) {
                            connHttps = (HttpsURLConnection) url.openConnection();
                            connHttps.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            connHttps.setRequestMethod("POST");
                            connHttps.setConnectTimeout(15000);
                            connHttps.setReadTimeout(35000);
                            connHttps.setDoInput(true);
                            connHttps.setDoOutput(true);
                            connHttps.setUseCaches(false);

                            os = connHttps.getOutputStream();
                        } else {
                            connHttp = (HttpURLConnection) url.openConnection();
                            connHttp.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            connHttp.setRequestMethod("POST");
                            connHttp.setConnectTimeout(15000);
                            connHttp.setReadTimeout(35000);
                            connHttp.setDoInput(true);
                            connHttp.setDoOutput(true);
                            connHttp.setUseCaches(false);

                            os = connHttp.getOutputStream();
                        }

                        wr = new DataOutputStream(os);

                        // Data to write to the server
                        wr.writeBytes(soapAction);

                        wr.flush();
                        wr.close();
                        os.close();

                        if (rkiUrl.contains("https:")) {
                            is = connHttps.getInputStream();
                        } else {
                            is = connHttp.getInputStream();
                        }

                        // Processing response from Server
                        in = new BufferedReader(new InputStreamReader(is));

                        // Cleared before the second answer is read.
                        strResponse = "";
                        line = "";
                        while ((line = in.readLine()) != null) {
                            strResponse += line;
                        }
                        UMLog.i(TAG, "[Response 2] " + strResponse);

                        in.close();
                        is.close();
                        if (rkiUrl.contains("https:")) {
                            connHttps.disconnect();
                        } else {
                            connHttp.disconnect();
                        }

                        if (strResponse != null && strResponse.length() > 0) {
                            if (strResponse.charAt(0) == '<') {
                                int start = strResponse.indexOf("IDTECH");
                                int end = strResponse.lastIndexOf('<');
                                if (start == -1 || end == -1 || start >= end) {
                                    // Notify Caller
                                    return new Runnable() {
                                        public void run() {
                                            UMLog.i(TAG, "notify failed to parse data from server for < >");
                                            IDT_Device.isCommandRunning = false;
                                            _callback.timeout(258);
                                        }
                                    };
                                }

                                strResponse = strResponse.substring(start, end);
                                strResponse = "\"" + strResponse + "\"";
                            } else if (strResponse.charAt(0) != '"') {
                                strResponse = "\"" + strResponse + "\"";
                            }
                        }

                        // check whether the server accepted the request
                        if (strResponse != null && strResponse.length() > 9 && strResponse.charAt(9) == 'Y') {
                            // From the second answer only the command data from character 41 on is
                            // used; characters 9 to 40 are skipped.
                            tsDeviceResp = strResponse;
                            len = strResponse.length();
                            tsDeviceResp = tsDeviceResp.substring(1, len - 1);

                            cmdData = Common.getBytesFromHexString(tsDeviceResp.substring(41));

                            if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
                                // 0x92/0x03 is sent with second argument 5 rather than 2.
                                resData = _btle.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x03, cmdData)),5);
                            } else {
                                resData = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x03, cmdData)),5);
                            }

                            if (resData == null || resData.length < 10) {
                                // Notify Caller
                                return new Runnable() {
                                    public void run() {
                                        UMLog.i(TAG, "notify failed to send the command 0x92-03");
                                        IDT_Device.isCommandRunning = false;
                                        _callback.timeout(258);
                                    }
                                };
                            }
                            if (resData[11] != 0x00) {
                                // Notify Caller
                                return new Runnable() {
                                    public void run() {
                                        UMLog.i(TAG, "notify failed to send the command 0x92-03: received NAK");
                                        IDT_Device.isCommandRunning = false;
                                        _callback.timeout(258);
                                    }
                                };
                            }

                            // 0x92/0x04 carries no data; its reply payload becomes round three's
                            // data.
                            if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
                                resData = _btle.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x04, new byte[0])), 2);
                            } else {
                                resData = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x04, new byte[0])), 2);
                            }

                            // A short reply or a non-zero status ends with 259.
                            if (resData == null || resData.length < 16 || resData[11] != 0x00) {
                                // Notify Caller
                                return new Runnable() {
                                    public void run() {
                                        UMLog.i(TAG, "notify failed to get Certificates");
                                        IDT_Device.isCommandRunning = false;
                                        _callback.timeout(259);
                                    }
                                };
                            }

                            // RespLen and Resp are reused for the second payload.
                            RespLen = (resData[12] & 0xFF) * 256 + (resData[13] & 0xFF);
                            Resp = new byte[RespLen];
                            System.arraycopy(resData, 14, Resp, 0, RespLen);
                            strResponse = Common.getHexStringFromBytes(Resp);

                            // 3. Send reader response to RKI Server
                            soapAction = "IDTECH03" + deviceSn + strResponse;

                            // Round three, with the tag ending 03.
                            UMLog.i(TAG, "3. URL: " + rkiUrl + "\nDATA: " + soapAction);

                            if (rkiUrl.contains("https:")) {
                                connHttps = (HttpsURLConnection) url.openConnection();
                                connHttps.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                connHttps.setRequestMethod("POST");
                                connHttps.setConnectTimeout(15000);
                                connHttps.setReadTimeout(35000);
                                connHttps.setDoInput(true);
                                connHttps.setDoOutput(true);
                                connHttps.setUseCaches(false);

                                os = connHttps.getOutputStream();
                            } else {
                                connHttp = (HttpURLConnection) url.openConnection();
                                connHttp.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                connHttp.setRequestMethod("POST");
                                connHttp.setConnectTimeout(15000);
                                connHttp.setReadTimeout(35000);
                                connHttp.setDoInput(true);
                                connHttp.setDoOutput(true);
                                connHttp.setUseCaches(false);

                                os = connHttp.getOutputStream();
                            }

                            wr = new DataOutputStream(os);

                            // Data to write to the server
                            wr.writeBytes(soapAction);

                            wr.flush();
                            wr.close();
                            os.close();

                            if (rkiUrl.contains("https:")) {
                                is = connHttps.getInputStream();
                            } else {
                                is = connHttp.getInputStream();
                            }

                            // Processing response from Server
                            in = new BufferedReader(new InputStreamReader(is));

                            // Cleared before the final answer is read.
                            strResponse = "";
                            line = "";
                            while ((line = in.readLine()) != null) {
                                strResponse += line;
                            }
                            UMLog.i(TAG, "[Response 3] " + strResponse);

                            in.close();
                            is.close();
                            if (rkiUrl.contains("https:")) {
                                connHttps.disconnect();
                            } else {
                                connHttp.disconnect();
                            }

                            if (strResponse != null && strResponse.length() > 0) {
                                if (strResponse.charAt(0) == '<') {
                                    int start = strResponse.indexOf("IDTECH");
                                    int end = strResponse.lastIndexOf('<');
                                    if (start == -1 || end == -1 || start >= end) {
                                        // Notify Caller
                                        return new Runnable() {
                                            public void run() {
                                                UMLog.i(TAG, "notify failed to parse data from server for < >");
                                                IDT_Device.isCommandRunning = false;
                                                _callback.timeout(258);
                                            }
                                        };
                                    }

                                    strResponse = strResponse.substring(start, end);
                                    strResponse = "\"" + strResponse + "\"";
                                } else if (strResponse.charAt(0) != '"') {
                                    strResponse = "\"" + strResponse + "\"";
                                }
                            }

                            // final message
                            tsDeviceResp = strResponse;
                            // The final answer is stripped of its quotes and must start with the
                            // round-three tag followed by 'Y'; no separate index-9 test is made
                            // here.
                            len = strResponse.length();
                            tsDeviceResp = tsDeviceResp.substring(1, len - 1);

                            if (tsDeviceResp.startsWith("IDTECH03Y")) {
                                if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
                                    // On acceptance, the reader receives 0x90/0x07 with the single
                                    // data byte 0x01. Success is reported only if that command
                                    // returns a zero status.
                                    resData = _btle.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x07, new byte[]{0x01})), 2);
                                } else {
                                    resData = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x07, new byte[]{0x01})), 2);
                                }

                                if (resData == null || resData.length < 10) {
                                    // Notify Caller
                                    return new Runnable() {
                                        public void run() {
                                            UMLog.i(TAG, "notify failed to send the command 0x90-07");
                                            IDT_Device.isCommandRunning = false;
                                            // Failures of 0x90/0x07 end with 259, even though the
                                            // server accepted the exchange.
                                            _callback.timeout(259);
                                        }
                                    };
                                }
                                if (resData[11] != 0x00) {
                                    // Notify Caller
                                    return new Runnable() {
                                        public void run() {
                                            UMLog.i(TAG, "notify failed to send the command 0x90-07: received NAK");
                                            IDT_Device.isCommandRunning = false;
                                            _callback.timeout(259);
                                        }
                                    };
                                }

                                // Notify Caller (RKI Success)
                                return new Runnable() {
                                    public void run() {
                                        UMLog.i(TAG, "notify RKI Success");
                                        IDT_Device.isCommandRunning = false;
                                        // Success passes "00" to msgRKICompleted.
                                        _callback.msgRKICompleted("00");
                                    }
                                };
                            } else {
                                // Notify Caller
                                return new Runnable() {
                                    public void run() {
                                        UMLog.i(TAG, "Error RKI identifying device.");
                                        IDT_Device.isCommandRunning = false;
                                        // A final answer with another tag or status ends with 259.
                                        _callback.timeout(259);
                                    }
                                };
                            }
                        } else {
                            // Notify Caller
                            return new Runnable() {
                                public void run() {
                                    UMLog.i(TAG, "notify failed to parse data from server");
                                    IDT_Device.isCommandRunning = false;
                                    // A rejected second answer ends with 259.
                                    _callback.timeout(259);
                                }
                            };
                        }
                    } else {
                        // Notify Caller
                        return new Runnable() {
                            public void run() {
                                UMLog.i(TAG, "notify failed to parse data from server");
                                IDT_Device.isCommandRunning = false;
                                // A rejected first answer ends with 258.
                                _callback.timeout(258);
                            }
                        };
                    }
                } catch (Exception E) {
                    // The same logging as in the other branches; afterwards the final Runnable
                    // reports 257.
                    System.out.println("Exception While Connecting: " + E.getMessage());
                    UMLog.i(TAG, "Exception While Connecting: " + E.getMessage());

                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    E.printStackTrace(pw);
                    UMLog.i(TAG, sw.toString());
                    E.printStackTrace();
                }
            } else {
                // 1. Authorize the device at the RKI server
                authorizeReqObj = submitRequest(RKI_URL + "authorize/" + deviceSn + "/" + fwVersion, "Authorize");
                // The JSON branch serves the types without a POST branch. Each step is a GET to
                // RKI_URL, and the named JSON object it returns gives Result and, on success, the
                // next reader command.
                UMLog.i(TAG, "URL: " + RKI_URL + "authorize/" + deviceSn + "/" + fwVersion);

                // null means the request or its parsing failed, which ends the task with 258.
                if (authorizeReqObj != null) {
                    String ErrorCode = "", Result = "", next_command = "", authentication_str = "";
                    // getString throws JSONException if a key is absent; the outer catch then
                    // returns the final Runnable with 257.
                    Result = authorizeReqObj.getString("Result");
                    // Result is compared ignoring case: "Success" continues, "Fail" reads an error
                    // code, and anything else is an unknown error.
                    if (Result.equalsIgnoreCase("Success") == true) {
                        // The first reader command comes from the "Command" key.
                        next_command = authorizeReqObj.getString("Command");
                        UMLog.i(TAG, "Success, next command: " + next_command);
                        // Except for the two raw-frame types, the command is unwrapped by
                        // trimNGACommand. It returns null for strings without the expected ends,
                        // and that case ends the task with 258.
                        if (next_command != null
                                && _taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
                                && _taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB
                                ) {
                            next_command = trimNGACommand(next_command);
                        }
                        if (next_command == null) {
                            // Notify Caller (RKI Authentication failed)
                            return new Runnable() {
                                public void run() {
                                    UMLog.i(TAG, "notify failed to authorize RKI");
                                    IDT_Device.isCommandRunning = false;
                                    _callback.timeout(258);
                                }
                            };
                        }

                        // Raw-frame types send the server command unchanged through _usb with
                        // second argument 18 and need at least 7 bytes back. The others use
                        // sendCommand, whose hex reply or null becomes the authentication string.
                        if (_taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
                                && _taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB
                                ) {
                            authentication_str = sendCommand(next_command);
                        } else {
                            byte[] resp = _usb.sendCommand(next_command,18);

                            if (resp == null || resp.length < 7) {
                                authentication_str = null;
                            } else {
                                authentication_str = Common.getHexStringFromBytes(resp);
                            }
                        }
                        // The reader's reply in hex goes straight into the next URL path.
                        if (authentication_str != null) {
                            UMLog.i(TAG,"Authentication String 1: "+authentication_str);
                            // Step 1's URL carries the reply without the serial; steps 2 and 3 put
                            // the serial before it.
                            authorizeReqObj = submitRequest(RKI_URL + "step1/" + authentication_str, "Step 1");
                            if (authorizeReqObj != null) {

                                Result = authorizeReqObj.getString("Result");
                                if (Result.equalsIgnoreCase("Success") == true) {
                                    // The next command from step 1 is under "Command4".
                                    next_command = authorizeReqObj.getString("Command4");
                                    if (next_command != null) {
                                        if (_taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
                                                && _taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB
                                                ) {
                                            next_command = trimNGACommand(next_command);
                                        }
                                        if (next_command == null) {
                                            // Notify Caller (RKI Authentication failed)
                                            return new Runnable() {
                                                public void run() {
                                                    UMLog.i(TAG, "notify failed to authorize RKI: wrong command protocol");
                                                    IDT_Device.isCommandRunning = false;
                                                    // An unwrapping failure after step 1 ends with 259.
                                                    _callback.timeout(259);
                                                }
                                            };
                                        }

                                        if (_taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
                                                && _taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB
                                                ) {
                                            authentication_str = sendCommand(next_command);
                                        } else {
                                            byte[] resp = _usb.sendCommand(next_command,18);

                                            if (resp == null || resp.length < 7) {
                                                authentication_str = null;
                                            } else {
                                                authentication_str = Common.getHexStringFromBytes(resp);
                                            }
                                        }
                                        if (authentication_str != null) {
                                            // Step 2 sends the serial and the second reader reply.
                                            authorizeReqObj = submitRequest(RKI_URL + "step2/" + deviceSn + "/" + authentication_str, "Step 2");
                                            if (authorizeReqObj != null) {
                                                Result = authorizeReqObj.getString("Result");
                                                if (Result.equalsIgnoreCase("Success") == true) {
                                                    // The next command from step 2 is under "Command5".
                                                    next_command = authorizeReqObj.getString("Command5");
                                                    if (next_command != null) {
                                                        if (_taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
                                                                && _taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB
                                                                ) {
                                                            next_command = trimNGACommand(next_command);
                                                        }
                                                        if (next_command == null) {
                                                            // Notify Caller (RKI Authentication failed)
                                                            return new Runnable() {
                                                                public void run() {
                                                                    UMLog.i(TAG, "notify failed to authorize RKI: wrong command protocol");
                                                                    IDT_Device.isCommandRunning = false;
                                                                    // An unwrapping failure after step 2 ends with 257.
                                                                    _callback.timeout(257);
                                                                }
                                                            };
                                                        }

                                                        if (_taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
                                                                && _taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB
                                                                ) {
                                                            authentication_str = sendCommand(next_command);
                                                        } else {
                                                            byte[] resp = _usb.sendCommand(next_command,18);

                                                            if (resp == null || resp.length < 7) {
                                                                authentication_str = null;
                                                            } else {
                                                                authentication_str = Common.getHexStringFromBytes(resp);
                                                            }
                                                        }
                                                        if (authentication_str != null) {
                                                            // Step 3 sends the serial and the third reader
                                                            // reply.
                                                            authorizeReqObj = submitRequest(RKI_URL + "step3/" + deviceSn + "/" + authentication_str, "Step 3");
                                                            if (authorizeReqObj != null) {
                                                                Result = authorizeReqObj.getString("Result");
                                                                if (Result.equalsIgnoreCase("Success") == true) {
                                                                    // The "Mac Result" string of step 3 is what
                                                                    // msgRKICompleted receives, instead of the "00" used
                                                                    // by the POST branches.
                                                                    String MacResult = authorizeReqObj.getString("Mac Result");
                                                                    if (MacResult != null) {
                                                                        // Notify Caller (successfully RKI)
                                                                        final String macValue = MacResult;
                                                                        return new Runnable() {
                                                                            public void run() {
                                                                                UMLog.i(TAG, "notify RKI Success");
                                                                                IDT_Device.isCommandRunning = false;
                                                                                _callback.msgRKICompleted(macValue);
                                                                            }
                                                                        };
                                                                    } else {
                                                                        // Notify Caller
                                                                        return new Runnable() {
                                                                            public void run() {
                                                                                UMLog.i(TAG, "notify RKI timeout");
                                                                                IDT_Device.isCommandRunning = false;
                                                                                _callback.timeout(257);
                                                                            }
                                                                        };
                                                                    }
                                                                } else if (Result.equalsIgnoreCase("Fail") == true) {
                                                                    // The error code is read from a key spelled "Error
                                                                    // Code: ", with colon and trailing space, and is
                                                                    // only logged; the listener receives the fixed code
                                                                    // 260.
                                                                    ErrorCode = authorizeReqObj.getString("Error Code: ");
                                                                    // Notify Caller (RKI Authentication failed)
                                                                    final String error = ErrorCode;
                                                                    return new Runnable() {
                                                                        public void run() {
                                                                            UMLog.i(TAG, "notify failed to authorize RKI: error code: " + error);
                                                                            IDT_Device.isCommandRunning = false;
                                                                            _callback.timeout(260);
                                                                        }
                                                                    };
                                                                } else {
                                                                    // Notify Caller (RKI Authentication failed)
                                                                    return new Runnable() {
                                                                        public void run() {
                                                                            UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
                                                                            IDT_Device.isCommandRunning = false;
                                                                            // Any other step-3 Result ends with 257.
                                                                            _callback.timeout(257);
                                                                        }
                                                                    };
                                                                }
                                                            } else {
                                                                // Notify Caller (RKI Authentication failed)
                                                                return new Runnable() {
                                                                    public void run() {
                                                                        UMLog.i(TAG, "notify failed to parse data from server");
                                                                        IDT_Device.isCommandRunning = false;
                                                                        // A failed step-3 request ends with 260.
                                                                        _callback.timeout(260);
                                                                    }
                                                                };
                                                            }
                                                        } else {
                                                            // Notify Caller (RKI Authentication failed)
                                                            return new Runnable() {
                                                                public void run() {
                                                                    UMLog.i(TAG, "notify failed on RKI authentication");
                                                                    IDT_Device.isCommandRunning = false;
                                                                    // No reply to the third reader command ends with
                                                                    // 257.
                                                                    _callback.timeout(257);
                                                                }
                                                            };
                                                        }
                                                    } else {
                                                        // Notify Caller (RKI Authentication failed)
                                                        return new Runnable() {
                                                            public void run() {
                                                                UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
                                                                IDT_Device.isCommandRunning = false;
                                                                _callback.timeout(259);
                                                            }
                                                        };
                                                    }
                                                } else if (Result.equalsIgnoreCase("Fail") == true) {
                                                    // A step-2 Fail is logged with its error code and
                                                    // reported as 259.
                                                    ErrorCode = authorizeReqObj.getString("Error Code: ");
                                                    // Notify Caller (RKI Authentication failed)
                                                    final String error = ErrorCode;
                                                    return new Runnable() {
                                                        public void run() {
                                                            UMLog.i(TAG, "notify failed to authorize RKI: error code: " + error);
                                                            IDT_Device.isCommandRunning = false;
                                                            _callback.timeout(259);
                                                        }
                                                    };
                                                } else {
                                                    // Notify Caller (RKI Authentication failed)
                                                    return new Runnable() {
                                                        public void run() {
                                                            UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
                                                            IDT_Device.isCommandRunning = false;
                                                            // Any other step-2 Result ends with 259.
                                                            _callback.timeout(259);
                                                        }
                                                    };
                                                }
                                            } else {
                                                // Notify Caller (RKI Authentication failed)
                                                return new Runnable() {
                                                    public void run() {
                                                        UMLog.i(TAG, "notify failed to parse data from server");
                                                        IDT_Device.isCommandRunning = false;
                                                        // A failed step-2 request ends with 259.
                                                        _callback.timeout(259);
                                                    }
                                                };
                                            }
                                        } else {
                                            // Notify Caller (RKI Authentication failed)
                                            return new Runnable() {
                                                public void run() {
                                                    UMLog.i(TAG, "notify failed on RKI authentication");
                                                    IDT_Device.isCommandRunning = false;
                                                    // No reply to the second reader command ends with
                                                    // 257.
                                                    _callback.timeout(257);
                                                }
                                            };
                                        }
                                    } else {
                                        // Notify Caller (RKI Authentication failed)
                                        return new Runnable() {
                                            public void run() {
                                                UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
                                                IDT_Device.isCommandRunning = false;
                                                _callback.timeout(259);
                                            }
                                        };
                                    }
                                } else if (Result.equalsIgnoreCase("Fail") == true) {
                                    // A step-1 Fail is logged with its error code and reported as
                                    // 259.
                                    ErrorCode = authorizeReqObj.getString("Error Code: ");
                                    // Notify Caller (RKI Authentication failed)
                                    final String error = ErrorCode;
                                    return new Runnable() {
                                        public void run() {
                                            UMLog.i(TAG, "notify failed to authorize RKI: error code: " + error);
                                            IDT_Device.isCommandRunning = false;
                                            _callback.timeout(259);
                                        }
                                    };
                                } else {
                                    // Notify Caller (RKI Authentication failed)
                                    return new Runnable() {
                                        public void run() {
                                            UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
                                            IDT_Device.isCommandRunning = false;
                                            // Any other step-1 Result ends with 259.
                                            _callback.timeout(259);
                                        }
                                    };
                                }
                            } else {
                                // Notify Caller (RKI Authentication failed)
                                return new Runnable() {
                                    public void run() {
                                        UMLog.i(TAG, "notify failed to parse data from server");
                                        IDT_Device.isCommandRunning = false;
                                        // A failed step-1 request ends with 259.
                                        _callback.timeout(259);
                                    }
                                };
                            }
                        } else {
                            // Notify Caller (RKI Authentication failed)
                            return new Runnable() {
                                public void run() {
                                    UMLog.i(TAG, "notify failed on Initialize RKI command");
                                    IDT_Device.isCommandRunning = false;
                                    // No reply to the first reader command ends with 257.
                                    _callback.timeout(257);
                                }
                            };
                        }
                    } else if (Result.equalsIgnoreCase("Fail") == true) {
                        // An authorize Fail is logged with its error code and reported as 258.
                        ErrorCode = authorizeReqObj.getString("Error Code: ");
                        // Notify Caller (RKI Authentication failed)
                        final String error = ErrorCode;
                        return new Runnable() {
                            public void run() {
                                UMLog.i(TAG, "notify failed to authorize RKI: error code: " + error);
                                IDT_Device.isCommandRunning = false;
                                _callback.timeout(258);
                            }
                        };
                    } else {
                        // Notify Caller (RKI Authentication failed)
                        return new Runnable() {
                            public void run() {
                                UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
                                IDT_Device.isCommandRunning = false;
                                // Any other authorize Result ends with 258.
                                _callback.timeout(258);
                            }
                        };
                    }
                } else {
                    // Notify Caller (RKI Authentication failed)
                    return new Runnable() {
                        public void run() {
                            UMLog.i(TAG, "notify failed to parse data from server");
                            IDT_Device.isCommandRunning = false;
                            // A failed authorize request ends with 258.
                            _callback.timeout(258);
                        }
                    };
                }
            }
        } catch (JSONException e) {
            // A missing JSON key at any step ends up here. The stack trace is printed, and the
            // final Runnable follows.
            e.printStackTrace();
        }

        // Notify Caller (RKI Authentication failed)
        return new Runnable() {
            // Reached only after one of the catch blocks in stage two, because every other path
            // has already returned; it reports 257.
            public void run() {
                UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
                IDT_Device.isCommandRunning = false;
                _callback.timeout(257);
            }
        };
    }

    /**
     * Sends a hex command string by the route the reader type needs and returns the whole reply as
     * hex, or null on failure. Types not listed, such as the raw-frame types, get null without
     * anything being sent.
     */
    private String sendCommand(String cmd) {
        String strResponse = null;

        if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
            ResDataStruct resData = new ResDataStruct();
            // Framed by Common.makeCommand with second argument 200 and run by the task manager.
            // Any result other than SUCCESS gives null, and the reply is converted without a
            // length check.
            TaskManager.TaskStartRet ret = _taskManager.task_start_command_for_fw(Common.makeCommand(cmd, 200), resData);

            if (ret != TaskManager.TaskStartRet.SUCCESS) {
                return null;
            } else {
                strResponse = Common.getHexStringFromBytes(resData.resData);
            }
        } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                   || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
            ResDataStruct resData = new ResDataStruct();
            // These two types use the one-argument Common.makeCommand, with the same SUCCESS rule.
            TaskManager.TaskStartRet ret = _taskManager.task_start_command_for_fw(Common.makeCommand(cmd), resData);

            if (ret != TaskManager.TaskStartRet.SUCCESS) {
                return null;
            } else {
                strResponse = Common.getHexStringFromBytes(resData.resData);
            }
        } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
                   || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
                   || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                   || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                   || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                   || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                   || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                   || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                   || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
                   || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                   || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            // USB types use sendCommandForRKI with second argument 5, and a reply under 7 bytes
            // counts as failure.
            byte[] resData = _usb.sendCommandForRKI(cmd,5);
            if (resData == null || resData.length < 7) {
                strResponse = null;
            } else {
                strResponse = Common.getHexStringFromBytes(resData);
            }
        } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            // The serial type follows the same rule through _com.
            byte[] resData = _com.sendCommandForRKI(cmd,5);
            if (resData == null || resData.length < 7) {
                strResponse = null;
            } else {
                strResponse = Common.getHexStringFromBytes(resData);
            }
        } else if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                   || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                   || _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
            // The three Bluetooth types follow the same rule through _btle.
            byte[] resData = _btle.sendCommandForRKI(cmd,5);
            if (resData == null || resData.length < 7) {
                strResponse = null;
            } else {
                strResponse = Common.getHexStringFromBytes(resData);
            }
        }

        // null also results when the reader type matched no branch.
        return strResponse;
    }

    /**
     * Unwraps a hex command string that starts with "02" and ends with "03" by dropping six
     * characters at each end. For example, "020004A1B2C3D4E5F603" (20 characters) gives
     * "A1B2C3D4". Strings of 14 characters or fewer, or without those ends, return null, which
     * callers treat as a protocol error.
     */
    private String trimNGACommand (String command) {
        if (command.startsWith("02") && command.endsWith("03") && command.length() > 14) {
            return command.substring(6, command.length()-6);
        } else {
            return null;
        }
    }

    /**
     * Fetches a JSON document with a GET and returns the nested object named object_name, or the
     * whole document when the name is null or empty. It returns null on a bad URL, an I/O error or
     * unparsable JSON, and callers treat null as a failed request.
     */
    private JSONObject submitRequest(String url_to_request,String object_name)
    {
        JSONObject json_to_return = null;
        try
        {
            // The whole URL string, path included, is percent-decoded before use, so escapes in
            // the path become literal characters and any '+' becomes a space.
            url_to_request = URLDecoder.decode(url_to_request, "UTF-8");
            URL url = new URL(url_to_request);
            // openStream sends a plain GET with the platform's default timeouts; lines are
            // concatenated without separators.
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuilder sb = new StringBuilder();
            String inputLine = null;
            while ((inputLine = in.readLine()) != null)
                sb.append(inputLine);
            in.close();
            String obj_response = sb.toString();
            // Rewrites two trailing-comma patterns before parsing. For example, {"Step
            // 1":{"Result":"Success"},} becomes {"Step 1":{"Result":"Success"}}.
            obj_response = obj_response.replace("},}", "}}").replace("\",    }", "\"    }");//cleans response
            JSONObject json_response = new JSONObject(obj_response);
            // A missing object_name key throws JSONException, caught below, so the method then
            // returns null.
            if (object_name != null && object_name.length() > 0)
                json_to_return = json_response.getJSONObject(object_name);
            else
                json_to_return = json_response;
        }
        catch(MalformedURLException e)
        {
            // MalformedURLException is caught before IOException, its superclass. Each failure
            // prints a trace and leaves json_to_return null.
            e.printStackTrace();
        }
        catch(IOException io)
        {
            io.printStackTrace();
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        return json_to_return;
    }
}
