// Replacement of a pair (kd.wtc.wtbs) with getters.
package kd.wtc.wtbs.common.util;

public class Tuple<K, V> {
    private final K key;
    private final V value;

    public Tuple(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
