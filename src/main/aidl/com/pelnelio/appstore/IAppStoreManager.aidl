package com.pelnelio.appstore;

import com.pelnelio.appstore.IProgressListener;

/** The app store service ("app_store"). */
interface IAppStoreManager {
    void licenseUpdated();
    boolean anyOTA();
    boolean anyDownloadedOTA();
    void downloadOTA(IProgressListener listener);
    boolean removeDownListener(IProgressListener listener);
    boolean applyOTA(String location);
    String getOTAInfo();
}
