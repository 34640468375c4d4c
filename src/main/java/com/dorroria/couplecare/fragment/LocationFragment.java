/*
 * Shows a partner's visited places for one chosen day as a numbered list under a map, with a
 * marker and a connecting line for each place the user may see. refreshData fetches a day from the
 * server and rebuilds the shared location list in AppCache. setAdapter then hands that list to
 * MapItemAdapter for the rows and to pinLocations for the map. A pull-down calendar picks past
 * days, and the floating button asks the server for the partner's current position; the screen
 * redraws when a LOCATION_UPDATED broadcast comes in or, if none does, when a one-minute timer
 * ends. The map arrives asynchronously: pinLocations waits for both the map and the adapter, while
 * setLocation and markCurrentLocation use the map directly.
 */
package com.dorroria.couplecare.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;
import com.p_v.flexiblecalendar.FlexibleCalendarView;
import com.p_v.flexiblecalendar.FlexibleCalendarView.CalendarView;
import com.p_v.flexiblecalendar.FlexibleCalendarView.OnDateClickListener;
import com.p_v.flexiblecalendar.FlexibleCalendarView.OnMonthChangeListener;
import com.p_v.flexiblecalendar.view.BaseCellView;
import com.dorroria.couplecare.AlarmActivity;
import com.dorroria.couplecare.AppCache;
import com.dorroria.couplecare.CoupleCare;
import com.dorroria.couplecare.MembershipActivity;
import com.dorroria.couplecare.R;
import com.dorroria.couplecare.model.Location;
import com.dorroria.couplecare.network.ResponseHandler;
import com.dorroria.couplecare.network.RestClient;
import com.dorroria.couplecare.util.Callback;
import com.dorroria.couplecare.util.Utils;

import it.carlom.stikkyheader.core.StikkyHeaderBuilder;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also the map callback target, because getMapAsync(this) in onCreateView leads to onMapReady.
 */
public class LocationFragment extends Fragment implements OnMapReadyCallback {

    private OnFragmentInteractionListener mListener;
    private FrameLayout toolbarBg;
    private RelativeLayout toolbar;
    private ImageButton toolbarIconLeft;
    private ImageButton toolbarIconRight;
    private TextView toolbarDate;

    private Button fab;
    private ListView listview;
    /**
     * One generator, built with the activity, serves all markers, and pinLocations resets its
     * background and text style before each icon.
     */
    private IconGenerator iconFactory;
    /**
     * Replaced on every reload by setAdapter, and pinLocations and moveToLastLocation read their
     * rows from it, so the map and the list always show the same data.
     */
    private MapItemAdapter adapter;
    private SupportMapFragment mapFrag;
    /**
     * Null until onMapReady runs.
     */
    private GoogleMap map;
    /**
     * Progress dialog from the last button press, closed in refreshData when shouldMark is set.
     */
    private ProgressDialog pd;
    /**
     * One-minute fallback started by the button, cancelled by the broadcast receiver, by
     * dismissing the progress dialog, and in onPause.
     */
    private CountDownTimer timer;
    private SharedPreferences pref;
    /**
     * Created once in onCreate, registered in onResume and unregistered in onPause, so it only
     * reacts while the fragment is in the foreground.
     */
    private LocationReceiver receiver;

