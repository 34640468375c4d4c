package com.dorroria.couplecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dorroria.couplecare.network.RestClient;
import com.dorroria.couplecare.server.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ModeSelectTest extends AppTest {

    @Test
    public void choiceGoesToServerAndCacheThenPairing() throws Exception {
        StubServer.Account mina = signIn("mina");
        String token = RestClient.ACCESS_TOKEN;
        Activity modes = Robolectric.setupActivity(ModeSelectActivity.class);

        // a stale token: the server refuses and the screen stays
        RestClient.ACCESS_TOKEN = "stale";
        modes.findViewById(R.id.mode_btn_all).performClick();
        settle();
        assertFalse(modes.isFinishing());
        assertNull(shadowOf(modes).getNextStartedActivity());

        RestClient.ACCESS_TOKEN = token;
        synchronized (server) {
            mina.isModeShareAll = true;
        }
        AppCache.getInstance(app()).isModeShareAll = true;
        modes.findViewById(R.id.mode_btn_part).performClick();
        waitFor(modes::isFinishing);
        assertFalse(mina.isModeShareAll);
        assertFalse(AppCache.getInstance(app()).isModeShareAll);
        assertEquals(MatchingActivity.class.getName(), shadowOf(modes).getNextStartedActivity().getComponent().getClassName());
    }
}
