/*
 * Builds a tree of category ids for one scope and computes badge totals over it. Each category's
 * count is its own server plus local count plus those of all categories below it. buildTree must
 * be called before recalculate yields anything; until then the total is zero. recalculate stores
 * every category's sum by id and the overall total under id 0.
 */
package com.fenvaza.mallcomm.Badging;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.fenvaza.mallcomm.collections.TreeNode;
import com.fenvaza.mallcomm.model.Category;

import java.util.ArrayList;
import java.util.List;

public class BadgeNode {

    public interface CountCalculator {
        int calculate(BadgeNode node, TreeNode<Integer> root);
    }

    private CountCalculator calculator;
    private final SparseIntArray countsByCategory = new SparseIntArray();
    private volatile int total = 0;
    private TreeNode<Integer> root;

    BadgeNode() {
        this.root = new TreeNode<>(null, 0);
    }

    private void storeCount(int categoryId, int count) {
        this.countsByCategory.put(categoryId, count);
    }

    public void buildTree(List<Category> categories) {
        final SparseArray<Category> nodes = new SparseArray<>();
        List<TreeNode<Integer>> pending = new ArrayList<>();

        for(Category c : categories) {
            nodes.append(c.id, c);
            pending.add(this.root.addChild(c.id));
        }

        int i = 0;
        // pending works as a breadth-first queue: i walks it while each node's children are
        // appended, and the loop ends once every node added has been expanded.
        while(i != pending.size()) {
            TreeNode<Integer> node = pending.get(i);
            Category cat = nodes.get(node.value);
            List<Category> children = cat.visibleChildren(true);
            if(children.size() > 0) {
                for(Category child : children) {
                    nodes.append(child.id, child);
                    node.addChild(child.id);
                }
                pending.addAll(node.getChildren());
            }
            ++i;
        }

        // build a total calculator to calculate the total value at every level of the tree
        this.calculator = new CountCalculator() {
            @Override
            public int calculate(BadgeNode node, TreeNode<Integer> root) {
                int sum = 0;
                // A node without a value adds only its children's sums.
                if(root.value != null)
                {
                    sum = BadgeManager.getInstance().getTotalCount(root.value);
                }
                for(TreeNode<Integer> child : root.getChildren()) {
                    int childSum = calculate(node, child);
                    // Example: category 5 with server 2 and local 1, and one child 7 with server
                    // 3, stores 3 for 7 and 6 for 5.
                    node.storeCount(child.value, childSum);
                    sum += childSum;
                }
                return sum;
            }
        };
    }

    /**
     * Return the count for a child of this node
     *
     * @param categoryId the category of the node to return a total for
     * @return the total amount (or zero if it is not found)
     */
    public int getCount(int categoryId) {
        return this.countsByCategory.get(categoryId, 0);
    }

    public int getTotal() {
        return this.total;
    }

    public void recalculate() {
        // Cleared first so categories dropped from the tree do not keep old counts.
        this.countsByCategory.clear();
        this.total = this.calculator == null ? 0 : this.calculator.calculate(this, this.root);
        // The total is stored under id 0, so getCount(0) returns it.
        this.storeCount(0, this.total);
    }

}
