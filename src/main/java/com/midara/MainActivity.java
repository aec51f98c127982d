package com.midara;

/**
 * The game's launcher activity: the engine's main activity as it stands.
 */
public class MainActivity extends UHNActivity {
}
