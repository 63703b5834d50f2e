package com.fenvaza.mallcomm.collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Two-level map: each first key owns a row keyed by the second key. put never leaves an empty
 * row, and remove drops a row once it empties.
 */
public class TwoKeyMap<KA, KB, E> {
    private HashMap<KA, HashMap<KB, E>> rows = new HashMap<KA, HashMap<KB, E>>();

    public List<E> getAllValues() {
        List<E> result = new ArrayList<>();
        for (HashMap<KB, E> row : rows.values()) {
            result.addAll(row.values());
        }

        return result;
    }

    /**
     * Returns a copy of the row's values, or null (not an empty list) when the first key has no
     * row.
     */
    public List<E> getValuesByKey(KA key) {
        HashMap<KB, E> row = rows.get(key);

        return row != null && row.size() > 0 ? new ArrayList<E>(row.values()) : null;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /**
     * Returns the value this pair held before, or null if it held none.
     */
    public E put(KA keyVal1, KB keyVal2, E value) {
        if (rows.containsKey(keyVal1)) {
            HashMap<KB, E> row = rows.get(keyVal1);
            return row.put(keyVal2, value);
        } else {
            HashMap<KB, E> row = new HashMap<KB, E>();
            row.put(keyVal2, value);
            rows.put(keyVal1, row);
            return null;
        }
    }

    public boolean remove(KA keyVal1, KB keyVal2) {
        if (rows.containsKey(keyVal1)) {
            HashMap<KB, E> row = rows.get(keyVal1);
            E removed = row.remove(keyVal2);

            // A pair stored with a null value counts as not removed, so its row is kept and false
            // is returned.
            if (removed != null) {
                // drop the row once it is empty
                if (row.size() == 0) {
                    rows.remove(keyVal1);
                }
                return true;
            }
        }

        return false;
    }
}
