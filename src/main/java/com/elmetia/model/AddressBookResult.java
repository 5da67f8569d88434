/*
 * Maps one address-book match: the phone number, region code and friend flag, plus the matched
 * user's id and nickname, which are written into a profile created by the constructor.
 */
package com.elmetia.model;

import com.elmetia.model.Identifiable;

import org.json.JSONObject;

public class AddressBookResult implements Identifiable, ItemModel
{
    public CheckableItem profile;

    public String phoneNumber;

    public int contactFlag;
    
    public boolean selected = false;

    public String phoneDisplay;

    public String regionCode;
    
    public int friendStatus;


    public AddressBookResult()
    {
        // The profile is created up front because fromJSON writes into it without a null check.
        this.profile = new CheckableItem();
    }

    @Override
    public void fromJSON(JSONObject json, String payload)
    {
        if (json != null)
        {
            // Only these five keys are read. contactFlag, selected and phoneDisplay are left for
            // other code to set.
            phoneNumber = json.optString("phone_number");
            regionCode = json.optString("phone_regioncode");
            profile.userId = json.optString("user_id");
            profile.nickname = json.optString("nickname");
            friendStatus = json.optInt("is_friend");
        }
    }

    @Override
    public String getKey() {
        // A null key means these results carry no identity for Identifiable lookups.
        return null;
    }
}
