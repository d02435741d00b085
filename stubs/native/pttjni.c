/*
 * Stand-in for libpttJni.so, the handset's radio module library for the S700's PTT line behind
 * com.example.wwzl.pttdemo.pttjni. Only the natives the app calls are here; the PTT line state is
 * kept (1 = transmit, 0 = receive).
 */
#include <jni.h>

static int ptt;

JNIEXPORT void JNICALL Java_com_example_wwzl_pttdemo_pttjni_pttsend(JNIEnv *env, jobject o) { ptt = 1; }

JNIEXPORT void JNICALL Java_com_example_wwzl_pttdemo_pttjni_pttrec(JNIEnv *env, jobject o) { ptt = 0; }
