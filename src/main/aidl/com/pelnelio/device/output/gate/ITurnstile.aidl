package com.pelnelio.device.output.gate;

import com.pelnelio.device.output.gate.IAlarmCallback;

interface ITurnstile {
    void registerAlarmCallback(IAlarmCallback cb);
    void unregisterAlarmCallback(IAlarmCallback cb);
    int importConfig(String file);
    int setTimeout(int timeout);
    Map getConfigs();
    int open();
    int leftOpen();
    int rightOpen();
    int close();
}
