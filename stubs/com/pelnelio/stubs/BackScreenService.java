// Stand-in for the terminal's back screen service ("backscreen"). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import android.os.Bundle;
import android.os.RemoteException;

import com.pelnelio.backscreen.BackScreenManager;
import com.pelnelio.backscreen.IBackScreenClient;
import com.pelnelio.backscreen.IBackScreenManager;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the terminal's back screen service ("backscreen"), which is not part of this SDK.
 * It keeps the registered client and whether the back screen is shown, and tells the client of
 * each change under the client's own id.
 */
public class BackScreenService extends IBackScreenManager.Stub {
    private static BackScreenService sInstance;

    private IBackScreenClient mClient;
    private boolean mShown;

    public static synchronized BackScreenService get() {
        if (sInstance == null) {
            sInstance = new BackScreenService();
        }
        return sInstance;
    }

    static void install() {
        ShadowServiceManager.addBinderService(BackScreenManager.SERVICE_NAME, IBackScreenManager.class, get());
    }

    /** Forgets the shown state, as a restarted service would; the client stays. */
    public synchronized void reset() {
        mShown = false;
    }

    public synchronized IBackScreenClient client() {
        return mClient;
    }

    public synchronized boolean isShown() {
        return mShown;
    }

    @Override
    public synchronized void registerBackScreenClient(IBackScreenClient client) throws RemoteException {
        mClient = client;
        client.onRegistered(new Bundle());
    }

    @Override
    public synchronized int testColor(int color) {
        return mClient == null ? BackScreenManager.STATUS_ERROR : BackScreenManager.STATUS_OK;
    }

    @Override
    public synchronized int showBackScreen(boolean show) throws RemoteException {
        if (mClient == null) {
            return BackScreenManager.STATUS_ERROR;
        }
        mShown = show;
        mClient.onClientStatusChanged(mClient.getClientId(),
                show ? BackScreenManager.STATUS_SHOW : BackScreenManager.STATUS_DISMISS);
        return BackScreenManager.STATUS_OK;
    }
}
