/*
 * Wraps a map that is fixed at build time and returns one default value for every missing key.
 * Values go in only through the builder, whose put calls chain. build copies the builder's
 * entries, so later puts on the same builder leave maps already built unchanged. A key mapped to
 * null still yields null, because getOrDefault falls back only when the key is absent.
 */
package com.zoho.yali.config.base;

import java.util.HashMap;
import java.util.Map;

/**
 * A map whose get gives a default value for an absent key. It is not a java.util.Map, so the
 * instantiator builds it through its own builder rather than as a plain map.
 */
public class YCMap<K, V> {

    private final Map<K, V> entries;
    private final V defaultValue;

    private YCMap(Map<K, V> entries, V defaultValue) {
        this.entries = entries;
        this.defaultValue = defaultValue;
    }

    public static <K, V> YCMapBuilder<K, V> builder(V defaultValue) {
        return new YCMapBuilder<>(defaultValue);
    }

    /** The entry for the key, or the default value where the key is absent. */
    public V get(K key) {
        // For builder(d).put("a", x).build(), get("a") gives x and get("b") gives d.
        return entries.getOrDefault(key, defaultValue);
    }

    public static class YCMapBuilder<K, V> {

        private final Map<K, V> entries = new HashMap<>();
        private final V defaultValue;

        private YCMapBuilder(V defaultValue) {
            this.defaultValue = defaultValue;
        }

        public YCMapBuilder<K, V> put(K key, V value) {
            entries.put(key, value);
            return this;
        }

        public YCMap<K, V> build() {
            return new YCMap<>(new HashMap<>(entries), defaultValue);
        }
    }
}
