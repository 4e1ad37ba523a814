package com.pelnelio.fr;

parcelable Administrator;
