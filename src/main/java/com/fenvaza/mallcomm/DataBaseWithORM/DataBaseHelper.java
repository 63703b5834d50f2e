/*
 * Gives the app one ORMLite SQLite helper per environment region, each bound to its own database
 * file, plus one process-wide ReentrantLock that serialises access to them. Callers get a helper
 * through getInstance or getDefaultInstance, which take the lock and leave it held. They then do
 * their DAO work and call unlock in a finally block, and every hold must be matched by one unlock.
 * Schema version 9 is passed to the Android open helper, which runs onCreate, onUpgrade or
 * onDowngrade on first open, and those callbacks create, drop or alter the entity tables. Each
 * helper creates its DAOs lazily, and close() discards them.
 */
package com.fenvaza.mallcomm.DataBaseWithORM;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;
import com.fenvaza.mallcomm.Helpers.AppEnvironment;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.tasks.DocumentTask;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DataBaseHelper extends OrmLiteSqliteOpenHelper {

//   region VARIABLES ####################################################################################################################################################
    private static final HashMap<AppEnvironment.EnvironmentHolder, DataBaseHelper> helpersByRegion = new HashMap<>();
    /**
     * Helper returned by getInstance. It is set from the current region only while null, so after
     * a region change it still points at the old region's helper until resetInstance or
     * removeHelper clears it.
     */
    private static DataBaseHelper instance;

    /**
     * This checked-exception DAO is what onUpgrade uses to run a raw ALTER TABLE; the fields below
     * wrap SQLException in RuntimeException. Each DAO field starts null, is filled by its getter
     * on first use and is nulled again by close().
     */
    private Dao<DBStream, Integer> streamDao = null;
    private RuntimeExceptionDao<DBStream, Integer> streamRuntimeDao = null;
    private RuntimeExceptionDao<CategoryHistory, Integer> categoryHistoryDao = null;
    private RuntimeExceptionDao<Favourite, Integer> favouriteDao = null;
    private RuntimeExceptionDao<StreamScl, Integer> streamSclDao = null;
    private RuntimeExceptionDao<Read, Integer> readDao = null;
    private RuntimeExceptionDao<DBCategory, Integer> categoryDao = null;
    private RuntimeExceptionDao<DBCategoryAccountConnection, Integer> categoryAccountConnectionDao = null;
    private RuntimeExceptionDao<Document, Integer> documentDao = null;
    private RuntimeExceptionDao<ProfileInfo, Integer> profileInfoDao = null;
    private RuntimeExceptionDao<Notification, Integer> notificationDao = null;
    private RuntimeExceptionDao<Badge, Integer> badgeDao = null;
    private RuntimeExceptionDao<AccountTimestamps, Integer> accountTimestampsDao = null;
    private RuntimeExceptionDao<CategoryPolicy, Integer> categoryPolicyDao = null;
    // endregion

    private static final ReentrantLock dbLock = new ReentrantLock();
    /**
     * log() writes only while this is true, so the LOCKED_BY and UNLOCKED_BY traces are off by
     * default.
     */
    private static boolean logEnabled = false;

    //region Constructor and lifecycle methods #############################################################################################################################
    public static void lock() {
        // Blocks until this thread holds dbLock. Because the lock is reentrant, a thread that
        // already holds it gets one more hold and must call unlock one more time.
        Thread t = Thread.currentThread();
        dbLock.lock();
        log("LOCKED_BY: " + t.getId());
    }

    public static void resetInstance() {
        lock();
        try {
            // Clears only the cached reference; the helper stays in helpersByRegion and stays
            // open, so the next getInstance returns the same helper for the current region.
            instance = null;
        } finally {
            unlock();
        }
    }

    public static void removeHelper(DataBaseHelper helper) {
        if (helper != null) {
            lock();
            try {
                synchronized (helpersByRegion) {
                    // Removes the map entry whose value is this helper, whatever region key it
                    // sits under, so the next request for that region builds a fresh helper.
                    helpersByRegion.values().remove(helper);
                }
                if (helper == instance) {
                    instance = null;
                }
            } finally {
                unlock();
            }
        }
    }

    public static void unlock() {
        Thread t = Thread.currentThread();
        // ReentrantLock.unlock throws IllegalMonitorStateException when the calling thread holds
        // no hold, so this must pair with an earlier lock() or getInstance on the same thread.
        dbLock.unlock();
        log("UNLOCKED_BY: " + t.getId());
    }

    public static void log(String log) {
        if (logEnabled) {
            Logger.debug("DATABASE", log);
        }
    }

    public static DataBaseHelper getCurrentInstance() {
        // Takes only the map's monitor, not dbLock; getInstance is the entry point that also
        // serialises through the lock.
        return getInstanceForRegion(AppEnvironment.getInstance().getEnvironment());
    }

    private static DataBaseHelper getInstanceForRegion(AppEnvironment.EnvironmentHolder region) {
        synchronized (helpersByRegion) {
            DataBaseHelper result = helpersByRegion.get(region);
            if (result == null) {
                // Building the helper opens the database at once (see the constructor) while the
                // map monitor is held, so a concurrent request for the same region waits and then
                // gets this same helper.
                String databaseName = getDatabaseName(region);
                Logger.debug("DATABASE", "call constructor: " + databaseName);
                result = new DataBaseHelper(MallcommApplication.getAppContext(), databaseName);
                helpersByRegion.put(region, result);
            }
            return result;
        }
    }

    private static String getDatabaseName(AppEnvironment.EnvironmentHolder region) {
        // US gets its own file, and every other region shares the default file, so two non-US
        // regions would use the same tables through two helper objects.
        switch (region) {
            case US:
                return "mallcomm_us_v2.db";
            default:
                return "mallcomm_v2.db";
        }
    }

    public static DataBaseHelper getDefaultInstance() {
        // Uses the application context, so code without a Context can call it; like getInstance,
        // it returns with the lock held.
        return getInstance(MallcommApplication.getAppContext());
    }

    // Acquires the database lock; the caller must release it with unlock()
    public static DataBaseHelper getInstance(Context context) {
        // The context argument is not read: the helper comes from the current region via
        // getCurrentInstance, which creates and opens it on first use.
        lock();
        if (instance == null) {
            Logger.debug("DATABASE", "call constructor");
            instance = getCurrentInstance();
        }
        return instance;
    }

    private DataBaseHelper(Context ctx, String dbName) {
        // The null factory means SQLite's default cursors. Version 9 is compared with the file's
        // stored version to choose onCreate, onUpgrade or onDowngrade when the database is first
        // opened.
        super(ctx, dbName, null, 9);
        // getWritableDatabase opens the file and runs any create or upgrade callback, then this
        // explicit onCreate runs createAllTables again. Every call there is
        // createTableIfNotExists, so existing tables are left as they are and any absent ones are
        // added.
        onCreate(getWritableDatabase());
        log("in the constructor");
    }

    @Override
    public void close() {
        // Detaches this helper from the region map and from the cached instance first, so later
        // lookups build a new helper rather than return a closed one.
        removeHelper(this);
        // Releases the hold the caller took through getInstance or lock(), so close() must run on
        // a thread that holds dbLock.
        unlock();
        super.close();

        // The cached DAOs are dropped so none outlives the closed connection source; each getter
        // would create a fresh one on its next call.
        streamDao = null;
        streamRuntimeDao = null;
        categoryHistoryDao = null;
        favouriteDao = null;
        streamSclDao = null;
        readDao = null;
        categoryDao = null;
        categoryAccountConnectionDao = null;
        documentDao = null;
        profileInfoDao = null;
        notificationDao = null;
        badgeDao = null;
        accountTimestampsDao = null;
        categoryPolicyDao = null;
    }

    public void createAllTables(ConnectionSource connectionSource) throws SQLException {
        log("createAllTables");
        // createTableIfNotExists makes this repeatable: on a database that already has some of
        // these tables, only the missing ones are added.
        TableUtils.createTableIfNotExists(connectionSource, DBStream.class);
        TableUtils.createTableIfNotExists(connectionSource, CategoryHistory.class);
        TableUtils.createTableIfNotExists(connectionSource, Favourite.class);
        TableUtils.createTableIfNotExists(connectionSource, StreamScl.class);
        TableUtils.createTableIfNotExists(connectionSource, Read.class);
        TableUtils.createTableIfNotExists(connectionSource, DBCategory.class);
        TableUtils.createTableIfNotExists(connectionSource, DBCategoryAccountConnection.class);
        TableUtils.createTableIfNotExists(connectionSource, CategoryPolicy.class);
        TableUtils.createTableIfNotExists(connectionSource, Document.class);
        TableUtils.createTableIfNotExists(connectionSource, ProfileInfo.class);
        TableUtils.createTableIfNotExists(connectionSource, Notification.class);
        TableUtils.createTableIfNotExists(connectionSource, AccountTimestamps.class);
        TableUtils.createTableIfNotExists(connectionSource, Badge.class);
    }

    public void dropAllTables(ConnectionSource connectionSource) throws SQLException {
        log("dropAllTables");
        // The true flag ignores errors, so a table that does not exist is not a failure and the
        // remaining drops still run.
        TableUtils.dropTable(connectionSource, DBStream.class, true);
        TableUtils.dropTable(connectionSource, CategoryHistory.class, true);
        TableUtils.dropTable(connectionSource, Favourite.class, true);
        TableUtils.dropTable(connectionSource, StreamScl.class, true);
        TableUtils.dropTable(connectionSource, Read.class, true);
        TableUtils.dropTable(connectionSource, DBCategory.class, true);
        TableUtils.dropTable(connectionSource, DBCategoryAccountConnection.class, true);
        TableUtils.dropTable(connectionSource, CategoryPolicy.class, true);
        TableUtils.dropTable(connectionSource, Document.class, true);
        TableUtils.dropTable(connectionSource, ProfileInfo.class, true);
        TableUtils.dropTable(connectionSource, Notification.class, true);
        TableUtils.dropTable(connectionSource, AccountTimestamps.class, true);
        TableUtils.dropTable(connectionSource, Badge.class, true);
    }
//    endregion

    //region Table change mechanism ########################################################################################################################################
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Failures are reported and not rethrown, so opening goes on even if some tables could
            // not be created.
            createAllTables(connectionSource);
        } catch (SQLException e) {
            MallcommApplication.reportException(e);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        log("onDowngrade");
        ConnectionSource connectionSource = getConnectionSource();
        boolean clearSpecialConnection = false;
        // TableUtils sends its statements through the connection source. Saving a connection
        // around the database passed in makes those statements run on the database being opened
        // during this callback.
        DatabaseConnection connection = connectionSource.getSpecialConnection(null);
        if (connection == null) {
            clearSpecialConnection = true;
            // Only when none was saved does this build one (read-write, per the true flag) and
            // mark it to be cleared afterwards; a connection that was already saved is left in
            // place.
            connection = new AndroidDatabaseConnection(database, true);
            try {
                connectionSource.saveSpecialConnection(connection);
            } catch (SQLException e) {
                throw new IllegalStateException("Could not save special connection", e);
            }
        }
        try {
            // Any downgrade discards all stored data, including favourites and read rows, and
            // rebuilds empty tables in the current layout.
            dropAllTables(connectionSource);
            // after we drop the old databases, we create the new ones
            createAllTables(connectionSource);
        } catch (SQLException e) {
            MallcommApplication.reportException(e);
        } finally {
            if (clearSpecialConnection) {
                connectionSource.clearSpecialConnection(connection);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        log("onUpgrade");
        try {
            // Versions before 8 lose everything except the favourites and read tables, which keep
            // their rows. For example, going from 7 to 9 drops eleven tables, recreates them and
            // clears the document cache, since the document rows are gone.
            if (oldVersion < 8) {
                TableUtils.dropTable(connectionSource, DBStream.class, true);
                TableUtils.dropTable(connectionSource, CategoryHistory.class, true);
                TableUtils.dropTable(connectionSource, StreamScl.class, true);
                TableUtils.dropTable(connectionSource, DBCategory.class, true);
                TableUtils.dropTable(connectionSource, DBCategoryAccountConnection.class, true);
                TableUtils.dropTable(connectionSource, CategoryPolicy.class, true);
                TableUtils.dropTable(connectionSource, Document.class, true);
                TableUtils.dropTable(connectionSource, ProfileInfo.class, true);
                TableUtils.dropTable(connectionSource, Notification.class, true);
                TableUtils.dropTable(connectionSource, AccountTimestamps.class, true);
                TableUtils.dropTable(connectionSource, Badge.class, true);
                createAllTables(connectionSource);
                DocumentTask.clearCache();
            } else if (oldVersion == 8 && 9 == newVersion) { //here we add new column to stream table
                getStreamDao().executeRaw("ALTER TABLE 'streams' ADD COLUMN pinned INT");
            } else {
                dropAllTables(connectionSource);
                createAllTables(connectionSource);
                DocumentTask.clearCache();
            }
        } catch (Exception e) {
            // Catches any exception, including a RuntimeException from the raw ALTER, and falls
            // back to a full drop and rebuild, losing the stored data.
            MallcommApplication.reportException(e);
            // the upgrade failed, so recreate all tables from scratch
            try {
                dropAllTables(connectionSource);
                createAllTables(connectionSource);
            } catch (SQLException e1) {
                MallcommApplication.reportException(e1);
            }
        }
    }
//  endregion

    //region DAO getters ###################################################################################################################################################
    public Dao<DBStream, Integer> getStreamDao() throws SQLException {
        // Created on first call and cached for this helper's lifetime; getDao can throw
        // SQLException, which is passed on to the caller, unlike the RuntimeExceptionDao getters
        // below.
        if (streamDao == null) {
            streamDao = getDao(DBStream.class);
        }
        return streamDao;
    }

    public RuntimeExceptionDao<DBStream, Integer> getStreamRuntimeDao() {
        // Same table as streamDao, but wrapped so SQL failures surface as RuntimeException; the
        // two DAOs are cached separately.
        if (streamRuntimeDao == null) {
            streamRuntimeDao = getRuntimeExceptionDao(DBStream.class);
        }
        return streamRuntimeDao;
    }

    public RuntimeExceptionDao<CategoryPolicy, Integer> getCategoryPolicyDao() {
        // Each getter from here on follows one pattern: created through getRuntimeExceptionDao on
        // first call, then reused until close() resets it.
        if (categoryPolicyDao == null) {
            categoryPolicyDao = getRuntimeExceptionDao(CategoryPolicy.class);
        }
        return categoryPolicyDao;
    }

    public RuntimeExceptionDao<DBCategory, Integer> getCategoryDao() {
        if (categoryDao == null) {
            categoryDao = getRuntimeExceptionDao(DBCategory.class);
        }
        return categoryDao;
    }

    public RuntimeExceptionDao<ProfileInfo, Integer> getProfileInfoDao() {
        if (profileInfoDao == null) {
            profileInfoDao = getRuntimeExceptionDao(ProfileInfo.class);
        }
        return profileInfoDao;
    }

    public RuntimeExceptionDao<DBCategoryAccountConnection, Integer> getCategoryAccountConnectionDao() {
        if (categoryAccountConnectionDao == null) {
            categoryAccountConnectionDao = getRuntimeExceptionDao(DBCategoryAccountConnection.class);
        }
        return categoryAccountConnectionDao;
    }

    public RuntimeExceptionDao<AccountTimestamps, Integer> getAccountTimestampsDao() {
        if (accountTimestampsDao == null) {
            accountTimestampsDao = getRuntimeExceptionDao(AccountTimestamps.class);
        }
        return accountTimestampsDao;
    }

    public RuntimeExceptionDao<Favourite, Integer> getFavouriteDao() {
        if (favouriteDao == null) {
            favouriteDao = getRuntimeExceptionDao(Favourite.class);
        }
        return favouriteDao;
    }

    public RuntimeExceptionDao<CategoryHistory, Integer> getCategoryHistoryDao() {
        if (categoryHistoryDao == null) {
            categoryHistoryDao = getRuntimeExceptionDao(CategoryHistory.class);
        }
        return categoryHistoryDao;
    }

    public RuntimeExceptionDao<Badge, Integer> getBadgeDao() {
        if (badgeDao == null) {
            badgeDao = getRuntimeExceptionDao(Badge.class);
        }
        return badgeDao;
    }

    public RuntimeExceptionDao<Read, Integer> getReadDao() {
        if (readDao == null) {
            readDao = getRuntimeExceptionDao(Read.class);
        }
        return readDao;
    }

    public RuntimeExceptionDao<StreamScl, Integer> getStreamSclDao() {
        if (streamSclDao == null) {
            streamSclDao = getRuntimeExceptionDao(StreamScl.class);
        }
        return streamSclDao;
    }

    public RuntimeExceptionDao<Document, Integer> getDocumentDao() {
        if (documentDao == null) {
            documentDao = getRuntimeExceptionDao(Document.class);
        }
        return documentDao;
    }

    public RuntimeExceptionDao<Notification, Integer> getNotificationDao() {
        if (notificationDao == null) {
            notificationDao = getRuntimeExceptionDao(Notification.class);
        }
        return notificationDao;
    }
// endregion
}
