package com.pelnelio.fr;

import com.pelnelio.fr.IFaceRecognitionCallback;

/** The face service; getService(name) hands out "resource", "robot" and "person". */
interface IFaceRecognizer {
    String getVendor();
    boolean serviceReady();
    IBinder getService(String name);
    void registerOrUpdateFaceRecognitionCallback(IFaceRecognitionCallback cb, IBinder token);
    void unregisterFaceRecognitionCallback(IFaceRecognitionCallback cb, IBinder token);
}
