// Stand-in for the LSwitch library, written for this project: the switch the timer page shows.
package com.liys.lswitch;

import android.content.Context;
import android.util.AttributeSet;

public class LSwitch extends BaseSwitch {

    public LSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
