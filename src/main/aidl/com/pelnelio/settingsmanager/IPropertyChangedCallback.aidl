package com.pelnelio.settingsmanager;

/** Declared for the interfaces that take it; its Java is the hand-written one in src/main/java. */
interface IPropertyChangedCallback {
}