    private LinearLayout calendarLayout;
    private FlexibleCalendarView calendar;
    private TextView calendarTitle;
    private ImageButton calendarLeft;
    private ImageButton calendarRight;
    private Boolean isPinned = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iconFactory = new IconGenerator(getActivity());
        pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        receiver = new LocationReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_location, container, false);
        // The map lives as a child fragment inside this layout, and getMapAsync(this) delivers it
        // later to onMapReady.
        mapFrag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFrag.getMapAsync(this);

        // Sizes the map to the screen height minus 86dp and 52dp of fixed space; if dpToPx uses a
        // density of 3, a 1920px screen gives 1920 - 258 - 156 = 1506px.
        LayoutParams params = mapFrag.getView().getLayoutParams();
        params.height = Utils.getScreenHeight(getActivity()) - Utils.dpToPx(86) - Utils.dpToPx(52);
        mapFrag.getView().setLayoutParams(params);

        toolbarBg = (FrameLayout) v.findViewById(R.id.toolbar_bg);
        toolbar = (RelativeLayout) v.findViewById(R.id.toolbar);
        toolbarIconLeft = (ImageButton) v.findViewById(R.id.icon_left);
        toolbarIconRight = (ImageButton) v.findViewById(R.id.icon_right);
        toolbarDate = (TextView) v.findViewById(R.id.title);
        // The title starts at today, and the formatter's @ and # placeholders are swapped for the
        // localized month and day words.
        toolbarDate.setText(new DateTime().toString(Utils.getShortDateTimeFormatter())
                .replace("@", getString(R.string.month)).replace("#", getString(R.string.day)));
        // Tapping the date toggles the calendar panel and switches the toolbar to its white look
        // while the panel is open.
        toolbarDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (calendarLayout.getVisibility() == View.VISIBLE) {
                    calendarLayout.setVisibility(View.GONE);
                    setToolbarWhite(false);
                } else {
                    calendarLayout.setVisibility(View.VISIBLE);
                    setToolbarWhite(true);
                }
            }
        });
        toolbarIconLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Relies on onAttach having set the listener, which is null again after onDetach.
                mListener.onNavClicked();
            }
        });
        toolbarIconRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the alarm screen on its first tab.
                startActivity(new Intent(getActivity(), AlarmActivity.class).putExtra("tab", 0));
            }
        });

        calendarLayout = (LinearLayout) v.findViewById(R.id.calendar_layout);
        calendar = (FlexibleCalendarView) v.findViewById(R.id.calendar);
        calendarTitle = (TextView) v.findViewById(R.id.calendar_title);
        calendarLeft = (ImageButton) v.findViewById(R.id.calendar_left);
        calendarRight = (ImageButton) v.findViewById(R.id.calendar_right);

        // Must run after the calendar views above are looked up, since setCalendar uses all of
        // them.
        setCalendar();

        fab = (Button) v.findViewById(R.id.fab);
        fab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request needs the partner to be on Android; otherwise only a snackbar
                // explains why nothing happens.
                if (!AppCache.getInstance(getContext()).partnerHasAndroid) {
                    Snackbar.make(v.findViewById(R.id.fab), getString(R.string.ios_description), Snackbar.LENGTH_LONG).show();
                    return;
                }
                // Users with neither membership nor the location purchase get a snackbar whose
                // action opens the membership screen and closes the snackbar.
                if (!AppCache.getInstance(getContext()).isMembership && !AppCache.getInstance(getContext()).isLocationItemBuy) {
                    final Snackbar sb = Snackbar.make(v.findViewById(R.id.fab), getString(R.string.location_more), Snackbar.LENGTH_LONG);
                    sb.setAction(getString(R.string.more), new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(getActivity(), MembershipActivity.class));
                            sb.dismiss();
                        }
                    });
                    sb.show();
                    return;
                }

                // Reload anyway if no location update arrives within a minute
                timer = new CountDownTimer(60 * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        // Fallback reload in current-location mode when no broadcast came within
                        // the minute.
                        refreshData(new DateTime(), false, true);
                    }
                }.start();

                // The last request time is kept in preferences as a Joda ISO string, and a new
                // request goes out only if none is stored or more than 60 seconds have passed. The
                // timer above starts before this check, so it runs in all three branches. Joda
                // treats a null instant as now, so sec is about 0 when nothing is stored, and that
                // case has its own branch.
                String locDtStr = pref.getString("PREFERENCE_LOCATION_REFRESH_DATETIME", null);
                int sec = (int) ((new DateTime().getMillis() - new DateTime(locDtStr).getMillis()) / 1000);
                if (locDtStr != null && sec > 60) {
                    // Dismissing the dialog cancels the fallback timer, so backing out of the wait
                    // does not trigger a later reload.
                    pd = new ProgressDialog(getContext());
                    pd.setMessage(getString(R.string.location_loading)
                            .replace("%s", AppCache.getInstance(getContext()).nicknamePartner));
                    pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (timer != null) {
                                timer.cancel();
                            }
                        }
                    });
                    pd.show();

                    // The reply is not used; the screen reloads from the LOCATION_UPDATED
                    // broadcast or from the timer instead.
                    JsonObjectRequest request = RestClient.getCurrentLocation(new ResponseHandler() {
                        @Override
                        public void handleResponse(JSONObject jo) {

                        }
                    });
                    ((CoupleCare) getActivity().getApplication()).requestQueue().add(request);
                    // Stamped right after queueing, so a second press within a minute falls into
                    // the toast branch.
                    pref.edit().putString("PREFERENCE_LOCATION_REFRESH_DATETIME", new DateTime().toString()).apply();
                } else if (locDtStr == null) {
                    // First request ever: same as above, but the dialog has no dismiss listener.
                    pd = new ProgressDialog(getContext());
                    pd.setMessage(getString(R.string.location_loading)
                            .replace("%s", AppCache.getInstance(getContext()).nicknamePartner));
                    pd.show();

                    JsonObjectRequest request = RestClient.getCurrentLocation(new ResponseHandler() {
                        @Override
                        public void handleResponse(JSONObject jo) {

                        }
                    });
                    ((CoupleCare) getActivity().getApplication()).requestQueue().add(request);
                    pref.edit().putString("PREFERENCE_LOCATION_REFRESH_DATETIME", new DateTime().toString()).apply();
                } else {
                    // Shows the seconds left in the minute; a request sent 45 seconds ago gives 60
                    // - 45 = 15.
                    Toast.makeText(getContext(), getString(R.string.location_current_minute)
                            .replace("%s", String.valueOf((60 - (sec)))), Toast.LENGTH_LONG).show();
                }
            }
        });

        listview = (ListView) v.findViewById(R.id.listview);
        listview.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A locked row opens the membership screen instead of moving the map.
                Location loc = (Location) adapterView.getItemAtPosition(position);
                if (!AppCache.getInstance(getContext()).isLocationItemBuy && !AppCache.getInstance(getContext()).isMembership
                        && Utils.isLockedLocation(loc.datetime)) {
                    startActivity(new Intent(getActivity(), MembershipActivity.class));
                } else {
                    // Animates to the tapped place and marks the row selected, which turns its
                    // number white through the adapter's color state list.
                    setLocation(loc, true);
                    view.setSelected(true);
                }
            }
        });
        // Keeps the map as a header above the list; as the list scrolls, the map shrinks but never
        // below half the screen height.
        StikkyHeaderBuilder.stickTo(listview)
                .setHeader(R.id.map, (ViewGroup) v)
                .minHeightHeader(Utils.getScreenHeight(getActivity()) / 2)
                .build();
        return v;
    }

    /**
     * Two toolbar looks: white with gray icons and an expanded arrow while the calendar is open,
     * and gradient with white icons and a closed arrow otherwise. Every caller pairs it with a
     * change to the panel's visibility.
     */
    private void setToolbarWhite(boolean white) {
        if (white) {
            toolbarBg.setBackgroundColor(Color.WHITE);
            toolbarDate.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.ic_dropdown_expanded), null);
            toolbarDate.setTextColor(getResources().getColor(R.color.text_black));
            toolbarIconLeft.setImageResource(R.drawable.selector_nav_gray);
            toolbarIconRight.setImageResource(R.drawable.selector_alert_gray);
        } else {
            toolbarBg.setBackgroundResource(R.drawable.bg_ab_gradient);
            toolbarDate.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.ic_dropdown_closed), null);
            toolbarDate.setTextColor(getResources().getColor(R.color.white));
            toolbarIconLeft.setImageResource(R.drawable.selector_nav);
            toolbarIconRight.setImageResource(R.drawable.selector_alert);
        }
    }

    /**
     * Wires the month calendar: the title, the arrows, the cell styling, and the click and
     * month-change handlers that load a day or keep the view out of the future.
     */
    private void setCalendar() {
        // Korean titles come from a year-month pattern with localized year and month words; other
        // locales use the full month name and the year.
        if ("ko".equals(Locale.getDefault().getLanguage()))
            calendarTitle.setText(new DateTime().toString(Utils.getYearMonthFormatter())
                    .replace("@", getString(R.string.year)).replace("#", getString(R.string.month)));
        else {
            calendarTitle.setText(new DateTime().toString("MMMM, yyyy", Locale.getDefault()));
        }
        calendarLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                calendar.moveToPreviousMonth();
            }
        });
        calendarRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                calendar.moveToNextMonth();
            }
        });

        // Cells are inflated from calendar_cell unless the calendar passes a recycled view. Today
        // and the selected day are dark yellow, the rest dark gray, all at size 16.
        calendar.setCalendarView(new CalendarView() {

            @Override
            public BaseCellView getCellView(int position, View convertView, ViewGroup parent, int cellType) {
                BaseCellView cellView = (BaseCellView) convertView;
                if (cellView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    cellView = (BaseCellView) inflater.inflate(R.layout.calendar_cell, null);
                }
                if (cellType == BaseCellView.TODAY || cellType == BaseCellView.SELECTED) {
                    cellView.setTextColor(getResources().getColor(R.color.text_darkyellow));
                    cellView.setTextSize(16);
                } else {
                    cellView.setTextColor(getResources().getColor(R.color.text_darkgray));
                    cellView.setTextSize(16);
                }
                return cellView;
            }

            @Override
            public BaseCellView getWeekdayCellView(int position, View convertView, ViewGroup parent) {
                return null;
            }

            @Override
            public String getDayOfWeekDisplayValue(int dayOfWeek, String defaultValue) {
                return null;
            }
        });

        calendar.setOnDateClickListener(new OnDateClickListener() {
            @Override
            public void onDateClick(int year, int month, int day) {
                DateTime now = new DateTime();
                // The calendar's month is shifted by one to fit Joda's 1-based months. A future
                // day snaps the selection back to today and reloads today without fromCalendar, so
                // the panel stays open.
                if (new DateTime(year, month + 1, day, 0, 0).isAfter(now)) {
                    calendar.selectDate(now.toDate());
                    Toast.makeText(getActivity(), getString(R.string.location_calendar_future), Toast.LENGTH_LONG).show();
                    refreshData(now, false, false);
                    toolbarDate.setText(now.toString(Utils.getShortDateTimeFormatter())
                            .replace("@", getString(R.string.month)).replace("#", getString(R.string.day)));
                } else {
                    // A past or current day reloads with fromCalendar, so the panel closes only if
                    // that day has data. The with-calls keep the current time of day, which
                    // refreshData drops by asking for midnight.
                    refreshData(new DateTime().withYear(year).withMonthOfYear(month + 1).withDayOfMonth(day), true, false);
                }
            }
        });
        calendar.setOnMonthChangeListener(new OnMonthChangeListener() {
            @Override
            public void onMonthChange(int year, int month, int direction) {
                // Built from today's day and time placed in the shown month, so only later months
                // count as future. Those are undone by jumping back to the current month after 100
                // ms.
                if (new DateTime().withYear(year).withMonthOfYear(month + 1).isAfterNow()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            calendar.goToCurrentMonth();
                        }
                    }, 100);
                } else {
                    // Otherwise the title follows the shown month, in the same two locale styles
                    // as setCalendar.
                    if ("ko".equals(Locale.getDefault().getLanguage()))
                        calendarTitle.setText(year + getString(R.string.year) + " " + (month + 1) + getString(R.string.month));
                    else
                        calendarTitle.setText(new DateTime().withYear(year).withMonthOfYear(month + 1).toString("MMMM yyyy", Locale.getDefault()));
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration from onResume, and receiver is set in onCreate, so it is not
        // null here.
        if (receiver != null) {
            getContext().unregisterReceiver(receiver);
        }

        // Stops the fallback so it cannot reload a paused fragment.
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getContext().registerReceiver(receiver, new IntentFilter("com.dorroria.couplecare.LOCATION_UPDATED"));
        // Each resume reloads today without the current-location marker.
        refreshData(new DateTime(), false, false);

        // Counting stops for good once the done flag is set. For example, a stored 9 is written
        // back as 10, which meets the limit, so the flag is saved before the dialog is shown.
        if (!pref.getBoolean("PREFERENCE_LOCATION_VISIT_DONE", false)) {
            int visit = pref.getInt("PREFERENCE_LOCATION_VISIT", 0);
            pref.edit().putInt("PREFERENCE_LOCATION_VISIT", visit + 1).apply();
            if (visit + 1 >= 10) { // ask once, on the tenth visit
                pref.edit().putBoolean("PREFERENCE_LOCATION_VISIT_DONE", true).apply();
                showReviewDialog();
            }
        }
    }

    /**
     * First step of a three-dialog review flow: yes leads to showYesDialog, no to showNoDialog.
     */
    private void showReviewDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.dialog_review_1))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showYesDialog();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showNoDialog();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Yes opens a web feedback form in a browser, with the user's email URL-encoded into one field
     * and the Android release into another.
     */
    private void showYesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.dialog_review_2))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://docs.google.com/forms/d/FORM_ID/viewform" +
                                        "?entry.1028659984&entry.124873978=" + Uri.encode(AppCache.getInstance(getActivity()).emailMine) +
                                        "&entry.921017375=android&entry.1910133050=" + Build.VERSION.RELEASE +
                                        "&entry.1826125863=0.82"))
                        );
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Yes grants 100 points through fillHeart, records PREFERENCE_LEAVE_FOR_REVIEW, then opens
     * this app's store listing through a market URI.
     */
    private void showNoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.dialog_review_3))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        fillHeart(100);
                        pref.edit().putBoolean("PREFERENCE_LEAVE_FOR_REVIEW", true).apply();
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.dorroria.couplecare")));
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void fillHeart(final int point) {
        JsonObjectRequest request = RestClient.setHeart(point, new ResponseHandler() {
            @Override
            public void handleResponse(JSONObject jo) {
                // Adds the points to the cached total once the server has answered.
                AppCache.getInstance(getContext()).plusHeart(point);
            }
        });
        ((CoupleCare) getActivity().getApplication()).requestQueue().add(request);
    }

    /**
     * Loads one day of places and redraws the list and the map. With fromCalendar set, an empty
     * day keeps the previous list and leaves the calendar open. With shouldMark set, it adds a
     * marker at the first row, animates to it and closes the wait dialog.
     */
    public void refreshData(final DateTime date, final boolean fromCalendar, final boolean shouldMark) {
        // The day is always requested from its midnight, so 14:30 becomes 00:00 of the same day.
        JsonObjectRequest request = RestClient.getDataLoc(date.withTime(0, 0, 0, 0), new ResponseHandler() {
            @Override
            public void handleResponse(JSONObject jo) {
                try {
                    // Reads the LOC array under result, and any failure in this block is only
                    // logged by the outer catch.
                    JSONArray locArr = jo.getJSONObject("result").getJSONArray("LOC");
                    // The old list is held so that a calendar pick with no data can put it back.
                    ArrayList<Location> cache = AppCache.getInstance(getActivity()).locList;
                    AppCache.getInstance(getActivity()).locList = new ArrayList<Location>();
                    ArrayList<Location> yesterday = new ArrayList<Location>();

                    // Each entry is an array of longitude, latitude, arrival time, accuracy and
                    // leave time, in that order. A bad entry is logged and skipped without
                    // stopping the loop.
                    for (int i = 0; i < locArr.length(); i++) {
                        JSONArray locItemArr = locArr.getJSONArray(i);
                        try {
                            Location loc = new Location();
                            loc.lng = (Double) locItemArr.get(0);
                            loc.lat = (Double) locItemArr.get(1);
                            loc.datetime = new DateTime(locItemArr.get(2));

                            // A non-integer accuracy becomes 0, while a JSON null leaves the
                            // model's default.
                            if (!locItemArr.isNull(3)) {
                                if (locItemArr.get(3) instanceof Integer) {
                                    loc.accuracy = (int) locItemArr.get(3);
                                } else {
                                    loc.accuracy = 0;
                                }
                            }

                            if (!locItemArr.isNull(4)) {
                                loc.leave = new DateTime(locItemArr.get(4));
                            }

                            // Entries before the day's midnight are held apart, and only the first
                            // of them is appended after the day's own places, so at most one
                            // earlier place ends the list.
                            if (loc.datetime.isBefore(date.withTime(0, 0, 0, 0))) {
                                yesterday.add(loc);
                            } else {
                                AppCache.getInstance(getActivity()).locList.add(loc);
                            }

                            // The last server entry moves the camera without animation; setAdapter
                            // below then moves it again to the first list row.
                            if (i == locArr.length() - 1) {
                                setLocation(loc, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (yesterday != null && yesterday.size() > 0) {
                        AppCache.getInstance(getActivity()).locList.add(yesterday.get(0));
                    }
                    // An empty picked day restores the cached list and returns before setAdapter,
                    // so the list, map and title keep showing the previous day.
                    if (fromCalendar) {
                        if (AppCache.getInstance(getActivity()).locList.size() == 0) {
                            AppCache.getInstance(getActivity()).locList = cache;
                            Toast.makeText(getActivity(), getString(R.string.location_empty), Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            // A non-empty pick closes the panel and restores the gradient toolbar.
                            calendarLayout.setVisibility(View.GONE);
                            setToolbarWhite(false);
                            toolbarDate.setText(date.toString(Utils.getShortDateTimeFormatter())
                                    .replace("@", getString(R.string.month)).replace("#", getString(R.string.day)));
                        }
                    }
                    // Rebinds the list and map from the new AppCache list, then sets the title to
                    // the loaded day.
                    setAdapter(date);
                    toolbarDate.setText(date.toString(Utils.getShortDateTimeFormatter())
                            .replace("@", getString(R.string.month)).replace("#", getString(R.string.day)));

                    if (shouldMark) {
                        Location current = AppCache.getInstance(getActivity()).locList.get(0);
                        LatLng loc = new LatLng(current.lat, current.lng);
                        // Must come after setAdapter, because pinLocations clears the map and
                        // would remove this marker.
                        markCurrentLocation(loc);
                        setLocation(loc, true);
                        pd.dismiss();

                        // Tells the user, by the partner's nickname, that the partner's position
                        // is now shown.
                        Toast.makeText(getContext(), getString(R.string.location_current_info)
                                .replace("%s", AppCache.getInstance(getContext()).nicknamePartner), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // getActivity() is null once the fragment is detached, so queueing is wrapped and a
        // failure is only logged.
        try {
            ((CoupleCare) getActivity().getApplication()).requestQueue().add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new adapter each time, bound to the shared list; the camera jumps to the first row and the
     * markers are redrawn from the same rows.
     */
    private void setAdapter(DateTime date) {
        adapter = new MapItemAdapter();
        adapter.setData(AppCache.getInstance(getActivity()).locList, date);
        listview.setAdapter(adapter);

        moveToLastLocation(false);
        pinLocations();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; otherwise attaching
        // fails with a ClassCastException that names the context.
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Stores the map for later calls, and a map tap closes an open calendar panel and restores
        // the gradient toolbar.
        this.map = map;

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (calendarLayout.getVisibility() == View.VISIBLE) {
                    calendarLayout.setVisibility(View.GONE);
                    setToolbarWhite(false);
                }
            }
        });
    }

    /**
     * Clears the map and draws a numbered marker for each row the user may see. Returns false and
     * leaves the map untouched if the map is not ready or there are no rows. Labels count down
     * like the list numbers, so with 4 rows the first gets 4 and the last 1.
     */
    private boolean pinLocations() {
        ArrayList<LatLng> arrayPoints = new ArrayList<LatLng>();
        if (map != null && adapter != null && adapter.getCount() > 0) {
            // Clearing also removes any marker that markCurrentLocation placed earlier.
            map.clear();
            for (int i = 0; i < adapter.getCount(); i++) {
                Location loc = (Location) adapter.getItem(i);
                // Locked rows get neither a marker nor a point on the line.
                if (AppCache.getInstance(getContext()).isLocationItemBuy ||
                        AppCache.getInstance(getContext()).isMembership || !Utils.isLockedLocation(loc.datetime)) {
                    iconFactory.setBackground(getResources().getDrawable(R.drawable.selector_location_circle));
                    iconFactory.setTextAppearance(R.style.MapIconText);
                    map.addMarker(new MarkerOptions()
                            .position(new LatLng(loc.lat, loc.lng))
                            .icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(String.valueOf(adapter.getCount() - i))))
                            .anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV()));

                    // Each visible place adds a polyline through all visible places so far, so the
                    // last polyline spans the whole path in list order.
                    PolylineOptions polylineOptions = new PolylineOptions();
                    polylineOptions.color(getResources().getColor(R.color.blue_map));
                    polylineOptions.width(Utils.dpToPx(6));
                    arrayPoints.add(new LatLng(loc.lat, loc.lng));
                    polylineOptions.addAll(arrayPoints);
                    map.addPolyline(polylineOptions);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Plain default marker, added on top of the numbered ones without clearing the map.
     */
    private void markCurrentLocation(LatLng loc) {
        map.addMarker(new MarkerOptions().position(loc));
    }

    /**
     * Moves to row 0 of the adapter, the row the list shows first.
     */
    private void moveToLastLocation(boolean anim) {
        if (adapter != null && adapter.getCount() > 0) {
            Location loc = (Location) adapter.getItem(0);
            if (loc != null) {
                setLocation(loc, anim);
            }
        }
    }

    /**
     * Keeps the user's zoom but never below 14: a camera at 10 goes to 14, and one at 16 stays at
     * 16. The map must already be set by onMapReady.
     */
    public void setLocation(LatLng cur, boolean anim) {
        float zoom = map.getCameraPosition().zoom;
        if (zoom < 14) {
            zoom = 14;
        }
        if (anim) map.animateCamera(CameraUpdateFactory.newLatLngZoom(cur, zoom));
        else map.moveCamera(CameraUpdateFactory.newLatLngZoom(cur, zoom));
    }

    /**
     * Same as the LatLng version, for a model location.
     */
    public void setLocation(Location location, boolean anim) {
        LatLng cur = new LatLng(location.lat, location.lng);
        float zoom = map.getCameraPosition().zoom;
        if (zoom < 14) {
            zoom = 14;
        }
        if (anim) map.animateCamera(CameraUpdateFactory.newLatLngZoom(cur, zoom));
        else map.moveCamera(CameraUpdateFactory.newLatLngZoom(cur, zoom));
    }

    /**
     * Animates to the given zoom even when it is below 14.
     */
    public void setLocation(Location location, int zoom) {
        LatLng cur = new LatLng(location.lat, location.lng);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(cur, zoom));
    }

    /**
     * Implemented by the host activity, which handles the toolbar's left button.
     */
    public interface OnFragmentInteractionListener {
        void onNavClicked();
    }

    /**
     * Runs on LOCATION_UPDATED while the fragment is resumed. The update has arrived, so the
     * fallback timer is stopped and today is reloaded in current-location mode.
     */
    class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (timer != null) {
                    timer.cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            refreshData(new DateTime(), false, true);
        }
    }


    /**
     * Builds the list rows from the shared location list: numbering, connecting lines, time range,
     * accuracy, and an address looked up for each row. Purchase or membership unlocks every row;
     * otherwise Utils.isLockedLocation decides row by row.
     */
    private class MapItemAdapter extends BaseAdapter {

        private ArrayList<Location> data;
        private DateTime curDate;
        /**
         * True when either the location purchase or membership is held, read once when the adapter
         * is built.
         */
        private boolean isLocationItemBuy = false;
        private Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
        private CoupleCare app = (CoupleCare) getActivity().getApplication();
        /**
         * Filled as rows are drawn, so a position reads false until getView has run for it.
         */
        private boolean[] isLocked;
        /**
         * Number text color: white when the row is selected, yellow otherwise.
         */
        private ColorStateList colorList;

        public MapItemAdapter() {
            isLocationItemBuy = AppCache.getInstance(getContext()).isLocationItemBuy;
            if (!isLocationItemBuy) {
                isLocationItemBuy = AppCache.getInstance(getContext()).isMembership;
            }

            // The empty state set is the fallback and must come last, because ColorStateList uses
            // the first entry that matches.
            int[][] states = new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}};
            int[] colors = new int[]{getResources().getColor(R.color.white), getResources().getColor(R.color.text_yellow)};
            colorList = new ColorStateList(states, colors);
        }

        public void setData(ArrayList<Location> data, DateTime date) {
            this.data = data;
            this.curDate = date;
            // Resizes the lock flags to the new list.
            isLocked = new boolean[data.size()];
        }

        @Override
        public int getCount() {
            return data != null ? data.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return data != null ? data.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public boolean isLocked(int position) {
            return isLocked[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            final MapItemViewHolder vh;
            if (convertView == null) {
                // Views are inflated without a parent and cached in a holder tag for reuse.
                vh = new MapItemViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_location, null);
                vh.locked = (RelativeLayout) convertView.findViewById(R.id.locked);
                vh.unlocked = (RelativeLayout) convertView.findViewById(R.id.unlocked);
                vh.number = (TextView) convertView.findViewById(R.id.number);
                vh.datetime = (TextView) convertView.findViewById(R.id.datetime);
                vh.address = (TextView) convertView.findViewById(R.id.address);
                vh.accuracy = (TextView) convertView.findViewById(R.id.accuracy);
                vh.lineBottom = convertView.findViewById(R.id.number_bottom);
                vh.lineTop = convertView.findViewById(R.id.number_top);
                convertView.setTag(vh);
            } else {
                vh = (MapItemViewHolder) convertView.getTag();
            }

            vh.number.setTextColor(colorList);

            // Rows are joined by vertical line pieces: the first row has no top piece, the last no
            // bottom piece, and a single row has neither.
            if (position == 0) {
                if (getCount() == 1) {
                    vh.lineTop.setVisibility(View.GONE);
                    vh.lineBottom.setVisibility(View.GONE);
                } else {
                    vh.lineTop.setVisibility(View.GONE);
                    vh.lineBottom.setVisibility(View.VISIBLE);
                }
            } else if (position == getCount() - 1) {
                vh.lineTop.setVisibility(View.VISIBLE);
                vh.lineBottom.setVisibility(View.GONE);
            } else {
                vh.lineTop.setVisibility(View.VISIBLE);
                vh.lineBottom.setVisibility(View.VISIBLE);
            }

            final Location loc = data.get(position);
            // With full access every row is shown and isLocked is not written, so it keeps its
            // default of false.
            if (isLocationItemBuy) {
                showUnlocked(vh, position, loc);
            } else {
                // Without full access, each row's lock state comes from its arrival time and is
                // recorded for isLocked.
                if (Utils.isLockedLocation(loc.datetime)) {
                    showLocked(vh);
                    isLocked[position] = true;
                } else {
                    showUnlocked(vh, position, loc);
                    isLocked[position] = false;
                }
            }
            return convertView;
        }

        private void showLocked(MapItemViewHolder vh) {
            vh.locked.setVisibility(View.VISIBLE);
            vh.unlocked.setVisibility(View.GONE);
        }

        private void showUnlocked(final MapItemViewHolder vh, int position, Location loc) {
            vh.locked.setVisibility(View.GONE);
            vh.unlocked.setVisibility(View.VISIBLE);
            // Numbers count down from the list size, matching the marker labels in pinLocations.
            vh.number.setText(String.valueOf(data.size() - position));

            String yesterday = "";
            // Rows from a different day than the loaded one get the localized 'yesterday' prefix,
            // and the check compares day-of-year only.
            if (loc.datetime.getDayOfYear() != curDate.getDayOfYear()) {
                yesterday = getString(R.string.yesterday) + " ";
            }

            // The first row shows an open range ending in 'now' when it is from today; if it falls
            // before today's midnight, it shows just its start time.
            if (position == 0) {
                if (loc.datetime.isBefore(new DateTime().withTime(0, 0, 0, 0))) {
                    vh.datetime.setText(yesterday + loc.datetime.toString(Utils.getTimeFormatter()));
                } else {
                    vh.datetime.setText(yesterday + loc.datetime.toString(Utils.getTimeFormatter()) + " - " + getString(R.string.now));
                }
            } else if (loc.leave != null && loc.leave.getMillis() - loc.datetime.getMillis() > 5 * 60 * 1000) {
                // Later rows show a range only when the stay lasted over five minutes: 10:00 to
                // 10:04 shows just 10:00, while 10:00 to 10:20 shows 10:00 - 10:20.
                vh.datetime.setText(yesterday + loc.datetime.toString(Utils.getTimeFormatter()) + " - " + loc.leave.toString(Utils.getTimeFormatter()));
            } else {
                vh.datetime.setText(yesterday + loc.datetime.toString(Utils.getTimeFormatter()));
            }

            // The accuracy value replaces %s in the localized label.
            vh.accuracy.setText(getString(R.string.accuracy).replace("%s", String.valueOf(loc.accuracy)));

            // The row may be recycled before the lookup answers; only the answer for the row's
            // current location is shown.
            vh.address.setText("");
            vh.address.setTag(loc);
            // Reads formatted_address from the first entry of the lookup's results array; a null
            // reply or a missing field leaves the address blank.
            Utils.lookupAddress(app, loc.lat, loc.lng, new Callback() {
                @Override
                public void onJobFinished(Object o) {
                    JSONObject jo = (JSONObject) o;
                    if (jo != null && vh.address.getTag() == loc) {
                        try {
                            JSONObject obj = (JSONObject) jo.getJSONArray("results").get(0);
                            vh.address.setText(obj.getString("formatted_address"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Holds a row's views so recycled rows skip the findViewById calls.
     */
    private class MapItemViewHolder {
        public RelativeLayout locked;
        public RelativeLayout unlocked;
        public TextView number;
        public TextView datetime;
        public TextView address;
        public TextView accuracy;
        private View lineTop;
        private View lineBottom;
    }

}
