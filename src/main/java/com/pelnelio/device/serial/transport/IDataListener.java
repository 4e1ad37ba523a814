package com.pelnelio.device.serial.transport;

/**
 * Receives incoming payloads as a buffer with the offset and length of the payload in it.
 */
public interface IDataListener {
    public void onDataReady(byte[] buffer, int offset, int length);
}
