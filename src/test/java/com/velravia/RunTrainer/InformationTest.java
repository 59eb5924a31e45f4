/*
 * Checks that the information screen, reached from the dashboard after a login, sends its happy
 * branch to the store page and its unhappy branch and own support button to prepared mails. Each
 * click is checked by the intent the screen started, not by opening what it names.
 */
package com.velravia.RunTrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InformationTest {
	@After
	public void tearDown() throws Exception {
		Host.tearDown();
	}

	/**
	 * Host.setUp resets the app's statics and grants permissions before any screen opens.
	 */
	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void informationLeadsToTheStoreAndToSupportMail() {
		MenuDashboard dashboard = Host.logIn("runner", "secret");
		dashboard.findViewById(R.id.infoButton).performClick();
		MenuInformation info = Host.next(dashboard, MenuInformation.class);

		info.findViewById(R.id.buttonHappy).performClick();
		MenuInformationHappy happy = Host.next(info, MenuInformationHappy.class);
		happy.findViewById(R.id.buttonRequestSupport).performClick();
		// getNextStartedActivity takes the intent off that screen's queue, so each check reads the
		// intent its own click started.
		assertEquals("market://details?id=com.velravia.RunTrainer", shadowOf(happy).getNextStartedActivity().getDataString());

		info.findViewById(R.id.buttonUnhappy).performClick();
		MenuInformationUnhappy unhappy = Host.next(info, MenuInformationUnhappy.class);
		unhappy.findViewById(R.id.buttonRequestSupport).performClick();
		Intent mail = shadowOf(unhappy).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The mail's text carries the name given at login, so the login's user data reaches these
		// screens.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Username: runner"));

		info.findViewById(R.id.buttonRequestSupport).performClick();
		Intent support = shadowOf(info).getNextStartedActivity();
		// The information screen's own button fills a separate recipient and its own subject.
		assertEquals("support@studio.example", support.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Support RunTrainer", support.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
