package kr.co.dravibex;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.mocoplex.adlib.AdError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DravibexQueryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Dravibex dravibex(String key) {
        return new Dravibex(context, key, DravibexConstans.DravibexType.BANNER, null);
    }

    private static AdError query(Context context, Dravibex dravibex) {
        DravibexQuery query = new DravibexQuery(context, dravibex, null);
        query.adType = DravibexConstans.DravibexType.BANNER;
        query.query(false);
        return dravibex.lastError;
    }

    @Test
    public void queryWithKeyAndContextReportsNoAd() {
        Dravibex dravibex = dravibex("KEY");
        dravibex.load();
        assertEquals(AdError.NO_AD, dravibex.lastError);
    }

    @Test
    public void queryWithoutKeyOrContextReportsWhatIsMissing() {
        assertEquals(AdError.AD_SDK_LOADING, query(context, dravibex(null)));
        assertEquals(AdError.DRAVIBEX_NO_CONTEXT, query(null, dravibex("KEY")));
    }
}
