package com.zendeno.apps.myliveshapes;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference that stores the chosen entry value as an int, the type the wallpaper engine
 * reads for "max_shapes" and "shapes_color".
 */
public class IntListPreference extends ListPreference {

	public IntListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		return persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		return shouldPersist() ? String.valueOf(getPersistedInt(0)) : defaultReturnValue;
	}
}
