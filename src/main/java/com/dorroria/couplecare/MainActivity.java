package com.dorroria.couplecare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorroria.couplecare.fragment.DeviceBatteryFragment;
import com.dorroria.couplecare.fragment.DeviceSafetyFragment;
import com.dorroria.couplecare.fragment.DeviceSoundFragment;
import com.dorroria.couplecare.fragment.LocationFragment;

import org.joda.time.DateTime;

/**
 * The main screen: a drawer over the partner's locations, whose entries swap in the device
 * screens (Back returns to the locations) or open the photo and lock code screens.
 */
public class MainActivity extends AppCompatActivity implements LocationFragment.OnFragmentInteractionListener {

    /** Coming back later than this after leaving the app asks for the lock code. */
    static final int LOCK_AFTER_SECONDS = 5;

    private DrawerLayout drawer;
    private SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        drawer = (DrawerLayout) findViewById(R.id.drawer);

        ListView list = (ListView) findViewById(R.id.drawer_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[]{
                getString(R.string.location), getString(R.string.drawer_battery), getString(R.string.drawer_mode),
                getString(R.string.drawer_safety), getString(R.string.drawer_now), getString(R.string.drawer_lock)}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                drawer.closeDrawers();
                switch (i) {
                    case 0: getSupportFragmentManager().popBackStack(); break;
                    case 1: show(new DeviceBatteryFragment()); break;
                    case 2: show(new DeviceSoundFragment()); break;
                    case 3: show(new DeviceSafetyFragment()); break;
                    case 4: startActivity(new Intent(MainActivity.this, NowActivity.class)); break;
                    case 5: startActivity(new Intent(MainActivity.this, PasswordLockSettingActivity.class)); break;
                }
            }
        });

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content, new LocationFragment()).commit();
            if (getIntent().getBooleanExtra("first_run", false)) {
                // Its own response handler is the only way out: the partner needs a nickname.
                ProfileDialog profile = new ProfileDialog(this);
                profile.setCancelable(false);
                profile.show();
            }
        }
    }

    /**
     * Only one device screen lies over the locations at a time. The locations are hidden, not
     * replaced: their layout holds the map fragment, which cannot be inflated a second time.
     */
    private void show(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate();
        fm.beginTransaction().hide(fm.findFragmentById(R.id.content)).add(R.id.content, fragment)
                .addToBackStack(null).commit();
    }

    @Override
    public void onNavClicked() {
        drawer.openDrawer(GravityCompat.START);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pref.edit().putString("PREFERENCE_PASSWORD_LOCK_TIME", new DateTime().toString()).apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String left = pref.getString("PREFERENCE_PASSWORD_LOCK_TIME", null);
        if (pref.getString("PREFERENCE_LOCK_PASSWORD", null) != null
                && (left == null || new DateTime(left).plusSeconds(LOCK_AFTER_SECONDS).isBeforeNow())) {
            startActivity(new Intent(this, PasswordLockActivity.class));
        }
    }
}
