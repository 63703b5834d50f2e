/*
 * Builds a tree of categories from JSON. fromArray makes an unnamed root from an array, and
 * fromJson parses one node and then recurses through loadChildren into its "children" array, so
 * one call parses a whole subtree. Each child gets a link back to its parent, and a node that
 * fails isValid is dropped together with its subtree. The finished tree is searched depth-first
 * through findFirst and findAll with a CategoryFilter, and findById and searchByName are built on
 * those two.
 */
package com.fenvaza.mallcomm.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.Helpers.SegueType;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.text.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Category {

	/**
	 * The root keeps id 0 and no name, so it would fail isValid and serves only as a container; a
	 * null array leaves its child list null.
	 */
	@NonNull
	public static Category fromArray(@Nullable final JSONArray list) {
		final Category result = new Category();
		result.loadChildren(list);
		return result;
	}

	/**
	 * Returns null when the object is null, has no "id" key, or fails isValid after parsing, which
	 * needs a positive id and a non-blank name and type.
	 */
	@Nullable
	public static Category fromJson(@Nullable final JSONObject object) {
		if (object == null || !object.has("id"))
			return null;

		final Category result = new Category();

		result.id = JsonHelper.getIntOr(object, "id", 0);
		// parent_category_id is read first and parent_categoryid only as its default, with 0 when
		// neither is present; the policy id below tries policyid first and policy_id second.
		result.parentId = JsonHelper.getIntOr(object, "parent_category_id", JsonHelper.getIntOr(object, "parent_categoryid", 0));
		result.policyId = JsonHelper.getIntOr(object, "policyid", JsonHelper.getIntOr(object, "policy_id", 0));
		result.name = JsonHelper.getString(object, "name");
		result.type = JsonHelper.getString(object, "type");
		result.icon = JsonHelper.getString(object, "icon");
		result.colour = JsonHelper.getColorOr(object, "colour", 0xff000000);
		result.orderBy = JsonHelper.getString(object, "orderby");
		result.url = JsonHelper.getString(object, "url");
		result.dataJson = JsonHelper.getString(object, "data_json");
		result.alertTitle = JsonHelper.getString(object, "alert_title");
		result.alertMessage = JsonHelper.getString(object, "alert_message");
		result.permissionToView = JsonHelper.getFlag(object, "permission_to_view");
		result.approvedUsersOnly = JsonHelper.getFlag(object, "approved_users_only");
		result.approved2UsersOnly = JsonHelper.getFlag(object, "approved2_users_only");
		result.hidden = JsonHelper.getFlag(object, "hidden");
		result.showItemAge = JsonHelper.getFlag(object, "show_item_age");

		// The theme is built after colour and icon are set because CategoryTheme copies them as
		// its fallbacks.
		if (object.has("theme")) {
			result.theme = new CategoryTheme(result, JsonHelper.getJsonObjectOrNull(object, "theme"));
		}

		final JSONArray rules = JsonHelper.getJsonArray(object, "quickshare_config");
		if (rules != null) {
			result.quickShare = new QuickShareConfig(rules);
		}

		// Children are parsed before the validity check, so an invalid node throws away its
		// already parsed subtree.
		result.loadChildren(JsonHelper.getJsonArray(object, "children"));

		if (result.isValid())
			return result;

		return null;
	}

	public int id;
	public int parentId;
	public int policyId;
	public int colour;
	public int depth;
	public String name;
	public String type;
	public String icon;
	public String orderBy;
	public String url;
	public String dataJson;
	public String alertTitle;
	public String alertMessage;
	public boolean permissionToView;
	public boolean approvedUsersOnly;
	public boolean approved2UsersOnly;
	public boolean hidden;
	public boolean showItemAge;

	@Nullable
	public Category parent;

	@Nullable
	public CategoryTheme theme;

	@Nullable
	public QuickShareConfig quickShare;

	/**
	 * Stays null until loadChildren, addChild or ensureCapacity creates it, and until then
	 * getChildren returns null.
	 */
	private List<Category> children;

	public Category() {
		children = null;
	}

	/**
	 * Entries that parse to null are skipped. Any exception, such as one from an entry that is not
	 * an object, is reported, and the loop moves on to the next entry.
	 */
	private void loadChildren(@Nullable JSONArray list) {

		if (list == null)
			return;

		final int count = list.length();
		children = new ArrayList<Category>(count);

		int depth = this.depth;

		for (int i = 0; i < count; i++) {
			try {
				final Category item = Category.fromJson(list.getJSONObject(i));

				if (item != null) {
					item.parent = this;
					item.depth = depth++;

					children.add(item);
				}
			} catch (Exception e) {
				MallcommApplication.reportException(e);
			}
		}
	}

	public void addChild(Category item) {
		if (children == null) {
			children = new ArrayList<Category>();
		}

		children.add(item);
		// Only the parent link is set here; depth keeps its earlier value.
		item.parent = this;
	}

	/**
	 * Only pre-sizes a list that does not exist yet; an existing list is left as it is.
	 */
	public void ensureCapacity(int count) {
		if (children == null) {
			children = new ArrayList<Category>(count);
		}
	}

	/**
	 * Pre-order depth-first search that tests this node before its children, so a parent wins over
	 * a matching descendant and an earlier sibling wins over a later one. Returns null when
	 * nothing matches.
	 */
	public Category findFirst(final CategoryFilter filter) {
		if (filter.matches(this))
			return this;

		if (children != null) {
			for (Category child : children) {
				final Category result = child.findFirst(filter);
				if (result != null)
					return result;
			}
		}

		return null;
	}

	/**
	 * Collects matches in the same pre-order as findFirst and returns an empty list, not null,
	 * when nothing matches.
	 */
	public List<Category> findAll(final CategoryFilter filter) {

		final List<Category> result = new ArrayList<>();

		if (filter.matches(this))
			result.add(this);

		if (children != null) {
			for (Category child : children) {
				result.addAll(child.findAll(filter));
			}
		}

		return result;
	}

	public Category findById(int id) {
		return findFirst(category -> category.id == id);
	}

	public List<Category> searchByName(final String term) {
		// Case-insensitive substring match on name across this node and all of its descendants.
		return findAll(category -> StringUtils.containsIgnoreCase(category.name, term));
	}

	public SegueType getTypeDescriptor() {
		return SegueType.fromString(type);
	}

	/**
	 * Returns a new list, or an immutable empty list when there are no children.
	 */
	public List<Category> visibleChildren(boolean showHidden) {

		if (children != null && children.size() > 0) {

			List<Category> result = new ArrayList<>(children.size());

			for (Category child : children) {
				if (showHidden || !child.hidden)
					result.add(child);
			}

			return result;
		}

		return Collections.emptyList();
	}

	public List<Category> getChildren() {
		return children;
	}

	public List<Integer> childIds() {
		if (children != null && children.size() > 0) {

			List<Integer> ids = new ArrayList<>(children.size());

			for (Category child : children) {
				ids.add(child.id);
			}

			return ids;
		}

		return Collections.emptyList();
	}

	public int getPolicyId() {
		return policyId;
	}

	public boolean hasPolicy() {
		return policyId > 0;
	}

	public boolean isValid() {
		return id > 0 && StringUtils.isNotBlank(name) && StringUtils.isNotBlank(type);
	}

	public boolean isShowItemAge() {
		return showItemAge;
	}

	public QuickShareConfig getQuickShare() {
		return quickShare;
	}

	public interface CategoryFilter {
		boolean matches(Category category);
	}
}
