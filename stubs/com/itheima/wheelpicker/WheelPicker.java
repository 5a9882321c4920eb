// Stand-in for the WheelPicker library, written for this project: a wheel of items on
// android.widget.NumberPicker, with the members the app calls.
package com.itheima.wheelpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.List;

public class WheelPicker extends NumberPicker {

    public interface OnWheelChangeListener {
        void onWheelScrolled(int offset);

        void onWheelSelected(int position);

        void onWheelScrollStateChanged(int state);
    }

    private OnWheelChangeListener listener;

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the items as text; the position stays where it was, within the new items. */
    public void setData(List<?> data) {
        String[] items = new String[data.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(data.get(i));
        }
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(items.length - 1);
        setDisplayedValues(items);
    }

    public int getCurrentItemPosition() {
        return getValue();
    }

    public void setSelectedItemPosition(int position) {
        setValue(position);
    }

    public void setOnWheelChangeListener(OnWheelChangeListener listener) {
        this.listener = listener;
        setOnValueChangedListener((picker, oldVal, newVal) -> listener.onWheelSelected(newVal));
        setOnScrollListener((view, scrollState) -> listener.onWheelScrollStateChanged(scrollState));
    }

    @Override
    public void scrollBy(int x, int y) {
        super.scrollBy(x, y);
        if (y != 0 && listener != null) {
            listener.onWheelScrolled(y);
        }
    }
}
