package com.pelnelio.utils;

parcelable MemoryFile;
