package com.dorroria.couplecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.p_v.flexiblecalendar.view.BaseCellView;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LocationTest extends MainScreenTest {

    private MainActivity main;
    private ListView list;

    /** A sample as the partner's device sent it (RestClient.sendDataLoc's shape). */
    private void sample(DateTime time, double lat, double lng, int accuracy) throws Exception {
        synchronized (server) {
            partner.locations.add(new JSONArray().put(lng).put(lat).put(time.toString()).put(accuracy).put(JSONObject.NULL));
        }
    }

    /** Two samples of today and one of yesterday more than 24 hours old; the screen showing them. */
    private void open() throws Exception {
        DateTime today = new DateTime().withTimeAtStartOfDay();
        long span = new DateTime().getMillis() - today.getMillis();
        sample(today.plus(span / 3), 37.5665, 126.9780, 20);
        sample(today.plus(span * 2 / 3), 37.4979, 127.0276, 30);
        sample(today.minusDays(1).plusSeconds(1), 35.1796, 129.0756, 40);
        main = start(false);
        list = (ListView) main.findViewById(R.id.listview);
        waitFor(() -> list.getCount() == 4 && list.getChildCount() > 2); // the map's place above the rows, three samples
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private GoogleMap map() {
        Fragment location = main.getSupportFragmentManager().findFragmentById(R.id.content);
        final GoogleMap[] map = {null};
        ((SupportMapFragment) location.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return map[0];
    }

    private View cell(int day) {
        ViewGroup calendar = (ViewGroup) main.findViewById(R.id.calendar);
        for (int r = 0; r < calendar.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) calendar.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                View v = row.getChildAt(c);
                if (v instanceof BaseCellView && ((TextView) v).getText().equals(String.valueOf(day))) return v;
            }
        }
        throw new AssertionError("no day " + day);
    }

    @Test
    public void listsTheDaysSamplesNewestFirstAndLocksOldOnes() throws Exception {
        paired("android");
        open();
        final View newest = list.getChildAt(1);
        waitFor(() -> text(newest, R.id.address).startsWith("Gangnam Station"));
        assertEquals("3", text(newest, R.id.number));
        assertTrue(text(newest, R.id.datetime).endsWith(" - now"));
        assertEquals("within 30m", text(newest, R.id.accuracy));
        assertEquals("2", text(list.getChildAt(2), R.id.number));
        // a row scrolled into another sample's place drops the old address until its own arrives
        final View row = list.getAdapter().getView(1, null, list);
        waitFor(() -> text(row, R.id.address).startsWith("Gangnam Station"));
        list.getAdapter().getView(2, row, list);
        assertEquals("", text(row, R.id.address));
        waitFor(() -> !text(row, R.id.address).isEmpty());
        assertFalse(text(row, R.id.address).startsWith("Gangnam Station"));
        assertEquals(2, map().getMarkers().size()); // the locked sample is not pinned
        assertEquals(2, map().getPolylines().get(1).getPoints().size());

        list.performItemClick(null, 3, 0);
        assertEquals(MembershipActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.icon_right).performClick();
        assertEquals(AlarmActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void calendarLoadsPastDaysAndRefusesOthers() throws Exception {
        paired("android");
        DateTime past = new DateTime().minusMonths(1).withDayOfMonth(10).withTime(12, 0, 0, 0);
        sample(past, 51.5074, -0.1278, 10);
        open();
        main.findViewById(R.id.title).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.calendar_layout).getVisibility());
        settle(); // laid out: each week row as high as a day, blanks included
        ViewGroup weeks = (ViewGroup) main.findViewById(R.id.calendar);
        assertTrue(cell(1).getHeight() > 0);
        for (int r = 1; r < weeks.getChildCount(); r++) assertEquals(cell(1).getHeight(), weeks.getChildAt(r).getHeight());

        main.findViewById(R.id.calendar_right).performClick();
        cell(1).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("That day has not come yet.", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.calendar_left).performClick();
        cell(20).performClick();
        waitFor(() -> "No locations on that day.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, list.getCount());

        cell(10).performClick();
        waitFor(() -> list.getCount() == 2);
        assertEquals(past.toString("M/ d"), text(main.findViewById(R.id.toolbar), R.id.title));
        assertEquals(View.GONE, main.findViewById(R.id.calendar_layout).getVisibility());
    }

    @Test
    public void currentLocationAsksTheAndroidPartnerOfAMember() throws Exception {
        paired("ios");
        open();
        View fab = main.findViewById(R.id.fab);
        fab.performClick();
        settle();
        assertEquals(main.getString(R.string.ios_description), text(main.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));

        AppCache.getInstance(app()).partnerHasAndroid = true;
        fab.performClick();
        settle();
        assertEquals(main.getString(R.string.location_more), text(main.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(MembershipActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        AppCache.getInstance(app()).isMembership = true;
        fab.performClick();
        final ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(pd.isShowing());
        waitFor(() -> partner.commands.size() == 1);
        fab.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().matches("You can ask again in \\d+ seconds."));

        sample(new DateTime(), 40.7580, -73.9855, 5);
        app().sendBroadcast(new Intent("com.dorroria.couplecare.LOCATION_UPDATED"));
        waitFor(() -> !pd.isShowing());
        assertEquals("This is where jun is now.", ShadowToast.getTextOfLatestToast());
        assertEquals(40.7580, map().getMarkers().get(4).getPosition().latitude, 1e-9); // pins of 4 samples, then the mark
        assertEquals(1, partner.commands.size());

        // a month after the last request the partner is asked again
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("PREFERENCE_LOCATION_REFRESH_DATETIME", new DateTime().minusDays(30).toString()).apply();
        fab.performClick();
        waitFor(() -> partner.commands.size() == 2);
    }

    @Test
    public void tenthVisitAsksForAReviewOnce() throws Exception {
        paired("android");
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("PREFERENCE_LOCATION_VISIT", 8).apply();
        start(false).finish();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        main = start(false);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "no, but rate it"
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> AppCache.getInstance(app()).heart == 100);
        assertEquals(100, me.heart);
        assertEquals("market://details?id=com.dorroria.couplecare", shadowOf(main).getNextStartedActivity().getDataString());

        ShadowAlertDialog.reset();
        start(false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
