/*
 * Static helpers that subclasses use to read JSON fields while tolerating missing values.
 */
package com.elmetia.model;

import com.elmetia.core.DataModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** The base of the server's models: reading their fields from the answer's JSON. */
public class BaseModel implements ContentItem, DataModel {

    protected static String string(JSONObject json, String name) {
        // isNull is true for an absent key or a JSON null, so both give null rather than a string.
        return json == null || json.isNull(name) ? null : json.optString(name);
    }

    protected static ArrayList<String> strings(JSONArray array) {
        ArrayList<String> list = new ArrayList<String>();
        // A null array gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    protected static UserProfile user(JSONObject json) {
        return json == null ? null : UserProfile.fromJson(json);
    }
}
