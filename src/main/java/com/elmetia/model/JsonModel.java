package com.elmetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/** A model kept as JSON (drafts): read back from an object (or, when it is null, the string), written as a string. */
public interface JsonModel {
    void fromJSON(JSONObject json, String jsonStr) throws JSONException;

    /**
     * Gives the string that fromJSON can read back.
     */
    String toJSON();
}
