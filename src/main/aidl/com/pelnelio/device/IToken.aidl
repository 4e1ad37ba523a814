package com.pelnelio.device;

/** Identifies a caller to a service; it has no methods. */
interface IToken {
}
