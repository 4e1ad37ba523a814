// Stand-in for the terminal's printer, an output device of the device service ("device_manager"). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import com.pelnelio.device.Device;
import com.pelnelio.device.output.IPrinterInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the terminal's printer, an output device of the device service ("device_manager"),
 * which is not part of this SDK. It keeps the calls it was given, in order.
 */
public class PrinterDevice extends IPrinterInterface.Stub {
    private static PrinterDevice sInstance;

    private final List<String> mCalls = new ArrayList<>();

    public static synchronized PrinterDevice get() {
        if (sInstance == null) {
            sInstance = new PrinterDevice();
        }
        return sInstance;
    }

    static void install() {
        DeviceService.get().putOutput(Device.Output.PRINTER.ordinal(), get());
    }

    public synchronized void reset() {
        mCalls.clear();
    }

    public synchronized List<String> calls() {
        return new ArrayList<>(mCalls);
    }

    @Override
    public synchronized void printStr() {
        mCalls.add("printStr");
    }

    @Override
    public synchronized void getFontList() {
        mCalls.add("getFontList");
    }

    @Override
    public synchronized void getFontSizeRange() {
        mCalls.add("getFontSizeRange");
    }
}
