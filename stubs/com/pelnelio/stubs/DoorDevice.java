// Stand-in for the terminal's door, an output device of the device service ("device_manager"). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.pelnelio.device.Device;
import com.pelnelio.device.output.IDoorInterface;

/**
 * Stand-in for the terminal's door, an output device of the device service ("device_manager"),
 * which is not part of this SDK. It keeps whether the door is open, closed or held open.
 */
public class DoorDevice extends IDoorInterface.Stub {
    public static final String CLOSED = "closed";
    public static final String OPEN = "open";
    public static final String ALWAYS_OPEN = "always open";

    private static DoorDevice sInstance;

    private String mState = CLOSED;
    private boolean mDead;

    public static synchronized DoorDevice get() {
        if (sInstance == null) {
            sInstance = new DoorDevice();
        }
        return sInstance;
    }

    static void install() {
        DeviceService.get().putOutput(Device.Output.DOOR.ordinal(), get());
    }

    public synchronized void reset() {
        mState = CLOSED;
        mDead = false;
    }

    public synchronized String state() {
        return mState;
    }

    /**
     * The device service's process dies: the next call throws DeadObjectException, as a binder to a
     * dead process does, and the calls after it reach the restarted service.
     */
    public synchronized void die() {
        mDead = true;
    }

    private synchronized void set(String state) throws RemoteException {
        if (mDead) {
            mDead = false;
            throw new DeadObjectException();
        }
        mState = state;
    }

    @Override
    public void open() throws RemoteException {
        set(OPEN);
    }

    @Override
    public void close() throws RemoteException {
        set(CLOSED);
    }

    @Override
    public void alwaysOpen() throws RemoteException {
        set(ALWAYS_OPEN);
    }
}
