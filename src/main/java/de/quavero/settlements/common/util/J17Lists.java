/*
 * Returns a new ArrayList with the source's elements in reverse order and leaves the source list
 * unchanged.
 */
package de.quavero.settlements.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class J17Lists {
    private J17Lists() {
    }

    public static <T> List<T> reversed(List<T> source) {
        ArrayList<T> copy = new ArrayList<>(source);
        Collections.reverse(copy);
        return copy;
    }
}
