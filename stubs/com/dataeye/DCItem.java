/* Stand-in for the DataEye SDK's item calls (com.dataeye, outside code): records them. */
package com.dataeye;

public class DCItem {
    public static void get(String itemId, String itemName, int count, String type) {
        DCAgent.record("DCItem.get", itemId, itemName, count, type);
    }

    public static void getInLevel(String itemId, String itemName, int count, String type, String level) {
        DCAgent.record("DCItem.getInLevel", itemId, itemName, count, type, level);
    }

    public static void buy(String itemId, String itemName, int count, int price, String priceName, String type) {
        DCAgent.record("DCItem.buy", itemId, itemName, count, price, priceName, type);
    }

    public static void buyInLevel(String itemId, String itemName, int count, int price, String priceName,
                                  String type, String level) {
        DCAgent.record("DCItem.buyInLevel", itemId, itemName, count, price, priceName, type, level);
    }

    public static void consume(String itemId, String itemName, int count, String type) {
        DCAgent.record("DCItem.consume", itemId, itemName, count, type);
    }

    public static void consumeInLevel(String itemId, String itemName, int count, String type, String level) {
        DCAgent.record("DCItem.consumeInLevel", itemId, itemName, count, type, level);
    }
}
