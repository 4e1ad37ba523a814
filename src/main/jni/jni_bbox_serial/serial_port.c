/*
 * Natives of com.pelnelio.device.serial.SerialPort: a raw termios port at a given speed.
 * read waits at most a tenth of a second, so a reader thread comes back now and then.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(int baudRate)
{
    switch (baudRate) {
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 921600: return B921600;
    default: return 0;
    }
}

static void throw_io(JNIEnv *env, const char *what)
{
    char message[256];
    snprintf(message, sizeof(message), "%s: %s", what, strerror(errno));
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

JNIEXPORT jint JNICALL Java_com_pelnelio_device_serial_SerialPort_native_1open(
        JNIEnv *env, jobject self, jstring port, jint baudRate)
{
    speed_t speed = to_speed(baudRate);
    if (port == NULL || speed == 0) {
        errno = EINVAL;
        throw_io(env, "bad port or speed");
        return -1;
    }
    const char *path = (*env)->GetStringUTFChars(env, port, NULL);
    int fd = open(path, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, port, path);
    if (fd < 0) {
        throw_io(env, "open");
        return -1;
    }
    struct termios tio;
    if (tcgetattr(fd, &tio) != 0) {
        throw_io(env, "tcgetattr");
        close(fd);
        return -1;
    }
    cfmakeraw(&tio);
    cfsetispeed(&tio, speed);
    cfsetospeed(&tio, speed);
    tio.c_cflag |= CLOCAL | CREAD;
    tio.c_cc[VMIN] = 0;
    tio.c_cc[VTIME] = 0;
    if (tcsetattr(fd, TCSANOW, &tio) != 0) {
        throw_io(env, "tcsetattr");
        close(fd);
        return -1;
    }
    tcflush(fd, TCIOFLUSH);
    return fd;
}

JNIEXPORT jint JNICALL Java_com_pelnelio_device_serial_SerialPort_native_1close(
        JNIEnv *env, jobject self, jint fd)
{
    return fd < 0 ? -1 : close(fd);
}

JNIEXPORT jint JNICALL Java_com_pelnelio_device_serial_SerialPort_native_1read(
        JNIEnv *env, jobject self, jint fd, jbyteArray buffer, jint length)
{
    if (fd < 0 || buffer == NULL || length <= 0) {
        usleep(10000);
        return -1;
    }
    struct pollfd pfd = { .fd = fd, .events = POLLIN };
    int ready = poll(&pfd, 1, 100);
    if (ready <= 0 || !(pfd.revents & POLLIN)) {
        if (ready > 0) {
            usleep(10000);
        }
        return 0;
    }
    jsize size = (*env)->GetArrayLength(env, buffer);
    jbyte bytes[4096];
    int want = length < size ? length : size;
    if (want > (int) sizeof(bytes)) {
        want = sizeof(bytes);
    }
    ssize_t n = read(fd, bytes, want);
    if (n > 0) {
        (*env)->SetByteArrayRegion(env, buffer, 0, (jsize) n, bytes);
    }
    return n < 0 ? (errno == EAGAIN || errno == EINTR ? 0 : -1) : (jint) n;
}

JNIEXPORT jint JNICALL Java_com_pelnelio_device_serial_SerialPort_native_1write(
        JNIEnv *env, jobject self, jint fd, jbyteArray buffer, jint length)
{
    if (fd < 0 || buffer == NULL || length <= 0) {
        return -1;
    }
    jsize size = (*env)->GetArrayLength(env, buffer);
    int total = length < size ? length : size;
    jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    int written = 0;
    while (written < total) {
        ssize_t n = write(fd, bytes + written, total - written);
        if (n < 0) {
            if (errno == EINTR || errno == EAGAIN) {
                continue;
            }
            break;
        }
        written += n;
    }
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
    return written;
}

JNIEXPORT jint JNICALL Java_com_pelnelio_device_serial_SerialPort_native_1send_1break(
        JNIEnv *env, jobject self, jint fd)
{
    return fd < 0 ? -1 : tcsendbreak(fd, 0);
}
