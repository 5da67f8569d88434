/*
 * Builds a standalone card for one Topic. The constructor inflates a layout, fills the header
 * fields, attaches click listeners and then runs updateContent. Clicks are not handled here; they
 * are forwarded through notifyAction with an int code and a payload, and results come back through
 * handleEvent. For style 1 topics, a list of ImageGroupCell rows, one per vote option, is rebuilt
 * from selectedItems on each update. The cells report picks through onItemAction, and the submit
 * button sends the chosen positions, counted from 1. The inflated view is obtained through
 * getRootView.
 */
package com.elmetia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.cell.ImageGroupCell;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelLayout;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Topic;
import com.elmetia.model.Vote;
import com.elmetia.topic.ui.TopicActions;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.Tools;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.widget.IconCounter;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTListViewInScrollView;
import com.elmetia.widget.KTNoScrollGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Topic of User Card
 */
public class UserCardView extends BaseCell implements OnItemActionListener {
    private Topic data;
    /**
     * Picked cells, matched by position rather than by identity. The list survives list rebuilds.
     * It is cleared when setData switches to another topic, and single-select mode replaces its
     * contents.
     */
    public ArrayList<ImageGroupCell> selectedItems = new ArrayList<>();
    private String countLabel;
    private View rootView;
    private LinearLayout listContainer;
    private KTNoScrollGridView gridView;
    private ImageView avatarView;
    /**
     * Loader bound to avatarView, using the small bitmap cache and the default avatar placeholder.
     */
    ImageLoader avatarLoader;

    private TextView statusText;
    private LinearLayout footerContainer;
    private IconCounter labelView;
    private ImageView closeButton;
    public TextView submitButton;
    private KTListViewInScrollView listView;
    private ItemAdapter adapter = null;

    private ImageView singleImageView;
    private TextView countText;

    /**
     * countLabel is read before init because initViews formats the reply count with it.
     * AppContext.getContext() must be an Activity, since initViews takes its LayoutInflater.
     */
    public UserCardView(Topic topic, OnItemActionListener actionListener) {
        data = topic;
        setListener(actionListener);
        Context context = AppContext.getContext();
        countLabel = context.getString(StringIds.replyCountFormat);
        init();
    }

    /**
     * A new ItemAdapter replaces the old one on every call, so selection state lives in
     * selectedItems and not in the adapter.
     */
    private void setupAdapter(ArrayList<BaseCell> list) {

        adapter = new ItemAdapter(AppContext.getContext(), listView, list);
        listView.setAdapter(adapter);
    }

    private void init() {
        initViews();
        bindListeners();
        refresh();
    }

    private void showImages() {
        // Nothing is shown unless the first image url is non-empty. The capped size only chooses
        // single image versus grid; the full image list is passed on in both cases.
        if (data.images.size() > 0 && !TextUtils.isEmpty(data.images.get(0))) {
            int size = data.images.size();
            size = Math.min(size, ImageConfig.maxImageCount);

            Context context = AppContext.getContext();
            Resources res = context.getResources();
            // Example: a content width of 720 px with 16 px image padding gives 720 - 32 = 688 px.
            int width = PanelLayout.contentRect.width() - res.getDimensionPixelSize(DimenIds.imagePadding) * 2;

            List<String> normalSizeImages = new ArrayList<>();
            for (int i = 0; i < data.images.size(); i++) {
                normalSizeImages.add(data.images.get(i));
            }

            if (size == 1) {
                gridView.setVisibility(View.GONE);
                singleImageView.setVisibility(View.VISIBLE);
                PageUtils.showImages(normalSizeImages, singleImageView, false, width);
            } else {
                singleImageView.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                PageUtils.showImages(normalSizeImages, gridView, false, width);
            }
        }
    }

