// Stand-in for the terminal's face-record service ("record"). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import android.os.RemoteException;

import com.pelnelio.face.record.IDataChange;
import com.pelnelio.face.record.IRecordListener;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the terminal's face-record service ("record"), which is not part of this SDK.
 * It keeps the registered listeners and tells them of the record changes a test pushes.
 */
public class RecordService extends IDataChange.Stub {
    private static RecordService sInstance;

    private final List<IRecordListener> mListeners = new ArrayList<>();

    public static synchronized RecordService get() {
        if (sInstance == null) {
            sInstance = new RecordService();
        }
        return sInstance;
    }

    static void install() {
        ShadowServiceManager.addBinderService("record", IDataChange.class, get());
    }

    /** Tells every listener that the record id changed by action. */
    public synchronized void change(long id, int action) throws RemoteException {
        for (IRecordListener l : mListeners) {
            l.dataChangeLister(id, action);
        }
    }

    /** Tells every listener that all records were cleared. */
    public synchronized void clear() throws RemoteException {
        for (IRecordListener l : mListeners) {
            l.clearRecord();
        }
    }

    @Override
    public synchronized void registerCallback(IRecordListener callback) {
        if (!mListeners.contains(callback)) {
            mListeners.add(callback);
        }
    }

    @Override
    public synchronized void unregisterCallback(IRecordListener callback) {
        mListeners.remove(callback);
    }
}
