/*
 * Records a read flag and a UTC creation timestamp for each stream and profile pair in the
 * streams_read table. addIfAbsent writes a row only when the pair is new and keeps any existing
 * one. addOrUpdate tries an insert and, if that fails, falls back to findByStreamAndProfile and an
 * update of only the flag. deleteByStreamAndProfile removes a pair. Every path ends in
 * DataBaseHelper.unlock; addOrUpdate unlocks early on its fallback path and wraps the later update
 * in its own lock and unlock.
 */
package com.fenvaza.mallcomm.DataBaseWithORM;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.Logger;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@DatabaseTable(tableName = "streams_read")
public class Read {
    @DatabaseField(generatedId = true)
    int id;
    /**
     * streamid and profileid form a unique combination, which is what makes a second create for
     * the same pair throw.
     */
    @DatabaseField(uniqueCombo = true)
    int streamid;
    /**
     * 1 means read; isRead treats every other value, including the default 0, as unread.
     */
    @DatabaseField(defaultValue = "0")
    int read;
    @DatabaseField(uniqueCombo = true)
    int profileid;
    @DatabaseField
    String createddate;

    Read() {
    }

    public static void addIfAbsent(Context ctx, Read read) {
        Logger.debug("READ", "create read for: " + read.streamid + " and " + read.profileid);
        DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx);
        try {
            RuntimeExceptionDao<Read, Integer> readDao = dbHelper.getReadDao();
            // Any exception here, such as a rejected duplicate pair, is caught and dropped below,
            // leaving the stored row as it was.
            readDao.createIfNotExists(read);
        } catch (Exception e) {

        } finally {
            DataBaseHelper.unlock();
        }
    }

    public static void addOrUpdate(Context ctx, Read read) {
        Logger.debug("READ", "create read for: " + read.streamid + " and " + read.profileid);
        DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx);
        boolean crash = false;
        try {
            RuntimeExceptionDao<Read, Integer> readDao = dbHelper.getReadDao();
            try {
                int code = readDao.create(read);
                Logger.debug("READ", "create code: " + code);
            } catch (Exception e) {
                Logger.debug("READ", "Trying to create row with not unique values!!!");
                crash = true;
                DataBaseHelper.unlock();
            }

            if (crash) {
                readDao = dbHelper.getReadDao();
                Read readTmp = findByStreamAndProfile(read.streamid, read.profileid);

                if (readTmp != null) {
                    // Only the read flag is carried over; the stored row keeps its own id and
                    // createddate.
                    readTmp.read = read.read;
                    DataBaseHelper.lock();
                    try {
                        int code = readDao.update(readTmp);
                        Logger.debug("READ", "update code: "+code);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        DataBaseHelper.unlock();
                    }
                }
            }
        } finally {
            // on the duplicate path the lock was already released before the update
            if(!crash) {
                DataBaseHelper.unlock();
            }
        }
    }

    public static void deleteByStreamAndProfile(Context ctx, int streamId, int profileid) {
        DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx);
        try {
            RuntimeExceptionDao<Read, Integer> readDao = dbHelper.getReadDao();

            DeleteBuilder<Read, Integer> deleteBuilder = readDao.deleteBuilder();
            // Both conditions must match, so at most the single row of that pair is deleted, and a
            // pair with no row deletes nothing.
            deleteBuilder.where().eq("streamid", streamId).and().eq("profileid", profileid);

            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            DataBaseHelper.unlock();
        }
    }

    public boolean isRead() {
        return read == 1;
    }

    public Read(int streamid, int read, int profileId) {
        this.streamid = streamid;
        this.read = read;
        this.profileid = profileId;
        // createddate is stored as text in AppHelper's UTC format and is taken when the object is
        // constructed, not when it is inserted.
        this.createddate = AppHelper.getUtcDateFormat().format(new Date());
    }

    public static Read findByStreamAndProfile(int streamId, int profileId) {
        Logger.debug("READ", "get read for: " + streamId + " and " + profileId);
        DataBaseHelper dbHelper = DataBaseHelper.getDefaultInstance();
        try {
            RuntimeExceptionDao<Read, Integer> readDao = dbHelper.getReadDao();

            HashMap<String, Object> vals = new HashMap<>();
            vals.put("streamid", streamId);
            vals.put("profileid", profileId);

            List<Read> reads = readDao.queryForFieldValuesArgs(vals);
            // The return inside try still passes through finally, so unlock runs on both the found
            // path and the null path.
            if (reads != null && reads.size() > 0) {
                return reads.get(0);
            }

            return null;
        } finally {
            DataBaseHelper.unlock();
        }
    }
}
