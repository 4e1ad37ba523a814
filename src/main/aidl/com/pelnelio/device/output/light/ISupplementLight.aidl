package com.pelnelio.device.output.light;

interface ISupplementLight {
    int setBrightness(int brightness);
    int getBrightness();
    int setLightColor(int color);
    int open();
    int close();
    int setNirLight(int brightness);
}
