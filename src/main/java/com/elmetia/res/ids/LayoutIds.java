/*
 * Copies layout ids from R under the names the code uses; the private constructor keeps the class
 * from being instantiated. Most fields copy the entry of the same or a camel-cased name, but
 * chatMessageItem copies chat_message_sent and bl copies kt_login_dialog. Three entries have two
 * names each: checkable_item, confirm_dialog and feed_item. Renaming an entry in R means changing
 * every field that copies it, its alias included.
 */
package com.elmetia.res.ids;

import com.elmetia.res.R;

/**
 * Resource ids (layouts) under the names the code uses; each stands for its entry in R.
 */
public final class LayoutIds {
    public static final int accountLoginPage = R.layout.account_login_page;
    public static final int accountSwitch = R.layout.account_switch;
    public static final int addFriendsHeader = R.layout.add_friends_header;
    public static final int addFriendsHint = R.layout.add_friends_hint;
    public static final int addFriendsPage = R.layout.add_friends_page;
    public static final int alertDialog = R.layout.alert_dialog;
    /**
     * am and bx copy entries of the same name; aS and aT copy a_s and a_t.
     */
    public static final int am = R.layout.am;
    public static final int aS = R.layout.a_s;
    public static final int aT = R.layout.a_t;
    public static final int avatar_select_item = R.layout.avatar_select_item;
    /**
     * bl copies kt_login_dialog, whose name differs from the field's.
     */
    public static final int bl = R.layout.kt_login_dialog;
    public static final int blockList = R.layout.block_list;
    public static final int bx = R.layout.bx;
    /**
     * chat_message_item and chatMessageItem look alike but copy different entries,
     * chat_message_item and chat_message_sent.
     */
    public static final int chat_message_item = R.layout.chat_message_item;
    public static final int chat_page = R.layout.chat_page;
    public static final int chatLogin = R.layout.chat_login;
    /**
     * Changing one of these two entries does not change the other.
     */
    public static final int chatMessageItem = R.layout.chat_message_sent;
    /**
     * checkable_item and checkableItem copy the same entry; checkable_row is a separate one.
     */
    public static final int checkable_item = R.layout.checkable_item;
    public static final int checkable_row = R.layout.checkable_row;
    public static final int checkableItem = R.layout.checkable_item;
    public static final int clearable_edit_text = R.layout.clearable_edit_text;
    public static final int communityPanel = R.layout.community_panel;
    public static final int confirm_dialog = R.layout.confirm_dialog;
    /**
     * Same id as confirm_dialog; contactsConfirmDialog is a separate entry.
     */
    public static final int confirmDialog = R.layout.confirm_dialog;
    public static final int contactsConfirmDialog = R.layout.contacts_confirm_dialog;
    public static final int contactsFriendPage = R.layout.contacts_friend_page;
    public static final int countItem = R.layout.count_item;
    public static final int dialog_header = R.layout.dialog_header;
    public static final int emptyList = R.layout.empty_list;
    public static final int feed_item = R.layout.feed_item;
    /**
     * Same id as feed_item above.
     */
    public static final int feedItem = R.layout.feed_item;
    public static final int forgetPassword = R.layout.forget_password;
    public static final int friend_list_page = R.layout.friend_list_page;
    public static final int game_action_item = R.layout.game_action_item;
    /**
     * The two guest login pages are separate entries.
     */
    public static final int guest_login_default_page = R.layout.guest_login_default_page;
    public static final int guest_login_page = R.layout.guest_login_page;
    public static final int header_action_item = R.layout.header_action_item;
    /**
     * The back and close header buttons are separate entries.
     */
    public static final int header_back_button = R.layout.header_back_button;
    public static final int header_close_button = R.layout.header_close_button;
    public static final int hintText = R.layout.hint_text;
    public static final int image_item = R.layout.image_item;
    public static final int image_strip_item = R.layout.image_strip_item;
    public static final int imageCrop = R.layout.image_crop;
    public static final int imagePicker = R.layout.image_picker;
    /**
     * AnimIds.imagePreview has the same name but copies R.style.imagePreview, not this layout, so
     * the class name decides which id is used.
     */
    public static final int imagePreview = R.layout.image_preview;
    public static final int kt_likes_page = R.layout.kt_likes_page;
    public static final int lineWrapItem = R.layout.line_wrap_item;
    public static final int loadingOverlay = R.layout.loading_overlay;
    /**
     * The retry failure and success layouts are separate entries.
     */
    public static final int loginRetryFailure = R.layout.login_retry_failure;
    public static final int loginRetrySuccess = R.layout.login_retry_success;
    public static final int messageBoxPage = R.layout.message_box_page;
    public static final int more_game_item = R.layout.more_game_item;
    public static final int moreGameButton = R.layout.more_game_button;
    public static final int my_friends_page = R.layout.my_friends_page;
    public static final int nearbyFriendPage = R.layout.nearby_friend_page;
    public static final int notificationItem = R.layout.notification_item;
    public static final int password_login_page = R.layout.password_login_page;
    public static final int phone_bind_page = R.layout.phone_bind_page;
    public static final int phoneLoginPage = R.layout.phone_login_page;
    public static final int phoneRegisterLayout = R.layout.phone_register_layout;
    public static final int photoItem = R.layout.photo_item;
    public static final int photoPickerLayout = R.layout.photo_picker_layout;
    /**
     * popupMenu and popupMenuThemed are separate entries, and popupMenuItem is a third.
     */
    public static final int popupMenu = R.layout.popup_menu;
    public static final int popupMenuItem = R.layout.popup_menu_item;
    public static final int popupMenuThemed = R.layout.popup_menu_themed;
    public static final int preferred_sns_login_page = R.layout.preferred_sns_login_page;
    public static final int previewImageItem = R.layout.preview_image_item;
    public static final int profileEdit = R.layout.profile_edit;
    public static final int promotion_item = R.layout.promotion_item;
    public static final int registerPage = R.layout.register_page;
    public static final int reply_preview_item = R.layout.reply_preview_item;
    public static final int reportPage = R.layout.report_page;
    /**
     * A separate entry from reportPage.
     */
    public static final int reportSuccessPage = R.layout.report_success_page;
    public static final int roundAvatarItem = R.layout.round_avatar_item;
    public static final int searchHistoryFooter = R.layout.search_history_footer;
    public static final int searchHistoryPage = R.layout.search_history_page;
    public static final int searchResultHeader = R.layout.search_result_header;
    public static final int securityQuestionPage = R.layout.security_question_page;
    public static final int selectable_item = R.layout.selectable_item;
    public static final int settings_page = R.layout.settings_page;
    /**
     * The no-plugin SNS page and sns_login_page are separate entries.
     */
    public static final int sns_login_no_plugin_page = R.layout.sns_login_no_plugin_page;
    public static final int sns_login_page = R.layout.sns_login_page;
    public static final int snsFriendsFooter = R.layout.sns_friends_footer;
    public static final int snsFriendsPage = R.layout.sns_friends_page;
    public static final int text_page = R.layout.text_page;
    public static final int textItem = R.layout.text_item;
    public static final int topic_detail_page = R.layout.topic_detail_page;
    public static final int topic_header_bar = R.layout.topic_header_bar;
    public static final int topic_item = R.layout.topic_item;
    public static final int topicListPage = R.layout.topic_list_page;
    public static final int toppedTopicHeader = R.layout.topped_topic_header;
    /**
     * user_grid_page, userCardTopic and userItem each copy their own entry.
     */
    public static final int user_grid_page = R.layout.user_grid_page;
    public static final int userCardTopic = R.layout.user_card_topic;
    public static final int userItem = R.layout.user_item;

    private LayoutIds() {
    }
}
