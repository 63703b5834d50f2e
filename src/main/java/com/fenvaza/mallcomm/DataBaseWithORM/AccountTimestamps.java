/*
 * Keeps one row of per-account timestamps in account_timestamps, keyed by the profileId and
 * localId pair. The public constructor seeds the values, findByProfileAndLocal reads the stored
 * row, and the static save inserts a new row or updates the matching one. Each static method calls
 * DataBaseHelper.unlock() in a finally block once its DAO work is done.
 */
package com.fenvaza.mallcomm.DataBaseWithORM;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.fenvaza.mallcomm.Helpers.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * последний просмотр уведомлений проверка
 */

@DatabaseTable(tableName = "account_timestamps")
public class AccountTimestamps {

    @DatabaseField(generatedId = true)
    int id;
    /**
     * Together with localId this forms a unique combination, so at most one row exists per profile
     * and local pair.
     */
    @DatabaseField(uniqueCombo = true)
    int profileId;
    @DatabaseField(uniqueCombo = true)
    int localId;

    @DatabaseField
    public long notifications_timestamp; //timestamp при запросе уведомлений

    @DatabaseField
    long bottom_bar_timestamp; //timestamp при запросе нижнего бара
    @DatabaseField
    long more_menu_timestamp; //timestamp при запросе меню



    AccountTimestamps(){

    }

    /**
     * The existing row is looked up before this method obtains its own helper, because
     * findByProfileAndLocal releases the helper itself. A null argument is only logged as a
     * warning and nothing is written.
     */
    public static void save(AccountTimestamps accountTimestamps){
        if(accountTimestamps != null) {
            AccountTimestamps persistenceEntry = findByProfileAndLocal(accountTimestamps.profileId, accountTimestamps.localId);
            DataBaseHelper dbHelper = DataBaseHelper.getDefaultInstance();

            try {
                RuntimeExceptionDao<AccountTimestamps, Integer>  accountTimestampsDAO = dbHelper.getAccountTimestampsDao();


                if (persistenceEntry == null) {
                    accountTimestampsDAO.create(accountTimestamps);
                } else {
                    // Update matches rows by id, so the stored generated id must be copied in or
                    // the existing row would not be matched.
                    accountTimestamps.id = persistenceEntry.id;
                    int updatedCode = accountTimestampsDAO.update(accountTimestamps);
                    Logger.debug("AccountTimestamps", "update: " + updatedCode);
                }

            }finally {
                DataBaseHelper.unlock();
            }
        }else {
            Logger.warning("AccountTimestamps", "Try to create row for AccountTimestamps, which is null!!!");
        }
    }

    public static AccountTimestamps findByProfileAndLocal(int profileId, int localId){
        DataBaseHelper dbHelper = DataBaseHelper.getDefaultInstance();
        try {

            RuntimeExceptionDao<AccountTimestamps, Integer> dao = dbHelper.getAccountTimestampsDao();

            Map<String, Object> values = new HashMap<>();
            values.put("profileId", profileId);
            values.put("localId", localId);
            List<AccountTimestamps> results = dao.queryForFieldValuesArgs(values);
            // Returns the first match, or null when nothing is stored for the pair.
            if (results != null && results.size() > 0) {
                return results.get(0);
            } else {
                return null;
            }
        }finally {
            DataBaseHelper.unlock();
        }
    }

    public AccountTimestamps(int profileId, int localId) {
        this.profileId = profileId;
        this.localId = localId;

        // Current time in whole seconds, not milliseconds.
        long currentTime = System.currentTimeMillis()/1000;

        // Starts seven days back: 7*24*60*60 is 604800 seconds, so a current time of 1700000000
        // gives 1699395200.
        this.notifications_timestamp = currentTime - 7*24*60*60;

        // Zero marks the bottom bar and menu timestamps as never requested.
        this.bottom_bar_timestamp = 0;
        this.more_menu_timestamp = 0;
    }
}
