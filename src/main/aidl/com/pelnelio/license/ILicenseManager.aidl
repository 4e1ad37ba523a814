package com.pelnelio.license;

/** The licence service ("license"); getImportStatus: -1 pending, 1 imported, else failed. */
interface ILicenseManager {
    void licenseUpdated(String license);
    int getImportStatus(String license);
    boolean tryImport(String license);
    Map getPurchasedApps();
    String getPresentLicense();
    boolean isInitialImported();
}
