package com.pelnelio.device.output.memory;

import com.pelnelio.device.output.memory.IMemoryUsageCallback;

interface IMemory {
    int getUsage();
    long getTotal();
    boolean registerUsageCallback(int usage, IMemoryUsageCallback cb);
    boolean unregisterUsageCallback(int usage, IMemoryUsageCallback cb);
}
