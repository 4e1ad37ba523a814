package com.pelnelio.device.output.disk;

oneway interface IDiskUsageCallback {
    void onUsageExceed(String path, int usage);
    void onUsageDeceed(String path, int usage);
}
