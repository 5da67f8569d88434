package com.elmetia.form;

import java.util.ArrayList;

/**
 * Validator group can validate a content against a list of predefined validators, you need inherit this class and implement isValid() function.
 */
public abstract class ValidatorGroup {
	private ArrayList<Validator> validators = new ArrayList<Validator>();
	private ArrayList<EnableController> listeners = new ArrayList<EnableController>();

	/**
	 * An EnableController can be enabled or disabled by a list of ValidatorGroups. Once the validating result is changed in any group, it will update EnableController's state.
	 * 
	 * @param controller
	 *            The EnableController instance to be updated.
	 */
	void addListener(EnableController controller) {
		// The controller is added once, so a group shared with the same controller is not notified
		// twice per change.
		if (listeners.contains(controller) == false) {
			listeners.add(controller);
		}
	}

	/**
	 * Add a validator to a ValidatorGroup.
	 * 
	 * @param validator
	 *            the validator instance.
	 */
	public void addValidator(Validator validator) {
		// Duplicate validators are ignored, which keeps every validator run only once per
		// isValid() call.
		if (indexOfValidator(validator) < 0) {
			validators.add(validator);
		}
	}

	/**
	 * Compare the input value against a list of validators.
	 * 
	 * @return True if all validators return true. False if any validator return false.
	 */
	abstract public boolean isValid();

	/**
	 * Notify listener that validating result is changed.
	 */
	public void notifyListeners() {
		for (EnableController controller : listeners) {
			// isValid() is evaluated again for each listener, so validators run once per
			// registered controller on every notification.
			controller.updateGroup(this, isValid());
		}
	}

	/**
	 * Remove an validator from ValidatorGroup
	 * 
	 * @param validator
	 *            The validator instance to be removed
	 */
	public void removeValidator(Validator validator) {
		validators.remove(validator);
	}

	/**
	 * Gets the index of a validator.
	 * 
	 * @param validator
	 *            The validator instance
	 * @return the index of the validator.
	 */
	public int indexOfValidator(Validator validator) {
		return this.validators.indexOf(validator);
	}

	/**
	 * Get the validators.
	 * 
	 * @return an ArrayList of all added validators.
	 */
	protected ArrayList<Validator> getValidators() {
		// This returns the live list, not a copy; callers that add or remove items change the
		// group directly.
		return validators;
	}

	/**
	 * Release all resource that this ValidatorGroup used.
	 */
	protected void release() {
		if (this.validators != null) {
			this.validators.clear();
			// After release both lists are null, so adding a validator or listener, or notifying,
			// on a released group throws NullPointerException.
			this.validators = null;
		}
		if (this.listeners != null) {
			this.listeners.clear();
			this.listeners = null;
		}
	}

	/**
	 * A Validator checks a single input. The validators added into a ValidatorGroup are used by the group to decide its valid state.
	 */
	public static interface Validator {

		/**
		 * Validate a input object compare to contraint object.
		 * 
		 * @param input
		 *            The object from a form. Overrided function should cast it to its original class.
		 * @param constraint
		 *            The contraint object in most case refers to extra parameter.
		 * @return True if valid otherwise False.
		 */
		public boolean validate(Object input, Object constraint);
	}
}
