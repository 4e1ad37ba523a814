package com.pelnelio.fr;

oneway interface IFaceRecognitionCallback {
    void onVersionUpdated(String version);
}
