/*
 * Stand-in for libintercomjni.so, the handset's radio module library (radio module + AMBE vocoder)
 * behind com.android.walkietalkie.IntercomNative.Intercom. Only the natives the app calls are here.
 * There is no radio: the module keeps what the app sets (power, frequencies, tones, volume, squelch,
 * mode, DMR ids, group ids, colour code, ...) and answers the getters from it. AMBE frames go
 * through two small FIFOs: the app's reads take what the microphone's vocoder encoded (a test speaks
 * it, RadioModule.speak), and what the app writes to be played is kept for a test to hear
 * (RadioModule.heard).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

#define FN(name) Java_com_android_walkietalkie_IntercomNative_Intercom_JNI_1##name
#define CALLTYPE_GROUP 2
#define FIFO_FRAMES 32
#define FRAME_MAX 1024

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int power, moduleNum, firmware;
static int version = 500;                    /* the module's own level: the newest the app knows */
static int mode = 1;                         /* 0 = DMR, 1 = analog */
static int txFreq, rxFreq, bandwidth, txCtcss, rxCtcss, squelch, powerLevel, volume;
static int colorCode, repeaterMode, timeslot, txLimitMode;
static int userID, callType, callID;
static int groupIDs[16], groupCount;
static int transmitting, microphone = 1, txRxSuppress, ambeMode;

struct fifo {
    unsigned char frame[FIFO_FRAMES][FRAME_MAX];
    int len[FIFO_FRAMES], head, count;
};
static struct fifo mic, speaker;

/* keeps the frames given; when full, the oldest are dropped */
static jsize push(struct fifo *f, JNIEnv *env, jint len, jbyteArray data) {
    jsize n;
    int slot;
    if (data == NULL) return -1;
    n = (*env)->GetArrayLength(env, data);
    if (len < n) n = len;
    if (n <= 0) return 0;
    if (n > FRAME_MAX) n = FRAME_MAX;
    pthread_mutex_lock(&lock);
    if (f->count == FIFO_FRAMES) {
        f->head = (f->head + 1) % FIFO_FRAMES;
        f->count--;
    }
    slot = (f->head + f->count) % FIFO_FRAMES;
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) f->frame[slot]);
    f->len[slot] = n;
    f->count++;
    pthread_mutex_unlock(&lock);
    return n;
}

