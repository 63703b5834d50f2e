/*
 * Generic helpers that filter, map and cap lists through small callback interfaces. From API 24
 * (N) each operation runs on java.util.stream; on older versions it runs as an index loop. Both
 * paths keep input order and return a new list. In filterMap and mapFilter, the loops skip null
 * mapper results while the stream versions keep them.
 */
package com.fenvaza.mallcomm.Helpers;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ListFilters {

    public interface Predicate<T> {
        boolean get(T item);
    }

    public interface Mapper<T,R> {
        R map(T item);
    }

    public static <T> boolean anyMatch(List<T> list, final Predicate<T> predicate) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return list.stream().anyMatch(predicate::get);
        } else {
            for(int i = 0; i < list.size(); i++) {
                T item = list.get(i);
                if (predicate.get(item)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static <T> List<T> filter(List<T> list, final Predicate<T> predicate) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return list.stream().filter(predicate::get).collect(Collectors.toList());
        } else {
            List<T> items = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                T item = list.get(i);
                if (predicate.get(item)) {
                    items.add(list.get(i));
                }
            }
            return items;
        }
    }

    /**
     * Tests the source item first, then maps it. limit caps the result size: the loop stops once
     * that many items are collected. For example, limit 2 over five matching items maps only the
     * first two.
     */
    public static <T, R> List<R> filterMap(
        List<T> list,
        long limit,
        final Predicate<T> predicate,
        final Mapper<T,R> mapper
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return list.stream().filter(predicate::get)
                .map(mapper::map)
                .limit(limit)
                .collect(Collectors.toList());
        } else {
            List<R> fetchedItems = new ArrayList<>();
            // A limit of 0 returns an empty list without ever calling the predicate.
            for (int i = 0; i < list.size() && (fetchedItems.size() < limit); i++) {
                T item = list.get(i);
                if (predicate.get(item)) {
                    R nextItem = mapper.map(item);
                    if (nextItem == null) continue;
                    fetchedItems.add(nextItem);
                }
            }
            return fetchedItems;
        }
    }

    /**
     * Long.MAX_VALUE works as "no limit".
     */
    public static <T,R> List<R> filterMap(
        List<T> list,
        final Predicate<T> predicate,
        final Mapper<T,R> mapper
    ) {
        return filterMap(list, Long.MAX_VALUE, predicate, mapper);
    }

    /**
     * Maps first and then tests the mapped value, so the predicate works on R. In the loop, a null
     * mapping is skipped before the predicate sees it.
     */
    public static <T, R> List<R> mapFilter(
        List<T> list,
        long limit,
        final Mapper<T,R> mapper,
        final Predicate<R> predicate
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return list.stream().map(mapper::map)
                .filter(predicate::get)
                .limit(limit)
                .collect(Collectors.toList());
        } else {
            List<R> fetchedItems = new ArrayList<>();
            for (int i = 0; i < list.size() && (fetchedItems.size() < limit); i++) {
                R nextItem = mapper.map(list.get(i));
                if (nextItem == null) continue;
                if (predicate.get(nextItem)) {
                    fetchedItems.add(nextItem);
                }
            }
            return fetchedItems;
        }
    }

    public static <T,R> List<R> mapFilter(
        List<T> list,
        final Mapper<T,R> mapper,
        final Predicate<R> predicate
    ) {
        return mapFilter(list, Long.MAX_VALUE, mapper, predicate);
    } 
}
