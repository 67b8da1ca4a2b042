/*
 * Checks that dash, underscore and camelCase keys all give the same camelCase name, and that the
 * Pascal form upper-cases its first letter.
 */
package com.zoho.yali.config.gen.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class YConfigGeneralUtilsTest {

    @Test
    void namesKeysInCamelAndPascalCase() {
        assertEquals("appName", YConfigGeneralUtils.toCamelCase("app-name"));
        assertEquals("appName", YConfigGeneralUtils.toCamelCase("app_name"));
        assertEquals("appName", YConfigGeneralUtils.toCamelCase("appName"));
        assertEquals("AppName", YConfigGeneralUtils.toPascalCase("app-name"));
    }
}
