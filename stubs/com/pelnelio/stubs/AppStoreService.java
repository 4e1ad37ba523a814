// Stand-in for the terminal's app store service ("app_store"). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import android.os.RemoteException;

import com.pelnelio.appstore.IAppStoreManager;
import com.pelnelio.appstore.IProgressListener;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the terminal's app store service ("app_store"), which is not part of this SDK.
 * The device is unpaid: it offers nothing, and a download is answered at once as finished and
 * cancelled, unless a test offers an OTA (offer). A download of an offered OTA goes as far as
 * the test pushes it (progress); once complete, it may be applied once.
 */
public class AppStoreService extends IAppStoreManager.Stub {
    private static AppStoreService sInstance;

    private String mInfo;
    private long mSize;
    private boolean mDownloaded;
    private final List<IProgressListener> mListeners = new ArrayList<>();

    public static synchronized AppStoreService get() {
        if (sInstance == null) {
            sInstance = new AppStoreService();
        }
        return sInstance;
    }

    static void install() {
        ShadowServiceManager.addBinderService("app_store", IAppStoreManager.class, get());
    }

    public synchronized void reset() {
        mInfo = null;
        mSize = 0;
        mDownloaded = false;
        mListeners.clear();
    }

    /** Offers an OTA of the given size, described by info. */
    public synchronized void offer(String info, long size) {
        mInfo = info;
        mSize = size;
        mDownloaded = false;
    }

    /** Tells every download listener that done bytes of the offered OTA are in. */
    public synchronized void progress(long done) throws RemoteException {
        boolean finish = done >= mSize;
        for (IProgressListener l : new ArrayList<>(mListeners)) {
            l.onProgress(done, mSize, finish, false);
        }
        if (finish) {
            mDownloaded = true;
            mListeners.clear();
        }
    }

    @Override
    public void licenseUpdated() {
    }

    @Override
    public synchronized boolean anyOTA() {
        return mInfo != null && !mDownloaded;
    }

    @Override
    public synchronized boolean anyDownloadedOTA() {
        return mDownloaded;
    }

    @Override
    public synchronized void downloadOTA(IProgressListener listener) throws RemoteException {
        if (mInfo == null) {
            listener.onProgress(0, 0, true, true);
        } else if (mDownloaded) {
            listener.onProgress(mSize, mSize, true, false);
        } else {
            mListeners.add(listener);
        }
    }

    @Override
    public synchronized boolean removeDownListener(IProgressListener listener) {
        return mListeners.remove(listener);
    }

    @Override
    public synchronized boolean applyOTA(String location) {
        if (!mDownloaded || location == null) {
            return false;
        }
        reset();
        return true;
    }

    @Override
    public synchronized String getOTAInfo() {
        return mInfo;
    }
}
