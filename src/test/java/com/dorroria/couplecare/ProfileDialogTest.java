package com.dorroria.couplecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioButton;

import com.dorroria.couplecare.network.RestClient;
import com.dorroria.couplecare.server.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ProfileDialogTest extends AppTest {

    private ProfileDialog open() {
        ProfileDialog dialog = new ProfileDialog(Robolectric.setupActivity(Activity.class));
        dialog.show();
        return dialog;
    }

    @Test
    public void confirmStoresNicknameAndGender() throws Exception {
        final StubServer.Account me = signIn("mina");
        final ProfileDialog dialog = open();
        ((EditText) dialog.findViewById(R.id.nickname)).setText("Mina");
        ((RadioButton) dialog.findViewById(R.id.radio_female)).setChecked(true);
        // a refused save keeps the dialog and caches nothing
        RestClient.ACCESS_TOKEN = "expired";
        dialog.findViewById(R.id.confirm).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(dialog.isShowing());
        assertNull(AppCache.getInstance(app()).nicknameMine);

        RestClient.ACCESS_TOKEN = me.token;
        dialog.findViewById(R.id.confirm).performClick();

        waitFor(() -> !dialog.isShowing());
        assertEquals("Mina", me.nickname);
        assertEquals("female", me.gender);
        assertEquals("Mina", AppCache.getInstance(app()).nicknameMine);
    }

    @Test
    public void emptyNicknameOrNoGenderSendsNothing() throws Exception {
        StubServer.Account me = signIn("mina");
        ProfileDialog dialog = open();
        ((RadioButton) dialog.findViewById(R.id.radio_male)).setChecked(true);
        dialog.findViewById(R.id.confirm).performClick();

        ProfileDialog second = open();
        ((EditText) second.findViewById(R.id.nickname)).setText("Mina");
        second.findViewById(R.id.confirm).performClick();
        settle();

        assertNull(me.nickname);
        assertTrue(dialog.isShowing() && second.isShowing());
    }
}
