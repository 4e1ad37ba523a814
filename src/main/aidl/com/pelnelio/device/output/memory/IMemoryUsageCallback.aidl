package com.pelnelio.device.output.memory;

oneway interface IMemoryUsageCallback {
    void onUsageExceeded(int usage);
}
