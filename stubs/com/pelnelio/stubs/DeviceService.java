// Stand-in for the terminal's device service ("device_manager"). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;

import com.pelnelio.device.Device;
import com.pelnelio.device.DeviceManager;
import com.pelnelio.device.DeviceTypes;
import com.pelnelio.device.IDeviceManager;
import com.pelnelio.device.IDeviceManagerClient;
import com.pelnelio.device.input.IDataAvailable;
import com.pelnelio.device.input.IDeviceStatusChange;
import com.pelnelio.device.input.MatchResult;
import com.pelnelio.device.input.devices.BBoxIDCard;
import com.pelnelio.device.input.devices.DeviceWraper;
import com.pelnelio.device.input.devices.FingerPrint;
import com.pelnelio.device.output.virtual.IVirtualDevice;
import com.pelnelio.device.output.virtual.IVirtualDeviceManager;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the terminal's device service ("device_manager"), which is not part of this SDK.
 * It keeps what it is told (clients, data and status listeners, each app's input switches, reader
 * modes), hands out the output device binders put in it (the virtual device manager among them),
 * and lets a test push what the readers would send: reader data and connect/disconnect notices.
 * An app is told apart by Binder.getCallingPid() (ShadowBinder.setCallingPid in a test).
 */
public class DeviceService extends IDeviceManager.Stub {
    private static DeviceService sInstance;

    /** Output device binders by Output ordinal, handed out by acquireOutDevice. */
    private final Map<Integer, IBinder> mOutputs = new HashMap<>();

    private final List<IDeviceManagerClient> mClients = new ArrayList<>();
    /** Data listeners by Input ordinal, and the pid of the app that registered each. */
    private final Map<Integer, List<IDataAvailable>> mListeners = new HashMap<>();
    private final Map<IBinder, Integer> mListenerPids = new HashMap<>();
    private final List<IDeviceStatusChange> mStatusListeners = new ArrayList<>();
    /** Each app's all-input switch by pid, and its per-input switches (pid, then Input ordinal). */
    private final Map<Integer, Boolean> mAllInput = new HashMap<>();
    private final Map<Integer, Map<Integer, Boolean>> mInput = new HashMap<>();
    /** Virtual devices registered through IVirtualDeviceManager; they get every listener and switch. */
    private final List<IVirtualDevice> mVirtualDevices = new ArrayList<>();
    private final List<DeathRecipient> mDeathRecipients = new ArrayList<>();

    /** Reader state: modes by Input ordinal, readers told disconnected, the last card and finger read. */
    private final Map<Integer, Integer> mModes = new HashMap<>();
    private final Set<Integer> mUnplugged = new HashSet<>();
    private BBoxIDCard mLastIdCard;
    private FingerPrint mLastFingerPrint;

    private DeviceService() {
        mOutputs.put(Device.Output.VIRTUAL.ordinal(), new VirtualDeviceManager());
    }

    public static synchronized DeviceService get() {
        if (sInstance == null) {
            sInstance = new DeviceService();
        }
        return sInstance;
    }

    /**
     * Registers the service. Robolectric hands out a plain Binder with the stand-in attached, whose
     * death recipients it holds only weakly; the stand-in is made that Binder itself, so that
     * DeviceManager links to its death here and kill() reaches it.
     */
    static void install() {
        ShadowServiceManager.addBinderService(DeviceManager.SERVICE_NAME, IDeviceManager.class, get());
        Map<String, Object> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
        ReflectionHelpers.setField(services.get(DeviceManager.SERVICE_NAME), "cachedBinder", get());
    }

    /**
     * Forgets the readers' state (modes, disconnected readers, last card and finger read).
     * Registrations mirror the SDK's process-wide DeviceManager, which keeps them, so they stay:
     * unregister through DeviceManager instead.
     */
    public synchronized void reset() {
        mModes.clear();
        mUnplugged.clear();
        mLastIdCard = null;
        mLastFingerPrint = null;
    }

