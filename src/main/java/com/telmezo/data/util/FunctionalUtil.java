/*
 * List helpers that return a new list in input order: filter keeps the items an RxJava Predicate
 * accepts, and map applies the local ObjectMapper to each item.
 */
package com.telmezo.data.util;

import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.List;

public final class FunctionalUtil {

    public interface ObjectMapper<A, B> {
        B getValue(A value);
    }

    private FunctionalUtil() {}

    /**
     * The items the predicate accepts, in order. An exception from the predicate is rethrown
     * unchecked.
     */
    public static <T> List<T> filter(List<T> list, Predicate<T> predicate) {
        List<T> result = new ArrayList<>();
        for (T item : list) {
            try {
                // Predicate.test declares Exception: unchecked exceptions pass through unchanged
                // and checked ones are wrapped in IllegalStateException, so callers need no throws
                // clause.
                if (predicate.test(item)) {
                    result.add(item);
                }
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    public static <A, B> List<B> map(List<A> list, ObjectMapper<A, B> mapper) {
        // Presized to the input: exactly one output per input item, including nulls the mapper
        // returns.
        List<B> result = new ArrayList<>(list.size());
        for (A item : list) {
            result.add(mapper.getValue(item));
        }
        return result;
    }
}
