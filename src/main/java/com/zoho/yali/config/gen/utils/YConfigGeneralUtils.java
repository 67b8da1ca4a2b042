/*
 * Turns config keys into the names used for Java fields and builder methods, and joins path
 * segments with dots. Each helper is a pure string function, and toPascalCase is built on
 * toCamelCase.
 */
package com.zoho.yali.config.gen.utils;

public class YConfigGeneralUtils {

    private YConfigGeneralUtils() {
    }

    /** "server" gives "server.", and null or "" (the root) gives "", so child paths read "server.port". */
    public static String addDotIfNotNull(String path) {
        return path == null || path.isEmpty() ? "" : path + ".";
    }

    /** A config key to its field and builder-method name: "app-name", "app_name" and "appName" all give "appName". */
    public static String toCamelCase(String key) {
        StringBuilder camelCase = new StringBuilder(key.length());
        boolean upperNext = false;
        // Each '-' or '_' is dropped and only sets the next kept character to upper case. So
        // "a--b" gives "aB", a trailing separator vanishes, and "-ab" gives "Ab". Every other
        // character keeps its case.
        for (char c : key.toCharArray()) {
            if (c == '-' || c == '_') {
                upperNext = true;
            } else {
                camelCase.append(upperNext ? Character.toUpperCase(c) : c);
                upperNext = false;
            }
        }
        return camelCase.toString();
    }

    /** The camelCase form with its first letter upper case: "app-name" gives "AppName". */
    public static String toPascalCase(String key) {
        String camelCase = toCamelCase(key);
        // Empty input, such as "" or "--", stays empty instead of failing on charAt(0).
        return camelCase.isEmpty() ? camelCase : Character.toUpperCase(camelCase.charAt(0)) + camelCase.substring(1);
    }
}
