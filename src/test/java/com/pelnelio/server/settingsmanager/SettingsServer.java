package com.pelnelio.server.settingsmanager;

/** A class of the settings service's package, as the service gives BBoxUtils.serviceReady. */
public class SettingsServer {
}
