/*
 * Carries the five ids through Intents as a Parcelable; writeToParcel and the Parcel constructor
 * must handle the fields in the same order.
 */
package com.fenvaza.mallcomm.Registration;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The ids a registration request is made with before a login has stored them (see
 * AppHelper.buildRegistrationUrl); an id of 0 falls back to the stored one.
 */
public class RegistrationParams implements Parcelable {
    public int deviceId;
    public int profileId;
    public int centreId;
    public int localId;
    public int roleId;

    public RegistrationParams() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; adding or moving a field means changing
     * both.
     */
    protected RegistrationParams(Parcel in) {
        deviceId = in.readInt();
        profileId = in.readInt();
        centreId = in.readInt();
        localId = in.readInt();
        roleId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(deviceId);
        dest.writeInt(profileId);
        dest.writeInt(centreId);
        dest.writeInt(localId);
        dest.writeInt(roleId);
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors, so there are no special contents to report.
        return 0;
    }

    /**
     * Android rebuilds the object from a Parcel through this CREATOR.
     */
    public static final Creator<RegistrationParams> CREATOR = new Creator<RegistrationParams>() {
        @Override
        public RegistrationParams createFromParcel(Parcel in) {
            return new RegistrationParams(in);
        }

        @Override
        public RegistrationParams[] newArray(int size) {
            return new RegistrationParams[size];
        }
    };
}
