/*
 * A LinearLayout that hosts one ad and hands most work to an AdView it creates in the constructor,
 * or, for native ads, to a BaseAdapter chosen from a parameter map. Load, click and impression
 * calls reach that delegate only while it is non-null: it stays null if the WebView database was
 * unavailable at construction, and it is set to null by destroy. Lifecycle events (will load,
 * loaded, failed, closed, clicked) go to optional listeners with ghView as argument, so listeners
 * get null unless setGhView was called first. Each successful load also sends one-time, daily and
 * weekly tracking calls, whose timestamps are kept in shared preferences through Utils.
 */
package com.mirerio.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewDatabase;
import android.widget.LinearLayout;

import com.mirerio.sdk.data.GHDataGrub;
import com.mirerio.sdk.utils.Logger;
import com.mirerio.sdk.utils.Utils;

import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;

public class GHAdView extends LinearLayout {

	private String mAdUnitId;

	private GHView.OnAdWillLoadListener mOnAdWillLoadListener;
	private GHView.OnAdLoadedListener mOnAdLoadedListener;
	private GHView.OnAdFailedListener mOnAdFailedListener;
	private GHView.OnAdClosedListener mOnAdClosedListener;
	private GHView.OnAdClickedListener mOnAdClickedListener;

	// Location awareness.
	private LocationAwareness mLocationAwareness;
	private int mLocationPrecision;
	protected AdView mAdView;// 广告数据类
	private long refresh_time_ms;
	protected BaseAdapter mAdapter;// 缓存的适配器
	private Context mContext;// 上下文
	boolean mIsInForeground;// 是否在前台
	private Activity mActivity;
	GHView ghView;
	boolean isYYView;
	View curAdView;
	/**
	 * Both counters are reset to 0 in onAttachedToWindow, and onClick adds one to clicks_sum for
	 * each counted tap.
	 */
	int impresions_sum = 0, clicks_sum = 0;
	Utils utils;
	BaseAdapter baseAdapter;
	HashMap<Integer, BaseAdapter> adaptersHashMap = new HashMap<Integer, BaseAdapter>();
	/**
	 * ACTION_DOWN sets this flag and every ACTION_UP clears it, so an UP with no DOWN before it is
	 * not counted as a click.
	 */
	boolean pressed = false;
	boolean isNativeAd = false;

	public GHAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		// Set default values.
		mIsInForeground = getVisibility() == View.VISIBLE;
		mLocationAwareness = LocationAwareness.LOCATION_AWARENESS_NORMAL;
		mLocationPrecision = DEFAULT_LOCATION_PRECISION;

