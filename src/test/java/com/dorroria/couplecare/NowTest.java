package com.dorroria.couplecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorroria.couplecare.server.StubServer;
import com.dorroria.couplecare.util.Utils;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = NowTest.JpegCamera.class)
public class NowTest extends AppTest {

    /** The device's camera, handing a real 2048 x 1536 JPEG (sent turned by -90 and halved: 768 x 1024). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        static Camera last;

        @RealObject
        private Camera camera;

        @Implementation
        protected static Camera open() {
            return last = ShadowCamera.open();
        }

        @Override
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    private StubServer.Account me;

    private NowActivity open(String orderId) {
        return start(orderId).get();
    }

    private ActivityController<NowActivity> start(String orderId) {
        CoupleCare.awsCredentials = null; // a fresh process: the S3 client is made for this test's stub server
        me = signIn("mina");
        pair(me, "joon", "android");
        AppCache.getInstance(app()).usernameMine = "mina";
        AppCache.getInstance(app()).setNickname("Joon", false);
        Intent intent = new Intent(app(), NowActivity.class);
        return Robolectric.buildActivity(NowActivity.class, orderId == null ? intent : intent.putExtra("order_id", orderId)).setup();
    }

    private static void tap(NowActivity a, int id) {
        a.findViewById(id).performClick();
    }

    private static boolean shown(NowActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aShotIsUploadedAndPostedWithItsMessage() throws Exception {
        final NowActivity a = open(null);
        tap(a, R.id.now_btn_camera);
        assertTrue(shown(a, R.id.now_btn_layout) && !shown(a, R.id.now_btn_camera));
        tap(a, R.id.now_btn_retry);
        assertTrue(shown(a, R.id.now_btn_camera) && !shown(a, R.id.now_btn_layout));
        tap(a, R.id.now_btn_camera);
        tap(a, R.id.now_btn_done);
        assertEquals(a.getString(R.string.timeline_now_2), ((TextView) a.findViewById(R.id.title)).getText().toString());
        assertTrue(shown(a, R.id.now_btn_layout2) && shown(a, R.id.now_edittext));
        tap(a, R.id.now_btn_back);
        assertTrue(shown(a, R.id.now_btn_layout) && !shown(a, R.id.now_edittext));
        tap(a, R.id.now_btn_done);
        ((EditText) a.findViewById(R.id.now_edittext)).setText("At lunch");
        tap(a, R.id.now_btn_send);

        waitFor(a::isFinishing);
        JSONObject post = me.posts.get(0);
        assertEquals("At lunch", post.getString("msg"));
        assertTrue(post.getString("url").matches("now_\\d+_mina\\.jpg"));
        String key = server.s3.keySet().iterator().next();
        assertTrue(key.endsWith("/" + post.getString("url")));
        Bitmap sent = BitmapFactory.decodeByteArray(server.s3.get(key), 0, server.s3.get(key).length);
        assertEquals(768, sent.getWidth());
        assertEquals(1024, sent.getHeight());
        assertFalse(post.has("orderId"));
        assertEquals("Your photo was sent to Joon.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOrderIsAnsweredAndSendingWithoutAShotSendsNothing() throws Exception {
        final NowActivity a = open("order-7");
        tap(a, R.id.now_btn_send);
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(me.posts.isEmpty() && server.s3.isEmpty());

        tap(a, R.id.now_btn_camera);
        tap(a, R.id.now_btn_done);
        tap(a, R.id.now_btn_send);
        waitFor(a::isFinishing);
        assertEquals("order-7", me.posts.get(0).getString("orderId"));
        assertEquals("Your photo answered Joon's request.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCameraIsFreedWhileAwayAndAFailedUploadIsTold() throws Exception {
        Utils.S3_ENDPOINT = "http://localhost:1"; // no S3
        ActivityController<NowActivity> c = start(null);
        c.pause();
        assertTrue(shadowOf(JpegCamera.last).isReleased());
        c.resume();
        assertFalse(shadowOf(JpegCamera.last).isReleased());

        NowActivity a = c.get();
        tap(a, R.id.now_btn_camera);
        tap(a, R.id.now_btn_done);
        tap(a, R.id.now_btn_send);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(a.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast());
        assertTrue(me.posts.isEmpty() && !a.isFinishing());
    }
}
