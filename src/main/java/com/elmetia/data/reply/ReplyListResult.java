package com.elmetia.data.reply;

import com.elmetia.model.PageResult;

/** A page of a topic's replies. */
public class ReplyListResult extends PageResult {
}
