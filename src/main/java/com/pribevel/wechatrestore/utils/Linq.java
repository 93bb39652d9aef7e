/*
 * Wraps an array so a predicate can be checked against every element.
 */
package com.pribevel.wechatrestore.utils;

public class Linq<T> {
    public interface Predicate<T> {
        boolean test(T item);
    }

    private final T[] items;

    private Linq(T[] items) {
        this.items = items;
    }

    public static <T> Linq<T> of(T[] items) {
        return new Linq<>(items);
    }

    public boolean all(Predicate<T> predicate) {
        for (T item : items) {
            if (!predicate.test(item)) {
                return false;
            }
        }
        // Stops at the first element that fails; an empty array gives true, and a null array
        // throws a NullPointerException.
        return true;
    }
}
