package com.selsavel.ess;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Robolectric's own AbsSpinner shadow calls the selection listener at once inside setSelection, and
 * the framework calls it again after layout; a device calls it once, after layout. This shadow
 * leaves the framework's code alone, so that the screens' spinners behave as on a device.
 */
@Implements(AbsSpinner.class)
public class RealAbsSpinner extends ShadowAdapterView {
}
