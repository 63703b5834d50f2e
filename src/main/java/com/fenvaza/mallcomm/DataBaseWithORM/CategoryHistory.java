/*
 * Records, in the history table, a last viewed time for each combination of category, local id,
 * profile and role. create first tries an insert. If the insert throws, it looks up the existing
 * row with find and overwrites that row's last_viewed_time. Both methods get the helper through
 * getInstance(context) and release it with DataBaseHelper.unlock(). Because find obtains and
 * releases the helper on its own, create must release it before calling find and lock it again
 * before updating.
 */
package com.fenvaza.mallcomm.DataBaseWithORM;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.fenvaza.mallcomm.Helpers.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DatabaseTable (tableName = "history")
public class CategoryHistory {

    @DatabaseField(generatedId = true)
    int id;

    // categoryid, localid, profileid and roleid together are unique, so a second insert with the
    // same four values fails.
    @DatabaseField(uniqueCombo = true)
    int categoryid;
    @DatabaseField(uniqueCombo = true)
    int localid;
    @DatabaseField(uniqueCombo = true)
    int profileid;
    @DatabaseField(uniqueCombo = true)
    int roleid;
    // Kept as the text passed in; nothing here parses or compares it.
    @DatabaseField
    String last_viewed_time;

    CategoryHistory(){

    }

    public CategoryHistory(int categoryid, int localID, int profileID, int roleID, String last_viewed_time) {
        this.categoryid = categoryid;
        this.localid = localID;
        this.profileid = profileID;
        this.roleid = roleID;
        this.last_viewed_time = last_viewed_time;
    }

    public int getCategoryid() {
        return categoryid;
    }

    public int getLocalid() {
        return localid;
    }

    public int getProfileid() {
        return profileid;
    }

    public int getRoleid() {
        return roleid;
    }

    public String getLastViewedTime() {
        return last_viewed_time;
    }

    public void setLastViewedTime(String last_viewed_time) {
        this.last_viewed_time = last_viewed_time;
    }

    // On success the helper is released at the end. On failure, control passes to the catch block,
    // which performs the update path instead.
    public static void create(Context context, CategoryHistory categoryHistory){

        Logger.debug("DATABASE_HISTORY", "create categoryHistory row with categoryid: " + categoryHistory.getCategoryid());
        Logger.debug("DATABASE_HISTORY", "create categoryHistory row with localid: " + categoryHistory.getLocalid());
        Logger.debug("DATABASE_HISTORY", "create categoryHistory row with localid: " + categoryHistory.last_viewed_time);
        DataBaseHelper dbHelper = DataBaseHelper.getInstance(context);

        RuntimeExceptionDao<CategoryHistory, Integer> historyDao = dbHelper.getCategoryHistoryDao();

        try {
            int code = historyDao.create(categoryHistory);
            if (code == 1)
                {
                Logger.debug("DATABASE_HISTORY", "correct create");
            }
        }
        catch (Exception e)
        {
            Logger.debug("DATABASE_HISTORY", "Trying to create row with not unique values!");
            // Released before find, because find obtains and releases the helper itself.
            DataBaseHelper.unlock();
            CategoryHistory dbHistory = find(context, categoryHistory.getCategoryid(),
                    categoryHistory.getLocalid(), categoryHistory.getProfileid(), categoryHistory.getRoleid());
            // If find returns null, nothing is updated and the method just returns.
            if (dbHistory != null)
            {
                Logger.debug("DATABASE_HISTORY", "update time to: " + categoryHistory.last_viewed_time);
                dbHistory.setLastViewedTime(categoryHistory.getLastViewedTime());
                try {
                    // Takes the helper again for the update; the inner finally releases it.
                    DataBaseHelper.lock();
                    int code = historyDao.update(dbHistory);
                    Logger.debug("DATABASE_HISTORY", "update code: " + code);
                } catch (Exception e1) {
                    Logger.debug("DATABASE_HISTORY", "update error");
                    e1.printStackTrace();
                } finally {
                    DataBaseHelper.unlock();
                }
            }
            // the helper was already released above
            return;
        }
        // Reached only when create did not throw; it releases the helper obtained at the start.
        DataBaseHelper.unlock();

    }

    // Returns the first row matching all four key fields, or null; the unique combination allows
    // at most one.
    public static CategoryHistory find(Context context, int categoryid, int localid, int profileid, int roleid){
        DataBaseHelper dbHelper = DataBaseHelper.getInstance(context);
        try {

            RuntimeExceptionDao<CategoryHistory, Integer>  historyDao = dbHelper.getCategoryHistoryDao();

            Map<String, Object> historyArguments = new HashMap<String, Object>();
            historyArguments.put("categoryid", categoryid);
            historyArguments.put("localid", localid);
            historyArguments.put("profileid", profileid);
            historyArguments.put("roleid", roleid);
            CategoryHistory history = null;

            List<CategoryHistory> historyList = historyDao.queryForFieldValuesArgs(historyArguments);

            if (historyList != null && historyList.size() > 0){
                history = historyList.get(0);
            }else {
                history = null;
            }

            return history;
        }finally {
            DataBaseHelper.unlock();
        }
    }
}
