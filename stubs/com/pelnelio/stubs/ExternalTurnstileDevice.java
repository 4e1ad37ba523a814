// Stand-in for the terminal's external turnstile, an output device of the device service ("device_manager"). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import android.os.IBinder;
import android.os.RemoteException;

import com.pelnelio.device.Device;
import com.pelnelio.device.output.gate.IExternalTurnstile;
import com.pelnelio.device.output.gate.IExternalTurnstileCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the terminal's external turnstile, an output device of the device service
 * ("device_manager"), which is not part of this SDK: a gate driven by the app. It passes the gate
 * requests a test raises to the registered callbacks and answers with the last callback's answer
 * (-1 with none), and keeps the alarms the app triggers; an alarm id must be above 0.
 */
public class ExternalTurnstileDevice extends IExternalTurnstile.Stub {
    private static ExternalTurnstileDevice sInstance;

    private final Map<IBinder, IExternalTurnstileCallback> mCallbacks = new LinkedHashMap<>();
    private final List<Integer> mAlarms = new ArrayList<>();

    /** One gate request, as the service sends it to a callback. */
    public interface Request {
        int send(IExternalTurnstileCallback cb) throws RemoteException;
    }

    public static synchronized ExternalTurnstileDevice get() {
        if (sInstance == null) {
            sInstance = new ExternalTurnstileDevice();
        }
        return sInstance;
    }

    static void install() {
        DeviceService.get().putOutput(Device.Output.EXTERNAL_TURNSTILE.ordinal(), get());
    }

    public synchronized void reset() {
        mCallbacks.clear();
        mAlarms.clear();
    }

    /** The alarms triggered so far, in order. */
    public synchronized List<Integer> alarms() {
        return new ArrayList<>(mAlarms);
    }

    public synchronized int callbackCount() {
        return mCallbacks.size();
    }

    /** The gate asks the app, e.g. {@code request(cb -> cb.onOpen())}. */
    public int request(Request request) throws RemoteException {
        List<IExternalTurnstileCallback> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<>(mCallbacks.values());
        }
        int answer = -1;
        for (IExternalTurnstileCallback cb : callbacks) {
            answer = request.send(cb);
        }
        return answer;
    }

    @Override
    public synchronized int triggerAlarm(int id) {
        if (id <= 0) {
            return -1;
        }
        mAlarms.add(id);
        return 0;
    }

    @Override
    public synchronized int triggerBatchAlarms(int[] ids) {
        if (ids == null) {
            return -1;
        }
        for (int id : ids) {
            if (id <= 0) {
                return -1;
            }
        }
        for (int id : ids) {
            mAlarms.add(id);
        }
        return 0;
    }

    @Override
    public synchronized void registerTurnstileCallback(IExternalTurnstileCallback cb) {
        mCallbacks.put(cb.asBinder(), cb);
    }

    @Override
    public synchronized void unregisterTurnstileCallback(IExternalTurnstileCallback cb) {
        mCallbacks.remove(cb.asBinder());
    }
}
