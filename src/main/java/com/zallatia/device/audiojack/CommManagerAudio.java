/*
 * Connects an audio-jack card reader to the rest of the SDK. It watches headset-plug, media-button
 * and becoming-noisy broadcasts to track whether the reader is attached, sends I/O through an
 * IOManager and loads configuration through a config helper. Attaching starts a connect task
 * through the supplied TaskExport. When that task succeeds, cxn_setConnected marks the link up,
 * sets up the static IDT_Device for one reader type and starts a background polling thread.
 * Detaching runs cxn_setDisconnected, which stops that thread, the tone player, recording and
 * tasks, then notifies listeners. Commands go through connect, sendCommand and waitResponse, which
 * differ only in the flags they pass to IOManager.recordPlayDecode.
 */
package com.zallatia.device.audiojack;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zallatia.device.Common;
import com.zallatia.device.ICCReaderStatusStruct;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.config.UniMagConfigHelper;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.device.audiojack.io.ToneType;
import com.zallatia.device.audiojack.tasks.TaskManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommManagerAudio implements ReaderCommunication {
    //region members

    private static final int SDK_VER_MAJOR = 4;
    private static final int SDK_VER_MINOR = 0;
    private static final String TAG = "SDK::CommManager";

    /**
     * Listener for SDK events; this class and its polling thread send it connect, disconnect,
     * swipe-data and timeout callbacks.
     */
    private final OnReceiverListener _umrMsg;
    private final Context _context;
    private final BroadcastReceiver _listener;
    private final IOManager _ioManager;
    private final UniMagConfigHelper _configHelper;
    /**
     * Monitor shared by cxn_setConnected, cxn_setDisconnected and the detach path. It makes the
     * attached check and the connected write one step, so a detach that races a connect leaves the
     * reader disconnected.
     */
    private final Object _actLock;
    private Cursor cursor = null;

    /**
     * Volatile because the broadcast receiver, the connect task and the polling thread read these
     * flags from different threads.
     */
    private volatile boolean _state_isListenerRegistered;
    private volatile boolean _state_isAttached;
    private volatile boolean _state_isConnected;
    private volatile ReaderInfo.DEVICE_TYPE _state_readerType;
    /**
     * Cloned active configuration, also handed to IOManager. It is null until setCfg_config or
     * config_load succeeds, and while it is null, support queries report UNSUPPORTED.
     */
    private StructConfigParameters _cfg_config;
    /**
     * Version of the loaded XML; null when the config was set directly instead of through
     * config_load.
     */
    private String _cfg_loadedXmlVersion;


    private static final String DB_NAME = "IDT_Device";
    private static final String DB_TABLE = "idt_device_table";
    private static final String DB_COLUMN = "device_type";
    private IDT_Device.TaskExport _taskExport;

    /**
     * Static device that cxn_setConnected and the polling thread use to issue reader commands;
     * when it is null, cxn_setConnected skips reader setup and starts no polling thread.
     */
    public static IDT_Device audioDevice = null;
    /**
     * Current polling thread, or null; cxn_setConnected, cxn_setDisconnected and the thread itself
     * on exit write it.
     */
    private volatile listenForDataOnThread listenThread = null;


    //endregion

    //region object lifecycle

    /**
     * Create object for use.
     *
     * @param umrMsg  callback object for SDK message output
     * @param context context to access Android resources with
     */
    public CommManagerAudio(OnReceiverListener umrMsg, Context context, IDT_Device.TaskExport taskExport) {

        // The listener and context are used by later calls, so null values are rejected at once;
        // taskExport is not checked.
        if (umrMsg == null || context == null) throw new NullPointerException();

        _taskExport = taskExport;
        _state_isListenerRegistered = false;
        _state_isAttached = false;
        _state_isConnected = false;
        _state_readerType = null;

        _umrMsg = umrMsg;
        _context = context;
        Common.context = context;
        _listener = new UMListener();
        _ioManager = new IOManager(_umrMsg, context,_taskExport);
        // Must be built before log_printAbout runs, because that method reads manufacturer and
        // model from this helper.
        _configHelper = new UniMagConfigHelper(_umrMsg, _context, SDK_VER_MAJOR, SDK_VER_MINOR); //pass the objects needed by the config helper
        _actLock = new Object();
        _cfg_config = null;
        _cfg_loadedXmlVersion = null;

        UMLog.i(TAG, "initialized");
        log_printAbout();
    }

    /**
     * Tears down in this order: recording, IO manager, broadcast receivers, log file. It then
     * resets the state fields so the getState methods report detached and disconnected. It does
     * not call cxn_setDisconnected, so no disconnect callback is sent.
     */
    public void release() {
        UMLog.i(TAG, "un-initializing");
        //disconnect everything
        _ioManager.stopRecordThread();
        if (_ioManager != null) _ioManager.release();
        listener_unregister();
        UMLog.close();

        _state_isListenerRegistered = false;
        _state_isAttached = false;
        _state_isConnected = false;
        _state_readerType = null;
        _cfg_config = null;
        _cfg_loadedXmlVersion = null;
    }

    //endregion


    //region connect receiver, watch hook

    public void listener_register() {
        // A second call while registered returns without registering the receiver again.
        if (true == _state_isListenerRegistered) return;

        // register the listener

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        filter.addAction(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        _context.registerReceiver(_listener, filter);
        listener_mediaButtonReceiver(true);
        _state_isListenerRegistered = true;
        UMLog.i(TAG, "registered broadcast listener");
    }

    public void listener_unregister() {
        // Only unregisters what was registered, so calling it twice, or before registering, does
        // nothing.
        if (false == _state_isListenerRegistered) return;

        _context.unregisterReceiver(_listener);
        listener_mediaButtonReceiver(false);
        _state_isListenerRegistered = false;

        UMLog.i(TAG, "un-registered broadcast listener");
    }

    /**
     * Calls AudioManager's registerMediaButtonEventReceiver or unregisterMediaButtonEventReceiver
     * by name through reflection, passing a ComponentName built from the receiver class. Any
     * reflection failure is only logged as a warning.
     */
    private void listener_mediaButtonReceiver(boolean isRegistering) {
        // Below API level 8 the reflective call is skipped entirely.
        if (Build.VERSION.SDK_INT < 8) return;

        AudioManager am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        Exception ex = null;

        //register the media button receiver through reflection
        try {
            final Method regReceiver = AudioManager.class.getMethod(
                    isRegistering ? "registerMediaButtonEventReceiver" : "unregisterMediaButtonEventReceiver"
                    , ComponentName.class);
            regReceiver.invoke(am, new ComponentName(_context, _listener.getClass()));

        } catch (SecurityException e) {
            ex = e;
        } catch (NoSuchMethodException e) {
            ex = e;
        } catch (IllegalArgumentException e) {
            ex = e;
        } catch (IllegalAccessException e) {
            ex = e;
        } catch (InvocationTargetException e) {
            ex = e;
        }

        if (ex != null) {
            UMLog.w(TAG, (isRegistering ? "register" : "unregister") + " media button receiver failed: " + ex);
        }
    }

    /**
     * Turns the three actions registered in listener_register into attach or detach transitions.
     */
    private class UMListener extends BroadcastReceiver {
        AudioManager am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);

        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();

            if (act.equals(Intent.ACTION_MEDIA_BUTTON)) {
                // Aborting the ordered media-button broadcast keeps lower-priority receivers from
                // getting it.
                abortBroadcast();
            }

            if (act.equals(android.content.Intent.ACTION_HEADSET_PLUG)) {
                // Sentinel that getIntExtra returns when an extra is absent.
                int invalidValue = -999; //for checking failed determination
                int iPlugState = intent.getIntExtra("state", invalidValue);
                int iFalseEvent = intent.getIntExtra("false_event", invalidValue);

                // only change state when no false_event extra is present
                if (iFalseEvent == invalidValue) {
                    // Worked cases: state=1 with no false_event attaches; state=0 detaches; a
                    // missing state detaches with a warning; any false_event value makes the
                    // broadcast ignored.
                    if (iPlugState == invalidValue) {
                        // invalid
                        UMLog.w(TAG, "headset plug broadcast: failed to determine plug state");
                        processAttachmentStateChange(false);

                    } else if (iPlugState == 0) {
                        //unplugged
                        processAttachmentStateChange(false);

                    } else {
                        //plugged in
                        processAttachmentStateChange(true);
                    }
                }

            }

            // Same action as the filter's AudioManager.ACTION_AUDIO_BECOMING_NOISY; audio output
            // becoming noisy is treated as a detach.
            if (act.equals("android.media.AUDIO_BECOMING_NOISY")) {
                processAttachmentStateChange(false);
            }
        }


        /**
         * Acts only when the new state differs from the current attached flag, so repeated plug
         * broadcasts do not start the connect task twice.
         */
        private void processAttachmentStateChange(boolean newState) {
            if (_state_isAttached == newState) return;

            UMLog.i(TAG, "headset " + (newState ? "attached" : "detached"));

            if (true == newState) {
                _state_isAttached = true;
                // IOManager is marked attached before the connect task is started.
                _ioManager.setAttached(_state_isAttached);

                _taskExport.startConnectTask();


            } else {
                //lock state write
                _ioManager.setAttached(false);
                // Clearing the flag and disconnecting inside the lock pairs with the attached
                // check in cxn_setConnected. cxn_setDisconnected takes the same monitor again,
                // which Java allows from the thread that already holds it.
                synchronized (_actLock) {
                    _state_isAttached = false;
                    cxn_setDisconnected();
                }

                // The stored reader type is cleared on detach.
                readerType_set(null);
            }
        }
    }

    //endregion

    //region info etc.

    @Override
    public boolean getState_isAttached() {
        return _state_isAttached;
    }

    @Override
    public boolean getState_isConnected() {
        return _state_isConnected;
    }

    private ReaderInfo.DEVICE_TYPE getState_readerType() {
        return _state_readerType;
    }

    public String getInfo_SDKVersionString() {

        return SDKVersionInfo.SDK_VER_STRING;
    }

    public String getInfo_Manufacturer() {

        return _configHelper.getManufacture();
    }

    public String getInfo_Model() {

        return _configHelper.getModel();
    }

    public ReaderInfo.SupportStatus getInfo_supportStatus(ReaderInfo.DEVICE_TYPE readerType) {
        // A null type returns null rather than a status; without a loaded config, every type is
        // reported UNSUPPORTED.
        if (readerType == null) return null;
        if (null == _cfg_config) {
            UMLog.w(TAG, "get mobile device support status: no config loaded");
            return ReaderInfo.SupportStatus.UNSUPPORTED;
        }

        return _cfg_config.querySupportStatus(readerType);
    }

    public String getInfo_loadedXmlVersion() {
        return _cfg_loadedXmlVersion;
    }

    //endregion

    @Override
    public OnReceiverListener getIntern_uniMagReaderMsg() {
        return _umrMsg;
    }

    @Override
    public IOManager getIntern_IOManager() {

        return _ioManager;
    }

    @Override
    public StructConfigParameters getIntern_StructConfigParameters() {
        return _cfg_config;
    }
    //region config

    /*
     * Set the configuration data the used to interpret reader messages.
     * Most users should use config_load to load the config from the XML, and not call this.
     */
    public boolean setCfg_config(StructConfigParameters config) {
        UMLog.w("SDK", "setting config: config not set, SDK busy running task");

        // A null config is refused and the current one stays in place.
        if (config != null) {
            //clone it so future changes outside this won't be in effect.
            _cfg_config = config.clone();
            // IOManager receives the same clone stored here, so both read identical parameters.
            _ioManager.setConfig(_cfg_config);

            // Cleared because a directly set config has no XML version; config_load assigns it
            // again afterwards.
            _cfg_loadedXmlVersion = null;

            return true;
        } else {
            return false;
        }
    }

    public StructConfigParameters getCfg_config() {
        return _cfg_config;
    }

    public void log_setEnableVerbose(boolean enable) {
        UMLog.setEnableVerbose(enable);
    }

    public void log_setEnableSave(boolean enable) {
        // Opening the log prints the version and device lines first, so each saved log starts with
        // them; IOManager's own logging follows the same flag.
        if (enable) {
            File dir = Common.getDir_externalOrSandbox(_context);
            UMLog.open(dir, log_getPrefix());
            log_printAbout();
        } else UMLog.close();

        _ioManager.setSaveLog(enable);
    }

    public int log_delete() {
        // Returns the sum of the counts from three deletes: the app's files directory, the SD root
        // when storage exists, and IOManager's logs.
        int ta = UMLog.deleteLogs(_context.getFilesDir(), log_getPrefix());
        int ts = 0;

        if (Common.isStorageExist()) {
            ts = UMLog.deleteLogs(new File(Common.getSDRootFilePath()), log_getPrefix());

        }
        int w = _ioManager.deleteLogs();

        return ta + ts + w;
    }

    /**
     * The same prefix is used for opening and deleting, so log_delete matches the files
     * log_setEnableSave creates.
     */
    private String log_getPrefix() {
        return "IDT_Log_Txt_";
    }

    private void log_printAbout() {
        UMLog.i(TAG, SDKVersionInfo.SDK_VER_STRING);

        String mfg = getInfo_Manufacturer();
        UMLog.i(TAG, "Device Manufacturer: " + mfg);

        String model = getInfo_Model();
        UMLog.i(TAG, "Device Model: " + model);

        UMLog.i(TAG, "Android version: " + android.os.Build.VERSION.RELEASE);
    }

    //endregion

    //region load config

    public void config_setPath(String path) {
        _configHelper.setPathFileName(path);
    }

    /**
     * Get the configuration data from the default location or from the set location.
     *
     * @param searchOtherPlaces search other locations? (typical: false)
     * @return true, loaded ? ; false, error
     */
    public boolean config_load(boolean searchOtherPlaces) {
        // Also searches other locations when searchOtherPlaces is true; on failure the config is
        // left unchanged and false is returned.
        if (_configHelper.loadingXMLFile(searchOtherPlaces)) {

            //set it and pass version info
            boolean ret = setCfg_config(_configHelper.getConfigParams());
            // Must come after setCfg_config, which clears the version.
            _cfg_loadedXmlVersion = _configHelper.getLoadedXmlVersion();

            return ret;

        } else return false;
    }

    //endregion

    @Override
    public void cxn_setConnected(ToneType newTone) {

        // Reset so the flag that the last disconnect set does not cancel transactions on this
        // connection.
        IDT_Device.emvCancelTransaction = false;

        // Returns before any notification if the reader was detached while the connect task ran,
        // so no deviceConnected callback follows a detach.
        synchronized (_actLock) {
            //do nothing if the reader was detached meanwhile
            if (false == _state_isAttached) return;

            //state_connected is a volatile, but set it inside the lock
            _state_isConnected = true;
        }

        if(audioDevice != null && _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) {

            audioDevice.icc_passthroughOffICC();
            ResDataStruct respData = new ResDataStruct();
            // The terminal data is hex-encoded and searched for two fixed markers. The first sets
            // isBurstModeOn and the second sets isAutoPollOn; each flag is false when its marker
            // is absent.
            int r = audioDevice.ctls_retrieveTerminalData(respData);
            if (r == 0 && respData.resData != null && respData.resData.length > 0) {
                String str = Common.base16Encode(respData.resData);
                if (str.contains("FFF70101")) IDT_Device.isBurstModeOn = true;
                else IDT_Device.isBurstModeOn = false;
                if (str.contains("DF891B0100")) IDT_Device.isAutoPollOn = true;
                else IDT_Device.isAutoPollOn = false;
            } else {
                // One retry when the first read fails or returns nothing; if the retry also fails,
                // both flags keep their previous values.
                r = audioDevice.ctls_retrieveTerminalData(respData);
                if (r == 0 && respData.resData != null && respData.resData.length > 0) {
                    String str = Common.base16Encode(respData.resData);
                    if (str.contains("FFF70101")) IDT_Device.isBurstModeOn = true;
                    else IDT_Device.isBurstModeOn = false;
                    if (str.contains("DF891B0100")) IDT_Device.isAutoPollOn = true;
                    else IDT_Device.isAutoPollOn = false;
                }
            }

            // The yyyyMMddHHmmss text is split: substring(0, 8) gives the yyyyMMdd date sent with
            // 2503, and substring(8, 12) gives the HHmm part sent with 2501, so seconds are not
            // sent.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss",Locale.US);
            Date date = new Date();
            String strDateTime = formatter.format(date);
            audioDevice.device_sendDataCommand("2503", true, strDateTime.substring(0, 8), respData);
            audioDevice.device_sendDataCommand("2501", true, strDateTime.substring(8, 12), respData);

          // Clearing cardSeated lets the polling thread treat a card already in the slot as newly
          // seated on its first status read.
          IDT_Device.cardSeated = false;
            IDT_Device.isCommandRunning = false;

            UMLog.i(TAG, "SDK starts listening card data from reader.");
            // A disconnect stops the polling thread and drops it from listenThread at once, so a
            // connect right after starts a new one while the old one ends its current cycle.
            if (listenThread==null) {
                // Started only for the checked reader type and only when no polling thread is
                // current.
                listenThread = new listenForDataOnThread();
                listenThread.isRunning = true;
                listenThread.start();
            }
        }

        //inform listener of the connection on the main thread
        Handler h = new Handler(Looper.getMainLooper());
        // deviceConnected runs on the main thread, while the EMV listener below is called directly
        // on the current thread, so the EMV callback can come first.
        h.post(new Runnable() {
            @Override
            public void run() {
                IDT_Device.maxLoopNum = 2;
                _umrMsg.deviceConnected();
            }
        });





        // Cleared on connect; cxn_setDisconnected sets it again.
        IDT_Device.audioUnplugged = false;
        if (IOManager.emvListener != null) {
            IDT_Device.maxLoopNum = 2;
            IOManager.emvListener.deviceConnected();
        }
    }

    /**
     * Polling loop that passes about every 100 ms until isRunning is cleared. Interrupts are
     * printed and ignored, so only the flag stops it. Each pass chooses between burst reads and
     * auto-poll status checks using the static IDT_Device flags.
     */
    private class listenForDataOnThread extends Thread {
        public volatile boolean isRunning = true;

        @Override
        public void run() {
            while (isRunning) {
                // Burst path: runs only while both modes are on and no other command is running;
                // isCheckingNotification is held true while the thread reads.
                if (IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn && !IDT_Device.isCommandRunning) {
                    IDT_Device.isCheckingNotification = true;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ResDataStruct resData = new ResDataStruct();
                    TaskManager.TaskStartRet r = TaskManager.TaskStartRet.NO_RESPONSE;

                    IDT_Device.isThreadReading = true;
                    // isThreadReading is true only for the duration of this read.
                    r = audioDevice.sendAudioCommand_helper(null, 1, resData);
                    IDT_Device.isThreadReading = false;
                    // Only successful responses of at least three bytes are examined.
                    if (r == TaskManager.TaskStartRet.SUCCESS && resData != null && resData.resData != null && resData.resData.length > 2) {
                        // A response of four or more bytes that starts with one fixed four-byte
                        // pattern is dropped; three-byte responses skip that test.
                        if (resData.resData.length <= 3 || (resData.resData[0] != 0x02 || resData.resData[1] != 0x01 || resData.resData[2] != 0x6b || resData.resData[3] != 0x4c)) {
                            // A response starting with 0x03 0xA3 starts an EMV transaction using
                            // the amount, type, timeout and tags stored on IDT_Device.
                            if (resData.resData[0] == 0x03 && resData.resData[1] == (byte) 0xA3) {
                                IDT_Device.readyForCardSwipe = true;
                                IDT_Device.isCheckingNotification = false;
                                audioDevice.emv_startTransaction(IDT_Device.emv_amount, 0, IDT_Device.emv_type, IDT_Device.emv_timeout, IDT_Device.emv_tags, false);
                            } else {
                                if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) {
                                    // For the checked type, a response longer than 12 bytes whose
                                    // bytes 10 and 11 are 0x02 0xA0 or 0xEE 0xF0 is reported as a
                                    // timeout code instead of card data. Then continue moves to
                                    // the next pass after a short pause.
                                    if (resData.resData.length > 12 && resData.resData[10] == 0x02 && resData.resData[11] == (byte) 0xa0) {
                                        _umrMsg.timeout(61088);

                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        continue;
                                    }
                                    if (resData.resData.length > 12 && resData.resData[10] == (byte) 0xEE && resData.resData[11] == (byte) 0xf0) {
                                        _umrMsg.timeout(61168);

                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        continue;
                                    }
                                }

                                // Any other response is copied, parsed by Common.processCTLSData
                                // into an IDTMSRData and passed to swipeMSRData.
                                byte[] data = new byte[resData.resData.length];
                                System.arraycopy(resData.resData, 0, data, 0, resData.resData.length);

                                IDTMSRData card = new IDTMSRData();
                                Common.processCTLSData(data, card);
                                UMLog.i("listenForDataOnThread", "got: " + Common.getByteArrDesc(data));
                                _umrMsg.swipeMSRData(card);
                            }
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Reached after each burst read that did not hit a timeout case: the checking
                    // flag is released and the reader is marked ready for a swipe.
                    IDT_Device.isCheckingNotification = false;
                    IDT_Device.readyForCardSwipe = true;
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Auto-poll path without burst mode, only for two reader types: each pass
                    // waits 100 ms plus 900 ms, about one second in all.
                    if (!IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn && (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {

                        try {
                            Thread.sleep(900);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }



                        if (!IDT_Device.isCommandRunning) {
                            // With isMonitorCtlsData on, transaction results are forwarded only
                            // when the call returns 0 and the card data is longer than 7 bytes.
                            if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ && IDT_Device.isMonitorCtlsData) {
                                IDTMSRData card = new IDTMSRData();
                                int ret = audioDevice.device_getTransactionResults(card);
                                if (ret == 0 && card.cardData != null && card.cardData.length > 7) {
                                    _umrMsg.swipeMSRData(card);
                                }
                            }

                            IDT_Device.readyForCardSwipe = true;
                            ICCReaderStatusStruct iccStatus = new ICCReaderStatusStruct();
                            // cardSeated is edge-detected, so a transaction starts only when the
                            // status changes from not seated to seated. Example: polls reading
                            // false, true, true start autoEMV's transaction once, on the second
                            // poll. A nonzero status result leaves cardSeated unchanged.
                            int ret = audioDevice.icc_getICCReaderStatus(iccStatus);
                            if (ret == 0) {
                                if (iccStatus.cardSeated) {
                                    if (!IDT_Device.cardSeated) {
                                        IDT_Device.cardSeated = true;
                                        if (IDT_Device.autoEMV) {
                                            audioDevice.emv_startTransaction(IDT_Device.emv_amount, 0, IDT_Device.emv_type, IDT_Device.emv_timeout, IDT_Device.emv_tags, false);
                                        }
                                    }
                                    IDT_Device.cardSeated = true;
                                } else {
                                    IDT_Device.cardSeated = false;
                                }
                            }
                        }
                    }
                }
            }
            // Clears the shared field only while it still points to this thread, so a thread
            // started by a later connect is not lost.
            if (listenThread == this) listenThread = null;
        }
    }

    /**
     * Marks EMV work as cancelled. Then, under _actLock, it stops the polling thread by clearing
     * its flag without waiting for it, silences the tone player, stops recording and stops tasks.
     * Listeners are told only after the lock is released.
     */
    @Override
    public void cxn_setDisconnected() {

        //canceling emv transactions during disconnect
        IDT_Device.emvCancelTransaction = true;

        synchronized (_actLock) {
            if (listenThread != null) listenThread.isRunning = false;
            listenThread = null;
            _state_isConnected = false;
            _ioManager.getTonePlayer().setPlayingTone(null);
            _ioManager.stopRecordThread();
            _taskExport.stopTasks();
        }

        //inform listener that there is no connection, so no more commands will come
        if (_taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB &&
                _taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
            // Two reader types are excluded from the deviceDisconnected callback and the
            // audioUnplugged flag; the EMV listener below is told in each case.
            IDT_Device.audioUnplugged = true;
            _umrMsg.deviceDisconnected();
        }
        if (IOManager.emvListener != null)
            IOManager.emvListener.deviceDisconnected();
        // Reset to true on each disconnect, as at the end of each burst poll.
        IDT_Device.readyForCardSwipe = true;
    }

    @Override
    public void readerType_set(ReaderInfo.DEVICE_TYPE newType) {
        _state_readerType = newType;
    }

    /**
     * connect, sendCommand and waitResponse make the same choice: recordAfterPlay is true only for
     * one reader type whose loaded config has getReverseAudioEvents() equal to 1, and a null
     * config falls to false. connect plays the command and passes maximizeVolumeAfterPlay true.
     */
    @Override
    public IOManager.RPDResult connect(byte[] cmdString, double waitLen, IOManager.ICancel cancelHandle, IOManager.ResponseProcessor respProc) {

        //UniMag readers with reversed audio events record after playing
        if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
                && _cfg_config != null
                && _cfg_config.getReverseAudioEvents() == 1
        ) {
            return recordPlayDecode(cmdString, waitLen, true, true, true, cancelHandle, respProc);
        } else {
            return recordPlayDecode(cmdString, waitLen, false, true, true, cancelHandle, respProc);
        }
    }

    /**
     * Plays the command but does not maximize volume afterwards.
     */
    @Override
    public IOManager.RPDResult sendCommand(byte[] cmdString, double waitLen, IOManager.ICancel cancelHandle, IOManager.ResponseProcessor respProc) {
        if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
                && _cfg_config != null
                && _cfg_config.getReverseAudioEvents() == 1)
        {
            return recordPlayDecode(cmdString, waitLen, true, false, true, cancelHandle, respProc);
        } else
            return recordPlayDecode(cmdString, waitLen, false, false, true, cancelHandle, respProc);
    }

    /**
     * Passes a null command with withPlay false, so nothing is played and the call waits up to
     * waitLen for a response.
     */
    @Override
    public IOManager.RPDResult waitResponse(double waitLen, IOManager.ICancel cancelHandle, IOManager.ResponseProcessor respProc) {

        if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
                && _cfg_config != null
                && _cfg_config.getReverseAudioEvents() == 1)
        {
            return recordPlayDecode(null, waitLen, true, false, false, cancelHandle, respProc);
        } else
            return recordPlayDecode(null, waitLen, false, false, false, cancelHandle, respProc);
    }



    /**
     * Reorders the arguments into IOManager.recordPlayDecode's order: command, wait, cancel handle
     * and processor first, then the three flags. Being protected, it gives subclasses one place to
     * change how I/O is done.
     */
    protected IOManager.RPDResult recordPlayDecode(byte[] cmdString, double waitLen, boolean recordAfterPlay, boolean maximizeVolumeAfterPlay, boolean withPlay, IOManager.ICancel cancelHandle, IOManager.ResponseProcessor respProc) {

        return _ioManager.recordPlayDecode(cmdString, waitLen, cancelHandle, respProc, recordAfterPlay, maximizeVolumeAfterPlay, withPlay);
    }
}
