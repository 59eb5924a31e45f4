package com.velravia.RunTrainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the watch screen at its launcher, RuntrainerWear, on a round watch, and writes
 * target/watch-start.png. Run it with: mvn -q test -Dtest=WatchStart (it is left out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w240dp-h240dp-round-watch-hdpi")
public class WatchStart {
	@Test
	public void start() throws Exception {
		Host.setUp();
		RuntrainerWear watch = Host.open(RuntrainerWear.class);
		Host.waitFor(() -> true);
		Host.picture(watch, "watch-start");
		Host.tearDown();
	}
}
