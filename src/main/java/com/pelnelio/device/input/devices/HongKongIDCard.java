/*
 * Holds the text fields and optional photo of a Hong Kong identity card and carries them across
 * processes as a Parcelable. Both writeToParcel and the Parcel constructor handle the card fields
 * only when the status is DeviceBase.STATUS_OK. The two sides therefore stay aligned only if the
 * status seen after the base class has read its part matches the status that was written.
 */
package com.pelnelio.device.input.devices;

import android.os.Parcel;
import android.os.Parcelable;

public class HongKongIDCard extends DeviceBase {

	private String mName ="";              //姓名
	private String mPinYinName ="";        //拼音名
	private String mSex ="";           //性别
	private String mPhone ="";           //号码
	private String mBirthday ="";           //出生日期
	private String mCardNo = "";              //身份证号码
	private String mIssueTimes ="";           //签发次数
	private Photo mPhoto =null;

	public HongKongIDCard() {

	}

	public static final Parcelable.Creator<HongKongIDCard> CREATOR = new Parcelable.Creator<HongKongIDCard>() {
		@Override
		public HongKongIDCard createFromParcel(Parcel in) {
			return new HongKongIDCard(in);
		}

		@Override
		public HongKongIDCard[] newArray(int size) {
			return new HongKongIDCard[size];
		}
	};

	protected HongKongIDCard(Parcel in) {
		super(in);
		// The status checked here is whatever mStatus holds once super(in) returns; if it is not
		// STATUS_OK, nothing more is read and the fields keep their empty defaults with a null
		// photo.
		if (mStatus == DeviceBase.STATUS_OK) {
			mName = in.readString();
			mPinYinName = in.readString();
			// Phone is read before sex, matching the write order rather than the order of the
			// field declarations.
			mPhone = in.readString();
			mSex = in.readString();
			mBirthday = in.readString();
			mCardNo = in.readString();
			mIssueTimes = in.readString();
			mPhoto = Photo.createFromParcel(in);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		if (mStatus == DeviceBase.STATUS_OK) {
			dest.writeString(mName);
			dest.writeString(mPinYinName);
			dest.writeString(mPhone);
			dest.writeString(mSex);
			dest.writeString(mBirthday);
			dest.writeString(mCardNo);
			dest.writeString(mIssueTimes);
			Photo.writeToParcel(mPhoto, dest, flags);
		}
	}

	public int describeContents() {
		return 0;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getSex() {
		return mSex;
	}

	public void setSex(String sex) {
		this.mSex = sex;
	}

	public String getBirthday() {
		return mBirthday;
	}

	public void setBirthday(String birthday) {
		this.mBirthday = birthday;
	}

	public String getCardNo() {
		return mCardNo;
	}

	public void setCardNo(String cardNo) {
		this.mCardNo = cardNo;
	}

	@Override
	public int getStatus() {
		return mStatus;
	}

	/**
	 * Changing the status after filling the fields decides whether writeToParcel sends them: any
	 * value other than STATUS_OK drops the fields and the photo from the parcel.
	 */
	@Override
	public void setStatus( int status) {
		this.mStatus = status;
	}

	public String getPinYinName() {
		return mPinYinName;
	}

	public void setPinYinName(String mPinYinName) {
		this.mPinYinName = mPinYinName;
	}

	public String getPhone() {
		return mPhone;
	}

	public void setPhone(String mPhone) {
		this.mPhone = mPhone;
	}

	/**
	 * Lists every text field but leaves out the photo.
	 */
	@Override
	public String toString() {
		return "HongKongIDCard{" +
				",mName='" + mName + '\'' +
				", mSex='" + mSex + '\'' +
				", mPhone='" + mPhone + '\'' +
				", mPinYinName='" + mPinYinName + '\'' +
				", mBirthday='" + mBirthday + '\'' +
				", mCardNo='" + mCardNo + '\'' +
				", mIssueTimes='" + mIssueTimes + '\'' +
				'}';
	}

	public Photo getPhoto() {
		return mPhoto;
	}

	public void setPhoto(Photo mPhoto) {
		this.mPhoto = mPhoto;
	}

	public String getIssueTimes() {
		return mIssueTimes;
	}

	public void setIssueTimes(String mIssueTimes) {
		this.mIssueTimes = mIssueTimes;
	}
}
