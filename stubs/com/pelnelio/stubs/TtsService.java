// Stand-in for the terminal's text-to-speech service ("tts_manager"). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import com.pelnelio.tts.ITTSManager;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the terminal's text-to-speech service ("tts_manager"), which is not part of this
 * SDK. It keeps the texts it is given to speak (an empty one is nothing to speak) and the voice
 * type last chosen.
 */
public class TtsService extends ITTSManager.Stub {
    private static TtsService sInstance;

    private final List<String> mSpoken = new ArrayList<>();
    private int mType = -1;

    public static synchronized TtsService get() {
        if (sInstance == null) {
            sInstance = new TtsService();
        }
        return sInstance;
    }

    static void install() {
        ShadowServiceManager.addBinderService("tts_manager", ITTSManager.class, get());
    }

    public synchronized void reset() {
        mSpoken.clear();
        mType = -1;
    }

    public synchronized List<String> spoken() {
        return new ArrayList<>(mSpoken);
    }

    public synchronized int type() {
        return mType;
    }

    @Override
    public synchronized boolean translate(String data) {
        if (data == null || data.isEmpty()) {
            return false;
        }
        mSpoken.add(data);
        return true;
    }

    @Override
    public synchronized boolean userTTsType(int type) {
        mType = type;
        return true;
    }
}
