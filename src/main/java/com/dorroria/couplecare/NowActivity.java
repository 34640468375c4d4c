/*
 * Runs a take-and-send photo flow: the camera preview fills the screen, the shutter captures a
 * picture, and the user can retry, or go on to type a message and send. Sending reads the saved
 * photo, rotates and resizes it by its EXIF orientation, uploads it under a timestamped name, and
 * then posts a REST request carrying the uploaded name and the message. The camera is opened by
 * initCamera, released in onPause and reopened in onResume, so the camera field is null while the
 * activity is paused. The activity closes itself once the server answers.
 */
package com.dorroria.couplecare;

import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.dorroria.couplecare.network.ResponseHandler;
import com.dorroria.couplecare.network.RestClient;
import com.dorroria.couplecare.util.CameraPreview;
import com.dorroria.couplecare.util.Utils;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class NowActivity extends AppCompatActivity {

    private ImageButton btnCamera;
    private ImageButton btnX;
    private ImageButton btnRetry;
    private ImageButton btnDone;
    private ImageButton btnBack;
    private ImageButton btnSend;
    private LinearLayout btnLayout;
    private LinearLayout btnLayout2;
    private TextView title;
    private EditText messageView;
    /**
     * Opened by initCamera and released in onPause, where it is set to null; onDestroy checks for
     * null because of that.
     */
    private Camera camera;
    /**
     * Whether this view still has a parent tells onResume if onPause detached it and the camera
     * must be opened again.
     */
    private CameraPreview cameraPreview;
    /**
     * A new dialog is made on each send. It is dismissed on upload failure or an exception, or in
     * onDestroy after a successful send calls finish().
     */
    private ProgressDialog pd;

    /**
     * Null means a plain send through RestClient.sendNow; a value switches sendNowRequest to
     * sendNowDone with this id.
     */
    private String orderId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now);

        // Sets up the S3 client only while the app-wide credentials are still null, so the later
        // upload has a client to use.
        if (CoupleCare.awsCredentials == null) {
            Utils.AWS_initS3Client(this);
        }

        Intent intent = getIntent();
        if(intent != null)
            orderId = intent.getStringExtra("order_id");

        title = (TextView) findViewById(R.id.title);
        btnCamera = (ImageButton) findViewById(R.id.now_btn_camera);
        btnX = (ImageButton) findViewById(R.id.now_btn_x);
        btnRetry = (ImageButton) findViewById(R.id.now_btn_retry);
        btnDone = (ImageButton) findViewById(R.id.now_btn_done);
        btnBack = (ImageButton) findViewById(R.id.now_btn_back);
        btnSend = (ImageButton) findViewById(R.id.now_btn_send);
        btnLayout = (LinearLayout) findViewById(R.id.now_btn_layout);
        btnLayout2 = (LinearLayout) findViewById(R.id.now_btn_layout2);
        messageView = (EditText) findViewById(R.id.now_edittext);

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the JPEG callback is given; the shutter and raw callbacks are null, so data
                // holds the compressed image.
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        // The preview stays stopped until Retry starts it again, so the captured
                        // frame is what the user reviews.
                        camera.stopPreview();
                        Utils.saveImage(data);
                        // Hides the shutter and shows the btnLayout row, which holds the Retry and
                        // Done choices.
                        showCameraButton(false);
                    }
                });
            }
        });

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts the preview that the picture callback stopped and puts the shutter
                // button back.
                camera.startPreview();
                showCameraButton(true);
            }
        });


        btnX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves to the message step; the Back button returns to the Retry and Done row.
                showSendButton(true);
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendButton(false);
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pd = new ProgressDialog(NowActivity.this);
                pd.setMessage(getString(R.string.timeline_now_sending));
                pd.show();

                try {
                    // The photo is read back from this fixed path under external storage, not from
                    // the bytes the camera delivered.
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/couplecare/now.jpg";
                    ExifInterface exif = new ExifInterface(path);
                    // Falls back to 1, EXIF "normal", when the file has no orientation tag.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                    int degrees = Utils.exifToDegrees(orientation);
                    // The returned path of the resized file replaces the original one. The angle
                    // passed is the EXIF rotation minus 90, so an orientation mapped to 90 degrees
                    // gives 0.
                    path = Utils.resizeImageFile(NowActivity.this, path, degrees-90);

                    String filename = null;
                    // With id "user", the name becomes now_1700000000000_user.jpg; without an id
                    // the user part is dropped.
                    String id = AppCache.getInstance(NowActivity.this).usernameMine;
                    if(id != null) {
                        filename = "now_" + System.currentTimeMillis() + "_" + id + ".jpg";
                    } else {
                        filename = "now_" + System.currentTimeMillis() + ".jpg";
                    }

                    // The Handler is made in onClick on the main thread, so handleMessage also
                    // runs there and may touch the dialog and views.
                    Utils.uploadFile(path, filename
                            , new Handler(){
                                @Override
                                public void handleMessage(Message msg) {
                                    Bundle b = msg.getData();
                                    if (b != null) {
                                        String filenameTemp = b.getString("filename");
                                        // a missing filename means the upload did not succeed
                                        if(filenameTemp != null) {
                                            // Passes the uploaded file name, not a full URL, as
                                            // the url argument, together with the message as it is
                                            // now.
                                            sendNowRequest(filenameTemp
                                            , messageView.getText().toString());
                                        } else {
                                            pd.dismiss();
                                            Toast.makeText(NowActivity.this, getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                } catch(Exception e) {
                    // Catches failures from reading EXIF, resizing or starting the upload, and
                    // shows the same retry toast as a failed upload.
                    e.printStackTrace();
                    pd.dismiss();
                    Toast.makeText(NowActivity.this, getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
                }
            }
        });

        initCamera();
    }

    @Override
    public void onDestroy() {
        // Stops the preview before releasing. camera is null if onPause already let it go.
        if(camera != null) {
            camera.stopPreview();
            camera.release();
        }
        if (pd != null) {
            pd.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stores the current time as a Joda DateTime string under the lock-time key on every
        // pause.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit().putString("PREFERENCE_PASSWORD_LOCK_TIME"
                , new DateTime().toString()
        ).apply();
        // Releases the camera while paused so other apps can open it; onResume opens it again.
        ((FrameLayout) findViewById(R.id.camera_preview)).removeView(cameraPreview);
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first launch onCreate has already attached the preview, so this re-opens the camera
        // only after onPause removed it.
        if (cameraPreview.getParent() == null) {
            initCamera();
        }
    }

    /**
     * Picks the endpoint by orderId. Both branches show a toast and finish on success, and
     * finishing lets onDestroy dismiss the progress dialog.
     */
    private void sendNowRequest(String url, String msg){
        if(orderId == null) {
            JsonObjectRequest request = RestClient.sendNow(url, msg, new ResponseHandler() {
                @Override
                public void handleResponse(JSONObject json) {
                    // The partner's nickname replaces the literal "%s" in the string, without
                    // String.format.
                    Toast.makeText(NowActivity.this
                            , getString(R.string.timeline_now_sent)
                                    .replace("%s"
                                            , AppCache.getInstance(NowActivity.this).nicknamePartner)
                            , Toast.LENGTH_LONG).show();
                    finish();
                }
            });

            ((CoupleCare) getApplication()).requestQueue().add(request);
        } else {
            JsonObjectRequest request = RestClient.sendNowDone(url, msg, orderId, new ResponseHandler() {
                @Override
                public void handleResponse(JSONObject json) {
                    Toast.makeText(NowActivity.this
                            , getString(R.string.timeline_now_sent2)
                                    .replace("%s"
                                            , AppCache.getInstance(NowActivity.this).nicknamePartner)
                            , Toast.LENGTH_LONG).show();
                    finish();
                }
            });

            ((CoupleCare) getApplication()).requestQueue().add(request);
        }
    }

    /**
     * true shows only the shutter; false hides it and shows the btnLayout row.
     */
    private void showCameraButton(boolean flag){
        if(flag){
            btnLayout.setVisibility(View.GONE);
            btnCamera.setVisibility(View.VISIBLE);
        } else {
            btnLayout.setVisibility(View.VISIBLE);
            btnCamera.setVisibility(View.GONE);
        }
    }

    /**
     * true switches the title, hides btnLayout, and shows the message field and the btnLayout2
     * row; false reverses each step.
     */
    private void showSendButton(boolean flag){
        if(flag){
            title.setText(getString(R.string.timeline_now_2));
            btnLayout.setVisibility(View.GONE);
            btnLayout2.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.VISIBLE);
        } else {
            title.setText(getString(R.string.timeline_now_1));
            btnLayout.setVisibility(View.VISIBLE);
            btnLayout2.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
        }
    }

    /**
     * Each call opens a new camera and builds a new preview view, so the old view must be detached
     * first, as onPause does.
     */
    private void initCamera(){
        camera = Utils.getCameraInstance(this);
        cameraPreview = new CameraPreview(this, camera);
        FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
        preview.addView(cameraPreview);
    }

}
