/*
 * Keeps one value fixed from construction, and getValue returns it as Object. A reader casts it to
 * the chosen candidate class or to the raw type.
 */
package com.zoho.yali.config.internal;

/**
 * The base of a caller's oneOf types. A subclass declares a public static final
 * List&lt;OneOfMeta&gt; ONE_OF_METADATA and a public (Object) constructor, and wraps either the
 * built candidate or the raw value.
 */
public abstract class OneOfDataType {

    private final Object value;

    public OneOfDataType(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
