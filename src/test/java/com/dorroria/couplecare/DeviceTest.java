package com.dorroria.couplecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.db.chart.view.LineChartView;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DeviceTest extends MainScreenTest {

    private MainActivity main;

    private View view(int id) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Readings as the partner's device sent them, one every 15 minutes back from now. */
    private void readings(int from, int to) throws Exception {
        synchronized (server) {
            for (int i = from; i < to; i++) {
                partner.batteries.add(new JSONArray().put(new DateTime().minusMinutes(15 * i + 7).toString()).put(90 - i));
            }
        }
    }

    private int points() {
        LineChartView chart = (LineChartView) view(R.id.chart);
        return chart.getData().isEmpty() ? 0 : chart.getData().get(0).size();
    }

    @Test
    public void batteryChartsTheDayForMembersOnly() throws Exception {
        paired("android");
        readings(0, 3);
        main = start(false);
        drawer(main, 1);
        settle();
        assertEquals(View.VISIBLE, view(R.id.ios).getVisibility());
        assertEquals("Membership shows your partner's battery history.", text(R.id.empty_description));
        view(R.id.buy).performClick();
        assertEquals(MembershipActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        AppCache.getInstance(app()).isHistoryItemBuy = true;
        drawer(main, 1);
        waitFor(() -> points() == 3);
        assertEquals(View.VISIBLE, view(R.id.android).getVisibility());

        readings(3, 49); // readings over 12 hours: one point an hour of the last 13
        drawer(main, 1);
        waitFor(() -> points() == 13);
        assertFalse(text(R.id.x_left).isEmpty());
    }

    @Test
    public void ringModeSendsTheMovedVolumeWithTheDeviceItem() throws Exception {
        paired("android");
        synchronized (server) {
            partner.mode = 2;
            partner.volume = 40;
            partner.nickname = "jun$";
        }
        loadUser();
        main = start(false);
        drawer(main, 2);
        settle();
        assertFalse(view(R.id.device_sound_bell_seek).isEnabled());

        AppCache.getInstance(app()).isDeviceItemBuy = true;
        drawer(main, 2);
        settle();
        SeekBar bar = (SeekBar) view(R.id.device_sound_bell_seek);
        assertEquals("Ring", text(R.id.device_sound_mode));
        assertEquals(40, bar.getProgress());
        assertEquals(View.GONE, view(R.id.fab).getVisibility());
        bar.setProgress(0);
        assertEquals("Vibrate", text(R.id.device_sound_mode));
        view(R.id.fab).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("jun$'s phone now rings at 0%.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, partner.mode);
        assertEquals(0, partner.volume);
    }

    @Test
    public void flashAndSirenSendWithTheDeviceItem() throws Exception {
        paired("android");
        main = start(false);
        drawer(main, 3);
        settle();
        view(R.id.safety_flash).performClick();
        assertEquals(main.getResources().getColor(R.color.text_gray), ((TextView) view(R.id.siren_title)).getCurrentTextColor());

        AppCache.getInstance(app()).isDeviceItemBuy = true;
        drawer(main, 3);
        settle();
        view(R.id.safety_flash).performClick();
        waitFor(() -> "jun's flash is on.".equals(ShadowToast.getTextOfLatestToast()));
        view(R.id.safety_siren).performClick();
        waitFor(() -> "jun's siren is sounding.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[{\"command\":\"FLASH\"}, {\"command\":\"SIREN\"}]", partner.commands.toString());
        PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("PREFERENCE_NICKNAME_PARTNER").commit();
        view(R.id.safety_flash).performClick();
        waitFor(() -> "'s flash is on.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void iosPartnerGetsTheIosPanelsAndNoFlash() throws Exception {
        paired("ios");
        AppCache.getInstance(app()).isMembership = true;
        AppCache.getInstance(app()).isDeviceItemBuy = true;
        main = start(false);
        drawer(main, 1);
        settle();
        assertEquals(View.VISIBLE, view(R.id.ios).getVisibility());
        assertEquals(View.GONE, view(R.id.buy).getVisibility());
        drawer(main, 2);
        settle();
        assertEquals(View.VISIBLE, view(R.id.ios).getVisibility());
        drawer(main, 3);
        settle();
        assertEquals(View.GONE, view(R.id.safety_flash).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.safety_siren).getVisibility());
    }
}
