/*
 * Reads a "tips" string array into search suggestions, each with type 2.
 */
package com.elmetia.model;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipList implements ItemModel
{

	public ArrayList<SearchSuggestion> tips;
	
	@Override
	public void fromJSON(JSONObject json, String payload)
	{
		JSONArray array;
		try
		{
			// A missing or non-array "tips" throws here and is only printed, leaving tips as it
			// was.
			array = json.getJSONArray("tips");
			tips = new ArrayList<SearchSuggestion>();
			for(int i=0;i<array.length();i++)
            {
				// Each element must be a string; other types fail this cast.
				String temp = (String) array.get(i);
				// Empty strings are skipped: ["a","","b"] gives two suggestions.
				if(!TextUtils.isEmpty(temp))
				{
					SearchSuggestion q = new SearchSuggestion();
					q.type = 2;
					q.text = temp;
					
					tips.add(q);
				}
            }
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
	}

}
