package com.dorroria.couplecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.dorroria.couplecare.network.RestClient;
import com.dorroria.couplecare.server.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SignupTest extends AppTest {

    private Activity signup;

    /** Fills the form, taps Sign up and returns the toast it shows at once (null for none). */
    private String submit(String id, String pw1, String pw2, String email) {
        ShadowToast.reset();
        ((EditText) signup.findViewById(R.id.signup_id)).setText(id);
        ((EditText) signup.findViewById(R.id.signup_pw1)).setText(pw1);
        ((EditText) signup.findViewById(R.id.signup_pw2)).setText(pw2);
        ((EditText) signup.findViewById(R.id.signup_email)).setText(email);
        signup.findViewById(R.id.signup_btn_next).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void fieldChecksInOrderThenAccount() throws Exception {
        signup = Robolectric.setupActivity(SignupActivity.class);
        assertEquals(signup.getString(R.string.signup_id_input), submit("", "", "", ""));
        assertEquals(signup.getString(R.string.signup_pw_input), submit("mina", "secret1", "", ""));
        assertEquals(signup.getString(R.string.signup_pw_not_same), submit("mina", "secret1", "secret2", ""));
        assertEquals(signup.getString(R.string.signup_pw_min_length), submit("mina", "short", "short", ""));
        assertEquals(signup.getString(R.string.signup_email_empty), submit("mina", "secret1", "secret1", "mina.example.com"));

        submit("mina", "secret1", "secret1", "mina@example.com");
        waitFor(signup::isFinishing);
        StubServer.Account mina;
        synchronized (server) {
            mina = server.accounts.get("mina");
        }
        assertNotNull(mina);
        assertEquals(mina.token, RestClient.ACCESS_TOKEN);
        assertEquals(mina.token, PreferenceManager.getDefaultSharedPreferences(app()).getString("PREFERENCE_ACCESS_TOKEN", null));
        assertEquals(ModeSelectActivity.class.getName(), shadowOf(signup).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void takenEmailOrId() throws Exception {
        account("mina");
        signup = Robolectric.setupActivity(SignupActivity.class);
        submit("jun", "secret1", "secret1", "MINA@example.com");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(signup.getString(R.string.signup_email_exist), ShadowToast.getTextOfLatestToast());
        submit("mina", "secret1", "secret1", "other@example.com");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(signup.getString(R.string.signup_id_exist), ShadowToast.getTextOfLatestToast());
        RestClient.BASE_URL = "http://localhost:1/api/"; // no server
        submit("nara", "secret1", "secret1", "nara@example.com");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(signup.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedPermissionAsksAgain() {
        signup = Robolectric.setupActivity(SignupActivity.class);
        ShadowActivity.PermissionsRequest first = shadowOf(signup).getLastRequestedPermission();
        String[] asked = first.requestedPermissions;
        int[] answers = new int[asked.length];
        answers[1] = PackageManager.PERMISSION_DENIED;
        signup.onRequestPermissionsResult(0, asked, answers);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(signup.getString(R.string.walkthrough_permission_alert), shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, shadowOf(signup).getLastRequestedPermission());
    }
}
