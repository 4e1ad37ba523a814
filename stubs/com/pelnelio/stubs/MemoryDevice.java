// Stand-in for the terminal's memory monitor, an output device of the device service ("device_manager"). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import android.os.IBinder;
import android.os.RemoteException;

import com.pelnelio.device.Device;
import com.pelnelio.device.output.memory.IMemory;
import com.pelnelio.device.output.memory.IMemoryUsageCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the terminal's memory monitor, an output device of the device service
 * ("device_manager"), which is not part of this SDK. It keeps the total and used bytes a test sets,
 * computes the usage in percent from them, and keeps one threshold per registered callback, which
 * it calls when the usage reaches that threshold.
 */
public class MemoryDevice extends IMemory.Stub {
    private static MemoryDevice sInstance;

    private long mTotal;
    private long mUsed;
    private final Map<IBinder, IMemoryUsageCallback> mCallbacks = new LinkedHashMap<>();
    private final Map<IBinder, Integer> mThresholds = new LinkedHashMap<>();

    public static synchronized MemoryDevice get() {
        if (sInstance == null) {
            sInstance = new MemoryDevice();
        }
        return sInstance;
    }

    static void install() {
        DeviceService.get().putOutput(Device.Output.MEMORY.ordinal(), get());
    }

    public synchronized void reset() {
        mTotal = 0;
        mUsed = 0;
        mCallbacks.clear();
        mThresholds.clear();
    }

    public synchronized int callbackCount() {
        return mCallbacks.size();
    }

    /** A new reading of the memory's size and its used part, in bytes. */
    public void setMemory(long total, long used) throws RemoteException {
        int usage;
        List<IMemoryUsageCallback> callbacks = new ArrayList<>();
        synchronized (this) {
            mTotal = total;
            mUsed = used;
            usage = getUsage();
            for (Map.Entry<IBinder, IMemoryUsageCallback> e : mCallbacks.entrySet()) {
                if (usage >= mThresholds.get(e.getKey())) {
                    callbacks.add(e.getValue());
                }
            }
        }
        for (IMemoryUsageCallback cb : callbacks) {
            cb.onUsageExceeded(usage);
        }
    }

    @Override
    public synchronized int getUsage() {
        return mTotal <= 0 ? 0 : (int) (mUsed * 100 / mTotal);
    }

    @Override
    public synchronized long getTotal() {
        return mTotal;
    }

    /** A callback registered again takes the new threshold. */
    @Override
    public synchronized boolean registerUsageCallback(int usage, IMemoryUsageCallback cb) {
        if (cb == null || usage < 0 || usage > 100) {
            return false;
        }
        mCallbacks.put(cb.asBinder(), cb);
        mThresholds.put(cb.asBinder(), usage);
        return true;
    }

    @Override
    public synchronized boolean unregisterUsageCallback(int usage, IMemoryUsageCallback cb) {
        if (cb == null || mCallbacks.remove(cb.asBinder()) == null) {
            return false;
        }
        mThresholds.remove(cb.asBinder());
        return true;
    }
}
