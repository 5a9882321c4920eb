package com.fenvara.quartzlamp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.fenvara.quartzlamp.R;

/**
 * A day of the week on the timer page: a clickable label, filled when the day is chosen.
 */
public class WeekBtn extends TextView {

    public WeekBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setSelect(false);
    }

    public void setWeekString(String week) {
        setText(week);
    }

    public void setSelect(boolean select) {
        setSelected(select);
        setBackgroundResource(select ? R.color.selected : R.color.unselected);
        setTextColor(select ? 0xFFFFFFFF : 0xFF000000);
    }
}
