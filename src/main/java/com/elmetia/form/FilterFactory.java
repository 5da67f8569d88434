/*
 * Builds stateless validators that judge the input's toString text, so any object can be checked;
 * null input always fails.
 */
package com.elmetia.form;

import android.util.Patterns;

/**
 * Ready-made validators for text fields.
 */
public class FilterFactory {

	/**
	 * Accepts non-empty text without white space (accounts, phone numbers, passwords, codes).
	 */
	public static ValidatorGroup.Validator createDefault() {
		return new ValidatorGroup.Validator() {
			public boolean validate(Object input, Object constraint) {
				// (?s) lets . cross line breaks, so white space anywhere rejects: "abc" passes,
				// while "a b", "a\nb" and "" fail.
				return input != null && input.toString().length() > 0 && !input.toString().matches("(?s).*\\s.*");
			}
		};
	}

	/**
	 * Accepts text that is not only white space.
	 */
	public static ValidatorGroup.Validator notBlank() {
		return new ValidatorGroup.Validator() {
			public boolean validate(Object input, Object constraint) {
				// trim strips leading and trailing spaces and control characters, so "  " fails
				// and " a " passes.
				return input != null && input.toString().trim().length() > 0;
			}
		};
	}

	/**
	 * Accepts an e-mail address.
	 */
	public static ValidatorGroup.Validator emailRule() {
		return new ValidatorGroup.Validator() {
			public boolean validate(Object input, Object constraint) {
				return input != null && Patterns.EMAIL_ADDRESS.matcher(input.toString()).matches();
			}
		};
	}
}
