package com.dorroria.couplecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MembershipTest extends AppTest {

    @Test
    public void buyingGoesToTheStoreWhichAnswersUnpaidAndLeavingStampsTheLockTime() {
        ActivityController<MembershipActivity> c = Robolectric.buildActivity(MembershipActivity.class).setup();
        Activity a = c.get();
        a.findViewById(R.id.membership_buy).performClick();
        assertEquals(a.getString(R.string.membership_not_completed), ShadowToast.getTextOfLatestToast());
        assertFalse(AppCache.getInstance(a).isMembership);
        assertFalse(a.isFinishing());
        c.pause();
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(a).getString("PREFERENCE_PASSWORD_LOCK_TIME", null));
    }
}
