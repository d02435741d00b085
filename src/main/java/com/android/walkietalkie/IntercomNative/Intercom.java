/*
 * Exposes a radio module's native control library to Java. loadNative loads the intercomjni
 * library, and most public methods pass their arguments unchanged to a private static native,
 * returning that native's result or dropping it when the wrapper is void. The class has no fields
 * and every native is static, so all Intercom instances drive the same native state and give no
 * isolation from each other. loadNative has to succeed before any other method is called. Only
 * dm108AddEncryptionCode does real work in Java, packing its strings into a fixed byte buffer,
 * while the AMBE overloads unwrap holder objects into plain arrays and lengths.
 */
package com.android.walkietalkie.IntercomNative;

import android.util.Log;

import com.tallara.android.rfinder.aidl.ReadAMBEData;
import com.tallara.android.rfinder.aidl.WriteAMBEData;

public class Intercom {
    /**
     * Being static, it can run before any instance exists. It must run before the first native
     * call, because invoking a native method whose library is not loaded throws
     * UnsatisfiedLinkError. Every Throwable from loading is caught and only logged, including
     * UnsatisfiedLinkError when the library file is absent. A failed load therefore never reaches
     * the caller and only shows up at the first native call made through this class.
     */
    public static void loadNative() {
        try {
            // System.loadLibrary maps the short name to the platform file name, which on Android
            // is libintercomjni.so, and searches the app's native library directories for it.
            System.loadLibrary("intercomjni");
            Log.i("IntercomNative", "load intercomjni.so");
        } catch (Throwable ule) {
            ule.printStackTrace();
            Log.i("IntercomNative", "Throwable :" + ule);
        }
    }

    /**
     * Like every void wrapper here, this drops the int the native returns, so the caller cannot
     * learn whether the module accepted the command. Only the int-returning wrappers pass that
     * status back.
     */
    public void intercomPowerOn() {
        JNI_intercomPowerOn();
    }

    public void intercomPowerOff() {
        JNI_intercomPowerOff();
    }

    public void intercomSpeakerMode() {
        JNI_intercomSpeakerMode();
    }

    public void intercomHeadsetMode() {
        JNI_intercomHeadsetMode();
    }

    /**
     * The value goes to the native as is. This layer applies no range check, scaling or
     * conversion, so callers are responsible for units and limits; the same holds for the squelch,
     * tone and frequency setters that follow.
     */
    public void setVolume(int volume) {
        JNI_setVolume(volume);
    }

    public void setSq(int sq) {
        JNI_setSq(sq);
    }

    public void setCtcss(int ctcss) {
        JNI_setCtcss(ctcss);
    }

    public void setTxCtcss(int txCtcss) {
        JNI_setTxCtcss(txCtcss);
    }

    public void setTXFrequency(int txFrequency) {
        JNI_setTXFrequency(txFrequency);
    }

    public void setRXFrequency(int rxFrequency) {
        JNI_setRXFrequency(rxFrequency);
    }

    public void resumeIntercomSetting() {
        JNI_resumeIntercomSetting();
    }

    /**
     * The index reaches the native as its deviceId parameter, and the native's int result comes
     * back unchanged.
     */
    public int getIntercomVersion(int index) {
        int result = JNI_getIntercomVersion(index);
        return result;
    }

    public void setDM105MessageType(int textMessageType) {
        JNI_setDM105MessageType(textMessageType);
    }

    /**
     * The String is handed over as a Java string, so any conversion to bytes happens on the native
     * side. This differs from dm108AddEncryptionCode, which encodes to UTF-8 in Java.
     */
    public int sendMessage(String message) {
        int result = JNI_sendMessage(message);
        return result;
    }

    public int getDMRMessageSenderID() {
        return JNI_getDMRMessageSenderID();
    }

    public String getMessage() {
        return JNI_getMessage();
    }

    public void setBandwidth(int bandwidthNumber) {
        JNI_setBandwidth(bandwidthNumber);
    }

    public void setPowerLevel(int powerNumber) {
        JNI_setPowerLevel(powerNumber);
    }

    public void setDMRAnalogMode(int dmrAnalogMode) {
        JNI_setDMRAnalogMode(dmrAnalogMode);
    }

