package com.norlania.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.Nornetia.Android.ClawActivityCommon;

import java.util.LinkedList;

/*
 *  Helper activity that catches custom URLs and forwards them as broadcasts
 *  to the running game activity.
 */
public class DeepLinkActivity extends Activity {
    
    private static final String TAG = "DeepLinkActivity";
    private static final boolean DEBUG = false;
    
    /**
     * Static so that links arriving before the receiver exists survive across instances of this
     * activity and are delivered in arrival order.
     */
    private static LinkedList<Intent> sInentQueue = new LinkedList<Intent>();
    private static DeepLinkReceiver sReceiver = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Pick up the intent and add it to the queue
        sInentQueue.add(getIntent());
        
        // If the main activity isn't running yet, launch it
        if (ClawActivityCommon.mActivity == null) {
            // Ask Android for the launch intent of the package and start it in a fresh task
            Intent mainIntent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
            // CLEAR_TASK needs NEW_TASK alongside it; together they start the game in a fresh
            // task.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Queued intents are delivered once the receiver has been initialized
            startActivity(mainIntent);
        }
        
        // Sends at once only if the receiver is already registered; otherwise the queue waits for
        // initialize().
        sendBroadcasts();
        finish();
    }

    /**
     * Drains the whole queue, oldest first. Clearing the component and pinning the package turns
     * each VIEW intent into an implicit broadcast that only this app's registered receiver can
     * match.
     */
    private static void sendBroadcasts() {
        if (sReceiver != null) {
            while (!sInentQueue.isEmpty()) {
                Intent intent = sInentQueue.remove();
                intent.setComponent(null);
                intent.setPackage(ClawActivityCommon.mActivity.getApplicationContext().getPackageName());
                ClawActivityCommon.mActivity.sendBroadcast(intent);
            }
        }
    }
    
    /**
     * Registers only once; later calls do nothing while a receiver is held. Links whose scheme
     * differs from packageName are not matched.
     */
    public static void initialize(String packageName) {
        if (sReceiver == null) {
            try {
                DeepLinkReceiver receiver = new DeepLinkReceiver();
                IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                filter.addDataScheme(packageName);
                ClawActivityCommon.mActivity.registerReceiver(receiver, filter);
                // Held only once registered, so a failed registration is tried again later.
                sReceiver = receiver;
                // Flushes links queued while the game was starting.
                sendBroadcasts();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Clears the receiver so a later initialize() registers a fresh one.
     */
    public static void release() {
        ClawActivityCommon.mActivity.unregisterReceiver(sReceiver);
        sReceiver = null;
    }
    
}
