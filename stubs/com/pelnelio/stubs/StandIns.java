package com.pelnelio.stubs;

/**
 * Registers every stand-in of stubs/ in the place of the terminal's services, for tests under
 * Robolectric. Call install() first in every test, before any SDK manager is touched: the SDK's
 * managers are process-wide singletons that keep the binder they get first. Each stand-in is made
 * once and registered again on every call, since Robolectric resets its registrations per test.
 */
public final class StandIns {
    private StandIns() {
    }

    public static synchronized void install() {
        // device service and its output devices
        DeviceService.install();

        // face service
        FaceService.install();

        // settings and ethernet services

        // licence, watermark, app store, back screen, data exchange, record and TTS services
    }
}
