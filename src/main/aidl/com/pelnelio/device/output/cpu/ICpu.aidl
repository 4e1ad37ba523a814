package com.pelnelio.device.output.cpu;

import com.pelnelio.device.output.cpu.ICpuTemperatureCallback;
import com.pelnelio.device.output.cpu.ICpuUsageCallback;

interface ICpu {
    int getUsage();
    int getTemperature();
    boolean registerUsageCallback(int low, int high, ICpuUsageCallback cb);
    boolean registerTemperatureCallback(int min, int max, ICpuTemperatureCallback cb);
    boolean unregisterUsageCallback(int min, int max, ICpuUsageCallback cb);
    boolean unregisterTemperatureCallback(int min, int max, ICpuTemperatureCallback cb);
}
