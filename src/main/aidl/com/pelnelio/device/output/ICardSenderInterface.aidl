package com.pelnelio.device.output;

interface ICardSenderInterface {
    void open();
    void close();
}
