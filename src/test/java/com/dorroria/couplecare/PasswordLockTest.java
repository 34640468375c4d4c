package com.dorroria.couplecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.mocoplex.adlib.AdlibManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PasswordLockTest extends AppTest {

    private static final int[] DIGITS = {R.id.password_lock_digit_0, R.id.password_lock_digit_1,
            R.id.password_lock_digit_2, R.id.password_lock_digit_3, R.id.password_lock_digit_4,
            R.id.password_lock_digit_5, R.id.password_lock_digit_6, R.id.password_lock_digit_7,
            R.id.password_lock_digit_8, R.id.password_lock_digit_9};

    private static void type(Activity a, String code) {
        for (char c : code.toCharArray()) a.findViewById(DIGITS[c - '0']).performClick();
    }

    /** Lets the wrong-code shake play to its end, which clears the entry. */
    private static void shake() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String message(Activity a) {
        return ((TextView) a.findViewById(R.id.password_lock_message)).getText().toString();
    }

    private String stored() {
        return PreferenceManager.getDefaultSharedPreferences(app()).getString("PREFERENCE_LOCK_PASSWORD", null);
    }

    @Test
    public void storedCodeOpensTheLockAndAWrongOneShakesAndClears() {
        ShadowLog.clear();
        AppCache.getInstance(app()).setPasswordLock("0427");
        Activity lock = Robolectric.buildActivity(PasswordLockActivity.class).setup().get();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.ads).getVisibility());
        assertFalse(ShadowLog.getLogsForTag(AdlibManager.class.getName()).isEmpty());

        lock.findViewById(R.id.password_lock_digit_back).performClick();
        type(lock, "0426");
        assertEquals(app().getString(R.string.settings_passwordlock_fail), ShadowToast.getTextOfLatestToast());
        type(lock, "0427");
        assertFalse(lock.isFinishing());
        shake();
        type(lock, "0427");
        assertTrue(lock.isFinishing());
    }

    @Test
    public void noCodeClosesAtOnceAndABoughtAdItemHidesTheAds() {
        AppCache.getInstance(app()).isAdItemBuy = true;
        Activity lock = Robolectric.buildActivity(PasswordLockActivity.class).setup().get();
        assertTrue(lock.isFinishing());
        assertEquals(View.GONE, lock.findViewById(R.id.ads).getVisibility());
    }

    @Test
    public void newCodeEnteredTwiceIsStoredAndADifferentSecondEntryStartsOver() {
        Activity set = Robolectric.buildActivity(PasswordLockSettingActivity.class).setup().get();
        assertEquals(app().getString(R.string.settings_passwordlock_input_pass_new), message(set));
        type(set, "1234");
        assertEquals(app().getString(R.string.settings_passwordlock_input_pass_new_again), message(set));
        type(set, "5678");
        assertEquals(app().getString(R.string.settings_passwordlock_identical_fail), ShadowToast.getTextOfLatestToast());
        shake();
        type(set, "1234");
        assertNull(stored());
        assertEquals(app().getString(R.string.settings_passwordlock_input_pass_new_again), message(set));
        type(set, "1234");
        assertEquals("1234", stored());
        assertTrue(set.isFinishing());
    }

    @Test
    public void storedCodeMustBeEnteredBeforeANewOne() {
        AppCache.getInstance(app()).setPasswordLock("1111");
        Activity set = Robolectric.buildActivity(PasswordLockSettingActivity.class).setup().get();
        assertEquals(app().getString(R.string.settings_passwordlock_input_pass), message(set));
        type(set, "2222");
        assertEquals(app().getString(R.string.settings_passwordlock_fail), ShadowToast.getTextOfLatestToast());
        shake();
        type(set, "3333");
        assertEquals(app().getString(R.string.settings_passwordlock_input_pass), message(set));
        shake();
        type(set, "1111");
        assertEquals(app().getString(R.string.settings_passwordlock_input_pass_new), message(set));
        type(set, "3333");
        type(set, "3333");
        assertEquals("3333", stored());
    }
}
