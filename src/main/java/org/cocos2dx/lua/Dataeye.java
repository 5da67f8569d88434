/*
 * Static wrapper that passes Lua-side analytics calls to the analytics SDK: account attributes,
 * coin and item flows, level progress, payments, custom events and remote config values. onCreate
 * must run first. It stores the activity and, on the UI thread, sets debug mode from Tool.isDebug,
 * turns on ad tracking, sets report mode 1 and starts a config refresh with an empty listener. The
 * lifecycle methods post their SDK calls to the UI thread, while the data methods call the SDK
 * directly on the caller's thread. Most data methods with a trailing level string use the
 * level-scoped SDK call when that string is non-empty.
 */
package org.cocos2dx.lua;

import com.dataeye.ConfigParamsUpdateListener;
import com.dataeye.DCAccount;
import com.dataeye.DCAgent;
import com.dataeye.DCCoin;
import com.dataeye.DCConfigParams;
import com.dataeye.DCEvent;
import com.dataeye.DCItem;
import com.dataeye.DCVirtualCurrency;
import com.dataeye.plugin.DCLevels;

import java.util.HashMap;

public class Dataeye {
	static private AppActivity appActivity = null;
	
    public static void onCreate(){
        appActivity = AppActivity.getInstance();
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DCAgent.setDebugMode(Tool.isDebug());
                DCAgent.openAdTracking();
                DCAgent.setReportMode(1);
                DCConfigParams.setConfigParamsUpdateListener(new ConfigParamsUpdateListener() {
                    @Override
                    public void callback() {
                    }
                });
                DCConfigParams.update();
            }
        });
    }

    /**
     * Uses the activity stored by onCreate, so it must run after it. The same holds for onPause
     * and onDestroy.
     */
    public static void onResume(){
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DCAgent.onResume(appActivity);
            }
        });
    }

    public static void onPause(){
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DCAgent.onPause(appActivity);
            }
        });
    }

    /**
     * Queued data is uploaded before the SDK's exit hook runs.
     */
    public static void onDestroy(){
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DCAgent.uploadNow();
                DCAgent.onKillProcessOrExit();

            }
        });
    }

    public static void setAge(int age) {
        DCAccount.setAge(age);
    }

    public static void setGender(int gender) {
        DCAccount.setGender(gender);
    }

    public static void setAccountType(int type) {
        DCAccount.setAccountType(type);
    }

    public static void addTag(String mac, String ip) {
        DCAccount.addTag(mac, ip);
    }

    public static void removeTag(String mac, String ip) {
        DCAccount.removeTag(mac, ip);
    }

    public static void setGameServer(String server) {
        DCAccount.setGameServer(server);
    }

    public static void setLevel(int level) {
        DCAccount.setLevel(level);
    }

    /**
     * 此函数的作用是在游戏虚拟币发生变化的时候，调用该函数记录当前的虚拟币和游戏角色id。
     *
     * @param coinNum：游戏发行的虚拟币数量，需要大于等于0或者大于0。
     * @param roleId：游戏角色ID。
     */
    public static void setCoinNum(float coinNum, String roleId) {
        // The cast truncates toward zero, so 12.9 coins are recorded as 12.
        DCCoin.setCoinNum((long)coinNum, roleId);
    }

    /**
     * An empty coinInlevel selects the plain gain call. The amounts are truncated the same way, so
     * gain 5.7 with balance 100.2 is sent as 5 and 100. A null level string throws on isEmpty.
     * lost follows the same pattern.
     */
    public static void gain(String roleId, String coinName, float gain, float balance, String coinInlevel) {
        if (coinInlevel.isEmpty()) {
            DCCoin.gain(roleId, coinName, (long)gain, (long)balance);
        }
        else {
            DCCoin.gainInLevel(roleId, coinName, (long)gain, (long)balance, coinInlevel);
        }
    }

    public static void lost(String roleId, String coinName, float lost, float balance, String coinInLevel) {
        if (coinInLevel.isEmpty()) {
            DCCoin.lost(roleId, coinName, (long)lost, (long)balance);
        }
        else {
            DCCoin.lostInLevel(roleId, coinName, (long)lost, (long)balance, coinInLevel);
        }
    }

    /**
     * get, buy and consume share one pattern: an empty inLevel selects the plain SDK call, and any
     * other value selects the InLevel variant.
     */
    public static void get(String itemId, String itemName, int itemCount, String itemType, String inLevel) {
        if (inLevel.isEmpty()) {
            DCItem.get(itemId, itemName, itemCount, itemType);
        }
        else {
            DCItem.getInLevel(itemId, itemName, itemCount, itemType, inLevel);
        }
    }

    public static void buy(String itemId, String itemName, int itemCount, int price, String priceName, String itemType, String inLevel) {
        if (inLevel.isEmpty()) {
            DCItem.buy(itemId, itemName, itemCount, price, priceName, itemType);
        }
        else {
            DCItem.buyInLevel(itemId, itemName, itemCount, price, priceName, itemType, inLevel);
        }
    }

    public static void consume(String itemId, String itemName, int itemCount, String itemType, String inLevel) {
        if (inLevel.isEmpty()) {
            DCItem.consume(itemId, itemName, itemCount, itemType);
        }
        else {
            DCItem.consumeInLevel(itemId, itemName, itemCount, itemType, inLevel);
        }
    }

    public static void begin(String levelId) {
        DCLevels.begin(levelId);
    }

    public static void fail(String levelId, String failReason) {
        DCLevels.fail(levelId, failReason);
    }

    public static void complete(String levelId) {
        DCLevels.complete(levelId);
    }

    /**
     * Unlike the coin methods, currencyAmount is passed as a float, not cast to long, and
     * presentedCurrencyAmount is passed as a String.
     */
    public static void paymentSuccess(String orderId, String currencyType, float currencyAmount, String presentedCurrencyType, String presentedCurrencyAmount, String inLevel) {
        if (inLevel.isEmpty()) {
            DCVirtualCurrency.paymentSuccess(orderId, currencyType, currencyAmount, presentedCurrencyType, presentedCurrencyAmount);
        }
        else {
            DCVirtualCurrency.paymentSuccessInLevel(orderId, currencyType, currencyAmount, presentedCurrencyType, presentedCurrencyAmount, inLevel);
        }
    }



    public static void onEvent(String eventId) {
        DCEvent.onEvent(eventId);
    }

    public static void onEvent(String eventId, String  label) {
        DCEvent.onEvent(eventId, label);
    }

    /**
     * Keys and values are '@'-separated lists matched by position, so keys "a@b" with values "1@2"
     * give {a=1, b=2}. values must split into at least as many parts as keys. String.split drops
     * trailing empty parts, so "a@" yields only ["a"]. A repeated key keeps the later value.
     */
    public static void onEvent(String eventId, String keys, String values) {
        final String[] k = keys.split("@");
        final String[] v = values.split("@");
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < k.length; i++) {
            map.put(k[i], v[i]);
        }

        DCEvent.onEvent(eventId, map);
    }

    public static void onEventCount(String eventId, int  label) {
        DCEvent.onEventCount(eventId, label);
    }

    /**
     * -1 is passed to the SDK as the default value for this key.
     */
    public static int getParameterInt(String paramsKey) {
        return DCConfigParams.getParameterInt(paramsKey, -1);
    }
    
}
