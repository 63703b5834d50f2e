/*
 * Maps a stream to its categories for a given local id and role, one streams_scl row per
 * combination, and carries such rows between Android components as a Parcelable. Rows are built
 * from a ContentItem or from explicit values. addOrUpdate inserts a row; when the insert fails, it
 * looks the row up by all five unique fields and refreshes only category_type. The find methods
 * filter on different subsets of those fields, and findFirstForStream takes the local id and role
 * from the active UserAccount. Each database method releases DataBaseHelper.unlock in a finally
 * block.
 */
package com.fenvaza.mallcomm.DataBaseWithORM;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.Helpers.SegueType;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.model.UserAccount;
import com.fenvaza.mallcomm.model.ContentItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DatabaseTable(tableName = "streams_scl")
public class StreamScl implements Parcelable {
    @DatabaseField(generatedId = true)
    int id;

    /**
     * analyticsid, streamid, categoryid, localid and roleid together form one unique combination,
     * so two rows may share a stream and category as long as any one of the five differs.
     */
    @DatabaseField(uniqueCombo = true)
    int analyticsid;

    @DatabaseField(uniqueCombo = true)
    int streamid;

    @DatabaseField(uniqueCombo = true)
    int categoryid;

    @DatabaseField(uniqueCombo = true)
    int localid;

    @DatabaseField(uniqueCombo = true)
    int roleid;

    /**
     * Kept as the raw string; getCategoryTypeValue converts it through SegueType on each call.
     */
    @DatabaseField
    String category_type;

    /**
     * ORMLite uses this no-argument constructor to build rows from query results.
     */
    StreamScl() {
    }

    public static void log(String message) {
        Logger.debug("DATABASE_STREAM_SCL", message);
    }

    public static StreamScl addOrUpdate(Context context, StreamScl valueToAdd) {
        boolean crash = false;
        log("order to add: " + valueToAdd.categoryid + "," + valueToAdd.localid + "," + valueToAdd.streamid);
        DataBaseHelper dbHelper = DataBaseHelper.getInstance(context);
        try {
            RuntimeExceptionDao<StreamScl, Integer> streamSclDao = dbHelper.getStreamSclDao();
            try {
                // On success ORMLite writes the generated id back into valueToAdd, which is what
                // the method returns at the end.
                int code = streamSclDao.create(valueToAdd);
                log("create code: " + code);
            } catch (Exception e) {
                log("Trying to create row with not unique values!!!");
                // A failed create is treated as a duplicate of the five-field combination; setting
                // crash stops the outer finally from unlocking a second time after this early
                // unlock.
                crash = true;
                DataBaseHelper.unlock();
            }

            if (crash) {
                streamSclDao = dbHelper.getStreamSclDao();
                StreamScl streamScl = findExisting(context, valueToAdd.getAnalyticsid(), valueToAdd.getCategoryid(), valueToAdd.getLocalid(), valueToAdd.roleid, valueToAdd.streamid);

                if (streamScl != null) {
                    // Only category_type is refreshed, so the stored row keeps its id, and that
                    // row is returned instead of valueToAdd.
                    streamScl.setCategoryType(valueToAdd.getCategoryType());
                    DataBaseHelper.lock();
                    try {
                        int code = streamSclDao.update(streamScl);
                        log("update code: "+code);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        DataBaseHelper.unlock();
                    }
                    return streamScl;
                }
            }
        } finally {
            // on the duplicate path the lock was already released before the update
            if(!crash) {
                DataBaseHelper.unlock();
            }
        }
        // Reached after a successful insert, or after a failed insert whose lookup found nothing,
        // in which case nothing was written for valueToAdd.
        return valueToAdd;
    }

