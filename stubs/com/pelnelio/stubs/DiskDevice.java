// Stand-in for the terminal's disk monitor, an output device of the device service ("device_manager"). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import android.os.IBinder;
import android.os.RemoteException;

import com.pelnelio.device.Device;
import com.pelnelio.device.output.disk.IDisk;
import com.pelnelio.device.output.disk.IDiskUsageCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the terminal's disk monitor, an output device of the device service
 * ("device_manager"), which is not part of this SDK. Per path and callback it keeps a watch: the
 * highest low bound and the lowest high bound registered. A usage a test sets for a path calls each
 * watch of that path it reaches. Unregistering clears the low side when given a low bound other
 * than 0, the high side likewise, and drops a watch left with neither.
 */
public class DiskDevice extends IDisk.Stub {
    private static DiskDevice sInstance;

    private final Map<String, Map<IBinder, Watch>> mWatches = new HashMap<>();

    private static final class Watch {
        final IDiskUsageCallback callback;
        Integer low;
        Integer high;

        Watch(IDiskUsageCallback callback) {
            this.callback = callback;
        }
    }

    public static synchronized DiskDevice get() {
        if (sInstance == null) {
            sInstance = new DiskDevice();
        }
        return sInstance;
    }

    static void install() {
        DeviceService.get().putOutput(Device.Output.DISK.ordinal(), get());
    }

    public synchronized void reset() {
        mWatches.clear();
    }

    /** The watches kept for the path. */
    public synchronized int watchCount(String path) {
        Map<IBinder, Watch> watches = mWatches.get(path);
        return watches == null ? 0 : watches.size();
    }

    /** A new usage reading for the path, in percent. */
    public void setUsage(String path, int usage) throws RemoteException {
        List<Watch> exceeded = new ArrayList<>();
        List<Watch> deceeded = new ArrayList<>();
        synchronized (this) {
            Map<IBinder, Watch> watches = mWatches.get(path);
            if (watches == null) {
                return;
            }
            for (Watch w : watches.values()) {
                if (w.high != null && usage >= w.high) {
                    exceeded.add(w);
                } else if (w.low != null && usage <= w.low) {
                    deceeded.add(w);
                }
            }
        }
        for (Watch w : exceeded) {
            w.callback.onUsageExceed(path, usage);
        }
        for (Watch w : deceeded) {
            w.callback.onUsageDeceed(path, usage);
        }
    }

    @Override
    public synchronized boolean registerDiskUsageListener(String path, int minUsage, int maxUsage,
            IDiskUsageCallback cb) {
        if (path == null || cb == null || minUsage > maxUsage) {
            return false;
        }
        Map<IBinder, Watch> watches = mWatches.get(path);
        if (watches == null) {
            watches = new LinkedHashMap<>();
            mWatches.put(path, watches);
        }
        Watch w = watches.get(cb.asBinder());
        if (w == null) {
            w = new Watch(cb);
            watches.put(cb.asBinder(), w);
        }
        w.low = w.low == null ? minUsage : Math.max(w.low, minUsage);
        w.high = w.high == null ? maxUsage : Math.min(w.high, maxUsage);
        return true;
    }

    @Override
    public synchronized boolean unregisterDiskUsageListener(String path, int minUsage, int maxUsage,
            IDiskUsageCallback cb) {
        Map<IBinder, Watch> watches = mWatches.get(path);
        Watch w = watches == null || cb == null ? null : watches.get(cb.asBinder());
        if (w == null) {
            return false;
        }
        if (minUsage != 0) {
            w.low = null;
        }
        if (maxUsage != 0) {
            w.high = null;
        }
        if (w.low == null && w.high == null) {
            watches.remove(cb.asBinder());
            if (watches.isEmpty()) {
                mWatches.remove(path);
            }
        }
        return true;
    }
}
