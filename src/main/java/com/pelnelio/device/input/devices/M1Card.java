/*
 * Holds the ATQA bytes, SAK byte and UID bytes of an M1 card and carries them across processes.
 * They are written after the base fields in the order ATQA, SAK, UID, and the Parcel constructor
 * reads them back in that order whatever the status.
 */
package com.pelnelio.device.input.devices;

import android.os.Parcel;
import android.os.Parcelable;

public class M1Card extends DeviceBase {
	public M1Card() {
		mStatus = DeviceBase.STATUS_OK;
	}

	protected M1Card(Parcel in) {
		super(in);
		// The card bytes are read whatever the status, as writeToParcel writes them.
		mAtqa = in.createByteArray();
		mSak = in.readByte();
		mUid = in.createByteArray();
	}

	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		super.writeToParcel(parcel, i);
		parcel.writeByteArray(mAtqa);
		parcel.writeByte(mSak);
		parcel.writeByteArray(mUid);
	}

	/**
	 * Both arrays start null; Parcel writes a null array as a null marker and createByteArray
	 * returns null for it, so an unset array stays null after a round trip.
	 */
	private byte[] mAtqa;
	private byte mSak;
	private byte[] mUid;

	public byte[] getAtqa() {
		return mAtqa;
	}

	public void setAtqa(byte[] atqa) {
		mAtqa = atqa;
	}

	public byte getSak() {
		return mSak;
	}

	public void setSak(byte sak) {
		mSak = sak;
	}

	public byte[] getUid() {
		return mUid;
	}

	public void setUid(byte[] uid) {
		mUid = uid;
	}


	public static final Parcelable.Creator<M1Card> CREATOR = new Parcelable.Creator<M1Card>() {
		@Override
		public M1Card createFromParcel(Parcel in) {
			return new M1Card(in);
		}

		@Override
		public M1Card[] newArray(int size) {
			return new M1Card[size];
		}
	};
}
