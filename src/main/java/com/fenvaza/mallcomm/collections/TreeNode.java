/*
 * Holds a generic tree in which each node keeps a value and an ordered list of child nodes.
 * addChild appends a new leaf and returns it, so callers can build deeper levels. toString renders
 * the whole subtree as nested, bracketed text.
 */
package com.fenvaza.mallcomm.collections;

import java.util.ArrayList;
import java.util.List;

public class TreeNode<T> {
    protected List<TreeNode<T>> children;
    public T value;

    public TreeNode(TreeNode<T> parent, T value) {
        this.value = value;
        children = new ArrayList<TreeNode<T>>();
    }

    public TreeNode<T> addChild(T child) {
        TreeNode<T> newChild = new TreeNode<T>(this, child);
        newChild.children = new ArrayList<TreeNode<T>>();
        children.add(newChild);

        return newChild;
    }

    /**
     * Returns a copy, so callers can't add or remove this node's children through it.
     */
    public ArrayList<TreeNode<T>> getChildren() {
        return new ArrayList<>(children);
    }

    /**
     * Each node starts on a new line indented by indent spaces, and children add 4 more; a closing
     * bracket gets its own indented line only when there are children, e.g. root A with child B
     * gives "\n[A\n    [B]\n]"; value must be non-null since toString is called on it.
     */
    public String formatIndented(int indent) {
        String ret = "";

        ret += "\n";

        for (int i = 0; i < indent; i++) {
            ret += " ";
        }

        ret += "[";

        ret += value.toString();

        for (TreeNode<T> node : children) {
            ret += node.formatIndented(indent + 4);

        }

        if (children.size() > 0) {
            ret += "\n";

            for (int i = 0; i < indent; i++) {
                ret += " ";
            }
        }

        ret += "]";

        return ret;
    }

    @Override
    public String toString() {
        return formatIndented(0);
    }
}
