/*
 * Drives the ads bridge the way the engine does. A MidaraAdsInterface call makes the game start a
 * banner or video placement for a result. The test takes that intent, builds the placement
 * activity from it, then touches, clicks, presses back or fires media-player listeners by hand. It
 * then checks the engine callbacks logged in EngineCalls, in order. The helpers share the game
 * field, which start() sets (the last test sets it itself), so opened() only works after that.
 * Each test clears the log before the calls it checks.
 */
package com.midara.ads_interface;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.Nornetia.Android.ClawActivityCommon;
import com.midara.EngineCalls;
import com.midara.Game;
import com.midara.MainActivity;
import com.midara.ads.MidaraAds;
import com.midara.ads.MidaraBannerActivity;
import com.midara.ads.MidaraVideoActivity;
import com.midara.ads.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MidaraAdsTest {
	/** The game, with the request code of the last placement that the engine asked to close. */
	public static class Host extends MainActivity {
		/**
		 * Stays 0 until finishActivity is called, because an int field starts at zero; the tests
		 * rely on that to see that nothing was closed.
		 */
		int closed;

		/**
		 * Does not call super, so the placement is never really finished by the system; the test
		 * only records which request code the engine asked to close.
		 */
		@Override
		public void finishActivity(int requestCode) {
			closed = requestCode;
		}
	}

	private Activity game;

	/**
	 * Mounts external storage before the game starts, initialises the ads interface and then
	 * clears the engine log, so each test's ads() list holds only the calls made by its own
	 * placement.
	 */
	private void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		game = Game.start().get();
		MidaraAdsInterface.init();
		EngineCalls.clear();
	}

	/**
	 * Keeps the logged calls that match "MidaraAdsInterface." and cuts the first 19 characters,
	 * which is that prefix's length, so "MidaraAdsInterface.nativeOnClose()" becomes
	 * "nativeOnClose()". This assumes each match starts with the prefix.
	 */
	private static List<String> ads() {
		List<String> calls = new ArrayList<>();
		for (String call : EngineCalls.matching("MidaraAdsInterface."))
			calls.add(call.substring(19));
		return calls;
	}

	/**
	 * Pops the next activity that the game started for a result, so repeated calls read the
	 * intents back in launch order. The code check ties each intent to its kind: 1 for banners and
	 * 2 for videos in these tests.
	 */
	private Intent opened(int requestCode) {
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		return started.intent;
	}

	/**
	 * setup() runs create, start and resume, so the placement's views and listeners exist before
	 * the test touches them.
	 */
	private static <T extends Activity> ActivityController<T> show(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Android ends the finishing placement. */
	private static void end(ActivityController<?> placement) {
		// The placement must have finished itself before the test drives the rest of its lifecycle
		// as Android would.
		assertTrue(placement.get().isFinishing());
		placement.pause().stop().destroy();
	}

	private static void touch(View view) {
		// The arguments are down time 0, event time 0, ACTION_DOWN at (1, 1) and meta state 0;
		// this single down event is what counts as the action.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	private static int seen(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	private static String files(String path) {
		return "file://" + ClawActivityCommon.mFilesDir.getAbsolutePath() + path;
	}

	private static MediaPlayer player() throws Exception {
		// Registers the data source "promo" as 30500 ms long with no preparation delay, so the
		// prepared player reports that duration to the video activity.
		ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource("promo"),
				new ShadowMediaPlayer.MediaInfo(30500, 0));
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource("promo");
		mp.prepare();
		return mp;
	}

	@Test
	public void bannerOpensOnItsImageAndATouchIsTheAction() {
		start();
		// A path starting with "/ads/" resolves under the files directory, and the banner opens
		// with request code 1.
		MidaraAdsInterface.showBanner("/ads/banner.png", 1);
		Intent intent = opened(1);
		assertEquals(files("/ads/banner.png"), intent.getDataString());
		ActivityController<MidaraBannerActivity> banner = show(MidaraBannerActivity.class, intent);
		assertEquals(asList("nativeBannerShown()"), ads());

		touch(banner.get().findViewById(R.id.midara_banner_img));
		end(banner);
		// The touch on the image comes before onClose, and onAction is logged between them.
		assertEquals(asList("nativeBannerShown()", "nativeOnAction()", "nativeOnClose()"), ads());
	}

	@Test
	public void bannerSourcesAndClosingWithoutAction() {
		start();
		// A path with no leading slash is appended straight onto mExternalDir, with no separator
		// added, as the expected URI shows.
		MidaraAdsInterface.showBanner("ads/banner.png", 2);
		Intent external = opened(1);
		assertEquals("file://" + ClawActivityCommon.mExternalDir + "ads/banner.png", external.getDataString());
		String url = "android.resource://com.midara.game/" + R.drawable.logo;
		// A full resource URI is passed through unchanged. Every banner still opens with request
		// code 1, so the number passed as the second argument is not the request code.
		MidaraAdsInterface.showBanner(url, 3);
		Intent byUrl = opened(1);
		assertEquals(url, byUrl.getDataString());

		ActivityController<MidaraBannerActivity> banner = show(MidaraBannerActivity.class, byUrl);
		assertNotNull(((ImageView) banner.get().findViewById(R.id.midara_banner_img)).getDrawable());
		// the PopupBanner theme spans the screen's width
		assertEquals(game.getResources().getDisplayMetrics().widthPixels,
				banner.get().findViewById(R.id.banner_activity_layout).getLayoutParams().width);
		// Closing with the button, and later with back, logs onClose with no onAction in between.
		banner.get().findViewById(R.id.close_button).performClick();
		end(banner);
		assertEquals(asList("nativeBannerShown()", "nativeOnClose()"), ads());

		// Clears the log so the second banner, built from the external-path intent kept earlier,
		// is checked on its own.
		EngineCalls.clear();
		banner = show(MidaraBannerActivity.class, external);
		banner.get().onBackPressed();
		end(banner);
		assertEquals(asList("nativeBannerShown()", "nativeOnClose()"), ads());
	}

	@Test
	public void videoPlaysToItsEndAndATouchOnTheInterstitialIsTheAction() throws Exception {
		start();
		// The image path goes into the "imageUri" extra, resolved like a banner path, and a video
		// opens with request code 2.
		MidaraAdsInterface.playVideo("/ads/promo.mp4", "/ads/end.png", 1, 1, false, true);
		Intent intent = opened(2);
		assertEquals(files("/ads/end.png"), intent.getStringExtra("imageUri"));
		ActivityController<MidaraVideoActivity> placement = show(MidaraVideoActivity.class, intent);
		Activity a = placement.get();
		ShadowVideoView video = shadowOf((VideoView) a.findViewById(R.id.midara_video_view));
		assertEquals(files("/ads/promo.mp4"), video.getVideoURIString());
		// Until the player is prepared, the loading indicator shows and the counter stays hidden.
		assertEquals(View.VISIBLE, seen(a, R.id.loading_indicator));
		assertEquals(View.INVISIBLE, seen(a, R.id.video_counter));

		MediaPlayer mp = player();
		// Calling the listener the video view registered has the same effect as the player
		// becoming ready: the indicator hides, the counter shows and nativeVideoStarted is logged.
		video.getOnPreparedListener().onPrepared(mp);
		assertEquals(View.INVISIBLE, seen(a, R.id.loading_indicator));
		assertEquals(View.VISIBLE, seen(a, R.id.video_counter));
		// The 30500 ms duration set up in player() shows as "30".
		assertEquals("30", ((TextView) a.findViewById(R.id.video_counter_text)).getText().toString());
		assertEquals(asList("nativeVideoStarted()"), ads());

		// When the video ends, finished(true) is reported, the interstitial replaces the video and
		// the close button appears.
		video.getOnCompletionListener().onCompletion(mp);
		assertEquals(asList("nativeVideoStarted()", "nativeVideoFinished(true)"), ads());
		assertEquals(View.VISIBLE, seen(a, R.id.interstitial));
		assertEquals(View.INVISIBLE, seen(a, R.id.midara_video_view));
		assertEquals(View.VISIBLE, seen(a, R.id.close_button));
		touch(a.findViewById(R.id.interstitial));
		end(placement);
		assertEquals(asList("nativeVideoStarted()", "nativeVideoFinished(true)", "nativeOnAction()", "nativeOnClose()"), ads());
	}

	@Test
	public void videoClosedWhilePlayingShowsTheInterstitialThenEnds() throws Exception {
		start();
		MidaraAdsInterface.playVideo("https://ads.invalid/promo.mp4", "/sd/end.png", 3, 0, false, true);
		Intent intent = opened(2);
		assertEquals("file:///sd/end.png", intent.getStringExtra("imageUri"));
		ActivityController<MidaraVideoActivity> placement = show(MidaraVideoActivity.class, intent);
		Activity a = placement.get();
		ShadowVideoView video = shadowOf((VideoView) a.findViewById(R.id.midara_video_view));
		assertEquals("https://ads.invalid/promo.mp4", video.getVideoURIString());
		video.getOnPreparedListener().onPrepared(player());

		// The first close during playback pauses the video, reports finished(false) and shows the
		// interstitial without finishing. Only the second close ends the placement.
		a.findViewById(R.id.close_button).performClick();
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		assertEquals(asList("nativeVideoStarted()", "nativeVideoFinished(false)"), ads());
		assertEquals(View.VISIBLE, seen(a, R.id.interstitial));
		assertEquals(View.INVISIBLE, seen(a, R.id.midara_video_view));
		assertFalse(a.isFinishing());

		a.findViewById(R.id.close_button).performClick();
		end(placement);
		List<String> calls = ads();
		assertEquals("nativeOnClose()", calls.get(calls.size() - 1));
		// No touch reached the interstitial, so no action is reported.
		assertFalse(calls.contains("nativeOnAction()"));
	}

	@Test
	public void videoToCloseAfterWatchingWithoutXAndAMediaError() throws Exception {
		start();
		// Relative paths for both the video and the image go under mExternalDir. With these
		// arguments, the close button stays hidden while the video plays.
		MidaraAdsInterface.playVideo("promo.mp4", "end.png", 2, 2, true, false);
		Intent intent = opened(2);
		assertEquals("file://" + ClawActivityCommon.mExternalDir + "end.png", intent.getStringExtra("imageUri"));
		ActivityController<MidaraVideoActivity> placement = show(MidaraVideoActivity.class, intent);
		Activity a = placement.get();
		ShadowVideoView video = shadowOf((VideoView) a.findViewById(R.id.midara_video_view));
		assertEquals("file://" + ClawActivityCommon.mExternalDir + "promo.mp4", video.getVideoURIString());
		MediaPlayer mp = player();
		video.getOnPreparedListener().onPrepared(mp);
		assertEquals(View.INVISIBLE, seen(a, R.id.close_button));

		video.getOnCompletionListener().onCompletion(mp);
		// After completion, this placement only shows the close button; the video stays visible
		// and no interstitial appears.
		assertEquals(View.VISIBLE, seen(a, R.id.close_button));
		assertEquals(View.INVISIBLE, seen(a, R.id.interstitial));
		assertEquals(View.VISIBLE, seen(a, R.id.midara_video_view));

		EngineCalls.clear();
		// A second placement from the same intent checks the error path: the error listener logs
		// only nativeVideoError, and the placement then finishes itself.
		placement = show(MidaraVideoActivity.class, intent);
		video = shadowOf((VideoView) placement.get().findViewById(R.id.midara_video_view));
		video.getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		assertEquals(asList("nativeVideoError()"), ads());
		end(placement);
		assertTrue(ads().contains("nativeOnClose()"));
	}

	@Test
	public void callsBeforeInitOpenNothingAndCloseFinishesOnlyTheLastPlacement() {
		// The Host is built directly so the test can read closed; Game.idle runs the work the
		// start posted.
		ActivityController<Host> host = Robolectric.buildActivity(Host.class).setup();
		Game.idle();
		game = host.get();
		EngineCalls.clear();
		// A null listener is what the bridge treats as not initialised, so each of the three calls
		// logs an error, opens nothing and asks to close nothing.
		MidaraAds.sListener = null;
		MidaraAdsInterface.showBanner("/ads/banner.png", 1);
		MidaraAdsInterface.playVideo("/ads/promo.mp4", "/ads/end.png", 1, 1, false, true);
		MidaraAdsInterface.closeActivePlacement();
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		assertEquals(0, host.get().closed);
		assertEquals(3, errors("not initialized"));

		MidaraAdsInterface.init();
		// A current-activity value of 0 means no placement is open, so the close logs the
		// "non-existant" error and leaves closed at 0.
		ReflectionHelpers.setStaticField(MidaraAds.class, "mCurrentActivity", 0);
		MidaraAdsInterface.closeActivePlacement();
		assertEquals(0, host.get().closed);
		assertEquals(1, errors("non-existant"));

		MidaraAdsInterface.showBanner("/ads/banner.png", 1);
		ActivityController<MidaraBannerActivity> banner = show(MidaraBannerActivity.class, opened(1));
		// With a banner open, the close passes its request code 1 to finishActivity. Host does not
		// really finish, so the banner is torn down directly, because end() would fail its
		// isFinishing check.
		MidaraAdsInterface.closeActivePlacement();
		assertEquals(1, host.get().closed);
		banner.pause().stop().destroy();
		assertEquals(asList("nativeBannerShown()", "nativeOnClose()"), ads());

		MidaraAdsInterface.playVideo("/ads/promo.mp4", "/ads/end.png", 1, 1, false, true);
		opened(2);
		MidaraAdsInterface.closeActivePlacement();
		// An open video placement is closed with its own request code, 2.
		assertEquals(2, host.get().closed);
	}

	/**
	 * ShadowLog keeps every entry from the test so far, so this counts all ERROR-level "MidaraAds"
	 * entries that contain the text, not just new ones.
	 */
	private static int errors(String text) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MidaraAds"))
			if (item.type == android.util.Log.ERROR && item.msg.contains(text))
				n++;
		return n;
	}
}
