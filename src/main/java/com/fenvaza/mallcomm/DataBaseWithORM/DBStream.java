/*
 * Maps one stream row of the local ORMLite database and carries it between Android components as a
 * Parcelable. Static finders build subqueries on the stream-to-category link table (StreamScl),
 * the favourites table and the notifications table to select stream ids for a login and role, then
 * load and order the matching streams. merge and the ContentItem constructor turn downloaded items
 * into rows, and save writes them. computeTimestamps turns the date strings into millisecond
 * columns so queries can sort on numbers. The static sortInfos family orders ContentItem lists in
 * memory with the same sort keywords that applySort turns into SQL.
 */
package com.fenvaza.mallcomm.DataBaseWithORM;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.text.StringUtils;
import com.fenvaza.mallcomm.model.UserAccount;
import com.fenvaza.mallcomm.model.ContentItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

@DatabaseTable(tableName = "streams")
public class DBStream implements Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two lists must change
     * together. The derived millisecond fields are not in the parcel and are rebuilt at the end.
     * An Integer written as null comes back as -1, not null.
     */
    protected DBStream(Parcel in) {
        id = in.readInt();
        title = in.readString();
        subtitle = in.readString();
        content = in.readString();
        image = in.readString();
        thumbnail = in.readString();
        file = in.readString();
        rowColour = in.readString();
        tags = in.readString();
        button_no = in.readString();
        button_no_response = in.readString();
        button_yes = in.readString();
        button_yes_response = in.readString();
        createddate = in.readString();
        modifieddate = in.readString();
        startdate = in.readString();
        enddate = in.readString();
        last_viewed_at = in.readString();
        publishdate = in.readString();
        important = in.readInt();
        templateid = in.readInt();
        ticketid = in.readInt();
        show_item_age = in.readInt();
        number_of_views = in.readInt();
        deleted = in.readInt();
        pinned = in.readInt();
        // Without this the five time fields would stay 0 after unparcelling.
        computeTimestamps();
    }

    // Parcelable.
    @Override
    public int describeContents() {
        return 0;
    }

    // Parcelable.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(content);
        dest.writeString(image);
        dest.writeString(thumbnail);
        dest.writeString(file);
        dest.writeString(rowColour);
        dest.writeString(tags);
        dest.writeString(button_no);
        dest.writeString(button_no_response);
        dest.writeString(button_yes);
        dest.writeString(button_yes_response);
        dest.writeString(createddate);
        dest.writeString(modifieddate);
        dest.writeString(startdate);
        dest.writeString(enddate);
        dest.writeString(last_viewed_at);
        dest.writeString(publishdate);
        // Integer fields go through writeNullableInt so that a null is not unboxed. For example, a
        // null pinned is written as -1 and read back as -1.
        writeNullableInt(important, dest);
        writeNullableInt(templateid, dest);
        writeNullableInt(ticketid, dest);
        writeNullableInt(show_item_age, dest);
        writeNullableInt(number_of_views, dest);
        writeNullableInt(deleted, dest);
        writeNullableInt(pinned, dest);
    }

    // Parcelable. A null value is written as -1.
    public Parcel writeNullableInt(Integer value, Parcel dest) {
        if (value != null) {
            dest.writeInt(value);
        } else {
            dest.writeInt(-1);
        }
        return dest;
    }

    // Parcelable.
    public static final Creator<DBStream> CREATOR = new Creator<DBStream>() {
        @Override
        public DBStream createFromParcel(Parcel in) {
            return new DBStream(in);
        }

        @Override
        public DBStream[] newArray(int size) {
            return new DBStream[size];
        }
    };

    /**
     * Primary key, also used as the parcel's first value. createOrUpdate in save and queryForId in
     * findById both match rows on it.
     */
    @DatabaseField(id = true)
    int id;
    @DatabaseField
    String title;
    @DatabaseField
    String subtitle;
    @DatabaseField
    String content;
    @DatabaseField
    String image;
    @DatabaseField
    String thumbnail;
    @DatabaseField
    String file;
    @DatabaseField
    String publishdate;
    @DatabaseField
    String createddate;
    @DatabaseField
    String modifieddate;
    @DatabaseField
    String startdate;
    @DatabaseField
    String enddate;
    @DatabaseField
    String last_viewed_at;
    @DatabaseField
    String button_no;
    @DatabaseField
    String button_no_response;
    @DatabaseField
    String button_yes;
    @DatabaseField
    String button_yes_response;
    /**
     * The column default only applies to database inserts. A row built from a ContentItem can
     * still hold null here, and merge reads null as "not supplied".
     */
    @DatabaseField(defaultValue = "0")
    Integer templateid;
    @DatabaseField(defaultValue = "0")
    Integer ticketid;
    @DatabaseField(defaultValue = "0")
    Integer important;
    @DatabaseField(defaultValue = "0")
    Integer show_item_age;
    /**
     * Written as rowColour, unlike the lowercase names of the other columns.
     */
    @DatabaseField
    String rowColour;
    @DatabaseField
    String tags;
    @DatabaseField(defaultValue = "0")
    Integer number_of_views;
    @DatabaseField(defaultValue = "0")
    Integer deleted;
    @DatabaseField(defaultValue = "0")
    Integer pinned;

    /**
     * The five long fields hold millisecond values that computeTimestamps derives from the date
     * strings. applySort orders on publishtime and modifiedtime so that dates sort numerically.
     * Call computeTimestamps after changing any date string and before saving, or these columns go
     * stale.
     */
    @DatabaseField
    long publishtime;
    @DatabaseField
    long createdtime;
    @DatabaseField
    long modifiedtime;
    @DatabaseField
    long starttime;
    @DatabaseField
    long endtime;

    public DBStream() {
    }

    public static void log(String message) {
        Logger.debug("DATABASE_STREAM", message);
    }

    /**
     * Returns the streams that are both marked favourite (favourite = 1) and linked to this login
     * and role, newest modifieddate first. If the query fails, the empty list built at the start
     * is returned.
     */
    public static ArrayList<DBStream> findFavourites(Context context, int loginLocalId, int roleId) {
        ArrayList<DBStream> result = new ArrayList<>();
        DataBaseHelper helper = DataBaseHelper.getInstance(context);
        try {
            helper.getStreamDao();
            log("before search");

            QueryBuilder<DBStream, Integer> streams = helper.getStreamDao().queryBuilder();
            QueryBuilder<Favourite, Integer> streamIds = helper.getFavouriteDao().queryBuilder();
            QueryBuilder<StreamScl, Integer> categoryStreams = helper.getStreamSclDao().queryBuilder();
            // Subquery of stream ids that StreamScl links to the given local login and role,
            // across all categories.
            categoryStreams.where().eq("localid", loginLocalId).and().eq("roleid", roleId);

            categoryStreams.selectColumns("streamid");

            streamIds.where().eq("favourite", 1);
            streamIds.selectColumns("streamid");
            // Both IN subqueries must match, so the result is the intersection: favourite streams
            // that this role can see.
            streams.where().in("id", streamIds).and().in("id", categoryStreams);
            // Orders on the raw modifieddate string, so the order follows text comparison of the
            // stored format, not modifiedtime.
            streams.orderBy("modifieddate", false);
            result = new ArrayList<>(streams.query());

        } catch (Exception e) {
            log("Search for all streams in category failed.");
            e.printStackTrace();
        } finally {
            // Runs on both success and failure, so the helper is always released before returning.
            DataBaseHelper.unlock();
        }
        return result;
    }

    /**
     * Parses both modifiedDate strings on every comparison. The three-way if returns -1, 0 or 1
     * instead of subtracting the longs, which could overflow an int. The descending branch simply
     * swaps the results.
     */
    private static void sortByModifiedDate(List<ContentItem> result, boolean ascending) {
        if (ascending) {
            Collections.sort(result, (s1, s2) -> {
                Date date1 = AppHelper.parseDate(s1.modifiedDate);
                Date date2 = AppHelper.parseDate(s2.modifiedDate);

                long time1 = AppHelper.toMillis(date1);
                long time2 = AppHelper.toMillis(date2);

                if (time1 < time2) {
                    return -1;
                } else if (time1 == time2) {
                    return 0;
                } else {
                    return 1;
                }
            });
        } else {
            Collections.sort(result, (s1, s2) -> {
                Date date1 = AppHelper.parseDate(s1.modifiedDate);
                Date date2 = AppHelper.parseDate(s2.modifiedDate);

                long time1 = AppHelper.toMillis(date1);
                long time2 = AppHelper.toMillis(date2);

                if (time1 < time2) {
                    return 1;
                } else if (time1 == time2) {
                    return 0;
                } else {
                    return -1;
                }
            });
        }
    }

    /**
     * Loads the streams of one category visible to a login and role, ordered by the orderBy
     * keyword. Pinned rows are then moved to the top, and rows outside their start/end window are
     * removed. On failure, whatever result holds is returned.
     */
    public static ArrayList<DBStream> queryByCategory(Context context, int catId, int loginLocalId, int roleId, String orderBy) {
        ArrayList<DBStream> result = new ArrayList<>();
        DataBaseHelper helper = DataBaseHelper.getInstance(context);
        try {
            log("before search");
            log("search for: " + catId + ", " + loginLocalId);

            QueryBuilder<DBStream, Integer> streams = helper.getStreamDao().queryBuilder();
            QueryBuilder<StreamScl, Integer> categoryStreams = helper.getStreamSclDao().queryBuilder();
            // Unlike findFavourites, this adds categoryid, so only links for this category count.
            categoryStreams.where().eq("localid", loginLocalId).and().eq("categoryid", catId).and().eq("roleid", roleId);
            categoryStreams.selectColumns("streamid");
            streams.where().in("id", categoryStreams);

            QueryBuilder<DBStream, Integer> filteredStreams = applySort(streams, orderBy);
            // Logs the generated SQL, which shows how applySort turned orderBy into ORDER BY
            // terms.
            log(filteredStreams.prepareStatementString());

            result = new ArrayList<>(filteredStreams.query());
            // Collections.sort is stable, so streams with equal pinned values keep the SQL order
            // from applySort. Higher pinned values come first.
            sortByPinned(result);

            // Drop streams outside their start/end dates.
            for (Iterator<DBStream> iter = result.iterator(); iter.hasNext(); ) {
                DBStream stream = iter.next();
                if (!stream.isActiveNow()) {
                    iter.remove();
                }
            }

        } catch (Exception e) {
            log("Search for all streams in category failed.");
            e.printStackTrace();
        } finally {
            DataBaseHelper.unlock();
        }
        return result;
    }

    // Returns 1 if created, 0 if updated, -1 otherwise.
    public static int save(Context context, DBStream streamItem) {
        log("create item with id: " + streamItem.getId());
        log("create item: " + streamItem.title);

        int result = -1;
        DataBaseHelper helper = DataBaseHelper.getInstance(context);
        try {
            RuntimeExceptionDao<DBStream, Integer> streamDao = helper.getStreamRuntimeDao();
            log("before create");
            Dao.CreateOrUpdateStatus status = streamDao.createOrUpdate(streamItem);

            log("created: " + status.isCreated());
            // When created, result becomes 1. The updated check runs afterwards, so if both flags
            // were set the method would return 0.
            if (status.isCreated()) {
                result = 1;
            }
            log("updated: " + status.isUpdated());
            if (status.isUpdated()) {
                result = 0;
            }

        } catch (Exception e) {
        } finally {
            // Any exception leaves result at -1, and unlock still runs.
            DataBaseHelper.unlock();
        }
        return result;
    }

    /**
     * There is no catch, so a runtime exception from the DAO reaches the caller, but the finally
     * block still unlocks the helper.
     */
    public static void deleteById(Context context, int id) {
        log("delete item with id: " + id);
        DataBaseHelper helper = DataBaseHelper.getInstance(context);
        try {
            RuntimeExceptionDao<DBStream, Integer> dao = helper.getStreamRuntimeDao();
            int deleteRes = dao.deleteById(id);
            log("delete item with id: " + id + " res: " + deleteRes);
        } finally {
            DataBaseHelper.unlock();
        }
    }

    /**
     * Returns null when no row has this id, which is what queryForId reports. merge relies on that
     * null to tell new items from stored ones.
     */
    public static DBStream findById(Context context, int id) {
        DataBaseHelper helper = DataBaseHelper.getInstance(context);
        try {
            RuntimeExceptionDao<DBStream, Integer> streamDao = helper.getStreamRuntimeDao();
            log("before search");
            return streamDao.queryForId(id);
        } finally {
            DataBaseHelper.unlock();
        }
    }

    /**
     * Builds the row to store for a downloaded item without saving it. An unknown id yields a
     * fresh DBStream. For a stored id, each non-null field of the item overwrites the stored value
     * and null fields leave it alone. For example, an item with a new title and null content keeps
     * the saved content. Returns null if anything throws.
     */
    public static DBStream merge(Context context, ContentItem item) {
        try {

            DBStream saved = findById(context, item.id);
            if (saved == null) {
                return new DBStream(item);
            }

            // Merge with existing.
            DBStream n = new DBStream(item);
            if (n.getContent() != null) {
                saved.content = n.getContent();
            }
            // Integer fields are checked against null directly because getters such as
            // getImportant would turn null into 0, which would then overwrite the stored value.
            if (n.important != null) {
                saved.important = n.important;
            }
            if (n.pinned != null) {
                saved.pinned = n.pinned;
            }
            if (n.number_of_views != null) {
                saved.number_of_views = n.number_of_views;
            }
            if (n.deleted != null) {
                saved.deleted = n.deleted;
            }
            if (n.ticketid != null) {
                saved.ticketid = n.ticketid;
            }
            if (n.templateid != null) {
                saved.templateid = n.templateid;
            }

            if (n.show_item_age != null) {
                saved.show_item_age = n.show_item_age;
            }

            if (n.getRowColour() != null) {
                saved.rowColour = n.getRowColour();
            }
            if (n.getSubtitle() != null) {
                saved.subtitle = n.getSubtitle();
            }
            if (n.getTitle() != null) {
                saved.title = n.getTitle();
            }
            if (n.getImage() != null) {
                saved.image = n.getImage();
            }
            if (n.getThumbnail() != null) {
                saved.thumbnail = n.thumbnail;
            }
            if (n.getButtonNo() != null) {
                saved.button_no = n.getButtonNo();
            }
            if (n.getButtonNoResponse() != null) {
                saved.button_no_response = n.getButtonNoResponse();
            }
            if (n.getButtonYes() != null) {
                saved.button_yes = n.getButtonYes();
            }
            if (n.getButtonYesResponse() != null) {
                saved.button_yes_response = n.getButtonYesResponse();
            }
            if (n.getTags() != null) {
                saved.tags = n.getTags();
            }
            if (n.getFile() != null) {
                saved.file = n.getFile();
            }
            if (n.getStartDate() != null) {
                saved.startdate = n.startdate;
            }
            if (n.publishdate != null) {
                saved.publishdate = n.publishdate;
            }
            if (n.getCreatedDate() != null) {
                saved.createddate = n.getCreatedDate();
            }
            if (n.getModifiedDate() != null) {
                saved.modifieddate = n.getModifiedDate();
            }
            if (n.getEndDate() != null) {
                saved.enddate = n.getEndDate();
            }
            if (n.last_viewed_at != null) {
                saved.last_viewed_at = n.last_viewed_at;
            }

            // Any of the date strings may have been replaced above, so the millisecond columns are
            // rebuilt before the row is returned for saving.
            saved.computeTimestamps();

            return saved;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sorts with the highest pinned first. Integer.compare with b before a gives descending order,
     * and the stable sort keeps the existing order among equal values.
     */
    public static void sortInfosByPinned(List<ContentItem> result) {
        Collections.sort(result, (a, b) -> Integer.compare(b.pinned, a.pinned));
    }

    /**
     * Same descending order as sortInfosByPinned, but on DBStream rows. queryByCategory uses it
     * after the SQL ordering.
     */
    public static void sortByPinned(List<DBStream> result) {
        Collections.sort(result, (s1, s2) -> {
            return Integer.compare(s2.pinned, s1.pinned);
        });
    }

    /**
     * In-memory counterpart of ordering by publishtime. Each comparison parses both publishDate
     * strings and returns -1, 0 or 1, with the descending branch swapping signs.
     */
    private static void sortInfosByPublishDate(List<ContentItem> result, boolean ascending) {
        if (ascending) {
            Collections.sort(result, (s1, s2) -> {
                Date date1 = AppHelper.parseDate(s1.publishDate);
                Date date2 = AppHelper.parseDate(s2.publishDate);

                long time1 = AppHelper.toMillis(date1);
                long time2 = AppHelper.toMillis(date2);

                if (time1 < time2) {
                    return -1;
                } else if (time1 == time2) {
                    return 0;
                } else {
                    return 1;
                }
            });
        } else {
            Collections.sort(result, (s1, s2) -> {
                Date date1 = AppHelper.parseDate(s1.publishDate);
                Date date2 = AppHelper.parseDate(s2.publishDate);

                long time1 = AppHelper.toMillis(date1);
                long time2 = AppHelper.toMillis(date2);

                if (time1 < time2) {
                    return 1;
                } else if (time1 == time2) {
                    return 0;
                } else {
                    return -1;
                }
            });
        }
    }

    /**
     * Descending order is produced by swapping the arguments to StringUtils.naturalOrder, not by
     * negating its result.
     */
    private static void sortInfosBySubtitle(List<ContentItem> result, boolean ascending) {
        if (ascending) {
            Collections.sort(result, (s1, s2) -> StringUtils.naturalOrder.compare(s1.subtitle, s2.subtitle));
        } else {
            Collections.sort(result, (s1, s2) -> StringUtils.naturalOrder.compare(s2.subtitle, s1.subtitle));
        }
    }

    private static void sortInfosByTitle(List<ContentItem> result, boolean ascending) {
        if (ascending) {
            Collections.sort(result, (s1, s2) -> StringUtils.naturalOrder.compare(s1.title, s2.title));
        } else {
            Collections.sort(result, (s1, s2) -> StringUtils.naturalOrder.compare(s2.title, s1.title));
        }
    }

    /**
     * Turns a keyword string into ORDER BY terms on the builder and returns the same builder. A
     * null or empty string adds only the default term below.
     */
    public static <T> QueryBuilder<T, Integer> applySort(QueryBuilder<T, Integer> queryBuilder, String orderBy) {
        if (orderBy != null && !orderBy.equals("")) {
            // Matching is by substring, so order matters. "subtitle" is tested before "title"
            // because "subtitle ASC" also contains "title". Direction is a case-sensitive
            // contains("ASC"), so "title asc" sorts descending.
            if (orderBy.contains("publishdate")) {
                queryBuilder.orderBy("publishtime", orderBy.contains("ASC"));
            } else if (orderBy.contains("subtitle")) {
                if (orderBy.contains("ASC")) {
                    // Raw SQL is used because the builder's orderBy cannot add COLLATE NOCASE. In
                    // SQLite that makes "apple" and "Apple" sort together.
                    queryBuilder.orderByRaw("`subtitle` COLLATE NOCASE ASC");
                } else {
                    queryBuilder.orderByRaw("`subtitle` COLLATE NOCASE DESC");
                }
            } else if (orderBy.contains("title")) {
                if (orderBy.contains("ASC")) {
                    queryBuilder.orderByRaw("`title` COLLATE NOCASE ASC");
                } else {
                    queryBuilder.orderByRaw("`title` COLLATE NOCASE DESC");
                }
            } else if (orderBy.contains("modifieddate")) {
                // Uses the numeric modifiedtime column, not the modifieddate string that
                // findFavourites and findForRole order on.
                queryBuilder.orderBy("modifiedtime", orderBy.contains("ASC"));
            }
        }

        // default => pub date desc.
        queryBuilder.orderBy("publishtime", false);

        return queryBuilder;
    }

    /**
     * Derives each long column from its date string through AppHelper.parseDate and
     * AppHelper.toMillis. The Parcel and ContentItem constructors call it and so does merge, but
     * setters do not.
     */
    public void computeTimestamps() {
        publishtime = getPublishTime();
        createdtime = getCreatedTime();
        modifiedtime = getModifiedTime();

        starttime = getStartTime();
        endtime = getEndTime();
    }

    /**
     * Copies a downloaded item field by field. The camelCase names of ContentItem map to the
     * column names here, for example publishDate to publishdate. Boxed values, including nulls,
     * are kept as given, which merge relies on.
     */
    public DBStream(ContentItem streamItem) {
        id = streamItem.id;

        title = streamItem.title;
        subtitle = streamItem.subtitle;
        content = streamItem.content;
        tags = streamItem.tags;
        deleted = streamItem.deleted;

        image = streamItem.image;
        thumbnail = streamItem.thumbnail;
        file = streamItem.file;

        publishdate = streamItem.publishDate;
        createddate = streamItem.createdDate;
        modifieddate = streamItem.modifiedDate;
        startdate = streamItem.startDate;
        enddate = streamItem.endDate;
        last_viewed_at = streamItem.lastViewedAt;

        number_of_views = streamItem.numberOfViews;

        button_no = streamItem.buttonNo;
        button_yes = streamItem.buttonYes;
        button_no_response = streamItem.buttonNoResponse;
        button_yes_response = streamItem.buttonYesResponse;

        templateid = streamItem.templateId;
        ticketid = streamItem.ticketId;
        important = streamItem.important;
        show_item_age = streamItem.showItemAge;
        rowColour = streamItem.rowColour;
        pinned = streamItem.pinned;

        computeTimestamps();
    }

    public int getPinned() {
        // A null pinned reads as 0, so an unset row ranks as unpinned.
        return pinned != null ? pinned : 0;
    }

    public Date getPublishDate() {
        return AppHelper.parseDate(publishdate);
    }

    public long getPublishTime() {
        return AppHelper.toMillis(getPublishDate());
    }

    public String getRowColour() {
        return rowColour;
    }

    public boolean isShowItemAge() {
        // Only the value 1 counts as true. Null, 0, -1 and any other value read as false.
        return show_item_age != null && show_item_age == 1;
    }

    public void setShowItemAge(boolean showItemAge) {
        // Stores 1 or 0, never null, so isShowItemAge reads back exactly what was set.
        show_item_age = showItemAge ? 1 : 0;
    }

    public String getStartDate() {
        return startdate;
    }

    public Date getStartDateTime() {
        return AppHelper.parseDate(startdate);
    }

    public long getStartTime() {
        return AppHelper.toMillis(getStartDateTime());
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTags() {
        return tags;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public boolean hasThumbnail() {
        return thumbnail != null && thumbnail.length() > 0;
    }

    public int getTicketId() {
        // A missing ticket reads as -1 rather than the column default 0.
        return ticketid != null ? this.ticketid : -1;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getButtonNo() {
        return button_no;
    }

    public String getButtonNoResponse() {
        return button_no_response;
    }

    public String getButtonYes() {
        return button_yes;
    }

    public String getButtonYesResponse() {
        return button_yes_response;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getCreatedDateTime() {
        return AppHelper.parseDate(createddate);
    }

    public long getCreatedTime() {
        return AppHelper.toMillis(getCreatedDateTime());
    }

    public String getCreatedDate() {
        return createddate;
    }

    public Date getEndDateTime() {
        return AppHelper.parseDate(enddate);
    }

    public String getEndDate() {
        return enddate;
    }

    public long getEndTime() {
        return AppHelper.toMillis(getEndDateTime());
    }

    public String getFile() {
        return file;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Reloads this row's fields from the database by id. A row that is not stored is left as it is.
     */
    public void refresh() {
        // Uses the application context because an instance has no Context of its own. ORMLite's
        // refresh copies the stored columns back into this object by id.
        DataBaseHelper helper = DataBaseHelper.getInstance(MallcommApplication.getAppContext());
        try {
            helper.getStreamRuntimeDao().refresh(this);
        } finally {
            DataBaseHelper.unlock();
        }
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getImportant() {
        // A null important reads as 0.
        return important != null ? important : 0;
    }

    public Date getModifiedDateTime() {
        return AppHelper.parseDate(modifieddate);
    }

    public String getModifiedDate() {
        return modifieddate;
    }

    public long getModifiedTime() {
        return AppHelper.toMillis(getModifiedDateTime());
    }

    // A start or end time of 0 means no limit.
    public boolean isActiveNow() {
        long start = getStartTime();
        long end = getEndTime();

        long now = System.currentTimeMillis();
        if ((start > now) && start != 0) {
            return false;
        }
        if ((end < now) && end != 0) {
            return false;
        }
        return true;
    }

    /**
     * Orders a ContentItem list in place with the same keywords as applySort. "subtitle" is again
     * checked before "title", and "ASC" picks ascending. Null, empty or unknown keywords give
     * newest publish date first. Unlike applySort, there is no secondary publish-date key, and
     * "random" shuffles the list.
     */
    public static void sortInfos(List<ContentItem> result, String sort) {
        if (sort == null || sort.equals("")) {
            // show newest on the top by default.
            sortInfosByPublishDate(result, false);
        } else {
            if (sort.contains("publishdate")) {
                sortInfosByPublishDate(result, sort.contains("ASC"));
            } else if (sort.contains("subtitle")) {
                sortInfosBySubtitle(result, sort.contains("ASC"));
            } else if (sort.contains("title")) {
                sortInfosByTitle(result, sort.contains("ASC"));
            } else if (sort.contains("modifieddate")) {
                sortByModifiedDate(result, sort.contains("ASC"));
            } else if (sort.contains("random")) {
                // Each call gives a new order, so sorting the same list twice with "random" will
                // not repeat the same result.
                Collections.shuffle(result);
            } else {
                sortInfosByPublishDate(result, false);
            }
        }
    }

    /**
     * Returns up to limit streams that are linked to this login and role in StreamScl and also
     * appear in the login's notifications for profileId, newest modifieddate string first. On
     * failure it returns the empty list created at the start.
     */
    public static ArrayList<DBStream> findForRole(Context context, int loginLocalId, int profileId, int roleId, int limit) {
        ArrayList<DBStream> result = new ArrayList<>();
        DataBaseHelper helper = DataBaseHelper.getInstance(context);
        try {
            QueryBuilder<Notification, Integer> streamIds = helper.getNotificationDao().queryBuilder();
            // This subquery names its columns localId, profileId and streamId in camelCase, while
            // the StreamScl subquery below uses lowercase names.
            streamIds.where().eq("localId", loginLocalId).and().eq("profileId", profileId);
            streamIds.selectColumns("streamId");

            RuntimeExceptionDao<DBStream, Integer> streamDao = helper.getStreamRuntimeDao();
            log("before search");

            QueryBuilder<DBStream, Integer> streams = streamDao.queryBuilder();
            QueryBuilder<StreamScl, Integer> categoryStreams = helper.getStreamSclDao().queryBuilder();
            categoryStreams.where().eq("localid", loginLocalId).and().eq("roleid", roleId);

            categoryStreams.selectColumns("streamid");

            // Requiring both IN clauses keeps only notified streams that this role can see.
            streams.where().in("id", categoryStreams).and().in("id", streamIds);
            streams.orderBy("modifieddate", false);
            // The limit applies after ordering, so it keeps the limit streams with the latest
            // modifieddate strings.
            streams.limit((long) limit);
            result = new ArrayList<>(streams.query());

        } catch (Exception e) {
            log("Search for all streams in category failed.");
            e.printStackTrace();
        } finally {
            DataBaseHelper.unlock();
        }
        return result;
    }

    /**
     * Reads the active account and profile from the ProfileHelper singleton and passes their login
     * id, profile id and role id to findForRole. Both must already be set before this is called.
     */
    public static ArrayList<DBStream> findCurrent(int limit) {
        ProfileHelper profileHelper = ProfileHelper.getInstance();
        UserAccount account = ProfileHelper.getInstance().activeAccount;

        Context ctx = MallcommApplication.getAppContext();

        return DBStream.findForRole(ctx, account.localId, profileHelper.profile.id, account.roleId, limit);
    }

}
