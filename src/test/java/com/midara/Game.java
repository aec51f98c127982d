package com.midara;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game as Android does, under Robolectric: create, start, resume, visible, then runs
 * what the main looper holds.
 */
public final class Game {
	private Game() {
	}

	public static ActivityController<MainActivity> start() {
		// setup() runs create, start, postCreate, resume and visible.
		ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs posted work so calls made from it are recorded before this returns.
		idle();
		return game;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
