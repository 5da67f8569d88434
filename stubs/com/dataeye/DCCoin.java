/* Stand-in for the DataEye SDK's coin calls (com.dataeye, outside code): records them. */
package com.dataeye;

public class DCCoin {
    public static void setCoinNum(long coinNum, String roleId) {
        DCAgent.record("DCCoin.setCoinNum", coinNum, roleId);
    }

    public static void gain(String roleId, String coinName, long gain, long balance) {
        DCAgent.record("DCCoin.gain", roleId, coinName, gain, balance);
    }

    public static void gainInLevel(String roleId, String coinName, long gain, long balance, String level) {
        DCAgent.record("DCCoin.gainInLevel", roleId, coinName, gain, balance, level);
    }

    public static void lost(String roleId, String coinName, long lost, long balance) {
        DCAgent.record("DCCoin.lost", roleId, coinName, lost, balance);
    }

    public static void lostInLevel(String roleId, String coinName, long lost, long balance, String level) {
        DCAgent.record("DCCoin.lostInLevel", roleId, coinName, lost, balance, level);
    }
}
