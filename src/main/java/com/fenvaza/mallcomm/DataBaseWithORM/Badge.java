/*
 * Stores one badge counter per category for an account in the badges table, so a badge value can
 * be shown where no notification list arrives. findByCategory reads one row by profileId, localId
 * and categoryId, and save inserts or updates through it. addIncrement changes the count only in
 * memory until save runs, and delete and clearAll remove rows. Every database method reports
 * exceptions through MallcommApplication.reportException instead of throwing, and calls
 * DataBaseHelper.unlock() in finally.
 */
package com.fenvaza.mallcomm.DataBaseWithORM;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;
import com.fenvaza.mallcomm.MallcommApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Для модулей, где список оповещений не приходит, но нужно видеть значение бейджа
 *  таблица для хранения информации
 */

@DatabaseTable(tableName = "badges")
public class Badge {

    /**
     * profileId, localId and categoryId form the unique key: one row per category.
     */
    @DatabaseField(uniqueCombo = true)
    public int profileId;
    @DatabaseField(uniqueCombo = true)
    public int localId;

    @DatabaseField(uniqueCombo = true)
    public int categoryId;
    @DatabaseField
    public int increment = 0;

    @DatabaseField(generatedId = true)
    public int id;


    public Badge(){

    }
    public Badge(int profileID, int localID, int categoryID){
        profileId = profileID;
        localId = localID;
        categoryId = categoryID;
    }

    public int getIncrement() {
        return increment;
    }

    /*  чистит всю таблицу
    */
    public static void clearAll(){

        // Removes every row for every account, not just one profile.
        DataBaseHelper dbHelper = DataBaseHelper.getDefaultInstance();
        try {
            ConnectionSource connectionSource = dbHelper.getConnectionSource();
            TableUtils.clearTable(connectionSource, Badge.class);

        }catch (Exception e){
            MallcommApplication.reportException(e);
        }
        finally {
            DataBaseHelper.unlock();
        }
    }

    /*  Поиск бейджа по категории
        profileId - id аккаунта
        id - id категории
     */
    public static Badge findByCategory(int profileId, int localId, int id){

        // Yields the single row for the three-part key, or null. On an exception the error is
        // reported and the method falls through to the final return null.
        Badge badge;

        DataBaseHelper dbHelper = DataBaseHelper.getDefaultInstance();
        try {

            Map<String, Object> values = new HashMap<>();
            values.put("profileId", profileId);
            values.put("localId", localId);
            values.put("categoryId", id);
            RuntimeExceptionDao<Badge, Integer> dao = dbHelper.getBadgeDao();

            List<Badge> resultList = dao.queryForFieldValuesArgs(values);
            if (resultList.size() > 0) {
                badge = resultList.get(0);

            } else {
                badge = null;
            }


            return badge;
        }catch (Exception e){
            MallcommApplication.reportException(e);
        }
        finally {
            DataBaseHelper.unlock();
        }

        return null;
    }

    /**
     * Returns a fresh list of all category badges for the account. The list is empty when nothing
     * matches, when the DAO returns null, or after a reported exception.
     */
    public static ArrayList<Badge> findAllForProfile(int profileId, int localId){

        DataBaseHelper dbHelper = DataBaseHelper.getDefaultInstance();

        try {

            RuntimeExceptionDao<Badge, Integer> badgeDao = dbHelper.getBadgeDao();

            Map<String, Object> values = new HashMap<>();
            values.put("profileId", profileId);
            values.put("localId", localId);

            List<Badge> badges = badgeDao.queryForFieldValuesArgs(values);

            if (badges != null) {

                return new ArrayList<>(badges);
            }
        } catch (Exception e) {
            MallcommApplication.reportException(e);
        } finally {
            DataBaseHelper.unlock();
        }
        return new ArrayList<>();
    }

    /**
     * Only the in-memory value changes; for example, 3 plus 2 gives 5, and the row is updated only
     * when save runs.
     */
    public void addIncrement(int increment){
        this.increment +=increment;
    }

    public int getCategoryId() {
        return categoryId;
    }

    /**
     * findByCategory is called before this method obtains its own helper, since it releases the
     * helper itself.
     */
    public void save() {

        Badge badge = findByCategory(profileId, localId, categoryId);
        DataBaseHelper dbHelper = DataBaseHelper.getDefaultInstance();

        try {
            RuntimeExceptionDao<Badge, Integer> dao = dbHelper.getBadgeDao();

            if(badge == null){
                dao.create(this);
            }
            else{
                // Taking the stored id lets update overwrite that row; a create here would clash
                // with the unique key.
                id = badge.id;
                dao.update(this);
            }
        }catch (Exception e){
            MallcommApplication.reportException(e);
        }

        finally {
            DataBaseHelper.unlock();
        }
    }

    /**
     * Deletes by the three-part key rather than by id, so it also works on an instance whose id
     * was never loaded.
     */
    public void delete() {
        DataBaseHelper dbHelper = DataBaseHelper.getDefaultInstance();
        try {

            RuntimeExceptionDao<Badge, Integer> badgeDao = dbHelper.getBadgeDao();
            DeleteBuilder<Badge, Integer> builder = badgeDao
                    .deleteBuilder();

            builder.where().eq("profileId", profileId)
                    .and().eq("localId", localId)
                    .and().eq("categoryId", categoryId);

            builder.delete();
        }catch (Exception e){
            MallcommApplication.reportException(e);
        }finally {
            DataBaseHelper.unlock();
        }
    }

}
