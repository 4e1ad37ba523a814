// Stand-in for the terminal's Wiegand output, an output device of the device service ("device_manager"). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;


import com.pelnelio.device.Device;
import com.pelnelio.device.output.wiegand.IWiegand;
import com.pelnelio.device.output.wiegand.WgConfig;
import com.pelnelio.device.output.wiegand.WiegandStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the terminal's Wiegand output, an output device of the device service
 * ("device_manager"), which is not part of this SDK. It keeps one config per format (a copy, as a
 * config crosses the binder in a parcel), the signal time, and the card ids it sent. A card id is
 * sent only in a format that has a config and only if it is decimal digits (else INVALID_CARD).
 */
public class WiegandDevice extends IWiegand.Stub {
    private static WiegandDevice sInstance;

    private final Map<Integer, WgConfig> mConfigs = new HashMap<>();
    private final List<String> mSent = new ArrayList<>();
    private int mSignalTime;

    public static synchronized WiegandDevice get() {
        if (sInstance == null) {
            sInstance = new WiegandDevice();
        }
        return sInstance;
    }

    static void install() {
        DeviceService.get().putOutput(Device.Output.WIEGAND.ordinal(), get());
    }

    public synchronized void reset() {
        mConfigs.clear();
        mSent.clear();
        mSignalTime = 0;
    }

    /** The card ids sent so far, each as "format:id". */
    public synchronized List<String> sent() {
        return new ArrayList<>(mSent);
    }

    /** Refuses WG_none and WG_Max, which are no formats, with -1. */
    @Override
    public synchronized int setConfig(WgConfig config) {
        WgConfig.Type type = config.getType();
        if (type == WgConfig.Type.WG_none || type == WgConfig.Type.WG_Max) {
            return -1;
        }
        mConfigs.put(type.ordinal(), StandIns.copy(config, WgConfig.CREATOR));
        return 0;
    }

    @Override
    public synchronized WgConfig getConfig(int type) {
        return StandIns.copy(mConfigs.get(type), WgConfig.CREATOR);
    }

    @Override
    public synchronized int sendCardId(int type, String cardId) {
        WgConfig config = mConfigs.get(type);
        if (config == null) {
            return WiegandStatus.INVALID_PARAM;
        }
        if (cardId == null || !cardId.matches("[0-9]+")) {
            return WiegandStatus.INVALID_CARD;
        }
        mSent.add(config.getType() + ":" + cardId);
        return WiegandStatus.OK;
    }

    @Override
    public synchronized int setSignalTime(int time) {
        mSignalTime = time;
        return 0;
    }

    @Override
    public synchronized int getSignalTime() {
        return mSignalTime;
    }
}
