package com.pelnelio.device.output.serial;

import com.pelnelio.device.IToken;

/** The serial service; each caller's port is kept per token. */
interface IBBoxSerial {
    int open(IToken token, String path, int speed);
    int read(IToken token, out byte[] buf, int length);
    int write(IToken token, in byte[] buf, int length);
    int close(IToken token);
}
