package com.pelnelio.device.output.disk;

import com.pelnelio.device.output.disk.IDiskUsageCallback;

interface IDisk {
    boolean registerDiskUsageListener(String path, int minUsage, int maxUsage, IDiskUsageCallback cb);
    boolean unregisterDiskUsageListener(String path, int minUsage, int maxUsage, IDiskUsageCallback cb);
}
