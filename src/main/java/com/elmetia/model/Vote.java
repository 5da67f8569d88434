/*
 * A poll attached to a topic. fromJSON reads the totals, makes one VoteCounter per counters
 * element and one VoteOption per options element, and parse wraps that. Each option takes its
 * index from its array position, and that index is also its key.
 */
package com.elmetia.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elmetia.model.Identifiable;

public class Vote implements Identifiable, ItemModel {
	public int topicId;
	public int total;
	public ArrayList<VoteCounter> counters = null;
	public int type;
	public int endTime;
	public ArrayList<VoteOption> options = null;
	public boolean voted = false;

	public static Vote parse(JSONObject json) {
		Vote result = new Vote();
		result.fromJSON(json, null);
		return result;
	}

	/**
	 * One choice in the poll. index is not read from JSON; the enclosing Vote sets it after
	 * parsing.
	 */
	public static class VoteOption implements Identifiable, ItemModel {
		public int index;
		public String desc;
		public String iconUrl;

		public static VoteOption parse(JSONObject json) {
			VoteOption result = new VoteOption();
			result.fromJSON(json, null);
			return result;
		}

		@Override
		public String getKey() {
			return index + "";
		}

		@Override
		public void fromJSON(JSONObject item, String group) {
			if (item != null) {
				desc = item.optString("desc");
				iconUrl = item.optString("icon_url");
			}
		}

	}

	/**
	 * The vote count for one choice; selected is true when "select" is above 0.
	 */
	public static class VoteCounter implements Identifiable, ItemModel {
		public int count;
		public boolean selected; // 当前选项是否已经选择

		public static VoteCounter parse(JSONObject json) {
			VoteCounter result = new VoteCounter();
			result.fromJSON(json, null);
			return result;
		}

		@Override
		public String getKey() {
			return null;
		}

		@Override
		public void fromJSON(JSONObject item, String group) {
			if (item != null) {
				count = item.optInt("count");
				selected = (item.optInt("select") > 0);
			}
		}

	}

	@Override
	public String getKey() {
		return String.valueOf(topicId);
	}

	@Override
	public void fromJSON(JSONObject item, String category) {
		// A null item leaves all fields unchanged.
		if (item != null) {
			topicId = item.optInt("topic_id");
			total = item.optInt("total");
			JSONArray array = item.optJSONArray("counters");
			// counters and options are replaced with new lists on every call and are empty when
			// their arrays are missing.
			counters = new ArrayList<Vote.VoteCounter>();
			if (array != null) {
				VoteCounter voteCounter = null;
				for (int i = 0; i < array.length(); i++) {
					voteCounter = new VoteCounter();
					// A non-object element reaches parse as null and becomes a counter with count
					// 0 that is not selected.
					voteCounter = VoteCounter.parse(array.optJSONObject(i));
					counters.add(voteCounter);
				}
			}
			voted = item.optInt("total") > 0;
			type = item.optInt("type");
			endTime = item.optInt("end_time");
			voted = item.optInt("voted") > 0;
			JSONArray votearray = item.optJSONArray("options");
			options = new ArrayList<Vote.VoteOption>();
			if (votearray != null) {
				VoteOption option = null;
				for (int i = 0; i < votearray.length(); i++) {
					option = new VoteOption();
					option = VoteOption.parse(votearray.optJSONObject(i));
					// For example, the third element gets index 2 and key "2".
					option.index = i;
					options.add(option);
				}
			}

		}
	}

}
