/*
 * Shows a grid of preset date ranges in a dialog and, when one is tapped, works out that range's
 * first and last day from the current date, passes both as yyyy/MM/dd strings to a delegate, and
 * closes. onCreateView builds the grid and registers the fragment as its click listener, onResume
 * sizes the window, and onItemClick maps the tapped position to a range. The delegate has to be
 * set through setDelegate for the result to reach anyone; without it a tap only closes the dialog.
 */
package com.taltetro.acquiringmoney.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.adapter.GridViewDateStampPickerAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateStampPickerDialogFragment extends AppCompatDialogFragment implements AdapterView.OnItemClickListener {
    View mView;
    /**
     * Receives the chosen range; it may stay null, in which case a tap just dismisses the dialog.
     */
    DateStampPickerDialogFragmentDelegate mDelegate;
    GridView mGridViewDateStamp;
    /**
     * onItemClick looks only at the tapped position, so the order of cells this adapter shows
     * decides which range each cell picks.
     */
    GridViewDateStampPickerAdapter mGridViewDateStampPickerAdapter;

    /**
     * Must be called before the user taps a cell, otherwise the result is dropped.
     */
    public void setDelegate(DateStampPickerDialogFragmentDelegate delegate) {
        this.mDelegate = delegate;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Clears the default dialog background so the inflated layout's own background is what
        // shows, and asks for a window without a title bar before the layout is inflated and
        // returned.
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.mView = inflater.inflate(R.layout.dialogfragment_datestamp, container);
        this.mGridViewDateStamp = (GridView) this.mView.findViewById(R.id.gridViewDateStamp);
        this.mGridViewDateStampPickerAdapter = new GridViewDateStampPickerAdapter(this.getActivity());
        this.mGridViewDateStamp.setAdapter(this.mGridViewDateStampPickerAdapter);
        // The fragment itself handles taps, in onItemClick.
        this.mGridViewDateStamp.setOnItemClickListener(this);


        return this.mView;
    }

    @Override
    public void onResume() {
        // Width is fixed at 90% of the screen and height follows the content, e.g. a 1080 px wide
        // screen gives (int)(1080 * 0.9) = 972 px.
        this.getDialog().getWindow().setLayout((int) (this.getResources()
                        .getDisplayMetrics().widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }


    /**
     * Turns a grid position into a begin and end day, both formatted by formater, then reports
     * them and closes. A position outside 0 to 7 falls to default, and the delegate still gets two
     * empty strings.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String timeBegin = "";
        String timeEnd = "";
        SimpleDateFormat formater = new SimpleDateFormat("yyyy/MM/dd");
        //获取当前日期
        Calendar calendar = Calendar.getInstance();
        // Weeks run Sunday to Saturday whatever the locale's first day, so a Sunday begin comes first.
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        switch (position) {
            case 0: // 今天
                timeBegin = formater.format(new Date());
                timeEnd = timeBegin;
                break;
            case 1: //本周
                // Snaps to Sunday and then to Saturday of the current week, so the range covers
                // seven days and includes today.
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                timeBegin = formater.format(calendar.getTime());
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                timeEnd = formater.format(calendar.getTime());
                break;
            case 2: //本月
                //获取月开始日期
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                timeBegin = formater.format(calendar.getTime());
                //获取月最后一天
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                timeEnd = formater.format(calendar.getTime());
                break;
            case 3: // 本季度
                //获得当前月份
                int cuMonth = calendar.get(Calendar.MONTH) + 1;
                //根据季度修改月份
                int quarter = cuMonth / 3;
                // Rounds up to the 1-based quarter: May gives cuMonth 5, and 5 / 3 = 1 with
                // remainder 2, so quarter 2; June gives 6 / 3 = 2 with no remainder, so it stays
                // 2.
                if (cuMonth % 3 != 0) {
                    quarter = quarter + 1;
                }
                //*序号季度*3-3 (加上当前年份) 1季度开始
                calendar.set(Calendar.MONTH, quarter * 3 - 3);
                // quarter * 3 - 3 is the quarter's first zero-based month, index 3 (April) for
                // quarter 2, and day getActualMinimum is the 1st.
                calendar.set(
                        calendar.get(Calendar.YEAR), quarter * 3 - 3, calendar.getActualMinimum(Calendar.DATE));
                timeBegin = formater.format(calendar.getTime());
                //*序号季度*3-1 (加上当前年份) 1季度结束
                calendar.set(Calendar.MONTH, quarter * 3 - 1);
                // quarter * 3 - 1 is the quarter's last zero-based month, index 5 (June) for
                // quarter 2, set to that month's last day from getActualMaximum.
                calendar.set(
                        calendar.get(Calendar.YEAR), quarter * 3 - 1, calendar.getActualMaximum(Calendar.DATE));
                timeEnd = formater.format(calendar.getTime());
                break;

            case 4: //昨天
                // Subtracts 24 hours in milliseconds (86,400,000) from now and formats that
                // instant as yesterday; format accepts the long because DateFormat formats a
                // Number as a time in milliseconds.
                timeBegin = formater.format(System.currentTimeMillis() - (24 * 60 * 60 * 1000));
                timeEnd = timeBegin;
                break;
            case 5: //上周
                // Moving the week field back by one puts the date seven days earlier, and the same
                // Sunday-to-Saturday snap as case 1 then gives the previous week.
                calendar.add(Calendar.WEEK_OF_MONTH, -1);
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                timeBegin = formater.format(calendar.getTime());
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                timeEnd = formater.format(calendar.getTime());
                break;
            case 6: //上月
                // Steps back one month first, then snaps to that month's first day and to its
                // actual last day, so short months end on their real last day.
                calendar.add(Calendar.MONTH, -1);
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                timeBegin = formater.format(calendar.getTime());
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                timeEnd = formater.format(calendar.getTime());
                break;
            case 7: //上季度
                //获得当前月份
                int thisMonth = calendar.get(Calendar.MONTH);
                // season is the 1-based number of the previous quarter: August is thisMonth 7,
                // ceil(8 / 3.0) = 3, and minus 1 gives 2 (April to June). January to March give 0
                // and take the first branch.
                int  season = (int) Math.ceil((thisMonth + 1) / 3d)-1;
                if(season==0){
                    // 上季度为去年第四季度，月份为负时由日历自动换算到上一年
                    calendar.add(Calendar.MONTH,season*3-3);
                    calendar.add(Calendar.YEAR,1);
                    calendar.set(
                            calendar.get(Calendar.YEAR), season * 3 - 3, calendar.getActualMinimum(Calendar.DATE));
                    timeBegin = formater.format(calendar.getTime());
                    calendar.add(Calendar.YEAR,1);
                    calendar.add(Calendar.MONTH,2);
                    calendar.set(
                            calendar.get(Calendar.YEAR), season * 3 - 1, calendar.getActualMaximum(Calendar.DATE));
                    timeEnd = formater.format(calendar.getTime());
                }else{
                    //*序号季度*3-3 (加上当前年份) 1季度开始
                    calendar.set(Calendar.MONTH, season * 3 - 3);
                    // The same month arithmetic as case 3 with season in place of quarter: season
                    // 2 gives month indexes 3 to 5.
                    calendar.set(
                            calendar.get(Calendar.YEAR), season * 3 - 3, calendar.getActualMinimum(Calendar.DATE));
                    timeBegin = formater.format(calendar.getTime());
                    //*序号季度*3-1 (加上当前年份) 1季度结束
                    calendar.set(Calendar.MONTH, season * 3 - 1);
                    calendar.set(
                            calendar.get(Calendar.YEAR), season * 3 - 1, calendar.getActualMaximum(Calendar.DATE));
                    timeEnd = formater.format(calendar.getTime());
                }

                break;
            default:
                break;
        }

        // The delegate is optional; the dialog closes either way.
        if (this.mDelegate != null) {
            this.mDelegate.didSelectDateStamp(timeBegin, timeEnd);
        }

        // Uses the dismiss that tolerates state loss, so a tap arriving after the host has saved
        // its state does not throw.
        this.dismissAllowingStateLoss();
    }

    /**
     * Implemented by the host to receive the chosen range as two formatted date strings, begin
     * first.
     */
    public interface DateStampPickerDialogFragmentDelegate {
        void didSelectDateStamp(String timebegin, String timeend);
    }
}
