/*
 * Static helpers over lists, arrays and maps, built on plain loops and collection copies; no
 * helper keeps state between calls.
 */
package com.brinelia.lang;

import com.brinelia.lang.func.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * 集合工具
 */
public class Collections {

    /**
     * Applies fn to each item in order into a new list of the same length; a null list throws on
     * forEach.
     */
    public static <T, R> List<R> select(List<T> list, Function<T, R> fn) {
        List<R> ret = new ArrayList<>();
        list.forEach(x -> ret.add(fn.apply(x)));
        return ret;
    }

    /**
     * item1 tells whether an item was found, item2 is the item.
     */
    public static <T> Tuple2<Boolean, T> first(List<T> list, Predicate<T> predicate) {
        // Stops at the first match, so a later matching item is never seen.
        for (T item : list) {
            if (predicate.test(item)) return new Tuple2<>(true, item);
        }
        // Nothing matched: item1 is false and item2 null, which lets a caller tell this case from
        // a matched null item.
        return new Tuple2<>(false, null);
    }

    public static <T> T first(T[] array) {
        // A null or empty array gives null rather than throwing.
        return array == null || array.length == 0 ? null : array[0];
    }

    public static <T> T last(T[] array) {
        return array == null || array.length == 0 ? null : array[array.length - 1];
    }

    /**
     * Counts the entries whose key and value pass together, e.g. {a=1, b=2, c=3} with "value > 1"
     * gives 2.
     */
    public static <K, V> int count(Map<K, V> map, BiPredicate<K, V> predicate) {
        int count = 0;
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (predicate.test(entry.getKey(), entry.getValue())) count++;
        }
        return count;
    }

    public static <T> List<T> distinct(List<T> list) {
        // The LinkedHashSet drops later duplicates but keeps first-seen order, e.g. [b, a, b]
        // gives [b, a].
        return new ArrayList<>(new LinkedHashSet<>(list));
    }

    public static <T> List<T> toList(T[] array) {
        // Arrays.asList is fixed-size; copying it into an ArrayList gives a list that can grow and
        // shrink.
        return new ArrayList<>(Arrays.asList(array));
    }

    /**
     * The map's own key equal to the name ignoring case, or null.
     */
    public static String haveKey(Map<?, ?> map, String name) {
        for (Object key : map.keySet()) {
            // Returns the stored key in its own spelling, e.g. name "id" against key "ID" gives
            // "ID"; null keys are skipped.
            if (key != null && key.toString().equalsIgnoreCase(name)) return key.toString();
        }
        return null;
    }
}
