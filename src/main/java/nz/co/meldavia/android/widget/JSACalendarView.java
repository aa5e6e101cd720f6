package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

/**
 * Calendar View with month and year spinners, previous/next month buttons, a weekday header and a grid of days.
 */
public class JSACalendarView extends LinearLayout {

    /******************************************************************************
     * Constants
     ******************************************************************************/

    // Grid Size must be GRID_COLUMN_COUNT * GRID_ROW_COUNT
    private static final int GRID_COLUMN_COUNT = 7;
    /**
     * Six rows of seven always fit a month: at most six leading padding cells plus 31 days is 37,
     * which is within 42.
     */
    private static final int GRID_ROW_COUNT = 6;
    /**
     * Every days list built here has exactly this many entries, made up of the leading padding,
     * the month's days and the trailing padding.
     */
    private static final int GRID_SIZE = GRID_COLUMN_COUNT * GRID_ROW_COUNT;

    private static final int DEFAULT_START_YEAR = 1900;

    /******************************************************************************
     * Members
     ******************************************************************************/

    // Inner Views
    private JSACyclicViewPager mCyclicViewPager;
    private GridView mWeekdaysGridView;
    private GridView mDaysGridView;
    private Spinner mMonthSpinner;
    private Spinner mYearSpinner;
    private ImageButton mPreviousMonthButton;
    private ImageButton mNextMonthButton;
    private CalendarListener mListener;

    // Attributes
    private int mStartYear;
    private String[] mWeekdayNames;
    private String[] mMonthNames;
    private int mWeekdayNamesLayoutResourceId;
    private int mDaysInMonthLayoutResourceId;
    private int mDaysInDifferentMonthLayoutResourceId;
    private int mSelectedDayLayoutResourceId;
    private int mYearSpinnerItemLayoutResourceId;
    private int mYearSpinnerDropDownLayoutResourceId;
    private int mMonthSpinnerItemLayoutResourceId;
    private int mMonthSpinnerDropDownLayoutResourceId;
    private int mPreviousMonthImageBackgroundResourceId;
    private int mNextMonthImageBackgroundResourceId;

    // Models
    private Calendar mCalendar = Calendar.getInstance();

    private Context mContext;

    private YearsArrayAdapter mYearsAdapter;
    private MonthsArrayAdapter mMonthsAdapter;
    private DaysArrayAdapter mDaysAdapter;
    private WeekdaysArrayAdapter mWeekdaysAdapter;

    public interface CalendarListener {
        public void onDateChanged(Date date);
        public void onDaySelected(Date date);
    }

    /******************************************************************************
     * Constructor
     ******************************************************************************/

    /**
     * Use when set in a Java Container
     * @see #JSACalendarView(Context)
     */
    public JSACalendarView(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Use when inflating XML
     * @param context
     * @param attrs
     * @see #JSACalendarView(Context, AttributeSet)
     */
    public JSACalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initialiseAttributes(attrs);
    }

    /*****************************************************************************
     * Initialisation
     *****************************************************************************/

