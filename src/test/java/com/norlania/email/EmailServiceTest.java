/*
 * Tests EmailService. With no mail app, SendEmail reports EmailSent(false) to the engine. Once an
 * activity takes mailto SENDTO intents, it is started with the subject and body. The boolean turns
 * the HTML body into plain text when true and sends it raw when false.
 */
package com.norlania.email;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.midara.EngineCalls;
import com.midara.Game;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class EmailServiceTest {
	@Test
	public void sendEmailStartsAMailAppOrTellsTheEngineThereIsNone() {
		Game.start();
		EngineCalls.clear();
		Application app = RuntimeEnvironment.getApplication();
		// CanSendEmail is true even though no mail app is present yet.
		assertTrue(EmailService.CanSendEmail());
		// From here startActivity throws when nothing resolves, so the first SendEmail takes the
		// path for a missing mail app.
		shadowOf(app).checkActivities(true);
		EmailService.SendEmail("Hi", "<b>Bye</b>", true);
		// Cleared so that the next started intent is the one from the second call.
		shadowOf(app).clearNextStartedActivities();

		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(mail);
		IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
		mailto.addCategory(Intent.CATEGORY_DEFAULT);
		mailto.addDataScheme("mailto");
		// The activity now takes SENDTO intents with the default category and the mailto scheme,
		// which is what SendEmail sends.
		pm.addIntentFilterForActivity(mail, mailto);
		EmailService.SendEmail("Hi", "<b>Bye</b>", true);
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertEquals("mailto:", sent.getDataString());
		assertEquals("Hi", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		// With true, the body is converted from HTML, leaving "Bye".
		assertEquals("Bye", sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		EmailService.SendEmail("Hi", "<b>Bye</b>", false);
		assertEquals("<b>Bye</b>", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// One report per SendEmail, in order: false for the call with no mail app, then true
		// twice.
		assertEquals(Arrays.asList("EmailService.EmailSent(false)", "EmailService.EmailSent(true)", "EmailService.EmailSent(true)"), EngineCalls.all());
		// Switched back off so the shadow stops throwing for later starts.
		shadowOf(app).checkActivities(false);
	}
}
