package com.dorroria.couplecare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorroria.couplecare.network.RestClient;
import com.dorroria.couplecare.server.StubServer;
import com.dorroria.couplecare.util.Utils;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base of the app's tests: the stub server on a free port, with the app's settings pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        RestClient.BASE_URL = server.url() + "/api/";
        Utils.S3_ENDPOINT = server.s3Url();
        Utils.GEOCODE_URL = server.url() + "/maps/api/geocode/json";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected CoupleCare app() {
        return (CoupleCare) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** Lets the queued requests finish: the server is idle for a short while. */
    protected void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** An account on the server whose token the app uses, as after login. */
    protected StubServer.Account signIn(String id) {
        StubServer.Account a = account(id);
        RestClient.ACCESS_TOKEN = a.token;
        return a;
    }

    protected StubServer.Account account(String id) {
        StubServer.Account a = new StubServer.Account();
        a.id = id;
        a.pw = "secret1";
        a.email = id + "@example.com";
        a.token = UUID.randomUUID().toString();
        synchronized (server) {
            server.accounts.put(id, a);
        }
        return a;
    }

    /** Pairs the two accounts, the partner's device running the given os. */
    protected StubServer.Account pair(StubServer.Account me, String partnerId, String os) {
        StubServer.Account p = account(partnerId);
        p.nickname = partnerId;
        p.os = os;
        synchronized (server) {
            me.partner = p;
            p.partner = me;
        }
        return p;
    }
}
