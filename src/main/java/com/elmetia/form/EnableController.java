package com.elmetia.form;

import java.util.ArrayList;

/**
 * Enable controller is used to manage the enable state of view or control upon a serial of ValidatorGroup. If a EnableController contains more than one ValidatorGroup, only all groups return true,
 * the view or control will be enabled.
 */
public abstract class EnableController {

	private ArrayList<ValidatorGroup> groups = new ArrayList<ValidatorGroup>();
	private int enabledMask;

	/**
	 * More than one ValidatorGroup will affect to EnabledController. Every group will be labled as a different bit in enabledMask
	 * 
	 * @param groupIndex
	 *            The position of group in groups.
	 * @param valid
	 *            True if group is valid, otherwise it set to false.
	 */
	private void updateBit(int groupIndex, boolean valid) {
		if (groupIndex != -1) {
			if (valid) {
				// A cleared bit means the group at this index is valid; the controller is enabled
				// only while every bit is clear.
				enabledMask = enabledMask & ~(0x1 << groupIndex);
			} else {
				// The index is used as a shift count on an int, so only the first 32 groups get
				// distinct bits; index 32 wraps to bit 0.
				enabledMask = enabledMask | (0x1 << groupIndex);
			}
		}
	}

	/**
	 * Releases the resource used in this controller.
	 */
	protected void onRelease() {

	}

	/**
	 * Add a ValidatorGroup in EnableController.
	 * 
	 * @param group
	 *            The instance of ValidatorGroup.
	 */
	public void addGroup(ValidatorGroup group) {
		groups.add(group);
		group.addListener(this);
		// A new group starts as invalid. For example, adding a third group sets bit 2, giving
		// 0b100, which keeps the view disabled until that group reports valid.
		enabledMask = enabledMask | (0x1 << (groups.size() - 1));
	}

	/**
	 * The ValidatorGroup call this function to inform that the validating result is changed.
	 * 
	 * @param group
	 *            The instance of ValidatorGroup.
	 * @param valid
	 *            The valid result of group.
	 */
	protected void updateGroup(ValidatorGroup group, boolean valid) {
		// A group that is not in the list gives -1, which updateBit ignores, but the enabled state
		// is still reapplied.
		int index = groups.indexOf(group);
		updateBit(index, valid);
		setEnabledState(enabledMask == 0);
	}

	/**
	 * Set the view enabled or disable.
	 * 
	 * @param enabled
	 *            Enabled state.
	 */
	abstract protected void setEnabledState(boolean enabled);

	/**
	 * Call isValid() in each group to vaildate the view, then display.
	 */
	public void refresh() {
		int count = 0;
		for (ValidatorGroup group : groups) {
			boolean groupValid = group.isValid();
			// The position in the loop matches the bit index used by addGroup, because groups are
			// only ever appended.
			updateBit(count, groupValid);
			count++;
		}

		setEnabledState(enabledMask == 0);
	}

	/**
	 * Release resource.
	 */
	public void dispose() {
		onRelease();

		if (groups != null) {
			for (ValidatorGroup group : groups) {
				group.release();
			}
			// After dispose the groups list is null, so addGroup, refresh or updateGroup on this
			// controller throws NullPointerException.
			groups = null;
		}
	}
}
