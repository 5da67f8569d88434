/*
 * Copies dimension ids from R under the names the code uses; the private constructor keeps the
 * class from being instantiated. Each field holds only an id, so the actual size is read from the
 * resources through it. Most names match their entry, but gX and panelMargin both copy
 * R.dimen.kt_panel_margin, so either field reaches the same dimension.
 */
package com.elmetia.res.ids;

import com.elmetia.res.R;

/**
 * Resource ids (dimensions) under the names the code uses; each stands for its entry in R.
 */
public final class DimenIds {
    public static final int avatar_margin = R.dimen.avatar_margin;
    public static final int cell_padding = R.dimen.cell_padding;
    public static final int chat_bottom_margin = R.dimen.chat_bottom_margin;
    /**
     * The max and min voice widths are separate entries, and nothing here keeps the max above the
     * min.
     */
    public static final int chat_voice_max_width = R.dimen.chat_voice_max_width;
    public static final int chat_voice_min_width = R.dimen.chat_voice_min_width;
    public static final int content_margin = R.dimen.content_margin;
    public static final int content_offset = R.dimen.content_offset;
    public static final int content_padding = R.dimen.content_padding;
    /**
     * contentImageMaxHeight and gridImageMaxSize are separate entries, so changing one does not
     * change the other.
     */
    public static final int contentImageMaxHeight = R.dimen.contentImageMaxHeight;
    public static final int grid_image_size = R.dimen.grid_image_size;
    public static final int grid_spacing = R.dimen.grid_spacing;
    public static final int gridImageMaxSize = R.dimen.gridImageMaxSize;
    /**
     * Same id as panelMargin below, so changing R.dimen.kt_panel_margin changes both.
     */
    public static final int gX = R.dimen.kt_panel_margin;
    public static final int horizontalPadding = R.dimen.horizontalPadding;
    public static final int icon_margin = R.dimen.icon_margin;
    public static final int iconSize = R.dimen.iconSize;
    public static final int imagePadding = R.dimen.imagePadding;
    public static final int imageSpacing = R.dimen.imageSpacing;
    public static final int largeImageSize = R.dimen.largeImageSize;
    public static final int maxBubbleWidth = R.dimen.maxBubbleWidth;
    public static final int menuIconSize = R.dimen.menuIconSize;
    /**
     * minBubbleWidth and maxBubbleWidth are separate entries; nothing here checks their order.
     */
    public static final int minBubbleWidth = R.dimen.minBubbleWidth;
    public static final int name_max_width = R.dimen.name_max_width;
    /**
     * A separate entry from name_max_width, so the two widths can be changed on their own.
     */
    public static final int name_max_width_with_images = R.dimen.name_max_width_with_images;
    public static final int panelMargin = R.dimen.kt_panel_margin;
    public static final int popupMenuItemHeight = R.dimen.popupMenuItemHeight;
    public static final int popupMenuLargeWidth = R.dimen.popupMenuLargeWidth;
    public static final int popupMenuMediumWidth = R.dimen.popupMenuMediumWidth;
    public static final int popupMenuWidth = R.dimen.popupMenuWidth;
    public static final int popupOffsetX = R.dimen.popupOffsetX;
    public static final int popupOffsetY = R.dimen.popupOffsetY;
    public static final int sns_cell_size = R.dimen.sns_cell_size;
    public static final int strip_padding_right = R.dimen.strip_padding_right;
    public static final int tabIconHeight = R.dimen.tabIconHeight;
    public static final int tabIconWidth = R.dimen.tabIconWidth;
    /**
     * thumbImageSize is separate from grid_image_size and largeImageSize.
     */
    public static final int thumbImageSize = R.dimen.thumbImageSize;

    private DimenIds() {
    }
}