    /**
     * Pushes what a reader read, as the service sends it: wrapped in a DeviceWraper and passed
     * through a Parcel, to each listener registered for the type whose app has that input on.
     * Called in the caller's thread; returns how many listeners got it.
     */
    public int pushData(Device.Input type, Parcelable data) throws RemoteException {
        List<IDataAvailable> targets = new ArrayList<>();
        synchronized (this) {
            if (type == Device.Input.IDCARD) {
                mLastIdCard = (BBoxIDCard) data;
            } else if (type == Device.Input.FINGERPRINT) {
                mLastFingerPrint = (FingerPrint) data;
            }
            for (IDataAvailable listener : listeners(type.ordinal())) {
                if (isEnabled(mListenerPids.get(listener.asBinder()), type.ordinal())) {
                    targets.add(listener);
                }
            }
        }
        for (IDataAvailable listener : targets) {
            listener.onDataAvailable(type.ordinal(), StandIns.copy(DeviceWraper.create(type, data), DeviceWraper.CREATOR));
        }
        return targets.size();
    }

    /** Tells the status listeners an input device was connected or disconnected ((1 << 24) | ordinal). */
    public void pushStatus(Device.Input type, boolean connected) throws RemoteException {
        synchronized (this) {
            if (connected) {
                mUnplugged.remove(type.ordinal());
            } else {
                mUnplugged.add(type.ordinal());
            }
        }
        notifyStatus((1 << 24) | type.ordinal(), connected);
    }

    /** Tells the status listeners an output device was connected or disconnected (bare ordinal). */
    public void pushStatus(Device.Output type, boolean connected) throws RemoteException {
        notifyStatus(type.ordinal(), connected);
    }

    /**
     * Kills the service as if its process died: it forgets its clients, listeners, switches,
     * virtual devices and reader state (not the output binders put in it), then calls the death
     * recipients linked to it, in the caller's thread.
     */
    public void kill() {
        List<DeathRecipient> recipients;
        synchronized (this) {
            reset();
            mClients.clear();
            mListeners.clear();
            mListenerPids.clear();
            mStatusListeners.clear();
            mAllInput.clear();
            mInput.clear();
            mVirtualDevices.clear();
            recipients = new ArrayList<>(mDeathRecipients);
            mDeathRecipients.clear();
        }
        for (DeathRecipient recipient : recipients) {
            recipient.binderDied();
        }
    }

    /**
     * Android's Binder ignores linkToDeath on a local object. Here the recipient is kept until
     * kill() calls it and drops it.
     */
    @Override
    public synchronized void linkToDeath(DeathRecipient recipient, int flags) {
        mDeathRecipients.add(recipient);
    }

    /**
     * Android's Binder always returns true here. Here it returns false for a recipient that was
     * never linked, or that was already dropped by kill().
     */
    @Override
    public synchronized boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return mDeathRecipients.remove(recipient);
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
    public synchronized void addClient(IDeviceManagerClient client) {
        if (client != null && !mClients.contains(client)) {
            mClients.add(client);
        }
    }