/* the oldest frames kept, cut to the array; 0 bytes when nothing is waiting */
static jsize pop(struct fifo *f, JNIEnv *env, jbyteArray data) {
    jsize n = 0;
    if (data == NULL) return 0;
    pthread_mutex_lock(&lock);
    if (f->count > 0) {
        n = (*env)->GetArrayLength(env, data);
        if (f->len[f->head] < n) n = f->len[f->head];
        (*env)->SetByteArrayRegion(env, data, 0, n, (jbyte *) f->frame[f->head]);
        f->head = (f->head + 1) % FIFO_FRAMES;
        f->count--;
    }
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jint JNICALL FN(intercomPowerOn)(JNIEnv *env, jclass c) { power = 1; return 0; }

JNIEXPORT jint JNICALL FN(intercomPowerOff)(JNIEnv *env, jclass c) { power = 0; transmitting = 0; return 0; }

JNIEXPORT jint JNICALL FN(getPowerStatus)(JNIEnv *env, jclass c) { return power; }

JNIEXPORT jint JNICALL FN(confirmModuleVersion)(JNIEnv *env, jclass c, jint n) { moduleNum = n; return 0; }

/* the settings live in the module already: nothing is lost at power-on */
JNIEXPORT jint JNICALL FN(resumeIntercomSetting)(JNIEnv *env, jclass c) { return power ? 0 : -1; }

JNIEXPORT jint JNICALL FN(setTXFrequency)(JNIEnv *env, jclass c, jint f) { txFreq = f; return 0; }

JNIEXPORT jint JNICALL FN(setRXFrequency)(JNIEnv *env, jclass c, jint f) { rxFreq = f; return 0; }

JNIEXPORT jint JNICALL FN(setBandwidth)(JNIEnv *env, jclass c, jint b) { bandwidth = b; return 0; }

JNIEXPORT jint JNICALL FN(setCtcss)(JNIEnv *env, jclass c, jint t) { rxCtcss = t; return 0; }

JNIEXPORT jint JNICALL FN(setTxCtcss)(JNIEnv *env, jclass c, jint t) { txCtcss = t; return 0; }

JNIEXPORT jint JNICALL FN(setSq)(JNIEnv *env, jclass c, jint s) { squelch = s; return 0; }

JNIEXPORT jint JNICALL FN(setPowerLevel)(JNIEnv *env, jclass c, jint p) { powerLevel = p; return 0; }

JNIEXPORT jint JNICALL FN(setVolume)(JNIEnv *env, jclass c, jint v) { volume = v; return 0; }

JNIEXPORT jint JNICALL FN(setVolumeWholeLevel)(JNIEnv *env, jclass c, jint v) { volume = v; return 0; }

/* parameters in the order the app passes them (mode, tx, rx, tx tone, rx tone, squelch, wide, power, slot) */
JNIEXPORT jint JNICALL FN(setTRXparameters)(JNIEnv *env, jclass c, jint m, jint tx, jint rx, jint txTone,
        jint rxTone, jint sq, jint wide, jint pwr, jint ts) {
    mode = m; txFreq = tx; rxFreq = rx; txCtcss = txTone; rxCtcss = rxTone; squelch = sq;
    bandwidth = wide; powerLevel = pwr; timeslot = ts;
    return 0;
}

/* (mode, tx, rx, tx tone, rx tone, squelch, wide, power, colour code, colour code, repeater mode, group, slot) */
JNIEXPORT jint JNICALL FN(setRunboTRXparameters)(JNIEnv *env, jclass c, jint m, jint tx, jint rx, jint txTone,
        jint rxTone, jint sq, jint wide, jint pwr, jint cc, jint cc2, jint rptMode, jint group, jint ts) {
    mode = m; txFreq = tx; rxFreq = rx; txCtcss = txTone; rxCtcss = rxTone; squelch = sq;
    bandwidth = wide; powerLevel = pwr; colorCode = cc; repeaterMode = rptMode; timeslot = ts;
    callType = CALLTYPE_GROUP; callID = group;
    return 0;
}

JNIEXPORT jint JNICALL FN(setTxLimitMode)(JNIEnv *env, jclass c, jint l) { txLimitMode = l; return 0; }

JNIEXPORT jint JNICALL FN(setUserID)(JNIEnv *env, jclass c, jint id) { userID = id; return 0; }

JNIEXPORT jint JNICALL FN(setCallTypeAndID)(JNIEnv *env, jclass c, jint type, jint id) {
    callType = type; callID = id;
    return 0;
}

JNIEXPORT jint JNICALL FN(setGroupIDColorCode)(JNIEnv *env, jclass c, jintArray ids, jint cc) {
    jsize n = ids == NULL ? 0 : (*env)->GetArrayLength(env, ids);
    if (n > 16) n = 16;
    if (n > 0) (*env)->GetIntArrayRegion(env, ids, 0, n, groupIDs);
    groupCount = n;
    colorCode = cc;
    return 0;
}

JNIEXPORT jint JNICALL FN(pttTxStart)(JNIEnv *env, jclass c) {
    if (!power || txRxSuppress) return -1;
    transmitting = 1;
    return 0;
}

JNIEXPORT jint JNICALL FN(pttTxRelease)(JNIEnv *env, jclass c) { transmitting = 0; return 0; }

JNIEXPORT jint JNICALL FN(turnOnOffMicrophone)(JNIEnv *env, jclass c, jint on) { microphone = on; return 0; }

JNIEXPORT jint JNICALL FN(setTxRxSuppress)(JNIEnv *env, jclass c, jint s) { txRxSuppress = s; return 0; }

/* repeater "admit": a powered DMR channel on a repeater */
JNIEXPORT jint JNICALL FN(getRepeaterConnected)(JNIEnv *env, jclass c) {
    return power && mode == 0 && repeaterMode != 0;
}

/* the last call the module heard: with no air, its own call on the channel it is set to
   [0] MS/BS, [1] -, [2] call type, [3] slot, [4] colour code, [5] group id, [6] user id */
JNIEXPORT jintArray JNICALL FN(getPromiscuousParameters)(JNIEnv *env, jclass c) {
    jint p[8] = { repeaterMode, 0, callType, timeslot, colorCode, callID, userID, 0 };
    jintArray a = (*env)->NewIntArray(env, 8);
    if (a != NULL) (*env)->SetIntArrayRegion(env, a, 0, 8, p);
    return a;
}

/* caller id of the current call; null on an analog channel */
JNIEXPORT jstring JNICALL FN(getDMRAddresserID)(JNIEnv *env, jclass c) {
    char s[16];
    if (!power || mode != 0) return NULL;
    snprintf(s, sizeof s, "%d", userID);
    return (*env)->NewStringUTF(env, s);
}

/* the module's version level, as a number; nothing answers while it is off */
JNIEXPORT jint JNICALL FN(getIntercomVersion)(JNIEnv *env, jclass c, jint index) { return power ? version : 0; }

JNIEXPORT jstring JNICALL FN(getModuleSoftwareVersion)(JNIEnv *env, jclass c) {
    char s[48];
    if (!power) return NULL;
    snprintf(s, sizeof s, "STANDIN-%d.%d", moduleNum, firmware);
    return (*env)->NewStringUTF(env, s);
}

/* the app powers the module off to flash it; each flash moves the firmware revision on */
JNIEXPORT jint JNICALL FN(forceUpdateFirmware)(JNIEnv *env, jclass c, jint n) {
    if (power) return -1;
    moduleNum = n;
    firmware++;
    return 0;
}

JNIEXPORT jint JNICALL FN(setAMBEDateMode)(JNIEnv *env, jclass c, jint m) { ambeMode = m; return 0; }

/* frames to be played: kept for a test to hear */
JNIEXPORT jint JNICALL FN(writeAMBEData)(JNIEnv *env, jclass c, jint len, jbyteArray data) {
    return push(&speaker, env, len, data);
}

/* what the microphone's vocoder encoded */
JNIEXPORT jint JNICALL FN(readAMBEData)(JNIEnv *env, jclass c, jbyteArray data) {
    return pop(&mic, env, data);
}

/* For the tests (stubs/server .../stubs/RadioModule): speaking into the microphone, hearing what the
   app played */
JNIEXPORT void JNICALL Java_com_tallara_android_rfinder_stubs_RadioModule_speak(JNIEnv *env, jclass c, jbyteArray data) {
    push(&mic, env, data == NULL ? 0 : (*env)->GetArrayLength(env, data), data);
}

JNIEXPORT jint JNICALL Java_com_tallara_android_rfinder_stubs_RadioModule_heard(JNIEnv *env, jclass c, jbyteArray data) {
    return pop(&speaker, env, data);
}

/* For the tests (stubs/server .../stubs/RadioModule): what the module holds now, in the order
   RadioModule names it */
JNIEXPORT jintArray JNICALL Java_com_tallara_android_rfinder_stubs_RadioModule_state(JNIEnv *env, jclass c) {
    jint s[] = { power, mode, txFreq, rxFreq, txCtcss, rxCtcss, squelch, bandwidth, powerLevel, volume,
                 colorCode, timeslot, userID, callType, callID, groupCount > 1 ? groupIDs[1] : 0,
                 transmitting, microphone, moduleNum, firmware, ambeMode, txLimitMode };
    jintArray a = (*env)->NewIntArray(env, sizeof s / sizeof s[0]);
    if (a != NULL) (*env)->SetIntArrayRegion(env, a, 0, sizeof s / sizeof s[0], s);
    return a;
}
