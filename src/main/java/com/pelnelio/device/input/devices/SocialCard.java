package com.pelnelio.device.input.devices;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 社保卡
 */
public class SocialCard extends DeviceBase {
	public SocialCard() {
		// A new card starts with status 1; its fields are parcelled whatever the status.
		mStatus = DeviceBase.STATUS_OK;
	}

	protected SocialCard(Parcel in) {
		super(in);
		// Fifteen items are read whatever the status: fourteen strings, then the photo record.
		// This order must match writeToParcel exactly; reading one field out of place shifts
		// all that follow, including the photo flag.
		mCardId = in.readString(); // 卡片ID
		mCardType = in.readString();   //卡片类型
		mCodeVersion = in.readString();  //代码版本
		mOrgCode = in.readString();  //机构代码
		mCardBeginDate = in.readString();   //发卡日期
		mPeriodOfValidity = in.readString();      //有效期
		mCardNo = in.readString();      //卡号
		mIdCardNo = in.readString();             //身份证号码
		mName = in.readString();             //姓名
		mName2 = in.readString();             //姓名2
		mSex = in.readString();             //性别
		mNation = in.readString();             //民族
		mBirthPlace = in.readString();             //籍贯，出生地
		mBirthday = in.readString();             //出生日期
		mPhoto = Photo.createFromParcel(in);             //人像照片
	}

	private String mCardId = "";    //卡片ID
	private String mCardType = "";      //卡片类型
	private String mCodeVersion = "";    //代码版本
	private String mOrgCode = "";     //机构代码
	private String mCardBeginDate = "";     //发卡日期
	private String mPeriodOfValidity = "";       //有效期
	private String mCardNo = "";       //卡号
	private String mIdCardNo = "";       //身份证号码
	private String mName = "";       //姓名
	private String mName2 = "";       //姓名2
	private String mSex = "";      //性别
	private String mNation = "";       //民族
	private String mBirthPlace = "";       //籍贯，出生地
	private String mBirthday = "";       //出生日期
	private Photo mPhoto = null;

	public String getCardId() {
		return mCardId;
	}

	public void setCardId(String cardId) {
		this.mCardId = cardId;
	}

	public String getCardType() {
		return mCardType;
	}

	public void setCardType(String cardType) {
		this.mCardType = cardType;
	}

	public String getCodeVersion() {
		return mCodeVersion;
	}

	public void setCodeVersion(String codeVersion) {
		this.mCodeVersion = codeVersion;
	}

	public String getOrgCode() {
		return mOrgCode;
	}

	public void setOrgCode(String orgCode) {
		this.mOrgCode = orgCode;
	}

	public String getCardBeginDate() {
		return mCardBeginDate;
	}

	public void setCardBeginDate(String cardBeginDate) {
		this.mCardBeginDate = cardBeginDate;
	}

	public String getPeriodOfValidity() {
		return mPeriodOfValidity;
	}

	public void setPeriodOfValidity(String periodOfValidity) {
		this.mPeriodOfValidity = periodOfValidity;
	}

	public String getCardNo() {
		return mCardNo;
	}

	public void setCardNo(String cardNo) {
		this.mCardNo = cardNo;
	}

	public String getIdCardNo() {
		return mIdCardNo;
	}

	public void setIdCardNo(String idCardNo) {
		this.mIdCardNo = idCardNo;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getName2() {
		return mName2;
	}

	public void setName2(String name2) {
		this.mName2 = name2;
	}

	public String getSex() {
		return mSex;
	}

	public void setSex(String sex) {
		this.mSex = sex;
	}

	public String getNation() {
		return mNation;
	}

	public void setNation(String nation) {
		this.mNation = nation;
	}

	public String getBirthPlace() {
		return mBirthPlace;
	}

	public void setBirthPlace(String birthPlace) {
		this.mBirthPlace = birthPlace;
	}

	public String getBirthday() {
		return mBirthday;
	}

	public void setBirthday(String birthday) {
		this.mBirthday = birthday;
	}

	public Photo getPhoto() {
		return mPhoto;
	}

	public void setPhoto(Photo photo) {
		this.mPhoto = photo;
	}

	public static final Parcelable.Creator<SocialCard> CREATOR = new Parcelable.Creator<SocialCard>() {
		@Override
		public SocialCard createFromParcel(Parcel in) {
			return new SocialCard(in);
		}

		@Override
		public SocialCard[] newArray(int size) {
			return new SocialCard[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// Base fields are written first because the parcel constructor reads them through
		// super(in).
		super.writeToParcel(parcel, i);
		// All fields are written whatever the status, and the reader reads them whatever the status.
		parcel.writeString(mCardId); // 卡片ID
		parcel.writeString(mCardType);   //卡片类型
		parcel.writeString(mCodeVersion);  //代码版本
		parcel.writeString(mOrgCode);  //机构代码
		parcel.writeString(mCardBeginDate);   //发卡日期
		parcel.writeString(mPeriodOfValidity);      //有效期
		parcel.writeString(mCardNo);      //卡号
		parcel.writeString(mIdCardNo);             //身份证号码
		parcel.writeString(mName);             //姓名
		parcel.writeString(mName2);             //姓名2
		parcel.writeString(mSex);             //性别
		parcel.writeString(mNation);             //民族
		parcel.writeString(mBirthPlace);             //籍贯，出生地
		parcel.writeString(mBirthday);             //出生日期
		// The photo goes last and may be null; it is written as a flag followed by data only when
		// present.
		Photo.writeToParcel(mPhoto, parcel, i);             //人像照片

	}
}
