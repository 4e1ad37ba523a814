/*
 * Holds twelve text fields of a foreigner's identity card and carries them across processes as a
 * Parcelable. writeToParcel appends them after the base fields in one fixed order, and the Parcel
 * constructor reads them back in the same order, with no status check on either side. Every field
 * starts as an empty string, so a fresh object parcels twelve empty strings rather than nulls.
 */
package com.pelnelio.device.input.devices;

import android.os.Parcel;
import android.os.Parcelable;

public class ForeignerIdCard extends DeviceBase {
	public ForeignerIdCard() {
		// A new card starts with status 1.
		mStatus = DeviceBase.STATUS_OK;
	}

	protected ForeignerIdCard(Parcel in) {
		super(in);
		// Fields are read whatever the status, as writeToParcel writes them. The twelve strings
		// must be read in exactly the order writeToParcel writes them, or every later field shifts
		// into the wrong member.
		mEngName = in.readString(); // 英文名
		mSex = in.readString();     //性别
		mCardNo = in.readString();  //证件号码
		mNation = in.readString();  //国家
		mChineseName = in.readString();  //中文名
		mLifeBegin = in.readString();   //有效期限自
		mLifeEnd = in.readString();      //有效期限至
		mBirthday = in.readString();     //出生日期
		mCertVersion=in.readString();   //证件版本
		mDepartment=in.readString();    //签发处标识
		mCertType=in.readString();      //证件类别
		mReserved=in.readString();      //保留字
	}

	/**
	 * Each field defaults to an empty string, but a setter given null stores null; Parcel writes
	 * and reads a null string as null, so that null survives a round trip and does not turn back
	 * into an empty string.
	 */
	private String mEngName = "";
	private String mSex = "";              //性别
	private String mCardNo = "";               //证件号码
	private String mNation = "";              //国家
	private String mChineseName = "";              //中文名
	private String mLifeBegin = "";              //有效期限自
	private String mLifeEnd = "";              //有效期限至
	private String mBirthday = "";              //出生日期
	private String mCertVersion = "";              //证件版本
	private String mDepartment = "";             //签发处标识
	private String mCertType = "";             //证件类别
	private String mReserved = "";

	public String getEngName() {
		return mEngName;
	}

	public void setEngName(String engName) {
		this.mEngName = engName;
	}

	public String getSex() {
		return mSex;
	}

	public void setSex(String sex) {
		this.mSex = sex;
	}

	public String getCardNo() {
		return mCardNo;
	}

	public void setCardNo(String cardNo) {
		this.mCardNo = cardNo;
	}

	public String getNation() {
		return mNation;
	}

	public void setNation(String nation) {
		this.mNation = nation;
	}

	public String getChineseName() {
		return mChineseName;
	}

	public void setChineseName(String chineseName) {
		this.mChineseName = chineseName;
	}

	public String getLifeBegin() {
		return mLifeBegin;
	}

	public void setLifeBegin(String lifeBegin) {
		this.mLifeBegin = lifeBegin;
	}

	public String getLifeEnd() {
		return mLifeEnd;
	}

	public void setLifeEnd(String lifeEnd) {
		this.mLifeEnd = lifeEnd;
	}

	public String getBirthday() {
		return mBirthday;
	}

	public void setBirthday(String birthday) {
		this.mBirthday = birthday;
	}

	public String getCertVersion() {
		return mCertVersion;
	}

	public void setCertVersion(String certVersion) {
		this.mCertVersion = certVersion;
	}

	public String getDepartment() {
		return mDepartment;
	}

	public void setDepartment(String department) {
		this.mDepartment = department;
	}

	public String getCertType() {
		return mCertType;
	}

	public void setCertType(String certType) {
		this.mCertType = certType;
	}

	public String getReserved() {
		return mReserved;
	}

	public void setReserved(String reserved) {
		this.mReserved = reserved;
	}

	/**
	 * Returns 0 because this class's own fields are plain strings, so none of them is flagged as
	 * special parcel content such as a file descriptor.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the base fields first through super, then the twelve strings. A new field must go at
	 * the same position here and in the Parcel constructor, because the parcel carries no field
	 * names or count.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int i) {
		super.writeToParcel(parcel, i);
		parcel.writeString(mEngName); // 英文名
		parcel.writeString(mSex);     //性别
		parcel.writeString(mCardNo);               //证件号码
		parcel.writeString(mNation);               //国家
		parcel.writeString(mChineseName);              //中文名
		parcel.writeString(mLifeBegin);              //有效期限自
		parcel.writeString(mLifeEnd);              //有效期限至
		parcel.writeString(mBirthday);              //出生日期
		parcel.writeString(mCertVersion);              //证件版本
		parcel.writeString(mDepartment);              //签发处标识
		parcel.writeString(mCertType);              //证件类别
		parcel.writeString(mReserved);              //保留字
	}

	/**
	 * Rebuilds a card from a parcel by calling the protected Parcel constructor; newArray only
	 * allocates an array of null slots.
	 */
	public static final Parcelable.Creator<ForeignerIdCard> CREATOR = new Parcelable.Creator<ForeignerIdCard>() {
		@Override
		public ForeignerIdCard createFromParcel(Parcel parcel) {
			return new ForeignerIdCard(parcel);
		}

		@Override
		public ForeignerIdCard[] newArray(int i) {
			return new ForeignerIdCard[i];
		}
	};
}
