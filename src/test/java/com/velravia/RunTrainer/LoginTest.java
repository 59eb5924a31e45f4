package com.velravia.RunTrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void memberLogsInToTheDashboard() {
		RunTrainerActivity login = Robolectric.buildActivity(RunTrainerActivity.class).setup().get();
		((EditText) login.findViewById(R.id.nameField)).setText("runner");
		((EditText) login.findViewById(R.id.passwordField)).setText("secret");
		login.findViewById(R.id.loginButton).performClick();

		MenuDashboard dashboard = Host.next(login, MenuDashboard.class);
		Host.waitFor(() -> ((TextView) dashboard.findViewById(R.id.nameText)).getText().length() > 0);
		assertEquals("runner", ((TextView) dashboard.findViewById(R.id.nameText)).getText().toString());
		assertTrue(!UserData.isAnonymous);
	}
}
