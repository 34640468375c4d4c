package com.dorroria.couplecare.fragment;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.melnykov.fab.FloatingActionButton;
import com.dorroria.couplecare.AppCache;
import com.dorroria.couplecare.CoupleCare;
import com.dorroria.couplecare.R;
import com.dorroria.couplecare.network.ResponseHandler;
import com.dorroria.couplecare.network.RestClient;

import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * Shows and changes the partner device's ring mode and bell volume; changes are sent only when the
 * floating button is pressed.
 */
public class DeviceSoundFragment extends Fragment {
    private TextView modeTitle, modeText, volumeTitle;
    private SeekBar seekbar;
    private FloatingActionButton fab;
    private LinearLayout ios;
    private FrameLayout androidLayout;
    private View rootView;

    private int mode, volume;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_device_sound, container, false);

        modeTitle = (TextView) rootView.findViewById(R.id.mode_title);
        modeText = (TextView) rootView.findViewById(R.id.device_sound_mode);
        volumeTitle = (TextView) rootView.findViewById(R.id.volume_title);

        seekbar = (SeekBar) rootView.findViewById(R.id.device_sound_bell_seek);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

        ios = (LinearLayout) rootView.findViewById(R.id.ios);
        androidLayout = (FrameLayout) rootView.findViewById(R.id.android);

        // Non-Android partners get the alternate panel and none of the controls are wired up.
        if (!AppCache.getInstance(getContext()).partnerHasAndroid) {
            androidLayout.setVisibility(View.GONE);
            ios.setVisibility(View.VISIBLE);
            return rootView;
        }

        // Without the device item the controls are greyed and the seek bar disabled, and the
        // stored mode and volume are not loaded.
        if (!AppCache.getInstance(getContext()).isDeviceItemBuy) {
            modeTitle.setTextColor(getResources().getColor(R.color.text_gray));
            modeText.setTextColor(getResources().getColor(R.color.text_gray));
            volumeTitle.setTextColor(getResources().getColor(R.color.text_gray));
            seekbar.setEnabled(false);
            return rootView;
        } else {
            // 0: none, 1: vibrate, 2: ringtone
            mode = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("PREFERENCE_MODE", 0);
            // Stored values other than 0, 1 or 2 leave the mode text as laid out.
            switch (mode) {
                case 0: modeText.setText(getString(R.string.drawer_status_none)); break;
                case 1: modeText.setText(getString(R.string.drawer_status_vibrate)); break;
                case 2: modeText.setText(getString(R.string.drawer_status_bell)); break;
            }

            volume = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("PREFERENCE_VOLUME", 0);
            // setProgress can call onProgressChanged, which would show the button and overwrite
            // mode from the volume before the user touches anything.
            seekbar.setProgress(volume);

            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fab.getVisibility() == View.GONE) fab.setVisibility(View.VISIBLE);
                    // Volume above zero means ringtone mode; dragging to zero switches to vibrate,
                    // so "none" can't be chosen here.
                    if (progress > 0) {
                        modeText.setText(getString(R.string.drawer_status_bell));
                        mode = 2;
                    } else {
                        modeText.setText(getString(R.string.drawer_status_vibrate));
                        mode = 1;
                    }
                    volume = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends the mode and volume as of the tap; the toast shows the volume sent.
                    final int sentVolume = volume;
                    JsonObjectRequest request = RestClient.setModeVolume(mode, volume, new ResponseHandler() {
                        @Override
                        public void handleResponse(JSONObject jo) {
                            // The first "%s" becomes the partner's nickname and the second becomes
                            // the volume with a percent sign, e.g. 40 gives "40%".
                            Toast.makeText(getContext(),
                                    getString(R.string.device_sound_changed)
                                            .replaceFirst("%s", Matcher.quoteReplacement(AppCache.getInstance(getContext()).nicknamePartner))
                                            .replaceFirst("%s", String.valueOf(sentVolume) + "%"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    ((CoupleCare) getActivity().getApplication()).requestQueue().add(request);
                    // Hiding the button right after queueing means another send needs a new seek
                    // bar change.
                    fab.setVisibility(View.GONE);
                }
            });
        }

        return  rootView;
    }
}
