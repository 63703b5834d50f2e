/*
 * Holds one edited profile field for an update: the stored value, the value now shown, and which
 * field it is; MyProfileFragment builds these when saving.
 */
package com.fenvaza.mallcomm.profile;

import com.fenvaza.mallcomm.profile2.ProfileUpdateTask;

public class ProfileChange {
    public String oldValue;
    public String newValue;
    public ProfileUpdateTask.ProfileField fieldType;

    public ProfileChange(String oldValue, String newValue, ProfileUpdateTask.ProfileField fieldType) {
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.fieldType = fieldType;
    }

    @Override
    public String toString() {
        return "oldValue: " + oldValue + ", newValue: " + newValue + ", type: " + fieldType;
    }
}
