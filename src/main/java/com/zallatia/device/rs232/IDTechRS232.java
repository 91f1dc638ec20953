/*
 * Wraps an RS232Controller serial link to a card reader: it tracks whether the reader is
 * connected, frames hex command strings and hands them to the controller, and reports connects and
 * disconnects through the IDTechRS232Msg callback. The connected flag is set by registerListen or
 * by attach events that the controller delivers to the inner RS232ControllerMsgImpl, and every
 * send method returns null while it is false. While Common.isNeedWakeup() holds, a background
 * thread sends a keep-alive about every four seconds, and the public send paths pause it around
 * each exchange. Firmware updates run a script of TIMEOUT, SLEEP, SEND and WAIT lines on their own
 * thread, in two passes linked by the isFirstTimeEraseSpace field.
 */
package com.zallatia.device.rs232;

import android.content.Context;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;

public class IDTechRS232 {

    private static final String TAG = "SDK::RS232";
    private final IDTechRS232Msg _msg;
    private RS232Controller _com = null;
    private Context _context;
    /**
     * Volatile so a change made on any thread is seen by every reader; all send methods check it
     * first.
     */
    private volatile boolean _state_isConnected;
    private IDT_Device.TaskExport _taskExport;


    /**
     * The three external* helpers forward to the controller only when IDT_Device's USB bypass is
     * on and a controller exists; otherwise they do nothing.
     */
    private void externalConnect()
    {
        if (IDT_Device.getUSBBypass() == true && _com != null) {
            _com.externalConnect();
        }
    }

    private void externalDisconnect()
    {
        if (IDT_Device.getUSBBypass() == true && _com != null) {
            _com.externalDisconnect();
        }
    }

    private void externalDeviceNotFound()
    {
        if (IDT_Device.getUSBBypass() == true && _com != null) {
            _com.externalDeviceNotFound();
        }
    }

    /**
     * The controller gets _msg for data and connection callbacks, plus an RS232ControllerMsgImpl
     * so that attach, detach and not-found events update this object's state.
     */
    public IDTechRS232(IDTechRS232Msg callback, Context context, IDT_Device.TaskExport taskExport, String path, String baudrate, int model) {

        _msg = callback;
        _context = context;
        _state_isConnected = false;
        _taskExport = taskExport;

        switch (_taskExport.getReaderType()) {
            case DEVICE_VP3300_COM:
                _com = new RS232Controller(context, _msg, new RS232ControllerMsgImpl(), path, baudrate, model);
                break;
            default:
                _com = new RS232Controller(context, _msg, new RS232ControllerMsgImpl(), path, baudrate, model);
                break;
        }
    }

    private static final String SDK_VER_STRING = "ID TECH RS232 SDK Ver 1.0";

    private static String getSDKVersionInfo() {
        return SDK_VER_STRING;
    }


