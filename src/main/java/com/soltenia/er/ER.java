/*
 * Reports crashes of an Android app: a static facade delegates to one handler object, which
 * becomes the default uncaught-exception handler when ER is first loaded and also runs a
 * background thread that asks native code for a minidump. A Java exception or a native minidump
 * becomes an intent carrying the crash type, package name, upload URL and the native log buffer.
 * With FLAG_DO_NOT_ASK_USER the intent starts the Uploader service directly; otherwise it opens
 * ReportRequest so the user can confirm first. init must run before crashes can be routed, because
 * the host activity, flags and URL are stored there.
 */
package com.soltenia.er;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TreeMap;

public class ER {
	private static final String TAG = "ER";
	
	/** Terminate app on uncaught exception */
	public final static int FLAG_TERMINATE_ON_EXCEPTION = 1;
	/** Do not ask user, send crash report directly */
	public final static int FLAG_DO_NOT_ASK_USER = 2;
	
	/**
	 * Crash type codes sent in the "crash_type" extra; ReportRequest switches on these values to
	 * decide which extra to forward.
	 */
	public final static int CRASH_NATIVE = 0;
	public final static int CRASH_JAVA = 1;
	public final static int CRASH_REPORT = 2;
	
	/**
	 * Built during class initialization, so the default handler is replaced as soon as ER is first
	 * touched, even before init runs.
	 */
	private static ERImpl er = new ERImpl();
	
	/**
	 * Initialize crashlog system with default settings (manual upload).
	 * @param hostActivity Host activity instance, MUST NOT be null
	 * @param crashlogUrl  Crashlog service URL
	 */
	public static void init(Activity hostActivity, String crashlogUrl) {
		// Flags 0 means the process is not killed on its own and the user is always asked, so
		// crashes open ReportRequest.
		er.init(hostActivity, crashlogUrl, 0);
	}
	
	/**
	 * Initialize crashlog system with required parameters. 
	 * @param hostActivity  Host activity instance
	 * @param crashlogUrl   Crashlog service URL
	 * @param flags  Crashlog behavior flags, combination of one or more of FLAG_* values
	 */
	public static void init(Activity hostActivity, String crashlogUrl, int flags) {
		er.init(hostActivity, crashlogUrl, flags);
	}
	
	/**
	 * Cleanup all crashlog sub system, releasing all claimed resources.
	 */
	public static void dispose() {
		cleanup();
	}
	
	/**
	 * Send error report to ER service from given context.
	 * 
	 * @param context  Application context
	 */
	public static void sendReport(Context context) {
		// The native log buffer is attached only when non-empty.
		byte[] log = Log.getLog();
		
		Intent startService = new Intent();
		startService.setClassName(context.getPackageName(), Uploader.class.getName());
		startService.putExtra("crash_type", CRASH_REPORT);
		startService.putExtra("project_name", context.getPackageName());
		// This is null if init has not run yet, because the field is only set there.
		startService.putExtra("crashlog_url", er.crashlogUrl);
		if (log != null && log.length > 0) {
			startService.putExtra("log", log);
		}
		
		context.startService(startService);
	}
	
	/**
	 * Prints the full trace, causes included, into an in-memory StringWriter and returns it as one
	 * string.
	 */
	static String getStackTrace(final Throwable th) {
	    final Writer result = new StringWriter();
	    final PrintWriter printWriter = new PrintWriter(result);
	    th.printStackTrace(printWriter);
	    return result.toString();
	}
	
	/**
	 * A TreeMap keeps the keys in sorted order; if the package info cannot be read, the
	 * placeholders "-" and "-1" stand in for the version fields.
	 */
	static Map<String, String> collectInfo(Context ctx) {
        Map<String, String> info = new TreeMap<String, String>();
        
        info.put("sdk_version", String.valueOf(Build.VERSION.SDK_INT));
        info.put("os_version", System.getProperty("os.version"));
        info.put("build_type", Build.TYPE);
        info.put("device", Build.DEVICE);
        info.put("device_model", Build.MODEL);
        info.put("abi", Build.CPU_ABI);
        
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            info.put("app_version", pi.versionName);
            info.put("app_version_code", String.valueOf(pi.versionCode));
        } 
        catch (Throwable e) {
            info.put("app_version", "-");
            info.put("app_version_code", "-1");
        }
        
