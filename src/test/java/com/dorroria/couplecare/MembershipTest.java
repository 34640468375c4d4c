package com.dorroria.couplecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MembershipTest extends AppTest {

    @Test
    public void buyingGoesToTheStoreWhichAnswersUnpaid() {
        Activity a = Robolectric.buildActivity(MembershipActivity.class).setup().get();
        a.findViewById(R.id.membership_buy).performClick();
        assertEquals(a.getString(R.string.membership_not_completed), ShadowToast.getTextOfLatestToast());
        assertFalse(AppCache.getInstance(a).isMembership);
        assertFalse(a.isFinishing());
    }
}
