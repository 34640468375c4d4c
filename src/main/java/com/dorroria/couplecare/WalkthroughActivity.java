/*
 * Runs the intro screen: a five-page ViewPager of feature pages, a dot indicator bound to it, and
 * a background ImageSwitcher that fades to a picture matching the selected page. Page changes
 * reach the activity through the indicator's listener, which loads each background once and keeps
 * it in a SparseArray for later visits. The login button opens LoginActivity. The sign-up button
 * opens TOSActivity when the device language is "ko" and TOSEnActivity otherwise. Both buttons
 * finish this activity, so the terms screens start it again on back.
 */
package com.dorroria.couplecare;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.Locale;

public class WalkthroughActivity extends AppCompatActivity {

    private ViewPager pager;
    private ImageSwitcher iSwitcher;
    private Button btnLogin, btnSignup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);

        pager = (ViewPager) findViewById(R.id.walkthrough_pager);
        pager.setAdapter(new WalkthroughAdapter(this));
        // With five pages, a limit of 4 keeps every other page alive on both sides, so no page is
        // destroyed and inflated again while swiping.
        pager.setOffscreenPageLimit(4);

        iSwitcher = (ImageSwitcher) findViewById(R.id.walkthrough_bg);
        // The switcher builds its views from this factory. Each view starts with the first
        // background because onPageSelected is not called for the initial page, so without it page
        // 0 would have no background.
        iSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView iv = new ImageView(WalkthroughActivity.this);
                iv.setImageResource(R.drawable.bg_walkthrough1);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                return iv;
            }
        });
        // Fading in and out gives a cross-fade between the old and new backgrounds on each switch.
        iSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
                android.R.anim.fade_in));
        iSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,
                android.R.anim.fade_out));

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.walkthrough_pager_indicator);
        indicator.setViewPager(pager);
        // The listener is registered on the indicator, which setViewPager attached to the pager.
        // That keeps the indicator's own page tracking in place, and it passes each event on here.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // The cache is keyed by page position and lives as long as this listener; for example,
            // the first visit to page 2 loads bg_walkthrough3 and stores it, and later visits to
            // page 2 reuse it.
            SparseArray<Drawable> drawableReference = new SparseArray<>();

            @Override
            public void onPageSelected(int position) {
                Drawable image =  drawableReference.get(position);
                // Positions 0 to 4 map to bg_walkthrough1 to bg_walkthrough5. Any other position
                // leaves image null, and that null is cached and passed to the switcher.
                if (image == null) {
                    switch (position) {
                        case 0:
                            image = getResources().getDrawable(R.drawable.bg_walkthrough1);
                            break;
                        case 1:
                            image = getResources().getDrawable(R.drawable.bg_walkthrough2);
                            break;
                        case 2:
                            image = getResources().getDrawable(R.drawable.bg_walkthrough3);
                            break;
                        case 3:
                            image = getResources().getDrawable(R.drawable.bg_walkthrough4);
                            break;
                        case 4:
                            image = getResources().getDrawable(R.drawable.bg_walkthrough5);
                            break;
                    }

                    drawableReference.put(position, image);
                }

                iSwitcher.setImageDrawable(image);
            }

            // Scroll progress is not used; only the final page selection changes the background.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        this.btnLogin = (Button) findViewById(R.id.walkthrough_btn_login);
        this.btnSignup = (Button) findViewById(R.id.walkthrough_btn_signup);

        this.btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WalkthroughActivity.this, LoginActivity.class));
                finish();
            }
        });

        this.btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locale.getDefault() is read at tap time; a Korean locale gives "ko" and the
                // four-document screen, while "en" or any other language gives the one-document
                // screen.
                if ("ko".equals(Locale.getDefault().getLanguage())) {
                    startActivity(new Intent(WalkthroughActivity.this, TOSActivity.class));
                    finish();
                } else {
                    startActivity(new Intent(WalkthroughActivity.this, TOSEnActivity.class));
                    finish();
                }
            }
        });
    }

    private class WalkthroughAdapter extends PagerAdapter {
        private Context ctx;

        public WalkthroughAdapter(Context ctx) {

            this.ctx = ctx;
        }

        @Override
        public int getCount() {

            // Fixed at five to match the cases handled in instantiateItem and onPageSelected.
            return 5;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Inflated with a null root, so the layout params come from the addView call below.
            View view = View.inflate(ctx,
                    R.layout.content_walkthrough, null);

            RelativeLayout content0 = (RelativeLayout) view.findViewById(R.id.walkthrough_content_0);
            LinearLayout content1 = (LinearLayout) view.findViewById(R.id.walkthrough_content_1);
            ImageView icon = (ImageView) view.findViewById(R.id.walkthrough_icon);

            TextView title = (TextView) view.findViewById(R.id.walkthrough_title);
            TextView description = (TextView) view.findViewById(R.id.walkthrough_description);

            // Page 0 shows only the first content block. Pages 1 to 4 hide it and fill the shared
            // icon, title and description with that page's resources.
            switch (position) {
                case 0:
                    content0.setVisibility(View.VISIBLE);
                    content1.setVisibility(View.GONE);
                    break;
                case 1:
                    content0.setVisibility(View.GONE);
                    content1.setVisibility(View.VISIBLE);

                    icon.setImageResource(R.drawable.ic_alert_location);
                    title.setText(R.string.walkthrough_title2);
                    description.setText(R.string.walkthrough_description2);
                    break;
                case 2:
                    content0.setVisibility(View.GONE);
                    content1.setVisibility(View.VISIBLE);

                    icon.setImageResource(R.drawable.ic_alert_call);
                    title.setText(R.string.walkthrough_title3);
                    description.setText(R.string.walkthrough_description3);
                    break;
                case 3:
                    content0.setVisibility(View.GONE);
                    content1.setVisibility(View.VISIBLE);

                    icon.setImageResource(R.drawable.ic_alert_app);
                    title.setText(R.string.walkthrough_title4);
                    description.setText(R.string.walkthrough_description4);
                    break;
                case 4:
                    content0.setVisibility(View.GONE);
                    content1.setVisibility(View.VISIBLE);

                    icon.setImageResource(R.drawable.ic_control_siren_normal);
                    title.setText(R.string.walkthrough_title5);
                    description.setText(R.string.walkthrough_description5);
                    break;
            }

            // PagerAdapter requires the page to be added to the container here; destroyItem
            // removes this same view.
            container.addView(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // object is the view returned by instantiateItem, so casting and removing it undoes
            // that call.
            container.removeView((View) object);
        }
    }
}