    /**
     * Look up values from XML and store them in members if necessary
     * @param attrs
     * @see #JSACalendarView(Context, AttributeSet)
     */
    protected void initialiseAttributes(AttributeSet attrs) {
        // Any attribute left out of the XML falls back to the library or platform default given in
        // each lookup below.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.JSACalendarView);
        mMonthNames = getResources().getStringArray(typedArray.getResourceId(R.styleable.JSACalendarView_jsaMonthNames, R.array.JSACalendarView_month_names));
        mWeekdayNames = getResources().getStringArray(typedArray.getResourceId(R.styleable.JSACalendarView_jsaWeekdayNames, R.array.JSACalendarView_weekday_names));

        mWeekdayNamesLayoutResourceId = typedArray.getResourceId(R.styleable.JSACalendarView_jsaWeekdayNamesLayout, android.R.layout.test_list_item);
        mDaysInMonthLayoutResourceId = typedArray.getResourceId(R.styleable.JSACalendarView_jsaDaysLayout, android.R.layout.simple_list_item_1);
        mDaysInDifferentMonthLayoutResourceId = typedArray.getResourceId(R.styleable.JSACalendarView_jsaDifferentMonthDaysLayout, android.R.layout.simple_list_item_1);
        mSelectedDayLayoutResourceId = typedArray.getResourceId(R.styleable.JSACalendarView_jsaSelectedDayLayout, android.R.layout.simple_list_item_1);
        
        mMonthSpinnerItemLayoutResourceId = typedArray.getResourceId(R.styleable.JSACalendarView_jsaMonthSpinnerItemView, android.R.layout.simple_spinner_item);
        mYearSpinnerItemLayoutResourceId = typedArray.getResourceId(R.styleable.JSACalendarView_jsaYearSpinnerItemView, android.R.layout.simple_spinner_item);        
        mMonthSpinnerDropDownLayoutResourceId = typedArray.getResourceId(R.styleable.JSACalendarView_jsaMonthSpinnerDropdownView, android.R.layout.simple_list_item_single_choice);
        mYearSpinnerDropDownLayoutResourceId = typedArray.getResourceId(R.styleable.JSACalendarView_jsaYearSpinnerDropdownView, android.R.layout.simple_list_item_single_choice);
        
        mPreviousMonthImageBackgroundResourceId = typedArray.getResourceId(R.styleable.JSACalendarView_jsaPreviousMonthImage, android.R.drawable.ic_media_previous);
        mNextMonthImageBackgroundResourceId = typedArray.getResourceId(R.styleable.JSACalendarView_jsaNextMonthImage, android.R.drawable.ic_media_next);

        // The year spinner and the previous-month button both treat this as the earliest reachable
        // year.
        mStartYear = typedArray.getInt(R.styleable.JSACalendarView_jsaStartYear, DEFAULT_START_YEAR);

        // The TypedArray must be recycled after the values are read out.
        typedArray.recycle();
    }

    /**
     * Called after inflation from XML.  Late initialisation including the creation of Children is performed here.
     * @see #JSACalendarView(Context, AttributeSet)
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        buildLayout();
    }
    
    /**
     * Setup layout of inner Views within code!
     * @see JSACalendarView#onFinishInflate()
     */
    protected void buildLayout() {
        // Header Image Buttons and spinners
        LinearLayout headerLayout = new LinearLayout(mContext);
        LinearLayout.LayoutParams fillFillLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerLayout.setLayoutParams(fillFillLayoutParams);

        LinearLayout.LayoutParams wrapWrapLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mPreviousMonthButton = new ImageButton(mContext);
        mPreviousMonthButton.setLayoutParams(wrapWrapLayoutParams);
        mPreviousMonthButton.setBackgroundResource(mPreviousMonthImageBackgroundResourceId);
        mNextMonthButton = new ImageButton(mContext);
        mNextMonthButton.setLayoutParams(wrapWrapLayoutParams);
        mNextMonthButton.setBackgroundResource(mNextMonthImageBackgroundResourceId);

        LinearLayout.LayoutParams weightSpinnerLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        weightSpinnerLayoutParams.weight = 1;
        weightSpinnerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        mMonthSpinner = new Spinner(mContext);
        mMonthSpinner.setLayoutParams(weightSpinnerLayoutParams);
        mYearSpinner = new Spinner(mContext);
        mYearSpinner.setLayoutParams(weightSpinnerLayoutParams);

        headerLayout.addView(mPreviousMonthButton);
        headerLayout.addView(mMonthSpinner);
        headerLayout.addView(mYearSpinner);
        headerLayout.addView(mNextMonthButton);

        // Weekday Grid View
        mWeekdaysGridView = new GridView(mContext);
        mWeekdaysGridView.setLayoutParams(fillFillLayoutParams);

        // Days Grid View
        mDaysGridView = new GridView(mContext);
        mDaysGridView.setLayoutParams(fillFillLayoutParams);

        // A height of 0 with weight 1 lets the pager take whatever vertical space the header and
        // weekday row leave over.
        LinearLayout.LayoutParams fillWeightLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        fillWeightLayoutParams.weight = 1;

        mCyclicViewPager = new JSACyclicViewPager(getContext());
        mCyclicViewPager.setLayoutParams(fillWeightLayoutParams);



        addView(headerLayout);
        addView(mWeekdaysGridView);
        addView(mDaysGridView);
        addView(mCyclicViewPager);

         // Header, weekday row and pager stack top to bottom.
         setOrientation(LinearLayout.VERTICAL);

        // Finish
         initialiseViews();
         // Adapters are created here. updateView reads mYearsAdapter and mDaysAdapter, so it can
         // only run once they exist.
         updateListAdapters(false);
         updateView();
    }

