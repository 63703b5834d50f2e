/*
 * Records notifications in the notifications table, one row per combination of stream, profile and
 * local id, with a timestampFrom value stored alongside. saveOrUpdate looks up that combination
 * and either inserts a new row or overwrites the existing one under its id. deleteByKey removes a
 * row by the same three values. Every call goes through the shared database lock and releases it
 * in finally.
 */
package com.fenvaza.mallcomm.DataBaseWithORM;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.fenvaza.mallcomm.Helpers.Logger;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

@DatabaseTable(tableName = "notifications")
public class Notification {

	@DatabaseField(generatedId=true)
	private int id;
	
	@DatabaseField(uniqueCombo = true)
	private int streamId;
	
	@DatabaseField
	private long timestampFrom;
	
	/**
	 * streamId, localId and profileId together form the unique key; timestampFrom is not part of
	 * it.
	 */
	@DatabaseField(uniqueCombo = true)
	private int localId;
	
	@DatabaseField(uniqueCombo = true)
	private int profileId;

    public Notification() {
        // needed by ormlite
    }

    public static void saveOrUpdate(Notification entity) {
		if (entity != null) {
            DataBaseHelper helper = DataBaseHelper.getDefaultInstance();

			try{
                // findByKey takes the lock again. ReentrantLock counts this nested hold, and
                // findByKey's own unlock releases only that one, so this method's hold lasts until
                // its own finally.
                Notification temp = findByKey(entity.streamId, entity.profileId, entity.localId);
				RuntimeExceptionDao<Notification, Integer> dao = helper.getNotificationDao();
				if (temp == null) {
					dao.create(entity);
				} else {
                    // Copying the stored id makes update target the existing row, overwriting its
                    // timestampFrom with the new entity's value.
                    entity.id = temp.id;
                    Logger.debug("DATABASE_UPDATE", String.valueOf(dao.update( entity )));
				}
			}finally {
				DataBaseHelper.unlock();
			}
		} else {
			Logger.error("DATABASE_NOTIFICATION", "Try to create row for Notification, which is null!!!");
		}
	}

    /**
     * Failures are printed, not rethrown.
     */
    public static void deleteByKey(int profileId, int localId, int streamId) {
		try {
            DataBaseHelper helper = DataBaseHelper.getDefaultInstance();
			RuntimeExceptionDao<Notification, Integer> dao = helper.getNotificationDao();
			DeleteBuilder<Notification, Integer> builder = dao.deleteBuilder();
			// Matches all three key columns, so given the unique combination at most one row is
			// removed.
			builder.where().eq("profileId", profileId).and().eq("localId", localId).and().eq("streamId", streamId);
			builder.delete();
									
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
            DataBaseHelper.unlock();
		}
	}

	public static Notification findByKey(int streamId, int profileId, int localId) {
		try {
            DataBaseHelper helper = DataBaseHelper.getDefaultInstance();
			RuntimeExceptionDao<Notification, Integer> dao = helper.getNotificationDao();
            HashMap<String, Object> fieldValues = new HashMap<>();
            fieldValues.put("localId", localId);
            fieldValues.put("profileId", profileId);
            fieldValues.put("streamId", streamId);
			List<Notification> lst = dao.queryForFieldValuesArgs(fieldValues);
			// Exceptions are not caught here; they reach the caller after finally has released the
			// lock.
			return lst.size() > 0 ? lst.get(0) : null;
		} finally {
            DataBaseHelper.unlock();
		}

	}

	/**
	 * The argument orders differ across this class: the constructor and deleteByKey take profile,
	 * local, then stream, while findByKey takes stream, profile, then local.
	 */
	public Notification(int profileId, int localId, int streamId, long timestampFrom) {
		this.streamId = streamId;
		this.timestampFrom = timestampFrom;
		this.localId = localId;
		this.profileId = profileId;
	}
}
