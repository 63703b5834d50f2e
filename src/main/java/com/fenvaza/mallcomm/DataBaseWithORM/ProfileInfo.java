/*
 * Persists, for each profile and centre pair, whether the terms and conditions were confirmed, in
 * the profile_info table. save looks the pair up with findByProfileAndCentre and then creates a
 * new row or overwrites the stored one. Both methods get the DAO from DataBaseHelper.getInstance
 * and end in DataBaseHelper.unlock in a finally block, so the lookup has already unlocked before
 * save fetches the helper again. DAO exceptions are not caught here and propagate to the caller
 * after the unlock.
 */
package com.fenvaza.mallcomm.DataBaseWithORM;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.fenvaza.mallcomm.Helpers.Logger;

import java.util.HashMap;
import java.util.List;

@DatabaseTable(tableName = "profile_info")
public class ProfileInfo {
    @DatabaseField(generatedId = true)
    public int id;
    /**
     * profileid and centreid form a unique combination, so at most one row exists per pair.
     */
    @DatabaseField(uniqueCombo = true)
    public int profileid;
    @DatabaseField(uniqueCombo = true)
    public int centreid;
    @DatabaseField
    public boolean confirmedTermsAndConditions;

    /**
     * ORMLite needs this no-argument constructor to build rows from query results.
     */
    public ProfileInfo() {
    }

    public static void save(Context ctx, ProfileInfo profileInfo) {
        if(profileInfo != null) {
            Logger.debug("ProfileInfo", "create profileInfo for profileid: " + profileInfo.profileid +" and centreId: "+ profileInfo.centreid);
            Logger.debug("ProfileInfo", "put flag for terms and conditions: " + profileInfo.confirmedTermsAndConditions);
            ProfileInfo pInfo = findByProfileAndCentre(ctx, profileInfo.profileid, profileInfo.centreid);
            DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx);
            try {
                RuntimeExceptionDao<ProfileInfo, Integer> profileInfoDao = dbHelper.getProfileInfoDao();
                if (pInfo == null) {
                    profileInfoDao.create(profileInfo);
                } else {
                    // Copying the stored id makes update replace every column of that row,
                    // including confirmedTermsAndConditions, with the values of the passed object.
                    profileInfo.id = pInfo.id;
                    int code = profileInfoDao.update(profileInfo);
                    Logger.debug("ProfileInfo", "update: " + code);
                }
            } finally {
                DataBaseHelper.unlock();
            }
        } else {
            // A null argument is only logged; nothing is written.
            Logger.error("ProfileInfo", "Try to create row for ProfileInfo, which is null!!!");
        }
    }

    public static ProfileInfo findByProfileAndCentre(Context ctx, int profileid, int centreId) {
        Logger.debug("ProfileInfo", "search for ProfileInfo for profileid: " + profileid + " and centreid: "+centreId);
        ProfileInfo profileInfo = null;
        DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx);
        try {
            RuntimeExceptionDao<ProfileInfo, Integer> profileInfoDao = dbHelper.getProfileInfoDao();

            HashMap<String, Object> vals = new HashMap<>();
            vals.put("profileid", profileid);
            vals.put("centreid", centreId);
            List<ProfileInfo> infos = profileInfoDao.queryForFieldValuesArgs(vals);
            Logger.debug("ProfileInfo","found that nr of rows: "+(infos != null ? infos.size() : "null"));
            // Returns null when no row matches; because the pair is unique, at most one row can
            // match.
            if(infos != null && infos.size() > 0) {
                profileInfo = infos.get(0);
            }
        } finally {
            DataBaseHelper.unlock();
        }
        Logger.debug("ProfileInfo","getProfileInfo returns: "+(profileInfo != null));
        return profileInfo;
    }

    public ProfileInfo(int profileid, int centreid, boolean confirmedTermsAndConditions) {
        this.profileid = profileid;
        this.centreid = centreid;
        this.confirmedTermsAndConditions = confirmedTermsAndConditions;
    }
}
