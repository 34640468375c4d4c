package com.dorroria.couplecare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.dorroria.couplecare.network.RestClient;
import com.dorroria.couplecare.server.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    private Activity login;

    private void submit(String id, String pw) {
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.login_id)).setText(id);
        ((EditText) login.findViewById(R.id.login_pw)).setText(pw);
        login.findViewById(R.id.login_btn).performClick();
    }

    @Test
    public void emptyFieldsWrongPasswordThenLogin() throws Exception {
        StubServer.Account mina = account("mina");
        login = Robolectric.setupActivity(LoginActivity.class);
        submit("", "secret1");
        assertEquals(login.getString(R.string.signup_id_input), ShadowToast.getTextOfLatestToast());
        submit("mina", "");
        assertEquals(login.getString(R.string.signup_pw_input), ShadowToast.getTextOfLatestToast());
        submit("mina", "secret2");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());

        submit("mina", "secret1");
        waitFor(login::isFinishing);
        assertEquals(mina.token, RestClient.ACCESS_TOKEN);
        assertEquals(mina.token, PreferenceManager.getDefaultSharedPreferences(app()).getString("PREFERENCE_ACCESS_TOKEN", null));
        assertEquals(MatchingActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backReturnsToWalkthrough() {
        login = Robolectric.setupActivity(LoginActivity.class);
        login.onBackPressed();
        assertEquals(WalkthroughActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