        return info;
    }
	
	/**
	 * One object acts both as the uncaught-exception handler and as the watcher thread's Runnable,
	 * so its fields are shared between init, Java crashes and native crashes.
	 */
	private static class ERImpl implements Thread.UncaughtExceptionHandler, Runnable {
		WeakReference<Activity> activity;
		
		int flags;
		
		/**
		 * The handler that was in place before this one, captured before replacement; exceptions
		 * are forwarded to it when the process is not killed here.
		 */
		Thread.UncaughtExceptionHandler defHandler;
		
		String crashlogUrl;
		
		/**
		 * Non-null after the first init, so later init calls only update the activity, flags and
		 * URL without running native setup again.
		 */
		Thread thread;
		
		public ERImpl() {
			defHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
			
		}
		
		public void init(Activity activity, String crashlogUrl, int flags) {
			Log.d(TAG, "Initializing ER crashlog with upload url: " + crashlogUrl);
			
			synchronized (ERImpl.this) {
				// Held weakly so a finished host activity can be collected; crash paths must check
				// for null. Set before the watcher thread starts, which reads them.
				this.activity = new WeakReference<Activity>(activity);
				this.flags = flags;
				this.crashlogUrl = crashlogUrl;
				
				// Native setup receives the cache directory once, and always before the watcher
				// thread starts calling getMinidump.
				if (thread == null) {
					setup(activity.getCacheDir().toString());
					
					thread = new Thread(this);
					thread.start();
				}
			}
		}
		
		@Override
		public void uncaughtException(Thread thread, Throwable th) {
			// activity is null until init has run; an exception before init has no host.
			Activity host = activity != null ? activity.get() : null;
			if (host != null) {
				byte[] log = Log.getLog();
				String stackTrace = ER.getStackTrace(th);
				
				// Null keeps nothing: every .dmp file is deleted, since a Java crash has no
				// minidump of its own.
				cleanupMinidumps(null);
				
				// Bit test on the flags; for example flags 3 sets both bits, so the uploader is
				// started and then the process is killed.
				if (FLAG_DO_NOT_ASK_USER == (FLAG_DO_NOT_ASK_USER & flags)) {
					Intent startService = new Intent();
					startService.setClassName(host.getPackageName(), Uploader.class.getName());
					startService.putExtra("crash_type", CRASH_JAVA);
					startService.putExtra("project_name", host.getPackageName());
					startService.putExtra("stack_trace", stackTrace);
					startService.putExtra("crashlog_url", crashlogUrl);
					if (log != null && log.length > 0) {
						startService.putExtra("log", log);
					}
					
					host.startService(startService);
					
					if (FLAG_TERMINATE_ON_EXCEPTION == (FLAG_TERMINATE_ON_EXCEPTION & flags)) {
						android.os.Process.killProcess(android.os.Process.myPid());
						
					} else {
						// Handing the exception on lets the previously installed handling run as
						// it would without ER.
						defHandler.uncaughtException(thread, th);
					}
					
				} else {
					Intent request = new Intent();
					request.setClassName(host.getPackageName(), ReportRequest.class.getName());
					request.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					request.putExtra("crash_type", CRASH_JAVA);
					request.putExtra("project_name", host.getPackageName());
					request.putExtra("stack_trace", stackTrace);
					request.putExtra("crashlog_url", crashlogUrl);
					if (log != null && log.length > 0) {
						request.putExtra("log", log);
					}
					
					// The request is given to the system before the process is killed;
					// FLAG_ACTIVITY_NEW_TASK is needed because the report screen is started
					// outside the finished host's task.
					host.finish();
					
					host.startActivity(request);
					
					// In the ask-user path the process is killed whether or not
					// FLAG_TERMINATE_ON_EXCEPTION is set.
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			} else {
				Log.w(TAG, "No host activity - cannot start uploader/request");
				
				if (FLAG_TERMINATE_ON_EXCEPTION == (FLAG_TERMINATE_ON_EXCEPTION & flags)) {
					android.os.Process.killProcess(android.os.Process.myPid());
				} 
				
				else {
					defHandler.uncaughtException(thread, th);
				}
			}
			
		}
		
		/**
		 * Runs on the watcher thread; every error is caught and printed, and unlike the Java path
		 * it neither kills the process nor calls the previous handler.
		 */
		private void handleNativeCrash(String minidump) {
			
			try {	
				// activity is set here, because the watcher thread is only started inside init
				// after the reference was stored.
				Activity host = activity.get();
				if (host != null) {
					byte[] log = Log.getLog();
					
					// Keeps the minidump being reported and deletes any other .dmp files.
					cleanupMinidumps(minidump);
					
					if (FLAG_DO_NOT_ASK_USER == (FLAG_DO_NOT_ASK_USER & flags)) {
						Intent startService = new Intent(host, Uploader.class);
						startService.putExtra("crash_type", CRASH_NATIVE);
						startService.putExtra("project_name", host.getPackageName());
						startService.putExtra("minidump_path", minidump);
						startService.putExtra("crashlog_url", crashlogUrl);
						if (log != null && log.length > 0) {
							startService.putExtra("log", log);
						}
						
						host.startService(startService);
					} else {
						Intent request = new Intent(host, ReportRequest.class);
						request.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						request.putExtra("crash_type", CRASH_NATIVE);
						request.putExtra("project_name", host.getPackageName());
						request.putExtra("minidump_path", minidump);
						request.putExtra("crashlog_url", crashlogUrl);
						if (log != null && log.length > 0) {
							request.putExtra("log", log);
						}
						
						host.startActivity(request);
					}

				} else {
					Log.w(TAG, "No host activity - cannot start uploader/request");
				}
				
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		
		/**
		 * Deletes every .dmp file in the host's external files directory except the one given; any
		 * failure, such as a missing host or a null directory, is swallowed.
		 */
		private void cleanupMinidumps(String minidumpToSkip) {
			try {
				Activity host = activity.get();
				File dbgDir = host.getExternalFilesDir(null);
				
				//add filter to process .dmp only
				final File skip = (minidumpToSkip != null) ? new File(minidumpToSkip) : null;
				File[] minidumps = dbgDir.listFiles(new FileFilter() {
					@Override
					public boolean accept(File f) {
						return f.getName().endsWith(".dmp");
					}
				});
				if (minidumps != null) {
					for (File m : minidumps) {
						if (!m.equals(skip)) {
							m.delete();
						}
					}
				}
				
			} catch (Throwable t) {}
		}

		/**
		 * Asks native code for one minidump path; when it gets one, it reports it and then tells
		 * native code the dump was handled, after which the thread ends.
		 */
		@Override
		public void run() {
			String minidump = getMinidump();
			if (minidump != null) {
				handleNativeCrash(minidump);
				notifyMinidumpProcessed(minidump);
			}
		}
		
		
	}
	
	private native static void setup(String cacheDir);
	
	private native static String getMinidump();
	
	private native static void notifyMinidumpProcessed(String minidump);
	
	private native static void cleanup();
}
