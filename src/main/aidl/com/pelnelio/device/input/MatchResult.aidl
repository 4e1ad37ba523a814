package com.pelnelio.device.input;

parcelable MatchResult;
