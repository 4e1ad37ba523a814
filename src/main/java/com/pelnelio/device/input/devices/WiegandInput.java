/*
 * Holds a Wiegand input reading as a WgConfig.Type, a card ID string and a data string, and
 * carries them across processes after the base fields whatever the status. The type travels as its
 * enum ordinal, so both ends need the same constant order in WgConfig.Type.
 */
package com.pelnelio.device.input.devices;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnelio.device.output.wiegand.WgConfig;

@SuppressLint("ParcelCreator")
public class WiegandInput extends DeviceBase {
	private WgConfig.Type mType= WgConfig.Type.WG_none;
	private String mCardId="";
	private String mWgData = "";

	public int describeContents() {
		return 0;
	}

	public WiegandInput() {
		// Starts with status 1; the type and strings are parcelled whatever the status.
		mStatus = DeviceBase.STATUS_OK;
	}

	public static final Parcelable.Creator<WiegandInput> CREATOR = new Parcelable.Creator<WiegandInput>() {
		@Override
		public WiegandInput createFromParcel(Parcel in) {
			return new WiegandInput(in);
		}

		@Override
		public WiegandInput[] newArray(int size) {
			return new WiegandInput[size];
		}
	};

	protected WiegandInput(Parcel in) {
		super(in);
		int typeIndex = in.readInt();
		// An ordinal outside the range of the constants, for example 7 when only 5 exist, leaves
		// the type at WG_none instead of throwing ArrayIndexOutOfBoundsException.
		if (typeIndex >= 0
				&& typeIndex < WgConfig.Type.values().length) {
			mType = WgConfig.Type.values()[typeIndex];
		}
		mCardId = in.readString();
		mWgData = in.readString();
	}

	public String getCardId() {
		return mCardId;
	}

	public void setCardId(String cardId) {
		this.mCardId = cardId;
	}

	public String getWgData() {
		return mWgData;
	}

	public void setWgData(String wgData) {
		this.mWgData = wgData;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		super.writeToParcel(parcel, i);
		// A null type set through setType makes this call throw NullPointerException.
		parcel.writeInt(mType.ordinal());
		parcel.writeString(mCardId);
		parcel.writeString(mWgData);
	}

	public WgConfig.Type getType() {
		return mType;
	}

	public void setType(WgConfig.Type type) {
		this.mType = type;
	}
}