    /**
     * Nothing in this class tracks whether transmit is active. Calling start twice, or release
     * without start, simply reaches the native each time.
     */
    public void pttTxStart() {
        JNI_pttTxStart();
    }

    public void pttTxRelease() {
        JNI_pttTxRelease();
    }

    public void confirmModuleVersion(int moduleNum) {
        JNI_confirmModuleVersion(moduleNum);
    }

    /**
     * All nine arguments are ints bound by position, so their order here must match the native
     * declaration exactly. A swapped pair such as RxFreq and TxFreq would compile and run but
     * would send the wrong values.
     */
    public void setTRXparameters(int Bandwidth, int Protocol, int Volume, int Sq, int ctcss, int RxFreq, int TxFreq, int TimeSlots, int System) {
        JNI_setTRXparameters(Bandwidth, Protocol, Volume, Sq, ctcss, RxFreq, TxFreq, TimeSlots, System);
    }

    public void setUserID(int userID) {
        JNI_setUserID(userID);
    }

    public void setRadioID(int radioID) {
        JNI_setUserID(radioID);
    }

    public int getRadioID(){
        return JNI_getRadioID();
    }

    /**
     * The array reference goes straight to the native. The Java side neither copies it nor checks
     * its length against anything.
     */
    public void setGroupIDColorCode(int[] param_array, int colorCode) {
        JNI_setGroupIDColorCode(param_array, colorCode);
    }

    public void setBTMode(int Mode) {
        JNI_setBTMode(Mode);
    }

    public void setCallTypeAndID(int CallType, int ID) {
        JNI_setCallTypeAndID(CallType, ID);
    }

    public String getDMRAddresserID() {
        return JNI_getDMRAddresserID();
    }

    /**
     * Thirteen int arguments are bound by position, so a reordering on either side compiles
     * cleanly but shifts every value after the change.
     */
    public void setRunboTRXparameters(int BandWidthM1, int DigitalModeM1, int VolumeM1, int SqLevelM1, int RxCTCSSCodeM1, int TxCTCSSCodeM1, int RxFreqM1, int TxFreqM1, int ColorCodeM1, int ModuleOnOffM1, int RepeaterModeM1, int RepeaterBitsM1, int DualRxM1) {
        JNI_setRunboTRXparameters(BandWidthM1, DigitalModeM1, VolumeM1, SqLevelM1, RxCTCSSCodeM1, TxCTCSSCodeM1, RxFreqM1, TxFreqM1, ColorCodeM1, ModuleOnOffM1, RepeaterModeM1, RepeaterBitsM1, DualRxM1);
    }

    public String getModuleSoftwareVersion() {
        String result = JNI_getModuleSoftwareVersion();
        return result;
    }

    public int getRepeaterConnected() {
        int result = JNI_getRepeaterConnected();
        return result;
    }

    public int getFreqErrorReg() {
        int result = JNI_getFreqErrorReg();
        return result;
    }

    /**
     * The register value is passed through without masking or range checks, and the native's int
     * result is returned unchanged.
     */
    public int setFreqErrorReg(int registValue) {
        int result = JNI_setFreqErrorReg(registValue);
        return result;
    }

    public int getAnalogDeviationBeforeReg() {
        int result = JNI_getAnalogDeviationBeforeReg();
        return result;
    }

    public int getAnalogDeviationAfterReg() {
        int result = JNI_getAnalogDeviationAfterReg();
        return result;
    }

    /**
     * Both values are written in one native call, before first and after second. They mirror the
     * two separate getters above, which read them one at a time.
     */
    public int setAnalogDeviationReg(int registValue_before, int registValue_after) {
        int result = JNI_setAnalogDeviationReg(registValue_before, registValue_after);
        return result;
    }

    public int getDmrDeviationReg() {
        int result = JNI_getDmrDeviationReg();
        return result;
    }

    public int setDmrDeviationReg(int registValue) {
        int result = JNI_setDmrDeviationReg(registValue);
        return result;
    }

    public int setTxTimeoutLimit(int txTimeOutLimit) {
        int result = JNI_setTxTimeoutLimit(txTimeOutLimit);
        return result;
    }

    public int setSineCarry(int sineCarry) {
        int result = JNI_setSineCarry(sineCarry);
        return result;
    }

