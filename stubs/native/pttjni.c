/*
 * Stand-in for libpttJni.so, the handset's radio module library for the S700's PTT line behind
 * com.example.wwzl.pttdemo.pttjni. Only the natives the app calls are here; the PTT line state is
 * kept (1 = transmit, 0 = receive), and openuart opens the module's serial port at the path given.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>

static int ptt;

JNIEXPORT void JNICALL Java_com_example_wwzl_pttdemo_pttjni_pttsend(JNIEnv *env, jobject o) { ptt = 1; }

JNIEXPORT void JNICALL Java_com_example_wwzl_pttdemo_pttjni_pttrec(JNIEnv *env, jobject o) { ptt = 0; }

/* a serial device is set raw at the rate asked for; any other file (a pipe) is taken as it is */
JNIEXPORT jobject JNICALL Java_com_example_wwzl_pttdemo_pttjni_openuart(JNIEnv *env, jclass c, jstring path,
        jint baudrate, jint flags) {
    struct termios tio;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(name, O_RDWR | O_NOCTTY | flags);
    jclass type;
    jobject descriptor;
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0) return NULL;
    if (tcgetattr(fd, &tio) == 0) {
        speed_t speed = baudrate == 9600 ? B9600 : baudrate == 19200 ? B19200 : baudrate == 38400 ? B38400
                : baudrate == 57600 ? B57600 : B115200;
        cfmakeraw(&tio);
        cfsetspeed(&tio, speed);
        tcsetattr(fd, TCSANOW, &tio);
    }
    type = (*env)->FindClass(env, "java/io/FileDescriptor");
    descriptor = (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "()V"));
    (*env)->SetIntField(env, descriptor, (*env)->GetFieldID(env, type, "fd", "I"), fd);
    return descriptor;
}
