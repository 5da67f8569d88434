/* Stand-in for the DataEye SDK's account calls (com.dataeye, outside code): records them. */
package com.dataeye;

public class DCAccount {
    public static void setAge(int age) {
        DCAgent.record("DCAccount.setAge", age);
    }

    public static void setGender(int gender) {
        DCAgent.record("DCAccount.setGender", gender);
    }

    public static void setAccountType(int type) {
        DCAgent.record("DCAccount.setAccountType", type);
    }

    public static void addTag(String tag, String subTag) {
        DCAgent.record("DCAccount.addTag", tag, subTag);
    }

    public static void removeTag(String tag, String subTag) {
        DCAgent.record("DCAccount.removeTag", tag, subTag);
    }

    public static void setGameServer(String server) {
        DCAgent.record("DCAccount.setGameServer", server);
    }

    public static void setLevel(int level) {
        DCAgent.record("DCAccount.setLevel", level);
    }
}
