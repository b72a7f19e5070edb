package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Number picker whose starting value may be given before its range: the value is applied again
 * each time the range changes.
 */
public class NumberPicker extends android.widget.NumberPicker {

	private int initValue = 0;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInitValue(int value) {
		initValue = value;
		setValue(value);
	}

	@Override
	public void setMinValue(int minValue) {
		super.setMinValue(minValue);
		setValue(initValue);
	}

	@Override
	public void setMaxValue(int maxValue) {
		super.setMaxValue(maxValue);
		setValue(initValue);
	}

	/**
	 * Lets the user type the value into the picker's field, or only scroll it.
	 */
	public void setManualEditEnabled(boolean enabled) {
		setDescendantFocusability(enabled ? FOCUS_AFTER_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);
	}

	public void setWrapSelector(boolean wrap) {
		setWrapSelectorWheel(wrap);
	}

	public int getPickedValue() {
		return getValue();
	}
}
