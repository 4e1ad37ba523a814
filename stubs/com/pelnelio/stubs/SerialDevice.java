// Stand-in for the terminal's serial service, an output device of the device service ("device_manager"). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import android.os.IBinder;

import com.pelnelio.device.Device;
import com.pelnelio.device.IToken;
import com.pelnelio.device.output.serial.IBBoxSerial;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the terminal's serial service, an output device of the device service
 * ("device_manager"), which is not part of this SDK. It keeps one port per caller's token, with its
 * path and speed, and loops the bytes written to a port back to be read from it. Calls on a token
 * with no open port answer -1.
 */
public class SerialDevice extends IBBoxSerial.Stub {
    private static SerialDevice sInstance;

    private final Map<IBinder, Port> mPorts = new HashMap<>();

    private static final class Port {
        final String path;
        final int speed;
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        Port(String path, int speed) {
            this.path = path;
            this.speed = speed;
        }
    }

    public static synchronized SerialDevice get() {
        if (sInstance == null) {
            sInstance = new SerialDevice();
        }
        return sInstance;
    }

    static void install() {
        DeviceService.get().putOutput(Device.Output.SERIAL.ordinal(), get());
    }

    public synchronized void reset() {
        mPorts.clear();
    }

    /** The open ports, each as "path@speed". */
    public synchronized List<String> openPorts() {
        List<String> ports = new ArrayList<>();
        for (Port p : mPorts.values()) {
            ports.add(p.path + "@" + p.speed);
        }
        Collections.sort(ports);
        return ports;
    }

    /** Opening again on the same token reopens the port with the new path and speed. */
    @Override
    public synchronized int open(IToken token, String path, int speed) {
        if (token == null || path == null || speed <= 0) {
            return -1;
        }
        mPorts.put(token.asBinder(), new Port(path, speed));
        return 0;
    }

    /** Reads up to length of the bytes written before, oldest first. */
    @Override
    public synchronized int read(IToken token, byte[] buf, int length) {
        Port port = token == null ? null : mPorts.get(token.asBinder());
        if (port == null) {
            return -1;
        }
        byte[] pending = port.pending.toByteArray();
        int n = Math.min(Math.min(length, buf.length), pending.length);
        System.arraycopy(pending, 0, buf, 0, n);
        port.pending.reset();
        port.pending.write(pending, n, pending.length - n);
        return n;
    }

    @Override
    public synchronized int write(IToken token, byte[] buf, int length) {
        Port port = token == null ? null : mPorts.get(token.asBinder());
        if (port == null) {
            return -1;
        }
        int n = Math.min(length, buf.length);
        port.pending.write(buf, 0, n);
        return n;
    }

    @Override
    public synchronized int close(IToken token) {
        return token != null && mPorts.remove(token.asBinder()) != null ? 0 : -1;
    }
}
