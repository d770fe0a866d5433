/*
 * Runs the date-and-time step of checkout. It builds a month-by-month calendar of fulfillment
 * dates in a ViewFlipper, offers a time-slot picker, and submits the chosen slot. Each request
 * goes through the CheckoutManager singleton, and each result comes back as a broadcast. onSuccess
 * routes those broadcasts to onDatesLoaded, onRequestFinished, goToPayment or one of three error
 * dialogs. pendingRequests counts time fetches still out, and the time button is enabled only when
 * it reaches zero. displayMonth and displayYear follow the newest calendar page, and the month
 * methods keep them in step with the flipper's children.
 */
package com.altario.s2g.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.FulfillmentDate;
import com.altario.CircularData.s2g.data.FulfillmentTime;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.CheckoutManager;
import com.altario.s2g.business.ServicesApiEntryManager;
import com.altario.s2g.gui.adapters.CalendarGridCellAdapter;
import com.altario.s2g.gui.delegates.CalendarDelegate;
import com.altario.s2g.gui.misc.SlideAnimation;
import com.altario.util.ActivityUtil;
import com.altario.util.DateFormatUtils;
import com.altario.util.DisplayUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Activity for the second step in the checkout process.  Allows the user to choose a date and time for
 * their order.
 */
public class CheckoutDate extends S2GSlideMainActivity implements View.OnClickListener, CalendarDelegate {
    /**
     * Time-slot fetches started but not yet answered. It is raised before each
     * fetchFulfillmentTimes call and lowered by onRequestFinished or showLoadError, so the time
     * button is enabled only when this returns to zero.
     */
    int pendingRequests = 0;
    /**
     * 1-based month (1 to 12) of the newest calendar page in the flipper. Once onOrdersComplete
     * has preloaded a page, this is one month past the page on screen. It stays 0 until
     * onDatesLoaded sees a non-empty list, and openCalendar treats 0 as not loaded.
     */
    private int displayMonth;
    /**
     * Year paired with displayMonth; it changes only when onOrdersComplete or
     * unregisterSlideReceivers wraps the month.
     */
    private int displayYear;
    /**
     * Feeds the month header text. It starts on day 1 of the first fulfillment date's month, and
     * the two month-navigation methods set it to the month about to be shown.
     */
    private Calendar calendar;
    private ViewFlipper calendarFlipper;
    private RelativeLayout previousMonthButton;
    private RelativeLayout nextMonthButton;
    private TextView monthHeaderText;
    private Button dateButton;
    /**
     * Opens the time-slot list. It stays unclickable and dimmed while a time fetch is outstanding.
     */
    Button timeButton;
    private SlidingDrawer calendarDrawer;
    private Button calendarOkButton;
    private Button continueButton;
    /**
     * Looked up only in openCalendar, which disables it while the drawer is open; the calendar OK
     * button enables it again.
     */
    private RelativeLayout mainLayout;
    /**
     * Set when the date button is tapped before dates exist, so that onDatesLoaded opens the
     * calendar once loading finishes.
     */
    private boolean showCalendarPending;
    /**
     * Each filter holds one CheckoutManager action, assigned in onSuccess; go by that action
     * rather than the field name. For example, updateTimeFilter holds FULFILLMENT_DATES_FAILED.
     */
    private IntentFilter updateDateFilter;
    private IntentFilter updateTimeFilter;
    private IntentFilter dateSelectedFilter;
    private IntentFilter timeSelectedFilter;
    private IntentFilter nextStepFilter;
    private IntentFilter errorFilter;
    /**
     * Progress indicator over the time button, visible while a time fetch is outstanding.
     */
    private RelativeLayout timeProgressLayout;

    /** True while the receivers registered in onCreate have not yet been seen by onResume. */
    private boolean receiversRegisteredInCreate;

