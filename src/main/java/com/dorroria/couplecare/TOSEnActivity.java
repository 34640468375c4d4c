/*
 * Shows a one-document version of the terms screen: one terms page in a WebView, a link that opens
 * it externally, and one agreement box that alone controls the move to SignupActivity. Back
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
import android.widget.TextView;
import android.widget.Toast;

public class TOSEnActivity extends AppCompatActivity {

    public static final String TOS1_URL = "https://docs.example/tos/1_tos_en.htm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tos_en);
        WebView tos1 = (WebView) findViewById(R.id.tos_1);

        TextView view1 = (TextView) findViewById(R.id.view_1);

        final CheckBox checkAll = (CheckBox) findViewById(R.id.check_all);

        tos1.loadUrl(TOS1_URL);
        view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TOS1_URL)));
            }
        });

        Button next = (Button) findViewById(R.id.btn_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box state is read when the button is tapped, so no listener or state array
                // is needed here.
                if (checkAll.isChecked()) {
                    startActivity(new Intent(TOSEnActivity.this, SignupActivity.class));
                    finish();
                } else {
                    Toast.makeText(TOSEnActivity.this,
                            getString(R.string.signup_tos_please),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // WalkthroughActivity finished itself when it opened this screen, so back starts it again.
        startActivity(new Intent(this, WalkthroughActivity.class));
        finish();
    }
}
