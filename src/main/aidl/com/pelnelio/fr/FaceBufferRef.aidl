package com.pelnelio.fr;

parcelable FaceBufferRef;
