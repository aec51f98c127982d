/*
 * Uploads one error report per intent as a form through CrashUploader. Device and app fields come
 * first, then the crash type, the project, an optional description and log, and then a payload
 * that depends on the crash type. After finish succeeds, a native crash's minidump file is
 * deleted. An IOException is logged; an unknown crash type throws a RuntimeException out of
 * onHandleIntent. IntentService handles the intents one at a time on its worker thread.
 */
package com.soltenia.er;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class Uploader extends IntentService {
	private static final String TAG = "ER::Uploader";
	public static final String
		EXTRA_CRASHLOG_URL = "crashlog_url",
		EXTRA_CRASH_TYPE = "crash_type",
		EXTRA_MINIDUMP_PATH = "minidump_path",
		EXTRA_DESCRIPTION = "problem_description",
		EXTRA_LOG = "log",
		EXTRA_PROJECT_NAME = "project_name",
		EXTRA_STACK_TRACE = "stack_trace";

	/**
	 * Replaced for each intent; it must be assigned before collectInfo, which writes to it.
	 */
	private static CrashUploader mCrashUploader;

	public Uploader() {
		super("er.uploader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "Processing error report upload (upload url: " + intent.getStringExtra(EXTRA_CRASHLOG_URL) + ")" );

		try {
			String charset = "utf-8";
			String url = intent.getStringExtra(EXTRA_CRASHLOG_URL);
			mCrashUploader = new CrashUploader(url, charset);
			collectInfo();

			// A missing extra gives -1, which the switch below rejects.
			mCrashUploader.addFormField("crash_type", String.valueOf(intent.getIntExtra(Uploader.EXTRA_CRASH_TYPE, -1)));
			mCrashUploader.addFormField("project", intent.getStringExtra(EXTRA_PROJECT_NAME));

			if (intent.hasExtra(EXTRA_DESCRIPTION))
					mCrashUploader.addFormField("desc", intent.getStringExtra(EXTRA_DESCRIPTION));

			if (intent.hasExtra(EXTRA_LOG))
				mCrashUploader.addByteArrayPart("log", intent.getByteArrayExtra(EXTRA_LOG));

			// crash types: 0 - minidump, 1 - stack trace, 2 - no extra payload
			switch (intent.getIntExtra(EXTRA_CRASH_TYPE, -1)) {
				case ER.CRASH_NATIVE:
					mCrashUploader.addFilePart("minidump", new File(intent.getStringExtra(EXTRA_MINIDUMP_PATH)));
					break;
				case ER.CRASH_JAVA:
					mCrashUploader.addFormField("stacktrace", intent.getStringExtra(EXTRA_STACK_TRACE));
					break;
				case ER.CRASH_REPORT:
					break;
				default:
					throw new RuntimeException("Invalid crash type");
			}

			mCrashUploader.finish();
			Log.d(TAG, "ER uploaded: " + mCrashUploader.getResponseCode());

			// Reached only if finish returned without an exception, so on an IOException the
			// minidump file remains.
			if (intent.getIntExtra(EXTRA_CRASH_TYPE, -1) == ER.CRASH_NATIVE) {
				File minidump = new File(intent.getStringExtra(EXTRA_MINIDUMP_PATH));
				minidump.delete();
			}
		}
		catch (IOException ex){
			Log.e(TAG, "Unable to upload minidump ", ex);
			ex.printStackTrace();
		}
	}

	private void collectInfo() {
		mCrashUploader.addFormField("sdk_version", String.valueOf(Build.VERSION.SDK_INT));
		mCrashUploader.addFormField("os_version", System.getProperty("os.version"));
		mCrashUploader.addFormField("build_type", Build.TYPE);
		mCrashUploader.addFormField("device", Build.DEVICE);
		mCrashUploader.addFormField("device_model", Build.MODEL);
		mCrashUploader.addFormField("abi", Build.CPU_ABI);
		mCrashUploader.addFormField("fingerprint", Build.FINGERPRINT);
		mCrashUploader.addFormField("serial", Build.SERIAL);

		try {
			// If the package lookup fails, "-" and "-1" are sent instead.
			mCrashUploader.addFormField("app_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			mCrashUploader.addFormField("app_version_code", String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			mCrashUploader.addFormField("app_version", "-");
			mCrashUploader.addFormField("app_version_code", "-1");
		}
	}
}
