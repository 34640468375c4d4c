// Small working replacement of the calendar library (com.p_v.flexiblecalendar), written from its
// callers: a weekday header and a month grid (weeks start on Sunday) of cells that the app's
// CalendarView makes; a tap selects a day, moves change the shown month. Months are 0-based.
package com.p_v.flexiblecalendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.p_v.flexiblecalendar.view.BaseCellView;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

public class FlexibleCalendarView extends LinearLayout {

    public interface CalendarView {
        /** cellType: BaseCellView.TODAY, REGULAR or SELECTED. */
        BaseCellView getCellView(int position, View convertView, ViewGroup parent, int cellType);

        /** null: a TextView shows getDayOfWeekDisplayValue (dayOfWeek Calendar.SUNDAY..SATURDAY). */
        BaseCellView getWeekdayCellView(int position, View convertView, ViewGroup parent);

        String getDayOfWeekDisplayValue(int dayOfWeek, String defaultValue);
    }

    public interface OnDateClickListener {
        void onDateClick(int year, int month, int day);
    }

    public interface OnMonthChangeListener {
        /** direction: -1 to an earlier month, +1 to a later one. */
        void onMonthChange(int year, int month, int direction);
    }

    private CalendarView calendarView;
    private OnDateClickListener dateClickListener;
    private OnMonthChangeListener monthChangeListener;
    private int year = Calendar.getInstance().get(Calendar.YEAR);
    private int month = Calendar.getInstance().get(Calendar.MONTH);
    private Calendar selected;

    public FlexibleCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setCalendarView(CalendarView calendarView) {
        this.calendarView = calendarView;
        redraw();
    }

    public void setOnDateClickListener(OnDateClickListener listener) {
        dateClickListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        monthChangeListener = listener;
    }

    public void moveToPreviousMonth() {
        moveTo(year, month - 1);
    }

    public void moveToNextMonth() {
        moveTo(year, month + 1);
    }

    public void goToCurrentMonth() {
        Calendar now = Calendar.getInstance();
        moveTo(now.get(Calendar.YEAR), now.get(Calendar.MONTH));
    }

    public void selectDate(Date date) {
        selected = Calendar.getInstance();
        selected.setTime(date);
        moveTo(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH));
    }

    private void moveTo(int y, int m) {
        int direction = Integer.signum(y * 12 + m - (year * 12 + month));
        year = y + Math.floorDiv(m, 12);
        month = Math.floorMod(m, 12);
        redraw();
        if (direction != 0 && monthChangeListener != null) {
            monthChangeListener.onMonthChange(year, month, direction);
        }
    }

    private void redraw() {
        removeAllViews();
        if (calendarView == null) {
            return;
        }
        String[] names = new DateFormatSymbols().getShortWeekdays();
        LinearLayout row = newRow();
        for (int i = 0; i < 7; i++) {
            View cell = calendarView.getWeekdayCellView(i, null, row);
            if (cell == null) {
                String text = calendarView.getDayOfWeekDisplayValue(i + 1, names[i + 1]);
                TextView tv = new TextView(getContext());
                tv.setText(text != null ? text : names[i + 1]);
                tv.setGravity(Gravity.CENTER);
                cell = tv;
            }
            row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        final int y = year, m = month;
        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(y, m, 1);
        int blanks = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int position = 0; position < (blanks + days + 6) / 7 * 7; position++) {
            if (position % 7 == 0) {
                row = newRow();
            }
            final int day = position - blanks + 1;
            int type = isDay(selected, y, m, day) ? BaseCellView.SELECTED
                    : isDay(Calendar.getInstance(), y, m, day) ? BaseCellView.TODAY : BaseCellView.REGULAR;
            // a blank before the 1st or after the last day is an empty cell of the same height
            View cell = calendarView.getCellView(position, null, row, type);
            cell.setVisibility(INVISIBLE);
            if (day >= 1 && day <= days) {
                cell.setVisibility(VISIBLE);
                ((TextView) cell).setText(String.valueOf(day));
                cell.setSelected(type == BaseCellView.SELECTED);
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selected = Calendar.getInstance();
                        selected.set(y, m, day);
                        redraw();
                        if (dateClickListener != null) {
                            dateClickListener.onDateClick(y, m, day);
                        }
                    }
                });
            }
            row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private static boolean isDay(Calendar c, int y, int m, int day) {
        return c != null && c.get(Calendar.YEAR) == y && c.get(Calendar.MONTH) == m
                && c.get(Calendar.DAY_OF_MONTH) == day;
    }
}
