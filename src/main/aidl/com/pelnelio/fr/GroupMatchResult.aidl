package com.pelnelio.fr;

parcelable GroupMatchResult;
