/*
 * Shows a dialog where the user enters a nickname and picks a gender, then sends both to the
 * server with RestClient.setUser on the app's shared Volley request queue. Input is sent only when
 * the nickname is non-empty and a gender button is checked; otherwise the tap does nothing. On a
 * good response the nickname is cached in AppCache and the dialog dismisses itself. A null or
 * error response leaves the dialog open and shows a retry toast.
 */
package com.dorroria.couplecare;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.dorroria.couplecare.model.User;
import com.dorroria.couplecare.network.ResponseHandler;
import com.dorroria.couplecare.network.RestClient;

import org.json.JSONObject;

public class ProfileDialog extends Dialog {

    private EditText nickname;
    private RadioGroup genderGroup;
    private TextView saveBtn;

    public ProfileDialog(@NonNull final Context context) {
        super(context);
        // The title feature has to be turned off before setContentView, because Android throws if
        // window features are requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_profile);

        saveBtn = (TextView) findViewById(R.id.confirm);
        nickname = (EditText) findViewById(R.id.nickname);
        genderGroup = (RadioGroup) findViewById(R.id.gender);

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final User user = new User();
                user.nickname = nickname.getText().toString();
                // Any checked id other than radio_female maps to "male", including -1 when nothing
                // is checked; the send check below blocks that case, so "male" is never sent
                // without a choice.
                int genderId = genderGroup.getCheckedRadioButtonId();
                if (genderId == R.id.radio_female) {
                    user.gender = "female";
                } else {
                    user.gender = "male";
                }

                // An empty nickname or no checked gender (-1) skips the request silently, with no
                // message shown.
                if (!user.nickname.isEmpty() && genderId != -1) {
                    JsonObjectRequest request  = RestClient.setUser(user,
                            new ResponseHandler() {
                        @Override
                        public void handleResponse(@Nullable JSONObject jo) {
                            // The nickname is cached and the dialog closed only once the server
                            // has stored it.
                            if (jo == null || jo.has("error")) {
                                Toast.makeText(context, context.getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
                                return;
                            }
                            AppCache.getInstance(context).setNickname(user.nickname, true);
                            dismiss();
                        }
                    });
                    ((CoupleCare) context.getApplicationContext()).requestQueue().add(request);
                }
            }
        });
    }
}
