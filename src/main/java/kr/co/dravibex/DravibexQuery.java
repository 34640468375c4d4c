package kr.co.dravibex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mocoplex.adlib.AdError;
import com.mocoplex.adlib.AdlibConfig;
import com.mocoplex.adlib.dravibex.DravibexAdLoader;
import com.mocoplex.adlib.dravibex.DravibexLoadListener;
import com.mocoplex.adlib.platform.PlatformConfig;
import com.mocoplex.adlib.util.LogUtil;

import org.json.JSONObject;

public final class DravibexQuery extends DravibexBase {
	
	boolean loading = false;
	DravibexConstans.DravibexType adType;
	boolean bypassCache = false;
	private Context context = null;
	private Dravibex dravibex = null;
	private DravibexAdLoader loader = null;
	private DravibexCallback listener = null;
	private String  adlibKey = null;

	public DravibexQuery(Context context, Dravibex dravibex,
			DravibexCallback listener) {
		
		this.context = context;
		this.dravibex = dravibex;
		this.listener = listener;

		loader = new DravibexAdLoader(this.context);
		
		// a fixed ad mode on the dravibex (or its settings) forces mode 1
		if(this.dravibex != null) {
			// When settings exist, their fixedAdMode takes precedence over the flag on dravibex
			// itself.
			boolean fixed = this.dravibex.settings != null ? this.dravibex.settings.fixedAdMode : this.dravibex.fixedAdMode;
			loader.adMode = fixed ? 1 : PlatformConfig.SDK_DRAVIBEX_AD_MODE;
		}else{
			loader.adMode = PlatformConfig.SDK_DRAVIBEX_AD_MODE;
		}
		
		if(this.dravibex != null)
			loader.refresh = this.dravibex.refresh;
		
		loader.listener = this.listener;
		loader.loadListener = new DravibexLoadListener() {
			@Override
			public void onAdsLoaded(JSONObject jsonObject) {
				boolean flag = false;
				try {
					LogUtil.getInstance().log(
							this.getClass(), "GI-onAdsLoaded:" + jsonObject.toString());
					flag = true;
					String enginePath = AdlibConfig.getInstance().getEnginePath();
					LogUtil.getInstance().debug(this.getClass(), "i ver >>> 1127");
					LogUtil.getInstance().debug(this.getClass(), "i path >>> " + enginePath);
					LogUtil.getInstance().debug(this.getClass(),  "i pakpath >>> " + jsonObject.getString("pak_path"));
					// An engine path missing from AdlibConfig is reported as 500, which maps to
					// DRAVIBEX_NO_ENGINE.
					if (enginePath == null || jsonObject.getString("pak_path") == null)
						flag = false;
				} catch (Exception e) {
					LogUtil.getInstance().log(getClass(), e);
					onError(400);
					return;
				}
				if (!flag)
					onError(500);
				else
					onResult(jsonObject);
			}

			@Override
			public void onLoadFailed(int code) {
				LogUtil.getInstance().log(
						this.getClass(), "DI-onError:" + code);
				onError(code);
			}
		};		
	}
	

	public void query(boolean refresh) {
		if(dravibex != null)
			adlibKey = dravibex.getAdlibKey();
		// check adlib key
		if (adlibKey == null) {
			onError(0);
			return;
		}

		// check context
		if (context == null) {
			onError(505);
			return;
		}

		loader.adlibKey = adlibKey;
		// The caller's refresh flag replaces the value copied from dravibex in the constructor.
		loader.refresh = refresh;
		
		LogUtil.getInstance().debug(this.getClass(), "------------query (Dravibex) -----------");
		try {
			// bypassCache is read on each query, so changes made between queries take effect.
			loader.bypassCache = bypassCache;
			// request code per ad type
			if(adType == DravibexConstans.DravibexType.ICON) {
				loader.load(100);
			}else if(adType == DravibexConstans.DravibexType.BANNER) {
					loader.load(5);
			}else if(adType == DravibexConstans.DravibexType.INTERSTITIAL) {
					loader.load(6);
			}else if(adType == DravibexConstans.DravibexType.INTRO || adType == DravibexConstans.DravibexType.LOADING) {
					loader.load(7);
			}else if(adType == DravibexConstans.DravibexType.HOME_SECTION) {
					loader.load(8);
			}else if(adType == DravibexConstans.DravibexType.VIRTUAL) {
					loader.load(9);
			}else if(adType == DravibexConstans.DravibexType.INTERSTITIAL_OLD) {
					loader.load(2);	
			}
		} catch (Exception e) {
			LogUtil.getInstance().log(getClass(), e);
			onError(100);
		}
	}

	
	public void onResult(Object object) {
		loading = false;
		String rt = "";
		try {
			if(dravibex != null)
				rt = dravibex.prepare(object); 
			// rt stays "" when dravibex is null, so that case falls to the unknown branch. That
			// branch ends in onError, which then does nothing.
			if(rt.equals("0")) { // Ready to Go
				if(dravibex != null)
					new Handler(Looper.getMainLooper()).post(dravibex.new renderAdCb());
			}
			else if(rt.equals("1")) { // no pak
				onError(501);
			}
			else if(rt.equals("2")) {
				onError(0);
			}
			else if(rt.equals("3")) {
				onError(500);
			}
			else if(rt.equals("4")) {
				onError(502);
			}
			else { //unknown
				onError(100);
			}
		} catch (Exception e) {
			LogUtil.getInstance().log(getClass(), e);
			onError(0);
		}
	}
	
	/**
	 * Every outcome passes through here and clears loading. Codes not listed, such as 1 or 509's
	 * neighbours, are dropped silently, and nothing is reported at all when dravibex is null.
	 */
	public void onError(int code) {
		loading = false;
		if(dravibex != null) {
			switch (code) {
			case 500:
				dravibex.onFailed(AdError.DRAVIBEX_NO_ENGINE); 
				break;
			case 501:
				dravibex.onFailed(AdError.DRAVIBEX_NO_PAK);
				break;
			case 502:
				dravibex.onFailed(AdError.DRAVIBEX_UNSUPPORTED_3D);
				break;
			case 504:
				dravibex.onFailed(AdError.DRAVIBEX_NO_TYPE);
				break;
			case 505:
				dravibex.onFailed(AdError.DRAVIBEX_NO_CONTEXT);
				break;
			case 509:
				dravibex.onFailed(AdError.DRAVIBEX_DOWNLOAD_ERROR);
				break;
			case 0:
				dravibex.onFailed(AdError.AD_SDK_LOADING);
				break;
			case 200:
				dravibex.onFailed(AdError.NO_AD);
				break;
			case 300:
				dravibex.onFailed(AdError.NETWORK_ERROR);
				break;
			case 400:
				dravibex.onFailed(AdError.INTERNAL_ERROR);
				break;
			case 900:
				dravibex.onFailed(AdError.INTERNAL_ERROR);
				break;
			case 100:
				dravibex.onFailed(AdError.INTERNAL_ERROR);
				break;
			default:
				break;
			}
		}		
	}

}
