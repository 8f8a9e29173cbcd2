/*
 * Checkbox preference whose title may wrap onto several lines: after the default binding, the
 * title view is found and its single-line setting is turned off.
 */
package com.elvolio;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		TextView titleTextView = (TextView) holder.findViewById(android.R.id.title);
		// The lookup gives null when the bound layout has no view with the title id, and that case
		// is skipped.
		if (titleTextView != null) {
			titleTextView.setSingleLine(false);
		}
	}
}
