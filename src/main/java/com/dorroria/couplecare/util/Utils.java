package com.dorroria.couplecare.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorroria.couplecare.CoupleCare;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class Utils {

    /** Settings: the S3 endpoint, bucket and keys, and the reverse geocoding service. */
    public static String S3_ENDPOINT = "http://localhost:8081";
    public static String S3_BUCKET = "couplecare-now";
    public static String S3_ACCESS_KEY = "YOUR_ACCESS_KEY";
    public static String S3_SECRET_KEY = "YOUR_SECRET_KEY";
    public static String GEOCODE_URL = "http://localhost:8080/maps/api/geocode/json";

    private static AmazonS3Client s3;

    public static void AWS_initS3Client(Context context) {
        CoupleCare.awsCredentials = new BasicAWSCredentials(S3_ACCESS_KEY, S3_SECRET_KEY);
        s3 = new AmazonS3Client(CoupleCare.awsCredentials);
        s3.setEndpoint(S3_ENDPOINT);
        s3.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
    }

    private static File nowFile() {
        return new File(Environment.getExternalStorageDirectory(), "couplecare/now.jpg");
    }

    /** Keeps the last shot where NowActivity reads it. */
    public static void saveImage(byte[] data) {
        File file = nowFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static int exifToDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: return 90;
            case ExifInterface.ORIENTATION_ROTATE_180: return 180;
            case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            default: return 0;
        }
    }

    /** Rotates the picture by degrees and scales it to at most 1024 pixels a side; returns the new file. */
    public static String resizeImageFile(Context context, String path, int degrees) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        float scale = Math.min(1f, 1024f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        matrix.postScale(scale, scale);
        Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        File file = new File(context.getCacheDir(), "now_resized.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            resized.compress(Bitmap.CompressFormat.JPEG, 85, out);
        }
        return file.getAbsolutePath();
    }

    /** Uploads in the background; the handler's message holds "filename" only on success. */
    public static void uploadFile(final String path, final String filename, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                try {
                    s3.putObject(S3_BUCKET, filename, new File(path));
                    Bundle b = new Bundle();
                    b.putString("filename", filename);
                    msg.setData(b);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendMessage(msg);
            }
        }).start();
    }

    public static Camera getCameraInstance(Context context) {
        try {
            return Camera.open();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 10800 seconds reads "03:00:00". */
    public static String getDurationString(Context context, int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** The callback gets the geocoding answer, or null when the lookup failed. */
    public static void lookupAddress(CoupleCare app, double lat, double lng, final Callback callback) {
        String url = GEOCODE_URL + "?latlng=" + lat + "," + lng + "&language=" + Locale.getDefault().getLanguage();
        app.requestQueue().add(new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onJobFinished(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onJobFinished(null);
                    }
                }));
    }

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Date patterns; callers replace "@" and "#" by the month and day words ("12월 18일", "12/18"). */
    public static String getShortDateTimeFormatter() {
        return "M@ d#";
    }

    /** Callers replace "@" and "#" by the year and month words. */
    public static String getYearMonthFormatter() {
        return "yyyy@ M#";
    }

    public static String getTimeFormatter() {
        return "HH:mm";
    }

    /** Locations older than 24 hours are what non-members may not open. */
    public static boolean isLockedLocation(DateTime datetime) {
        return datetime.isBefore(new DateTime().minusHours(24));
    }
}
