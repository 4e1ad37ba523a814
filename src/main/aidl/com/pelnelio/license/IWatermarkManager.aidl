package com.pelnelio.license;

/** The watermark service ("watermark"). */
interface IWatermarkManager {
    void watermarkUpdated(String watermark);
    int getImportStatus(String watermark);
    boolean tryImport(String watermark);
    String getWatermarkType();
    String getWatermarkData();
    boolean isInitialImported();
}
