/*
 * Caches one BadgeNode tree per scope key, building and calculating it on first lookup and
 * recalculating the cached ones on demand. The two keys come from keyFor; any other key yields no
 * tree.
 */
package com.fenvaza.mallcomm.Badging;

import com.fenvaza.mallcomm.api.managers.CategoryManager;

import java.util.HashMap;

public class BadgeRegistry {

    private enum Scope {
        BUTTONS,
        BUTTONS_EXCLUDING_HIDDEN
    }

    private HashMap<Object, BadgeNode> treeByKey = new HashMap<>();

    BadgeRegistry() {}

    /**
     * Keys should come from here, since createTree compares them by identity against the enum
     * constants.
     */
    public static Object keyFor(boolean includeHidden) {
        return includeHidden ? Scope.BUTTONS : Scope.BUTTONS_EXCLUDING_HIDDEN;
    }

    /**
     * BUTTONS builds from getAllCategories and BUTTONS_EXCLUDING_HIDDEN from getVisibleCategories.
     */
    private BadgeNode createTree(Object key) {
        if(key == Scope.BUTTONS) {
            BadgeNode node = new BadgeNode();
            CategoryManager cm = CategoryManager.getInstance();
            node.buildTree(cm.getAllCategories());
            // A new tree is calculated at once, so its first lookup already has counts.
            node.recalculate();
            return node;
        }
        if(key == Scope.BUTTONS_EXCLUDING_HIDDEN) {
            BadgeNode node = new BadgeNode();
            CategoryManager cm = CategoryManager.getInstance();
            node.buildTree(cm.getVisibleCategories());
            node.recalculate();
            return node;
        }

        // in the general case, an unknown scoping node shall result in no tree such that
        // reading counts from it actually results in a miss and 0 is returned
        return null;
    }

    public void clear() {
        this.treeByKey.clear();
    }

    public BadgeNode getTree(Object key) {
        if(key != null) {
            BadgeNode tree = this.treeByKey.get(key);
            if (tree == null) {
                tree = createTree(key);
                // Null results are not cached, so an unknown key is tried again on each lookup.
                if (tree != null)
                    this.treeByKey.put(key, tree);
            }
            return tree;
        }

        return null;
    }

    public void recalculateAll() {
        // Trees not yet built are skipped; they get fresh counts when created.
        for (BadgeNode node : this.treeByKey.values()) {
            node.recalculate();
        }
    }
}
