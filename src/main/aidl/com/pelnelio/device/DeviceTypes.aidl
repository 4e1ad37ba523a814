package com.pelnelio.device;

parcelable DeviceTypes;
