package com.zoho.yali.config.base;

/**
 * Marks a root config class. Such a class declares a static getNullInstance(), which
 * YConfigInstantiator.getInstance() returns when the config is null or the build gives null.
 */
public interface YaliConfig {
}
