package com.zoho.yali.config.internal;

import java.util.Map;

/**
 * A supplier value inside a list or map: the original value, the name of the handler that supplies
 * the real one, and that handler's params.
 */
public record SupplierDataType<T>(T originalValue, String handler, Map<String, Object> params) {
}
