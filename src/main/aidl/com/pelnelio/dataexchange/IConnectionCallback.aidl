package com.pelnelio.dataexchange;

/** Declared for the interfaces that take it; its Java is the hand-written one in src/main/java. */
interface IConnectionCallback {
}
