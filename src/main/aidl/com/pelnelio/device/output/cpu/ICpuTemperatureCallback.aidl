package com.pelnelio.device.output.cpu;

oneway interface ICpuTemperatureCallback {
    void onTemperatureExceeded(int temp);
    void onTemperatureDeceed(int temp);
}