		// Disable scrollbars.
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);

		// When the database is null no AdView is created, so mAdView stays null, every delegating
		// call below does nothing and the size getters return 0.
		if (WebViewDatabase.getInstance(context) == null) {
			Logger.e("Disabling GH. Local cache file is inaccessible so GH will fail if we try to create a WebView. "
					+ "Details of this Android bug found at:"
					+ "http://code.google.com/p/android/issues/detail?id=10789");
		}

		else {
			mAdView = new AdView(context, this);
			registerScreenStateBroadcastReceiver();
			// The cast needs an Activity context; any other Context throws ClassCastException
			// here.
			mActivity = (Activity) context;
			utils = new Utils(mContext);
			GHDataGrub.init(mContext);
		}
	}

	public GHAdView(Context context) {
		this(context, null);
	}

	void setCurAdView(View curAdView) {
		this.curAdView = curAdView;
	}

	View getCurAdView() {
		return curAdView;
	}

	void setGhView(GHView ghView) {
		this.ghView = ghView;
	}

	private void registerScreenStateBroadcastReceiver() {

	}

	private void unregisterScreenStateBroadcastReceiver() {
	}

	protected void loadAd() {
		if (mAdView != null) {
			mAdView.loadAd();
		}
	}

	/**
	 * The stop stat is reported before cleanup, and the reference is then dropped, so later load,
	 * click or impression calls on this view do nothing.
	 */
	protected void destroy() {
		unregisterScreenStateBroadcastReceiver();
		if (mAdView != null) {
			mAdView.recordUserInfoStatsAUStop();
			mAdView.cleanup();
			mAdView = null;
		}

	}

	protected void loadFailUrl() {
		if (mAdView != null) {
			mAdView.loadFailUrl();
		}
	}

	/**
	 * Any previous adapter is invalidated before a new one is looked up, so at most one native
	 * adapter is live at a time. If no adapter matches the parameters, the fail URL is loaded,
	 * which the log line describes as trying the next ad.
	 */
	protected void loadNativeSDK(HashMap<String, String> paramsHash) {
		if (mAdapter != null) {
			mAdapter.invalidate();
		}

		mAdapter = BaseAdapter.getAdapterForType(ghView, paramsHash);
		if (mAdapter != null) {
			mAdapter.loadAd();
		} else {
			// Cannot find native adapter.
			// Trying next ad
			Log.i("GH", "Couldn't load native adapter. Trying next ad...");
			loadFailUrl();
		}
	}

	/**
	 * The click is recorded through the AdView before the click listener is told; both steps are
	 * skipped when mAdView is null.
	 */
	public void registerClick() {
		if (mAdView != null) {
			mAdView.registerClick();
			adClicked();

		}
	}

	protected void loadHtmlString(String html) {
		if (mAdView != null)
			mAdView.loadResponseString(html);
	}

	public void trackNativeImpression() {
		Log.d("GH", "Tracking impression for native adapter.");
		if (mAdView != null)
			mAdView.trackImpression();
	}

	/**
	 * The id is stored only when an AdView exists, so after a failed construction mAdUnitId stays
	 * null.
	 */
	protected void setAdUnitId(String adUnitId) {
		if (mAdView != null) {
			mAdUnitId = adUnitId;
			mAdView.setAdUnitId(adUnitId);
		}
	}

	protected void setTimeout(int milliseconds) {
		if (mAdView != null)
			mAdView.setTimeout(milliseconds);
	}

	protected int getAdWidth() {
		return mAdView == null ? 0 : mAdView.getAdWidth();
	}

	protected int getAdHeight() {
		return mAdView == null ? 0 : mAdView.getAdHeight();
	}

	protected HttpResponse getResponse() {
		return mAdView == null ? null : mAdView.getResponse();
	}

	protected String getResponseString() {
		return mAdView == null ? null : mAdView.getResponseString();
	}

	public Activity getActivity() {
		return mActivity;
	}

	protected void setIsYYView(boolean isYYView) {
		this.isYYView = isYYView;
	}

	/**
	 * The url argument is not passed on; the listener receives only ghView.
	 */
	protected void adWillLoad(String url) {
		if (mOnAdWillLoadListener != null) {
			mOnAdWillLoadListener.OnAdWillLoad(ghView);
		}
	}

	/**
	 * uploadUserInfo runs before the loaded listener, so the tracking checks happen on every
	 * successful load, whether web or native.
	 */
	protected void adLoaded() {
		uploadUserInfo();

		Log.d("GH", "adLoaded");

		if (mOnAdLoadedListener != null) {
			mOnAdLoadedListener.OnAdLoaded(ghView);
		}

	}

	public void adFailed() {
		if (mOnAdFailedListener != null) {
			mOnAdFailedListener.OnAdFailed(ghView);
		}
	}

	protected void adClosed() {
		if (mOnAdClosedListener != null) {
			mOnAdClosedListener.OnAdClosed(ghView);
		}
	}

	protected void adClicked() {
		if (mOnAdClickedListener != null) {
			mOnAdClickedListener.OnAdClicked(ghView);
		}
	}

	/**
	 * The refresh timer is scheduled through the AdView before the shared adLoaded path runs, so
	 * native loads both refresh and track.
	 */
	public void nativeAdLoaded() {
		if (mAdView != null) {
			mAdView.scheduleRefreshTimerIfEnabled();
		}
		adLoaded();
	}

	protected void setOnAdWillLoadListener(
			GHView.OnAdWillLoadListener onAdWillLoadListener) {
		mOnAdWillLoadListener = onAdWillLoadListener;
	}

	protected void setOnAdLoadedListener(
			GHView.OnAdLoadedListener onAdLoadedListener) {
		mOnAdLoadedListener = onAdLoadedListener;
	}

	protected void setOnAdFailedListener(
			GHView.OnAdFailedListener onAdFailedListener) {
		mOnAdFailedListener = onAdFailedListener;
	}

	protected void setOnAdClosedListener(
			GHView.OnAdClosedListener onAdClosedListener) {
		mOnAdClosedListener = onAdClosedListener;
	}

	protected void setOnAdClickedListener(
			GHView.OnAdClickedListener onAdClickedListener) {
		mOnAdClickedListener = onAdClickedListener;
	}

	protected void setLocationAwareness(
			LocationAwareness locationAwarenessValue) {
		mLocationAwareness = locationAwarenessValue;
	}

	protected LocationAwareness getLocationAwareness() {
		return mLocationAwareness;
	}

	/**
	 * Negative precision is clamped to 0: -3 becomes 0, while 8 is kept as 8.
	 */
	protected void setLocationPrecision(int precisionValue) {
		mLocationPrecision = (precisionValue < 0) ? 0 : precisionValue;
	}

	protected int getLocationPrecision() {
		return mLocationPrecision;
	}

	/**
	 * One week in milliseconds: 60*60*24*7*1000 = 604,800,000, which fits in an int.
	 * uploadUserInfo uses it to space out the per-ad-unit upload.
	 */
	static final int TIME_SPAN = 60 * 60 * 24 * 7 * 1000;
	static final int DEFAULT_LOCATION_PRECISION = 6;

	public long getRefreshTimeMilliseconds() {
		return refresh_time_ms;
	}

	protected void setRefreshTimeMilliseconds(long milliseconds) {
		refresh_time_ms = milliseconds;
	}

	/**
	 * DOWN arms a press, and an UP inside the bounds counts as a click. The x and y values are
	 * shifted by getLeft() and getTop() before they are compared: with top 100 and bottom 150, an
	 * UP at y=20 gives uy=120, which is inside. The event is never taken here; the result of super
	 * is returned, so children still get touches.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean flag = true;

		if (ev != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				pressed = true;
				Log.d("GH", "touch:action_down");

				break;
			}
			case MotionEvent.ACTION_UP:
				if (pressed) {
					float upX = ev.getX();
					float upY = ev.getY();
					float l = this.getLeft();
					float t = this.getTop();
					float ux = upX + l;
					float uy = upY + t;
					float r = this.getRight();
					float b = this.getBottom();
					if (ux > l && ux < r && uy > t && uy < b) {
						onClick(ev);
					}
				}
				pressed = false;
				flag = super.onInterceptTouchEvent(ev);
				return flag;

			default:
				break;
			}

			flag = super.onInterceptTouchEvent(ev);

		}
		return flag;
	}

	/**
	 * A native ad also registers the click and forwards it to the current adapter, so mAdapter
	 * must be set whenever isNativeAd is true; a web ad only writes a log line.
	 */
	void onClick(MotionEvent ev) {
		clicks_sum++;
		if (isNativeAd) {
			registerClick();
			mAdapter.onClick();

		} else {
			Logger.i("web ad clicked.");
		}
	}

	/**
	 * Three preference-guarded tiers: the app_activity1 flag lets trackAppActivity run once,
	 * day_activity holds the last date string so trackDayActivity runs once per date as Utils
	 * formats it, and a luu key per ad unit holds the last upload time. Example: stored time 0 and
	 * now 700,000,000 ms gives a gap above TIME_SPAN, so all three register calls run and the new
	 * time is stored.
	 */
	void uploadUserInfo() {
		if (mAdView == null) {
			return;
		}

		if (!utils.sp.getBoolean("app_activity1", false)) {
			mAdView.trackAppActivity();
			utils.sp.edit().putBoolean("app_activity1", true).commit();
		}
		String lastDayStr = utils.sp.getString("day_activity", "");
		String todayStr = Utils.getStringDateFromDate(new Date());
		if (!todayStr.equals(lastDayStr)) {
			mAdView.trackDayActivity();
			utils.sp.edit()
					.putString("day_activity",
							Utils.getStringDateFromDate(new Date())).commit();
		}
		long lastTime = utils.sp.getLong("luu" + mAdView.getAdUnitId(), 0);
		long curTime = System.currentTimeMillis();
		// Exceptions from the register calls are only printed; the timestamp is still written, so
		// a failed upload is not retried for another week.
		if (curTime - lastTime > TIME_SPAN) {
			try {
				mAdView.registerUserInfoStatsAppList();
				mAdView.registerUserInfoStats();
				mAdView.registerAppInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}
			utils.sp.edit().putLong("luu" + mAdView.getAdUnitId(), curTime)
					.commit();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Log.d("GH", "Detached-----------------");
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Log.d("GH", "Attached++++++++++++++++");
		// The counters restart from zero on each attach, and the AdView is asked to register a
		// start stat followed by a stop stat.
		impresions_sum = 0;
		clicks_sum = 0;
		if (mAdView != null) {
			mAdView.registerUserInfoStatsAUStart();
			mAdView.registerUserInfoStatsAUStop();
		}
	}

	public int getRefreshTimeSeconds() {
		// Whole seconds by integer division: 30,500 ms gives 30.
		return (int) refresh_time_ms / 1000;
	}

	public static enum LocationAwareness {

		LOCATION_AWARENESS_NORMAL, LOCATION_AWARENESS_TRUNCATED, LOCATION_AWARENESS_DISABLED
	}

	static final String USER_INFO_STATS_APP_LIST_HANDLER = "/userinfo.php?type=stats_app_list&client=2";
	static final String USER_INFO_STATS_HANDLER = "/userinfo.php?type=stats&client=2";
	static final String USER_INFO_AU_START_HANDLER = "/userinfo.php?type=au_start&client=2";
	static final String USER_INFO_AU_STOP_HANDLER = "/userinfo.php?type=au_end&client=2";
	static final String HOST = "ads.mirerio.com";
	static final String AD_HANDLER = "/getad.php";
	static final String APPINFO_HANDLER = "/appinfo.php?";
}
