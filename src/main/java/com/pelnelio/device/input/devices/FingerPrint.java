/*
 * Holds a fingerprint reading as a feature byte array plus an optional Photo, and carries it
 * across processes as a Parcelable. The parcel holds the base fields, then the feature bytes, then
 * the photo record from Photo.writeToParcel, and the Parcel constructor reads them back in that
 * order. The bitmap is not part of the parcel.
 */
package com.pelnelio.device.input.devices;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class FingerPrint extends DeviceBase {

	private byte[] mFeatures  = null;
	private Bitmap mBitmap = null;
	Photo mPhoto= null;
	private static final boolean DEBUG_BITMAP=false;

	public FingerPrint(  ) {
	}
	
	protected FingerPrint(Parcel in) {
		super(in);
		// Read whatever the status, as writeToParcel writes them whatever the status.
		// Read order must match writeToParcel: feature bytes first, then the photo record.
		mFeatures = in.createByteArray();
		mPhoto = Photo.createFromParcel(in);
	}

	public static final Parcelable.Creator<FingerPrint> CREATOR = new Parcelable.Creator<FingerPrint>() {
		@Override
		public FingerPrint createFromParcel(Parcel in) {
			return new FingerPrint(in);
		}

		@Override
		public FingerPrint[] newArray(int size) {
			return new FingerPrint[size];
		}
	};




	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		super.writeToParcel(parcel, i);
		parcel.writeByteArray(mFeatures);
		Photo.writeToParcel(mPhoto, parcel, i);
	}



	public byte[] getFeatures() {
		return mFeatures;
	}

	public void setFeatures(byte[] features) {
		this.mFeatures = features;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * Stores the bitmap only when DEBUG_BITMAP is true; while it is false the call does nothing
	 * and getBitmap keeps returning null.
	 */
	public void setBitmap(Bitmap mBitmap) {
		if (DEBUG_BITMAP)this.mBitmap = mBitmap;
	}

	public Photo getPhoto() {
		return mPhoto;
	}

	public void setPhoto(Photo mPhoto) {
		this.mPhoto = mPhoto;
	}
}