    private void initViews() {
        Context context = AppContext.getContext();
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // Inflated with no parent. The root is stored in the field at the end of this method, for
        // getRootView.
        View rootView = inflater.inflate(LayoutIds.userCardTopic, null);

        avatarView = (ImageView) rootView.findViewById(IdRes.avatar);
        TopicActions.bindStatusView(context, rootView, data.creator);

        TextView nameView = (TextView) rootView.findViewById(IdRes.name);
        nameView.setText(data.creator.nickname);
        TextView timeView = (TextView) rootView.findViewById(IdRes.time);
        // A topped topic shows the tag label in brackets where the creation time would be.
        if (data.topped) {
            timeView.setText("[" + context.getString(StringIds.tagLabel) + "]");
        } else {
            timeView.setText("" + Tools.formatTime(context, data.createTimeMillis));
        }

        View labelCounterView = rootView.findViewById(IdRes.likeCounter);
        labelView = new IconCounter(context, labelCounterView);
        labelView.setIcon(DrawableIds.likeIcon);
        labelView.setCount(data.likeCount);
        labelView.setChecked(context, data.liked);

        countText = (TextView) rootView.findViewById(IdRes.replyCount);
        countText.setText(StringUtils.format(countLabel, data.replyCount));
        // The count stays hidden when there are no replies; updateContent repeats this check.
        if (data.replyCount > 0) {
            countText.setVisibility(View.VISIBLE);
        } else {
            countText.setVisibility(View.GONE);
        }

        final KTEmojiText contentView = (KTEmojiText) rootView.findViewById(IdRes.content);
        contentView.setEmojiText(data.content.trim());

        closeButton = (ImageView) rootView.findViewById(IdRes.closeButton);
        statusText = (TextView) rootView.findViewById(IdRes.statusText);
        submitButton = (TextView) rootView.findViewById(IdRes.submitButton);

        listContainer = (LinearLayout) rootView.findViewById(IdRes.listContainer);
        footerContainer = (LinearLayout) rootView.findViewById(IdRes.footerContainer);
        listView = (KTListViewInScrollView) rootView.findViewById(IdRes.listView);

        singleImageView = (ImageView) rootView.findViewById(IdRes.singleImage);
        gridView = (KTNoScrollGridView) rootView.findViewById(IdRes.imageGrid);

        int iconSize = DimenIds.iconSize;
        final int margin = context.getResources().getDimensionPixelSize(iconSize);
        int size = data.images.size();

        // avatarView gets its image later, in updateContent, which init runs after this method.
        avatarLoader = new ImageLoader(avatarView, BitmapCaches.getInstance().getSmallCache());
        avatarLoader.setPlaceholder(DrawableIds.defaultAvatar);

        this.rootView = rootView;
    }

    /**
     * Builds one cell per vote option, indexed from 0. When the vote or its options are missing,
     * the list is empty. A cell starts selected if any selectedItems entry has its position. For
     * example, with picks at 0 and 2 among four options, cells 0 and 2 are built selected.
     */
    private ArrayList<BaseCell> buildItems() {
        int size = 0;
        if (data != null) {
            boolean a = data.vote != null;
            boolean b = a && data.vote.options != null;
            if (a & b) {
                size = data.vote.options.size();
            }
        }

        ArrayList<BaseCell> cells = new ArrayList<>();
        for (int k = 0; k < size; k++) {

            boolean selected = false;
            for (ImageGroupCell cell : selectedItems) {
                if (k == cell.position) {
                    selected = true;
                    break;
                }
            }
            ImageGroupCell item = new ImageGroupCell(this, data, k, selected);
            cells.add(item);
        }

        return cells;
    }

    private void refresh() {
        updateContent(false);
    }

