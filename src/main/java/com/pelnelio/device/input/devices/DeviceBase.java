package com.pelnelio.device.input.devices;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class DeviceBase implements Parcelable {

    /**
     * Identity documents (BBoxIDCard, Passport, HongKongIDCard) parcel their fields only when the
     * status is STATUS_OK (1); the other readers parcel theirs whatever the status.
     */
    public static final int STATUS_OK = 1;
    public static final int STATUS_ERROR = -1;
    public static final int STATUS_FOUND = 2;


    protected int  mStatus = 0;

    DeviceBase(){
    }

    DeviceBase(Parcel in){
        // Always the first int of every subclass's parcel.
        mStatus     = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        parcel.writeInt(mStatus);
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

}
