package com.pelnelio.odsl;

/**
 * Extra data about the matched person that an ODSL action is given with its match info; the SDK
 * only stores and prints it.
 */
public class ODSLPersonExtraInfo {
}
