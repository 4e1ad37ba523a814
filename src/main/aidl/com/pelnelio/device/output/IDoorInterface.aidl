package com.pelnelio.device.output;

interface IDoorInterface {
    void open();
    void close();
    void alwaysOpen();
}
