/*
 * Shows the blocked chat users sorted by nickname and lets the user open a profile or unblock
 * someone. onViewCreated registers for the blocklist results and calls loadBlockedList. The answer
 * arrives as a notification, after which the view toggles between list and empty layout and binds
 * an adapter. ChatUserLoader.loadUsers gives an initial item list and later messages a main-looper
 * handler: what 3 rebuilds sorted cells and rebinds, and what 4 toasts an error. Unblock results,
 * observed from construction, trigger a reload so the list reflects each unblock.
 */
package com.elmetia.chat.session;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.cell.ChatTargetCell;
import com.elmetia.chat.ChatUserLoader;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.KTChatUser;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.DialogViews.DialogOptions;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.model.CheckableItem;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.PinyinUtils;
import com.elmetia.tools.StringUtils;
import com.elmetia.ui.DialogUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Block List Page
 */
public class BlockListPage extends BaseViewController implements OnItemActionListener {

    /**
     * Null after onDestroy, and onNotification checks this to ignore late blocklist results.
     */
    private ListView blockListView;
    private ImageView emptyIcon;
    private LinearLayout emptyView;

    /**
     * Unblock observers are added here, while the blocklist observers wait until the view exists.
     */
    public BlockListPage(Context activityContext, Intent intent) {
        super(activityContext, intent);
        NotificationCenter.addObserver(this, "kt.chat.user.unblock.success");
        NotificationCenter.addObserver(this, "kt.chat.user.unblock.failed");
    }

    /**
     * Sorts the given list in place, so the caller's list order changes. It then makes one
     * ChatTargetCell per user in that order.
     */
    private ArrayList<BaseCell> buildItems(List<KTChatTarget> blocked) {
        ArrayList<BaseCell> items = new ArrayList<BaseCell>();
        sortByNickname(blocked);

        for (KTChatTarget user : blocked) {
            BaseCell cell = new ChatTargetCell(this, user);
            items.add(cell);
        }

        return items;
    }

    /**
     * Each call installs a new ItemAdapter over the given cells, replacing whatever the list
     * showed before.
     */
    private void bindAdapter(ArrayList<BaseCell> items) {
        ItemAdapter adpater = new ItemAdapter(getActivityContext(),
                blockListView, items);

        blockListView.setAdapter(adpater);
    }

    /**
     * Sorts the users by the sort key of their nickname, falling back to
     * their name.
     *
     * @param users List of the KTChatUser need to sort by nickname
     */
    private void sortByNickname(List<KTChatTarget> users) {
        // Collator for the default locale, so comparisons follow that locale's ordering rules
        // instead of raw char codes.
        final Collator collator = Collator.getInstance();
        Collections.sort(users, new Comparator<Object>() {
            @Override
            public int compare(Object object1, Object object2) {
                String cn1 = PinyinUtils.getSortKey(((KTChatUser) object1).nickname);
                String cn2 = PinyinUtils.getSortKey(((KTChatUser) object2).nickname);
                // When no sort key is produced, the raw nickname stands in, so users with and
                // without keys still sort in one collator order.
                if (cn1 == null) {
                    cn1 = ((KTChatUser) object1).nickname;
                }
                if (cn2 == null) {
                    cn2 = ((KTChatUser) object2).nickname;
                }

                return collator.compare(cn1, cn2);
            }
        });
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogOptions options = new DialogOptions();
        options.title = context.getString(StringIds.blockListTitle);
        options.showBackButton = true;

        return DialogViews.buildView(context, this, options);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);

        blockListView = (ListView) getContentView()
                .findViewById(IdRes.blockList);
        PageUtils.clearFocusOnScroll(blockListView);
        emptyView = (LinearLayout) getContentView().findViewById(IdRes.emptyLayout);
        emptyIcon = (ImageView) getContentView().findViewById(IdRes.emptyIcon);

        //request get blocked user list
        NotificationCenter.addObserver(this,
                "kt.chat.blocklist.get.success");
        NotificationCenter.addObserver(this,
                "kt.chat.blocklist.get.failed");
        loadBlockedList();
    }

    @Override
    protected void onNotification(EventMessage msg) {
        super.onNotification(msg);
        if (msg.matches("kt.chat.blocklist.get.success")) {

            // Raw list of blocked targets. A null or empty list selects the empty layout.
            final List blocked = (List) msg.data;

            if (blockListView == null) {
                return;
            }
            //Empty View
            if (blocked == null || blocked.isEmpty()) {
                blockListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyIcon.setVisibility(View.GONE);
            } else {
                blockListView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                emptyIcon.setVisibility(View.VISIBLE);
            }

            // A loading indicator stays up until the handler receives its first message, which
            // cancels it whatever the message is.
            scheduleLoadingDefault();

            Handler h = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    cancelLoading();
                    switch (msg.what) {
                        // Success: the blocked list is sorted and rebuilt into cells, replacing
                        // the adapter bound below.
                        case 3:
                            ArrayList<BaseCell> cells = buildItems(blocked);
                            bindAdapter(cells);
                            showContent();
                            break;
                        // Failure carries a KTError in msg.obj. Its description is shown and the
                        // earlier list stays.
                        case 4:
                            StringUtils.showToast(((KTError) msg.obj).description);
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });

            // Binds whatever loadUsers returns right away. The handler above rebinds later when a
            // message with what 3 comes in.
            bindAdapter(ChatUserLoader.loadUsers(blocked, h));

        } else if (msg.matches("kt.chat.blocklist.get.failed")) {
            // Failed request: the empty layout shows without its icon, and revealContent makes the
            // page visible.
            blockListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyIcon.setVisibility(View.GONE);
            revealContent();

        } else if (msg.matches("kt.chat.user.unblock.success")) {
            // Re-requests the whole blocked list rather than removing the row locally.
            loadBlockedList();
        } else if (msg.matches("kt.chat.user.unblock.failed")) {
            StringUtils.showToast(StringIds.operationFailed);
        }
    }

    @Override
    public void onItemAction(BaseCell item, int action, final Object extra) {
        switch (action) {
            // Action 2 opens the profile of the target passed in extra, using its id.
            case 2:
                CheckableItem profile = new CheckableItem();
                profile.userId = ((KTChatTarget) extra).getId();
                PageUtils.showModelPage(this, profile);
                break;
            case 1:
                // Action 1 asks for confirmation with the target's display name. Only the confirm
                // button calls unblockUser, whose result returns as an unblock notification.
                KTChatTarget unblockedUser = (KTChatTarget) extra;
                String tip = StringUtils.format(AppContext.getContext().getString(StringIds.unblockConfirmMessage),
                        new Object[]{unblockedUser.displayName()});
                DialogUtils.showAlert(getActivityContext(),
                        AppContext.getContext().getString(StringIds.unblockConfirmTitle), tip,
                        StringIds.confirm, StringIds.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                KTChat.unblockUser(getActivityContext(), (KTChatUser) extra);
                            }
                        }, true);
                break;
            default:
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.blockList;
    }

    @Override
    public void onDestroy(Context context) {
        // Nulling the list makes late blocklist notifications return early instead of touching a
        // dead view.
        blockListView = null;
        emptyIcon = null;
        super.onDestroy(context);
    }

    @Override
    public int[] getAdapterViewIds() {
        return new int[]{IdRes.blockList};
    }


    /**
     * get blocked user list
     */
    protected void loadBlockedList() {
        // The result returns asynchronously as a blocklist get success or failure notification.
        KTChat.requestBlockedList(getActivityContext());
    }

    @Override
    public void onResume(Context activityContext) {
        super.onResume(activityContext);
    }
}
