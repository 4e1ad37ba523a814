package com.pelnelio.device.output.gate;

/** The service's gate requests, answered by the app. */
interface IExternalTurnstileCallback {
    int onOpen();
    int onLeftOpen();
    int onRightOpen();
    int onClose();
    int onSetTimeout(int timeout);
}
