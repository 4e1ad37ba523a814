// Stand-in for the terminal's supplement light, an output device of the device service ("device_manager"). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import com.pelnelio.device.Device;
import com.pelnelio.device.output.light.ISupplementLight;
import com.pelnelio.device.output.light.LightCmdInfo.LightColor;

/**
 * Stand-in for the terminal's supplement light, an output device of the device service
 * ("device_manager"), which is not part of this SDK. It keeps whether the light is on, its
 * brightness and NIR level (each 0..100) and its colour (a LightColor ordinal below MAX), and
 * refuses a value out of range with -1. reset() stands for a restarted service that lost them.
 */
public class SupplementLightDevice extends ISupplementLight.Stub {
    private static SupplementLightDevice sInstance;

    private boolean mOn;
    private int mBrightness = -1;
    private int mColor = -1;
    private int mNir = -1;

    public static synchronized SupplementLightDevice get() {
        if (sInstance == null) {
            sInstance = new SupplementLightDevice();
        }
        return sInstance;
    }

    static void install() {
        DeviceService.get().putOutput(Device.Output.SUPPLEMENT_LIGHT.ordinal(), get());
    }

    public synchronized void reset() {
        mOn = false;
        mBrightness = -1;
        mColor = -1;
        mNir = -1;
    }

    public synchronized boolean isOn() {
        return mOn;
    }

    /** The colour's LightColor ordinal, -1 when none was set. */
    public synchronized int color() {
        return mColor;
    }

    /** The NIR level, -1 when none was set. */
    public synchronized int nir() {
        return mNir;
    }

    @Override
    public synchronized int setBrightness(int brightness) {
        if (brightness < 0 || brightness > 100) {
            return -1;
        }
        mBrightness = brightness;
        return 0;
    }

    @Override
    public synchronized int getBrightness() {
        return mBrightness;
    }

    @Override
    public synchronized int setLightColor(int color) {
        if (color < 0 || color >= LightColor.MAX.ordinal()) {
            return -1;
        }
        mColor = color;
        return 0;
    }

    @Override
    public synchronized int open() {
        mOn = true;
        return 0;
    }

    @Override
    public synchronized int close() {
        mOn = false;
        return 0;
    }

    @Override
    public synchronized int setNirLight(int brightness) {
        if (brightness < 0 || brightness > 100) {
            return -1;
        }
        mNir = brightness;
        return 0;
    }
}
