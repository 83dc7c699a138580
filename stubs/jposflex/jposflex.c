/*
 * Stand-in for the native device library jposflex that PortObj loads (a device driver; there is
 * no hardware here). Only the natives PortObj calls are here. Each device keeps its bytes in a file
 * in the folder named by the environment variable JPOSFLEX_DIR (default: the working directory):
 *   lp0, lp1, lp2  what was written to /dev/lp0, /dev/lp1, /dev/lp2 (the last part of the name)
 *   usbcr          the USB cash drawer: 0 while it is open; anything else, or no file, is closed
 *   usbpd          what was sent to the USB pole display
 * A person closing the drawer is: echo 1 > usbcr
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static int pd_fd = -1;

static void path(char *buf, size_t size, const char *name)
{
    const char *dir = getenv("JPOSFLEX_DIR");
    snprintf(buf, size, "%s/%s", dir && *dir ? dir : ".", name);
}

static int open_file(const char *name)
{
    char p[4096];
    path(p, sizeof p, name);
    return open(p, O_RDWR | O_APPEND | O_CREAT, 0644);
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_openLpt(JNIEnv *env, jobject obj, jstring portname)
{
    const char *name = (*env)->GetStringUTFChars(env, portname, NULL);
    const char *last = strrchr(name, '/');
    int fd = open_file(last ? last + 1 : name);
    (*env)->ReleaseStringUTFChars(env, portname, name);
    return fd;
}

JNIEXPORT void JNICALL Java_braverex_jpos_PortObj_closeLpt(JNIEnv *env, jobject obj, jlong handle)
{
    close((int) handle);
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_readLpt(JNIEnv *env, jobject obj, jlong handle, jbyteArray buffer)
{
    jsize len = (*env)->GetArrayLength(env, buffer);
    jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
    ssize_t n = read((int) handle, b, len);
    (*env)->ReleaseByteArrayElements(env, buffer, b, 0);
    return n;
}

/* writes the first len bytes of the buffer (at most all of it) */
static jlong write_len(JNIEnv *env, int fd, jbyteArray buffer, jlong len)
{
    jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
    ssize_t n;
    if (len > (*env)->GetArrayLength(env, buffer)) len = (*env)->GetArrayLength(env, buffer);
    n = write(fd, b, len);
    (*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
    return n;
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_writeLpt(JNIEnv *env, jobject obj, jlong handle, jbyteArray txbuff)
{
    return write_len(env, (int) handle, txbuff, (*env)->GetArrayLength(env, txbuff));
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_openUSBcr(JNIEnv *env, jobject obj)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_closeUSBcr(JNIEnv *env, jobject obj)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_openUsbDrawer(JNIEnv *env, jobject obj, jlong pin)
{
    char p[4096];
    FILE *f;
    path(p, sizeof p, "usbcr");
    f = fopen(p, "w");
    if (f == NULL) return 1;
    fputs("0\n", f);
    return fclose(f) == 0 ? 0 : 1;
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_getUsbDrawerState(JNIEnv *env, jobject obj, jlong pin)
{
    char p[4096];
    FILE *f;
    int c;
    path(p, sizeof p, "usbcr");
    f = fopen(p, "r");
    if (f == NULL) return 1;
    c = fgetc(f);
    fclose(f);
    return c == '0' ? 0 : 1;
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_openUSBpd(JNIEnv *env, jobject obj)
{
    pd_fd = open_file("usbpd");
    return pd_fd < 0 ? 1 : 0;
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_closeUSBpd(JNIEnv *env, jobject obj)
{
    close(pd_fd);
    pd_fd = -1;
    return 0;
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_sendu(JNIEnv *env, jobject obj, jbyteArray buffer, jlong buflen)
{
    if (buffer == NULL) return 1;
    return write_len(env, pd_fd, buffer, buflen) == buflen ? 0 : 1;
}
