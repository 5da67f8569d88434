/*
 * Two integer ids, each under two names: f and panelScaleNumerator copy the numerator entry, g and
 * panelScaleDenominator the denominator entry.
 */
package com.elmetia.res.ids;

import com.elmetia.res.R;

/**
 * Resource ids (integers) under the names the code uses; each stands for its entry in R.
 */
public final class IntegerIds {
    public static final int f = R.integer.kt_panel_scale_numerator;
    public static final int g = R.integer.kt_panel_scale_denominator;
    public static final int panelScaleDenominator = R.integer.kt_panel_scale_denominator;
    public static final int panelScaleNumerator = R.integer.kt_panel_scale_numerator;

    private IntegerIds() {
    }
}
