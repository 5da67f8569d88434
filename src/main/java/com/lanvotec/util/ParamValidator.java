package com.lanvotec.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Checks values against rules loaded from JSON. Each rule is an object
 * {"name": field, "type": "int"|"number"|"string", "min": n, "max": n, "pattern": regex}; every key
 * but "name" is optional. For strings min and max bound the length, for numbers the value. A field
 * without a rule passes.
 */
public class ParamValidator {

	private final HashMap<String, JSONObject> rules = new HashMap<String, JSONObject>();

	public static ParamValidator create(JSONArray rules) {
		ParamValidator validator = new ParamValidator();
		if (rules != null) {
			validator.loadRules(rules);
		}
		return validator;
	}

	public void loadRules(JSONArray array) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject rule = array.optJSONObject(i);
			if (rule != null && rule.has("name")) {
				rules.put(rule.optString("name"), rule);
			}
		}
	}

	public boolean check(String field, Object value) {
		JSONObject rule = rules.get(field);
		if (rule == null) {
			return true;
		}
		if (value == null) {
			return false;
		}
		String type = rule.optString("type", "string");
		double measure;
		if ("string".equals(type)) {
			String text = value.toString();
			String pattern = rule.optString("pattern", null);
			if (pattern != null && !text.matches(pattern)) {
				return false;
			}
			measure = text.length();
		} else if (value instanceof Number) {
			if ("int".equals(type) && !(value instanceof Integer || value instanceof Long)) {
				return false;
			}
			measure = ((Number) value).doubleValue();
		} else {
			return false;
		}
		if (rule.has("min") && measure < rule.optDouble("min")) {
			return false;
		}
		return !(rule.has("max") && measure > rule.optDouble("max"));
	}
}
