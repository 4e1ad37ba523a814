package com.pelnelio.device.output.wiegand;

parcelable WgConfig;
