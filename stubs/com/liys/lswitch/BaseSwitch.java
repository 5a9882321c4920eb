// Stand-in for the LSwitch library, written for this project: a switch view that toggles on
// click and keeps its on state as the view's selected state.
package com.liys.lswitch;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class BaseSwitch extends View {

    public interface OnCheckedListener {
        void onChecked(boolean isChecked);
    }

    private OnCheckedListener onCheckedListener;

    public BaseSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setSelected(false);
        setOnClickListener(v -> {
            setSelected(!isSelected());
            if (onCheckedListener != null) {
                onCheckedListener.onChecked(isSelected());
            }
        });
    }

    public void setOnCheckedListener(OnCheckedListener onCheckedListener) {
        this.onCheckedListener = onCheckedListener;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setBackgroundColor(selected ? Color.rgb(0x2e, 0x7d, 0x32) : Color.LTGRAY);
    }
}
