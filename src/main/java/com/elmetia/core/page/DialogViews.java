/*
 * Builds a page header view from a DialogOptions bundle filled in by the caller. buildView
 * inflates the header layout, then adds optional parts in a fixed order: a close or back button in
 * the left stub, the title, a right button, an input field in its own stub, and a row of action
 * items. The action item with id 516 puts the header into edit mode through toggleEditMode, which
 * swaps the input field against that item and the right button; clearing the input swaps them
 * back. The context passed in must be an Activity, since its layout inflater is used.
 */
package com.elmetia.core.page;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.controller.BaseViewController;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.widget.KTClearableEditText;
import com.elmetia.widget.PressFeedbackListener;

import java.util.ArrayList;

/**
 * Builds the header view used by pages.
 */
public class DialogViews {

    /**
     * Class contains all needs for gen different view styles
     */
    public static class DialogOptions {

        /**
         * One entry of the action bar; enabled drives both the icon's enabled state and the item
         * view's selected state, and itemId becomes the item view's id.
         */
        static class ActionItem {
            int iconRes;
            boolean enabled;
            View.OnClickListener listener;
            int itemId;
        }

        // Header, default to hide all, depends on which component need to use
        public String title;
        /**
         * When both showCloseButton and showBackButton are set, only the close button is built.
         */
        public boolean showCloseButton;
        public boolean showBackButton;
        /**
         * Only takes effect when at least one action item was added, and then it hides the whole
         * item bar.
         */
        public boolean hideItems;

        // Normal Action items, handle the click and rendering
        private ArrayList<ActionItem> items;

        // Text/edit added
        public View.OnClickListener positiveListener;
        public String inputText;

        // Listeners of the input field
        public KTClearableEditText.OnClearListener clearListener;
        /**
         * The input field is built only if at least one of inputClickListener,
         * editorActionListener or textWatcher is set; inputText and clearListener alone do not
         * create it.
         */
        public View.OnClickListener inputClickListener;
        public TextView.OnEditorActionListener editorActionListener;
        public TextWatcher textWatcher;

        /**
         * Adds the edit-mode toggle: buildView wires id 516 to show the input field, so this item
         * needs no listener of its own.
         */
        public void addDefaultItem() {
            addItemWithId(DrawableIds.input_toggle, null, 516, false);
        }

        public void addItem(int imgRes, View.OnClickListener listener) {
            addItemWithId(imgRes, listener, 0, false);
        }

        /**
         * Creates the list on first use; items keep insertion order, which is their order in the
         * bar, and duplicates are kept. bSelect becomes the item's enabled flag.
         */
        public void addItemWithId(int imgRes, View.OnClickListener listener, int id, boolean bSelect) {
            if (items == null) {
                items = new ArrayList<ActionItem>();
            }
            ActionItem item = new ActionItem();
            item.iconRes = imgRes;
            item.listener = listener;
            item.itemId = id;
            item.enabled = bSelect;
            items.add(item);
        }
    }

    /**
     * Works only by id lookup in the built header, so it depends on buildView having given the
     * input field and the 516 item those ids. If no input field is found, nothing changes, not
     * even the other two views.
     */
    private static void toggleEditMode(final View dialogView, final boolean bEdit) {
        final View inputText = dialogView.findViewById(IdRes.header_input);
        final View addButton = dialogView.findViewById(516);
        final View button = dialogView.findViewById(IdRes.header_right_button);

        if (inputText != null) {
            inputText.setVisibility(bEdit ? View.VISIBLE : View.GONE);
            if (addButton != null) {
                addButton.setVisibility(bEdit ? View.GONE : View.VISIBLE);
            }

            if (button != null) {
                button.setVisibility(bEdit ? View.GONE : View.VISIBLE);
            }

            // Focus is requested before the keyboard is shown for the field; leaving edit mode
            // only hides the keyboard.
            if (bEdit) {
                inputText.requestFocus();
                com.lanvotec.util.KeyboardUtils.showKeyboard(inputText);
            } else {
                com.lanvotec.util.KeyboardUtils.hideKeyboard(inputText);
            }
        }
    }

