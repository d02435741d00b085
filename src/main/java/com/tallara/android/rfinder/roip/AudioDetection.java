/*
 * Lists the device's audio inputs and outputs through AudioManager as readable labels and keeps
 * the matching AudioDeviceInfo arrays in static fields, so a label's position picks its device.
 * Call detectSoundInOptions or detectSoundOutOptions first: the id-based getters and setters and
 * getDefaultSpeakerPosition index those cached arrays and throw a NullPointerException before
 * detection has run. All state is static, so every caller shares one chosen microphone and one
 * chosen speaker.
 */
package com.tallara.android.rfinder.roip;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

public class AudioDetection {

    /**
     * Selected input and output devices; they stay null until setMicrophone or setSpeaker runs.
     */
    static AudioDeviceInfo microphone;
    static AudioDeviceInfo speaker;
    /**
     * Each detect call replaces this array and its label list together, so a stored index only
     * matches the list from the same call.
     */
    static AudioDeviceInfo[] inputDevices;
    static List<String> waveInList;
    static AudioDeviceInfo[]  outputDevices;
    static List<String> waveOutList;



    /**
     * Returns null when no AudioManager is available. Every input device gets an entry, so a
     * position in the returned list is the same position in inputDevices; telephony, built-in mic,
     * wired headset and Bluetooth A2DP inputs are named, any other by its numeric type.
     */
    public static List<String> detectSoundInOptions(Context context){

        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        //  Detect Sound options for Input Devices
        //  Only for android 6.0
        if (audioManager != null) {
            // The order getDevices returns fixes the list positions that setMicrophone and
            // getMicrophone(int) use.
            inputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
            List<String> list = new ArrayList<>();
            for (AudioDeviceInfo item : inputDevices){
                switch(item.getType()){
                    case AudioDeviceInfo.TYPE_TELEPHONY:
                        list.add("TYPE_TELEPHONY:" + "-id[" + item.getId() + "]");
                        break;
                    case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                        list.add("TYPE_BUILTIN_MIC:" + item.getAddress() + "-id[" + item.getId() + "]");
                        break;
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                        list.add("TYPE_WIRED_HEADSET:" + "-id[" + item.getId() + "]");
                        break;
                    default:
                        list.add(item.getType() + "-id[" + item.getId() + "]");
                        break;
                }
            }
            waveInList = list;
            return list;
        }

        return null;
    }


    /**
     * Returns null when no AudioManager is available; otherwise it returns one label per output
     * device, in outputDevices order, naming the earpiece and the built-in speaker.
     */
    public static List<String> detectSoundOutOptions(Context context){
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        // Detect Sound options for Output Devices
        // Only for android 6.0
        if (audioManager != null) {
            outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            waveOutList = new ArrayList<>();
            for (AudioDeviceInfo item : outputDevices){

                switch(item.getType()){
                    case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                        waveOutList.add("TYPE_BUILTIN_EARPIECE:" + "-id[" + item.getId() + "]");
                        break;
                    case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                        waveOutList.add("TYPE_BUILTIN_SPEAKER:" + item.getAddress() + "-id[" + item.getId() + "]");
                        break;
                    default:
                        // any other device type (e.g. bluetooth) is listed by its numeric type
                        waveOutList.add(item.getType() + "-id[" + item.getId() + "]");

                        break;
                }
            }
            return waveOutList;
        }

        return null;
    }


    public static AudioDeviceInfo getMicrophone(){
        return microphone;
    }

    public static AudioDeviceInfo getMicrophone(int id){
        return inputDevices[id];
    }

    /**
     * The id is a list position, not AudioDeviceInfo.getId(); an index outside the last detected
     * array throws ArrayIndexOutOfBoundsException.
     */
    public static void setMicrophone(int id){
        microphone = inputDevices[id];
    }

    public static void setSpeaker(int id){
        speaker = outputDevices[id];
    }

    public static AudioDeviceInfo getSpeaker(){
        return speaker;
    }

    public static AudioDeviceInfo getSpeaker(int id){
        return outputDevices[id];
    }

    /**
     * Scans the cached outputs and returns the index of the last built-in speaker, or -1 if there
     * is none; with outputs [earpiece, speaker] it returns 1, ready to pass to setSpeaker.
     */
    public static int getDefaultSpeakerPosition() {

        int buildInSpeakerId = -1;
        for (int i = 0 ; i < outputDevices.length ; i++){
            if( outputDevices[i].getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                buildInSpeakerId = i;
            }
        }
        return buildInSpeakerId;
    }

}
