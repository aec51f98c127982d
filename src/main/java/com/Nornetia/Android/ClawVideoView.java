/*
 * Full-screen movie player that the game starts for result. onCreate puts a VideoView filling a
 * FrameLayout, plays the URI from the launching intent, and finishes the activity on completion,
 * error or back. The caller therefore gets its activity result once playback has ended.
 */
package com.Nornetia.Android;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

//-----------------------------------------------------------------------------
// Plays the movie given as the intent's data full screen and finishes when it
// completes, fails, or back is pressed.
//-----------------------------------------------------------------------------
public class ClawVideoView extends Activity
{
  private VideoView mVideoView;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Android requires window features to be requested before setContentView, or it throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                         WindowManager.LayoutParams.FLAG_FULLSCREEN);

    FrameLayout layout = new FrameLayout(this);
    mVideoView = new VideoView(this);
    layout.addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    setContentView(layout);

    mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    {
      public void onCompletion(MediaPlayer mp)
      {
        finish();
      }
    });
    mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
    {
      // Returning true marks the error as handled, so the VideoView shows no error dialog and does
      // not also call the completion listener.
      public boolean onError(MediaPlayer mp, int what, int extra)
      {
        finish();
        return true;
      }
    });
    mVideoView.setVideoURI(getIntent().getData());
    mVideoView.start();
  }

  @Override
  public void onBackPressed()
  {
    // Playback is stopped before finishing, so the player releases its media at once instead of
    // waiting for the activity's teardown.
    mVideoView.stopPlayback();
    finish();
  }
}
