/*
 * Keeps one category tree per process for the account whose local and role ids are stored in
 * preferences. createTask calls the categories API: on success the parsed root is written to the
 * database recursively and held in memory. On a network failure the in-memory tree is kept or,
 * when absent, rebuilt from category rows joined to this account's connection rows. Except in that
 * rebuild case, badge counts are then refreshed, and the caller's listener always receives the
 * original API result. Lookup methods read only the in-memory root and return null or an empty
 * list until a tree is loaded.
 */
package com.fenvaza.mallcomm.api.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.j256.ormlite.stmt.QueryBuilder;
import com.fenvaza.mallcomm.Badging.BadgeManager;
import com.fenvaza.mallcomm.Badging.BadgeRegistry;
import com.fenvaza.mallcomm.DataBaseWithORM.DBCategory;
import com.fenvaza.mallcomm.DataBaseWithORM.DBCategoryAccountConnection;
import com.fenvaza.mallcomm.DataBaseWithORM.DataBaseHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.result.Request;
import com.fenvaza.mallcomm.result.ResultCode;
import com.fenvaza.mallcomm.result.ResultHandler;
import com.fenvaza.mallcomm.result.ResultListener;
import com.fenvaza.mallcomm.result.ResultTask;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class CategoryManager extends ManagerBase {

    /**
     * Gates log(); while false, the SQL string and progress messages from fetchFromDatabase are
     * dropped.
     */
    private static boolean debugEnabled;

    private static void log(String msg) {
        if (debugEnabled) Logger.debug("CategoryManager", msg);
    }

    /**
     * Holder idiom: the instance, and with it the preference read in the constructor, is created
     * on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final CategoryManager instance = new CategoryManager();
    }

    public static CategoryManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Root of the tree, whose children are the top-level categories; always read and written
     * through the synchronized getCache/setCache because background callbacks and UI callers both
     * use it.
     */
    private Category cachedCategories;
    private synchronized Category getCache() {
        return cachedCategories;
    }

    /**
     * Account key used both to filter the database query and to tag the connection rows that
     * saveCategory writes; 0 when the preference is not stored.
     */
    private int localId, roleId;

    /**
     * Merges a category row with this account's connection row, returning null unless both exist
     * and refer to the same category id. Integer flags become booleans with only 1 as true, so a
     * stored 2 reads as false. depth comes from the connection's categoryOrder, not from the
     * category row.
     */
    private static Category buildCategory(DBCategory category, DBCategoryAccountConnection connection) {
        if (category == null || connection == null || category.id != connection.categoryId) return null;
        Category instance = new Category();
        instance.id = category.id;
        instance.parentId = category.parent_categoryid;
        instance.policyId = category.policy_id;
        instance.name = category.name;
        instance.type = category.type;
        instance.icon = category.icon;
        instance.colour = category.colour;
        instance.orderBy = category.orderby;
        instance.url = category.url;
        instance.dataJson = category.data_json;

        instance.alertTitle = category.alert_title;
        instance.alertMessage = category.alert_message;

        instance.approvedUsersOnly = category.approved_users_only == 1;
        instance.approved2UsersOnly = category.approved2_users_only == 1;
        instance.hidden = category.hidden == 1;
        instance.showItemAge = category.show_item_age == 1;

        instance.depth = connection.categoryOrder;
        instance.permissionToView = connection.permission_to_view == 1;

        return instance;
    }

    /**
     * Runs on a ResultTask: selects categories whose id appears in this account's connection rows,
     * builds one Category per row keyed by id, then links parents to children using the child ids
     * stored on each row. The handler gets the category with id 0 as root, or null if the query
     * throws or no id-0 row was built.
     */
    private synchronized void fetchFromDatabase(final ResultHandler<Category> handler) {
        new ResultTask(new Request() {
            @Override
            public ApiResult execute() {
                DataBaseHelper helper = DataBaseHelper.getDefaultInstance();
                try {
                    QueryBuilder<DBCategoryAccountConnection, Integer> inner = helper.getCategoryAccountConnectionDao().queryBuilder();
                    // Subquery restricted to the current account; only categoryId is selected so
                    // it can serve as the IN list of the outer query.
                    inner.where().eq("localId", localId).and().eq("roleId", roleId);
                    inner.orderBy("categoryOrder", true);

                    inner.selectColumns("categoryId");
                    QueryBuilder<DBCategory, Integer> outer = helper.getCategoryDao().queryBuilder();
                    outer.where().in("id", inner);

                    log(outer.prepareStatementString());


                    log("Fetch DBCategory objects");
                    List<DBCategory> fetchedCategories = outer.query();

                    log("Create Category instances");
                    SparseArray<Category> tempList = new SparseArray<>();
                    for (DBCategory dbCategory : fetchedCategories) {
                        // A second lookup per row supplies the connection fields; a row without a
                        // connection is left out of the tree.
                        DBCategoryAccountConnection connection = DBCategoryAccountConnection.find(dbCategory.id, localId, roleId);
                        if (connection == null) continue;
                        Category category = buildCategory(dbCategory, connection);
                        if (category != null)
                            tempList.append(category.id, category);
                    }

                    log("Link children");
                    // Linking is a separate pass so every category is already in tempList whatever
                    // order the rows came back in. Child ids with no built Category, such as those
                    // skipped above, are ignored.
                    for (DBCategory dbCategory : fetchedCategories) {
                        Category parent = tempList.get(dbCategory.id);
                        if (parent == null) continue;
                        List<Integer> children = dbCategory.getChildren();
                        if (children.size() <= 0) continue;
                        parent.ensureCapacity(children.size());
                        for (int childId : children) {
                            Category child = tempList.get(childId);
                            if (child == null) continue;
                            parent.addChild(child);
                        }
                    }

                    ApiResult result = ResultCode.Success.toResult();
                    // Id 0 is taken as the root; with no id-0 entry the data is null and the
                    // listener below passes null to the handler.
                    result.withData(tempList.get(0));

                    return result;
                }
                catch (Exception e) {
                    MallcommApplication.reportException(e);
                    return ResultCode.Unknown.toResult();
                }
                finally {
                    DataBaseHelper.unlock();
                }
            }
        })
        .startWith(new ResultListener() {
            @Override
            public void onResult(ApiResult result) {
                Object data = result.getData();
                // Any non-Category data, including the missing data of a failed result, reaches
                // the handler as null.
                Category item = (data instanceof Category) ? (Category) data : null;
                if (handler != null)
                    handler.onResult(item);
            }
        });
    }

    private synchronized void setCache(Category categories) {
        this.cachedCategories = categories;
    }

    /**
     * Writes the category row and its connection for the current account, then recurses into the
     * children; each recursive call starts its own ResultTask, so the subtree is saved across
     * separate tasks rather than in one.
     */
    private synchronized void saveCategory(final Category category) {
        new ResultTask(new Request() {
            @Override
            public ApiResult execute() {
                try {
                    DBCategory dbCategory = new DBCategory(category);
                    dbCategory.save();

                    DBCategoryAccountConnection connection = new DBCategoryAccountConnection(category, localId, roleId);
                    connection.save();

                    List<Category> children = category.getChildren();
                    if (children != null)
                        for (Category child : children)
                            saveCategory(child);
                    return ResultCode.Success.toResult();
                } catch (Exception e) {
                    MallcommApplication.reportException(e);
                    return ResultCode.Unknown.toResult();
                }
            }
        }).start();
    }

    /**
     * Starts the API call in the background and returns its task. The listener is called once: on
     * a network failure with no cached tree, only after the database load finishes and without a
     * badge refresh; in every other case after the badge refresh is started.
     */
    @Override
    public synchronized ResultTask createTask(final ResultListener listener) {
        ResultTask task = ApiCalls.CategoryApi.getCategories();
        task.startInBackground(new ResultListener() {
            @Override
            public void onResult(final ApiResult result) {
                if (result.isSuccess()) {
                    JSONArray results = result.getResultsArray();
                    // A null results array or a tree that fails to parse leaves the previous cache
                    // unchanged.
                    if (results != null) {
                        Category categories = Category.fromArray(results);
                        if (categories != null) {
                            // Saving runs in background tasks, so the cache set next can be used
                            // before the database writes finish.
                            saveCategory(categories);
                            setCache(categories);
                        }
                    }
                }
                else if (result.isNetworkIssue()) {
                    // With a cached tree, the failure falls through to the badge refresh and the
                    // cached categories stay in use.
                    Category categories = getCache();
                    if (categories == null) {
                        fetchFromDatabase(new ResultHandler<Category>() {
                            @Override
                            public void onResult(Category categories) {
                                // If the database has no root either, the listener still gets the
                                // failure, and badges are not refreshed.
                                if (categories != null) {
                                    setCache(categories);
                                }
                                if (listener != null)
                                    listener.onResult(result);
                            }
                        });
                        // Returning here keeps the listener from being called a second time below;
                        // the database callback calls it instead.
                        return;
                    }
                }

                // Refresh badging
                BadgeManager.fetchCountsAsync(MallcommApplication.getAppContext(), new BadgeManager.Callback() {
                    @Override
                    public void onComplete() {
                        // Once counts arrive, the registry is cleared and the totals for both
                        // registry keys, false and true, are read again.
                        BadgeManager.getInstance().clearRegistry();
                        BadgeManager.getInstance().getTotalFor(BadgeRegistry.keyFor(false));
                        BadgeManager.getInstance().getTotalFor(BadgeRegistry.keyFor(true));
                    }
                });

                if (listener != null)
                    listener.onResult(result);
            }
        });
        return task;
    }

    /**
     * Not synchronized itself; the cache reference is read through the synchronized getter and the
     * filter search then runs outside the lock.
     */
    public Category findCategory(Category.CategoryFilter filter) {
        Category c = getCache();
        return c != null ? c.findFirst(filter) : null;
    }

    public synchronized List<Category> getVisibleCategories() {
        Category categories = getCache();
        // Uses visibleChildren(false), where getAllCategories uses true; both return an empty list
        // rather than null before a tree is loaded.
        return categories != null ? categories.visibleChildren(false) : Collections.<Category>emptyList();
    }

    public synchronized Category getCategory(int categoryId) {
        Category master = getCache();
        // Delegates to findById on the root; null whenever nothing is cached.
        return master != null ? master.findById(categoryId) : null;
    }

    public synchronized List<Category> getAllCategories() {
        Category master = getCache();
        return master != null ? master.visibleChildren(true) : Collections.<Category>emptyList();
    }

    public synchronized void clear() {
        // After clearing, the next network failure reloads the tree from the database. The
        // account ids are read again, so the next save and load use the current account.
        setCache(null);
        readAccountIds();
    }

    public synchronized List<Category> search(String query) {
        Category categories = getCache();
        // Matching is delegated to searchByName on the root.
        return categories != null ? categories.searchByName(query) : Collections.<Category>emptyList();
    }

    private CategoryManager() {
        // private constructor
        readAccountIds();
    }

    /**
     * Not synchronized itself: clear() calls it while holding the lock, and the constructor runs
     * once while the singleton is created.
     */
    private void readAccountIds() {
        SharedPreferences sharedPreferences = MallcommApplication.getAppContext()
                .getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);

        // Read at start and on clear(); 0 is used when a key is missing.
        this.localId = sharedPreferences.getInt("localid", 0);
        this.roleId = sharedPreferences.getInt("roleid", 0);
    }

}
