// Stand-in for the terminal's watermark service ("watermark"). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import com.pelnelio.license.IWatermarkManager;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the terminal's watermark service ("watermark"), which is not part of this SDK.
 * It holds no watermark and refuses every import: a watermark it is given is kept as failed
 * (status 0), one it was never given has no settled status (-1).
 */
public class WatermarkService extends IWatermarkManager.Stub {
    private static WatermarkService sInstance;

    private final Set<String> mRefused = new HashSet<>();

    public static synchronized WatermarkService get() {
        if (sInstance == null) {
            sInstance = new WatermarkService();
        }
        return sInstance;
    }

    static void install() {
        ShadowServiceManager.addBinderService("watermark", IWatermarkManager.class, get());
    }

    @Override
    public synchronized void watermarkUpdated(String watermark) {
        mRefused.add(watermark);
    }

    @Override
    public synchronized int getImportStatus(String watermark) {
        return mRefused.contains(watermark) ? 0 : -1;
    }

    @Override
    public synchronized boolean tryImport(String watermark) {
        mRefused.add(watermark);
        return false;
    }

    @Override
    public String getWatermarkType() {
        return null;
    }

    @Override
    public String getWatermarkData() {
        return null;
    }

    @Override
    public boolean isInitialImported() {
        return false;
    }
}
