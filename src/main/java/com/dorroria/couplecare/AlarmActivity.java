package com.dorroria.couplecare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.astuetz.PagerSlidingTabStrip;
import com.melnykov.fab.FloatingActionButton;
import com.dorroria.couplecare.fragment.AlarmItemFragment;
import com.dorroria.couplecare.model.Alarm;
import com.dorroria.couplecare.network.ResponseHandler;
import com.dorroria.couplecare.network.ResponseParser;
import com.dorroria.couplecare.network.RestClient;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Shows alarm lists in tabs whose count depends on both partners' share-all modes: four tabs
 * (location, call, text, install) when both are set, otherwise two (location, install). The
 * fragments array is filled by the pager adapters as pages are created, so an entry stays null
 * until its page has been built.
 */
public class AlarmActivity extends AppCompatActivity implements AlarmItemFragment.OnFragmentInteractionListener{
    private ImageButton back;
    private ViewPager pager;

    private FloatingActionButton fab;


    private LinearLayout placeholder;
    private TextView emptyTitle;
    private TextView emptyDescription;

    /**
     * Sized for the four-tab layout; in the two-tab layout only entries 0 and 1 are ever written.
     */
    private Fragment[] fragments;
    private int curIdx;
    private boolean isPartnerIos;
    private PagerSlidingTabStrip tabstrip;
    private ViewPager.OnPageChangeListener pageListener;
    public AlarmActivity() {
        fragments = new Fragment[4];
        isPartnerIos = false;
        curIdx = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        // View component assignment
        back = (ImageButton)findViewById(R.id.icon_left);
        pager = (ViewPager)findViewById(R.id.pager);
        // With four tabs an offscreen limit of 3 keeps every page alive, so every fragments entry
        // is created before refreshData fills it. With two tabs a limit of 1 does the same.
        if(AppCache.getInstance(AlarmActivity.this).isModeShareAll
                && AppCache.getInstance(AlarmActivity.this).isModeShareAllPartner) {
            pager.setOffscreenPageLimit(3);
            pager.setAdapter(new AlarmPagerAdapter(getSupportFragmentManager(), this));
        }
        else{
            pager.setOffscreenPageLimit(1);
            pager.setAdapter(new TwoTabAlarmPagerAdapter(getSupportFragmentManager(), this));
        }
        tabstrip = (PagerSlidingTabStrip)findViewById(R.id.tabstrip);
        tabstrip.setViewPager(pager);

        // Floating action button
        fab = (FloatingActionButton)findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Members can add any number of alarms; others are limited to one per tab, counted
                // from the current tab's adapter.
                if(AppCache.getInstance(AlarmActivity.this).isMembership){
                    startActivity(new Intent(AlarmActivity.this, AlarmAddActivity.class).putExtra("tab", pager.getAdapter().getCount() == 2 ? curIdx * 3 : curIdx));
                }
                else{
                    // Casts the entry for the current tab; this relies on that page having already
                    // been created by the adapter.
                    AlarmItemFragment fragment = (AlarmItemFragment)fragments[curIdx];
                    if (fragment.getListAdapter().getCount() >= 1) { // Restriction
                        final Snackbar sb = Snackbar.make(findViewById(R.id.root), getString(R.string.alarm_more), Snackbar.LENGTH_LONG);
                        sb.setAction(getString(R.string.more), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Go to membership page
                                startActivity(new Intent(AlarmActivity.this, MembershipActivity.class));
                                sb.dismiss();
                            }
                        });
                        sb.show();
                    }
                    else {
                        startActivity(new Intent(AlarmActivity.this, AlarmAddActivity.class).putExtra("tab", pager.getAdapter().getCount() == 2 ? curIdx * 3 : curIdx));
                    }
                }

            }
        });

        // When the partner has no Android device, the call, text and install tabs show the iOS
        // placeholder instead of their lists.
        isPartnerIos = !AppCache.getInstance(AlarmActivity.this).partnerHasAndroid;

        // Place holder
        placeholder = (LinearLayout)findViewById(R.id.placeholder);
        emptyTitle = (TextView)findViewById(R.id.empty_title);
        emptyDescription = (TextView)findViewById(R.id.empty_description);

        // Action assignment
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The placeholder is recomputed on every page change, because each tab has its own
        // empty-state text and the iOS case applies only to tabs past the first.
        tabstrip.setOnPageChangeListener(pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                curIdx = position;
                if(AppCache.getInstance(AlarmActivity.this).isModeShareAll
                        && AppCache.getInstance(AlarmActivity.this).isModeShareAllPartner) {
                    switch(position){
                        case 0:
                            if(((AlarmItemFragment)fragments[0]).getDataSize() > 0){
                                placeholder.setVisibility(View.GONE);
                            }
                            else {
                                placeholder.setVisibility(View.VISIBLE);
                                emptyTitle.setText(getString(R.string.alarm_empty_title_location));
                                emptyDescription.setText(getString(R.string.alarm_empty_description_location));
                            }
                            break;
                        case 1:
                            if(isPartnerIos){
                                placeholder.setVisibility(View.VISIBLE);
                                emptyTitle.setText(getString(R.string.ios_title));
                                emptyDescription.setText(getString(R.string.ios_description));
                            }
                            else{
                                if(((AlarmItemFragment)fragments[1]).getDataSize() > 0){
                                    placeholder.setVisibility(View.GONE);
                                }
                                else {
                                    placeholder.setVisibility(View.VISIBLE);
                                    emptyTitle.setText(getString(R.string.alarm_empty_title_call));
                                    emptyDescription.setText(getString(R.string.alarm_empty_description_call));
                                }
                            }

                            break;
                        case 2:
                            if(isPartnerIos){
                                placeholder.setVisibility(View.VISIBLE);
                                emptyTitle.setText(getString(R.string.ios_title));
                                emptyDescription.setText(getString(R.string.ios_description));
                            }
                            else {
                                if (((AlarmItemFragment)fragments[2]).getDataSize() > 0) {
                                    placeholder.setVisibility(View.GONE);
                                } else {
                                    placeholder.setVisibility(View.VISIBLE);
                                    emptyTitle.setText(getString(R.string.alarm_empty_title_sms));
                                    emptyDescription.setText(getString(R.string.alarm_empty_description_sms));
                                }
                            }
                            break;
                        case 3:
                            if(isPartnerIos){
                                placeholder.setVisibility(View.VISIBLE);
                                emptyTitle.setText(getString(R.string.ios_title));
                                emptyDescription.setText(getString(R.string.ios_description));
                            }
                            else{
                                if(((AlarmItemFragment)fragments[3]).getDataSize() > 0){
                                    placeholder.setVisibility(View.GONE);
                                }
                                else {
                                    placeholder.setVisibility(View.VISIBLE);
                                    emptyTitle.setText(getString(R.string.alarm_empty_title_app));
                                    emptyDescription.setText(getString(R.string.alarm_empty_description_app));
                                }
                            }
                            break;

                    }
                }
                else{
                    // In the two-tab layout, position 1 is the install tab, so it uses the app
                    // empty texts, matching type 3 in refreshData.
                    switch(position){
                        case 0:
                            if(((AlarmItemFragment)fragments[position]).getDataSize() > 0){
                                placeholder.setVisibility(View.GONE);
                            }
                            else {
                                placeholder.setVisibility(View.VISIBLE);
                                emptyTitle.setText(getString(R.string.alarm_empty_title_location));
                                emptyDescription.setText(getString(R.string.alarm_empty_description_location));
                            }
                            break;

                        case 1:
                            if(isPartnerIos){
                                placeholder.setVisibility(View.VISIBLE);
                                emptyTitle.setText(getString(R.string.ios_title));
                                emptyDescription.setText(getString(R.string.ios_description));
                            }
                            else{
                                if(((AlarmItemFragment)fragments[position]).getDataSize() > 0){
                                    placeholder.setVisibility(View.GONE);
                                }
                                else {
                                    placeholder.setVisibility(View.VISIBLE);
                                    emptyTitle.setText(getString(R.string.alarm_empty_title_app));
                                    emptyDescription.setText(getString(R.string.alarm_empty_description_app));
                                }
                            }
                            break;


                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Set current tab
        Intent it = getIntent();
        // The requested tab is only stored here; it is applied by setCurrentItem after the first
        // refresh completes.
        if(it != null){
            curIdx = it.getIntExtra("tab", 0);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records the time of leaving the screen under the lock-time preference key, as a DateTime
        // string in ISO format.
        PreferenceManager.getDefaultSharedPreferences(AlarmActivity.this).edit().putString("PREFERENCE_PASSWORD_LOCK_TIME", new DateTime().toString()).apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume, so alarms added in AlarmAddActivity appear on
        // return.
        refreshData();
    }

    /**
     * Fetches all alarms once and gives the same list to each fragment; the first argument to
     * setAdapter picks the alarm type shown. In the two-tab layout fragment 1 receives type 3,
     * install.
     */
    private void refreshData(){
        JsonObjectRequest request = RestClient.getAlarmList(new ResponseHandler() {
            @Override
            public void handleResponse(JSONObject response) {
                try{
                    // Any failure here, including a missing "result" array or an unfilled fragment
                    // slot, is caught and only printed, leaving the previous lists in place.
                    ArrayList<Alarm> data = ResponseParser.parseAlarmList(response.getJSONArray("result"));

                    if(AppCache.getInstance(AlarmActivity.this).isModeShareAll
                            && AppCache.getInstance(AlarmActivity.this).isModeShareAllPartner) {
                        ((AlarmItemFragment)fragments[0]).setAdapter(0, data);
                        ((AlarmItemFragment)fragments[1]).setAdapter(1, data);
                        ((AlarmItemFragment)fragments[2]).setAdapter(2, data);
                        ((AlarmItemFragment)fragments[3]).setAdapter(3, data);
                    }
                    else{
                        ((AlarmItemFragment)fragments[0]).setAdapter(0, data);
                        ((AlarmItemFragment)fragments[1]).setAdapter(3, data);
                    }

                    // Moving to the stored tab runs onPageSelected only when the position changes,
                    // so the placeholder is updated for the shown tab here as well.
                    pager.setCurrentItem(curIdx);
                    pageListener.onPageSelected(curIdx);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        ((CoupleCare)getApplication()).requestQueue().add(request);
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    /**
     * Two-page adapter used unless both share-all modes are on. Each created page is stored in
     * fragments so the activity can reach it directly.
     */
    class TwoTabAlarmPagerAdapter extends FragmentPagerAdapter {
        Context mContext;
        public TwoTabAlarmPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;

        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch(position){
                case 0:
                    fragment = new AlarmItemFragment();
                    break;
                case 1:
                    fragment = new AlarmItemFragment();
                    break;
            }
            // Overwrites the slot whenever the pager asks for a new page, so the array always
            // holds the latest instance for that position.
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch(position){
                case 0:
                    title = getString(R.string.location);
                    break;
                case 1:
                    title = getString(R.string.history_install);
                    break;
            }
            return title;
        }


    }
    /**
     * Four-page adapter for the share-all layout; the page positions match the type indexes passed
     * to setAdapter.
     */
    class AlarmPagerAdapter extends FragmentPagerAdapter {
        Context mContext;
        public AlarmPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;

        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch(position){
                case 0:
                    fragment = new AlarmItemFragment();
                    break;
                case 1:
                    fragment = new AlarmItemFragment();
                    break;
                case 2:
                    fragment = new AlarmItemFragment();
                    break;
                case 3:
                    fragment = new AlarmItemFragment();
                    break;
            }
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch(position){
                case 0:
                    title = getString(R.string.location);
                    break;
                case 1:
                    title = getString(R.string.history_call);
                    break;
                case 2:
                    title = getString(R.string.history_text);
                    break;
                case 3:
                    title = getString(R.string.history_install);
                    break;
            }
            return title;
        }


    }
}
