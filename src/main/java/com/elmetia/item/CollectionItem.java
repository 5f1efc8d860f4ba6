/*
 * Shows one collection entry as a list row with title, content, cover image, view and like counts,
 * and a new marker. The constructor calls ImageManager.init and builds an ItemImageLoader on its
 * bitmap fetcher. createViewHolder finds the row views and widens the cover, onBindListeners
 * attaches click handlers, and onBindData fills the views from the CollectionModel. A click on the
 * cover or on the row sends event 1 with the model through dispatchEvent; incoming events are
 * ignored.
 */
package com.elmetia.item;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kryptanium.util.bitmap.BitmapFetcher;
import com.elmetia.cache.ItemImageLoader;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.ChatItem;
import com.elmetia.core.Constants;
import com.elmetia.core.DataModel;
import com.elmetia.core.base.ClickListener;
import com.elmetia.core.base.ClickableListener;
import com.elmetia.manager.ImageManager;
import com.elmetia.model.CollectionModel;
import com.elmetia.sdk.R;
import com.elmetia.tools.EventTracker;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.PressEffectListener;

@SuppressLint("ResourceAsColor")
public class CollectionItem extends ChatItem {
    /**
     * The model bound to this row. release sets it to null, and getIdentifier needs it to be
     * non-null.
     */
    private CollectionModel item;

    public CollectionItem(ClickableListener listener, CollectionModel it) {
        setListener(listener);
        item = it;

        // init runs before getBitmapFetcher is read on each construction.
        ImageManager.init();
        BitmapFetcher factory = ImageManager.getBitmapFetcher();

        imageLoader = new ItemImageLoader(this, factory);
    }

    @Override
    protected Object onCreateViewHolder(View item) {
        return createViewHolder(item);
    }

    private View.OnClickListener clickListener;

    /**
     * Built on first use and shared by the cover and the row view. It reads item at click time, so
     * it sends the model held when the click happens.
     */
    private View.OnClickListener getClickListener() {
        if (clickListener == null) {
            clickListener = new ClickListener() {

                @Override
                public void onClicked(View v) {
                    dispatchEvent(1, item);
                }
            };
        }
        return clickListener;
    }

    @Override
    public View getView(View view, boolean scrolling) {
        View v = super.getView(view, scrolling);
        // The inherited dirty flag is set after every super.getView call, whether the view was
        // reused or newly made.
        dirty = true;
        return v;
    }

    protected CollectionViewHolder createViewHolder(View itemView) {
        CollectionViewHolder holder = new CollectionViewHolder();
        holder.itemView = itemView;
        holder.cover = (ImageView) itemView.findViewById(R.id.kryptanium_topic_item_image);
        holder.newMarker = (ImageView) itemView.findViewById(R.id.kryptanium_topic_item_image_new);
        holder.titleText = (KTEmojiText) itemView.findViewById(R.id.kt_item_title);
        holder.contentText = (KTEmojiText) itemView.findViewById(R.id.kt_item_content);
        holder.countText = (TextView) itemView.findViewById(R.id.kt_item_value);

        ViewGroup.LayoutParams p = ( holder.cover.getLayoutParams());
        // The cover width comes from its layout height at a 14:9 ratio using integer math. A
        // height of 90 gives 140; a height of 100 gives 1400 / 9 = 155.
        p.width = p.height * 14 / 9;
        holder.cover.setLayoutParams(p);
        return holder;
    }

    // update data on the item
    @SuppressLint("ResourceAsColor")
    @Override
    protected void onBindData(Object viewHolder, boolean scrolling) {
        CollectionViewHolder holder = (CollectionViewHolder) viewHolder;
        if (item != null && holder != null) {
            // Title and content are trimmed before the empty test, so whitespace-only text hides
            // the view. The text is also cleared so a reused holder keeps no old text.
            if (TextUtils.isEmpty(item.title.trim())) {
                holder.titleText.setText("");
                holder.titleText.setVisibility(View.GONE);
            } else {
                holder.titleText.setVisibility(View.VISIBLE);
                holder.titleText.setImageText(item.title.trim());
            }
            if (TextUtils.isEmpty(item.content.trim())) {
                holder.contentText.setText("");
                holder.contentText.setVisibility(View.GONE);
            } else {
                holder.contentText.setVisibility(View.VISIBLE);
                holder.contentText.setImageText(item.content.trim());
            }
            // With no cover URL the loader clears the previous row's cover image.
            if (!TextUtils.isEmpty(item.coverUrl)) {
                String url = item.coverUrl;
                url = EventTracker.getThumbnailUrl(url, Constants.COVER_IMAGE_SIZE, Constants.COVER_IMAGE_SIZE);
                // The thumbnail URL is requested at COVER_IMAGE_SIZE in both dimensions.
                imageLoader.load(url, holder.cover, !scrolling);
            } else {
                imageLoader.load(null, holder.cover, !scrolling);
            }

            // Made visible first so a holder hidden by an earlier row reappears. With viewCount 0
            // and likeCount 12, only the like label and the formatted 12 show; when both are zero
            // the view is hidden.
            holder.countText.setVisibility(View.VISIBLE);
            if (item.viewCount == 0 && item.likeCount == 0) {
                holder.countText.setVisibility(View.GONE);
            } else if (item.viewCount == 0) {
                holder.countText.setText(AppContextHolder.getContext().getString(R.string.kt_like) + " " + Tools.formatCount(item.likeCount));
            } else if (item.likeCount == 0) {
                holder.countText.setText(AppContextHolder.getContext().getString(R.string.kt_views) + " " + Tools.formatCount(item.viewCount));
            } else {
                holder.countText.setText(
                        AppContextHolder.getContext().getString(R.string.kt_views) + " " + Tools.formatCount(item.viewCount) + " · " + AppContextHolder.getContext().getString(R.string.kt_like) + " "
                                + Tools.formatCount(item.likeCount));
            }

            // Both visibilities are set because holders carry the previous row's marker state.
            if (item.isNew) {
                holder.newMarker.setVisibility(View.VISIBLE);
            } else {
                holder.newMarker.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onBindListeners(Object viewHolder) {
        final CollectionViewHolder holder = (CollectionViewHolder) viewHolder;
        if (holder != null) {
            // The cover gets its own click listener as well as the row, so taps on it also send
            // event 1.
            holder.cover.setOnClickListener(getClickListener());
            holder.itemView.setOnClickListener(getClickListener());
            holder.itemView.setOnTouchListener(new PressEffectListener());
        }
    }

    @Override
    public DataModel getData() {
        return item;
    }

    @Override
    public String getIdentifier() {
        // The identifier is the model's id as a decimal string.
        return String.valueOf(item.id);
    }

    @Override
    public void release() {
        item = null;
        super.release();
    }

    @Override
    public void reset() {
        super.reset();
    }

    /**
     * Every event is ignored, and the base class's onEvent is not called.
     */
    @Override
    public void onEvent(int event, int position, Object tag) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.kryptanium_adapter_item_collections;
    }

    @Override
    protected boolean isValidHolder(Object data) {
        return data != null && data instanceof CollectionViewHolder;
    }

    /**
     * Row views looked up once per inflated layout. itemView is kept so onBindListeners can attach
     * the row click and press effect.
     */
    static class CollectionViewHolder {
        View itemView;
        ImageView cover;
        ImageView newMarker;
        KTEmojiText titleText;
        KTEmojiText contentText;
        TextView countText;
    }
}
