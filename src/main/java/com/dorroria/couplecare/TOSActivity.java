/*
 * Shows four terms documents in embedded WebViews. Each has a link that opens the same address in
 * an external viewer and a checkbox for agreeing to it. The boxes' change listeners mirror their
 * states into the check array, and the next button goes to SignupActivity only when all four
 * entries are true. A "check all" box ticks the four boxes through those same listeners, and back
 * returns to WalkthroughActivity.
 */
package com.dorroria.couplecare;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

public class TOSActivity extends AppCompatActivity {

    public static final String TOS1_URL = "https://docs.example/tos/1_tos.htm";
    public static final String TOS2_URL = "https://docs.example/tos/2_tos_location.htm";
    public static final String TOS3_URL = "https://docs.example/tos/3_privacy.htm";
    public static final String TOS4_URL = "https://docs.example/tos/4_3rd_party.htm";

    /**
     * Entry i holds the state of checkbox i+1, and all four start false.
     */
    private boolean check[] = new boolean[4];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tos);
        WebView tos1 = (WebView) findViewById(R.id.tos_1);
        WebView tos2 = (WebView) findViewById(R.id.tos_2);
        WebView tos3 = (WebView) findViewById(R.id.tos_3);
        WebView tos4 = (WebView) findViewById(R.id.tos_4);

        TextView view1 = (TextView) findViewById(R.id.view_1);
        TextView view2 = (TextView) findViewById(R.id.view_2);
        TextView view3 = (TextView) findViewById(R.id.view_3);
        TextView view4 = (TextView) findViewById(R.id.view_4);

        final CheckBox check1 = (CheckBox) findViewById(R.id.check_1);
        final CheckBox check2 = (CheckBox) findViewById(R.id.check_2);
        final CheckBox check3 = (CheckBox) findViewById(R.id.check_3);
        final CheckBox check4 = (CheckBox) findViewById(R.id.check_4);
        CheckBox checkAll = (CheckBox) findViewById(R.id.check_all);

        // Each document starts loading in its WebView as soon as the screen is created.
        tos1.loadUrl(TOS1_URL);
        tos2.loadUrl(TOS2_URL);
        tos3.loadUrl(TOS3_URL);
        tos4.loadUrl(TOS4_URL);

        view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with a web Uri lets the system pick an app to show the full
                // document; if no app can handle it, startActivity throws
                // ActivityNotFoundException.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TOS1_URL));
                startActivity(browserIntent);
            }
        });

        view2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TOS2_URL));
                startActivity(browserIntent);
            }
        });

        view3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TOS3_URL));
                startActivity(browserIntent);
            }
        });

        view4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TOS4_URL));
                startActivity(browserIntent);
            }
        });

        check1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // These four listeners are the only code that writes check, so the array follows
                // what the boxes show.
                check[0] = isChecked;
            }
        });
        check2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                check[1] = isChecked;
            }
        });
        check3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                check[2] = isChecked;
            }
        });
        check4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                check[3] = isChecked;
            }
        });

        // Checking "all" calls setChecked(true) on each box, which fires that box's listener and
        // fills check. Unchecking "all" leaves the boxes and the array as they are.
        checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    check1.setChecked(isChecked);
                    check2.setChecked(isChecked);
                    check3.setChecked(isChecked);
                    check4.setChecked(isChecked);
                }
            }
        });

        Button next = (Button) findViewById(R.id.btn_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four entries must be true; with boxes 1 to 3 ticked and 4 not, the toast is
                // shown and the screen stays.
                if (check[0] && check[1] && check[2] && check[3]) {
                    // finish removes the terms screen, so back from sign-up does not return here.
                    startActivity(new Intent(TOSActivity.this, SignupActivity.class));
                    finish();
                } else {
                    Toast.makeText(TOSActivity.this,
                            getString(R.string.signup_tos_please),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // WalkthroughActivity finished itself when it opened this screen, so back has to start it
        // again explicitly.
        startActivity(new Intent(this, WalkthroughActivity.class));
        finish();
    }
}