    private void bindListeners() {
        closeButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Close, like and avatar clicks go through ThrottledClickListener. The payload is
                // the topic, or its creator for the avatar.
                notifyAction(1008, data);
            }
        });

        labelView.getView().setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The code sent depends on data.liked at click time: 1004 when liked, 1003 when
                // not.
                if (data.liked) {
                    notifyAction(1004, data);
                } else {
                    notifyAction(1003, data);
                }
            }
        });

        avatarView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                notifyAction(1005, data.creator);
            }
        });

        // Submit uses a plain click listener and sends the ids string from getSelectedIds.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyAction(1010, getSelectedIds());
            }
        });

    }

    /**
     * Joins positions counted from 1, in selection order, with commas, then drops the trailing
     * comma. Example: positions 0 and 2 give "1,3", and no selection gives an empty string.
     */
    private String getSelectedIds() {
        String ids = "";
        if (selectedItems != null) {
            for (int i = 0; i < selectedItems.size(); i++) {
                ids += (selectedItems.get(i).position + 1);
                ids += ",";
            }
            if (ids.length() > 0) {
                ids = ids.substring(0, ids.length() - 1);
            }
        }
        return ids;
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    public View getView(View convertView, boolean isDragging) {
        return null;
    }

    @Override
    protected Object createViewHolder(View view) {
        return null;
    }

    /**
     * Action 1 refreshes everything. Action 2 carries a vote result. On status 1 it copies total,
     * counters and options from the Vote when one is present, marks the vote as done, sets the
     * static suppressClicks flag on ImageGroupCell, hides the footer and rebuilds the list. Any
     * other status re-enables submit and shows the error payload.
     */
    @Override
    public void handleEvent(int action, int status, Object data) {
        switch (action) {
            case 1:
                updateContent(true);
                break;

            case 2:
                if (status == 1) {
                    Vote info = (Vote) data;
                    if (info != null) {
                        this.data.vote.total = info.total;
                        this.data.vote.counters = info.counters;
                        this.data.vote.options = info.options;

                    }
                    this.data.vote.voted = true;
                    ImageGroupCell.suppressClicks = true;
                    footerContainer.setVisibility(View.GONE);
                    updateList();
                } else {
                    submitButton.setEnabled(true);
                    PageUtils.showError(data);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemAction(BaseCell cell, int action, Object value) {
        switch (action) {
            case 1:
                ImageGroupCell item = (ImageGroupCell) value;
                selectItem(item);
                break;
            case 2:
                ImageGroupCell item_un = (ImageGroupCell) value;
                deselectItem(item_un);
                break;
            case 3:
                String url = (String) value;
                notifyAction(1009, url);
                break;

            default:
                break;
        }
    }

    /**
     * On select item
     *
     * @param item the image group cell
     */
    public void selectItem(ImageGroupCell item) {
        // Any type other than 1 allows several picks. Picking a position again replaces its entry,
        // so each position appears at most once.
        if (data.vote.type != 1) { // multi select mode
            for (ImageGroupCell cell : selectedItems) {
                if (item.position == cell.position) {
                    selectedItems.remove(cell);
                    break;
                }
            }
            selectedItems.add(item);
        } else { // single mode
            if (adapter != null) {
                // Before the list is replaced, each previous pick is looked up by its position
                // string and sent event 1, then the adapter is refreshed. This runs only when an
                // adapter exists, but the list is cleared either way.
                for (ImageGroupCell cell : selectedItems) {
                    BaseCell selectedItem = adapter.findCell(cell.position + "");
                    selectedItem.handleEvent(1, 0, null);
                }
                adapter.refresh();
            }
            selectedItems.clear();
            selectedItems.add(item);
        }

        // Submit is enabled exactly when at least one item is picked.
        submitButton.setEnabled(!selectedItems.isEmpty());
    }

    /**
     * Set data and update
     *
     * @param topic the topic data
     */
    public void setData(Topic topic) {
        // Selections are dropped when there was no topic before or the topic id changes. A topic
        // with the same id keeps them across updates.
        if (data == null || data.topicId != topic.topicId) {
            selectedItems.clear();
        }
        data = topic;
        updateContent(false);
    }

    @Override
    protected void bindData(Object data, boolean animatedForFling) {

    }

    public void updateContent(boolean forceUpdate) {
        // The option list is rebuilt first; then the like count, reply count and avatar are
        // redrawn from data.
        updateList();

        Context context = AppContext.getContext();
        labelView.setCount(data.likeCount);
        labelView.setChecked(context, data.liked, true);
        if (data.replyCount > 0) {
            countText.setVisibility(View.VISIBLE);
        } else {
            countText.setVisibility(View.GONE);
        }
        countText.setText(StringUtils.format(countLabel, data.replyCount));
        if (LoginManager.isLoggedIn()) {
            if (LoginManager.getLoginUser().userId.equals(data.creator.userId)) {
            } else {
            }
        } else {
        }

        if (!TextUtils.isEmpty(data.creator.headUrl)) {
            // Requests the avatar as a square of ImageConfig.avatarSize; an empty headUrl shows
            // the default drawable instead.
            String url = StringUtils.resizeImageUrl(data.creator.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize);
            avatarLoader.loadImage(url, avatarView);
        } else {
            avatarView.setImageResource(DrawableIds.defaultAvatar);
        }

    }

    @Override
    public Identifiable getItem() {
        return null;
    }

    /**
     * On deselect item
     *
     * @param item the image group cell
     */
    public void deselectItem(ImageGroupCell item) {

        // Removes the first entry with the same position; a position that is not in the list
        // leaves it unchanged.
        for (ImageGroupCell cell : selectedItems) {
            if (item.position == cell.position) {
                selectedItems.remove(cell);
                break;
            }
        }
        submitButton.setEnabled(!selectedItems.isEmpty());
    }

    protected void recycleViewHolder(Object data) {

    }

    /**
     * The only caller of showImages in this class, so init does not draw the images.
     */
    public void reloadImages() {
        showImages();
    }

    /**
     * Update list view
     */
    public void updateList() {
        // Only style 1 shows the option list. Other types hide it and leave the selection
        // untouched.
        if (data.style != 1) {
            listContainer.setVisibility(View.GONE);
        } else {
            listContainer.setVisibility(View.VISIBLE);
            setupAdapter(buildItems());
            submitButton.setEnabled(!selectedItems.isEmpty());

            // 0 is open, 1 submitted, 2 ended. A non-positive duration takes precedence over
            // voted, so an ended vote shows the ended text even after voting.
            int STATUS = 0;

            if (data.styleOpts.duration <= 0) {
                STATUS = 2;
                // Set on the class, so the flag is shared by every ImageGroupCell.
                ImageGroupCell.suppressClicks = true;
            } else if (data.vote.voted) {
                STATUS = 1;
            }

            if (STATUS == 2) {
                footerContainer.setVisibility(View.GONE);
                statusText.setText(AppContext.getContext().getResources().getString(StringIds.cardStatusEnded));
            } else if (STATUS == 1) {
                footerContainer.setVisibility(View.GONE);
                statusText.setText(AppContext.getContext().getResources().getString(StringIds.cardStatusSubmitted));

            } else {
                // Only the open state shows the footer.
                footerContainer.setVisibility(View.VISIBLE);
                statusText.setText(AppContext.getContext().getResources()
                        .getString(StringIds.cardStatusOpen));

            }
        }
    }

    public View getRootView() {
        return rootView;
    }
}
