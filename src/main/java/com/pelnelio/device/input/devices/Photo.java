/*
 * Holds a picture as width, height and a MemoryFile. It is not itself Parcelable; its static
 * methods write and read it as a flagged record inside the parcels of the card types.
 */
package com.pelnelio.device.input.devices;

import android.os.Parcel;

import com.pelnelio.utils.MemoryFile;

public class Photo {
    private int w;
    private int h;
    private MemoryFile mMemoryFile;

    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    public int getH() {
        return h;
    }

    public void setH(int h) {
        this.h = h;
    }

    public MemoryFile getMemoryFile() {
        return mMemoryFile;
    }

    public void setMemoryFile(MemoryFile mMemoryFile) {
        this.mMemoryFile = mMemoryFile;
    }

    public Photo() {

    }

    /**
     * Reads the leading flag first. A 1 means width, height and memory file follow; any other
     * value returns null without reading further, matching the 0 written for a null photo.
     */
    public static Photo createFromParcel(Parcel source) {
        int flag = source.readInt();
        Photo photo = null;
        if (flag == 1) {
            photo = new Photo();
            photo.w = source.readInt();
            photo.h = source.readInt();
            photo.mMemoryFile = MemoryFile.CREATOR.createFromParcel(source);
        }
        return photo;
    }

    public static void writeToParcel(Photo p, Parcel dest, int flags) {
        if (p == null) {
            dest.writeInt(0);
            return;
        }
        dest.writeInt(1);
        dest.writeInt(p.w);
        dest.writeInt(p.h);
        // A non-null photo must have its memory file set, since this call on a null reference
        // throws NullPointerException.
        p.mMemoryFile.writeToParcel(dest, flags);
    }
}