    /**
     * Initialise the views of this component, this is mainly all the listeners to perform various actions.
     * @see #buildLayout()
     */
    protected void initialiseViews() {
        mDaysGridView.setNumColumns(GRID_COLUMN_COUNT);
        mDaysGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mWeekdaysGridView.setNumColumns(GRID_COLUMN_COUNT);
        mWeekdaysGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        mDaysGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked item is the day number shown in that cell, which may belong to the
                // previous or next month.
                onDayClick(position, (Integer) parent.getItemAtPosition(position));
            }
        });

        mPreviousMonthButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onPreviousMonthClick();
            }
        });

        mNextMonthButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextMonthClick();
            }
        });

        mMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                onMonthSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing to do
            }
        });

        mYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner items are Integer years, so the position is turned into a year here and
                // not used directly.
                Integer year = (Integer) parent.getItemAtPosition(position);
                onYearSelected(year);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing to do
            }
        });
    }

    /*****************************************************************************
     * Drawing
     *****************************************************************************/

    /**
     * Updates the date and day list ArrayAdapters in the display with a new set of dates and days
     * @param forceRecreate set true to force a recreation of the day adapters
     * @see JSACalendarView#onNextMonthClick()
     * @see JSACalendarView#onPreviousMonthClick()
     * @see JSACalendarView#onYearSelected(int)
     * @see JSACalendarView#onMonthSelected(int)
     */
    protected void updateListAdapters(boolean forceRecreate) {                
        if (mDaysAdapter == null || forceRecreate) {
            createDaysAdapter();
        }
        if (mMonthsAdapter == null) {
            createMonthsAdapter();
        }
        if (mYearsAdapter == null) {
            createYearsAdapter();
        }
        if (mWeekdaysAdapter == null) {
            createWeekdaysAdapter();
        }

        // The list is cleared before refilling, so the adapter always holds exactly one padded
        // month of GRID_SIZE entries.
        mDaysAdapter.clear();
        mDaysAdapter.clearSelectedIndices();
        mDaysAdapter.addAllSupport(getDaysOfMonthPadded(mCalendar));
        updateView();

    }

    /**
     * Update this views widgets, buttons and ViewAdapters with the correct data from the contained mCalendar
     * @see JSACalendarView#onNextMonthClick()
     * @see JSACalendarView#onPreviousMonthClick()
     * @see JSACalendarView#onYearSelected(int)
     * @see JSACalendarView#onMonthSelected(int)
     */
    protected void updateView() {
        int year = mCalendar.get(Calendar.YEAR);
        int month = mCalendar.get(Calendar.MONTH);
        int maxMonth = mCalendar.getMaximum(Calendar.MONTH);
        int minMonth = mCalendar.getMinimum(Calendar.MONTH);
        // The month spinner position is used directly as the Calendar.MONTH value. The month names
        // array must therefore be in Calendar month order, starting at position 0.
        mMonthSpinner.setSelection(month);
        mYearSpinner.setSelection(mYearsAdapter.getPosition(year));
        // The grid index of the current day is its day number plus the leading padding, minus one.
        // For example, day 15 in a month with 3 padding cells is index 17.
        mDaysAdapter.setSelectedIndex(mCalendar.get(Calendar.DAY_OF_MONTH) + getDaysPaddedBefore(mCalendar) - 1);

        // Disable/Enable the next/prev buttons if next month is in a future year or prev month is before mStartYear
        mNextMonthButton.setEnabled((year < Calendar.getInstance().get(Calendar.YEAR))? true : (month < maxMonth));
        // The previous button is disabled only in the first month of mStartYear.
        mPreviousMonthButton.setEnabled((year > mStartYear) || (month > minMonth));
    }

    /**
      * Create an adapter for the weekday labels.
      * @see JSACalendarView#updateListAdapters(boolean)
      */
    private void createWeekdaysAdapter() {
        mWeekdaysAdapter = new WeekdaysArrayAdapter(mContext, mWeekdayNamesLayoutResourceId, mWeekdayNames);
        mWeekdaysGridView.setAdapter(mWeekdaysAdapter);
    }
    
    /**
     * Create an adapter for the month selection spinner.
     * @see JSACalendarView#updateListAdapters(boolean)
     */
    private void createMonthsAdapter() {
        mMonthsAdapter = new MonthsArrayAdapter(mContext, mMonthSpinnerItemLayoutResourceId, mMonthNames);
        mMonthsAdapter.setDropDownViewResource(mMonthSpinnerDropDownLayoutResourceId);
        mMonthSpinner.setAdapter(mMonthsAdapter);
    }
    
    /**
     * Create an adapter for the year selection spinner.
     * @see JSACalendarView#updateListAdapters(boolean)
     */
    private void createYearsAdapter() {
        int currentYear = mCalendar.get(Calendar.YEAR);
        // The list runs from mStartYear to the current year inclusive. If the current year is 10
        // past the start, there are 11 entries.
        Integer[] years = new Integer[(currentYear - mStartYear) + 1];
        
        // Index 0 holds the current year and the last index holds mStartYear, so the spinner lists
        // years newest first.
        for (int i = (years.length - 1); i >= 0; --i) {
            years[i] = currentYear - i;
        }
        mYearsAdapter = new YearsArrayAdapter(mContext, mYearSpinnerItemLayoutResourceId, years);
        mYearsAdapter.setDropDownViewResource(mYearSpinnerDropDownLayoutResourceId);
        mYearSpinner.setAdapter(mYearsAdapter);
    }

    /**
     * Create a new adapter to represent the days of the month
     * @see JSACalendarView#updateListAdapters(boolean)
     */
    private void createDaysAdapter() {
        // The order of these layouts matches the view types returned by getItemViewType: 0 is a
        // day in the month, 1 is a day in another month, 2 is the selected day.
        mDaysAdapter = new DaysArrayAdapter(mContext, new int[] {mDaysInMonthLayoutResourceId, mDaysInDifferentMonthLayoutResourceId, mSelectedDayLayoutResourceId}, getDaysOfMonthPadded(mCalendar));
        mDaysAdapter.mCalendar = mCalendar;
        mDaysGridView.setAdapter(mDaysAdapter);
    }

    /*****************************************************************************
     * Logic
     *****************************************************************************/

    /**
     * Create and return a list of integers representing the days in the month from the given calendar padded with the days from the previous and next month.
     * @param calendar the calendar from which to take the month and year
     * @return a list of integers representing the days of the month padded with days of the adjacent months
     */
    private static List<Integer> getDaysOfMonthPadded(Calendar calendar) {
        int daysInActiveMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int daysBefore = getDaysPaddedBefore(calendar);
        int daysAfter = getDaysPaddedAfter(calendar);

        // Calendar of Previous Month
        Calendar previousMonth = Calendar.getInstance();
        previousMonth.setTime(calendar.getTime());
        // Going back one month from January gives December of the previous year, so the padding
        // uses that month's length.
        previousMonth.add(Calendar.MONTH, -1);
        int daysInPreviousMonth = previousMonth.getActualMaximum(Calendar.DAY_OF_MONTH);


        List<Integer> list = new ArrayList<Integer>();

        // This fills the last daysBefore days of the previous month. For example, a 30-day
        // previous month with 3 padding cells adds 28, 29 and 30. With no padding the loop adds
        // nothing.
        for (int i = daysInPreviousMonth - daysBefore + 1; i <= daysInPreviousMonth; ++i) {
            list.add(i);
        }

        for (int i = 1; i <= daysInActiveMonth; ++i) {
            list.add(i);
        }

        for (int i = 1; i <= daysAfter; ++i) {
            list.add(i);
        }

        return list;
    }

    /**
     * Returns true if the given position in the grid has a day in the currently active calendar month
     * @param position the grid position
     * @return true if the position is in the active month
     */
    private static boolean isDayInMonth(Calendar calendar, int position) {
        int daysInActiveMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int daysBefore = getDaysPaddedBefore(calendar);
        // Positions from daysBefore up to daysBefore + length - 1 are in the active month. Earlier
        // positions belong to the previous month and later ones to the next.
        return (position >= daysBefore && ((position - daysBefore) < daysInActiveMonth));
    }

    /**
     * Returns the number of padded elements before the first contained day in the given calendar
     * @param calendar calendar from which to take the date for comparison
     * @return the number of non-month, padded elements before the first day of the month.
     */
    private static int getDaysPaddedBefore(Calendar calendar) {
        // A copy is used so the caller's calendar is not moved to day 1.
        Calendar first = Calendar.getInstance();
        first.setTime(calendar.getTime());
        first.set(Calendar.DAY_OF_MONTH, 1);

        // DAY_OF_WEEK counts Sunday as 1, so the grid starts on Sunday. For example, a month
        // starting on Wednesday (4) gets 3 padding cells. The weekday names resource must start
        // with Sunday to line up.
        return first.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Returns the number of non-month days after the last day in the month.
     * @param calendar the calendar from which to take the date for calculation
     * @return the number of non-month, padded elements after the last day of the month.
     */
    private static int getDaysPaddedAfter(Calendar calendar) {
        int daysInActiveMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int daysBefore = getDaysPaddedBefore(calendar);

        // Trailing padding fills the grid to GRID_SIZE. For example, a 31-day month with 3 leading
        // cells gets 42 - 31 - 3 = 8 trailing days.
        return GRID_SIZE - daysInActiveMonth - daysBefore;
    }


    /**
     * Called when a year in the years spinner is selected.
     * @param year
     */
    protected void onYearSelected(int year) {
        // The listener is told about the new date before the grid is rebuilt.
        mCalendar.set(Calendar.YEAR, year);

        if (mListener != null) {
            mListener.onDateChanged(mCalendar.getTime());
        }
        updateListAdapters(false);
    }

    /**
     * Called when a month in the months spinner is selected
     * @param position
     */
    protected void onMonthSelected(int position) {
        mCalendar.set(Calendar.MONTH, position);

        if (mListener != null) {
            mListener.onDateChanged(mCalendar.getTime());
        }
        updateListAdapters(false);
    }

    /**
     * Called when next month button is clicked
     */
    protected void onNextMonthClick() {
        // Adding a month clamps the day to the new month's length. For example, the 31st moved to
        // a 30-day month becomes the 30th.
        mCalendar.add(Calendar.MONTH, 1);

        if (mListener != null) {
            mListener.onDateChanged(mCalendar.getTime());
        }
        updateListAdapters(false);
    }

    /**
     * Called when previous month button is clicked
     */
    protected void onPreviousMonthClick() {
        mCalendar.add(Calendar.MONTH, -1);

        if (mListener != null) {
            mListener.onDateChanged(mCalendar.getTime());
        }
        updateListAdapters(false);
    }

    /**
     * Called when a day in the days grid view is clicked, if the day lies outside the active month the calendar moves to the adjacent month
     * @param position
     * @param dayInMonth
     */
    protected void onDayClick(int position, int dayInMonth) {
        // The padding is worked out before any month change, because the position refers to the
        // grid as it was when clicked.
        int daysPaddedBefore = getDaysPaddedBefore(mCalendar);
        if (!isDayInMonth(mCalendar, position)) {
            // Padding cells before the month step back one month, and those after step forward one
            // month.
            mCalendar.add(Calendar.MONTH, (position <= daysPaddedBefore)? -1 : 1);
        }
        // This runs after the month change, so the clicked number is applied in the month it
        // belongs to.
        mCalendar.set(Calendar.DAY_OF_MONTH, dayInMonth);

        if (mListener != null) {
            mListener.onDaySelected(mCalendar.getTime());
        }

        updateListAdapters(false);
    }

    /*****************************************************************************
     * Getters / Setters
     *****************************************************************************/

    public Calendar getCalendar() {
        return mCalendar;
    }

    public void setCalendar(Calendar calendar) {
        // The view is rebuilt only when the time actually differs. The given calendar then
        // replaces this view's calendar.
        if (!mCalendar.getTime().equals(calendar.getTime())) {
            mCalendar = calendar;
            updateListAdapters(true);
        }
    }

    public int getStartYear() {
        return mStartYear;
    }

    public void setStartYear(int startYear) {
        if (mStartYear != startYear) {
            mStartYear = startYear;
            // The year range depends on the start year, so the years adapter is rebuilt before the
            // day grid is refreshed.
            createYearsAdapter();
            updateListAdapters(true);
        }
    }

    public void setCalendarListener(CalendarListener listener) {
        mListener = listener;
    }

    /*****************************************************************************
     * Lists
     *****************************************************************************/

    private static class AndroidText1RowWrapper extends JSACustomRowWrapper {
        protected TextView mDayTextView;

        public AndroidText1RowWrapper(View row) {
            super(row);
        }

        public TextView getDayTextView() {
            if (mDayTextView == null) {
                // The text view is looked up once per row and cached for reuse.
                mDayTextView = (TextView) mRow.findViewById(android.R.id.text1);
            }
            return mDayTextView;
        }
    }

    /**
     * Wrapper for Years of this CalendarView
     */
    protected static class YearsRowWrapper extends AndroidText1RowWrapper {
        public YearsRowWrapper(View row) {
            super(row);
        }
    }

    /**
     * ViewAdapter for years list
     */
    protected static class YearsArrayAdapter extends JSACustomArrayAdapter<Integer, YearsRowWrapper> {

        public YearsArrayAdapter(Context context, int resource, List<Integer> years) {
            super(YearsRowWrapper.class, context, resource, years);
        }

        public YearsArrayAdapter(Context context, int resource, Integer[] years) {
            super(YearsRowWrapper.class, context, resource, years);
        }

        @Override
        protected void updateRow(YearsRowWrapper row, Integer year) {
            row.getDayTextView().setText(year.toString());
        }
    }

    /**
     * Wrapper for Months List in this CalendarView
     */
    protected static class MonthsRowWrapper extends AndroidText1RowWrapper {
        public MonthsRowWrapper(View row) {
            super(row);
        }
    }

    /**
     * ViewAdapter for month list
     */
    protected static class MonthsArrayAdapter extends JSACustomArrayAdapter<String, MonthsRowWrapper> {

        public MonthsArrayAdapter(Context context, int resource, List<String> years) {
            super(MonthsRowWrapper.class, context, resource, years);
        }

        public MonthsArrayAdapter(Context context, int resource, String[] years) {
            super(MonthsRowWrapper.class, context, resource, years);
        }

        @Override
        protected void updateRow(MonthsRowWrapper row, String day) {
            row.getDayTextView().setText(day);
        }
    }

    /**
     * Row Wrapper for Weekdays List of this CalendarView
     */
    protected static class WeekdaysRowWrapper extends AndroidText1RowWrapper {
        public WeekdaysRowWrapper(View row) {
            super(row);
        }
    }

    /**
     * ArrayAdapter for weekdays
     */
    protected static class WeekdaysArrayAdapter extends JSACustomArrayAdapter<String, WeekdaysRowWrapper> {

        public WeekdaysArrayAdapter(Context context, int resource, List<String> days) {
            super(WeekdaysRowWrapper.class, context, resource, days);
        }

        public WeekdaysArrayAdapter(Context context, int resource, String[] days) {
            super(WeekdaysRowWrapper.class, context, resource, days);
        }

        @Override
        protected void updateRow(WeekdaysRowWrapper row, String day) {
            row.getDayTextView().setText(day);

        }

        @Override
        public boolean areAllItemsEnabled() {
            // Weekday header cells are labels only, and none of them respond to clicks.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * Wrapper for rows in the days grid of DaysArrayAdapter
     */
    protected static class DaysRowWrapper extends AndroidText1RowWrapper {
        public DaysRowWrapper(View row) {
            super(row);
        }
    }

    /**
     * ViewAdapter for a list of days in the calendar grid view.
     */
     protected static class DaysArrayAdapter extends JSACustomArrayAdapter<Integer, DaysRowWrapper> {

        private Calendar mCalendar;

        public DaysArrayAdapter(Context context, int[] resources, List<Integer> objects) {
            super(DaysRowWrapper.class, context, resources, objects);
        }

         @Override
         protected void updateRow(DaysRowWrapper row, int position) {
             // The day text comes from the position, so the same number can be shown for cells
             // from different months.
             row.getDayTextView().setText(getItem(position).toString());
         }

         @Override
         protected void updateRow(DaysRowWrapper row, Integer type) {
             // Rows are updated by position instead
         }

         @Override
         public int getItemViewType(int position) {
             boolean selected = getSelectedIndex() == position;
             // The result must be one of the indices into the layout array passed in
             // createDaysAdapter. A selected day counts as selected only when it lies in the
             // active month; a padding cell always returns 1.
             return isDayInMonth(mCalendar, position)? (selected? 2 : 0) : 1;
         }
     }



}