    /**
     * Performs common checkout setup activities, and populates for second step in check-out process.
     *
     * @param savedInstanceState if the activity is being re-initialized after previous shutdown then this
     *                           Bundle contains the most recent data, otherwise null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The base activity's search, shopping list and cart controls are hidden for this step.
        searchButton.setVisibility(View.GONE);
        shoppingListButton.setVisibility(View.GONE);
        cartButtonLayout.setVisibility(View.GONE);

        // Empties the shared checkout container and inflates this step's layout into it, so the
        // findViewById calls below resolve to the date screen's views.
        RelativeLayout layout = findViewById(R.id.checkout_inflated_content);
        layout.removeAllViews();
        getLayoutInflater().inflate(R.layout.s2g_checkout_date, layout);

        TextView titleText = findViewById(R.id.title_bar_title_text);
        TextView stepText  = findViewById(R.id.title_bar_step);
        TextView currentDateText = findViewById(R.id.checkout_date_current_date_text);
        TextView currentTimeText = findViewById(R.id.checkout_date_current_time_text);

        dateButton = findViewById(R.id.checkout_date_current_date_btn);
        dateButton.setOnClickListener(this);
        timeButton = findViewById(R.id.checkout_date_current_time_btn);
        timeButton.setOnClickListener(this);
        // The time button starts unclickable and dimmed, because no date has been chosen yet.
        // onRequestFinished enables it once a date's slots have loaded.
        timeButton.setClickable(false);
        DisplayUtils.dimView(this, timeButton, 0);

        // Clears any date and time left in the singleton, so continue cannot go through with a
        // slot chosen on an earlier visit.
        CheckoutManager.getInstance().setDate((FulfillmentDate)null);
        CheckoutManager.getInstance().setTime((FulfillmentTime)null);

        // A slot id of "pickup" selects the pickup strings, and any other non-null value gets the
        // delivery strings. When it is null, none of the setup below runs: no listeners, no
        // receivers and no date request.
        String producType = CheckoutManager.getInstance().getSlotId();
        if (producType != null)
        {
            if (producType.equals("pickup"))
            {
                titleText.setText(getResources().getString(R.string.mcCheckoutDate_pickup_title));
                currentDateText.setText(getResources().getString(R.string.mcCheckoutDate_pickup_selectDate_text));
                currentTimeText.setText(getResources().getString(R.string.mcCheckoutDate_pickup_selectTime_text));

                dateButton.setText(getResources().getString(R.string.mcCheckoutDate_pickup_dateButton_text));
                timeButton.setText(getResources().getString(R.string.mcCheckoutDate_pickup_timeButton_text));
            }
            else
            {
                titleText.setText(getResources().getString(R.string.mcCheckoutDate_delivery_title));
                currentDateText.setText(getResources().getString(R.string.mcCheckoutDate_delivery_selectDate_text));
                currentTimeText.setText(getResources().getString(R.string.mcCheckoutDate_delivery_selectTime_text));

                dateButton.setText(getResources().getString(R.string.mcCheckoutDate_delivery_dateButton_text));
                timeButton.setText(getResources().getString(R.string.mcCheckoutDate_delivery_timeButton_text));
            }

            // Fills the progress label's format with 2 and 4, marking this as the second of four
            // checkout steps.
            stepText.setText(String.format(getResources().getString(R.string.mcNavigation_checkoutProgressLabel_text),
                    2,
                    4));

            timeProgressLayout = findViewById(R.id.checkout_date_current_time_btn_progress_layout);

            continueButton = findViewById(R.id.checkout_continue_btn);
            continueButton.setOnClickListener(this);

            calendarDrawer = findViewById(R.id.checkout_calendar_sliding_drawer);
            calendarFlipper = findViewById(R.id.checkout_calendar_view_flipper);

            monthHeaderText = findViewById(R.id.checkout_date_calendar_header_month);
            previousMonthButton = findViewById(R.id.checkout_date_calendar_header_previous_month);
            previousMonthButton.setOnClickListener(this);
            nextMonthButton = findViewById(R.id.checkout_date_calendar_header_next_month);
            nextMonthButton.setOnClickListener(this);

            calendarOkButton = findViewById(R.id.checkout_calendar_date_ok_btn);
            calendarOkButton.setOnClickListener(this);

            // Receivers are registered before the date request goes out, so its loaded or failed
            // broadcast is not missed. The flag tells the first onResume that registration already
            // happened.
            onSuccess();
            receiversRegisteredInCreate = true;

            loadFulfillmentDates();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Skips registering a second time on the onResume that directly follows onCreate; later
        // resumes register through onSuccess.
        if (!receiversRegisteredInCreate)
        {
            onSuccess();
        }
        // Reset here so that every resume after the first one registers the receivers.
        receiversRegisteredInCreate = false;
        if(!isFinishing())
        {
            Logger.getInstance().logPageView("/mcom/checkout/FulfillmentTimeSelector/");
            Logger.getInstance().logData(new HashMap()
            {
                {
                    put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
                    put("KeyLotameScreenName", "/mcom/checkout/FulfillmentTimeSelector/");
                    put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));

                }
            });
        }
        // If authentication is still pending, the progress dialog is shown and the flag is
        // cleared, so only this resume reacts to it.
        if (ServicesApiEntryManager.getInstance().getAuthenticationPending())
        {
            ActivityUtil.showProgressDialog(this);
            ServicesApiEntryManager.getInstance().setAuthenticationPending(false);
        }
    }

    @Override
    protected int setupAdView()
    {
        // Supplies the s2g_checkout layout as this activity's answer to the base class's
        // setupAdView.
        return R.layout.s2g_checkout;
    }

    /**
     * Detects click events on the time and date buttons on the screen.
     *
     * @param view view for the button that was clicked
     */
    @Override
    public void onClick(View view)
    {
        // The base class handles its own buttons first. The chain below then matches this screen's
        // buttons by identity.
        super.onClick(view);
        if (view == dateButton)
        {
            openCalendar();
        }
        else if (view == timeButton)
        {
            // The list is rebuilt on every tap from CheckoutManager's current time slots, so it
            // reflects the last completed fetch.
            final ArrayAdapter<FulfillmentTime> adapter =
                    new ArrayAdapter<FulfillmentTime>(this, android.R.layout.select_dialog_singlechoice, CheckoutManager.getInstance().getTimeSlots());
            adapter.setDropDownViewResource(R.layout.p2g_spinner_dropdown_item);

            int selectedItem = 0;

            // The pre-checked row becomes the stored time's position in the slot list. If no time
            // is stored and the list holds no null, indexOf gives -1, and no row starts checked.
            if (!timeButton.getText().toString().equals(getResources().getString(R.string.mcCheckoutDate_pickup_dateButton_text)) ||
                !timeButton.getText().toString().equals(getResources().getString(R.string.mcCheckoutDate_pickup_timeButton_text)))
            {
                selectedItem = CheckoutManager.getInstance().getTimeSlots().indexOf(CheckoutManager.getInstance().getTime());
            }

            new AlertDialog.Builder(this)
                    .setSingleChoiceItems(adapter, selectedItem, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Logger.getInstance().logAnalytics(new HashMap()
                            {
                                {
                                    put("KeyEventCategory", "Step 2 of 4");
                                    put("KeyEventAction", "Time Selector");
                                    put("KeyEventLabel", "OK");
                                    put("KeyEventValue", -1);
                                }
                            });
                            // The checked row is read from the dialog's own list view, saved as
                            // the chosen time and shown on the button. Both reads use the same
                            // adapter the dialog lists.
                            CheckoutManager.getInstance().setTime(adapter.getItem(((AlertDialog)dialog).getListView().getCheckedItemPosition()));
                            timeButton.setText(adapter.getItem(((AlertDialog)dialog).getListView().getCheckedItemPosition()).toString());
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();

            // Logged when the selector opens, separate from the OK event logged when a slot is
            // picked.
            Logger.getInstance().logAnalytics(new HashMap()
            {
                {
                    put("KeyEventCategory", "Step 2 of 4");
                    put("KeyEventAction", "Time Selector");
                    put("KeyEventLabel", "Selector");
                    put("KeyEventValue", -1);
                }
            });
        }
        else if (view == continueButton)
        {
            // Continue checks the date first, then the time. Each missing value produces a
            // non-cancelable alert, and nothing is submitted.
            if (CheckoutManager.getInstance().getDate() == null)
            {
                new AlertDialog.Builder(this)
                        .setMessage(getResources().getString(R.string.message_pickDate))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // dismiss is called explicitly only below API 19. On newer
                                // releases, closing is left to the dialog's button handling.
                                if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
                                {
                                    dialog.dismiss();
                                }
                            }
                        })
                        .create()
                        .show();
            }
            else if (CheckoutManager.getInstance().getTime() == null)
            {
                new AlertDialog.Builder(this)
                        .setMessage(getResources().getString(R.string.message_pickTime))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
                                {
                                    dialog.dismiss();
                                }
                            }
                        })
                        .create()
                        .show();
            }
            else
            {
                // The progress dialog stays up until goToPayment or showTimeSaveError dismisses
                // it. Both are driven by the broadcast that follows submitFulfillmentSlot.
                ActivityUtil.showProgressDialog(this);
                // Next step
                CheckoutManager.getInstance().submitFulfillmentSlot();
            }
        }
        else if (view == nextMonthButton)
        {
            // The next-month arrow calls updateCartButton, which moves the calendar forward one
            // month.
            updateCartButton();
        }
        else if (view == previousMonthButton)
        {
            // The previous-month arrow moves the calendar back one month and drops the preloaded
            // page.
            showPreviousMonth();
        }
        else if (view == calendarOkButton)
        {
            Logger.getInstance().logAnalytics(new HashMap()
            {
                {
                    put("KeyEventCategory", "Step 2 of 4");
                    put("KeyEventAction", "Calendar Date Selector");
                    put("KeyEventLabel", "OK");
                    put("KeyEventValue", -1);
                }
            });
            // Confirms the date. The count is raised before the fetch so onRequestFinished's
            // decrement balances it. The old time is cleared because it belonged to the previous
            // date, and the layout disabled by openCalendar is enabled again.
            calendarDrawer.close();
            pendingRequests++;
            CheckoutManager.getInstance().fetchFulfillmentTimes();
            timeButton.setClickable(false);
            DisplayUtils.dimView(this, timeButton, 0);
            timeProgressLayout.setVisibility(android.view.View.VISIBLE);
            CheckoutManager.getInstance().setTime((FulfillmentTime)null);
            DisplayUtils.setViewTreeEnabled(mainLayout, true);
        }
    }

    /**
     * Advances to the next month and adds its calendar page to the flipper.
     *
     * @return always true
     */
    public boolean onOrdersComplete()
    {
        // Wraps from December: displayMonth 12 becomes 1 and displayYear rises by one. Months 1 to
        // 11 simply step up, so March (3) becomes April (4).
        if (displayMonth > 11)
        {
            displayMonth = 1;
            displayYear++;
        }
        else
        {
            displayMonth++;
        }

        // Builds a page for the new month and appends it as the flipper's last child. The
        // displayed child does not change, so a caller that wants it on screen must call showNext.
        LayoutInflater calendarInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View calendarView = calendarInflator.inflate(R.layout.s2g_checkout_calendar_gridview, calendarFlipper, false);
        GridView gridview = calendarView.findViewById(R.id.checkout_calendar);
        // The adapter gets this activity as its CalendarDelegate, so tapping a day calls
        // onCountLoaded.
        CalendarGridCellAdapter calendarAdapter = new CalendarGridCellAdapter(this, displayMonth, displayYear, this);
        calendarAdapter.notifyDataSetChanged();
        gridview.setAdapter(calendarAdapter);

        calendarFlipper.addView(gridview);

        return true;
    }

    /**
     * Steps back one month and removes the last calendar page from the flipper.
     *
     * @return always true
     */
    public boolean unregisterSlideReceivers()
    {

        // Wraps from January: displayMonth 1 becomes 12 and displayYear drops by one.
        if (displayMonth <= 1)
        {
            displayMonth = 12;
            displayYear--;
        }
        else
        {
            displayMonth--;
        }

        // Drops the newest page, so the flipper again holds one page per month up to the new
        // displayMonth. Each call must follow an earlier onOrdersComplete that added that page.
        calendarFlipper.removeViewAt(calendarFlipper.getChildCount() - 1);

        return true;
    }



    /**
     * Handles FULFILLMENT_DATES_FAILED. It dismisses the loading dialog and shows the broadcast's
     * ErrorMessage, or a generic service error when none came. Retry sends the date request again;
     * Cancel leaves the screen without dates.
     */
    private void showServiceError(Intent resultData)
    {
        ActivityUtil.dismissDialog(this);
        ErrorMessage errorMessage = (ErrorMessage)resultData.getSerializableExtra("Error Message");
        if (errorMessage == null)
        {
            errorMessage = new ErrorMessage();
            errorMessage.setMessage(getString(R.string.message_serviceCommonError));
        }
        new AlertDialog.Builder(CheckoutDate.this)
                .setMessage(errorMessage.getMessage())
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_retry), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Retry goes through loadFulfillmentDates, so the progress dialog is shown
                        // again until the next date broadcast.
                        loadFulfillmentDates();
                        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
                        {
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
                        {
                            dialog.dismiss();
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Handles FULFILLMENT_TIMES_FAILED as the answer to one outstanding fetch. The count is
     * lowered, and the alert appears only when nothing else is pending. For example, with two
     * fetches out, the first failure only takes the count from 2 to 1.
     */
    private void showLoadError(Intent resultData)
    {
        resultData.getIntExtra("Error code", -1);

        // Decrement the number of pending requests
        pendingRequests--;

        // If no requests are pending
        if (pendingRequests == 0)
        {
            // Hides the spinner but leaves the time button unclickable. Only a successful fetch,
            // through onRequestFinished, enables it.
            timeProgressLayout.setVisibility(View.GONE);

            // Display error message
            ActivityUtil.dismissDialog(this);
            ErrorMessage errorMessage = (ErrorMessage)resultData.getSerializableExtra("Error Message");
            if (errorMessage == null)
            {
                errorMessage = new ErrorMessage();
                errorMessage.setMessage(getString(R.string.message_serviceCommonError));
            }
            new AlertDialog.Builder(CheckoutDate.this).setMessage(errorMessage.getMessage()).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.alert_retry), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                            // Retry request
                            pendingRequests++;
                            CheckoutManager.getInstance().fetchFulfillmentTimes();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
                            {
                                dialog.dismiss();
                            }
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Shows the error for a failed time slot save; a 409 status only offers OK, others offer a retry.
     *
     * @param resultData intent carrying the error code and message
     */
    final void showTimeSaveError(Intent resultData)
    {
        // The status code comes from the "Error code" extra and defaults to -1 when absent. When
        // no message is carried, the message falls back to the time-slot save error.
        int statusCode = resultData.getIntExtra("Error code", -1);
        ErrorMessage errorMessage = (ErrorMessage)resultData.getSerializableExtra("Error Message");
        if (errorMessage == null)
        {
            errorMessage = new ErrorMessage();
            errorMessage.setMessage(getString(R.string.message_timeSlotSaveError));
        }
        // A 409 status gets an OK-only alert. Any other status offers Retry, which submits the
        // same date and time again.
        if (statusCode == 409)
        {
            ActivityUtil.dismissDialog(this);
            new AlertDialog.Builder(CheckoutDate.this).setMessage(errorMessage.getMessage()).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The OK handler passes a blank intent to showLoadError. Tracing from
                            // 0 pending: the count goes to 1, then back to 0 inside showLoadError.
                            // Since the intent carries no message, a generic service-error alert
                            // follows, whose Retry fetches the time slots again.
                            Intent resultData = new Intent();
                            pendingRequests++;
                            CheckoutDate.this.showLoadError(resultData);
                            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
                            {
                                dialog.dismiss();
                            }
                        }
                    }).create().show();
        }
        else
        {
            // Cancel here keeps the chosen date and time, so pressing continue submits them again.
            ActivityUtil.dismissDialog(this);
            new AlertDialog.Builder(CheckoutDate.this).setMessage(errorMessage.getMessage()).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.alert_retry), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Retry time save operation
                            ActivityUtil.showProgressDialog(CheckoutDate.this);
                            CheckoutManager.getInstance().submitFulfillmentSlot();
                            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
                            {
                                dialog.dismiss();
                            }
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
                            {
                                dialog.dismiss();
                            }
                        }
                    })
                    .create().show();
        }

    }

    /**
    * Display the calendar when date button is clicked.
    *
    */
    private void openCalendar()
    {
        // Acts only when the screen_dimension resource is 0. With 1, dates are picked straight
        // from the grid, and onCountLoaded fetches times immediately.
        if (getResources().getInteger(R.integer.screen_dimension) == 0)
        {
            // A null list or displayMonth 0 means onDatesLoaded has not yet handled a non-empty
            // list. The request is sent, and showCalendarPending makes onDatesLoaded call back
            // into this method.
            if (CheckoutManager.getInstance().getChoices() == null || displayMonth == 0)
            {
                showCalendarPending = true;
                loadFulfillmentDates();
            }
            else
            {

                mainLayout = findViewById(R.id.checkout_date_main_layout);

                // With no time chosen, the time button shows its pickup or delivery prompt again.
                if (CheckoutManager.getInstance().getTime() == null)
                {
                    timeButton.setText(getResources().getString("pickup".equals(CheckoutManager.getInstance().getSlotId())
                            ? R.string.mcCheckoutDate_pickup_timeButton_text : R.string.mcCheckoutDate_delivery_timeButton_text));
                }
                if (CheckoutManager.getInstance().getDate() == null)
                {
                    // On the first opening, the first date is selected and the calendar pages are
                    // built here. onDatesLoaded skips building them while no date is set, which is
                    // always the case after onCreate in this layout.
                    CheckoutManager.getInstance().setDate((FulfillmentDate) CheckoutManager.getInstance().getChoices().get(0)); // Automatically select
                    // first date in list

                    LayoutInflater calendarInflater = (LayoutInflater)getApplicationContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    View calendarView = calendarInflater.inflate(R.layout.s2g_checkout_calendar_gridview, calendarFlipper, false);
                    GridView gridview = calendarView.findViewById(R.id.checkout_calendar);
                    CalendarGridCellAdapter calendarAdapter = new CalendarGridCellAdapter(this, displayMonth, displayYear, this);
                    calendarAdapter.notifyDataSetChanged();
                    gridview.setAdapter(calendarAdapter);

                    // The first month's page is added, and onOrdersComplete then preloads the
                    // following month. This leaves two pages, with displayMonth on the second.
                    calendarFlipper.addView(gridview);

                    onOrdersComplete();
                    dateButton.setText(DateFormatUtils.formatDateWithTimeZone(CheckoutManager.getInstance().getDate().getDate(), 1, null));

                }
                calendarDrawer.open();
                // The screen behind the drawer is disabled until the calendar OK button enables
                // it.
                DisplayUtils.setViewTreeEnabled(mainLayout, false);
            }
        }
    }

    /**
    * Request the calendar of fulfillment dates.
    *
    */
    private void loadFulfillmentDates()
    {
        // Get calendar dates
        ActivityUtil.showProgressDialog(this);
        // The progress dialog shown here is dismissed by onDatesLoaded or showServiceError.
        CheckoutManager.getInstance().fetchFulfillmentDates();
    }

    /**
     * Sets up the calendar once the fulfillment dates are available.
     */
    final void onDatesLoaded()
    {
        if (CheckoutManager.getInstance().getChoices() != null)
        {
            if (!CheckoutManager.getInstance().getChoices().isEmpty())
            {
                // The calendar starts on day 1 of the first date's month. The +1900 adjustment
                // turns getDate()'s year offset into a full year, and getMonth() is already a
                // Calendar month index. For example, a first date in March gives index 2, a
                // calendar set to March 1, and displayMonth 3.
                calendar = new GregorianCalendar(((FulfillmentDate) CheckoutManager.getInstance().getChoices().get(0)).getDate().getYear() + 1900,
                        ((FulfillmentDate) CheckoutManager.getInstance().getChoices().get(0)).getDate().getMonth(), 1);
                displayMonth = calendar.get(Calendar.MONTH) + 1;
                displayYear = calendar.get(Calendar.YEAR);

                monthHeaderText.setText(DateFormat.format("MMMM yyyy", calendar.getTime()));
            }
        }


        // Hides the next arrow when the last fulfillment date falls in the same month and year as
        // the first, so there is only one month to show.
        if (!CheckoutManager.getInstance().getChoices().isEmpty()
                && ((FulfillmentDate) CheckoutManager.getInstance().getChoices().get(CheckoutManager.getInstance().getChoices().size() - 1)).getDate().getMonth() + 1 == displayMonth
                && ((FulfillmentDate) CheckoutManager.getInstance().getChoices().get(CheckoutManager.getInstance().getChoices().size() - 1)).getDate().getYear() + 1900 == displayYear)
        {
            nextMonthButton.setVisibility(RelativeLayout.GONE);
        }

        // With screen_dimension 1 there is no drawer. The first date is selected immediately, and
        // its time slots are requested with the same pending-count bookkeeping as the calendar OK
        // button.
        if (getResources().getInteger(R.integer.screen_dimension) == 1)
        {
            CheckoutManager.getInstance().setDate((FulfillmentDate) CheckoutManager.getInstance().getChoices().get(0)); // Automatically
            // select
            // first
            // date
            // in
            // list
            dateButton.setText(DateFormatUtils.formatDateLocalized(CheckoutManager.getInstance().getDate().getDate(), 1));

            // Increment pending requests
            pendingRequests++;

            // Get time slots
            CheckoutManager.getInstance().fetchFulfillmentTimes();

            timeButton.setClickable(false);
            DisplayUtils.dimView(this, timeButton, 0);
            timeProgressLayout.setVisibility(android.view.View.VISIBLE);
        }
        // Builds the first month's page and preloads the next, but only when a date is already
        // selected. This is the case after the dimension-1 branch above.
        if (CheckoutManager.getInstance().getDate() != null)
        {
            LayoutInflater calendarInflater = (LayoutInflater)getApplicationContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View calendarView = calendarInflater.inflate(R.layout.s2g_checkout_calendar_gridview, calendarFlipper, false);
            GridView gridview = calendarView.findViewById(R.id.checkout_calendar);
            CalendarGridCellAdapter calendarAdapter = new CalendarGridCellAdapter(this, displayMonth, displayYear, this);
            calendarAdapter.notifyDataSetChanged();
            gridview.setAdapter(calendarAdapter);
            calendarFlipper.addView(gridview);
            onOrdersComplete();
        }

        ActivityUtil.dismissDialog(this);

        // Finishes a date-button tap that arrived before the dates were loaded; the flag is
        // cleared first, so it runs once.
        if (showCalendarPending)
        {
            showCalendarPending = false;
            openCalendar();
        }
    }

    /***
     * Sets the time slots when they become available.
     *
     */
    final void onRequestFinished() {

        // Each loaded broadcast answers one fetch. With two fetches out, the first result takes
        // the count to 1 and the button stays disabled; the second takes it to 0, which enables
        // the button and hides the spinner.
        pendingRequests--;
        if (pendingRequests == 0) {
            timeButton.setClickable(true);
            DisplayUtils.undimView(this, timeButton, 0);
            timeProgressLayout.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Moves on to the payment step once the time slot is saved.
     */
    final void goToPayment() {
        // Go to payment step
        ActivityUtil.dismissDialog(this);
        // Dismisses the progress dialog shown by continue, then opens CheckoutPayment with a
        // slide-in-right and slide-out-left animation.
        ActivityUtil.launchActivityWithAnimation(this, CheckoutPayment.class, false, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Called through CalendarDelegate when a calendar cell is chosen. position is used directly as
     * an index into getChoices() to pick the new date.
     */
    @Override
    public void onCountLoaded(int position)
    {
        Logger.getInstance().logAnalytics(new HashMap()
        {
            {
                put("KeyEventCategory", "Step 2 of 4");
                put("KeyEventAction", "Calendar Date Selector");
                put("KeyEventLabel", "Selector");
                put("KeyEventValue", -1);
            }
        });
        CheckoutManager.getInstance().setDate((FulfillmentDate) CheckoutManager.getInstance().getChoices().get(position));

        //Uncheck selected date when another date is selected
        for(int i = 0; i < calendarFlipper.getChildCount(); i++){
            if(i!= calendarFlipper.getDisplayedChild()){
                GridView gridView = ((GridView)calendarFlipper.getChildAt(i));
                ((CalendarGridCellAdapter)gridView.getAdapter()).highlightSelectedCell();
            }
        }

        // The date button shows the new date. The time button returns to its prompt because the
        // stored slots belong to the previous date.
        dateButton.setText(DateFormatUtils.formatDateWithTimeZone(CheckoutManager.getInstance().getDate().getDate(), 1, null));

        String productType = CheckoutManager.getInstance().getSlotId();
        if (productType.equals("pickup"))
        {
            timeButton.setText(getString(R.string.mcCheckoutDate_pickup_timeButton_text));
        }
        else
        {
            timeButton.setText(getString(R.string.mcCheckoutDate_delivery_timeButton_text));
        }

        // With screen_dimension 1 there is no OK button, so times are fetched at once with the
        // same bookkeeping as the calendar OK button.
        if (getResources().getInteger(R.integer.screen_dimension) == 1)
        {
            Logger.getInstance().logAnalytics(new HashMap()
            {
                {
                    put("KeyEventCategory", "Step 2 of 4");
                    put("KeyEventAction", "Calendar Date Selector");
                    put("KeyEventLabel", "OK");
                    put("KeyEventValue", -1);
                }
            });
            pendingRequests++;
            CheckoutManager.getInstance().fetchFulfillmentTimes();
            timeButton.setClickable(false);
            DisplayUtils.dimView(this, timeButton, 0);
            timeProgressLayout.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * Creates the checkout broadcast receivers if needed and registers them.
     */
    @Override
    protected void onSuccess()
    {
        // Receivers are created only once and reused across resumes. productReceiver handles the
        // three success actions, and cartReceiver handles the three failures.
        if (productReceiver == null)
        {
            productReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context contextIn, Intent resultData)
                {
                    if (resultData.getAction().equals(BusinessConstants.FULFILLMENT_DATES_LOADED))
                    {
                        onDatesLoaded();
                    }
                    else if (resultData.getAction().equals(BusinessConstants.FULFILLMENT_TIMES_LOADED))
                    {
                        onRequestFinished();
                    }
                    else if (resultData.getAction().equals(BusinessConstants.FULFILLMENT_TIME_SAVED))
                    {
                        goToPayment();
                    }
                }
            };
        }

        if (cartReceiver == null)
        {
            cartReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context contextIn, Intent resultData)
                {
                    if (resultData.getAction().equals(BusinessConstants.FULFILLMENT_DATES_FAILED))
                    {
                        CheckoutDate.this.showServiceError(resultData);
                    }
                    else if (resultData.getAction().equals(BusinessConstants.FULFILLMENT_TIMES_FAILED))
                    {
                        CheckoutDate.this.showLoadError(resultData);
                    }
                    else if (resultData.getAction().equals(BusinessConstants.FULFILLMENT_TIME_SAVE_FAILED))
                    {
                        CheckoutDate.this.showTimeSaveError(resultData);
                    }
                }
            };
        }

        if (updateDateFilter == null)
        {
            updateDateFilter = new IntentFilter(BusinessConstants.FULFILLMENT_DATES_LOADED);
        }
        if (updateTimeFilter == null)
        {
            updateTimeFilter = new IntentFilter(BusinessConstants.FULFILLMENT_DATES_FAILED);
        }
        if (dateSelectedFilter == null)
        {
            dateSelectedFilter = new IntentFilter(BusinessConstants.FULFILLMENT_TIMES_LOADED);
        }
        if (timeSelectedFilter == null)
        {
            timeSelectedFilter = new IntentFilter(BusinessConstants.FULFILLMENT_TIMES_FAILED);
        }
        if (nextStepFilter == null)
        {
            nextStepFilter = new IntentFilter(BusinessConstants.FULFILLMENT_TIME_SAVED);
        }
        if (errorFilter == null)
        {
            errorFilter = new IntentFilter(BusinessConstants.FULFILLMENT_TIME_SAVE_FAILED);
        }

        // Each receiver is registered three times, once per filter, so between them they cover all
        // six CheckoutManager actions.
        registerReceiver(productReceiver, updateDateFilter);
        registerReceiver(productReceiver, dateSelectedFilter);
        registerReceiver(productReceiver, nextStepFilter);
        registerReceiver(cartReceiver, updateTimeFilter);
        registerReceiver(cartReceiver, timeSelectedFilter);
        registerReceiver(cartReceiver, errorFilter);
    }

    /**
     * Shows the next month of the calendar.
     */
    public void updateCartButton()
    {
        // After moving forward, there is always an earlier month to go back to.
        previousMonthButton.setVisibility(RelativeLayout.VISIBLE);

        // Compares the month about to be shown, which is displayMonth before onOrdersComplete
        // advances it, against the last date. For example, with April's page preloaded
        // (displayMonth 4) and the last date in April, the next arrow is hidden.
        if (((FulfillmentDate) CheckoutManager.getInstance().getChoices().get(CheckoutManager.getInstance().getChoices().size() - 1)).getDate().getMonth() + 1 == displayMonth
                && ((FulfillmentDate) CheckoutManager.getInstance().getChoices().get(CheckoutManager.getInstance().getChoices().size() - 1)).getDate().getYear() + 1900 == displayYear)
        {
            nextMonthButton.setVisibility(RelativeLayout.GONE);
        }
        // displayMonth - 1 turns the 1-based month into Calendar's 0-based index. The header
        // therefore names the page about to appear, for example April for displayMonth 4.
        calendar.set(displayYear, displayMonth - 1, calendar.get(Calendar.DAY_OF_MONTH));

        monthHeaderText.setText(DateFormat.format("MMMM yyyy", calendar.getTime()));

        // Preloads the following month's page before showNext, keeping one extra page beyond the
        // one on screen.
        onOrdersComplete();

        calendarFlipper.setInAnimation(SlideAnimation.inFromRight());
        calendarFlipper.setOutAnimation(SlideAnimation.outToLeft());
        calendarFlipper.showNext();
    }

    /**
     * Shows the previous month of the calendar.
     */
    public void showPreviousMonth()
    {
        nextMonthButton.setVisibility(RelativeLayout.VISIBLE);
        // Removes the preloaded page, so displayMonth now sits one past the page about to be
        // shown.
        unregisterSlideReceivers();

        // displayMonth - 2 is the 0-based index of the page about to be shown. When displayMonth
        // is 1, the value -1 is rolled by the lenient GregorianCalendar to December of the
        // previous year.
        calendar.set(displayYear, displayMonth - 2, calendar.get(Calendar.DAY_OF_MONTH));

        monthHeaderText.setText(DateFormat.format("MMMM yyyy", calendar.getTime()));

        // Example: after stepping back to displayMonth 4, the calendar is set to index 2 (March).
        // The left side is then 3 and the right side 2 + 1 = 3, so the arrow is hidden when
        // displayYear also equals the device's current year.
        if (displayMonth - 1 == (calendar.get(Calendar.MONTH) + 1) && displayYear == Calendar.getInstance().get(Calendar.YEAR))
        {
            previousMonthButton.setVisibility(RelativeLayout.GONE);
        }

        calendarFlipper.setInAnimation(SlideAnimation.inFromLeft());
        calendarFlipper.setOutAnimation(SlideAnimation.outToRight());
        // The flipper moves back one child, onto the page whose month the header now shows.
        calendarFlipper.showPrevious();
    }

}
