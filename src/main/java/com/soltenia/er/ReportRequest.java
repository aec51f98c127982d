/*
 * Activity shown when a crash needs the user's consent: it takes its layout and views by name from
 * the host app's resources, then either forwards the crash extras plus optional feedback to
 * Uploader, or on cancel deletes a native crash's minidump.
 */
package com.soltenia.er;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ReportRequest extends Activity {
	private static final String TAG = "ER::ReportRequest";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		String packageName = getApplicationContext().getPackageName();
		android.util.Log.d(TAG, "packageName: " + packageName);
		
		// Names are resolved at run time, so the host app must provide layout error_report with
		// ids cancel, send and feedback; a missing name yields 0 and the lookup that uses it
		// fails.
		int layout = getResources().getIdentifier("error_report", "layout", packageName);
		int cancelButton = getResources().getIdentifier("cancel", "id", packageName);
		int submitButton = getResources().getIdentifier("send", "id", packageName);
		int feedBack = getResources().getIdentifier("feedback", "id", packageName);
		
		super.onCreate(savedInstanceState);
		
		setContentView(layout);
		
		findViewById(cancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				android.util.Log.d(TAG, "User canceled report send");
				
				cleanup();
				finish();
			}
		});
		
		((EditText)findViewById(feedBack)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's send action submits; other actions return false so the
				// editor's default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					android.util.Log.d(TAG, "User clicked send on soft keyboard");
					sendReport();
					finish();
					return true;
				}
				else {
   			 		return false;
				}
			}
		});
		
		findViewById(submitButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				android.util.Log.d(TAG, "Send button clicked");
				sendReport();
				finish();
			}
		});
	}
	
	void sendReport() {
		String packageName = getApplicationContext().getPackageName();
		int feedBackId = getResources().getIdentifier("feedback", "id", packageName);
		EditText userFeedback = (EditText)findViewById(feedBackId);
		String userError = (userFeedback.getText() != null) ?
				userFeedback.getText().toString() : null;
				
		Intent startService = new Intent(this, Uploader.class);
		// Copies every extra from the crash intent, including type, package, URL and log, so the
		// service gets the same data as a direct upload.
		startService.putExtras(getIntent().getExtras());

		if (userError != null && userError.length() > 0) {
			// The feedback is prefixed with the lines of the file data in the app's breakpad
			// directory, each ending in a newline; for a file holding "a" and "b" and feedback "x"
			// the result is "a\nb\nx", and if the file cannot be read the feedback alone is sent.
			try (FileReader fr = new FileReader(getApplicationContext().getFileStreamPath("breakpad").getAbsolutePath() + "/data");
					BufferedReader br = new BufferedReader(fr)) {
				
				String line = br.readLine();
				StringBuilder sb = new StringBuilder();
				while (line != null) {
					sb.append(line).append("\n");
					line = br.readLine();
				}
				sb.append(userError);
				userError = sb.toString();
			} catch (Exception ex) {
				// ignore exception
			}
			
			startService.putExtra("problem_description", userError);
		}
		
		// CRASH_REPORT and a missing type fall to the exception.
		switch (getIntent().getIntExtra("crash_type", -1)) {
			case ER.CRASH_JAVA:
				startService.putExtra("stack_trace", getIntent().getStringExtra("stack_trace"));
				break;
				
			case ER.CRASH_NATIVE:
				startService.putExtra("minidump_path", getIntent().getStringExtra("minidump_path"));
				break;
				
			default:
				throw new RuntimeException("Invalid crash code");
		}
		
		android.util.Log.d(TAG, "Starting upload service");
		// A null ComponentName means no matching service could be started, which is raised as an
		// error.
		ComponentName cm = startService(startService);
		if (cm == null) {
			throw new RuntimeException("Unable to start service");
		} else {
			android.util.Log.d(TAG, "Uploader started " + cm);
		}
	}
	
	@Override
	public void onBackPressed() {
		android.util.Log.d(TAG, "User canceled report send (back key)");
		cleanup();
		finish();
	}
	
	/**
	 * Only a native crash carries a file to delete; a Java crash's report exists only in the
	 * intent extras.
	 */
	private void cleanup() {
		if (getIntent().getIntExtra("crash_type", -1) == ER.CRASH_NATIVE) {
			new File(getIntent().getStringExtra("minidump_path")).delete();
		}
	}
}
