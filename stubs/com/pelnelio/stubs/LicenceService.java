// Stand-in for the terminal's licence service ("license"). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import com.pelnelio.license.ILicenseManager;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the terminal's licence service ("license"), which is not part of this SDK.
 * It holds no licence and refuses every import: a licence it is given is kept as failed
 * (status 0), one it was never given has no settled status (-1).
 */
public class LicenceService extends ILicenseManager.Stub {
    private static LicenceService sInstance;

    private final Set<String> mRefused = new HashSet<>();

    public static synchronized LicenceService get() {
        if (sInstance == null) {
            sInstance = new LicenceService();
        }
        return sInstance;
    }

    static void install() {
        ShadowServiceManager.addBinderService("license", ILicenseManager.class, get());
    }

    @Override
    public synchronized void licenseUpdated(String license) {
        mRefused.add(license);
    }

    @Override
    public synchronized int getImportStatus(String license) {
        return mRefused.contains(license) ? 0 : -1;
    }

    @Override
    public synchronized boolean tryImport(String license) {
        mRefused.add(license);
        return false;
    }

    @Override
    public Map getPurchasedApps() {
        return new HashMap<String, String>();
    }

    @Override
    public String getPresentLicense() {
        return null;
    }

    @Override
    public boolean isInitialImported() {
        return false;
    }
}
