/*
 * Shows one option of a topic's vote, either as a selectable entry or as a result bar with its
 * count and percentage. The constructor copies the option's icon, description and counter, the
 * vote type and the total, and picks a mode: 2 when the style duration is not positive, 1 when the
 * vote is already cast, 0 otherwise. In mode 0, taps change the selection and report actions 1 and
 * 2; in modes 1 and 2, bindData sizes the count view as a bar. The static suppressClicks flag is
 * shared by all instances and reset by every constructor.
 */
package com.elmetia.cell;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.model.Identifiable;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PanelLayout;
import com.elmetia.core.page.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.image2.BitmapCaches;
import com.elmetia.model.Vote;
import com.elmetia.model.Topic;
import com.elmetia.res.R;
import com.elmetia.tools.StringUtils;

public class ImageGroupCell extends BaseCell{
	
    private int type;
    private int count;
    private String iconUrl;
    private String name;
    public  Vote.VoteOption option;
    private boolean checked;
    private int total;
    private int mode;
    private boolean noOptionIcons;
    public int position;
    
    /**
     * Static, so setting it affects every ImageGroupCell. bindListeners drops the row's click
     * handler while it is true, and the handler also checks it at click time.
     */
    public static boolean suppressClicks = false;
    
    public ImageGroupCell(OnItemActionListener listener, Topic topic, int p, boolean checked) {
	setListener(listener);
	
	// p must be a valid index into both options and counters; the counter list is read at the same
	// position.
	option = topic.vote.options.get(p);
	imageLoader = new ImageLoader(this,BitmapCaches.getInstance().getSmallCache());
	
	type = topic.vote.type;
	// Modes 2 and 1 show the result counts, mode 0 shows the check boxes.
	if (topic.styleOpts.duration <= 0) {
	    mode = 2;
	} else if (topic.vote.voted) {
	    mode = 1;
	} else {
	    mode = 0;
	}
	total = topic.vote.total;
	
	count = topic.vote.counters.get(p).count;
	position = p;
	iconUrl = topic.vote.options.get(p).iconUrl;
	name = topic.vote.options.get(p).desc;
	
	// Computed over all options, so every cell of the vote agrees on whether an image column
	// exists.
	noOptionIcons = hasNoOptionIcons(topic);
	
	this.checked = checked;
	suppressClicks = false;
    }
    
    private int percent() {
	// Integer percentage, rounded down: count 7 of total 30 gives 700 / 30 = 23. A zero or
	// negative count or total gives 0 without dividing.
	if (count <= 0 || total <= 0) return 0;
	return count * 100 / total;
    }
    
    /**
     * Bar width in pixels: the panel width minus the gaps and, when an image column is shown, its
     * width, scaled by count / total.
     */
    private int itemWidth() {
	Resources resource = AppContext.getContext().getResources();
	
	int availableWidth = PanelLayout.contentRect.width() - resource.getDimensionPixelSize(R.dimen.elmetia_cell_gap_normal) * 2;
	
	int len;
	
	if (TextUtils.isEmpty(iconUrl)) {
	    len = availableWidth - resource.getDimensionPixelSize(R.dimen.elmetia_cell_gap_normal);
	} else {
	    len = availableWidth - resource.getDimensionPixelSize(R.dimen.elmetia_cell_title_width) - resource.getDimensionPixelSize(R.dimen.elmetia_cell_gap_normal);
	}
	// Overrides the branch above: when any option has an image, an option without one still leaves
	// room for the image column so bars line up.
	if (! this.noOptionIcons && TextUtils.isEmpty(iconUrl)) len = availableWidth - resource.getDimensionPixelSize(R.dimen.elmetia_cell_title_width) - resource.getDimensionPixelSize(R.dimen.elmetia_cell_gap_normal);
	// Example: content width 1000 with gap 20 and title width 100 gives availableWidth 960. With
	// an image column, len = 960 - 100 - 20 = 840, and count 7 of 30 gives 196 pixels.
	return (int)(len * ((double)count / total));
    }
	
    @Override
    protected int getLayoutId() {
	return R.layout.ktv_cell_image_group;
    }

    @Override
    protected Object createViewHolder(View root) {
	return createHolder( root);
    }

    @Override
    public void handleEvent(int id, int tag, Object obj) {
	super.handleEvent(id, tag, obj);

	// Only id 1 clears the checked flag; the base handler runs first for every id.
	switch (id) {
	case 1:
	    checked = false;
	    break;
	default:
	    return;
	}
    }
    