    public int setTxLimitMode(int sineCarry) {
        int result = JNI_setTxLimitMode(sineCarry);
        return result;
    }

    public void turnOnOffMicrophone(int MicrophoneOnOff) {
        JNI_turnOnOffMicrophone(MicrophoneOnOff);
    }

    public int forceUpdateFirmware(int moudleNum) {
        int result = JNI_forceUpdateFirmware(moudleNum);
        return result;
    }

    public int setPromiscuousMode(int setFlag) {
        int result = JNI_setPromiscuousMode(setFlag);
        return result;
    }

    /**
     * Returns the array the native builds. Its length and the meaning of each element are decided
     * natively, and this wrapper adds no null or length check.
     */
    public int[] getPromiscuousParameters() {
        int[] result = JNI_getPromiscuousParameters();
        return result;
    }

    public int dm108DiagConnect() {
        int result = JNI_dm108DiagConnect();
        return result;
    }

    public int dm108ClearParameters() {
        int result = JNI_dm108ClearParameters();
        return result;
    }

    public int dm108SwitchChannel(int channelNumber) {
        int result = JNI_dm108SwitchChannel(channelNumber);
        return result;
    }

    public int dm108UpdateNvReboot() {
        int result = JNI_dm108UpdateNvReboot();
        return result;
    }

    public int dm108AddPresetContact(int DMRID, int friendOrConvention, int channelNumber) {
        int result = JNI_dm108AddPresetContact(DMRID, friendOrConvention, channelNumber);
        return result;
    }

    /**
     * The channel number and the ID array travel together in a single call. The array is neither
     * copied nor validated here, and the same applies to the zone and scan-list variants below.
     */
    public int dm108AddReceiveGroup(int channelNumber, int[] DMRIDArray) {
        int result = JNI_dm108AddReceiveGroup(channelNumber, DMRIDArray);
        return result;
    }

    public int dm108AddZone(int channelNumber, int[] ID) {
        int result = JNI_dm108AddZone(channelNumber, ID);
        return result;
    }

    public int dm108AddScanList(int channelNumber, int[] channelID) {
        int result = JNI_dm108AddScanList(channelNumber, channelID);
        return result;
    }

    /**
     * Twenty-two ints are forwarded by position, and the native's status is dropped.
     * dm108ChangeChannelParams below takes the identical list, so both must stay in step with
     * their natives.
     */
    public void dm108AddChannelParams(int ChannelNumber, int ChannelAttribute, int RxQT, int QTReverse, int RxFreq, int TxFreq, int ChannelName, int ChannelPower, int Txoff_voice, int Txoff_carry, int Txoff_name, int Txoff_beep, int Rxoff_voice, int Rxoff_carry, int Rxoff_name, int Rxoff_beep, int CallChannel, int OpenChannel, int TxRxEncryCode, int ReceiveGroup, int PresetContact, int ColorCode) {
        JNI_dm108AddChannelParams(ChannelNumber,  ChannelAttribute,  RxQT,  QTReverse,  RxFreq,  TxFreq,  ChannelName,  ChannelPower,  Txoff_voice,  Txoff_carry,  Txoff_name,  Txoff_beep,  Rxoff_voice,  Rxoff_carry,  Rxoff_name,  Rxoff_beep,  CallChannel,  OpenChannel,  TxRxEncryCode,  ReceiveGroup, PresetContact,  ColorCode);
    }

