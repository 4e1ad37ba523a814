package com.pelnelio.fr;

parcelable FacePos;
