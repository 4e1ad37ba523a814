package com.pelnelio.fr;

parcelable FaceLandmarksRef;
