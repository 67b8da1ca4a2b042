package com.zoho.yali.config.internal;

import java.util.Set;

/**
 * One candidate of a oneOf type: the class's binary name, as Class.forName takes it, and the
 * config keys it holds.
 */
public record OneOfMeta(String className, Set<String> keySet) {
}
