package com.pelnelio.device;

oneway interface IDeviceManagerClient {
    void sync();
}
