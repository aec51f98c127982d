package com.midara;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the calls that the engine stand-in (stubs/jni) recorded, one line each, in the file that
 * the system property claw.engine.log names.
 */
public final class EngineCalls {
	private EngineCalls() {
	}

	private static File file() {
		// The property must be set; new File(null) throws NullPointerException.
		return new File(System.getProperty("claw.engine.log"));
	}

	public static List<String> all() {
		try {
			// A missing file reads as no recorded calls.
			return file().exists() ? Files.readAllLines(file().toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The recorded calls that start with prefix, e.g. "ClawActivity.nativeCreate(". */
	public static List<String> matching(String prefix) {
		List<String> found = new ArrayList<>();
		for (String line : all())
			if (line.startsWith(prefix))
				found.add(line);
		return found;
	}

	public static int count(String prefix) {
		return matching(prefix).size();
	}

	public static void clear() {
		try {
			// Writes an empty file, creating it if it is absent.
			Files.write(file().toPath(), Collections.<String>emptyList());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