    /**
     * Registers the controller's receiver only once, then marks the reader connected and notifies
     * _msg only if init() succeeds; a failed init leaves the flag false, so later sends return
     * null.
     */
    public void registerListen() {
        if (_com.isRegistered() == false) {
            _com.registerReceiver();
        }

        if (_com.init()) {
            _state_isConnected = true;

            if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){

                // On a successful init the reader type is set to DEVICE_VP3300_COM.
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM);
            }else{

                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM);
            }

            _msg.com_onReceiveMsgConnected();
        }

    }

    /**
     * The wakeup thread is stopped before the receiver goes, so no keep-alive is written to the
     * port after the link is torn down.
     */
    public void unregisterListen() {
        PAT_stopWakeupThread();
        if (_com.isRegistered() == true) {
            _com.unregisterReceiver();
        }
        _state_isConnected = false;
    }

    public boolean isReaderConnected() {
        return _state_isConnected;
    }

    public byte[] sendCommand(String cmd, int timeout) {

        if (!_state_isConnected) return null;

        // Pausing the keep-alive thread keeps its bytes from interleaving with this command's
        // exchange on the same port.
        if(Common.isNeedWakeup())
            PAT_stopWakeupThread();

        _com.disableSwipe();    // force to stop previews Swipe

        byte[] _return;
        byte[] command = Common.makeCommand(cmd);

        UMLog.i("**sendCommand**",Common.base16Encode(command)+" timeout: "+timeout);

        _return = _com.sendCommand(command, timeout);

        // The thread is restarted whenever Common.isNeedWakeup() is true, even if it was not
        // running before this call.
        if(Common.isNeedWakeup())
            PAT_startWakeupThread();

        return _return;
    }

    /**
     * Same wakeup handling as sendCommand, but the exchange goes through the controller's
     * sendCommandOnly.
     */
    public byte[] sendCommandOnly(String cmd, int timeout) {

        if (!_state_isConnected) return null;

        if(Common.isNeedWakeup())
            PAT_stopWakeupThread();

        _com.disableSwipe();    // force to stop previews Swipe

        byte[] _return;
        byte[] command = Common.makeCommand(cmd);

        UMLog.i("**sendCommand**",Common.base16Encode(command)+" timeout: "+timeout);

        _return = _com.sendCommandOnly(command, timeout);
        if(Common.isNeedWakeup())
            PAT_startWakeupThread();
        return _return;

    }

    /**
     * Unlike sendCommand it leaves the wakeup thread alone, because it is called from inside that
     * thread, where stopping the thread would mean waiting on its own join.
     */
    private byte[] PAT_sendCommand(String cmd, int timeout) {
        if (!_state_isConnected) return null;

        _com.disableSwipe();    // force to stop previews Swipe

        byte[] _return;
        byte[] command = Common.makeCommand(cmd);

        UMLog.i("**PAT_sendCommand**",Common.base16Encode(command)+" timeout: "+timeout);

        _return = _com.sendCommand(command, timeout);

        return _return;
    }

    /**
     * Volatile because the wakeup thread polls it while other threads clear it to ask that thread
     * to finish.
     */
    volatile boolean isWakeupThreadRunning = false;
    private boolean isWakeup_Thread_Running(){
        return isWakeupThreadRunning;
    }
    /**
     * Sends a single keep-alive through writeNothing on the caller's thread and only logs the int
     * it returns.
     */
    public void PAT_Wakeup(){
        _com.disableSwipe();    // force to stop previews Swipe


        byte[] command=new byte[1];
        command[0] = (byte)0x00;
        int ret = 0;
        ret = _com.writeNothing();

        UMLog.i("**writeNothing:", " ret = "+ret);

    }
    /**
     * Stops any running thread first, so at most one wakeup thread is tracked in wakeup_Runnable
     * at a time.
     */
    private void PAT_startWakeupThread(){
        if(isWakeupThreadRunning)
            PAT_stopWakeupThread();
        isWakeupThreadRunning = true;
        wakeup_Runnable = new PAT_Wakeup_Runnable();
        wakeup_Runnable.start();
    }
    PAT_Wakeup_Runnable wakeup_Runnable=null;
    class PAT_Wakeup_Runnable extends Thread{
        @Override
        public void run(){
            setName("Wakeup PAT-110 Thread Background");
            try{
                // The loop wakes every 300 ms and sends once more than wakeup_heartbeat (4000 ms)
                // has passed since the last send; for example, polls at 3900 ms sleep again, and
                // the next poll at about 4200 ms sends and resets timeBegin.
                long timeBegin = System.currentTimeMillis();
                long lastTime = 0;
                long wakeup_heartbeat = 4*1000;

                // Fixed at 1, so each heartbeat takes case 1 and writes the single 0x00 byte;
                // cases 0 and 2 are not reached as written.
                int wakeup_option = 1;
                int ret = 0;

                while(isWakeupThreadRunning)
                {
                    while (true) {
                        if (false == isWakeupThreadRunning)
                            return;
                        try {
                            lastTime = System.currentTimeMillis() - timeBegin;
                            if (lastTime > wakeup_heartbeat )
                            {
                                timeBegin = System.currentTimeMillis();
                                _com.disableSwipe();    // force to stop previews Swipe
                                byte[] version;
                                int timeout = 5;

                                //  Option 1 - switch(1) Simple Keep Alive NULL Packet 1 Byte: [0x00], Option 2 < switch(0) Version Check >
                                switch (wakeup_option) {
                                    case 0:
                                        version = PAT_sendCommand("784601", timeout);
                                        UMLog.i("**Wakeup: Get Version **","Ret:" + Common.getHexStringFromBytes( version ));
                                        break;
                                    case 1:
                                        byte[] command = new byte[1];
                                        command[0] = (byte) 0x00;
                                        _com.PAT_wakeup_sendCommand(command, timeout);

                                        UMLog.i("**Wakeup: Zero Packet **" + lastTime, " Zero Packet  ");
                                        break;
                                    case 2:
                                        ret = _com.writeNothing();
                                        UMLog.i("**Wakeup: NULL Packet ** " + lastTime, " ret = "+ret);
                                        break;
                                }
                            }
                            else
                            {
                                Thread.sleep(300);
                            }

                        } catch (InterruptedException e) {
                            // An interrupt ends the thread at once, and the finally block below
                            // still clears the running flag.
                            return;
                        }

                        if (false == isWakeupThreadRunning)
                            break;
                    }

                    if (false == isWakeupThreadRunning)
                        break;

                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                // Clearing the flag on every exit, including an exception, lets
                // PAT_startWakeupThread and PAT_stopWakeupThread see that no thread is active.
                isWakeupThreadRunning = false;
            }
        }
    }

    /**
     * Clears the flag, which the thread polls after each 300 ms sleep, waits 200 ms, then joins
     * until the thread is dead; interrupts during the join are swallowed and the join is retried,
     * so this returns only after the thread has finished.
     */
    private void PAT_stopWakeupThread(){
        if(false == isWakeupThreadRunning)
            return;

        isWakeupThreadRunning = false;

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if(null != wakeup_Runnable) {
            // Make sure thread finished.
            while (wakeup_Runnable.isAlive()) {
                try {
                    wakeup_Runnable.join();
                } catch (InterruptedException e) { }
            }
            wakeup_Runnable = null;
        }
    }


    /**
     * Builds the RKI frame, turns it back into a hex string so it goes through the same
     * Common.makeCommand step as other commands, then sends it through the controller's RKI path.
     */
    public byte[] sendCommandForRKI(String cmd, int timeout)
    {
        if (!_state_isConnected) return null;
        _com.disableSwipe();    // force to stop previews Swipe

        byte[] command = makeCommandForRKI(cmd);

        String cmdStr = Common.base16Encode( command );

        command = Common.makeCommand( cmdStr );

        UMLog.i("**sendCommandForRKI**",Common.base16Encode(command)+" timeout: "+timeout);

        return _com.sendCommandForRKI(command, timeout);
    }




    /**
     * Passes straight to the controller; unlike the send methods it does not check the connected
     * flag.
     */
    public boolean readMessage(int timeout, long startTime, ResDataStruct respData, boolean ignoreLCDMsg)
    {
        return _com.readMessage( timeout,  startTime,  respData,  ignoreLCDMsg);
    }



    private byte[] sendCommandFw(String cmd) {
        if (!_state_isConnected) return null;

        byte[] command = Common.makeCommand(cmd);

        return _com.sendCommandFw(command);
    }

    public boolean startSwipeCard() {
        UMLog.i(TAG, "To enable Swipe...");
        // Resets the shared IDT_Device.isCommandRunning flag before returning false when the
        // reader is not connected.
        if (!_state_isConnected)
        {
            IDT_Device.isCommandRunning = false;
            return false;
        }

        return _com.enableSwipe();
    }

    public boolean startListenCard()
    {

        UMLog.i(TAG, "To enable Listen...");
        if (!_state_isConnected) return false;

        return _com.enableListen();
    }

    private boolean stopListenCard()
    {
        UMLog.i(TAG, "To disable Listen...");

        return _com.disableListen();
    }

    private boolean startReadCard(int timeout, ResDataStruct respData) {
        UMLog.i(TAG, "To enable read...");
        if (!_state_isConnected) return false;

        return _com.enableRead(timeout,respData);
    }

    public void stopSwipeCard()
    {
        UMLog.i(TAG, "To disable Swipe...");
        _com.disableSwipe();
    }

    /**
     * Always returns true, whatever the controller does with the value.
     */
    public boolean setTimeoutOfSwipeCard(int timeoutValue)
    {
        _com.setTimeoutOfSwipeCard(timeoutValue);
        return true;
    }

    private void readBuffer(ResDataStruct respData)
    {
        _com.readBuffer(respData);
    }

    /**
     * Succeeds only when a response came back and its byte at index 3 equals 6, so the response
     * must have at least four bytes.
     */
    private boolean enterBootloader() {
        if (_com == null) return false;

        boolean ret = false;

        byte[] _return;

        _return = sendCommand("78467A495246570000000000000000", 5);

        if (_return!=null) {

            UMLog.w(TAG,"RET: " + Common.base16Encode(_return));
            if (_return[3] == 6) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Returns true as soon as the worker thread starts; the outcome arrives later through _umtMsg,
     * and false is returned only when there is no controller.
     */
    public boolean updateFirmware(FirmwareUpdateToolMsg _umtMsg, FirmwareUpdateTool.FMStruct fmFile) {
        if (_com == null) return false;

        FwUpdateThread fwThread = new FwUpdateThread(fmFile, _umtMsg);
        fwThread.start();

        return true;
    }

    /**
     * Shared across update runs. While true, the script stops at the first C7 12 SEND with result
     * 310 and this flips to false; the next run goes through the whole script, reports progress,
     * and sets it back to true at the end.
     */
    private boolean isFirstTimeEraseSpace = true;

    private class  FwUpdateThread  extends Thread {
        FirmwareUpdateTool.FMStruct fmFile;
        FirmwareUpdateToolMsg _umtMsg;
        public FwUpdateThread(FirmwareUpdateTool.FMStruct fm, FirmwareUpdateToolMsg msg)
        {
            fmFile = fm;
            _umtMsg = msg;

        }
        @Override
        public void run()
        {
            // Runs the script only when Common reports DEVICE_VP3300_COM; for any other device
            // type the thread ends without any callback.
            if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
            {
                ResDataStruct respData = new ResDataStruct();
                String strCmd = "";
                int timeout = 0;
                int sleep = 0;
                byte[] cmd = null;
                int cmdCount = 0;
                int prevSend = -1;
                int repeatCount = 0;
                boolean jumpLine = false;

                for (int i=0; i < fmFile.commands.length; i++) {

                    if (fmFile.commands[i].length() == 0 ) {
                        jumpLine = true;
                    }
                    // Each line is KEYWORD:value; an empty line splits to a single empty token,
                    // matches no keyword and is skipped.
                    String[] strArray = fmFile.commands[i].split(":");

                    if ( strArray[0].equalsIgnoreCase("TIMEOUT") )
                    {
                        // TIMEOUT:0 sets commandTime to 5.0 and timeout to 5, and any other value
                        // is raised to at least 2000 ms; for example, TIMEOUT:7500 gives
                        // commandTime 7 through integer division, and later SENDs pass 7500/1000 =
                        // 7 to the controller.
                        timeout = Integer.parseInt(strArray[1]);

                        if (timeout == 0 )
                        {
                            Common.commandTime=5.0;
                            timeout = 5;
                        }else {
                            if (timeout < 2000) timeout = 2000;
                            Common.commandTime = (timeout / 1000);
                        }


                        if (isFirstTimeEraseSpace == false)
                        {
                            _umtMsg.onReceiveMsgUpdateFirmwareProgress( (i * 100) / fmFile.commands.length + 1);
                        }

                    }else if ( strArray[0].equalsIgnoreCase("SLEEP") )
                    {
                        sleep = Integer.parseInt(strArray[1]);
                        try {
                            Thread.sleep(sleep);
                        } catch (InterruptedException ex) {
                            UMLog.i(TAG, "notify failed firmware update (Line#" + i + ") SLEEP");
                            // An interrupted pause ends the update with 303 and leaves the
                            // bootloader mode and isFirstTimeEraseSpace as they were.
                            _umtMsg.onReceiveMsgUpdateFirmwareResult(303);

                            return;

                        }

                        if (isFirstTimeEraseSpace == false)
                        {
                            _umtMsg.onReceiveMsgUpdateFirmwareProgress( (i * 100) / fmFile.commands.length + 1);
                        }

                    }else if ( strArray[0].equalsIgnoreCase("SEND") )
                    {
                        // The converted command must have at least 13 bytes, since bytes 11 and 12
                        // are read to pick special handling.
                        cmd = Common.removeReportIdsAddLength(strArray[1]);
                        strCmd = Common.getHexStringFromBytes(cmd);
                        cmdCount++;

                        try {
                            // Each SEND waits 500 ms first, and a C7 15 command waits a further 10
                            // s.
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                            UMLog.i(TAG, "notify failed firmware update (Line#" + i + ") SEND");
                            _umtMsg.onReceiveMsgUpdateFirmwareResult(303);

                            return;

                        }

                        if (cmd[11] == (byte)0xC7 && cmd[12] == 0x15)
                        {
                            try {
                                    Thread.sleep(10000);
                                 } catch (InterruptedException ex) {
                                            UMLog.i(TAG, "notify failed firmware update (Line#" + i + ") SEND");
                                            _umtMsg.onReceiveMsgUpdateFirmwareResult(303);

                                            return;
                                }
                        }
                                else if (cmd[11] == (byte)0xC7 && cmd[12] == 0x41)
                                {
                                    // A C7 41 command puts Common into bootloader mode, which is
                                    // cleared only when the script reaches its end.
                                    Common.setBootLoaderMode(true);
                                }

                        if (prevSend == i){
                            repeatCount++;
                        }else{
                            repeatCount = 0;
                        }

                        prevSend = i;

                        byte[] ret = null;

                        ret =  _com.sendCommand(cmd, timeout/1000);

                        // the first C7 12 command ends this pass with result 310
                        if ((cmd[11] == (byte) 0xC7 && cmd[12] == 18) && isFirstTimeEraseSpace == true) {
                            _umtMsg.onReceiveMsgUpdateFirmwareResult(310);
                            isFirstTimeEraseSpace = false;
                            return;
                        }

                        // A null response on the full pass ends the update with 303.
                        if (ret == null) {
                            UMLog.i(TAG,
                                    "notify failed firmware update (Line#" + i + ") SEND");
                            _umtMsg.onReceiveMsgUpdateFirmwareResult(303);

                            return;
                        }

                        UMLog.i(TAG,
                                "Line#" + i + " sent successfully.");

                        UMLog.i(TAG, strCmd);
                        if (strCmd.length()>4053) {
                            UMLog.i(TAG, strCmd.substring(4053));
                        }

                        // Each response overwrites respData.resData, so it holds only the most
                        // recent reply.
                        respData.resData = new byte[ret.length];
                        System.arraycopy(ret, 0, respData.resData, 0, ret.length);

                        if (isFirstTimeEraseSpace == false)
                        {
                            _umtMsg.onReceiveMsgUpdateFirmwareProgress( (i * 100) / fmFile.commands.length + 1);
                        }

                    } else if ( strArray[0].equalsIgnoreCase("WAIT") )
                    {
                        if (isFirstTimeEraseSpace == false)
                        {
                            _umtMsg.onReceiveMsgUpdateFirmwareProgress( (i * 100) / fmFile.commands.length + 1);
                        }

                        // WAIT reports progress and pauses 500 ms; an interrupt here is ignored
                        // and the script continues.
                        try {
                            Thread.sleep(500);

                        } catch (InterruptedException ex) {
                        }
                    }

                }

                // Reaching the end of the script reports 301, leaves bootloader mode and re-arms
                // the first-time stop for the next run.
                _umtMsg.onReceiveMsgUpdateFirmwareResult(301);

                Common.setBootLoaderMode(false);

                isFirstTimeEraseSpace = true;
            }
        }

    }

    private class RS232ControllerMsgImpl implements RS232ControllerMsg {

        @Override
        public void onDeviceAttached() {

            if (_com.init()) {
                _state_isConnected = true;

                if(_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){

                    _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM);

                }
                _msg.com_onReceiveMsgConnected();
            }

        }

        @Override
        public void onDeviceDetached() {

            _state_isConnected = false;
            PAT_stopWakeupThread();
            _msg.com_onReceiveMsgDisconnected();

            if (_com != null) {
                _com.startCheckingConnection();
            }
        }

        @Override
        public void onDeviceNotFound() {

            if(_com != null){
                _com.startCheckingConnection();
            }
        }
    }

    /**
     * Frame is 02, a two-byte length with the low byte first, the command, the LRC, the SUM and
     * 03. For example, command "0102" has length 2, which gives the bytes 02 02 00 01 02 03 03 03,
     * since LRC = 01^02 = 03 and SUM = 01+02 = 03.
     */
    private static byte[] makeCommandForRKI(String command) {

        if (null == command) {
            return null;
        }

        String sum = getSUM(command);

        String lrc = getLRC(command);

        // The length counts bytes, that is, pairs of hex digits, so the command is expected to
        // have an even number of digits.
        short length = (short) (command.length() / 2);

        byte[] lowHigh = new byte[2];
        byte[] cmdLen  = new byte[1];
        lowHigh[0] = (byte) ((length & 0x00FF) );
        lowHigh[1] = (byte) (((length >> 8) & (0x00FF)) );

        cmdLen[0] = lowHigh[0];


        String lengthCommand = Common.getHexStringFromBytes( lowHigh );

        String commandData = "02" + lengthCommand + command + lrc + sum + "03";



        return Common.getByteArray(commandData);
    }

    /**
     * Adds the bytes modulo 256, since the byte addition wraps; for example, FF + 02 gives 01. The
     * input must decode to at least one byte, because data[0] is read without a check.
     */
    private static String getSUM(String strData) {
        String strSum = null;
        byte[] data = Common.getByteArray(strData);
        byte[] sum = new byte[1];
        sum[0] = data[0];
        for (int i = 1; i < data.length; i++) {
            sum[0] += data[i];
        }

        strSum = Common.getHexStringFromBytes(sum);
        return strSum;
    }
    /**
     * XOR of all bytes; for example, 01, 02 and 04 give 07. Like getSUM, it needs at least one
     * byte.
     */
    public static String getLRC(String strData) {
        String strLRC = null;
        byte[] data = Common.getByteArray(strData);
        byte[] lrc = new byte[1];
        lrc[0] = data[0];
        for (int i = 1; i < data.length; i++) {
            lrc[0] ^= data[i];
        }

        strLRC = Common.getHexStringFromBytes(lrc);
        return strLRC;
    }
}
