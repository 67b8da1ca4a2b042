/*
 * Adds nothing to org.json's JSONArray but a constructor passing JSON text to the parent parser.
 */
package com.zoho.yali.config.base;

import org.json.JSONArray;

/** A config field holding a JSON array, parsed from the value's JSON text. */
public class YCJSONArray extends JSONArray {

    public YCJSONArray(String source) {
        super(source);
    }
}
