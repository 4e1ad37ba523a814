/*
 * Holds the text fields and optional Photo of a passport and carries them across processes as a
 * Parcelable. Thirteen strings and then the photo record follow the base fields, but only when the
 * status is DeviceBase.STATUS_OK. The Parcel constructor applies the same check, so a record in
 * any other status carries only the base fields. The public photo bitmap is a separate field and
 * is not parcelled.
 */
package com.pelnelio.device.input.devices;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 *护照
 */
public class Passport extends DeviceBase {

    /**
     * Public and outside the parcel layout: a Passport rebuilt from a parcel always has this
     * bitmap null, whatever the sender held.
     */
    public Bitmap photo;

    public Passport() {

    }

    /**
     * Rebuilds a passport through the protected Parcel constructor; newArray only allocates an
     * array of null slots.
     */
    public static final Parcelable.Creator<Passport> CREATOR = new Parcelable.Creator<Passport>() {
        @Override
        public Passport createFromParcel(Parcel in) {
            return new Passport(in);
        }

        @Override
        public Passport[] newArray(int size) {
            return new Passport[size];
        }
    };

    /**
     * Each string defaults to empty, which is what the getters return when the status check
     * skipped reading them; a null given to a setter is kept and parcelled as null.
     */
    private String mName ="";                  //姓名
    private String mSex ="";                   //性别
    private String mNation ="";               //国家或地区代码
    private String mBirthday ="";              //出生日期
    private String mAddress ="";               //住址
    private String mCardNo ="";               //证件号码
    private String mDepartment ="";               //签发机关
    private String mValidDateStart ="";        //有效日期起始日
    private String mValidDateEnd ="";        //有效日期终止日
    private String mCountryCode ="";         //国籍代码
    private String mSignAddress ="";         //签发地
    private String mMzr1 ="";
    private String mMzr2 ="";
    private Photo mPhoto;
    private static final boolean DEBUG_BITMAP = false;

    protected Passport(Parcel in) {
        super(in);
        // mStatus here is the value left by super(in). This check must mirror the one in
        // writeToParcel, or the thirteen strings and the photo flag would be read from bytes that
        // were never written.
        if (mStatus == DeviceBase.STATUS_OK) {
            mName = in.readString();
            mSex = in.readString();
            mNation = in.readString();
            mBirthday = in.readString();
            mAddress = in.readString();
            mCardNo = in.readString();
            mDepartment = in.readString();
            mValidDateStart = in.readString();
            mValidDateEnd = in.readString();
            mCountryCode = in.readString();
            mSignAddress = in.readString();
            mMzr1 = in.readString();
            mMzr2 = in.readString();
            mPhoto = Photo.createFromParcel(in);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Adding or moving a field needs the same change inside the matching block of the Parcel
        // constructor, since the parcel holds only the order of the values and no names.
        if (mStatus == DeviceBase.STATUS_OK) {
            dest.writeString(mName);
            dest.writeString(mSex);
            dest.writeString(mNation);
            dest.writeString(mBirthday);
            dest.writeString(mAddress);
            dest.writeString(mCardNo);
            dest.writeString(mDepartment);
            dest.writeString(mValidDateStart);
            dest.writeString(mValidDateEnd);
            dest.writeString(mCountryCode);
            dest.writeString(mSignAddress);
            dest.writeString(mMzr1);
            dest.writeString(mMzr2);
            // Writes a flag of 0 for a null photo, or 1 followed by the width, the height and the
            // memory file.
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

    public String getNation() {
        return mNation;
    }

    public void setNation(String nation) {
        this.mNation = nation;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public void setBirthday(String birthday) {
        this.mBirthday = birthday;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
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
     * Setting a status other than STATUS_OK before parcelling drops every text field and the photo
     * from the parcel; the receiver then sees empty strings and a null photo.
     */
    @Override
    public void setStatus( int status) {
        this.mStatus = status;
    }

    public String getDepartment() {
        return mDepartment;
    }

    public void setDepartment(String department) {
        this.mDepartment = department;
    }

    public String getValidDateStart() {
        return mValidDateStart;
    }

    public void setValidDateStart(String validDateStart) {
        this.mValidDateStart = validDateStart;
    }

    public String getValidDateEnd() {
        return mValidDateEnd;
    }

    public void setValidDateEnd(String validDateEnd) {
        this.mValidDateEnd = validDateEnd;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String mCountryCode) {
        this.mCountryCode = mCountryCode;
    }

    public String getSignAddress() {
        return mSignAddress;
    }

    public void setSignAddress(String mSignAddress) {
        this.mSignAddress = mSignAddress;
    }

    public String getMzr1() {
        return mMzr1;
    }

    public void setMzr1(String mMzr1) {
        this.mMzr1 = mMzr1;
    }

    public String getMzr2() {
        return mMzr2;
    }

    public void setMzr2(String mMzr2) {
        this.mMzr2 = mMzr2;
    }

    /**
     * Includes every text field but neither the photo record nor the bitmap.
     */
    @Override
    public String toString() {
        return "Passport {" +
                "mName='" + mName + '\'' +
                ", mSex='" + mSex + '\'' +
                ", mNation='" + mNation + '\'' +
                ", mBirthday='" + mBirthday + '\'' +
                ", mAddress='" + mAddress + '\'' +
                ", mCardNo='" + mCardNo + '\'' +
                ", mDepartment='" + mDepartment + '\'' +
                ", mValidDateStart='" + mValidDateStart + '\'' +
                ", mValidDateEnd='" + mValidDateEnd + '\'' +
                ", mCountryCode='" + mCountryCode + '\'' +
                ", mSignAddress='" + mSignAddress + '\'' +
                ", mMzr1='" + mMzr1 + '\'' +
                ", mMzr2='" + mMzr2 + '\'' +
                '}';
    }

    public Photo getPhoto() {
        return mPhoto;
    }

    public void setPhoto(Photo mPhoto) {
        this.mPhoto = mPhoto;
    }
}
