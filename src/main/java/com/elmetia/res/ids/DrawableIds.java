/*
 * Copies drawable ids from R under the names the code uses; the private constructor keeps the
 * class from being instantiated. Three entries can be reached under two names each: default_avatar
 * and defaultAvatar, default_image and defaultImage, like_icon and likeIcon. Other similar names,
 * such as avatarPlaceholder or image_placeholder, copy entries of their own.
 */
package com.elmetia.res.ids;

import com.elmetia.res.R;

/**
 * Resource ids (drawables) under the names the code uses; each stands for its entry in R.
 */
public final class DrawableIds {
    public static final int add_friend_icon = R.drawable.add_friend_icon;
    public static final int addImage = R.drawable.add_image;
    /**
     * avatarPlaceholder copies its own entry, not default_avatar, so the two can differ.
     */
    public static final int avatarPlaceholder = R.drawable.avatar_placeholder;
    public static final int badge_developer = R.drawable.badge_developer;
    public static final int badge_verified = R.drawable.badge_verified;
    /**
     * The three label backgrounds are separate entries.
     */
    public static final int bg_label_add = R.drawable.bg_label_add;
    public static final int bg_label_done = R.drawable.bg_label_done;
    public static final int bg_label_pending = R.drawable.bg_label_pending;
    public static final int chat_voice_playing = R.drawable.chat_voice_playing;
    public static final int clearAllIcon = R.drawable.clear_all_icon;
    public static final int comment_icon = R.drawable.comment_icon;
    public static final int cropConfirm = R.drawable.crop_confirm;
    public static final int default_avatar = R.drawable.default_avatar;
    public static final int default_icon = R.drawable.default_icon;
    public static final int default_image = R.drawable.default_image;
    /**
     * Same id as default_avatar above.
     */
    public static final int defaultAvatar = R.drawable.default_avatar;
    public static final int defaultGameIcon = R.drawable.default_game_icon;
    /**
     * Same id as default_image above; image_placeholder, loading_image and imageLoadError are
     * separate entries.
     */
    public static final int defaultImage = R.drawable.default_image;
    public static final int doneIcon = R.drawable.done_icon;
    public static final int favorite_icon = R.drawable.favorite_icon;
    public static final int image_placeholder = R.drawable.image_placeholder;
    public static final int imageLoadError = R.drawable.image_load_error;
    public static final int input_toggle = R.drawable.input_toggle;
    public static final int like_icon = R.drawable.like_icon;
    /**
     * Same id as like_icon above, so either name gives the same drawable.
     */
    public static final int likeIcon = R.drawable.like_icon;
    public static final int loading_image = R.drawable.loading_image;
    public static final int message_icon = R.drawable.message_icon;
    public static final int more_icon = R.drawable.more_icon;
    public static final int popupMenuSelectedIcon = R.drawable.popup_menu_selected_icon;
    public static final int settingsIcon = R.drawable.settings_icon;
    public static final int share_icon = R.drawable.share_icon;
    /**
     * Each tab icon copies its own entry.
     */
    public static final int tabChat = R.drawable.tab_chat;
    public static final int tabFriend = R.drawable.tab_friend;
    public static final int tabHome = R.drawable.tab_home;
    public static final int tabMessages = R.drawable.tab_messages;
    public static final int tabProfile = R.drawable.tab_profile;
    public static final int tabTopic = R.drawable.tab_topic;
    public static final int voiceAnimation = R.drawable.voice_animation;
    public static final int vote_icon = R.drawable.vote_icon;

    private DrawableIds() {
    }
}
