package com.pelnelio.device.output.gate;

oneway interface IAlarmCallback {
    void onAlarm(int id);
    void onBatchAlarms(in int[] ids);
}
