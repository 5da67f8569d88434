/* Stand-in for the DataEye SDK's payment calls (com.dataeye, outside code): records them. */
package com.dataeye;

public class DCVirtualCurrency {
    public static void paymentSuccess(String orderId, String currencyType, float amount,
                                      String presentedType, String presentedAmount) {
        DCAgent.record("DCVirtualCurrency.paymentSuccess", orderId, currencyType, amount, presentedType,
                presentedAmount);
    }

    public static void paymentSuccessInLevel(String orderId, String currencyType, float amount,
                                             String presentedType, String presentedAmount, String level) {
        DCAgent.record("DCVirtualCurrency.paymentSuccessInLevel", orderId, currencyType, amount,
                presentedType, presentedAmount, level);
    }
}
