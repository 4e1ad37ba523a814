package com.pelnelio.stubs;

import android.os.IBinder;

import com.pelnelio.device.DeviceManager;
import com.pelnelio.device.DeviceTypes;
import com.pelnelio.device.IDeviceManager;
import com.pelnelio.device.IDeviceManagerClient;
import com.pelnelio.device.input.IDataAvailable;
import com.pelnelio.device.input.IDeviceStatusChange;
import com.pelnelio.device.input.MatchResult;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the terminal's device service ("device_manager"), which is not part of this SDK.
 * It keeps what it is told and hands out the output device binders put in it.
 */
public class DeviceService extends IDeviceManager.Stub {
    private static DeviceService sInstance;

    /** Output device binders by Output ordinal, handed out by acquireOutDevice. */
    private final Map<Integer, IBinder> mOutputs = new HashMap<>();

    public static synchronized DeviceService get() {
        if (sInstance == null) {
            sInstance = new DeviceService();
        }
        return sInstance;
    }

    static void install() {
        ShadowServiceManager.addBinderService(DeviceManager.SERVICE_NAME, IDeviceManager.class, get());
    }

    /** Puts the binder that acquireOutDevice hands out for the output device type. */
    public synchronized void putOutput(int type, IBinder binder) {
        mOutputs.put(type, binder);
    }

    @Override
    public synchronized IBinder acquireOutDevice(int type) {
        return mOutputs.get(type);
    }

    @Override
    public void addClient(IDeviceManagerClient client) {
    }

    @Override
    public void registerDataAvailableListener(DeviceTypes types, IDataAvailable listener) {
    }

    @Override
    public void unregisterDataAvailableListener(int type, IDataAvailable listener) {
    }

    @Override
    public void registerDeviceStatusChangeListener(IDeviceStatusChange listener) {
    }

    @Override
    public void unregisterDeviceStatusChangeListener(IDeviceStatusChange listener) {
    }

    @Override
    public void disableOrEnableAllInput(boolean enable) {
    }

    @Override
    public void disableOrEnableInput(int type, boolean enable) {
    }

    @Override
    public boolean setDeviceLoopMode(int type, int mode) {
        return false;
    }

    @Override
    public int getDeviceLoopMode(int type) {
        return 0;
    }

    @Override
    public boolean read(int type) {
        return false;
    }

    @Override
    public DeviceTypes getOutputDevices() {
        return null;
    }

    @Override
    public MatchResult matchFingerPrint() {
        return null;
    }
}
