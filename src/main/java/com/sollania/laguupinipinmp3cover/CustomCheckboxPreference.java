/*
 * Checkbox preference that changes only how its row is bound, while its four constructors pass
 * straight through to CheckBoxPreference.
 */
package com.sollania.laguupinipinmp3cover;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{

    public CustomCheckboxPreference(Context context)
    {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // lets the title wrap over several lines
	@Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        // The superclass binds the row first, so the title view exists and holds its text before
        // it is changed.
        super.onBindViewHolder(holder);

        TextView titleView = (TextView)holder.findViewById(android.R.id.title);
        // Layouts without the standard title id return null here and are left as they are.
        if (titleView != null)
        {
            titleView.setSingleLine(false);
        }
    }
}
