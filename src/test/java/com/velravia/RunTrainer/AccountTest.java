/*
 * Robolectric tests of logging in, registering, Facebook login and anonymous use, run through the
 * real screens. Host does the setup, opens activities, follows the next started activity and waits
 * for background work. Each test fills the login or register fields, clicks a button, and then
 * checks either the screen reached through Host.next or the message of the latest alert dialog.
 * The tests expect an existing account named runner with the password secret. When the
 * standin.down system property is true, both forms are expected to report ERROR_010.
 */
package com.velravia.RunTrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@After
	public void tearDown() throws Exception {
		Host.tearDown();
	}

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/**
	 * Waits past any ProgressDialog, which may be showing while a request runs, until the latest
	 * alert dialog is a real message, and then returns its text.
	 */
	private static String dialogMessage() {
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void memberLogsInAndStaysLoggedInWithTheTick() {
		RunTrainerActivity login = Host.open(RunTrainerActivity.class);
		// Clicking the tick shows the tick image; later in this test a new start of the login
		// screen is expected to log in without any typing.
		login.findViewById(R.id.vinkButton).performClick();
		assertEquals(View.VISIBLE, login.findViewById(R.id.vinkImg).getVisibility());
		((EditText) login.findViewById(R.id.nameField)).setText("runner");
		((EditText) login.findViewById(R.id.passwordField)).setText("secret");
		login.findViewById(R.id.loginButton).performClick();

		MenuDashboard dashboard = Host.next(login, MenuDashboard.class);
		assertEquals("runner", ((TextView) dashboard.findViewById(R.id.nameText)).getText().toString());
		// The dashboard begins a new task, so the login screen is not kept under it
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, dashboard.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

		// A new start logs in by itself with the kept name and password
		RunTrainerActivity again = Host.open(RunTrainerActivity.class);
		// The kept name is filled in before the automatic login moves on to the dashboard.
		assertEquals("runner", ((EditText) again.findViewById(R.id.nameField)).getText().toString());
		Host.next(again, MenuDashboard.class);
	}

	@Test
	public void wrongPasswordShowsTheServersError() {
		RunTrainerActivity login = Host.open(RunTrainerActivity.class);
		((EditText) login.findViewById(R.id.nameField)).setText("runner");
		((EditText) login.findViewById(R.id.passwordField)).setText("wrong");
		login.findViewById(R.id.loginButton).performClick();

		assertEquals(login.getString(R.string.ERROR_002), dialogMessage());
		// No activity was started, so a failed login stays on the login screen.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void loginAndRegisteringTellWhenTheServerIsDown() {
		// From here on, both the login request and the register request are expected to fail with
		// ERROR_010.
		System.setProperty("standin.down", "true");
		RunTrainerActivity login = Host.open(RunTrainerActivity.class);
		((EditText) login.findViewById(R.id.nameField)).setText("runner");
		((EditText) login.findViewById(R.id.passwordField)).setText("secret");
		login.findViewById(R.id.loginButton).performClick();
		assertEquals(login.getString(R.string.ERROR_010), dialogMessage());
		assertEquals(null, shadowOf(login).getNextStartedActivity());

		// The name is made unique with System.nanoTime, so the taken-name error cannot occur and
		// ERROR_010 can only come from the server being down.
		MenuRegister register = Host.open(MenuRegister.class);
		((EditText) register.findViewById(R.id.nameField)).setText("new" + System.nanoTime());
		((EditText) register.findViewById(R.id.emailField)).setText("new@mail.example");
		((EditText) register.findViewById(R.id.passwordField)).setText("secret");
		// Clears the login's dialog, so that dialogMessage waits for the one the register request
		// shows.
		ShadowAlertDialog.reset();
		register.findViewById(R.id.accountButton).performClick();
		assertEquals(register.getString(R.string.ERROR_010), dialogMessage());
	}

	@Test
	public void registeringReturnsToLoginWhichLogsIn() {
		RunTrainerActivity login = Host.open(RunTrainerActivity.class);
		login.findViewById(R.id.registerButton).performClick();
		MenuRegister register = Host.next(login, MenuRegister.class);
		// A name made fresh with nanoTime on every run keeps registration from hitting ERROR_001
		// for a taken name.
		String name = "new" + System.nanoTime();
		((EditText) register.findViewById(R.id.nameField)).setText(name);
		((EditText) register.findViewById(R.id.emailField)).setText(name + "@mail.example");
		((EditText) register.findViewById(R.id.passwordField)).setText("secret");
		register.findViewById(R.id.accountButton).performClick();

		// After registering, the app is expected to return to the login screen, which then logs in
		// with the new account by itself.
		RunTrainerActivity back = Host.next(register, RunTrainerActivity.class);
		MenuDashboard dashboard = Host.next(back, MenuDashboard.class);
		assertEquals(name, ((TextView) dashboard.findViewById(R.id.nameText)).getText().toString());
		// A new account first sets up its profile
		Host.next(dashboard, MenuProfile.class);
	}

	@Test
	public void registeringATakenNameShowsItsError() {
		// runner is already registered, so registering that name again is expected to report
		// ERROR_001.
		MenuRegister register = Host.open(MenuRegister.class);
		((EditText) register.findViewById(R.id.nameField)).setText("runner");
		((EditText) register.findViewById(R.id.emailField)).setText("other@mail.example");
		((EditText) register.findViewById(R.id.passwordField)).setText("secret");
		register.findViewById(R.id.accountButton).performClick();

		assertEquals(register.getString(R.string.ERROR_001), dialogMessage());
	}

	@Test
	public void facebookAccountLogsIn() {
		// Stores the account that the Facebook button is expected to log in with; its name must
		// reach the dashboard, and loginFacebook must be set in the RunTrainer preferences.
		RuntimeEnvironment.getApplication().getSharedPreferences("FacebookStandIn", Context.MODE_PRIVATE).edit()
				.putString("account", "{\"id\":\"1001\",\"name\":\"Fay Runner\",\"first_name\":\"Fay\",\"last_name\":\"Runner\","
						+ "\"gender\":\"female\",\"birthday\":\"04/12/1990\",\"email\":\"fay@mail.example\",\"location\":{\"name\":\"Utrecht, Netherlands\"}}")
				.commit();
		RunTrainerActivity login = Host.open(RunTrainerActivity.class);
		login.findViewById(R.id.facebookButton).performClick();

		MenuDashboard dashboard = Host.next(login, MenuDashboard.class);
		assertEquals("Fay Runner", ((TextView) dashboard.findViewById(R.id.nameText)).getText().toString());
		assertTrue(login.getSharedPreferences("RunTrainer", 0).getBoolean("loginFacebook", false));
	}

	@Test
	public void facebookLoginWithoutAccountIsCancelled() {
		// With no account stored, the Facebook login must not start any screen.
		RunTrainerActivity login = Host.open(RunTrainerActivity.class);
		login.findViewById(R.id.facebookButton).performClick();
		Host.waitFor(() -> true);
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void anonymousUserMustRegisterForAchievementsAndGoesBackToLogin() {
		// Host.anonymous gives a dashboard without an account, whose name reads Anonymous.
		MenuDashboard dashboard = Host.anonymous();
		assertEquals("Anonymous", ((TextView) dashboard.findViewById(R.id.nameText)).getText().toString());

		dashboard.findViewById(R.id.settingsButton).performClick();
		assertEquals(dashboard.getString(R.string.ANON_MSG_FEATURE), dialogMessage());
		// Accepting the dialog's positive button is expected to open registration.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.next(dashboard, MenuRegister.class);

		// Back on the anonymous dashboard is expected to start the login screen rather than just
		// close the dashboard.
		dashboard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent back = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(RunTrainerActivity.class.getName(), back.getComponent().getClassName());
		// A new task, so that the login screen is its root and stays open
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
