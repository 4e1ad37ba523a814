package com.pelnelio.device.output.wiegand;

import com.pelnelio.device.output.wiegand.WgConfig;

interface IWiegand {
    int setConfig(in WgConfig config);
    WgConfig getConfig(int type);
    int sendCardId(int type, String cardId);
    int setSignalTime(int time);
    int getSignalTime();
}
