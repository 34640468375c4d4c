package com.dorroria.couplecare.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.dorroria.couplecare.AppCache;
import com.dorroria.couplecare.CoupleCare;
import com.dorroria.couplecare.R;
import com.dorroria.couplecare.network.ResponseHandler;
import com.dorroria.couplecare.network.RestClient;

import org.json.JSONObject;

/**
 * Controls to trigger the partner's flash or siren; the controls are active only after the device
 * item purchase.
 */
public class DeviceSafetyFragment extends Fragment {

    private LinearLayout flash, siren;
    private ImageView flashIcon, flashRight, sirenIcon, sirenRight;
    private TextView flashTitle, flashDesc, sirenTitle, sirenDesc;

    private SharedPreferences pref;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_device_safety, container, false);

        flash = (LinearLayout) rootView.findViewById(R.id.safety_flash);
        siren = (LinearLayout) rootView.findViewById(R.id.safety_siren);

        flashIcon = (ImageView) rootView.findViewById(R.id.icon_flash);
        flashRight = (ImageView) rootView.findViewById(R.id.flash_right);
        sirenIcon = (ImageView) rootView.findViewById(R.id.icon_siren);
        sirenRight = (ImageView) rootView.findViewById(R.id.siren_right);

        flashTitle = (TextView) rootView.findViewById(R.id.flash_title);
        flashDesc = (TextView) rootView.findViewById(R.id.flash_desc);
        sirenTitle = (TextView) rootView.findViewById(R.id.siren_title);
        sirenDesc = (TextView) rootView.findViewById(R.id.siren_desc);

        // The flash control is hidden when the partner has no Android device; the siren stays
        // visible.
        if (!AppCache.getInstance(getContext()).partnerHasAndroid) {
            flash.setVisibility(View.GONE);
        }

        // Without the purchase, no click listeners are attached and both rows are only greyed out
        // with lock icons.
        if (AppCache.getInstance(getContext()).isDeviceItemBuy) {
            flash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JsonObjectRequest request = RestClient.sendFlash(new ResponseHandler() {
                        @Override
                        public void handleResponse(JSONObject jo) {
                            // The partner's nickname replaces every "%s"; a missing preference
                            // yields an empty name.
                            Toast.makeText(getContext(), getString(R.string.device_flash_changed).replace("%s", pref.getString("PREFERENCE_NICKNAME_PARTNER", "")), Toast.LENGTH_LONG).show();
                        }
                    });
                    ((CoupleCare) getActivity().getApplication()).requestQueue().add(request);
                }
            });

            siren.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    JsonObjectRequest request = RestClient.sendSiren(new ResponseHandler() {
                        @Override
                        public void handleResponse(JSONObject jo) {
                            Toast.makeText(getContext(), getString(R.string.device_siren_changed).replace("%s", pref.getString("PREFERENCE_NICKNAME_PARTNER", "")), Toast.LENGTH_LONG).show();
                        }
                    });
                    ((CoupleCare) getActivity().getApplication()).requestQueue().add(request);
                }
            });

        } else {
            flashTitle.setTextColor(getResources().getColor(R.color.text_gray));
            flashDesc.setTextColor(getResources().getColor(R.color.text_gray));
            sirenTitle.setTextColor(getResources().getColor(R.color.text_gray));
            sirenDesc.setTextColor(getResources().getColor(R.color.text_gray));
            flashIcon.setImageResource(R.drawable.ic_control_torch_disabled);
            sirenIcon.setImageResource(R.drawable.ic_control_siren_disabled);
            flashRight.setImageResource(R.drawable.ic_list_lock);
            sirenRight.setImageResource(R.drawable.ic_list_lock);
        }

        return rootView;
    }
}
