package com.elmetia.reply.model;

import com.elmetia.model.ReplyModel;

import org.json.JSONObject;

/** A reply as the server answers it when the reply is created. */
public class ReplyItem extends ReplyModel {

    public static ReplyItem fromJson(JSONObject json) {
        ReplyItem reply = new ReplyItem();
        reply.read(json);
        return reply;
    }
}