    @Override
    protected void bindData(Object holder, boolean fromCache) {
	final Holder holderR = (Holder) holder;
	
	// Result modes hide the check box and replace the name with the formatted count and
	// percentage.
	if (mode == 1 || mode == 2) {
	    holderR.check.setVisibility(View.GONE);
	    holderR.nameView.setTextAppearance(AppContext.getContext(), R.style.ElmeTia_StrongBody);
	    holderR.nameView.setText(StringUtils.formatNumber(Integer.toString(count), 3) + " (" + percent() + "%)");
	    holderR.countView.setWidth(itemWidth());
	} else {
	    // Types 1 and 2 both hide the count view and the badge while an option is being chosen.
	    if (type == 1) {
		holderR.countView.setVisibility(View.GONE);
		holderR.badge.setVisibility(View.GONE);
	    } else if (type == 2) {
		holderR.countView.setVisibility(View.GONE);
		holderR.badge.setVisibility(View.GONE);
	    }
	    holderR.nameView.setTextAppearance(AppContext.getContext(), R.style.ElmeTia_Link_Normal);
	    holderR.nameView.setText(name);
	    holderR.check.setChecked(checked);
	}
	
	// The row is re-enabled and made clickable on every bind, whatever the mode.
	holderR.root.setEnabled(true);
	holderR.root.setClickable(true);
	
	
	if (option != null && holderR != null) {
	    // When no option has an icon, the image column is removed with GONE; an option lacking an
	    // icon among others is made INVISIBLE, so it still takes its space.
	    if (noOptionIcons) {
		holderR.avatar.setVisibility(View.GONE);
	    } else if (! TextUtils.isEmpty(iconUrl)) {
		imageLoader.loadImage(StringUtils.resizeImageUrl(iconUrl, ImageConfig.thumbnailSize, ImageConfig.thumbnailSize), holderR.avatar, !fromCache);
		holderR.avatar.setVisibility(View.VISIBLE);
	    } else {
		holderR.avatar.setVisibility(View.INVISIBLE);
	    }
	    
	    holderR.badge.setText(name);
	}
    }
	    
    public boolean hasNoOptionIcons(Topic topic) {
	// A null option list counts as having no icons.
	if (topic.vote.options == null) return true;
	for (int i = 0; i < topic.vote.options.size(); ++ i) {
	    if (! TextUtils.isEmpty(topic.vote.options.get(i).iconUrl)) return false;
	}
	return true;
    }
    
    @Override
    public Identifiable getItem() {
	return option;
    }

    protected Holder createHolder(View root) {
	Holder holder = new Holder();
	holder.avatar = (ImageView) root.findViewById(R.id.ktv_cell_image_group_left_pic_id);
	holder.badge = (TextView) root.findViewById(R.id.ktv_cell_image_group_mid_badge_id);
	holder.check = (CheckBox) root.findViewById(R.id.ktv_cell_image_group_check_box_id);
	holder.countView = (TextView) root.findViewById(R.id.ktv_cell_image_group_right_count_id);
	holder.nameView = (TextView) root.findViewById(R.id.ktv_cell_image_group_description_id);
	holder.root = root;
	return holder;
    }

    @Override
    protected void bindListeners(Object holder) {
	final Holder holderR = (Holder) holder;
	
	holderR.avatar.setOnClickListener(new ThrottledClickListener() {
		public void onThrottledClick(View v) {
			notifyAction(3, ImageGroupCell.this.iconUrl);
		}
	});
	
	// The flag is read when listeners are bound, so a row bound while it was true has no click
	// handler until its listeners are bound again.
	if (suppressClicks)
            holderR.root.setOnClickListener(null);
        else holderR.root.setOnClickListener(new ThrottledClickListener() {
	    @Override
	    public long getThrottleInterval() {
		return 200;
	    }
	    
	    public void onThrottledClick(View v) {
		if (suppressClicks || mode != 0) return;
		// Type 1 selects once: checked becomes true and action 1 is sent only on the first tap.
		// Type 2 toggles the check box, sending 2 when unchecking and 1 when checking, without
		// touching the checked field.
		if (type == 1 && checked == false) {
		    checked = true;
		    notifyAction(1, ImageGroupCell.this);
		}
		if (type == 2) {
		    if (holderR.check.isChecked()) {
			holderR.check.setChecked(false);
			notifyAction(2, ImageGroupCell.this);
		    } else {
			holderR.check.setChecked(true);
			notifyAction(1, ImageGroupCell.this);
		    }
		}
	    }
	});
	
	
    }

    @Override
    public void release() {
	option = null;
	super.release();
    }

    static class Holder {
	View root;
	ImageView avatar;
	TextView nameView;
	TextView countView;
	TextView badge;
	CheckBox check;
    }
}
