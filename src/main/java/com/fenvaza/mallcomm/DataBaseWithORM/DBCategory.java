/*
 * Maps a category to a row of the categories table, keyed by the category's own id rather than a
 * generated one. The constructor from Category copies its fields and turns each boolean flag into
 * 1 or 0. save packs the child id list into the storedChildren text column, then createOrUpdate
 * inserts or replaces the row by id. children is not a column, so on a row read back it stays null
 * until getChildren unpacks storedChildren.
 */
package com.fenvaza.mallcomm.DataBaseWithORM;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.model.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@DatabaseTable(tableName = "categories")
public class DBCategory {

    /**
     * Not generated: the category id is the key, so saving the same category again replaces its
     * row.
     */
    @DatabaseField (id = true)
    public int id; // category_id

    @DatabaseField (defaultValue = "0")
    public int parent_categoryid;

    @DatabaseField (defaultValue = "0")
    public int policy_id;

    @DatabaseField
    public String name;

    @DatabaseField
    public String type;

    @DatabaseField
    public String icon;

    @DatabaseField
    public String orderby;

    @DatabaseField
    public String url; //когда для категории добавлена ссылка

    @DatabaseField
    public String data_json;

    @DatabaseField
    public String alert_title;

    @DatabaseField
    public String alert_message;

    @DatabaseField (defaultValue = "0")
    public int approved_users_only; //если для просмотра нужно быть одобренным аккаунтом

    @DatabaseField (defaultValue = "0")
    public int approved2_users_only;

    @DatabaseField (defaultValue = "0")
    public int hidden;

    @DatabaseField
    public int colour;

    @DatabaseField (defaultValue = "0")
    public int show_item_age;

    /**
     * Child ids as comma-joined text, the persisted form of children.
     */
    @DatabaseField
    public String storedChildren;

    /**
     * Not stored in the table; it is filled from the Category or rebuilt from storedChildren.
     */
    public List<Integer> children;

    /**
     * While false, log writes nothing.
     */
    private static boolean loggingEnabled = false;

    /**
     * Log wrapper method.
     *
     * @param msg
     * 			the message which has to be logged
     */
    private static void log(String msg)
    {
        if(loggingEnabled) {
            Logger.debug("DATABASE_CATEGORIES", msg);
        }
    }

    public DBCategory (){

    }

    public DBCategory(Category category){
        id = category.id;
        parent_categoryid = category.parentId;
        policy_id = category.policyId;
        name = category.name;
        type = category.type;
        icon = category.icon;
        colour = category.colour;
        orderby = category.orderBy;
        url = category.url;
        data_json = category.dataJson;
        alert_title = category.alertTitle;
        alert_message = category.alertMessage;
        approved_users_only = category.approvedUsersOnly ? 1 : 0;
        approved2_users_only = category.approved2UsersOnly ? 1 : 0;
        hidden = category.hidden ? 1 : 0;
        show_item_age = category.showItemAge ? 1 : 0;
        children = category.childIds();

    }

    /**
     * For example, children [5, 12, 40] becomes "5,12,40". A null or empty list becomes the empty
     * string, so storedChildren is never null after this runs.
     */
    private void packChildren() {
        if(children != null){
            storedChildren = "";
            int size = children.size();
            if(size > 0){
                StringBuilder builder = new StringBuilder();
                builder.append(children.get(0));
                for(int i = 1; i < size; i++){
                    builder.append(",");
                    builder.append(children.get(i));
                }
                storedChildren = builder.toString();
            }else {
                storedChildren = "";
            }
        }else {
            storedChildren = "";
        }
        log(storedChildren);
    }

    private void unpackChildren() {
        // Unpacks only while children is unset, so a list set by the constructor is kept. For
        // example, "5,12,40" yields [5, 12, 40].
        if(children == null && storedChildren != null && storedChildren.length() > 0){
            String[] splitted = storedChildren.split(",");
            children = new ArrayList<>();
            for (String s : splitted) {
                int id = Integer.parseInt(s);
                children.add(id);
            }
        }
    }

    public void save(){
        log(id+"");
        log(name+"");
        log(parent_categoryid+"");
        // Must run before the write, since only storedChildren reaches the table.
        packChildren();
        DataBaseHelper dbHelper = DataBaseHelper.getDefaultInstance();

        try {
            RuntimeExceptionDao<DBCategory, Integer> dao = dbHelper.getCategoryDao();
            // createOrUpdate chooses between insert and update by the id column.
            Dao.CreateOrUpdateStatus status = dao.createOrUpdate(this);
            log(status.toString());
        }finally {
            DataBaseHelper.unlock();
        }
    }

    public List<Integer> getChildren() {
        unpackChildren();
        // Returns a copy, or an immutable empty list, so callers cannot alter children through the
        // result.
        if(children != null && children.size()>0) return new ArrayList<>(children);
        else return Collections.emptyList();
    }

    @Override
    public String toString() {
        return id +": " + name;
    }
}
