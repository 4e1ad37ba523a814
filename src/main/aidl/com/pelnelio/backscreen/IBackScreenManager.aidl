package com.pelnelio.backscreen;

import com.pelnelio.backscreen.IBackScreenClient;

/** The back screen service ("backscreen"). */
interface IBackScreenManager {
    void registerBackScreenClient(IBackScreenClient client);
    int testColor(int color);
    int showBackScreen(boolean show);
}
