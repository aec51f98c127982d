/*
 * Shows one image, widened to the screen width under the PopupBanner theme, and closes on a tap on
 * the image, the close button, back, focus loss or stop. Every exit goes through stopActivity,
 * which finishes at most once. A tap marks the banner as acted on, and onStop records that the
 * activity really stopped. onDestroy then reports onAction if the image was tapped, followed by
 * onClose, while onBannerShown is reported from onCreate.
 */
package com.midara.ads;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.reflect.Method;

public class MidaraBannerActivity extends Activity implements View.OnTouchListener {

    private ImageView mImageView;
    private boolean mClosingActivity = false;
    private boolean mTouchHandled = false;
    private boolean mStopHandled = false;
    /**
     * Set only by a tap; decides whether onDestroy reports onAction before onClose.
     */
    private boolean mPerformAction = false;

    /**
     * Several exit events can arrive while closing; the flag lets only the first call set the
     * result and finish.
     */
    void stopActivity() {
        if (!mClosingActivity) {
            Logger.D("MidaraBannerActivity::stopActivity()");
            mClosingActivity = true;

            setResult(RESULT_OK);
            finish();
        }
    }

    public void onButtonCloseTap(View target) {
        Logger.D("MidaraBannerActivity::onButtonCloseTap()");
        stopActivity();
    }

    /**
     * Reads the theme resource id by reflection on Context's getThemeResId; any failure prints the
     * trace and yields 0, which equals no style id.
     */
    int getThemeId() {
        int themeId = 0;
        Class<?> clazz = Context.class;
        try {
            Method method = clazz.getMethod("getThemeResId");
            method.setAccessible(true);
            themeId = (int) method.invoke(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return themeId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Logger.D("MidaraBannerActivity::onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.midara_banner_activity);

        mImageView = (ImageView) findViewById(R.id.midara_banner_img);
        mImageView.setOnTouchListener(this);
        Uri imageUri = getIntent().getData();
        mImageView.setImageURI(imageUri);

        // Make sure that screen width is set correctly
        if (getThemeId() == R.style.PopupBanner) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            FrameLayout layout = (FrameLayout) findViewById(R.id.banner_activity_layout);
            ViewGroup.LayoutParams params = layout.getLayoutParams();
            params.width = displaymetrics.widthPixels;
            layout.setLayoutParams(params);
        }

        // Requires init() to have set the listener; this activity is only reached through
        // MidaraAds.showBanner().
        MidaraAds.sListener.onBannerShown();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the first ACTION_DOWN counts, and none after onStop; returning true consumes every
        // touch event.
        if (!mTouchHandled && event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!mStopHandled) {
                Logger.D("MidaraBannerActivity::onTouch()");
                mTouchHandled = true;
                mPerformAction = true;
                stopActivity();
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        Logger.D("MidaraBannerActivity::onPause()");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.D("MidaraBannerActivity::onResume()");
        super.onResume();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.D("MidaraBannerActivity::onWindowFocusChanged(): " + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        // Losing window focus closes the banner like any other exit.
        if (!hasFocus) {
            stopActivity();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Marks a real stop before finishing; onDestroy reports callbacks only when this flag is
        // set, and touches after it are ignored.
        if (!mStopHandled) {
            mStopHandled = true;
            Logger.D("MidaraBannerActivity::onStop()");
            stopActivity();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A normal finish passes through onStop first, so the flag is set and this instance
        // reports onClose once.
        if (mStopHandled) {
            if (mPerformAction) {
                Logger.D("MidaraBannerActivity::onDestroy() performing action!");
                MidaraAds.sListener.onAction();
            } else {
                Logger.D("MidaraBannerActivity::onDestroy() (no action)");
            }
            MidaraAds.sListener.onClose();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes without marking an action, so only onClose is reported.
        Logger.D("MidaraBannerActivity::onBackPressed()");
        stopActivity();
    }
}