    @Override
    public void registerDataAvailableListener(DeviceTypes types, IDataAvailable listener) throws RemoteException {
        int pid = Binder.getCallingPid();
        List<Integer> added = new ArrayList<>();
        synchronized (this) {
            mListenerPids.put(listener.asBinder(), pid);
            for (Device.Input type : types.getInputDeviceTypes()) {
                List<IDataAvailable> listeners = mListeners.get(type.ordinal());
                if (listeners == null) {
                    listeners = new ArrayList<>();
                    mListeners.put(type.ordinal(), listeners);
                }
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                    added.add(type.ordinal());
                }
            }
        }
        for (IVirtualDevice device : virtualDevices()) {
            for (int type : added) {
                device.registerDataAvailableListener(type, pid, listener);
            }
        }
    }

    @Override
    public void unregisterDataAvailableListener(int type, IDataAvailable listener) throws RemoteException {
        Integer pid;
        boolean last = true;
        synchronized (this) {
            if (!listeners(type).remove(listener)) {
                return;
            }
            for (List<IDataAvailable> listeners : mListeners.values()) {
                last &= !listeners.contains(listener);
            }
            pid = last ? mListenerPids.remove(listener.asBinder()) : mListenerPids.get(listener.asBinder());
        }
        for (IVirtualDevice device : virtualDevices()) {
            device.unregisterDataAvailableListener(type, listener);
            if (last) {
                device.clearRecords(listener, pid);
            }
        }
    }

    @Override
    public synchronized void registerDeviceStatusChangeListener(IDeviceStatusChange listener) {
        if (listener != null && !mStatusListeners.contains(listener)) {
            mStatusListeners.add(listener);
        }
    }

    @Override
    public synchronized void unregisterDeviceStatusChangeListener(IDeviceStatusChange listener) {
        mStatusListeners.remove(listener);
    }

    @Override
    public void disableOrEnableAllInput(boolean enable) throws RemoteException {
        int pid = Binder.getCallingPid();
        synchronized (this) {
            mAllInput.put(pid, enable);
        }
        for (IVirtualDevice device : virtualDevices()) {
            device.disableOrEnableAllInput(pid, enable);
        }
    }

    @Override
    public void disableOrEnableInput(int type, boolean enable) throws RemoteException {
        int pid = Binder.getCallingPid();
        synchronized (this) {
            Map<Integer, Boolean> inputs = mInput.get(pid);
            if (inputs == null) {
                inputs = new HashMap<>();
                mInput.put(pid, inputs);
            }
            inputs.put(type, enable);
        }
        for (IVirtualDevice device : virtualDevices()) {
            device.disableOrEnableInput(pid, type, enable);
        }
    }

    /** Takes a reader mode (MODE_LOOP_READ or MODE_TRIGGER_READ) for a real input type. */
    @Override
    public synchronized boolean setDeviceLoopMode(int type, int mode) {
        boolean valid = type > Device.Input.NONE.ordinal() && type < Device.Input.MAX.ordinal()
                && (mode == Device.MODE_LOOP_READ || mode == Device.MODE_TRIGGER_READ);
        if (valid) {
            mModes.put(type, mode);
        }
        return valid;
    }

    /** The mode last set, -1 if none. */
    @Override
    public synchronized int getDeviceLoopMode(int type) {
        Integer mode = mModes.get(type);
        return mode == null ? -1 : mode;
    }

    /** A read on demand is taken by a connected reader in trigger mode. */
    @Override
    public synchronized boolean read(int type) {
        return !mUnplugged.contains(type) && getDeviceLoopMode(type) == Device.MODE_TRIGGER_READ;
    }

    /** The output types that acquireOutDevice has a binder for. */
    @Override
    public synchronized DeviceTypes getOutputDevices() {
        DeviceTypes types = new DeviceTypes();
        for (int type : new TreeSet<>(mOutputs.keySet())) {
            if (mOutputs.get(type) != null) {
                types.addDeviceType(Device.Output.values()[type]);
            }
        }
        return types;
    }

    /**
     * Matches the last finger read against the fingerprint templates of the last ID card read
     * (the card's bytes cut into templates of the finger's length): index of the equal template
     * and score 100, or index -1 and score 0; a missing reader or read gives its error code.
     */
    @Override
    public synchronized MatchResult matchFingerPrint() {
        MatchResult result = new MatchResult();
        if (mUnplugged.contains(Device.Input.IDCARD.ordinal())) {
            result.setResultCode(MatchResult.IDCARD_NO_DEV);
        } else if (mUnplugged.contains(Device.Input.FINGERPRINT.ordinal())) {
            result.setResultCode(MatchResult.FINGERPRINT_NO_DEV);
        } else if (mLastIdCard == null) {
            result.setResultCode(MatchResult.IDCARD_NOT_DETECTED);
        } else if (mLastFingerPrint == null || mLastFingerPrint.getFeatures() == null) {
            result.setResultCode(MatchResult.FINGERPRINT_NOT_DETECTED);
        } else {
            byte[] finger = mLastFingerPrint.getFeatures();
            byte[] card = mLastIdCard.getFP() == null ? new byte[0] : mLastIdCard.getFP();
            result.setResultCode(MatchResult.OK);
            result.setIndex(-1);
            for (int i = 0; finger.length > 0 && (i + 1) * finger.length <= card.length; i++) {
                if (Arrays.equals(finger, Arrays.copyOfRange(card, i * finger.length, (i + 1) * finger.length))) {
                    result.setIndex(i);
                    result.setScore(100);
                    break;
                }
            }
            result.setPhoto(mLastFingerPrint.getPhoto());
        }
        return result;
    }

    private List<IDataAvailable> listeners(int type) {
        List<IDataAvailable> listeners = mListeners.get(type);
        return listeners == null ? new ArrayList<IDataAvailable>() : listeners;
    }

    /** The all-input switch off wins; else the input's own switch; on when never told. */
    private boolean isEnabled(Integer pid, int type) {
        if (Boolean.FALSE.equals(mAllInput.get(pid))) {
            return false;
        }
        Map<Integer, Boolean> inputs = mInput.get(pid);
        return inputs == null || !Boolean.FALSE.equals(inputs.get(type));
    }

    private synchronized List<IVirtualDevice> virtualDevices() {
        return new ArrayList<>(mVirtualDevices);
    }

    private void notifyStatus(int type, boolean connected) throws RemoteException {
        List<IDeviceStatusChange> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(mStatusListeners);
        }
        for (IDeviceStatusChange listener : listeners) {
            listener.onDeviceStatusChanged(type, connected);
        }
    }

    /** Registers an app's virtual device and gives it every listener and switch kept so far. */
    private class VirtualDeviceManager extends IVirtualDeviceManager.Stub {
        @Override
        public void registerVirtualDevice(IVirtualDevice device) throws RemoteException {
            Map<Integer, List<IDataAvailable>> listeners = new HashMap<>();
            Map<IBinder, Integer> pids;
            Map<Integer, Boolean> allInput;
            Map<Integer, Map<Integer, Boolean>> input = new HashMap<>();
            synchronized (DeviceService.this) {
                for (IVirtualDevice known : mVirtualDevices) {
                    if (known.asBinder() == device.asBinder()) {
                        mVirtualDevices.remove(known);
                        break;
                    }
                }
                mVirtualDevices.add(device);
                for (Map.Entry<Integer, List<IDataAvailable>> e : mListeners.entrySet()) {
                    listeners.put(e.getKey(), new ArrayList<>(e.getValue()));
                }
                pids = new HashMap<>(mListenerPids);
                allInput = new HashMap<>(mAllInput);
                for (Map.Entry<Integer, Map<Integer, Boolean>> e : mInput.entrySet()) {
                    input.put(e.getKey(), new HashMap<>(e.getValue()));
                }
            }
            for (Map.Entry<Integer, List<IDataAvailable>> e : listeners.entrySet()) {
                for (IDataAvailable listener : e.getValue()) {
                    device.registerDataAvailableListener(e.getKey(), pids.get(listener.asBinder()), listener);
                }
            }
            for (Map.Entry<Integer, Boolean> e : allInput.entrySet()) {
                device.disableOrEnableAllInput(e.getKey(), e.getValue());
            }
            for (Map.Entry<Integer, Map<Integer, Boolean>> e : input.entrySet()) {
                for (Map.Entry<Integer, Boolean> type : e.getValue().entrySet()) {
                    device.disableOrEnableInput(e.getKey(), type.getKey(), type.getValue());
                }
            }
        }
    }
}
