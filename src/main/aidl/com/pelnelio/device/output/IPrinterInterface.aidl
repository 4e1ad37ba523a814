package com.pelnelio.device.output;

interface IPrinterInterface {
    void printStr();
    void getFontList();
    void getFontSizeRange();
}
