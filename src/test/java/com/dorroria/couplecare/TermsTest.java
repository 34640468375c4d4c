package com.dorroria.couplecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TermsTest extends AppTest {

    private static String next(Activity a) {
        Intent started = shadowOf(a).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void fourDocumentsMustAllBeTicked() {
        Activity tos = Robolectric.setupActivity(TOSActivity.class);
        tos.findViewById(R.id.view_2).performClick();
        Intent view = shadowOf(tos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(TOSActivity.TOS2_URL, view.getDataString());

        // three of four is not enough
        ((CheckBox) tos.findViewById(R.id.check_1)).setChecked(true);
        ((CheckBox) tos.findViewById(R.id.check_2)).setChecked(true);
        ((CheckBox) tos.findViewById(R.id.check_4)).setChecked(true);
        tos.findViewById(R.id.btn_next).performClick();
        assertEquals(tos.getString(R.string.signup_tos_please), ShadowToast.getTextOfLatestToast());
        assertNull(next(tos));

        ((CheckBox) tos.findViewById(R.id.check_all)).setChecked(true);
        tos.findViewById(R.id.btn_next).performClick();
        assertEquals(SignupActivity.class.getName(), next(tos));

        Activity again = Robolectric.setupActivity(TOSActivity.class);
        again.onBackPressed();
        assertEquals(WalkthroughActivity.class.getName(), next(again));
    }

    @Test
    public void englishTermsNeedAll() {
        Activity tos = Robolectric.setupActivity(TOSEnActivity.class);
        tos.findViewById(R.id.view_1).performClick();
        assertEquals(TOSEnActivity.TOS1_URL, shadowOf(tos).getNextStartedActivity().getDataString());
        tos.findViewById(R.id.btn_next).performClick();
        assertEquals(tos.getString(R.string.signup_tos_please), ShadowToast.getTextOfLatestToast());
        assertNull(next(tos));

        ((CheckBox) tos.findViewById(R.id.check_all)).setChecked(true);
        tos.findViewById(R.id.btn_next).performClick();
        assertEquals(SignupActivity.class.getName(), next(tos));
    }
}
