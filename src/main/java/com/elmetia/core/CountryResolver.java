/*
 * Both lookups parse one comma-separated table in which each entry is a two-letter ISO code
 * followed by its dial code. Every match builds a fresh Country, so callers never share instances.
 */
package com.elmetia.core;

import android.content.Context;
import android.text.TextUtils;

import com.elmetia.model.Country;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Countries with their telephone dial codes. A Country holds the display name in title, the
 * dial code in subtitle and the ISO 3166 code in label.
 */
public class CountryResolver {
	private static final String DIAL_CODES = "CN86,HK852,MO853,TW886,US1,CA1,GB44,JP81,KR82,SG65,MY60,TH66,VN84,PH63,ID62,IN91,"
			+ "PK92,BD880,LK94,NP977,MM95,KH855,LA856,MN976,KZ7,RU7,UA380,BY375,PL48,CZ420,SK421,HU36,RO40,BG359,GR30,TR90,"
			+ "DE49,FR33,IT39,ES34,PT351,NL31,BE32,LU352,CH41,AT43,IE353,DK45,SE46,NO47,FI358,IS354,EE372,LV371,LT370,"
			+ "HR385,SI386,RS381,BA387,MK389,AL355,CY357,MT356,IL972,JO962,LB961,SY963,IQ964,IR98,SA966,AE971,QA974,KW965,"
			+ "BH973,OM968,YE967,AF93,EG20,MA212,DZ213,TN216,LY218,NG234,GH233,KE254,ET251,TZ255,UG256,ZA27,ZW263,ZM260,"
			+ "AO244,CM237,CI225,SN221,MX52,GT502,CU53,DO1,JM1,PA507,CR506,CO57,VE58,PE51,EC593,BO591,CL56,AR54,UY598,"
			+ "PY595,BR55,AU61,NZ64,FJ679,PG675";

	public static ArrayList<Country> getCountries(Context context) {
		ArrayList<Country> countries = new ArrayList<Country>();
		for (String entry : DIAL_CODES.split(",")) {
			// The first two characters are the ISO code and the rest is the dial code: "GB44"
			// gives label "GB" and subtitle "44".
			countries.add(create(entry.substring(0, 2), entry.substring(2)));
		}
		return countries;
	}

	/**
	 * The country of an ISO code or of a dial code (the phone region code a login keeps); China
	 * when the code is empty or unknown.
	 */
	public static Country find(Context context, String iso) {
		// Uppercasing with Locale.US keeps the match independent of the device language, so "gb"
		// matches "GB".
		String code = TextUtils.isEmpty(iso) ? "" : iso.toUpperCase(Locale.US);
		for (String entry : DIAL_CODES.split(",")) {
			// A two-character code matches an entry's ISO prefix; anything else must equal a whole
			// dial code. "1" returns US, the first entry with that code, and "" matches nothing
			// because every entry has digits.
			if ((entry.startsWith(code) && code.length() == 2) || entry.substring(2).equals(code)) {
				return create(entry.substring(0, 2), entry.substring(2));
			}
		}
		return create("CN", "86");
	}

	private static Country create(String iso, String dialCode) {
		Country country = new Country();
		country.label = iso;
		country.subtitle = dialCode;
		// The country name is in the device's default language.
		country.title = new Locale("", iso).getDisplayCountry();
		return country;
	}
}
