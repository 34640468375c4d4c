// Small working replacement of the calendar library (com.p_v.flexiblecalendar), written from its
// callers: a calendar cell is a TextView; FlexibleCalendarView sets its day number.
package com.p_v.flexiblecalendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class BaseCellView extends TextView {
    /** cellType of today's cell (unless it is the selected one). */
    public static final int TODAY = 0;
    /** cellType of any other day of the shown month. */
    public static final int REGULAR = 1;
    /** cellType of the selected day's cell. */
    public static final int SELECTED = 4;

    public BaseCellView(Context context) {
        super(context);
    }

    public BaseCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
