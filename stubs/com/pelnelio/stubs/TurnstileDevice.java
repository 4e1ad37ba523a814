// Stand-in for the terminal's turnstile, an output device of the device service ("device_manager"). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import android.os.IBinder;
import android.os.RemoteException;

import com.pelnelio.device.Device;
import com.pelnelio.device.output.gate.IAlarmCallback;
import com.pelnelio.device.output.gate.ITurnstile;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the terminal's turnstile, an output device of the device service
 * ("device_manager"), which is not part of this SDK. It keeps the gate's state, its configuration
 * (read from key=value files, with the timeout under "timeout") and the alarm callbacks, which it
 * calls when a test raises an alarm.
 */
public class TurnstileDevice extends ITurnstile.Stub {
    public static final String CLOSED = "closed";
    public static final String OPEN = "open";
    public static final String LEFT_OPEN = "left open";
    public static final String RIGHT_OPEN = "right open";

    private static TurnstileDevice sInstance;

    private String mState = CLOSED;
    private final Map<String, String> mConfigs = new HashMap<>();
    private final Map<IBinder, IAlarmCallback> mCallbacks = new LinkedHashMap<>();

    public static synchronized TurnstileDevice get() {
        if (sInstance == null) {
            sInstance = new TurnstileDevice();
        }
        return sInstance;
    }

    static void install() {
        DeviceService.get().putOutput(Device.Output.TURNSTILE.ordinal(), get());
    }

    public synchronized void reset() {
        mState = CLOSED;
        mConfigs.clear();
        mCallbacks.clear();
    }

    public synchronized String state() {
        return mState;
    }

    public synchronized int callbackCount() {
        return mCallbacks.size();
    }

    /** The turnstile raises an alarm. */
    public void raiseAlarm(int id) throws RemoteException {
        for (IAlarmCallback cb : callbacks()) {
            cb.onAlarm(id);
        }
    }

    /** The turnstile raises several alarms at once. */
    public void raiseBatchAlarms(int[] ids) throws RemoteException {
        for (IAlarmCallback cb : callbacks()) {
            cb.onBatchAlarms(ids);
        }
    }

    private synchronized List<IAlarmCallback> callbacks() {
        return new ArrayList<>(mCallbacks.values());
    }

    @Override
    public synchronized void registerAlarmCallback(IAlarmCallback cb) {
        mCallbacks.put(cb.asBinder(), cb);
    }

    @Override
    public synchronized void unregisterAlarmCallback(IAlarmCallback cb) {
        mCallbacks.remove(cb.asBinder());
    }

    /** Reads key=value lines from the file into the configuration; -1 if it cannot be read. */
    @Override
    public synchronized int importConfig(String file) {
        Properties props = new Properties();
        try (Reader in = new FileReader(file)) {
            props.load(in);
        } catch (IOException | NullPointerException e) {
            return -1;
        }
        for (String key : props.stringPropertyNames()) {
            mConfigs.put(key, props.getProperty(key));
        }
        return 0;
    }

    /** Refuses a negative timeout with -1. */
    @Override
    public synchronized int setTimeout(int timeout) {
        if (timeout < 0) {
            return -1;
        }
        mConfigs.put("timeout", String.valueOf(timeout));
        return 0;
    }

    @Override
    public synchronized Map getConfigs() {
        return new HashMap<>(mConfigs);
    }

    @Override
    public synchronized int open() {
        mState = OPEN;
        return 0;
    }

    @Override
    public synchronized int leftOpen() {
        mState = LEFT_OPEN;
        return 0;
    }

    @Override
    public synchronized int rightOpen() {
        mState = RIGHT_OPEN;
        return 0;
    }

    @Override
    public synchronized int close() {
        mState = CLOSED;
        return 0;
    }
}
