/*
 * Builds the day cells of a month grid for picking a fulfillment date, and styles each cell from
 * CheckoutManager's available choices and current selection, both read once in the constructor.
 * fillMonth lays out the month in Sunday-first columns, with leading days of the previous month
 * and trailing days of the next. getView marks in-month days that match a choice as active, and
 * the day matching the chosen date as selected. A tap on an enabled cell restores the old selected
 * cell's colours, highlights the new one and reports that day's index in the choices list to the
 * CalendarDelegate.
 */
package com.altario.s2g.gui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.s2g.data.FulfillmentDate;
import com.altario.s2g.business.CheckoutManager;
import com.altario.s2g.gui.delegates.CalendarDelegate;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CalendarGridCellAdapter extends BaseAdapter {

    private final String[] weekdayNames = { "Sat", "Fri", "Thu", "Wed","Tue","Mon","Sun"};

    private final String[] monthNames = { "January", "February", "March",
            "April", "May", "June", "July", "August", "September", "October",
            "November", "December" };

    /**
     * Days per month, indexed from 0. February is 28, and fillMonth adds the leap day.
     */
    private final int[] daysInMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31,
            30, 31 };

    private int currentWeekday;

    private int today;
    /**
     * The month is 1-based: fillMonth subtracts one, and the today check adds one to
     * Calendar.MONTH.
     */
    private final int month;
    private final int year;
    final Context context;

    CalendarDelegate delegate;

    /**
     * The TextView and grid position of the selected cell; highlightSelectedCell restores its
     * unselected look before a new cell is recorded.
     */
    TextView selectedCell;
    int selectedIndex;

    ArrayList dates;

    private ArrayList availableDates;
    private FulfillmentDate selectedDate;
    /**
     * Index into availableDates of the last cell that getView matched. Each click listener keeps
     * the value it had when its cell was bound.
     */
    private int selectedPosition;

    public CalendarGridCellAdapter(Context context, int month, int year,CalendarDelegate delegate) {
        super();
        this.delegate = delegate;
        this.context = context;
        this.dates = new ArrayList();
        this.month = month;
        this.year = year;

        availableDates = CheckoutManager.getInstance().getChoices();
        selectedDate = CheckoutManager.getInstance().getDate();

        final Calendar calendar = Calendar.getInstance();
        setTodayDay(calendar.get(Calendar.DAY_OF_MONTH));
        setCurrentWeekday(calendar.get(Calendar.DAY_OF_WEEK));
        fillMonth(month, year);

    }

    private void fillMonth(int month, int year) {

        // Calendar and the days table use 0-based months, so mth runs from 0 to 11. postDays, the
        // previous month's length, numbers the leading cells. December and January wrap to the
        // neighbouring year.
        int mth = month - 1;
        int daysInMonth = getDaysInMonth(mth);
        GregorianCalendar gregorianCalendar = new GregorianCalendar(
                year, mth, 1);
        int nextYear = year;
        int nextMonth;
        int prevYear = year;
        int prevMonth;
        int postDays;

        if (mth == 11) {
            prevMonth = mth - 1;
            postDays = getDaysInMonth(prevMonth);
            nextMonth = 0;
            nextYear = year + 1;
        } else if (mth == 0) {
            prevMonth = 11;
            prevYear = year - 1;
            nextMonth = 1;
            postDays = getDaysInMonth(prevMonth);
        } else {
            prevMonth = mth - 1;
            nextMonth = mth + 1;
            postDays = getDaysInMonth(prevMonth);
            // Only March has February as its previous month, so only this branch needs the
            // leap-day check.
            if (prevMonth == 1 && gregorianCalendar.isLeapYear(year)) {
                ++postDays;
            }
        }

        int firstWeekday = gregorianCalendar.get(GregorianCalendar.DAY_OF_WEEK);
        // DAY_OF_WEEK counts Sunday as 1, so this is the number of previous-month cells before day
        // 1; a month starting on a Sunday gets none.
        int trailingSpaces = firstWeekday -1;

        if (gregorianCalendar.isLeapYear(gregorianCalendar.get(Calendar.YEAR))
                && mth == 1) {
            ++daysInMonth;
        }

        // days of the previous month shown before the first day
        for (int i = 0; i < trailingSpaces; i++) {
            // Example: if the month starts on a Wednesday (DAY_OF_WEEK 4) and the previous month
            // has 30 days, three cells are added for days 28, 29 and 30, each computed as (30 - 3)
            // + 1 + i.
            GregorianCalendar gregorianCal = new GregorianCalendar(
                    prevYear, prevMonth, ((postDays - trailingSpaces) + 1) + i);
            FulfillmentDate date = new FulfillmentDate(gregorianCal.getTime());
            date.setPreviousMonth(true);
            dates.add(date);
        }

        for (int i = 1; i <= daysInMonth; i++) {
            // A day is flagged as today only when this adapter shows the current month and year.
            // Such a cell gets the today flag instead of the current-month flag, and getView still
            // treats it as in-month.
            if (i == getTodayDay()
                    && Calendar.getInstance(Locale.getDefault()).get(	Calendar.MONTH) + 1== this.month
                    && Calendar.getInstance(Locale.getDefault()).get(	Calendar.YEAR) == this.year) {
                GregorianCalendar gregorianCal = new GregorianCalendar(
                        year, mth, i);
                FulfillmentDate  date = new FulfillmentDate(gregorianCal.getTime());
                date.setToday(true);
                dates.add(date);
            } else {
                GregorianCalendar gregorianCal = new GregorianCalendar(
                        year, mth, i);
                FulfillmentDate  date = new FulfillmentDate(gregorianCal.getTime());
                date.setCurrentMonth(true);
                dates.add(date);
            }
        }

        // days of the next month filling up the last week
        for (int i = 0; i < (dates.size() % 7); i++) {
            GregorianCalendar gregorianCal = new GregorianCalendar(
                    nextYear, nextMonth, i + 1);
            FulfillmentDate  date = new FulfillmentDate(gregorianCal.getTime());
            date.setNextMonth(true);
            dates.add(date);
        }
    }

    private int getDaysInMonth(int month) {
        // Takes a 0-based month and ignores leap years.
        return daysInMonth[month];
    }

    private void setTodayDay(int day) {
        today = day;
    }

    public int getTodayDay() {
        return today;
    }

    public FulfillmentDate getDate(int position) {
        return (FulfillmentDate) dates.get(position);
    }


    public void setSelectedCell(View view, int position) {
        selectedCell = (TextView) view;
        selectedIndex = position;
    }

    /**
     * Gives the previously selected cell back its unselected look: the primary colour for an
     * available date, or light gray with active text for a closed one. Any other date keeps its
     * selected colouring.
     */
    public void highlightSelectedCell() {
        if(selectedCell != null) {

            if(((FulfillmentDate)dates.get(selectedIndex)).isAvailable()) {

                selectedCell.setBackgroundColor(context.getResources().getColor(R.color.branded_color_primary));

            }
            else if (((FulfillmentDate)dates.get(selectedIndex)).isClosed()) {

                selectedCell.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
                selectedCell.setTextColor(context.getResources().getColor(R.color.checkout_date_calendar_cell_text_active));

            }
        }
    }

    public void setCurrentWeekday(int weekday) {
        this.currentWeekday = weekday;
    }

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public Object getItem(int position) {
        return getDate(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder= null;

        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(R.layout.s2g_checkout_calendar_day_gridcell, parent, false);
            holder.label = (TextView) convertView.findViewById(R.id.checkout_calendar_day_gridcell);
            holder.background = holder.label.getBackground();
            convertView.setTag(holder);

        }
        else
            holder = (ViewHolder)convertView.getTag();

        // Recycled cells may carry an earlier cell's disabled state or colour, so both are reset
        // to the inflated defaults before styling.
        holder.label.setEnabled(true);
        holder.label.setBackgroundDrawable(holder.background);

        Calendar nc = Calendar.getInstance();
        // Padding days from the neighbouring months are greyed and disabled, so their clicks are
        // ignored.
        if(((FulfillmentDate)dates.get(position)).isPreviousMonth()||((FulfillmentDate)dates.get(position)).isNextMonth()) {

            holder.label.setTextColor(context.getResources().getColor(R.color.checkout_date_calendar_cell_text_inactive));
            holder.label.setEnabled(false);

        }
        else {

            boolean active = false;
            boolean selected = false;

            // Compares this day with every choice. On a match the cell is active and
            // selectedPosition takes that choice's index. If the day also equals the chosen date,
            // the cell is recorded as the selected one.
            for(FulfillmentDate date : (ArrayList<FulfillmentDate>)availableDates){

                Calendar available = DataUtils.toCalendar(date.getDate());
                Calendar thisDay = DataUtils.toCalendar(((FulfillmentDate)dates.get(position)).getDate());

                if(available.compareTo(thisDay)==0){
                    selectedPosition = availableDates.indexOf(date);
                    active = true;
                    if(DataUtils.toCalendar(selectedDate.getDate()).compareTo(DataUtils.toCalendar(((FulfillmentDate)dates.get(position)).getDate()))==0){
                        setSelectedCell(holder.label,position);
                        selected = true;
                    }
                }
            }
            // An active available date gets white text on the primary colour, or on the secondary
            // colour when selected. Any other active date gets the selected-cell drawable when
            // selected and plain active text when not. A day with no matching choice is disabled
            // and greyed, and keeps a primary background if the date is available.
            if(active == true){

                if(((FulfillmentDate)dates.get(position)).isAvailable()) {

                    holder.label.setTextColor(Color.WHITE);

                    if(selected == true) {
                        holder.label.setBackgroundColor(context.getResources().getColor(R.color.branded_color_secondary));
                    } else {
                        holder.label.setBackgroundColor(context.getResources().getColor(R.color.branded_color_primary));
                    }

                } else {

                    if(selected == true) {

                        holder.label.setTextColor(Color.WHITE);
                        holder.label.setBackgroundDrawable(context.
                                getResources().getDrawable(R.drawable.mcomm_checkout_calendar_cell_selected));

                    } else {

                        holder.label.setTextColor(context.getResources().getColor(R.color.checkout_date_calendar_cell_text_active));
                    }
                }

            } else {

                if(((FulfillmentDate)dates.get(position)).isAvailable()) {
                    holder.label.setBackgroundColor(context.getResources().getColor(R.color.branded_color_primary));
                }
                holder.label.setTextColor(context.getResources().getColor(R.color.checkout_date_calendar_cell_text_inactive));
                holder.label.setEnabled(false);
            }
        }

        // The label shows the day of the month. The listener captures this position and the
        // selectedPosition left by the loop above. Only enabled cells react, so only days that
        // matched a choice report an index.
        Calendar localCal = DataUtils.toCalendar(((FulfillmentDate)dates.get(position)).getDate());
        holder.label.setText(Integer.toString(localCal.get(Calendar.DAY_OF_MONTH)));
        holder.label.setOnClickListener(new OnCellClickListener(position,selectedPosition));
        return convertView;
    }

    /**
     * Holds the label and its inflated background, so getView can restore a recycled cell.
     */
    static class ViewHolder {

        TextView label;
        Drawable background;
    }

    class OnCellClickListener implements View.OnClickListener {

        private int position;
        private int selectedPosition;

        OnCellClickListener(int position, int selectedPosition){
            super();
            this.position = position;
            this.selectedPosition = selectedPosition;

        }

        @Override
        public void onClick(View v) {

            // Restores the old selection before recording the new one, so selectedIndex then
            // points at this cell. An available date turns the secondary colour, a closed one the
            // title colour with white text, and the delegate receives the captured index into the
            // choices list.
            if (v.isEnabled()) {
                highlightSelectedCell();
                setSelectedCell(v, position);
                if(((FulfillmentDate)dates.get(selectedIndex)).isAvailable()) {

                    selectedCell.setBackgroundColor(context.getResources().getColor(R.color.branded_color_secondary));

                } else if (((FulfillmentDate)dates.get(selectedIndex)).isClosed()) {

                    selectedCell.setBackgroundColor(context.getResources().getColor(R.color.title_text));
                    selectedCell.setTextColor(Color.WHITE);

                }
                delegate.onCountLoaded(selectedPosition);
            }
        }
    }

}
