package com.dorroria.couplecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.dorroria.couplecare.fragment.DeviceBatteryFragment;
import com.dorroria.couplecare.fragment.LocationFragment;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends MainScreenTest {

    private Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private String started(MainActivity main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstRunAsksProfileAndDrawerSwapsScreens() throws Exception {
        paired("android");
        MainActivity main = start(true);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProfileDialog);
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(content(main) instanceof LocationFragment);

        drawer(main, 1);
        settle();
        assertTrue(content(main) instanceof DeviceBatteryFragment);
        main.onBackPressed();
        settle();
        assertTrue(content(main) instanceof LocationFragment);
        assertTrue(content(main).isVisible());

        drawer(main, 4);
        assertEquals(NowActivity.class.getName(), started(main));
        drawer(main, 5);
        assertEquals(PasswordLockSettingActivity.class.getName(), started(main));
    }

    @Test
    public void storedCodeLocksAfterAWhileAway() throws Exception {
        AppCache.getInstance(app()).setPasswordLock("0427");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(PasswordLockActivity.class.getName(), started(c.get()));

        c.pause().resume();
        assertNull(shadowOf(c.get()).getNextStartedActivity());

        c.pause();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("PREFERENCE_PASSWORD_LOCK_TIME",
                new DateTime().minusSeconds(MainActivity.LOCK_AFTER_SECONDS + 1).toString()).apply();
        c.resume();
        assertEquals(PasswordLockActivity.class.getName(), started(c.get()));
    }
}
