package com.pelnelio.tts;

/** The text to speech service ("tts_manager"). */
interface ITTSManager {
    boolean translate(String data);
    boolean userTTsType(int type);
}
