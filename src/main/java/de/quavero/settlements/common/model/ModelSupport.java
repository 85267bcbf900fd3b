/*
 * Static helpers that compact constructors call to turn null inputs into empty values and to take
 * unmodifiable copies, so records never hold a caller's mutable collection. The sorting helpers
 * fix an order, so the same contents given in different orders produce equal results.
 */
package de.quavero.settlements.common.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Normalizers shared by the model records' compact constructors. It is not instantiable.
 */
public final class ModelSupport {
    private ModelSupport() {
    }

    /** null becomes ""; any other value is kept unchanged. */
    public static String text(String value) {
        return value == null ? "" : value;
    }

    /** null becomes an empty list; otherwise an unmodifiable copy in order, null elements kept. */
    public static <T> List<T> list(List<T> values) {
        // Copies into a new ArrayList and wraps it, which keeps null elements where List.copyOf
        // would throw.
        return values == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(values));
    }

    /** Unmodifiable copy that iterates in declaration order; null becomes an empty set. */
    public static <E extends Enum<E>> Set<E> enumSet(Collection<E> values, Class<E> type) {
        EnumSet<E> copy = EnumSet.noneOf(type);
        if (values != null) {
            // EnumSet rejects null elements, so a collection containing null throws here, and
            // duplicates collapse into one.
            copy.addAll(values);
        }
        return Collections.unmodifiableSet(copy);
    }

    public static void requireFinite(double value, String name) {
        // Rejects both NaN and the infinities.
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
    }

    /** Unmodifiable copy sorted by key; null becomes an empty map. */
    public static Map<String, String> sortedMap(Map<String, String> values) {
        // A TreeMap with natural ordering throws on a null key, so a map with one fails here.
        return values == null ? Map.of() : Collections.unmodifiableMap(new TreeMap<>(values));
    }

    /** Unmodifiable copy in natural order with duplicates kept; null becomes an empty list. */
    public static List<String> sortedStrings(List<String> values) {
        // Natural-order sorting throws on a null element, and toList returns an unmodifiable list.
        return values == null ? List.of() : values.stream().sorted().toList();
    }
}
