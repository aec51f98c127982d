/*
 * Wraps the AppsFlyer SDK for the app and its native side. reportLaunch, called from the startup
 * activity, must run first: it registers the conversion listener, may push an uninstall token, and
 * starts tracking only if GDPR consent is already recorded, otherwise keeping the dev key for
 * enableTracking. Event methods build parameter maps enriched with battery and accelerometer state
 * set through the setters. Conversion and deep-link callbacks serialize attribution data to JSON,
 * attach it to the activity's intent and queue it. sendBroadcasts then delivers queued intents to
 * the OnelinkReceiver registered by initializeDeeplinks; until that registration they stay queued.
 * All state is static and shared.
 */
package com.norlania.appsflyer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.Nornetia.Android.ClawActivityCommon;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.midara.gdpr.GdprConsent;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsFlyer {
	private static final boolean DEBUG = false;
	private static final String TAG = "AppsFlyer";
	private static final String AF_TOKEN = "af_token";

	public static void initialize(String devKey, String currencyCode) {

		// An empty currency code leaves the SDK's currency untouched.
		if (!"".equals(currencyCode)) {
			AppsFlyerLib.getInstance().setCurrencyCode(currencyCode);
		}

		// s_initialized is set only by reportLaunch, so calling this before reportLaunch throws,
		// although the currency code has already been applied.
		if (s_initialized == false) {
			throw new RuntimeException("Appsflyer has to be initialized on the java side, call reportLaunch() from your boot / startup activity.");
		}
	}

    public static void disableTracking() {
        // Nothing to stop if tracking never started, either here through enableTracking or in
        // reportLaunch with prior consent.
        if (!s_trackingStarted)
            return;

        if (s_context == null)
            s_context = ClawActivityCommon.mActivity.getApplicationContext();
        // Passing true halts SDK reporting until enableTracking passes false.
        AppsFlyerLib.getInstance().stopTracking(true, s_context);
    }

    public static void enableTracking() {
        if (s_context == null)
            s_context = ClawActivityCommon.mActivity.getApplicationContext();

        // The first start uses the dev key stored by reportLaunch when consent was missing; if
        // tracking already started, the call only lifts a stop made by disableTracking.
        if (!s_trackingStarted) {
            s_trackingStarted = true;
            AppsFlyerLib.getInstance().trackAppLaunch(s_context, s_afDevKey);
            AppsFlyerLib.getInstance().startTracking(ClawActivityCommon.mActivity.getApplication(), s_afDevKey);
            // The stored key is cleared once used, so a later first-start path cannot reuse it.
            s_afDevKey = "";
        }
        else {
            AppsFlyerLib.getInstance().stopTracking(false, s_context);
        }
    }

	public static void reportLaunch(AppCompatActivity activity, String devKey) {
		reportLaunch(activity, devKey, null);
	}

	public static void reportLaunch(AppCompatActivity activity, String devKey, String projectNumber) {
		log("reportLaunch " + devKey);

		// Set before anything else so that a later initialize call passes its check.
		s_initialized = true;

        AppsFlyerLib.getInstance().setDebugLog(false);
        AppsFlyerLib.getInstance().sendDeepLinkData(activity);
        AppsFlyerLib.getInstance().setCollectIMEI(false);

		s_context = activity.getApplicationContext();
        AppsFlyerLib.getInstance().registerConversionListener(activity.getApplicationContext(), s_conversionDataListener);

        boolean tokensAvailable;
        try {
            // Class.forName throws when the class is absent and never returns null, so
            // availability is decided by the catch.
            tokensAvailable = (Class.forName("com.norlania.appsflyer.AppsflyerInstanceIdService") != null);
            log("Appsflyer uninstall tracking available");
        } catch( ClassNotFoundException e ) {
            tokensAvailable = false;
            log("Appsflyer uninstall tracking not available");
        }

        if (tokensAvailable) {
            // With the token service present a sender ID is mandatory; a null or empty
            // projectNumber ends in the RuntimeException below.
            if (projectNumber != null && (projectNumber.isEmpty() == false || projectNumber == null))
            {
                log("Appsflyer uninstall tracking enable with senderId: " + projectNumber);
                // A token cached by saveToken is sent directly; when none is cached, the service's
                // static handleTokenRefresh(Context) is invoked reflectively with a null receiver
                // to obtain one.
                String refreshedToken = getToken(s_context);
                if(refreshedToken != null) {
                    sendTokenToServer(s_context, refreshedToken);
                } else {
                    Class[] parTypes = new Class[1];
                    parTypes[0] = Context.class;
                    try {
                        Class c = Class.forName("com.norlania.appsflyer.AppsflyerInstanceIdService");
                        if (c != null) {
                            Method m = c.getMethod("handleTokenRefresh", parTypes);
                            if (m != null) {
                                log("Appsflyer try send token");
                                m.invoke(null, s_context);
                            }
                        }
                    } catch (Exception e) {
                        // Any reflection failure, including a missing method or an exception
                        // thrown inside it, is only logged.
                        log("Appsflyer uninstall token error - no corresponding method exists");
                    }
                }
            } else
                throw new RuntimeException("Appsflyer senderId has to be set for uninstall tracking feature");
        }

		// Tracking starts here only when consent has been recorded and granted; otherwise the key
		// waits in s_afDevKey until enableTracking.
		if (GdprConsent.isSet(s_context) && GdprConsent.get(s_context)) {
            s_trackingStarted = true;
            AppsFlyerLib.getInstance().startTracking(activity.getApplication(), devKey);
		} else {
		    s_afDevKey = devKey;
        };
	}

	public static void reportInstall() {
		log("reportInstall");
	}

	public static void reportConversionEvent(String event, String value) {
		log("reportConversionEvent: " + event + "; " + value);
		reportEvent(event, value);
	}

	/**
	 * Revenue is sent with a fixed USD currency, and logId is added only when given.
	 */
	public static void reportPurchaseEvent(String product_id, float value, String _logid_) {
		log("reportPurchaseEvent: " + product_id);
		Map<String, Object> eventValue = new HashMap<String, Object>();

		eventValue.put(AFInAppEventParameterName.CONTENT_ID, product_id);
		eventValue.put(AFInAppEventParameterName.REVENUE, value);
		eventValue.put(AFInAppEventParameterName.CURRENCY, "USD");
        if (_logid_ != null) {
            log("logId: " + _logid_);
            eventValue.put("logId", _logid_);
        }
        if (s_accelerometerMoved != null)
            eventValue.put("accel", s_accelerometerMoved);
        // A level below zero, the initial -1, means unset; otherwise the 0..1 level becomes a
        // whole percentage, for example 0.579 gives 57 by truncation.
        if (s_batteryLevel >= 0.0f)
            eventValue.put("battery", (int)(s_batteryLevel * 100.0f));
        if (s_batteryPlugged != null)
            eventValue.put("plugged", s_batteryPlugged);

		AppsFlyerLib.getInstance().trackEvent(ClawActivityCommon.mActivity.getApplicationContext(), AFInAppEventType.PURCHASE, eventValue);
	}

	public static void reportPurchaseCancelled() {
		log("reportPurchaseCancelled");

		reportEvent("purchase_canceled", null);
	}

	public static void reportRetencyEvent(String event) {
		log("reportRetencyEvent: " + event );

		reportEvent(event, null);
	}

	/**
	 * Adds the optional value plus the device extras; an empty map is sent as null so
	 * parameterless events carry no map.
	 */
	public static void reportEvent(String event, String value) {
		log("reportEvent: " + event );

		Map<String, Object> eventValue = new HashMap<String, Object>();

		if (value != null && !value.equals("")) {
			log("reportEventValue: " + value);
			eventValue.put("value", value);
		}
        if (s_accelerometerMoved != null)
            eventValue.put("accel", s_accelerometerMoved);
        if (s_batteryLevel >= 0.0f)
            eventValue.put("battery", (int)(s_batteryLevel * 100.0f));
        if (s_batteryPlugged != null)
            eventValue.put("plugged", s_batteryPlugged);

		AppsFlyerLib.getInstance().trackEvent(ClawActivityCommon.mActivity.getApplicationContext(), event, eventValue.isEmpty() ? null : eventValue);
	}

    /**
     * Same as reportEvent but without the battery and accelerometer extras.
     */
    public static void reportRawEvent(String event, String value) {
        log("reportRawEvent: " + event );

        Map<String, Object> eventValue = new HashMap<String, Object>();
        if (value != null && !value.equals("")) {
            eventValue.put("value", value);
        }

        AppsFlyerLib.getInstance().trackEvent(ClawActivityCommon.mActivity.getApplicationContext(), event, eventValue.isEmpty() ? null : eventValue);
    }

    static public void setLastConversionData(String data)
    {
        s_lastConversionData = data;
    }

    static public String getLastConversionData()
    {
        return s_lastConversionData;
    }

    static public String getInstallConversionData()
    {
        return s_installConversionData;
    }

    static public String getId() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(ClawActivityCommon.mActivity.getApplicationContext());
    }

    /**
     * Receives SDK attribution callbacks; only results that carry a deep link are stored and
     * forwarded to native code through the receiver.
     */
    static AppsFlyerConversionListener s_conversionDataListener = new AppsFlyerConversionListener() {

		@Override
		public void onConversionDataSuccess(Map<String, Object> conversionData) {
            // Values are copied as strings and null values dropped, so the String-map helpers
            // below can process them.
            Map<String, String> map = new HashMap<String, String>();


			for (String attrName : conversionData.keySet()) {
			    Object v = conversionData.get(attrName);

			    if (v != null)
                    map.put(attrName, v.toString());
            }

            // Conversions without a deep link are ignored entirely, leaving
            // s_installConversionData unchanged.
            if (isDeeplinkUrl(map) == false)
                return;

			s_installConversionData = mapToJsonString(map);
			log("InstallConversionDataLoaded : " + s_installConversionData);

            // Forward the install data only when the first-launch flag is true.
            if (!Boolean.parseBoolean(map.get(AF_FIRST_RUN)))
                return;

            // The JSON goes under "<package>.appsflyer_data", the extra key OnelinkReceiver reads
            // back.
            final Intent intent = ClawActivityCommon.mActivity.getIntent();
            intent.putExtra(ClawActivityCommon.mActivity.getApplicationContext().getPackageName() + ".appsflyer_data",s_installConversionData);
            // Queue then flush: if no receiver is registered yet, the intent waits until
            // initializeDeeplinks.
            AppsFlyer.queueIntent(intent);
            AppsFlyer.sendBroadcasts();
		}

		@Override
		public void onConversionDataFail(String errorMessage) {
			log("error getting conversion data: " + errorMessage);
		}

		@Override
		public void onAppOpenAttribution(Map<String, String> attributionData) {
		    // App-open attribution updates lastConversionData instead of install data and is
		    // forwarded without any first-launch check.
		    if (isDeeplinkUrl(attributionData) == false)
                return;

			setLastConversionData(mapToJsonString(attributionData));
			log("DEEP LINK WORKING - lastConversionData: " + getLastConversionData());

            final Intent intent = ClawActivityCommon.mActivity.getIntent();
            intent.putExtra(ClawActivityCommon.mActivity.getApplicationContext().getPackageName() + ".appsflyer_data",getLastConversionData());
            AppsFlyer.queueIntent(intent);
            AppsFlyer.sendBroadcasts();
		}

		@Override
		public void onAttributionFailure(String errorMessage) {
			log("AppOpenAttribution error onAttributionFailure : " + errorMessage);
		}
	};

    private static final String AF_LINK_PATH = "link";
    private static final String AF_FIRST_RUN = "is_first_launch";
    private static final String AF_DEEPLINK_PATH = "af_dp";

    /**
     * True when either "af_dp" or "link" is present and non-empty; for example a map holding only
     * af_dp="x" qualifies, while one with both missing or empty does not.
     */
    private static boolean isDeeplinkUrl(Map<String, String> data) {
	    String deepLink = data.get(AF_LINK_PATH);
	    String appUri = data.get(AF_DEEPLINK_PATH);
	    return (appUri != null && appUri.isEmpty() == false) ||
                (deepLink != null && deepLink.isEmpty() == false);
    }

    /**
     * Builds a JSON object from the non-empty entries, URL-decoding the "link" value as UTF-8, so
     * "a%2Fb" becomes "a/b". Because messageData is assigned only after the loop, any JSON or
     * decoding error yields an empty string.
     */
    public static String mapToJsonString(Map<String, String> jsonData) {
        String messageData = "";

        try{
            JSONObject deepLinkObj = new JSONObject();
            Iterator iterator = jsonData.keySet().iterator();
            String key = "" , value = "";
            while(iterator.hasNext()){
                key = (String) iterator.next();
                value = jsonData.get(key);
                if (value != null && value.isEmpty() == false) {
                    if (key.equals("link"))
                        deepLinkObj.put(key, URLDecoder.decode(value, "UTF-8"));
                    else
                        deepLinkObj.put(key, value);
                }
            }
            messageData = deepLinkObj.toString();

        } catch (JSONException e) {

            log("Map parse json Error");
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            log("Link decoding error");
        }

        return messageData;
    }

    private static String s_afDevKey = "";
	private static boolean s_initialized = false;
	private static boolean s_trackingStarted = false;
	private static String s_installConversionData = "";
	private static String s_lastConversionData = "";

	/**
	 * Intents waiting for the receiver; filled by queueIntent and drained by sendBroadcasts,
	 * cleared by release.
	 */
	static private LinkedList<Intent> s_inentQueue = new LinkedList<Intent>();
	static private OnelinkReceiver s_receiver = null;
    static private String s_scheme = "";
    static private Context s_context = null;

    /**
     * The scheme is updated on every call, but the receiver is registered only once. Its filter
     * matches VIEW broadcasts with BROWSABLE and DEFAULT categories and this scheme, and it is not
     * exported, so only broadcasts from this app reach it. Queued intents are flushed right after
     * registration.
     */
    static public void initializeDeeplinks(final String scheme) {
        s_scheme = scheme;
        if (s_receiver == null) {
            try {
                final OnelinkReceiver receiver = new OnelinkReceiver();

                IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
                filter.addCategory(Intent.CATEGORY_BROWSABLE);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                filter.addDataScheme(scheme);

                ContextCompat.registerReceiver(ClawActivityCommon.mActivity, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

                s_receiver = receiver;

                sendBroadcasts();
            }
            catch (Exception e) { log("EXCEPTION:"); }
        }
    }

    /**
     * Parses a JSON object into a String map, skipping values whose string form is "null"; returns
     * null if parsing fails.
     */
    private Map<String, String> stringToMap(String JsonString){
        Map<String, String> map = new HashMap<String,String>();
        try{
            JSONObject jObject = new JSONObject(JsonString);
            Iterator<?> keys = jObject.keys();
            while( keys.hasNext() ){
                String key = (String)keys.next();
                String value = jObject.getString(key);
                if(!"null".equals(value)){
                    map.put(key, value);
                }
            }
        }catch (JSONException e) {
            log("string Data parsing json error"+e.getMessage());
            return null;
        }
        return map;
    }

    public static void queueIntent(Intent intent) { s_inentQueue.add(intent); }

    public static void sendBroadcasts()
    {
        sendBroadcasts(ClawActivityCommon.mActivity);
    }

    public static void sendBroadcasts(final AppCompatActivity activity) {
        log("sendBroadcasts()");
        // Without a registered receiver the queue is left intact for a later flush.
        if (s_receiver != null) {
            while (s_inentQueue.isEmpty() == false)
            {
                final Intent intent = s_inentQueue.remove();
                intent.setData(Uri.parse(s_scheme + "://open"));
                intent.setComponent(null);
                intent.setPackage(activity.getApplicationContext().getPackageName());
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(0);

                activity.sendBroadcast(intent);
                log("sendBroadcasts() - broadcast sent: " + intent.getData().toString());
            }
        }
    }

    /**
     * Drops pending intents and unregisters the receiver; a later initializeDeeplinks call
     * registers a fresh one.
     */
    public static void release() {
        s_inentQueue.clear();
        if (s_receiver != null) {
            ClawActivityCommon.mActivity.unregisterReceiver(s_receiver);
            s_receiver = null;
        }
    }

    public static void sendTokenToServer(final Context context, String token) {
        log("Appsflyer send token to server: " + token);

        // Hands the uninstall-tracking token to the SDK.
        AppsFlyerLib.getInstance().updateServerUninstallToken(context, token);
	}

    /**
     * saveToken and getToken share the AF_TOKEN key in default preferences; getToken returns null
     * until a token is saved, which reportLaunch relies on.
     */
    public static void saveToken(Context context, String token) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(AF_TOKEN, token).apply();
    }

    public static String getToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(AF_TOKEN, null);
    }

    static private float s_batteryLevel = -1.0f;
    static private Boolean s_batteryPlugged = null;

    /**
     * level is expected as a fraction from 0 to 1, since events multiply it by 100.
     */
    public static void setBatteryInfo(float level, boolean plugged) {
        s_batteryLevel = level;
        s_batteryPlugged = plugged;
    }

    public static void setCustomerId(String UserId) {
        AppsFlyerLib.getInstance().setCustomerUserId(UserId);
    }

    static private Boolean s_accelerometerMoved = null;

    public static void setAccelerometerMoved(boolean moved) {
        s_accelerometerMoved = moved;
    }

	public static void log(String msg) {
		// DEBUG is false, so these messages are not written.
		if(DEBUG) {
			android.util.Log.i("Appsflyer", msg);
		}
	}

}
