/*
 * Stores, for each pair of stream and profile, whether the stream is a favourite, plus a second
 * favourite_event flag, in the favourites table. The two key fields form a unique combination, so
 * creating a second row for the same pair fails. createOrUpdate relies on that failure to switch
 * to updating the row found by findFavourite. Each database call takes the shared lock through
 * getInstance or getDefaultInstance and releases it in finally.
 */
package com.fenvaza.mallcomm.DataBaseWithORM;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.fenvaza.mallcomm.Helpers.Logger;

import java.util.HashMap;
import java.util.List;

@DatabaseTable(tableName = "favourites")
public class Favourite {
    @DatabaseField(generatedId = true)
    int id;

    /**
     * Together with profileid this forms the unique key; the row id is generated separately.
     */
    @DatabaseField(uniqueCombo = true)
    int streamid;

    @DatabaseField(uniqueCombo = true)
    int profileid;

    @DatabaseField
    int favourite;

    @DatabaseField
    int favourite_event;

    Favourite() {
        // needed by ormlite
    }

    /**
     * All exceptions are ignored, including a unique-key violation when the pair already has a
     * row, so an existing row is left unchanged.
     */
    public static void createIfAbsent(Context context, Favourite favourite) {
        Logger.debug("DATABASE_FAVOURITES", "create: " + favourite.getStreamId());
        DataBaseHelper helper = DataBaseHelper.getInstance(context);
        try {
            RuntimeExceptionDao<Favourite, Integer> dao = helper.getFavouriteDao();
            dao.createIfNotExists(favourite);
        } catch (Exception ignored) {
        } finally {
            DataBaseHelper.unlock();
        }
    }


    public static void createOrUpdate(Context context, Favourite favourite) {
        Logger.debug("DATABASE_FAVOURITES", "create: " + favourite.getStreamId());
        boolean error = false;
        int code = 0;

        DataBaseHelper helper = DataBaseHelper.getInstance(context);
        try {
            RuntimeExceptionDao<Favourite, Integer> dao = helper.getFavouriteDao();
            // Any exception from create is taken to mean the pair already exists; the update
            // branch below handles it after the lock has been released.
            code = dao.create(favourite);
            Logger.debug("DATABASE_FAVOURITES", "create code: " + code);
        } catch (Exception ex) {
            error = true;
        } finally {
            if (error) {
                Logger.debug("DATABASE_FAVOURITES", "Trying to create row with not unique values!!!");
            }
            DataBaseHelper.unlock();
        }

        if (error) {
            //update
            RuntimeExceptionDao<Favourite, Integer> dao = helper.getFavouriteDao();
            // findFavourite takes and releases the lock itself, so this lookup runs between the
            // two locked sections, not inside either.
            Favourite entity = findFavourite(favourite.streamid, favourite.profileid);
            if (entity != null) {
                // Only the two flags are copied; the stored row keeps its id and key fields, so
                // update targets that row.
                entity.favourite = favourite.favourite;
                entity.favourite_event = favourite.favourite_event;
                DataBaseHelper.lock();
                try {
                    code = dao.update(entity);
                    Logger.debug("DATABASE_FAVOURITES", "update code: " + code);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    DataBaseHelper.unlock();
                }
            }
        }
    }

    /**
     * Returns null when nothing matches or the query fails.
     */
    public static Favourite findFavourite(int streamId, int profileId) {
        Logger.debug("DATABASE_FAVOURITES", "getFavourite for: " + streamId);
        Favourite result = null;

        DataBaseHelper helper = DataBaseHelper.getDefaultInstance();
        try {
            try {
                Logger.debug("DATABASE_FAVOURITES", "try");
                RuntimeExceptionDao<Favourite, Integer> dao = helper.getFavouriteDao();
                HashMap<String, Object> fieldValues = new HashMap<>();
                fieldValues.put("streamid", streamId);
                fieldValues.put("profileid", profileId);
                List<Favourite> lst = dao.queryForFieldValuesArgs(fieldValues);
                if (lst != null && lst.size() > 0) {
                    // The unique combination on streamid and profileid allows at most one row per
                    // pair.
                    result = lst.get(0); // there can be only one
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            DataBaseHelper.unlock();
        }
        Logger.debug("DATABASE_FAVOURITES", String.valueOf(result != null));
        return result;
    }

    public boolean isFavourite() {
        // Any value other than 1 counts as not favourite: 0 and 2 both give false.
        return this.favourite == 1;
    }

    public int getStreamId() {
        return this.streamid;
    }

    /**
     * The argument order is profile first, then stream, the reverse of findFavourite(streamId,
     * profileId).
     */
    public Favourite(int profileid, int streamid, int favourite, int favourite_event) {
        this.profileid = profileid;
        this.streamid = streamid;
        this.favourite = favourite;
        this.favourite_event = favourite_event;
    }
}
