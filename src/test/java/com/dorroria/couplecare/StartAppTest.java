package com.dorroria.couplecare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorroria.couplecare.network.RestClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host: the stub server (AppTest), the launcher activity from the manifest;
 * prints the texts on the screen and saves its picture as target/start-screen.png. Then the
 * walkthrough's jobs: the pages swipe with their backgrounds, Login and Sign up open their screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartAppTest extends AppTest {

    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void start() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        settle();
        View decor = screen.getWindow().getDecorView();
        System.out.println("Started " + launch.getComponent().getClassName() + " against " + RestClient.BASE_URL);
        printTexts(decor);
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File out = new File("target/start-screen.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Saved " + out.getAbsolutePath());

        // the third page brings the third background
        ((ViewPager) screen.findViewById(R.id.walkthrough_pager)).setCurrentItem(2);
        settle();
        ImageView bg = (ImageView) ((ImageSwitcher) screen.findViewById(R.id.walkthrough_bg)).getCurrentView();
        assertEquals(R.drawable.bg_walkthrough3, shadowOf(bg.getDrawable()).getCreatedFromResId());

        screen.findViewById(R.id.walkthrough_btn_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // an English speaker in Korea gets the English terms; a Korean locale the four documents
        Locale.setDefault(new Locale("en", "KR"));
        assertEquals(TOSEnActivity.class.getName(), signUp());
        Locale.setDefault(Locale.KOREA);
        assertEquals(TOSActivity.class.getName(), signUp());
    }

    private String signUp() {
        Activity walkthrough = Robolectric.setupActivity(WalkthroughActivity.class);
        walkthrough.findViewById(R.id.walkthrough_btn_signup).performClick();
        return shadowOf(walkthrough).getNextStartedActivity().getComponent().getClassName();
    }

    private static void printTexts(View v) {
        if (v instanceof TextView && v.getGlobalVisibleRect(new Rect())
                && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
