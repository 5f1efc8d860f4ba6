/*
 * Binds a CollectionModel into a header view that is inflated only when createView is called, so
 * getView returns null until then. setCollection and onEvent rebind the views only once createView
 * has made the holder; before that they just keep the model. The holder is an array of four views
 * in a fixed order, and onBindData reads them by index.
 */
package com.elmetia.header;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.cache.ItemImageLoader;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.ChatItem;
import com.elmetia.core.DataModel;
import com.elmetia.core.base.ClickableListener;
import com.elmetia.item.TopicChatItem;
import com.elmetia.manager.ImageManager;
import com.elmetia.model.CollectionModel;
import com.elmetia.sdk.R;
import com.elmetia.widget.KTEmojiText;

/**
 * The collection at the head of its page: cover, title, description and like count.
 * Update 1: the like count changed.
 */
public class CollectionHeader extends ChatItem {
    private CollectionModel collection;
    private View view;
    /**
     * Null until createView runs; setCollection and onEvent check it so they never bind before a
     * view exists.
     */
    private Object holder;

    public CollectionHeader(CollectionModel collection, ClickableListener listener) {
        setListener(listener);
        this.collection = collection;
        // imageLoader is inherited from ChatItem; onBindData uses it to load the cover into
        // views[0].
        imageLoader = new ItemImageLoader(this, ImageManager.getBitmapFetcher());
    }

    public void createView() {
        view = LayoutInflater.from(AppContextHolder.getContext()).inflate(getLayoutId(), null);
        holder = onCreateViewHolder(view);
        view.setTag(holder);
        onBindData(holder, false);
    }

    public View getView() {
        return view;
    }

    public void setCollection(CollectionModel collection) {
        this.collection = collection;
        if (holder != null) {
            onBindData(holder, false);
        }
    }

    @Override
    protected Object onCreateViewHolder(View view) {
        // The order is a contract with onBindData: 0 is the cover, 1 the title, 2 the description
        // and 3 the like row.
        return new View[] {
                view.findViewById(R.id.kt_item_image), view.findViewById(R.id.kt_item_title),
                view.findViewById(R.id.kt_item_content), view.findViewById(R.id.kt_row_like)
        };
    }

    @Override
    protected void onBindData(Object viewHolder, boolean scrolling) {
        View[] views = (View[]) viewHolder;
        if (collection == null) {
            return;
        }
        // With an empty or null URL no load starts, and the image view keeps whatever it already
        // shows.
        if (!TextUtils.isEmpty(collection.imageUrl)) {
            imageLoader.load(collection.imageUrl, (ImageView) views[0], true);
        }
        TopicChatItem.setTextOrHide((KTEmojiText) views[1], collection.title);
        TopicChatItem.setTextOrHide((KTEmojiText) views[2], collection.description);
        ((TextView) views[3]).setText(TopicChatItem.label(R.string.kt_like, collection.likeCount));
    }


    /**
     * Every event code leads to a full rebind from the current model, not just an update of the
     * like count.
     */
    @Override
    public void onEvent(int event, int position, Object tag) {
        if (holder != null) {
            onBindData(holder, false);
        }
    }

    @Override
    public DataModel getData() {
        return collection;
    }

    @Override
    public String getIdentifier() {
        // Needs a collection to be set: unlike onBindData, there is no null check here.
        return String.valueOf(collection.id);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.kt_row_collection_header;
    }

    @Override
    protected boolean isValidHolder(Object data) {
        // Accepts any View array, the type that onCreateViewHolder returns.
        return data instanceof View[];
    }
}
