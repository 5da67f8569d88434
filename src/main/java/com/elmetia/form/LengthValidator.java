package com.elmetia.form;

/**
 * 
 * LengthValidator is validator that check the length of string in a input. It can check for a min and max length of com.elmetia.form.LengthValidator is a widely used validator for any TextView.
 */
public class LengthValidator implements ValidatorGroup.Validator {

	private int minLength = 0;
	private int maxLength = 0;
	private int exactLength = 0;

	/**
	 * The constructor function.
	 * 
	 * @param minLength
	 *            The min length of string.
	 * @param maxLength
	 *            The max length of string.
	 */
	public LengthValidator(int minLength, int maxLength) {
		this.minLength = minLength;
		this.maxLength = maxLength;
	}

	/**
	 * If string length should be a specific number, use this constructor function.
	 * 
	 * @param exactLength
	 *            The fixed length of string.
	 */
	public LengthValidator(int exactLength) {
		this.exactLength = exactLength;
	}

	@Override
	public boolean validate(Object input, Object constraint) {
		boolean valid = false;
		if (input == null) {
			return false;
		}

		final int stringLength = input.toString().length();
		// A value of 0 means "unset", so exact length 0 cannot be required and min or max 0 means
		// no bound. For example, (0, 10) accepts 0 to 10 characters.
		if (exactLength != 0) {
			valid = (stringLength == exactLength);
		} else {
			int meetsMin = 0;
			int meetsMax = 0;
			if (minLength != 0) {
				meetsMin = stringLength >= minLength ? 1 : 0;
			} else {
				meetsMin = 1;
			}
			if (maxLength != 0) {
				meetsMax = stringLength <= maxLength ? 1 : 0;
			} else {
				meetsMax = 1;
			}

			// Both bounds must hold. For example, with (3, 5), a length of 4 passes and a length
			// of 6 fails.
			valid = meetsMin * meetsMax == 1;
		}
		return valid;
	}

}
