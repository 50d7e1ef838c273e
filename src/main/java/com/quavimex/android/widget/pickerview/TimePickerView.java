package com.quavimex.android.widget.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.quavimex.android.R;
import com.quavimex.android.widget.pickerview.adapter.NumericWheelAdapter;
import com.quavimex.android.widget.pickerview.lib.WheelView;
import com.quavimex.android.widget.pickerview.listener.CustomListener;
import com.quavimex.android.widget.pickerview.listener.OnItemSelectedListener;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker: year, month and day wheels in a dialog, kept inside a date range. The wheels sit
 * in the layout given to Builder.setLayoutRes, which must hold WheelViews with the ids year, month
 * and day, or else in the picker's own layout with a Done button. returnData() hands the chosen
 * date to the OnTimeSelectListener.
 */
public class TimePickerView {

    private final Builder mBuilder;
    private final Dialog mDialog;
    private final WheelView mYearWheel;
    private final WheelView mMonthWheel;
    private final WheelView mDayWheel;
    private final Calendar mStartDate;
    private final Calendar mEndDate;

    private TimePickerView(Builder builder) {
        mBuilder = builder;
        Context context = builder.context;
        mStartDate = builder.startDate != null ? builder.startDate : dateOf(1900, 0, 1);
        mEndDate = builder.endDate != null ? builder.endDate : dateOf(2100, 11, 31);

        View root;
        if (builder.layoutRes != 0) {
            root = LayoutInflater.from(context).inflate(builder.layoutRes, null);
            if (builder.customListener != null) {
                builder.customListener.customLayout(root);
            }
        } else {
            root = LayoutInflater.from(context).inflate(R.layout.pickerview_time, null);
            root.findViewById(R.id.pickerview_submit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnData();
                    dismiss();
                }
            });
        }
        mYearWheel = root.findViewById(R.id.year);
        mMonthWheel = root.findViewById(R.id.month);
        mDayWheel = root.findViewById(R.id.day);
        WheelView[] wheels = {mYearWheel, mMonthWheel, mDayWheel};
        for (int i = 0; i < wheels.length; i++) {
            wheels[i].setCyclic(builder.cyclic);
            wheels[i].setDividerColor(builder.dividerColor);
            wheels[i].setVisibility(builder.type.length > i && builder.type[i] ? View.VISIBLE : View.GONE);
        }
        // A new year or month changes which months and days exist, so the wheels after it are
        // rebuilt, keeping the chosen value where it still exists.
        mYearWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                int day = getValue(mDayWheel);
                updateMonthWheel(getValue(mMonthWheel));
                updateDayWheel(day);
            }
        });
        mMonthWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                updateDayWheel(getValue(mDayWheel));
            }
        });
        setDate(builder.date != null ? builder.date : Calendar.getInstance());

        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(root);
        // Not a dialog: a full-width sheet at the bottom of the screen.
        if (!builder.dialog && mDialog.getWindow() != null) {
            mDialog.getWindow().setGravity(Gravity.BOTTOM);
            mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private static Calendar dateOf(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    private static int getValue(WheelView wheel) {
        return wheel.getAdapter().getItem(wheel.getCurrentItem());
    }

    /**
     * Shows date on the wheels; a date outside the range shows the nearest end of it.
     */
    public void setDate(Calendar date) {
        Calendar shown = date;
        if (date.before(mStartDate)) {
            shown = mStartDate;
        } else if (date.after(mEndDate)) {
            shown = mEndDate;
        }
        int startYear = mStartDate.get(Calendar.YEAR);
        mYearWheel.setAdapter(new NumericWheelAdapter(startYear, mEndDate.get(Calendar.YEAR)));
        mYearWheel.setCurrentItem(shown.get(Calendar.YEAR) - startYear);
        updateMonthWheel(shown.get(Calendar.MONTH) + 1);
        updateDayWheel(shown.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Months run 1 to 12, cut to the range in its first and last year.
     */
    private void updateMonthWheel(int month) {
        int year = getValue(mYearWheel);
        int min = year == mStartDate.get(Calendar.YEAR) ? mStartDate.get(Calendar.MONTH) + 1 : 1;
        int max = year == mEndDate.get(Calendar.YEAR) ? mEndDate.get(Calendar.MONTH) + 1 : 12;
        mMonthWheel.setAdapter(new NumericWheelAdapter(min, max));
        mMonthWheel.setCurrentItem(Math.max(min, Math.min(max, month)) - min);
    }

    /**
     * Days run from 1 to the month's length, cut to the range in its first and last month.
     */
    private void updateDayWheel(int day) {
        int year = getValue(mYearWheel);
        int month = getValue(mMonthWheel);
        boolean firstMonth = year == mStartDate.get(Calendar.YEAR) && month == mStartDate.get(Calendar.MONTH) + 1;
        boolean lastMonth = year == mEndDate.get(Calendar.YEAR) && month == mEndDate.get(Calendar.MONTH) + 1;
        int min = firstMonth ? mStartDate.get(Calendar.DAY_OF_MONTH) : 1;
        int max = dateOf(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        if (lastMonth) {
            max = Math.min(max, mEndDate.get(Calendar.DAY_OF_MONTH));
        }
        mDayWheel.setAdapter(new NumericWheelAdapter(min, max));
        mDayWheel.setCurrentItem(Math.max(min, Math.min(max, day)) - min);
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    /**
     * Sends the chosen date (at midnight) to the listener. There is no clicked view to pass, so
     * the listener's view is null.
     */
    public void returnData() {
        if (mBuilder.listener != null) {
            Date date = dateOf(getValue(mYearWheel), getValue(mMonthWheel) - 1, getValue(mDayWheel)).getTime();
            mBuilder.listener.onTimeSelect(date, null);
        }
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private Calendar date;
        private Calendar startDate;
        private Calendar endDate;
        private int layoutRes;
        private CustomListener customListener;
        private boolean[] type = {true, true, true, false, false, false};
        private int dividerColor = 0xFFD5D5D5;
        private boolean dialog;
        private boolean cyclic = true;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setDate(Calendar date) {
            this.date = date;
            return this;
        }

        public Builder setRangDate(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        /**
         * The layout must hold WheelViews with the ids year, month and day; customListener gets
         * the inflated layout to set up its own views.
         */
        public Builder setLayoutRes(int layoutRes, CustomListener customListener) {
            this.layoutRes = layoutRes;
            this.customListener = customListener;
            return this;
        }

        /**
         * Which wheels show: year, month, day (further entries, for time wheels, are not used).
         */
        public Builder setType(boolean[] type) {
            this.type = type;
            return this;
        }

        /**
         * The wheels carry no unit labels, so there is no label to place and this changes nothing.
         */
        public Builder isCenterLabel(boolean centerLabel) {
            return this;
        }

        public Builder setDividerColor(int dividerColor) {
            this.dividerColor = dividerColor;
            return this;
        }

        /**
         * True: a centred dialog; false: a full-width sheet at the bottom.
         */
        public Builder isDialog(boolean dialog) {
            this.dialog = dialog;
            return this;
        }

        public Builder isCyclic(boolean cyclic) {
            this.cyclic = cyclic;
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }
}
