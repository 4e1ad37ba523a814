package com.pelnelio.device.input.devices;

parcelable DeviceWraper;
