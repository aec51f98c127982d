/*
 * Plays one video with a seconds-left counter, then shows a tappable interstitial image, reporting
 * progress to the listener shared through MidaraAds. onCreate reads the extras set by playVideo,
 * and onPrepared starts playback and a once-per-second counter. Completion or a close request
 * swaps the video for the interstitial, while a tap on it, an error, focus loss or a stop ends the
 * activity through stopActivity, which finishes at most once. Once onStop has run, later reports
 * are silenced, and onDestroy then sends onAction if the interstitial was tapped, and onClose.
 */
package com.midara.ads;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

public class MidaraVideoActivity extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnTouchListener {

    private VideoView mVideoView;
    private ImageView mInterstitialView;

    private Uri mVideoUri;
    private Uri mImageUri;

    private boolean mCloseVideoAfterWatching;
    private boolean mShowX;

    /**
     * Set on completion; keeps stopVideo from reporting an early stop afterwards.
     */
    private boolean mVideoCompleted = false;
    private boolean mEarlyStopReported = false;

    private boolean mClosingActivity = false;
    private boolean mTouchHandled = false;
    /**
     * Set in onStop; once true, finish, error and touch reports are suppressed and onDestroy sends
     * its callbacks.
     */
    private boolean mStopHandled = false;
    private boolean mPerformAction = false;

    /**
     * Created during construction on the main thread, so it posts the counter updates to the main
     * looper.
     */
    private Handler mVideoCounterHandler = new Handler();

    private Runnable mVideoCounterRunnable = new Runnable() {
        @Override
        public void run() {
            // Rounds down to whole seconds, e.g. duration 30000 ms at position 12500 ms shows 17;
            // the runnable reposts itself every second until stopActivity removes it.
            int secondsLeft = (mVideoView.getDuration() - mVideoView.getCurrentPosition()) / 1000;
            TextView counterTextView = (TextView) findViewById(R.id.video_counter_text);
            counterTextView.setText(String.valueOf(secondsLeft));
            mVideoCounterHandler.postDelayed(this, 1000);
        }
    };

    void stopActivity() {
        if (!mClosingActivity) {
            Logger.D("MidaraVideoActivity::stopActivity()");
            mClosingActivity = true;
            // Stops the self-reposting counter so it does not keep running after finish.
            mVideoCounterHandler.removeCallbacks(mVideoCounterRunnable);

            setResult(RESULT_OK);
            finish();
        }
    }

    void onButtonClose() {
        // While the video plays, close means skip: the video pauses and the interstitial replaces
        // it; a second close, with nothing playing, ends the activity.
        if (mVideoView.isPlaying()) {
            stopVideo();
            mVideoView.setVisibility(View.INVISIBLE);
            View logoImageView = findViewById(R.id.logo_img);
            logoImageView.setVisibility(View.INVISIBLE);
            View videoCounterFrameLayout = findViewById(R.id.video_counter);
            videoCounterFrameLayout.setVisibility(View.INVISIBLE);
            mInterstitialView.setVisibility(View.VISIBLE);
        } else {
            stopActivity();
        }
    }

    void stopVideo() {
        Logger.D("MidaraVideoActivity::stopVideo()");
        // When the view cannot pause, playback is stopped and the view suspended instead.
        if (mVideoView.canPause()) {
            mVideoView.pause();
        } else {
            mVideoView.stopPlayback();
            mVideoView.pause();
            mVideoView.suspend();
        }

        // Reports an early stop once, only when completion has not already been reported and the
        // activity has not been stopped.
        if (!mVideoCompleted && !mStopHandled && !mEarlyStopReported) {
            mEarlyStopReported = true;
            MidaraAds.sListener.onVideoFinished(mVideoCompleted);
        }
    }

