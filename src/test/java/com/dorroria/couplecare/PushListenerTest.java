package com.dorroria.couplecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.dorroria.couplecare.server.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushListenerTest extends AppTest {

    private void push(String type, String orderId) {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("order_id", orderId);
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived("server", data);
    }

    @Test
    public void matchedMovesWaitingUserOn() throws Exception {
        StubServer.Account jun = signIn("jun");
        MatchingActivity m = MatchingTest.open(this, "+821099998888");
        settle();
        pair(jun, "mina", "android");
        push("MATCHED", null);
        waitFor(m::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locationUpdateAndPhotoOrder() {
        // a plain photo post is not handed on
        push("NOW", null);
        assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
        assertNull(shadowOf(app()).getNextStartedActivity());

        push("LOCATION_UPDATED", null);
        assertEquals("com.dorroria.couplecare.LOCATION_UPDATED", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        push("NOW_ORDER", "order-1");
        Intent now = shadowOf(app()).getNextStartedActivity();
        assertEquals(NowActivity.class.getName(), now.getComponent().getClassName());
        assertEquals("order-1", now.getStringExtra("order_id"));
    }
}
