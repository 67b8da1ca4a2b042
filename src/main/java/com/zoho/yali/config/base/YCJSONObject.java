/*
 * Adds nothing to org.json's JSONObject but a constructor passing JSON text to the parent parser.
 */
package com.zoho.yali.config.base;

import org.json.JSONObject;

/** A config field holding a JSON object, parsed from the value's JSON text. */
public class YCJSONObject extends JSONObject {

    public YCJSONObject(String source) {
        super(source);
    }
}
