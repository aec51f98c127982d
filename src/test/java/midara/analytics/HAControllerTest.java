/*
 * Checks that HAController sends an event map to the engine as one typed push per entry, followed
 * by logEvent, behind the HAController class lock. It also checks that values other than boolean,
 * int, long, float and String are refused before they reach the engine.
 */
package midara.analytics;

import static org.junit.Assert.*;

import com.midara.EngineCalls;
import com.midara.Game;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HAControllerTest {
	@Test
	public void eventsReachTheEngineUnderOneLock() throws Exception {
		Game.start();
		EngineCalls.clear();
		final HAController analytics = new HAController("app7", "key7", true);
		// Insertion order fixes the order of the pushes expected below.
		final Map<String, Object> event = new LinkedHashMap<>();
		event.put("b", true);
		event.put("i", 7);
		event.put("l", 8L);
		event.put("f", 1.5f);
		event.put("s", "text");
		Thread logger = new Thread(() -> analytics.logEvent(event));
		// While this thread holds the class monitor for 300 ms, no push is recorded, which shows
		// that logEvent waits on this same lock.
		synchronized (HAController.class) {
			logger.start();
			Thread.sleep(300);
			assertEquals(0, EngineCalls.count("HAController.push"));
		}
		logger.join(5000);
		analytics.allowSendSensitiveData(true);
		assertFalse(analytics.getUserId().isEmpty());
		assertFalse(analytics.getSessionId().isEmpty());
		assertEquals("[HAController.init(app7, key7, true, ), HAController.pushBool(b, true), HAController.pushInt(i, 7), "
				+ "HAController.pushLong(l, 8), HAController.pushFloat(f, 1.5), HAController.pushString(s, text), "
				+ "HAController.logEvent(), HAController.allowSendSensitiveData(true), HAController.getUserId(), "
				+ "HAController.getSessionId()]", EngineCalls.matching("HAController.").toString());
	}

	@Test
	public void otherValueTypesThrow() {
		Game.start();
		HAController analytics = new HAController("app7", "key7", false);
		EngineCalls.clear();
		// A null, a Double and an array must each throw, and none may get as far as the engine's
		// logEvent.
		for (Object value : new Object[] {null, 2.5, new int[0]}) {
			try {
				analytics.logEvent(Collections.singletonMap("x", value));
				fail();
			} catch (UnsupportedOperationException expected) {
			}
		}
		assertEquals(0, EngineCalls.count("HAController.logEvent("));
	}
}
