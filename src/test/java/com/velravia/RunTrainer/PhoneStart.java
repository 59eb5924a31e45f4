package com.velravia.RunTrainer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * Starts the phone app at its launcher, RunTrainerActivity, and writes target/phone-start.png.
 * Run it with: mvn -q test -Dtest=PhoneStart (it is left out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {
	@Test
	public void start() throws Exception {
		Host.setUp();
		RunTrainerActivity login = Host.open(RunTrainerActivity.class);
		// The splash screen fades after three seconds
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Host.picture(login, "phone-start");
		Host.tearDown();
	}
}
