package com.pelnelio.device.output.cpu;

oneway interface ICpuUsageCallback {
    void onUsageExceeded(int usage);
    void onUsageDeceeded(int usage);
}
