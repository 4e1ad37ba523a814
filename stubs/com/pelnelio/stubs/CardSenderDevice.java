// Stand-in for the terminal's card dispenser, an output device of the device service ("device_manager"). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import com.pelnelio.device.Device;
import com.pelnelio.device.output.ICardSenderInterface;

/**
 * Stand-in for the terminal's card dispenser, an output device of the device service
 * ("device_manager"), which is not part of this SDK. It keeps whether its slot is open.
 */
public class CardSenderDevice extends ICardSenderInterface.Stub {
    private static CardSenderDevice sInstance;

    private boolean mOpen;

    public static synchronized CardSenderDevice get() {
        if (sInstance == null) {
            sInstance = new CardSenderDevice();
        }
        return sInstance;
    }

    static void install() {
        DeviceService.get().putOutput(Device.Output.CARDSENDER.ordinal(), get());
    }

    public synchronized void reset() {
        mOpen = false;
    }

    public synchronized boolean isOpen() {
        return mOpen;
    }

    @Override
    public synchronized void open() {
        mOpen = true;
    }

    @Override
    public synchronized void close() {
        mOpen = false;
    }
}
