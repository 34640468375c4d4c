package com.dorroria.couplecare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorroria.couplecare.network.RestClient;
import com.dorroria.couplecare.server.StubServer;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AlarmTest extends AppTest {

    /** Lays the pages out before the fetch on resume answers, as on a device, where the network is slower. */
    private ActivityController<AlarmActivity> open() {
        ActivityController<AlarmActivity> c = Robolectric.buildActivity(AlarmActivity.class).create().start().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return c.postCreate(null).resume();
    }

    private static ListFragment tab(AppCompatActivity a, int position) {
        return (ListFragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    private static String text(AppCompatActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the add button; returns the tab AlarmAddActivity was started with, or -1. */
    private static int add(AppCompatActivity a) {
        a.findViewById(R.id.fab).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        return started == null ? -1 : started.getIntExtra("tab", -1);
    }

    private static void seed(StubServer.Account me, String json) throws Exception {
        me.alarms.add(new JSONObject(json));
    }

    @Test
    public void fourTabsListEachTypeAndLimitNonMembersToOneAlarm() throws Exception {
        StubServer.Account me = signIn("mina");
        synchronized (server) {
            seed(me, "{type:'LOCATION',title:'Home',lat:37.5,lng:127.0}");
            seed(me, "{type:'CALL',title:'Ex',value:'0101234'}");
        }
        AppCache cache = AppCache.getInstance(app());
        cache.isModeShareAll = cache.isModeShareAllPartner = cache.partnerHasAndroid = true;
        final AlarmActivity a = open().get();
        waitFor(() -> a.findViewById(R.id.placeholder).getVisibility() == View.GONE);

        assertEquals(4, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
        View row = tab(a, 0).getListAdapter().getView(0, null, null);
        assertEquals("Home", text(row, R.id.alarm_title));
        assertEquals("37.5, 127.0", text(row, R.id.alarm_value));
        assertEquals(1, tab(a, 1).getListAdapter().getCount());

        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2);
        assertEquals(a.getString(R.string.alarm_empty_title_sms), text(a, R.id.empty_title));
        assertEquals(2, add(a));
        synchronized (server) {
            seed(me, "{type:'LOCATION',title:'Work',lat:37.4,lng:127.1}");
        }
        a.onRefresh(); // the placeholder follows the shown tab, not tab 0
        waitFor(() -> tab(a, 0).getListAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.placeholder).getVisibility());

        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals(View.GONE, a.findViewById(R.id.placeholder).getVisibility());
        assertEquals(-1, add(a));
        shadowOf(Looper.getMainLooper()).idle();
        View bar = a.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(a.getString(R.string.alarm_more), ((TextView) bar).getText().toString());
        a.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(MembershipActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        cache.isMembership = true;
        assertEquals(1, add(a));

        synchronized (server) {
            seed(me, "{type:'CALL',title:'Boss',value:'0109999'}");
        }
        pullDown((ViewGroup) tab(a, 1).getView());
        waitFor(() -> tab(a, 1).getListAdapter().getCount() == 2);
    }

    @Test
    public void twoTabsListLocationAndInstallsAndTheInstallTabAddsAppAlarms() throws Exception {
        StubServer.Account me = signIn("mina");
        String token = RestClient.ACCESS_TOKEN;
        synchronized (server) {
            seed(me, "{type:'APP',title:'Chat',value:'KakaoTalk'}");
        }
        RestClient.ACCESS_TOKEN = "expired";
        ActivityController<AlarmActivity> c = open();
        final AlarmActivity a = c.get();
        settle();
        assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(0, tab(a, 1).getListAdapter().getCount());

        RestClient.ACCESS_TOKEN = token;
        c.pause().resume();
        waitFor(() -> tab(a, 1).getListAdapter().getCount() == 1);
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals(a.getString(R.string.ios_title), text(a, R.id.empty_title));
        AppCache.getInstance(app()).isMembership = true;
        assertEquals(3, add(a));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * A finger drags the list down from its top and lets go; the spinner's animation then ends, which
     * a drawn frame reports to the view (Robolectric draws no frames), and the layout refreshes.
     */
    private static void pullDown(ViewGroup swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 410; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 410, 0));
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(swipe.getChildAt(swipe.getChildAt(0) instanceof ListView ? 1 : 0));
    }
}
