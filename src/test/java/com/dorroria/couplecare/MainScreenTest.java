package com.dorroria.couplecare;

import android.content.Intent;
import android.widget.ListView;

import com.dorroria.couplecare.network.RestClient;
import com.dorroria.couplecare.server.StubServer;

import org.robolectric.Robolectric;

/** Base of the main screen's tests: a signed-in user paired with a partner, MainActivity as the app opens it. */
public abstract class MainScreenTest extends AppTest {

    protected StubServer.Account me, partner;

    /** Pairs with a partner on the given os and loads the user into AppCache, as MatchingActivity does. */
    protected void paired(String os) throws Exception {
        me = signIn("mina");
        partner = pair(me, "jun", os);
        loadUser();
    }

    protected void loadUser() throws Exception {
        final boolean[] done = {false};
        app().requestQueue().add(RestClient.getUser(true, jo -> {
            AppCache.getInstance(app()).storeUserInfo(jo.optJSONObject("result"));
            done[0] = true;
        }));
        waitFor(() -> done[0]);
    }

    protected MainActivity start(boolean firstRun) {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("first_run", firstRun)).setup().get();
    }

    /** Taps the drawer entry at the given position. */
    protected void drawer(MainActivity main, int entry) {
        main.onNavClicked();
        ListView list = (ListView) main.findViewById(R.id.drawer_list);
        list.performItemClick(null, entry, 0);
    }
}
