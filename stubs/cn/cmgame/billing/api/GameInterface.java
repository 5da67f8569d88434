/*
 * Stand-in for the carrier billing SDK (cn.cmgame.billing.api, outside code). Billing is not
 * rebuilt: every payment answers unpaid unless a test's own call to setPaid(true) says
 * otherwise. The exit confirmation is a plain dialog.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

public class GameInterface {
    /** Result code of an unpaid billing. */
    public static final int BILLING_UNPAID = 0;
    /** Result code of a paid billing. */
    public static final int BILLING_PAID = 1;

    /** Paycodes handed to doBilling, in order. */
    public static final List<String> billedPaycodes = new ArrayList<String>();
    private static boolean paid = false;

    public interface IPayCallback {
        void onResult(int resultCode, String billingIndex, Object obj);
    }

    public interface GameExitCallback {
        void onConfirmExit();

        void onCancelExit();
    }

    /** For tests only: makes the next billings answer paid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static void initializeApp(Activity activity) {
    }

    public static void doBilling(Activity activity, boolean useSms, boolean repeated, String paycode,
                                 String cpParam, IPayCallback callback) {
        billedPaycodes.add(paycode);
        // The callback runs before doBilling returns, on the caller's thread, with the paycode as
        // billingIndex and null as obj. The carrier SDK instead shows its own payment screens and
        // answers later.
        callback.onResult(paid ? BILLING_PAID : BILLING_UNPAID, paycode, null);
    }

    public static void exit(Activity activity, final GameExitCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage("Exit the game?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirmExit();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancelExit();
                    }
                })
                .show();
    }
}
