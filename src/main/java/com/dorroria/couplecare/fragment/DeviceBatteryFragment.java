package com.dorroria.couplecare.fragment;

import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.db.chart.Tools;
import com.db.chart.model.LineSet;
import com.db.chart.view.AxisController;
import com.db.chart.view.LineChartView;
import com.db.chart.view.Tooltip;
import com.dorroria.couplecare.AppCache;
import com.dorroria.couplecare.CoupleCare;
import com.dorroria.couplecare.MembershipActivity;
import com.dorroria.couplecare.R;
import com.dorroria.couplecare.model.Battery;
import com.dorroria.couplecare.network.ResponseHandler;
import com.dorroria.couplecare.network.ResponseParser;
import com.dorroria.couplecare.network.RestClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Shows the partner's battery history as a line chart, or the empty/purchase panel when the
 * partner has no Android device, no data, or no membership or history purchase.
 */
public class DeviceBatteryFragment extends Fragment {
    private LineChartView chart;
    private TextView emptyTitle, emptyDescription, buyText;
    private LinearLayout ios, androidLayout;
    private RelativeLayout buy;
    private Tooltip tooltip;
    private TextView xLeft;
    private TextView xRight;
    private TextView xCenter;

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_device_battery, container, false);

        emptyTitle = (TextView) rootView.findViewById(R.id.empty_title);
        emptyDescription = (TextView) rootView.findViewById(R.id.empty_description);

        chart = (LineChartView) rootView.findViewById(R.id.chart);
        ios = (LinearLayout) rootView.findViewById(R.id.ios);
        androidLayout = (LinearLayout) rootView.findViewById(R.id.android);
        buy = (RelativeLayout) rootView.findViewById(R.id.buy);
        // buyText and emptyDescription both resolve to R.id.empty_description, so the purchase
        // prompt and the empty-data message write to the same TextView.
        buyText = (TextView) rootView.findViewById(R.id.empty_description);

        xLeft = (TextView) rootView.findViewById(R.id.x_left);
        xRight = (TextView) rootView.findViewById(R.id.x_right);
        xCenter = (TextView) rootView.findViewById(R.id.x_center);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Charting needs an Android partner plus either membership or a history purchase; anything
        // else shows the non-chart panel instead.
        if (AppCache.getInstance(getContext()).partnerHasAndroid && (AppCache.getInstance(getContext()).isMembership || AppCache.getInstance(getContext()).isHistoryItemBuy)) {
            setData();
        } else {
            androidLayout.setVisibility(View.GONE);
            ios.setVisibility(View.VISIBLE);
        }

        // This check runs after the one above and overrides it whenever neither purchase is
        // present, so the purchase prompt wins even for an Android partner.
        if (!AppCache.getInstance(getContext()).isMembership && !AppCache.getInstance(getContext()).isHistoryItemBuy) {
            androidLayout.setVisibility(View.GONE);
            ios.setVisibility(View.VISIBLE);
            buyText.setText(getString(R.string.membership_buy_please));

            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getActivity(), MembershipActivity.class));
                }
            });
        } else {
            buy.setVisibility(View.GONE);
        }

    }

    /**
     * Uses cached readings when any exist; otherwise fetches the last 24 hours from the server and
     * charts them once sorted.
     */
    private void setData() {
        ArrayList<Battery> batList = AppCache.getInstance(getActivity()).batList;
        if (batList != null && batList.size() > 0) {
            drawChart(batList);
        } else {
            JsonObjectRequest request = RestClient.getDataBat(new DateTime().minusHours(24), new ResponseHandler() {
                @Override
                public void handleResponse(JSONObject jo) {
                    try {
                        ArrayList<Battery> dataList = ResponseParser.parseDataBattery(jo.getJSONObject("result"));
                        // Sorting by datetime ascending matters because drawChart takes the first
                        // match per hourly window, which is then the earliest reading in that
                        // hour.
                        Collections.sort(dataList, new Comparator<Battery>() {
                            @Override
                            public int compare(Battery b1, Battery b2) {
                                return b1.datetime.compareTo(b2.datetime);
                            }
                        });
                        drawChart(dataList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            ((CoupleCare) getActivity().getApplication()).requestQueue().add(request);
        }
    }

    /**
     * Builds the point set and the three x-axis labels, then shows the chart, or the empty panel
     * if no points were added.
     */
    private void drawChart(ArrayList<Battery> batList) {
        LineSet data = new LineSet();
        // Returns before touching any view, so an empty list leaves the visibility from onResume
        // unchanged.
        if(batList == null || batList.size() == 0) return;

        // With 48 or more readings the list is thinned to at most 13 hourly points; shorter lists
        // are plotted reading by reading.
        if (batList.size() >= 48) {
            DateTime dt = new DateTime();
            boolean isLeftFound = false, isCenterFound = false;
            // One point per hour: the first reading inside each hourly window of the last 13 hours
            for (int a = 12 ; a >= 0; a--) {
                for (int b = 0; b < batList.size(); b++) {
                    Battery bat = batList.get(b);
                    // Window for a is [now-(a+1)h, now-ah); for a = 12 that is 13h to 12h ago.
                    // Hours with no reading add no point, so the set can hold fewer than 13.
                    if (bat.datetime.getMillis() < dt.minusHours(a).getMillis() && bat.datetime.getMillis() >= dt.minusHours(a+1).getMillis()) {
                        // The point's label is the window's end time, while the axis TextViews
                        // show the reading's own time.
                        data.addPoint(dt.minusHours(a).toString("HH:mm"), bat.level);
                        // The left label prefers the reading 12-11 hours ago and falls back to a =
                        // 10, then 9, if that hour was empty.
                        if (a == 11) {
                            xLeft.setText(bat.datetime.toString("HH:mm"));
                            isLeftFound = true;
                        } else if (!isLeftFound && (a == 10 || a == 9)) {
                            xLeft.setText(bat.datetime.toString("HH:mm"));
                            isLeftFound = true;
                        }

                        // The centre label prefers a = 6 and falls back to a = 5, then 4,
                        // mirroring the left label.
                        if (a == 6) {
                            xCenter.setText(bat.datetime.toString("HH:mm"));
                            isCenterFound = true;
                        } else if (!isCenterFound && (a == 5 || a == 4)) {
                            xCenter.setText(bat.datetime.toString("HH:mm"));
                            isCenterFound = true;
                        }

                        // The right label has no found flag, so a reading at a = 0 overwrites one
                        // from a = 1.
                        if (a == 1 || a == 0) {
                            xRight.setText(bat.datetime.toString("HH:mm"));
                        }
                        // Stops after the first reading in this window so each hour contributes
                        // exactly one point.
                        break;
                    }
                }
            }
        } else {
            for (int a = 0 ; a < batList.size(); a++) {
                Battery bat = batList.get(a);
                // Labels here use "hh:mm", a 12-hour clock, unlike the 24-hour "HH:mm" in the
                // branch above.
                data.addPoint(bat.datetime.toString("hh:mm"), bat.level);
            }
        }

        data   .setColor(getResources().getColor(R.color.battery_green_transculent))
                .setSmooth(true)
                .setThickness(.1f)
                .setFill(getResources().getColor(R.color.battery_green_transculent));

        Paint gridPaint = new Paint();
        gridPaint.setColor(Color.parseColor("#660000"));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(Tools.fromDpToPx(.75f));

        Paint thresPaint = new Paint();
        thresPaint.setColor(Color.parseColor("#0079ae"));
        thresPaint.setStyle(Paint.Style.STROKE);
        thresPaint.setAntiAlias(true);
        thresPaint.setStrokeWidth(Tools.fromDpToPx(.75f));
        thresPaint.setPathEffect(new DashPathEffect(new float[]{ 10, 10 }, 0));

        chart   .setBorderSpacing(Tools.fromDpToPx(0))
                .setXLabels(AxisController.LabelPosition.NONE)
                .setLabelsColor(getResources().getColor(R.color.text_black))
                .setYLabels(AxisController.LabelPosition.OUTSIDE)
                .setXAxis(true)
                .setYAxis(true)
                .setValueThreshold(50f, 50f, thresPaint)
                .setAxisBorderValues(0, 100, 25);
        // reset clears earlier data before adding the new set, since onResume can run this again.
        chart.reset();
        chart.addData(data);

        // Tooltip
        tooltip = new Tooltip(getContext(), R.layout.view_tooltip, R.id.value);

        tooltip.setVerticalAlignment(Tooltip.Alignment.BOTTOM_TOP);
        tooltip.setDimensions((int) Tools.fromDpToPx(65), (int) Tools.fromDpToPx(25));

        // The scale and alpha animations use View property constants that exist only from API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            tooltip.setEnterAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 1),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1),
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1)).setDuration(200);

            tooltip.setExitAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 0),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 0),
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 0)).setDuration(200);

            // Pivot at the horizontal centre and bottom edge of the 65x25 dp tooltip, so it grows
            // upward from the point.
            tooltip.setPivotX(Tools.fromDpToPx(65) / 2);
            tooltip.setPivotY(Tools.fromDpToPx(25));
        }
        chart.setTooltips(tooltip);

        // data is never null here; the size check catches the case where no hourly window held a
        // reading.
        if (data != null && data.size() > 0) {
            androidLayout.setVisibility(View.VISIBLE);
            ios.setVisibility(View.GONE);
            chart.show();
        } else {
            androidLayout.setVisibility(View.GONE);
            ios.setVisibility(View.VISIBLE);
            emptyDescription.setText(getString(R.string.device_battery_empty_description));
        }
    }

}
