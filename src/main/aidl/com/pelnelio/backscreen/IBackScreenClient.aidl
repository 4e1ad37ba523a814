package com.pelnelio.backscreen;

import android.os.Bundle;

interface IBackScreenClient {
    int getClientId();
    void onRegistered(in Bundle bundle);
    void onClientStatusChanged(int id, int status);
}
