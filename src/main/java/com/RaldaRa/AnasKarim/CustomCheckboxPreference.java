/*
 * Lets a checkbox preference's title wrap onto several lines: each time a row is bound, the
 * superclass binds it first, then the title view is found by the platform title id and its
 * single-line mode is turned off; the four constructors only forward to the superclass.
 */
package com.RaldaRa.AnasKarim;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/** A checkbox preference whose title may wrap onto several lines
 *  instead of being kept to a single line. */
@SuppressWarnings("unused")
public class CustomCheckboxPreference extends CheckBoxPreference {

	public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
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
		// A row layout without a view of this id gives null, and the check below then leaves the
		// row unchanged.
		TextView titleView = (TextView) holder.findViewById(android.R.id.title);
		if (titleView != null)
			titleView.setSingleLine(false);
	}
}
