package com.dorroria.couplecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dorroria.couplecare.server.StubServer;

import java.time.Duration;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MatchingTest extends AppTest {

    /** Opens pairing on a phone in Korea with that line number. */
    static MatchingActivity open(AppTest t, String line1) {
        return start(t, line1).get();
    }

    static ActivityController<MatchingActivity> start(AppTest t, String line1) {
        TelephonyManager tm = (TelephonyManager) t.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkCountryIso("kr");
        shadowOf(tm).setLine1Number(line1);
        return Robolectric.buildActivity(MatchingActivity.class).setup();
    }

    /** Types the partner's number and submits; returns when the waiting page shows. */
    static void submit(AppTest t, MatchingActivity m, String partner) throws Exception {
        ((EditText) m.findViewById(R.id.matching_phone_you)).setText(partner);
        m.findViewById(R.id.matching_btn_next).performClick();
        t.waitFor(() -> flipper(m).getDisplayedChild() == 1);
    }

    static ViewFlipper flipper(Activity m) {
        return (ViewFlipper) m.findViewById(R.id.flipper);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void pick(Activity m, int layout, String country) {
        m.findViewById(layout).performClick();
        ListView list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (((String) list.getItemAtPosition(i)).startsWith(country + " (")) {
                list.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void inviteWaitRefreshResumeAndBack() throws Exception {
        StubServer.Account jun = signIn("jun");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5665);
        fix.setLongitude(126.978);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        MatchingActivity m = open(this, "+821099998888");
        View form = flipper(m).getChildAt(0);
        View waiting = flipper(m).getChildAt(1);
        assertEquals("01099998888", text(form, R.id.matching_phone_me));
        assertEquals("+82", text(form, R.id.matching_country_you));
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app());
        waitFor(() -> pref.getString("PREFERENCE_LAST_LOCATION", null) != null);
        synchronized (server) {
            assertEquals(1, jun.locations.size());
        }

        pick(m, R.id.matching_country_you_layout, "United States");
        assertEquals("+82 +1", text(form, R.id.matching_country_me) + " " + text(form, R.id.matching_country_you));
        pick(m, R.id.matching_country_me_layout, "South Korea");
        assertEquals("+82", text(form, R.id.matching_country_you));

        // no partner number: nothing happens
        m.findViewById(R.id.matching_btn_next).performClick();
        settle();
        assertEquals(0, flipper(m).getDisplayedChild());

        submit(this, m, "01012345678");
        // three hours to go
        waitFor(() -> text(waiting, R.id.matching_expire).matches("03:00:00|02:59:\\d\\d"));
        assertEquals("01012345678", text(waiting, R.id.matching_phone_you));

        waiting.findViewById(R.id.matching_btn_next).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(m.getString(R.string.matching_refresh_description), ShadowToast.getTextOfLatestToast());
        waiting.findViewById(R.id.matching_btn_invite).performClick();
        Intent share = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("jun invites you"));

        // Up goes back a page and leaves the pairing unfinished: the next start resumes it
        m.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(0, flipper(m).getDisplayedChild());
        MatchingActivity next = open(this, "");
        waitFor(() -> flipper(next).getDisplayedChild() == 1);
        assertEquals("01012345678", text(flipper(next).getChildAt(1), R.id.matching_phone_you));

        next.onBackPressed();
        assertEquals(0, flipper(next).getDisplayedChild());
        next.onBackPressed();
        assertEquals(WalkthroughActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertFalse(pref.getBoolean("PREFERENCE_MATCHING_ON_GOING", true));

        // an invitation over three hours old: the entry page again
        pref.edit().putString("PREFERENCE_MATCHING_START_TIME", new DateTime().minusHours(4).toString()).apply();
        assertEquals(0, flipper(open(this, "")).getDisplayedChild());
    }

    @Test
    public void anExpiredInvitationCanBeSentAgainAndTheCountdownEndsWithTheScreen() throws Exception {
        signIn("jun");
        ActivityController<MatchingActivity> c = start(this, "+821099998888");
        MatchingActivity m = c.get();
        submit(this, m, "01012345678");
        TextView expire = (TextView) flipper(m).getChildAt(1).findViewById(R.id.matching_expire);
        waitFor(() -> expire.getText().length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        assertEquals(0, flipper(m).getDisplayedChild());

        submit(this, m, "01012345678");
        waitFor(() -> expire.getText().toString().matches("03:00:00|02:59:\\d\\d"));
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        assertEquals(1, flipper(m).getDisplayedChild());
    }

    @Test
    public void partnerInvitationIsAccepted() throws Exception {
        StubServer.Account jun = signIn("jun");
        submit(this, open(this, "+821099998888"), "01012345678");
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app()).contains("PREFERENCE_MATCHING_START_TIME"));

        // mina's phone
        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
        StubServer.Account mina = signIn("mina");
        MatchingActivity m = open(this, "+821012345678");
        submit(this, m, "01099998888");
        waitFor(m::isFinishing);
        Intent main = shadowOf(m).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("first_run", false));
        synchronized (server) {
            assertEquals(jun, mina.partner);
            assertEquals("MATCHED", jun.pushes.get(0));
        }
    }
}
