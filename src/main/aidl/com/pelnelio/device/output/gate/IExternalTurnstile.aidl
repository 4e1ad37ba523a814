package com.pelnelio.device.output.gate;

import com.pelnelio.device.output.gate.IExternalTurnstileCallback;

interface IExternalTurnstile {
    int triggerAlarm(int id);
    int triggerBatchAlarms(in int[] ids);
    void registerTurnstileCallback(IExternalTurnstileCallback cb);
    void unregisterTurnstileCallback(IExternalTurnstileCallback cb);
}
