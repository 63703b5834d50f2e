/*
 * Links a category to a local id and role in category_to_account, holding whether viewing is
 * permitted and the category depth as categoryOrder. Rows are unique per categoryId, localId and
 * roleId. find reads a row, getOrCreate reads or inserts one, and save looks up the row with find
 * and then inserts or updates it. Each method that touches the DAO calls DataBaseHelper.unlock()
 * in finally.
 */
package com.fenvaza.mallcomm.DataBaseWithORM;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.fenvaza.mallcomm.model.Category;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DatabaseTable(tableName = "category_to_account")
public class DBCategoryAccountConnection {

    @DatabaseField(generatedId = true)
    int id;

    /**
     * categoryId, localId and roleId together are unique: one row per category, local id and role.
     */
    @DatabaseField(uniqueCombo = true)
    public int categoryId;
    @DatabaseField(uniqueCombo = true)
    public int localId;
    @DatabaseField(uniqueCombo = true)
    public int roleId;
    /**
     * 1 when viewing is allowed, 0 otherwise; the column defaults to 0.
     */
    @DatabaseField(defaultValue = "0")
    public int permission_to_view;
    @DatabaseField(defaultValue = "0")
    public int categoryOrder; //depth

    public DBCategoryAccountConnection() {

    }

    public static DBCategoryAccountConnection getOrCreate(int categoryId, int localId,  int roleId){
        // If any id is zero or below, the method returns null without touching the database.
        if(categoryId <= 0 || localId <=0 || roleId <=0){
            return null;
        }
        DataBaseHelper dbHelper = DataBaseHelper.getDefaultInstance();
        try{
            RuntimeExceptionDao<DBCategoryAccountConnection, Integer> dao = dbHelper.getCategoryAccountConnectionDao();

            Map<String, Object> values = new HashMap<>();

            values.put("categoryId", categoryId);
            values.put("localId", localId);
            values.put("roleId", roleId);
            List<DBCategoryAccountConnection> results = dao.queryForFieldValuesArgs(values);
            if(results != null && results.size()>0){
                return results.get(0);
            }else {
                // A new link gets viewing allowed and categoryOrder left at 0.
                DBCategoryAccountConnection connection = new DBCategoryAccountConnection();
                connection.categoryId = categoryId;
                connection.localId = localId;
                connection.roleId = roleId;
                connection.permission_to_view = 1;
                dao.create(connection);
                return connection;
            }
        }finally {
            DataBaseHelper.unlock();
        }
    }

    public static DBCategoryAccountConnection find(int categoryId, int localId,  int roleId){
        DataBaseHelper dbHelper = DataBaseHelper.getDefaultInstance();
        try{
            RuntimeExceptionDao<DBCategoryAccountConnection, Integer> dao = dbHelper.getCategoryAccountConnectionDao();

            Map<String, Object> values = new HashMap<>();

            values.put("categoryId", categoryId);
            values.put("localId", localId);
            values.put("roleId", roleId);
            List<DBCategoryAccountConnection> results = dao.queryForFieldValuesArgs(values);
            if(results != null && results.size()>0){
                return results.get(0);
            }else {
                return null;
            }
        }finally {
            DataBaseHelper.unlock();
        }
    }

    /**
     * find releases the helper itself before save obtains its own.
     */
    public void save(){
        DBCategoryAccountConnection existing = DBCategoryAccountConnection.find(categoryId, localId, roleId);

        DataBaseHelper dbHelper = DataBaseHelper.getDefaultInstance();

        try{
            RuntimeExceptionDao<DBCategoryAccountConnection, Integer> dao = dbHelper.getCategoryAccountConnectionDao();
            if(existing == null){
                dao.create(this);
            }else {
                // Using the found row's id makes update overwrite that row instead of inserting a
                // duplicate key.
                this.id = existing.id;
                dao.update(this);
            }
        }finally {
            DataBaseHelper.unlock();
        }

    }

    public DBCategoryAccountConnection(Category category, int localId,  int roleId){
        this.categoryId = category.id;
        this.localId = localId;
        this.roleId = roleId;
        // The flag is stored as 1 or 0, and the category depth goes into categoryOrder.
        this.permission_to_view = category.permissionToView ? 1 : 0;
        this.categoryOrder = category.depth;
    }
}
