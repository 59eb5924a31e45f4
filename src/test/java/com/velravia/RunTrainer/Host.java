package com.velravia.RunTrainer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.facebook.AccessToken;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for the tests and the starts: the server stand-in running, the manifest's
 * permissions granted, GPS on, media files playable, and the music service bound as Android would.
 */
public class Host {
	public static MDService musicService;
	private static final List<ActivityController<?>> screens = new ArrayList<>();
	private static final List<Intent> unclaimed = new ArrayList<>();
	private static double north;
	/** The time the run's clock has been moved on to by the steps below. */
	private static long clock;

	/** A new start of the app: its own statics as a new process has them, and the host's part done. */
	public static void setUp() throws Exception {
		standin.StandInServer.start();
		for (String[] s : new String[][] {{"UserData", "currentData"}, {"CurrentRun", "currentRunObject"},
				{"MusicPlayer", "currentInstance"}, {"MusicPlayer", "mpInterface"}}) {
			Field f = Class.forName("com.velravia.RunTrainer." + s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		CurrentRun.runMade = false;
		north = 0;
		UserData.isAnonymous = false;
		RSSReader.parsedXML = false;
		AccessToken.setCurrentAccessToken(null);

		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.BODY_SENSORS, Manifest.permission.READ_EXTERNAL_STORAGE);
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));