    /**
     * analyticsid is not in the filter, so rows differing only in analyticsid are all deleted
     * together.
     */
    public static void deleteMatching(Context ctx, int streamId, int categoryid, int localid, int roleid) {
        DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx);
        try {
            RuntimeExceptionDao<StreamScl, Integer> streamSclDao = dbHelper.getStreamSclDao();

            DeleteBuilder<StreamScl, Integer> deleteBuilder = streamSclDao.deleteBuilder();
            deleteBuilder.where()
                    .eq("streamid", streamId)
                    .and().eq("categoryid", categoryid)
                    .and().eq("localid", localid)
                    .and().eq("roleid", roleid);

            // delete returns the number of rows removed, which is zero when nothing matched.
            int deleted = deleteBuilder.delete();
            // The first number logged is the deleted count, followed by the three filter values.
            log("deleted (id,categoryid,localid): " + deleted + "(" + streamId + "," + categoryid + "," + localid + ")");
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            DataBaseHelper.unlock();
        }
    }

    /**
     * Returns every row for the stream across all categories, locals and roles, in no specified
     * order; when nothing matches, the result is an empty list, never null.
     */
    public static ArrayList<StreamScl> findByStream(Context ctx, int streamId) {
        ArrayList<StreamScl> streamsScl = new ArrayList<StreamScl>();
        DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx);
        try {
            RuntimeExceptionDao<StreamScl, Integer> streamSclDao = dbHelper.getStreamSclDao();

            Map<String, Object> vals = new HashMap<String, Object>();
            vals.put("streamid", streamId);

            List<StreamScl> sclList = streamSclDao.queryForFieldValuesArgs(vals);

            if (sclList != null) {
                streamsScl = new ArrayList<StreamScl>(sclList);
            }
        } finally {
            DataBaseHelper.unlock();
        }

        return streamsScl;
    }

    /**
     * Narrows findByStream to one local id and role; several rows can still come back, one per
     * category or analytics id, and the result is empty rather than null when nothing matches.
     */
    public static ArrayList<StreamScl> findByStreamLocalRole(Context ctx, int streamId, int localId, int roleId) {
        ArrayList<StreamScl> streamsScl = new ArrayList<StreamScl>();
        DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx);
        try {
            RuntimeExceptionDao<StreamScl, Integer> streamSclDao = dbHelper.getStreamSclDao();

            Map<String, Object> vals = new HashMap<String, Object>();
            vals.put("streamid", streamId);
            vals.put("localid", localId);
            vals.put("roleid", roleId);

            List<StreamScl> sclList = streamSclDao.queryForFieldValuesArgs(vals);

            if (sclList != null) {
                streamsScl = new ArrayList<StreamScl>(sclList);
            }
        } finally {
            DataBaseHelper.unlock();
        }

        return streamsScl;
    }

    /**
     * Returns null, with a warning, when there is no ProfileHelper instance or no active account,
     * so callers must handle null even for a stream that has rows.
     */
    public static StreamScl findFirstForStream(Context ctx, int streamId) {
        StreamScl foundValue = null;
        ProfileHelper profileHelper = ProfileHelper.getInstance();
        UserAccount actualAccount = null;
        if (profileHelper != null) {
            actualAccount = profileHelper.getActiveAccount();
        }
        if (actualAccount != null) {
            log("getFirstStreamScl streamsid: " + streamId + ", localid: " + actualAccount.localId + ", roleid:" + actualAccount.roleId);
            DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx);
            try {
                RuntimeExceptionDao<StreamScl, Integer> streamSclDao = dbHelper.getStreamSclDao();

                Map<String, Object> vals = new HashMap<String, Object>();
                vals.put("streamid", streamId);
                vals.put("localid", actualAccount.localId);
                vals.put("roleid", actualAccount.roleId);

                List<StreamScl> sclList = streamSclDao.queryForFieldValuesArgs(vals);

                // The query has no ordering, so when several categories match, the row kept is
                // whichever one the database returns first.
                if (sclList != null && sclList.size() > 0) {
                    foundValue = sclList.get(0);
                }
            } finally {
                DataBaseHelper.unlock();
            }
        } else {
            Logger.warning("DATABASE_STREAM_SCL", "Called getFirstStreamScl() when actualAccount is empty!!!");
        }
        return foundValue;
    }

    /**
     * Filters on four of the five unique fields, so rows that differ only in analyticsid can all
     * match; only the first one returned is kept, or null when none match.
     */
    public static StreamScl findByCategory(Context ctx, int categoryid, int localid, int roleId, int streamId) {
        StreamScl foundValue = null;
        DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx);
        try {
            RuntimeExceptionDao<StreamScl, Integer> streamSclDao = dbHelper.getStreamSclDao();

            Map<String, Object> vals = new HashMap<String, Object>();
            vals.put("categoryid", categoryid);
            vals.put("streamid", streamId);
            vals.put("localid", localid);
            vals.put("roleid", roleId);

            List<StreamScl> sclList = streamSclDao.queryForFieldValuesArgs(vals);

            if (sclList != null && sclList.size() > 0) {
                foundValue = sclList.get(0);
            }
        } finally {
            DataBaseHelper.unlock();
        }

        return foundValue;
    }


    /**
     * Filters on all five unique fields, so at most one row can match; addOrUpdate relies on this
     * to find the row that blocked its insert.
     */
    public static StreamScl findExisting(Context ctx, int analyticsId, int categoryId, int localId, int roleId, int streamId) {
        StreamScl foundValue = null;
        DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx);
        try {
            RuntimeExceptionDao<StreamScl, Integer> streamSclDao = dbHelper.getStreamSclDao();

            Map<String, Object> vals = new HashMap<String, Object>();
            vals.put("analyticsid",analyticsId);
            vals.put("categoryid", categoryId);
            vals.put("localid", localId);
            vals.put("roleid", roleId);
            vals.put("streamid", streamId);

            List<StreamScl> sclList = streamSclDao.queryForFieldValuesArgs(vals);

            if (sclList != null && sclList.size() > 0) {
                foundValue = sclList.get(0);
            }
        } finally {
            DataBaseHelper.unlock();
        }

        return foundValue;
    }

    public int getAnalyticsid() {
        return analyticsid;
    }

    public String getCategoryType() {
        return category_type;
    }

    /**
     * The conversion runs on every call and leaves the stored string unchanged.
     */
    public SegueType getCategoryTypeValue() {
        return SegueType.fromString(category_type);
    }

    public int getCategoryid() {
        return categoryid;
    }

    public int getLocalid() {
        return localid;
    }

    public void setCategoryType(String type) {
        this.category_type = type;
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel through the protected Parcel
     * constructor.
     */
    public static final Creator<StreamScl> CREATOR = new Creator<StreamScl>() {
        @Override
        public StreamScl createFromParcel(Parcel source) {
            return new StreamScl(source);
        }

        @Override
        public StreamScl[] newArray(int size) {
            return new StreamScl[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in StreamScl(Parcel): id, analyticsid,
        // streamid, categoryid, localid, roleid, category_type, because a Parcel stores values by
        // position, not by name.
        dest.writeInt(id);
        dest.writeInt(analyticsid);
        dest.writeInt(streamid);
        dest.writeInt(categoryid);
        dest.writeInt(localid);
        dest.writeInt(roleid);
        dest.writeString(category_type);
    }

    public StreamScl(int analyticsid, int streamid, int categoryid, int localid, int roleid, String categoryType) {
        this.analyticsid = analyticsid;
        this.streamid = streamid;
        this.categoryid = categoryid;
        this.localid = localid;
        this.roleid = roleid;
        this.category_type = categoryType;
    }

    public StreamScl(ContentItem item, int localid, int roleid) {
        // item.id is used as the streamid; localid and roleid come from the caller, not from the
        // item.
        this(item.analyticsId, item.id, item.categoryId, localid, roleid, item.categoryType);
    }

    /**
     * Reads fields back in the same sequence that writeToParcel wrote them; changing one side
     * without the other shifts every later value.
     */
    protected StreamScl(Parcel in) {
        id = in.readInt();
        analyticsid = in.readInt();
        streamid = in.readInt();
        categoryid = in.readInt();
        localid = in.readInt();
        roleid = in.readInt();
        category_type = in.readString();
    }
}
