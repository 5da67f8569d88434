package com.elmetia.form;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A TextFieldValidator is a class that can validate the contents of a TextView. See LengthValidator and NumericValidator for your reference.
 * 
 * <p>
 * <strong>ValidatorGroup.Validator</strong>
 * </p>
 */
public class TextFieldValidator extends ValidatorGroup implements TextWatcher {
	private TextView view;

	/**
	 * Constructor function.
	 * 
	 * @param view
	 *            The TextView object.
	 */
	public TextFieldValidator(TextView view) {
		this.view = view;
		// Only an EditText gets a change listener; a plain TextView is checked only when refresh()
		// or notifyListeners() is called.
		if (view instanceof EditText) {
			((EditText) view).addTextChangedListener(this);
		}
	}

	/**
	 * Inherited from ValidatorGroup.
	 */
	@Override
	public boolean isValid() {
		boolean valid = true;
		CharSequence text = view.getText();

		ArrayList<Validator> validators = getValidators();
		for (ValidatorGroup.Validator v : validators) {
			// The text is passed as a CharSequence and the constraint is always null; validators
			// stop at the first failure, and an empty list counts as valid.
			valid = v.validate(text, null);
			if (!valid) {
				break;
			}
		}

		return valid;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each edit re-validates the group and pushes the result to every registered controller.
		notifyListeners();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void release() {
		if (view instanceof EditText) {
			((EditText) view).removeTextChangedListener(this);
		}
		this.view = null;
		super.release();
	}
}