    /**
     * Encodes each string as UTF-8 and places it at offset i*8 of a 256-byte buffer, which gives
     * 32 slots of 8 bytes, then sends the whole buffer in one native call. For example, {"ab",
     * "xyz"} puts "ab" at bytes 0-1 with 2-7 zero and "xyz" at 8-10 with 11-15 zero. Bytes 16-255
     * stay zero because Java zero-fills new arrays. A null array throws NullPointerException at
     * the loop test, outside the try.
     */
    public int dm108AddEncryptionCode(String[] encryptionString) {
        // Each code is packed into its own 8-byte slot, zero-padded
        byte[] ascii_array = new byte[256];
        for (int i = 0; i < encryptionString.length; i++) {
            try {
                // The length counts bytes, not characters. A non-ASCII character takes two to four
                // UTF-8 bytes, so a short-looking string can need more room than its character
                // count suggests.
                int length = encryptionString[i].getBytes("UTF-8").length;
                byte[] bytes = encryptionString[i].getBytes("UTF-8");
                // Slot i starts at i*8. From the 33rd string on, the index passes 255 and throws
                // ArrayIndexOutOfBoundsException, which the catch below absorbs.
                for (int j = 0; j < length; j++) {
                    ascii_array[i * 8 + j] = bytes[j];
                }
                // A code of exactly 8 bytes fills its slot with no zero byte after it. A shorter
                // code gets zeros written up to the end of its slot.
                if (length < 8) {
                    for (int j = 0; j < (8 - length); j++) {
                        ascii_array[i * 8 + length + j] = 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The native always receives the full 256-byte buffer, however many codes were supplied.
        int result = JNI_dm108AddEncryptionCode(ascii_array);
        return result;
    }

    public int dm108ChangeVocoder(int vocoderNumber) {
        int result = JNI_dm108ChangeVocoder(vocoderNumber);
        return result;
    }

    public String getTranRadioCmd() {
        return JNI_getTranRadioCmd();
    }

    public int dm108ChangePresetContact(int DMRID, int friendOrConvention, int channelNumber) {
        int result = JNI_dm108ChangePresetContact(DMRID, friendOrConvention, channelNumber);
        return result;
    }

    public void dm108ChangeChannelParams(int ChannelNumber, int ChannelAttribute, int RxQT, int QTReverse, int RxFreq, int TxFreq, int ChannelName, int ChannelPower, int Txoff_voice, int Txoff_carry, int Txoff_name, int Txoff_beep, int Rxoff_voice, int Rxoff_carry, int Rxoff_name, int Rxoff_beep, int CallChannel, int OpenChannel, int TxRxEncryCode, int ReceiveGroup, int PresetContact, int ColorCode) {
        JNI_dm108ChangeChannelParams(ChannelNumber,  ChannelAttribute,  RxQT,  QTReverse,  RxFreq,  TxFreq,  ChannelName,  ChannelPower,  Txoff_voice,  Txoff_carry,  Txoff_name,  Txoff_beep,  Rxoff_voice,  Rxoff_carry,  Rxoff_name,  Rxoff_beep,  CallChannel,  OpenChannel,  TxRxEncryCode,  ReceiveGroup, PresetContact,  ColorCode);
    }

    public void setMessageContacts(int MessageType, int MessageContacts) {
        JNI_setMessageContacts(MessageType, MessageContacts);
    }

    public void setDMRMessageType(int dmrMessageType) {
        JNI_setDMRMessageType(dmrMessageType);
    }

    public void enableSleepMode(int enableSleep) {
        JNI_enableSleepMode(enableSleep);
    }

    public void setVolumeWholeLevel(int wholeLevel) {
        JNI_setVolumeWholeLevel(wholeLevel);
    }

    public int getPowerStatus() {
        int result = JNI_getPowerStatus();
        return result;
    }

    public void increaseHeadsetMicGain(int increase) {
        JNI_increaseHeadsetMicGain(increase);
    }

    public void setMicGainLevel(int microphoneGainLevel) {
        JNI_setMicGainLevel(microphoneGainLevel);
    }

    public void setUartBaudRate(int baudrateNumber) {
        JNI_setUartBaudRate(baudrateNumber);
    }

    public void setAMBEDateMode(int AMBEDataMode) {
        JNI_setAMBEDateMode(AMBEDataMode);
    }

    /**
     * Unwraps the holder through its two getters and calls the same native as the raw overload
     * below. Because the length and the array are passed separately, Java never checks that the
     * length fits within the array.
     */
    public void writeAMBEData(WriteAMBEData write_ambe_data) {
        JNI_writeAMBEData(write_ambe_data.getAmbe_length(), write_ambe_data.getWrite_ambe_array());
    }

    public void writeAMBEData(int ambe_length, byte[] write_ambe_array) {
        JNI_writeAMBEData(ambe_length, write_ambe_array);
    }

    /**
     * Calls the same native as the raw overload below, feeding it the array returned by
     * read_ambe_data.getBytes(). The native's int result is returned unchanged.
     */
    public int readAMBEData(ReadAMBEData read_ambe_data) {
        int result = JNI_readAMBEData(read_ambe_data.getBytes());
        return result;
    }

    /**
     * The caller supplies and owns the buffer, and no size check is made in Java before the native
     * receives it.
     */
    public int readAMBEData(byte[] read_ambe_array) {
        int result = JNI_readAMBEData(read_ambe_array);
        return result;
    }

    public int getRSSI() {
        int result = JNI_getRSSI();
        return result;
    }

    public int setTxRxSuppress(int setSuppress) {
        int result = JNI_setTxRxSuppress(setSuppress);
        return result;
    }

    public int setTxRxLedStatus(int mode, int timemS) {
        int result = JNI_setTxRxLedStatus(mode, timemS);
        return result;
    }

    public int setLDMeshSwitch(int meshSwitch, int mixerVoice) {
        int result = JNI_setLDMeshSwitch(meshSwitch, mixerVoice);
        return result;
    }

    public int uartPcPhoneMode(int phoneMode) {
        int result = JNI_uartPcPhoneMode(phoneMode);
        return result;
    }

    /**
     * Takes no arguments and drops the native's status, so the caller cannot tell from this call
     * whether the refresh succeeded.
     */
    public void reflashChannel() {
        JNI_reflashChannel();
    }

    /**
     * The natives are private and static, so only the wrappers above can reach them. Each returns
     * an int, a String or an int[]. Unless the library registers them explicitly, JNI binds each
     * one by package, class and method name, so renaming or moving this class breaks linking.
     */
    private static native int JNI_intercomPowerOn();

    private static native int JNI_intercomPowerOff();

    private static native int JNI_intercomSpeakerMode();

    private static native int JNI_intercomHeadsetMode();

    private static native int JNI_setVolume(int volumeNumber);

    private static native int JNI_setSq(int sqNumber);

    private static native int JNI_setCtcss(int codeNumber);

    private static native int JNI_setTxCtcss(int TxctcssNumber);

    private static native int JNI_setTXFrequency(int frequencyTX);

    private static native int JNI_setRXFrequency(int frequencyRX);

    private static native int JNI_resumeIntercomSetting();

    private static native int JNI_getIntercomVersion(int deviceId);

    private static native int JNI_setDM105MessageType(int messageType);

    private static native int JNI_sendMessage(String message);

    private static native int JNI_getDMRMessageSenderID();

    private static native String JNI_getMessage();

    private static native int JNI_setBandwidth(int bandwidth);

    private static native int JNI_setPowerLevel(int powerNumber);

    private static native int JNI_setDMRAnalogMode(int dmrAnalogMode);

    private static native int JNI_pttTxStart();

    private static native int JNI_pttTxRelease();

    private static native int JNI_confirmModuleVersion(int moduleNum);

    private static native int JNI_setTRXparameters(int Bandwidth, int Protocol, int Volume, int Sq, int ctcss, int RxFreq, int TxFreq, int TimeSlots, int System);

    private static native int JNI_setUserID(int userID);

    private static native int JNI_getRadioID();

    private static native int JNI_setGroupIDColorCode(int[] param_array, int colorCode);

    private static native int JNI_setBTMode(int Mode);

    private static native int JNI_setCallTypeAndID(int CallType, int ID);

    private static native String JNI_getDMRAddresserID();

    private static native int JNI_setRunboTRXparameters(int BandWidthM1, int DigitalModeM1, int VolumeM1, int SqLevelM1, int RxCTCSSCodeM1, int TxCTCSSCodeM1, int RxFreqM1, int TxFreqM1, int ColorCodeM1, int ModuleOnOffM1, int RepeaterModeM1, int RepeaterBitsM1, int DualRxM1);

    private static native String JNI_getModuleSoftwareVersion();

    private static native int JNI_getRepeaterConnected();

    private static native int JNI_getFreqErrorReg();

    private static native int JNI_setFreqErrorReg(int registValue);

    private static native int JNI_getAnalogDeviationBeforeReg();

    private static native int JNI_getAnalogDeviationAfterReg();

    private static native int JNI_setAnalogDeviationReg(int registValue_before, int registValue_after);

    private static native int JNI_getDmrDeviationReg();

    private static native int JNI_setDmrDeviationReg(int registValue);

    private static native int JNI_setTxTimeoutLimit(int txTimeOutLimit);

    private static native int JNI_setSineCarry(int sineCarry);

    private static native int JNI_setTxLimitMode(int sineCarry);

    private static native int JNI_turnOnOffMicrophone(int MicrophoneOnOff);

    private static native int JNI_forceUpdateFirmware(int moudleNum);

    private static native int JNI_setPromiscuousMode(int setFlag);

    /**
     * This is the only native that returns an array, and its wrapper hands that array straight to
     * the caller.
     */
    private static native int[] JNI_getPromiscuousParameters();

    private static native int JNI_dm108DiagConnect();

    private static native int JNI_dm108ClearParameters();

    private static native int JNI_dm108SwitchChannel(int channelNumber);

    private static native int JNI_dm108UpdateNvReboot();

    private static native int JNI_dm108AddPresetContact(int DMRID, int friendOrConvention, int channelNumber);

    private static native int JNI_dm108AddReceiveGroup(int channelNumber, int[] DMRIDArray);

    private static native int JNI_dm108AddZone(int channelNumber, int[] ID);

    private static native int JNI_dm108AddScanList(int channelNumber, int[] channelID);

    private static native int JNI_dm108AddChannelParams(int ChannelNumber, int ChannelAttribute, int RxQT, int QTReverse, int RxFreq, int TxFreq, int ChannelName, int ChannelPower, int Txoff_voice, int Txoff_carry, int Txoff_name, int Txoff_beep, int Rxoff_voice, int Rxoff_carry, int Rxoff_name, int Rxoff_beep, int CallChannel, int OpenChannel, int TxRxEncryCode, int ReceiveGroup, int PresetContact, int ColorCode);

    /**
     * Receives the packed 256-byte buffer that dm108AddEncryptionCode builds, rather than the
     * original strings.
     */
    private static native int JNI_dm108AddEncryptionCode(byte[] ascii_array);

    private static native int JNI_dm108ChangeVocoder(int vocoderNumber);

    private static native String JNI_getTranRadioCmd();

    private static native int JNI_dm108ChangePresetContact(int DMRID, int friendOrConvention, int channelNumber);

    private static native int JNI_dm108ChangeChannelParams(int ChannelNumber, int ChannelAttribute, int RxQT, int QTReverse, int RxFreq, int TxFreq, int ChannelName, int ChannelPower, int Txoff_voice, int Txoff_carry, int Txoff_name, int Txoff_beep, int Rxoff_voice, int Rxoff_carry, int Rxoff_name, int Rxoff_beep, int CallChannel, int OpenChannel, int TxRxEncryCode, int ReceiveGroup, int PresetContact, int ColorCode);

    private static native int JNI_setMessageContacts(int MessageType, int MessageContacts);

    private static native int JNI_setDMRMessageType(int dmrMessageType);

    private static native int JNI_enableSleepMode(int enableSleep);

    private static native int JNI_setVolumeWholeLevel(int wholeLevel);

    private static native int JNI_getPowerStatus();

    private static native int JNI_increaseHeadsetMicGain(int increase);

    private static native int JNI_setMicGainLevel(int microphoneGainLevel);

    private static native int JNI_setUartBaudRate(int baudrateNumber);

    private static native int JNI_setAMBEDateMode(int AMBEDataMode);

    /**
     * The length and the array arrive as separate arguments, so both AMBE write overloads rely on
     * the caller to keep them consistent.
     */
    private static native int JNI_writeAMBEData(int ambe_length, byte[] write_ambe_array);

    /**
     * The array passed in is whatever buffer the caller, or the ReadAMBEData holder, provided;
     * this class allocates none.
     */
    private static native int JNI_readAMBEData(byte[] read_ambe_array);

    private static native int JNI_getRSSI();

    private static native int JNI_setTxRxSuppress(int setSuppress);

    private static native int JNI_setTxRxLedStatus(int mode, int timemS);

    private static native int JNI_setLDMeshSwitch(int meshSwitch, int mixerVoice);

    private static native int JNI_uartPcPhoneMode(int phoneMode);

    private static native int JNI_reflashChannel();
}
