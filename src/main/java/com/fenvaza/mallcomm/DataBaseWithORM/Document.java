/*
 * Keeps a record of each cached document file as a row of the documents table, keyed by a
 * generated id and found by the stream and category it belongs to. Every static lookup and
 * instance write takes the database lock through getDefaultInstance, reports any failure and
 * releases the lock in finally. Callers therefore get null or no change instead of an exception.
 * The three timestamps are epoch milliseconds, and findExpired selects rows by accessedDate.
 */
package com.fenvaza.mallcomm.DataBaseWithORM;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.fenvaza.mallcomm.MallcommApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@DatabaseTable(tableName = "documents")
public class Document {

    /**
     * Zero until the row is inserted; ORMLite then fills in the generated value, which
     * getIdAsString returns as text.
     */
    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField
    private String fileName;

    @DatabaseField
    private String url;

    @DatabaseField
    private String cachePath;

    @DatabaseField
    private long accessedDate;

    @DatabaseField
    private long modifiedDate;

    @DatabaseField
    private long createdDate;

    @DatabaseField
    private int streamId;

    @DatabaseField
    private int categoryId;

    public Document() {
    }

    public Document(String fileName, String url, int categoryId, int streamId) {
        // All three timestamps start at the same instant, in milliseconds since the epoch.
        accessedDate = modifiedDate = createdDate = System.currentTimeMillis();
        this.fileName = fileName;
        this.url = url;
        this.streamId = streamId;
        this.categoryId = categoryId;
    }

    /**
     * The argument order is category first, then stream. Returns the first matching row, or null
     * when there is none or the query fails.
     */
    public static Document findByStreamAndCategory(int categoryId, int streamId) {
        Document result = null;
        DataBaseHelper helper = DataBaseHelper.getDefaultInstance();
        try {
            RuntimeExceptionDao<Document, Integer> dao = helper.getDocumentDao();
            Map<String, Object> fields = new HashMap<>();
            // The keys are the entity's field names, which ORMLite uses as column names here
            // because no columnName is given.
            fields.put("streamId", streamId);
            fields.put("categoryId", categoryId);
            List<Document> lst = dao.queryForFieldValuesArgs(fields);
            if (lst != null && lst.size() > 0) {
                result = lst.get(0);
            }
        } catch (Exception ex) {
            MallcommApplication.reportException(ex);
        } finally {
            DataBaseHelper.unlock();
        }
        return result;
    }

    public void save() {
        DataBaseHelper helper = DataBaseHelper.getDefaultInstance();
        try {
            RuntimeExceptionDao<Document, Integer> dao = helper.getDocumentDao();
            // Inserts when no row has this id, as for a new object whose id is still 0, and
            // otherwise updates the existing row.
            dao.createOrUpdate(this);
        } catch (Exception ex) {
            MallcommApplication.reportException(ex);
        } finally {
            DataBaseHelper.unlock();
        }
    }

    public void delete() {
        DataBaseHelper helper = DataBaseHelper.getDefaultInstance();
        try {
            RuntimeExceptionDao<Document, Integer> dao = helper.getDocumentDao();
            dao.delete(this);
        } catch (Exception ex) {
            MallcommApplication.reportException(ex);
        } finally {
            DataBaseHelper.unlock();
        }
    }

    public String getCachePath() {
        return cachePath;
    }

    public String getIdAsString() {
        return String.valueOf(id);
    }

    public String getFileName() {
        return fileName;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public void setFileInfo(String fileName, String url) {
        this.fileName = fileName;
        this.url = url;
    }

    public void markAccessed() {
        // Only the in-memory value changes; save() must follow before findExpired can see it.
        accessedDate = System.currentTimeMillis();
    }

    public void markModified() {
        modifiedDate = System.currentTimeMillis();
    }

    // Documents not accessed within the last 31 days
    public static List<Document> findExpired() {
        DataBaseHelper helper = DataBaseHelper.getDefaultInstance();
        List<Document> result = null;
        try {
            RuntimeExceptionDao<Document, Integer> dao = helper.getDocumentDao();
            QueryBuilder<Document, Integer> builder = dao.queryBuilder();
            // 31 days is 2,678,400,000 ms. With now at 3,000,000,000 ms the cut-off is
            // 321,600,000, and only rows whose accessedDate is strictly below it are returned.
            long limit = TimeUnit.DAYS.toMillis(31);
            Where<Document, Integer> where = builder.where();
            long target = System.currentTimeMillis() - limit;
            where.lt("accessedDate", target);
            result = builder.query();
        } catch (Exception ex) {
            MallcommApplication.reportException(ex);
        } finally {
            DataBaseHelper.unlock();
        }
        // Null, not an empty list, when the query fails.
        return result;
    }

    public boolean differsFrom(String fileName, String url) {
        // True when either stored value is null or differs from the argument. For example, stored
        // "a.pdf" with argument "a.pdf" but a different url gives true, while equal non-null
        // values give false.
        return this.fileName == null || !this.fileName.equals(fileName) || this.url == null || !this.url.equals(url);
    }
}
