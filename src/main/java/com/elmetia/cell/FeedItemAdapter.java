/*
 * A list cell for one Topic comment: it shows the creator's avatar, nickname, an official marker,
 * a formatted time and emoji text. Taps and long presses are reported to the OnItemActionListener
 * through notifyAction, with codes 0, 1 and 3. The constructor creates two ImageLoaders on the
 * shared small cache, each with its own placeholder. findViews builds the holder that bindData and
 * bindListeners receive, and release frees both loaders and drops the comment.
 */
package com.elmetia.cell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.image2.BitmapCaches;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.Topic;
import com.elmetia.res.R;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTEmojiText;

@SuppressLint("ResourceAsColor")
public class FeedItemAdapter extends BaseCell {

    /**
     * The bound comment; it is null after release, which makes bindData return at once.
     */
    private Topic comment;
    private ImageLoader avatarLoader;
    private ImageLoader thumbLoader;

    public FeedItemAdapter(OnItemActionListener l, Topic comment) {
        setListener(l);
        this.comment = comment;
        AppContext.getContext();
        avatarLoader = new ImageLoader(this,
                BitmapCaches.getSmallCache());
        avatarLoader.setPlaceholder(R.drawable.default_avatar);
        thumbLoader = new ImageLoader(this,
                BitmapCaches.getSmallCache());
        thumbLoader.setPlaceholder(R.drawable.image_loading);
    }

    static class FeedHolder {
        ImageView avatar;
        TextView name;
        TextView time;
        KTEmojiText content;
        View divider;
        LinearLayout actions;
    }

    /**
     * Holds the last holder built by findViews; bindData and bindListeners use their argument
     * instead.
     */
    private FeedHolder holder;

    @Override
    protected int getLayoutId() {
        return R.layout.comment_cell;
    }

    @Override
    protected Object createViewHolder(View root) {
        return findViews(root);
    }

    @Override
    public void handleEvent(int what, int id, Object obj) {
    }

    @SuppressLint("ResourceAsColor")
    @Override
    protected void bindData(Object data, boolean idleState) {
        FeedHolder holder = (FeedHolder) data;
        // When creator is null the row is shown as unavailable. The time and marker are hidden,
        // the name is set to an ellipsis in the normal colour and the default avatar is shown. The
        // other branch sets every one of those views again, so a reused row does not keep the look
        // of its previous state.
        if (comment == null || holder == null) {
            return;
        }
        Context context = AppContext.getContext();
        if (comment.creator == null) {
            holder.time.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
            holder.name.setTextColor(context.getResources().getColor(R.color.normal_name));
            holder.name.setText("...");
            holder.content.setText(R.string.comment_unavailable);
            holder.avatar.setImageResource(R.drawable.default_avatar);
        } else {
            holder.time.setVisibility(View.VISIBLE);
            // createTime is multiplied by 1000L, so the product is a long and cannot overflow int.
            // For example, 1500000000 becomes 1500000000000 before formatTime sees it.
            holder.time.setText("" + Tools.formatTime(context, comment.createTime * 1000L));

            // Content that is null, empty or only whitespace falls through to the bracketed
            // empty_comment text; any other content is shown trimmed.
            if (!TextUtils.isEmpty(comment.content) && !TextUtils.isEmpty(comment.content.trim())) {
                holder.content.setEmojiText(comment.content.trim());
            } else {
                holder.content.setEmojiText("[" + AppContext.getContext().getString(R.string.empty_comment)
                        + "]");
            }
            if (comment.creator != null) {
                // The official flag both shows the marker view and selects the official_name
                // colour instead of normal_name.
                holder.divider
                        .setVisibility(comment.creator.official ? View.VISIBLE
                                : View.GONE);
                Resources res = context.getResources();
                holder.name
                        .setTextColor(comment.creator.official ? res
                                .getColor(R.color.official_name) : res
                                .getColor(R.color.normal_name));
                holder.name.setText(comment.creator.nickname);
                // Without a headUrl the default avatar resource is set directly, so a recycled
                // view does not keep an earlier avatar.
                if (!TextUtils.isEmpty(comment.creator.headUrl)) {
                    avatarLoader.loadImage(StringUtils.resizeImageUrl(comment.creator.headUrl,
                            ImageConfig.avatarSize, ImageConfig.avatarSize), holder.avatar,
                            !idleState ? true : false);
                } else {
                    holder.avatar.setImageResource(R.drawable.default_avatar);
                }
            }
        }
    }

    @Override
    public Identifiable getItem() {
        return comment;
    }

    protected FeedHolder findViews(View root) {
        FeedHolder holder = new FeedHolder();
        Context context = AppContext.getContext();
        holder.avatar = (ImageView) root.findViewById(R.id.avatar);
        holder.name = (TextView) root.findViewById(R.id.name);
        holder.divider = root.findViewById(R.id.official_flag);
        holder.time = (TextView) root.findViewById(R.id.time);

        holder.content = (KTEmojiText) root
                .findViewById(R.id.content);
        holder.actions = (LinearLayout) root
                .findViewById(R.id.content_container);
        context.getResources().getDimensionPixelSize(R.dimen.comment_item_padding);
        this.holder = holder;
        return holder;
    }

    @Override
    protected void bindListeners(Object data) {
        FeedHolder holder = (FeedHolder) data;
        if (holder == null) {
            return;
        }

        // Action 0 carries comment.creator, which is null for an unavailable comment.
        holder.avatar.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                notifyAction(0,
                        comment.creator);
            }
        });

        // Tapping the content area sends action 1 only when there is a creator; otherwise the
        // listener is cleared so a recycled view does not keep the previous one.
        if (comment.creator != null) {
            holder.actions.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    notifyAction(1, comment);
                }
            });
        } else {
            holder.actions.setOnClickListener(null);
        }
        // A long press sends action 3 whether or not there is a creator. Returning true consumes
        // the event, so no click follows it.
        holder.actions.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                notifyAction(3, comment);
                return true;
            }
        });
    }

    @Override
    public void release() {
        comment = null;
        // Each loader is released and set to null, so running release again skips loaders already
        // freed.
        if (avatarLoader != null) {
            avatarLoader.release();
            avatarLoader = null;
        }
        if (thumbLoader != null) {
            thumbLoader.release();
            thumbLoader = null;
        }
        super.release();
    }
}