    public static View buildView(final Context context, final BaseViewController controller, final DialogOptions options ) {
        // Returns null if any argument is null; otherwise returns the inflated header with no
        // parent attached.
        if (context != null && controller != null && options != null) {
            View view = ((Activity) context).getLayoutInflater().inflate(LayoutIds.dialog_header, null);

            if (options.showCloseButton) {
                ViewStub stub = (ViewStub) view.findViewById(IdRes.header_left_button);
                stub.setLayoutResource(LayoutIds.header_close_button);
                View closeButton = stub.inflate();
                // After inflation the stub leaves the hierarchy, so the inflated button takes the
                // stub's id to stay reachable by that id.
                closeButton.setId(IdRes.header_left_button);
                closeButton.setOnTouchListener(new PressFeedbackListener());
                closeButton.setOnClickListener(new ThrottledClickListener() {
                    public void onThrottledClick(View v) {
                        PanelManager.scheduleDismiss();
                    }
                });
            } else if (options.showBackButton) {
                ViewStub stub = (ViewStub) view.findViewById(IdRes.header_left_button);
                stub.setLayoutResource(LayoutIds.header_back_button);
                View closeButton = stub.inflate();
                closeButton.setId(IdRes.header_left_button);
                closeButton.setOnTouchListener(new PressFeedbackListener());
                closeButton.setOnClickListener(new ThrottledClickListener() {
                    public void onThrottledClick(View v) {
                        controller.enterPage(context);
                    }
                });
            }

            if (!TextUtils.isEmpty(options.title)) {
                ((TextView) view.findViewById(IdRes.header_title)).setText(options.title);
            }

            // The right button's wrapper stays at its layout default unless a positive listener is
            // given.
            if (options.positiveListener != null) {
                view.findViewById(IdRes.header_right_button).setOnClickListener(options.positiveListener);
                view.findViewById(IdRes.header_right_button_layout).setVisibility(View.VISIBLE);
            }

            if (options.editorActionListener != null || options.textWatcher != null || options.inputClickListener != null) {
                ViewStub stub = (ViewStub) view.findViewById(IdRes.header_input);
                stub.setLayoutResource(LayoutIds.clearable_edit_text);
                KTClearableEditText editText = (KTClearableEditText) stub.inflate();
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
                editText.setText(options.inputText);
                // As with the left button, the stub's id moves to the inflated field so
                // toggleEditMode and the 516 item can find it.
                editText.setId(IdRes.header_input);
                editText.addTextChangedListener(options.textWatcher);
                editText.setOnEditorActionListener(options.editorActionListener);
                editText.setOnClickListener(options.inputClickListener);
            }

            if (options.items != null) {
                LinearLayout layout = (LinearLayout) view.findViewById(IdRes.header_item_bar);
                layout.setVisibility(options.hideItems ? View.GONE : View.VISIBLE);
                if (!options.items.isEmpty()) {

                    for(DialogOptions.ActionItem item : options.items) {
                        View itemView = ((Activity) context).getLayoutInflater().inflate(LayoutIds.header_action_item, null);
                        int iconRes = item.iconRes;
                        ImageView imageView = (ImageView) itemView.findViewById(IdRes.icon);
                        imageView.setImageResource(iconRes);
                        imageView.setEnabled(item.enabled);
                        layout.addView(itemView);

                        // A caller's listener is set first; for id 516 it is then replaced by the
                        // edit-mode toggle.
                        if (item.listener != null) {
                            itemView.setOnClickListener(item.listener);
                        }

                        if (item.itemId == 516) {
                            final View rootView = view;
                            itemView.setOnClickListener(new ThrottledClickListener() {
                                public void onThrottledClick(View v) {
                                    toggleEditMode(rootView, true);
                                }
                            });

                            // This lookup expects the input stub to have been inflated above, so a
                            // 516 item needs one of the three input listeners in the options. The
                            // field starts hidden, so the header opens in normal mode.
                            com.elmetia.widget.KTClearableEditText input = (KTClearableEditText) view.findViewById(IdRes.header_input);

                            input.setVisibility(View.GONE);
                            // Item 516 shows the input field; the input's listener hides it again
                            input.setOnClearListener(new com.elmetia.widget.KTClearableEditText.OnClearListener() {
                                public void onClear(KTClearableEditText keEditText) {
                                    toggleEditMode(rootView, false);
                                    if (options.clearListener != null) {
                                        options.clearListener.onClear(keEditText);
                                    }
                                }
                            });
                        }
                        // The id is set here so toggleEditMode can later find this view by 516;
                        // items added with addItem all get id 0.
                        itemView.setId(item.itemId);
                        itemView.setSelected(item.enabled);
                    }
                }
            }

            return view;
        }
        return null;
    }
}
