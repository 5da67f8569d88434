package com.elmetia.form;

/**
 * NumericValidator can check a string input upon a type. Current it can checkPositiveIntegral and Integer.
 */
public class NumericValidator implements ValidatorGroup.Validator {

	private int type;

	/**
	 * Constructor function.
	 * 
	 * @param type
	 *            The check type for input string: 1 accepts any value parsable as a long, 2 accepts digits only.
	 */
	public NumericValidator(int type) {
		this.type = type;
	}

	/**
	 * Check the txt as a positive integral.
	 * 
	 * @param txt
	 *            Input string.
	 * @return result.
	 */
	private boolean checkPositiveIntegral(String txt) {
		if (txt != null) {
			final int length = txt.length();
			for (int i = 0; i < length; i++) {
				char ch = txt.charAt(i);

				// Character.isDigit also accepts non-ASCII digits, and an empty string passes this
				// check because the loop never runs.
				if (!Character.isDigit(ch)) {
					return false;
				}
			}

			return true;
		}
		return false;
	}

	@Override
	public boolean validate(Object input, Object constraint) {

		boolean isNumeric = false;
		if (input == null) {
			return false;
		}

		switch (type) {
		case 2:
			isNumeric = checkPositiveIntegral(input.toString());
			break;
		// Long.parseLong accepts a leading sign and rejects an empty string, so "-5" passes here
		// while "" fails.
		case 1:
			try {
				String strNum = input.toString();
				Long.parseLong(strNum);
				isNumeric = true;
			} catch (Exception e) {
			}
			break;
		}

		// Any type other than 1 or 2 makes every input invalid.
		return isNumeric;
	}
}
