// Stand-in for the terminal's CPU monitor, an output device of the device service ("device_manager"). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import android.os.IBinder;
import android.os.RemoteException;

import com.pelnelio.device.Device;
import com.pelnelio.device.output.cpu.ICpu;
import com.pelnelio.device.output.cpu.ICpuTemperatureCallback;
import com.pelnelio.device.output.cpu.ICpuUsageCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the terminal's CPU monitor, an output device of the device service
 * ("device_manager"), which is not part of this SDK. It keeps the usage and temperature a test sets
 * and one low/high range per registered callback, and calls each callback whose range a new
 * reading reaches: exceeded at or above its high bound, deceeded at or below its low bound.
 */
public class CpuDevice extends ICpu.Stub {
    private static CpuDevice sInstance;

    private int mUsage;
    private int mTemperature;
    private final Map<IBinder, Range<ICpuUsageCallback>> mUsageCallbacks = new LinkedHashMap<>();
    private final Map<IBinder, Range<ICpuTemperatureCallback>> mTemperatureCallbacks = new LinkedHashMap<>();

    private static final class Range<T> {
        final T callback;
        final int low;
        final int high;

        Range(T callback, int low, int high) {
            this.callback = callback;
            this.low = low;
            this.high = high;
        }
    }

    public static synchronized CpuDevice get() {
        if (sInstance == null) {
            sInstance = new CpuDevice();
        }
        return sInstance;
    }

    static void install() {
        DeviceService.get().putOutput(Device.Output.CPU.ordinal(), get());
    }

    public synchronized void reset() {
        mUsage = 0;
        mTemperature = 0;
        mUsageCallbacks.clear();
        mTemperatureCallbacks.clear();
    }

    /** The callbacks registered for usage alerts. */
    public synchronized int usageCallbackCount() {
        return mUsageCallbacks.size();
    }

    /** The callbacks registered for temperature alerts. */
    public synchronized int temperatureCallbackCount() {
        return mTemperatureCallbacks.size();
    }

    /** A new usage reading, in percent. */
    public void setUsage(int usage) throws RemoteException {
        List<Range<ICpuUsageCallback>> ranges;
        synchronized (this) {
            mUsage = usage;
            ranges = new ArrayList<>(mUsageCallbacks.values());
        }
        for (Range<ICpuUsageCallback> r : ranges) {
            if (usage >= r.high) {
                r.callback.onUsageExceeded(usage);
            } else if (usage <= r.low) {
                r.callback.onUsageDeceeded(usage);
            }
        }
    }

    /** A new temperature reading, in degrees Celsius. */
    public void setTemperature(int temperature) throws RemoteException {
        List<Range<ICpuTemperatureCallback>> ranges;
        synchronized (this) {
            mTemperature = temperature;
            ranges = new ArrayList<>(mTemperatureCallbacks.values());
        }
        for (Range<ICpuTemperatureCallback> r : ranges) {
            if (temperature >= r.high) {
                r.callback.onTemperatureExceeded(temperature);
            } else if (temperature <= r.low) {
                r.callback.onTemperatureDeceed(temperature);
            }
        }
    }

    @Override
    public synchronized int getUsage() {
        return mUsage;
    }

    @Override
    public synchronized int getTemperature() {
        return mTemperature;
    }

    /** A callback registered again takes the new range; a range with low above high is refused. */
    @Override
    public synchronized boolean registerUsageCallback(int low, int high, ICpuUsageCallback cb) {
        if (cb == null || low > high) {
            return false;
        }
        mUsageCallbacks.put(cb.asBinder(), new Range<>(cb, low, high));
        return true;
    }

    @Override
    public synchronized boolean registerTemperatureCallback(int min, int max, ICpuTemperatureCallback cb) {
        if (cb == null || min > max) {
            return false;
        }
        mTemperatureCallbacks.put(cb.asBinder(), new Range<>(cb, min, max));
        return true;
    }

    @Override
    public synchronized boolean unregisterUsageCallback(int min, int max, ICpuUsageCallback cb) {
        return cb != null && mUsageCallbacks.remove(cb.asBinder()) != null;
    }

    @Override
    public synchronized boolean unregisterTemperatureCallback(int min, int max, ICpuTemperatureCallback cb) {
        return cb != null && mTemperatureCallbacks.remove(cb.asBinder()) != null;
    }
}
