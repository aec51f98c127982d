/*
 * Gathers device and app details into static fields and returns them as a fixed-order string
 * array, and runs blocking HTTP(S) requests on background threads. SetActivity must supply an
 * activity before fillDeviceInfo or connectionStatus, since both reach system services through it.
 * Each doHttpsRequest starts a Downloader thread, records it in the shared downloaders list, waits
 * on a latch with a timeout, then removes it and returns code and body; terminateAll disconnects
 * whatever is still listed. getGaid uses the same thread-plus-latch pattern with a one-second cap.
 */
package com.midara.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class HA
{
	public final static String TAG = "MidaraAnalytics";
	public static boolean DEBUG = false;

	public static String appVersion = "";
	public static String osVersion = "";
	public static String deviceType;//phone, tablet
	public static String manufacturer = "";
	public static String model = "";
	public static String carrier = "";
	public static String location = ""; 
	public static String language = "";
	public static String gaid = "";
	public static String bundleId;
	public static String uuid = "";
	public static String androidId = "";
	public static String architecture = "";
	public static String supportedABIs = "";
	
	public static int freeSpace = 0;
	public static int screenWidth = 0; 
	public static int screenHeight = 0; 
	
	public static Activity mActivity;
	
	public static ArrayList<Downloader> downloaders = new ArrayList<Downloader>();

	private static AtomicReference<String> gaidHolder;
	
	public static void SetActivity(Activity activity)
	{
		mActivity = activity;
	}
	
	/**
	 * Looks up the advertising id through reflection, so the Play services class is only needed at
	 * run time; a missing class or failing call is logged and leaves the holder empty.
	 */
	private static String getGaid()
	{
		final CountDownLatch latch = new CountDownLatch(1);
		
		gaidHolder = new AtomicReference<String>();
		
		Thread delegate = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Method getAdvertisingIdInfo = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient").getMethod("getAdvertisingIdInfo", Context.class);
					Object idInfo = getAdvertisingIdInfo.invoke(null, mActivity);
					String advertisingId = (String)idInfo.getClass().getMethod("getId").invoke(idInfo);
					HA.log("got gaid " + advertisingId);
					gaidHolder.set(advertisingId);
					latch.countDown();
				}
				catch (ClassNotFoundException e)
				{
					HA.log("gaid ClassNotFound ");
				}
				catch (InvocationTargetException e)
				{
					HA.log("gaid invokeException");
				}
				catch (Exception e)
				{
					HA.log("exception");
				}
			}
		});

		try
		{
			delegate.start();
			// The latch is counted down only on success, so any failure makes the caller wait the
			// full second; a timeout or interrupt falls through to read whatever the holder
			// contains, giving the empty string when it is unset.
			latch.await(1, java.util.concurrent.TimeUnit.SECONDS);//waiting for the method to complete
		}
		catch (InterruptedException e)
		{
		}

		String id = gaidHolder.get();
		if (id==null)
		{
			id = "";
		}

		gaidHolder = null;
		return id;
  	}
	
	private static void getDisplayMetrics()
	{
		DisplayMetrics displaymetrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		// Inches per axis are pixels over dpi, and a diagonal of 6.5 inches or more counts as a
		// tablet. Example: 1080x1920 at 440 dpi gives about 2.45 by 4.36 inches, a 5.0-inch
		// diagonal, so phone.
		float yInches = displaymetrics.heightPixels / displaymetrics.ydpi;
		float xInches = displaymetrics.widthPixels / displaymetrics.xdpi;
		double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
		if (diagonalInches >= 6.5)
		{
			deviceType = "tablet";
		}
		else
		{
			deviceType = "phone";
		}
	}
	
	private static void getFreeSpace()
	{
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

		long bytesAvailable = 0;
		long bytesSize = 0;

		// Before API 18 only the int-returning StatFs methods exist; storing them in longs first
		// keeps the multiplication below from overflowing int.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			bytesAvailable = stat.getAvailableBlocks();
			bytesSize = stat.getBlockSize();
		}
		else
		{
			bytesAvailable = stat.getAvailableBlocksLong();
			bytesSize = stat.getBlockSizeLong();
		}

		// Whole megabytes: 1,000,000 free blocks of 4096 bytes give 4,096,000,000 bytes, which
		// divide down to 3906.
		freeSpace = (int) ((bytesAvailable * bytesSize) / 1024 / 1024);
	}

	/**
	 * Returns 1 when Wi-Fi is connected or connecting, else 2 when mobile data is, else 0, so
	 * Wi-Fi wins when both are up. A SecurityException on either lookup is treated as that network
	 * being absent.
	 */
	public static int connectionStatus()
	{
		int status = 0;
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null)
		{
			NetworkInfo net_info_wifi = null;
			NetworkInfo net_info_mobile = null;
			try
			{
				net_info_wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			}
			catch (SecurityException e)
			{
				//ignore
			}
			try
			{
				net_info_mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			}
			catch (SecurityException e)
			{
				//ignore
			}
			if (net_info_wifi != null && net_info_wifi.isConnectedOrConnecting())
			{
				status = 1;
			}
			else if (net_info_mobile != null && net_info_mobile.isConnectedOrConnecting())
			{
				status = 2;
			}
		}
		return status;
	}
	
	/**
	 * Blocks the calling thread until the Downloader finishes or the timeout passes and returns
	 * {code, body}; the code stays 404 and the body empty if no response was read. params and
	 * headers are flat key/value arrays.
	 */
	public static String[] doHttpsRequest(String endpoint, String location, String protocol, String[] params, String headers[], byte[] postPayload)
	{
		int errorCode = 404;
		String response = "";
		long timeout = 60;//a minute for connection

		log("doHttps " + endpoint + " " + location);

		final CountDownLatch latch = new CountDownLatch(1);

		if(postPayload!=null)//lets make it a bit longer for posts
		{
			// Adds 10 seconds per whole KiB of POST payload: a 5000-byte payload adds 4 × 10 = 40
			// seconds, for a 100-second wait.
			timeout+=(postPayload.length/1024)*10;
		}

		Downloader d = new Downloader(latch, endpoint, location, protocol, params, headers, postPayload);
		synchronized (downloaders)
		{
			log("doHttps pendings " + downloaders.size());
			downloaders.add(d);
		}
		d.start();

	    try
		{
			latch.await(timeout, TimeUnit.SECONDS);//if no response until timeout, we'll continue anyway.
			// Terminating after the wait disconnects a request still running at timeout; after a
			// normal finish the Downloader has already released its connection.
			d.terminate();
	    }
		catch (InterruptedException e)
		{
	    }
	    
	    log("doHttps finished waiting");

		synchronized (downloaders)
		{
			downloaders.remove(d);
			log("doHttps remaining pendings "+downloaders.size());
		}

		errorCode = d.errorCode.get();
		response = d.response.get();
		if (response == null)
		{
			response = "";
		}

		log("doHttps " + errorCode + " " + response);
		return new String[] { Integer.toString(errorCode), response };
	}
	
	/**
	 * Disconnects each pending request but leaves removal from the list to the doHttpsRequest call
	 * that added it.
	 */
	public static void terminateAll()
	{
		log("terminate all");
		if(downloaders!=null)
		{
			synchronized (downloaders)
			{
				for (Downloader d : downloaders)
				{
					d.terminate();
				}
			}
		}
		log("terminate all done!");
	}

	private static void getSupportedABIs()
	{
		// Joins ABI names with "|", e.g. arm64-v8a and armeabi-v7a become "arm64-v8a|armeabi-v7a";
		// before API 21 only CPU_ABI and a non-empty CPU_ABI2 are available.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			supportedABIs = android.os.Build.CPU_ABI;
			if (!android.os.Build.CPU_ABI2.isEmpty())
			{
				supportedABIs += "|" + android.os.Build.CPU_ABI2;
			}
		}
		else
		{
			supportedABIs = "";
			for (String abi : android.os.Build.SUPPORTED_ABIS)
			{
				supportedABIs += abi + "|";
			}

			// Drops the trailing separator the loop leaves; the check keeps substring from failing
			// when no ABI is listed.
			if (!supportedABIs.isEmpty())
			{
				supportedABIs = supportedABIs.substring(0, supportedABIs.length() - 1);
			}
		}
	}

	/**
	 * Returns 17 values in a fixed order, so positions such as 7 for gaid and 9 for uuid must stay
	 * stable for whoever reads the array; a new random uuid is made on every call.
	 */
	public static String[] fillDeviceInfo()
	{
		log("fillDeviceInfo");
		try
		{
			PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
			appVersion = pInfo.versionName;
			bundleId = pInfo.packageName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			//ignore
		}
		osVersion = Build.VERSION.RELEASE;
		architecture = System.getProperty("os.arch");
		manufacturer = Build.MANUFACTURER;
		model = Build.MODEL;
		TelephonyManager manager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		carrier = manager.getNetworkOperatorName();
		location = "";
		language = Locale.getDefault().getLanguage();

		// On Amazon devices gaid is not queried and keeps its previous value, the empty string on
		// a first call.
		if(!"Amazon".equals(manufacturer))
		{
			gaid = getGaid();
		}

		androidId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Falls back to the System settings table when the Secure one gives nothing, ending with
		// the empty string.
		if (androidId == null || androidId.length() == 0)
		{
			androidId = Settings.System.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId == null)
			{
				androidId = "";
			}
		}
		getDisplayMetrics();
		getFreeSpace();
		getSupportedABIs();

		uuid = UUID.randomUUID().toString();
		String params[] = 
		{
			appVersion, //0 
			osVersion, 
			manufacturer, 
			model, 
			carrier, 
			location,
			language, 
			gaid, //7
			androidId, 
			uuid, //9
			"" + screenWidth, 
			"" + screenHeight, 
			deviceType, 
			bundleId, 
			"" + freeSpace, 
			architecture, 
			supportedABIs 
		};

		downloaders = new ArrayList<Downloader>();
		log("fillDeviceInfo done!");
		return params;
	}

	private static void log(String s)
	{
		if (DEBUG)
		{
			Log.d(TAG, s);
		}
	}

	/**
	 * Performs one request on its own thread and reports through errorCode, response and the
	 * shared latch; the connection and streams are fields so terminate can close them from another
	 * thread.
	 */
	private static class Downloader extends Thread
	{
		public AtomicInteger errorCode = new AtomicInteger(404);
		public AtomicReference<String> response = new AtomicReference<String>();
		public HttpURLConnection con = null;
		public InputStream in = null;
		public OutputStream os = null;
		public CountDownLatch latch;
		public String endpoint, location, protocol;
		public String[] params, headers;
		public byte[] postPayload;

		public Downloader(CountDownLatch latch, String endpoint, String location, String protocol, String[] params, String[] headers, byte[] post)
		{
			this.latch = latch;
			this.endpoint = endpoint;
			this.location = location;
			this.protocol = protocol;
			this.params = params;
			this.headers = headers;
			this.postPayload = post;
		}

		@Override
		public void run()
		{
			try
			{
				HA.log("httpsGet " + endpoint + " " + location);

				URL url = makeUrl();

				HA.log("url is " + url.toString());
				con = (HttpURLConnection)url.openConnection();
				// Each read may stall only 10 s, while doHttpsRequest's latch timeout bounds the
				// request as a whole.
				con.setConnectTimeout(60000);//a minute is ok for connecting.
				con.setReadTimeout(10000);//waiting for response.

				if(postPayload!=null)
				{
					con.setRequestMethod("POST");
					con.setDoOutput(true);
				}
				else
				{
					con.setRequestMethod("GET");
				}

				fillHeaders(con);

				// The body is written before connect; opening the output stream already starts the
				// connection for a POST.
				if(postPayload!=null)
				{
					HA.log("post payload size is "+postPayload.length);
					os = con.getOutputStream();
					os.write(postPayload);
					os.close();
					os = null;
				}
				else
				{
					HA.log("no payload");
				}

				con.connect();
				int responseCode = con.getResponseCode();
				in = con.getInputStream();
				String body = read(in);
				// errorCode is set only after the body is read; for codes of 400 and above
				// getInputStream throws, so errorCode keeps 404 and response stays null, which
				// doHttpsRequest turns into an empty body.
				errorCode.set(responseCode);
				HA.log("err code " + errorCode);
				response.set( body);
				HA.log("payload " + response);
				HA.log("done");
			}
			catch (Exception e)
			{
				HA.log("ERROR " + e.getMessage());
				e.printStackTrace();
			}
			finally
			{
				// Runs on success and failure alike, after which the latch is counted down so the
				// waiting caller resumes.
				terminate();
			}
			latch.countDown();//one step closer to being done. yay!
		}

		/**
		 * synchronized because this thread's finally block, doHttpsRequest and terminateAll may
		 * all call it; nulling con makes a later call skip the disconnect.
		 */
		public synchronized void terminate()
		{
			HA.log("terminating ");
			if (con!=null)
			{
				con.disconnect();
				con = null;
			}

			if(os!=null)
			{
				try
				{
					os.close();
				}
				catch (Exception e)
				{
					//ignore
				}
			}

			if(in!=null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
					//ignore
				}
			}
		}

		private URL makeUrl() throws Exception
		{
			Uri.Builder builder = new Uri.Builder();
			builder.scheme(protocol).encodedAuthority(endpoint).appendEncodedPath(location);
			// params hold keys at even indices and values at odd ones and must have even length;
			// each pair becomes an encoded query parameter, while endpoint and location are
			// inserted already encoded. An odd length throws and ends run in its catch.
			for (int i = 0; i < params.length; i += 2)
			{
				builder.appendQueryParameter(params[i], params[i + 1]);
			}

			return new URL(builder.build().toString());
		}
		
		private void fillHeaders(HttpURLConnection c)
		{
			// headers follow the same even-length key/value layout as params.
			for (int i = 0; i < headers.length; i += 2)
			{
				c.setRequestProperty(headers[i], headers[i + 1]);
			}
		}
		
		private String read(InputStream in) throws Exception
		{
			byte[] buffer = new byte[128];
			int numRead;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while ((numRead = in.read(buffer)) >= 0)
			{
				// The chunks are joined first and decoded once as UTF-8, so a multibyte character
				// split across a 128-byte boundary stays whole.
				bytes.write(buffer, 0, numRead);
			}
			return bytes.toString("UTF-8");
		}
	}
}