    public void onButtonCloseTap(View target) {
        Logger.D("MidaraVideoActivity::onButtonCloseTap()");
        onButtonClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.D("MidaraVideoActivity::onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.midara_video_activity);

        // Uri.parse is given the extras directly, so the activity expects to be launched by
        // playVideo with both strings present.
        mVideoUri = Uri.parse(getIntent().getStringExtra("videoUri"));
        mImageUri = Uri.parse(getIntent().getStringExtra("imageUri"));
        mCloseVideoAfterWatching = getIntent().getBooleanExtra("closeVideoAfterWatching", false);
        // The close button stays visible unless the caller passed showX as false.
        mShowX = getIntent().getBooleanExtra("showX", true);

        mVideoView = (VideoView) findViewById(R.id.midara_video_view);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setVideoURI(mVideoUri);

        mInterstitialView = (ImageView) findViewById(R.id.interstitial);
        mInterstitialView.setOnTouchListener(this);
        mInterstitialView.setImageURI(mImageUri);

        if (!mShowX) {
            findViewById(R.id.close_button).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.D("MidaraVideoActivity::onPrepared()");
        // The loading indicator hides and the counter starts at the full duration in seconds, e.g.
        // 30000 ms shows 30, with the first update one second later.
        View progressBar = findViewById(R.id.loading_indicator);
        progressBar.setVisibility(View.INVISIBLE);

        TextView counterTextView = (TextView) findViewById(R.id.video_counter_text);
        counterTextView.setText(String.valueOf(mp.getDuration() / 1000));
        View videoCounterFrameLayout = findViewById(R.id.video_counter);
        videoCounterFrameLayout.setVisibility(View.VISIBLE);
        mVideoCounterHandler.postDelayed(mVideoCounterRunnable, 1000);

        mVideoView.start();
        MidaraAds.sListener.onVideoStarted();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.D("MidaraVideoActivity::onCompletion()");
        // Completion is recorded before reporting, so a later stopVideo from onPause sends no
        // second finish report.
        mVideoCompleted = true;

        if (!mStopHandled) {
            MidaraAds.sListener.onVideoFinished(mVideoCompleted);
        }

        // When closeVideoAfterWatching is false, the video, logo and counter hide and the
        // interstitial appears; the close button is shown in both cases, even if showX hid it.
        if (!mCloseVideoAfterWatching) {
            mVideoView.setVisibility(View.INVISIBLE);
            View logoImageView = findViewById(R.id.logo_img);
            logoImageView.setVisibility(View.INVISIBLE);
            View videoCounterFrameLayout = findViewById(R.id.video_counter);
            videoCounterFrameLayout.setVisibility(View.INVISIBLE);
            mInterstitialView.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.close_button).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The first ACTION_DOWN before onStop marks the action and closes; every touch is
        // consumed.
        if (!mTouchHandled && event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!mStopHandled) {
                Logger.D("MidaraVideoActivity::onTouch()");
                mTouchHandled = true;
                mPerformAction = true;
                stopActivity();
            }
        }
        return true;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.D("MidaraVideoActivity::onError()");

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Logger.E("Media server connection died!");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Logger.E("Unknown media error!");
                break;
            default:
                Logger.E("Unrecognized error code - this should never happen!");
                break;
        }

        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                Logger.E("IO media error!");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                Logger.E("Malformed video data error!");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                Logger.E("Time out media error!");
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                Logger.E("Unsupported video format!");
                break;
            default:
                Logger.E("Low level system error!");
                break;
        }

        if (!mStopHandled) {
            MidaraAds.sListener.onVideoError();
            stopActivity();
        }

        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // for it.
        return true;
    }

    @Override
    protected void onPause() {
        Logger.D("MidaraVideoActivity::onPause()");
        // onPause runs before onStop, so mStopHandled is still false here and stopVideo can still
        // send the early-stop report.
        super.onPause();
        // Runs on every pause, so rotation or leaving the app reports an unfinished video unless
        // it has already completed or been reported.
        stopVideo();
    }

    @Override
    protected void onResume() {
        Logger.D("MidaraVideoActivity::onResume()");
        super.onResume();
        mVideoView.start();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.D("MidaraVideoActivity::onWindowFocusChanged(): " + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        // Focus loss ends the activity outright, unlike back or the close button, which first skip
        // to the interstitial.
        if (!hasFocus) {
            stopActivity();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (!mStopHandled) {
            mStopHandled = true;
            Logger.D("MidaraVideoActivity::onStop()");
            stopActivity();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Callbacks go out only after onStop; a tap on the interstitial adds onAction before
        // onClose.
        if (mStopHandled) {
            if (mPerformAction) {
                Logger.D("MidaraVideoActivity::onDestroy() performing action!");
                MidaraAds.sListener.onAction();
            } else {
                Logger.D("MidaraVideoActivity::onDestroy() (no action)");
            }
            MidaraAds.sListener.onClose();
        }
    }

    @Override
    public void onBackPressed() {
        Logger.D("MidaraVideoActivity::onBackPressed()");
        // Back behaves like the close button: it skips to the interstitial while playing and
        // otherwise closes.
        onButtonClose();
    }
}
