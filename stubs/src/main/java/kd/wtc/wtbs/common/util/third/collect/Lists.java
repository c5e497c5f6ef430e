// Replacement of a list utility (kd.wtc.wtbs): hands on to Guava.
package kd.wtc.wtbs.common.util.third.collect;

import java.util.ArrayList;

public final class Lists {
    private Lists() {
    }

    @SafeVarargs
    public static <E> ArrayList<E> newArrayList(E... elements) {
        return com.google.common.collect.Lists.newArrayList(elements);
    }
}
