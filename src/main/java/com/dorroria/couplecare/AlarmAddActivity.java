package com.dorroria.couplecare;

import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melnykov.fab.FloatingActionButton;
import com.dorroria.couplecare.network.ResponseHandler;
import com.dorroria.couplecare.network.RestClient;
import com.dorroria.couplecare.util.Callback;
import com.dorroria.couplecare.util.Utils;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Creates one alarm. The "tab" extra picks the kind: 0 is a location chosen on a map, while 1, 2
 * and 3 are text alarms of type CALL, SMS and APP.
 */
public class AlarmAddActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private ImageButton back;
    private SupportMapFragment mapFrag;
    private FrameLayout mapContainer;
    private EditText titleEdit;
    private EditText valueEdit;
    private FloatingActionButton fab;

    private int tabIdx;
    private GoogleMap map;
    private GoogleApiClient mGoogleApiClient;
    private Geocoder geocoder;
    private LatLng location;

    public AlarmAddActivity() {
        tabIdx = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_add);

        // Data retrieval
        Intent it = getIntent();
        if(it != null){
            tabIdx = it.getIntExtra("tab", 0);
        }

        geocoder = new Geocoder(AlarmAddActivity.this, Locale.getDefault());
        // View component assignment
        back = (ImageButton)findViewById(R.id.icon_left);
        mapContainer = (FrameLayout)findViewById(R.id.map_container);
        titleEdit = (EditText)findViewById(R.id.edit_title);
        valueEdit = (EditText)findViewById(R.id.edit_value);
        fab = (FloatingActionButton)findViewById(R.id.fab);

        // Focus goes to the value field; for text tabs the keyboard is also forced visible.
        valueEdit.requestFocus();

        // View component initialization
        switch(tabIdx){
            case 0:
                valueEdit.setHint(getString(R.string.alarm_hint_address));
                mapContainer.setVisibility(View.VISIBLE);
                mapFrag = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
                mapFrag.getMapAsync(this);

                break;
            case 1:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                // While the value is typed, the title copies it; tapping the title detaches the
                // watcher, so after that the user's own title is kept.
                valueEdit.addTextChangedListener(textWatcher);
                titleEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        valueEdit.removeTextChangedListener(textWatcher);
                    }
                });
                valueEdit.setHint(getString(R.string.alarm_hint_contact));
                mapContainer.setVisibility(View.GONE);
                break;
            case 2:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                valueEdit.addTextChangedListener(textWatcher);
                titleEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        valueEdit.removeTextChangedListener(textWatcher);
                    }
                });
                valueEdit.setHint(getString(R.string.alarm_hint_contact));
                mapContainer.setVisibility(View.GONE);
                break;
            case 3:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                valueEdit.addTextChangedListener(textWatcher);
                titleEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        valueEdit.removeTextChangedListener(textWatcher);
                    }
                });
                valueEdit.setHint(getString(R.string.alarm_hint_app));
                mapContainer.setVisibility(View.GONE);
                break;
        }



        // Action assignment
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = titleEdit.getText().toString();
                String value = valueEdit.getText().toString();
                // Both fields must be non-empty; otherwise the tap does nothing. For tab 0 the
                // value is only the looked-up address and is not sent.
                if(!title.isEmpty() && !value.isEmpty()){
                    switch(tabIdx){
                        case 0:
                            createLocationAlarm(title);

                            break;
                        case 1:
                            createTextAlarm("CALL", title, value);

                            break;
                        case 2:
                            createTextAlarm("SMS", title, value);

                            break;
                        case 3:
                            createTextAlarm("APP", title, value);

                            break;
                    }
                }
            }
        });

    }

    private void createLocationAlarm(String title){
        // Requires a map tap first; without a chosen point nothing is sent. The activity closes
        // only when the server responds.
        if(location != null && !TextUtils.isEmpty(title)){
            JsonObjectRequest request = RestClient.createLocationAlarm(title, location, new ResponseHandler(){
                @Override
                public void handleResponse(JSONObject response) {
                    AlarmAddActivity.this.finish();
                }
            });
            ((CoupleCare) getApplication()).requestQueue().add(request);
        }
    }

    private void createTextAlarm(String type, String title, String value){
        if(!TextUtils.isEmpty(type) && !TextUtils.isEmpty(value)){
            JsonObjectRequest request = RestClient.createTextAlarm(type, title, value, new ResponseHandler(){
                @Override
                public void handleResponse(JSONObject response) {
                    AlarmAddActivity.this.finish();
                }
            });
            ((CoupleCare) getApplication()).requestQueue().add(request);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // The API client is built only in onMapReady, which runs only for tab 0, so other tabs
        // have nothing to disconnect.
        if(tabIdx == 0) {
            if (mGoogleApiClient != null) {
                mGoogleApiClient.disconnect();
            }
        }
        super.onStop();
    }

    // Mirrors the value into the title until the user taps the title field
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Copies the whole value each time, replacing anything in the title.
            titleEdit.setText(valueEdit.getText() + "");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMyLocationEnabled(true);
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // The tapped point is stored at once, before the address lookup returns, so saving
                // works even if the lookup fails.
                location = latLng;

                Utils.lookupAddress((CoupleCare)getApplication(), latLng.latitude, latLng.longitude, new Callback() {
                    @Override
                    public void onJobFinished(Object arg) {
                        JSONObject jo = (JSONObject)arg;
                        if(jo != null){
                            try{
                                // Uses the first geocoding result only; an empty "results" array
                                // throws and is printed, so the value field keeps its old text.
                                JSONObject obj = (JSONObject)jo.getJSONArray("results").get(0);
                                valueEdit.setText(obj.getString("formatted_address"));
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }

                        }
                    }
                });

                // Clears earlier markers so only one chosen point is shown.
                map.clear();
                map.addMarker(new MarkerOptions().position(latLng));
            }
        });


        // GoogleApiClient
        mGoogleApiClient = new GoogleApiClient.Builder(AlarmAddActivity.this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mGoogleApiClient.connect();

    }

    public void setLocation(Location location){
        // Zoom 12 frames a city-sized area around the last known position.
        float zoom = 12;
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), zoom));

    }
    @Override
    public void onConnected(Bundle bundle) {
        Location loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        // getLastLocation can return null when no fix is cached; the camera then stays at the
        // map's default view.
        if (loc != null) {
            setLocation(loc);

        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
