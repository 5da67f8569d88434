/*
 * Both public methods go through convert, which maps each char to the first pinyin reading
 * pinyin4j gives, or to just its initial. Any char without a reading is kept, upper-cased.
 */
package com.elmetia.tools;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * Pinyin of Chinese names, for sorting and for searching by initials. Other characters are kept
 * as they are.
 */
public class PinyinUtils {

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

	static {
		// Upper case with no tone marks, so keys compare as plain capital letters.
		FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	private static String convert(String text, boolean initialsOnly) {
		if (text == null || text.length() == 0) {
			// Both public methods return null for a null or empty text.
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String[] pinyin = null;
			try {
				// A failed lookup leaves pinyin null, which falls through to keeping the char.
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			} catch (Exception e) {
				// not convertible: kept as it is
			}
			if (pinyin != null && pinyin.length > 0) {
				// Only the first reading of a char with several readings is used.
				sb.append(initialsOnly ? pinyin[0].substring(0, 1) : pinyin[0]);
			} else {
				// Example: "a张" gives "AZHANG" as a sort key and "AZ" as initials.
				sb.append(Character.toUpperCase(c));
			}
		}
		return sb.toString();
	}

	/**
	 * The upper-case first letters of each character's pinyin, e.g. "张三" gives "ZS".
	 */
	public static String toPinyinInitials(String text) {
		return convert(text, true);
	}

	/**
	 * The name spelt in upper-case pinyin, e.g. "张三" gives "ZHANGSAN"; null for an empty name.
	 */
	public static String getSortKey(String name) {
		return convert(name, false);
	}
}
