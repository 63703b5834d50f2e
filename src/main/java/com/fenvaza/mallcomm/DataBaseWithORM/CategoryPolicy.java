/*
 * Stores one note per category and policy pair in the category_policy table through ORMLite. save
 * first calls find to look the pair up. It then inserts the row when the pair is absent, or copies
 * only its note onto the stored row and updates that. Both methods call DataBaseHelper.unlock in
 * their finally block, and errors go to MallcommApplication.reportException instead of being
 * thrown.
 */
package com.fenvaza.mallcomm.DataBaseWithORM;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.fenvaza.mallcomm.MallcommApplication;

import java.util.HashMap;
import java.util.List;

@DatabaseTable(tableName = "category_policy")
public class CategoryPolicy {
    @DatabaseField(generatedId = true)
    public int id;

    /**
     * categoryId and policyId together form an ORMLite unique combination, so a second insert of
     * the same pair fails at the database.
     */
    @DatabaseField(uniqueCombo = true)
    public int categoryId;

    @DatabaseField(uniqueCombo = true)
    public int policyId;

    @DatabaseField
    public String note;

    public static void save(CategoryPolicy row) {
        CategoryPolicy existing = CategoryPolicy.find(row.categoryId, row.policyId);

        try {
            RuntimeExceptionDao<CategoryPolicy, Integer> dao = DataBaseHelper.getDefaultInstance().getCategoryPolicyDao();
            if (existing == null) {
                dao.create(row);
            } else {
                // Only note is copied; the row passed in is never written itself and keeps
                // whatever id it had.
                existing.note = row.note;
                dao.update(existing);
            }
        } catch (Exception e) {
            MallcommApplication.reportException(e);
        } finally {
            DataBaseHelper.unlock();
        }
    }

    public static CategoryPolicy find(int categoryId, int policyId) {
        CategoryPolicy existing = null;
        try {
            RuntimeExceptionDao<CategoryPolicy, Integer> dao = DataBaseHelper.getDefaultInstance().getCategoryPolicyDao();
            HashMap<String, Object> vals = new HashMap<>();
            vals.put("categoryId", categoryId);
            vals.put("policyId", policyId);
            List<CategoryPolicy> rows = dao.queryForFieldValuesArgs(vals);
            if (rows.size() > 0) {
                existing = rows.get(0);
            }
        } catch (Exception e) {
            MallcommApplication.reportException(e);
        } finally {
            DataBaseHelper.unlock();
        }
        return existing;
    }
}
