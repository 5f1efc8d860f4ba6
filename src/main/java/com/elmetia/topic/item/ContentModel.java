package com.elmetia.topic.item;

import com.elmetia.core.ChatContent;
import com.elmetia.model.BaseModel;
import com.elmetia.model.UserProfile;

import java.util.List;

/** What a user wrote: a topic, a reply or a sub-reply, with its author and images. */
public abstract class ContentModel extends BaseModel implements ChatContent {

    public abstract UserProfile getAuthor();

    /**
     * Null means no images; subclasses with images override this.
     */
    public List<String> getImageUrls() {
        return null;
    }
}
