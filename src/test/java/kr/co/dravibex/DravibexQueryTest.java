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

    /** The outcome that the slot's DravibexCallback was told. */
    private final AdError[] told = {null};

    private Dravibex dravibex(String key) {
        return new Dravibex(context, key, DravibexConstans.DravibexType.BANNER, error -> told[0] = error);
    }

    private AdError query(Context context, Dravibex dravibex) {
        DravibexQuery query = new DravibexQuery(context, dravibex, null);
        query.adType = DravibexConstans.DravibexType.BANNER;
        query.query(false);
        return told[0];
    }

    @Test
    public void queryWithKeyAndContextReportsNoAd() {
        dravibex("KEY").load();
        assertEquals(AdError.NO_AD, told[0]);
    }

    @Test
    public void queryWithoutKeyOrContextReportsWhatIsMissing() {
        assertEquals(AdError.AD_SDK_LOADING, query(context, dravibex(null)));
        assertEquals(AdError.DRAVIBEX_NO_CONTEXT, query(null, dravibex("KEY")));
    }
}
