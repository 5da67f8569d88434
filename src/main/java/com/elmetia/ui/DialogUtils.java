/*
 * Static helpers that build and show ConfirmDialog prompts. The two alert methods differ only in
 * where their button labels come from. The three confirm methods wire their buttons to app
 * actions: entering a controller page, saving a per-user preference flag, opening the system
 * location settings, or sending a message code to a Handler. Each method creates a new dialog and
 * shows it at once, so callers keep no reference to it.
 */
package com.elmetia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;

import com.lanvotec.util.PreferenceUtil;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppContext;
import com.elmetia.friend.nearby.NearbyFriendAddController;
import com.elmetia.login.LoginManager;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.widget.ConfirmDialog;

public class DialogUtils {

    /**
     * Title and message are applied only when they are non-null and non-empty, so an empty string
     * leaves whatever the alertDialog layout shows by default. Both label ids are string resources
     * resolved through the given context, and negLabelId is read only when showNegative is true.
     */
    static public void showAlert(Context context, String title, String message,
                                 int posLabelId, int negLabelId,
                                 DialogInterface.OnClickListener positiveListener,
                                 boolean showNegative) {

        ConfirmDialog dialog = new ConfirmDialog(context, LayoutIds.alertDialog);

        if (message != null && message.length() > 0) {
            dialog.setMessage(message);
        }
        if (title != null && title.length() > 0) {
            dialog.setTitle(title);
        }
        dialog.setPositiveButton(context.getString(posLabelId), positiveListener);
        if (showNegative) {
            // The negative button gets a listener with an empty body, so no caller code runs when
            // it is pressed.
            dialog.setNegativeButton(context.getString(negLabelId), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        dialog.show();
    }

    /**
     * Same flow as showAlert, but the labels are fixed to the ok and cancel strings. The
     * positiveListener is passed straight to ConfirmDialog.
     */
    static public void showSimpleAlert(Context context, String title, String message,
                                       DialogInterface.OnClickListener positiveListener,
                                       boolean showNegative) {

        ConfirmDialog dialog = new ConfirmDialog(context, LayoutIds.alertDialog);

        if (message != null && message.length() > 0) {
            dialog.setMessage(message);
        }
        if (title != null && title.length() > 0) {
            dialog.setTitle(title);
        }
        dialog.setPositiveButton(context.getString(StringIds.ok), positiveListener);
        if (showNegative) {
            dialog.setNegativeButton(context.getString(StringIds.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        dialog.show();
    }

    /**
     * The dialog is set non-cancelable. The confirm path needs a logged-in user, because the
     * preference key is built from that user's userId. It also needs a controller that is a
     * NearbyFriendAddController, because the controller is cast before locateNearby is called.
     */
    static public void showLbsConfirm(final Context context, final BaseViewController controller,
                                      int theme, int msgResId, int skipResId, int confirmResId) {

        ConfirmDialog dialog = new ConfirmDialog(context, theme);
        dialog.setMessage(context.getString(msgResId));
        dialog.setCancelable(false);
        dialog.setNegativeButton(context.getString(skipResId), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                controller.enterPage(context);
            }
        });

        dialog.setPositiveButton(context.getString(confirmResId), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = PreferenceUtil.getEditor(context);
                // The flag is stored per user under the fixed prefix followed by the userId. It is
                // committed before location lookup starts.
                editor.putBoolean("kt_comfirm_lbs_skip" + LoginManager.getLoginUser().userId, true);
                PreferenceUtil.commit(editor);
                ((NearbyFriendAddController) controller).locateNearby();
            }
        });
        dialog.show();
    }

    /**
     * Unlike showLbsConfirm, this dialog stays cancelable. Skip enters the controller page, and
     * confirm opens the system location source settings.
     */
    static public void showLocationSettingsDialog(Context context, BaseViewController controller,
                                                  int theme, int msgResId, int skipResId, int confirmResId) {

        ConfirmDialog dialog = new ConfirmDialog(context, theme);
        dialog.setMessage(context.getString(msgResId));
        dialog.setNegativeButton(context.getString(skipResId), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                controller.enterPage(context);
            }
        });

        dialog.setPositiveButton(context.getString(confirmResId), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The settings activity is started for a result with request code 0 from
                // AppContext.getContext(), which must be an Activity for the cast to succeed. The
                // context passed in is not used for this call.
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                ((Activity) AppContext.getContext()).startActivityForResult(i, 0);
            }
        });
        dialog.show();
    }

    /**
     * Results reach the handler as empty messages. Code 1 is sent after the contacts flag is saved
     * for the logged-in user, and code 2 is sent when the user skips. The dialog is set
     * non-cancelable, so each answer arrives as one of these two codes.
     */
    static public void showContactsConfirm(final Context context, final BaseViewController controller,
                                           int theme, int msgResId, int skipResId, int confirmResId, final Handler handler) {

        ConfirmDialog dialog = new ConfirmDialog(context, theme);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(msgResId));
        dialog.setNegativeButton(context.getString(skipResId), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(2);
            }
        });

        dialog.setPositiveButton(context.getString(confirmResId), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceUtil.putBoolean(context, "kt_friend_CONTACTS_IS_ENABLE" + LoginManager.getLoginUser().userId, true);
                handler.sendEmptyMessage(1);
            }
        });
        dialog.show();
    }
}