		musicService = Robolectric.setupService(MDService.class);
		Intent bind = new Intent(app, MDService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, MDService.class), musicService.onBind(bind));
	}

	/** Opens a screen as Android would, and keeps it to close when the test ends. */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
		screens.add(controller);
		return controller.setup().get();
	}

	public static <T extends Activity> T open(Class<T> screen) {
		return open(screen, null);
	}

	/** Leaves an open screen as the home key does. */
	public static void stop(Activity screen) {
		controller(screen).pause().stop();
	}

	/** Comes back to a screen that was left. */
	public static void restart(Activity screen) {
		controller(screen).restart().resume();
	}

	private static ActivityController<?> controller(Activity screen) {
		for (ActivityController<?> controller : screens) {
			if (controller.get() == screen) return controller;
		}
		throw new AssertionError(screen + " is not open");
	}

	/** Closes the test's screens and stops the run's timers, as the end of the app's process would. */
	public static void tearDown() throws Exception {
		for (ActivityController<?> controller : screens) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already closed
			}
		}
		screens.clear();
		unclaimed.clear();
		System.clearProperty("standin.down");
		// Some timers run on after their screens close (the run's own among them); with the process
		// gone they would stop, so they are stopped here.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Timer-")) {
				try {
					thread.stop();
				} catch (UnsupportedOperationException e) {
					thread.interrupt();
				}
			}
		}
		Thread.sleep(100);
		for (String name : new String[] {"updateTimer", "wearTimer"}) {
			Field f = MenuTrainingFree.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		Field run = CurrentRun.class.getDeclaredField("currentRunObject");
		run.setAccessible(true);
		run.set(null, null);
	}

	/** A GPS fix so many metres north of the start. */
	public static void fix(double metres, float accuracy) {
		android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(52.0 + metres / 111320.0);
		location.setLongitude(5.0);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(manager).simulateLocation(location);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** From the pre-run screen through the GPS screen, with a fix at the start, to the run screen. */
	public static MenuTrainingFree start(MenuFreeRun preRun) throws InterruptedException {
		preRun.findViewById(R.id.startButton).performClick();
		MenuLoadingGPS gps = Host.next(preRun, MenuLoadingGPS.class);
		fix(0, 5);
		Host.waitFor(() -> ((android.widget.TextView) gps.findViewById(R.id.gpsStatusText)).getText().toString().equals(gps.getString(R.string.GPS_FOUND)));
		gps.findViewById(R.id.startTraining).performClick();
		return Host.next(gps, MenuTrainingFree.class);
	}

	/**
	 * Lets the run's countdown go by, and gives the first fix of the run. Its 3 s pass between two
	 * ticks of the run's timer, so the run counts them, from a tick that has seen the clock as it is.
	 */
	public static MenuTrainingFree countdown(MenuTrainingFree run) throws InterruptedException {
		clock = SystemClock.uptimeMillis();
		step(Duration.ZERO, -1);
		step(Duration.ofSeconds(3), 0);
		return run;
	}

	/**
	 * Lets the run's clock go on a second at a time for so many seconds, running north at the given
	 * metres per second (none: no fixes); the run sees each second and each fix before the next.
	 */
	public static void run(int seconds, double speed) throws InterruptedException {
		for (int s = 0; s < seconds; s++) {
			step(Duration.ofSeconds(1), speed > 0 ? north += speed : -1);
		}
		// The screens' own timers show the last second
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Gives a fix so many metres north (none when negative) and moves the clock on by the given time,
	 * while the run's timer is held between two ticks; then waits until a tick has seen both. The
	 * clock goes to the time the steps add up to: what screens drawing frames moved it on meanwhile
	 * is taken back in. The app reads SystemClock.uptimeMillis as its System.currentTimeMillis.
	 */
	private static void step(Duration time, double metres) throws InterruptedException {
		CurrentRun run = CurrentRun.getCurrentRun();
		CountDownLatch held = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		run.updateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				held.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					// the test is over
				}
			}
		}, 0);
		held.await();
		try {
			if (metres >= 0) fix(metres, 5);
			clock += time.toMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, clock - SystemClock.uptimeMillis())));
		} finally {
			release.countDown();
		}
		for (int tries = 0; run.prevTimeStamp != SystemClock.uptimeMillis()
				|| !(run.runPaused || run.hasToStart || run.runFinished || run.runDistance == run.myLocationOverlay.totalDistance); tries++) {
			if (tries > 15000) throw new AssertionError("the run's timer did not see the clock");
			Thread.sleep(1);
		}
	}

	public static String text(Activity screen, int id) {
		return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
	}

	/** Writes a picture of the screen as it is drawn now to target/NAME.png. */
	public static void picture(Activity screen, String name) throws java.io.IOException {
		android.view.View decor = screen.getWindow().getDecorView();
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		decor.draw(new android.graphics.Canvas(bitmap));
		try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/" + name + ".png");
	}

	/** Makes a member on the server stand-in, as its register form would, and gives the member's id. */
	public static String newMember(String name) throws Exception {
		String reply = post("createAccount.php", "username=" + name + "&password=" + RunTrainerActivity.md5("secret") + "&email=" + name + "%40mail.example");
		return new org.json.JSONObject(reply).getString("userid");
	}

	/** Posts a form to the server stand-in. */
	public static String post(String script, String form) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://www.fitness-service.example/rest/" + script).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes());
		return new String(c.getInputStream().readAllBytes());
	}

	/** Starts the app at its launcher and logs in with this name and password. */
	public static MenuDashboard logIn(String name, String password) {
		RunTrainerActivity login = open(RunTrainerActivity.class);
		((android.widget.EditText) login.findViewById(R.id.nameField)).setText(name);
		((android.widget.EditText) login.findViewById(R.id.passwordField)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
		return next(login, MenuDashboard.class);
	}

	/** Starts the app at its launcher and goes on without an account. */
	public static MenuDashboard anonymous() {
		RunTrainerActivity login = open(RunTrainerActivity.class);
		login.findViewById(R.id.anonymousButton).performClick();
		return next(login, MenuDashboard.class);
	}

	/** Runs the main looper until the condition holds, while background threads do their work. */
	public static void waitFor(BooleanSupplier condition) {
		// Counted in real sleeps: in tests that instrument the app's package the clocks are the test's
		for (int tries = 0; !condition.getAsBoolean(); tries++) {
			if (tries > 750) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the activity to start another screen, and opens that screen as Android would. */
	public static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent[] started = new Intent[1];
		waitFor(() -> {
			for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;) {
				unclaimed.add(i);
			}
			for (Intent i : unclaimed) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
					started[0] = i;
				}
			}
			return unclaimed.remove(started[0]);
		});
		return open(screen, started[0]);
	}
}
