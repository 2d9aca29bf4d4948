/*
 * Holds one user row as name-keyed strings, returning "-" for any absent key.
 */
package com.app.xs;

import java.util.HashMap;
import java.util.Map;

public class UserModel {

    public Map<String, String> fields = new HashMap<>();

    public String get(String key) {

        String value = fields.get(key);

        return value != null ? value : "-";
    }
}
