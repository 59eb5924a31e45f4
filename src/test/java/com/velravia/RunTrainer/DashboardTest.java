/*
 * Robolectric tests of the dashboard, the achievements and the run log, mostly for new members
 * created through Host. completeLessons marks lessons as run by writing each Training's getID key
 * as true into the member's RunTrainer_Ran_ preferences. A later login is expected to upload those
 * lessons and to earn the matching achievements. Host.post can also grant achievements directly
 * through the server's PHP endpoints. The log test reads the runs of the existing runner account.
 */
package com.velravia.RunTrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velravia.library.SnapScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	@After
	public void tearDown() throws Exception {
		Host.tearDown();
	}

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		// Loads the RunXMLData schemes before completeLessons reads run0to5 and run5to10.
		new RunTrainer();
	}

	/**
	 * Lesson numbers count from 1 across the whole scheme, not per week: lesson 4 is trainingList
	 * index 3, whatever week holds it.
	 */
	private static void completeLessons(String userId, RunXMLData.Scheme scheme, int... lessons) {
		SharedPreferences.Editor ran = RuntimeEnvironment.getApplication().getSharedPreferences("RunTrainer_Ran_" + userId, 0).edit();
		for (int lesson : lessons) {
			ran.putBoolean(scheme.trainingList.get(lesson - 1).getID(), true);
		}
		ran.commit();
	}

	@Test
	public void dashboardShowsAvatarNameNewsAndNewlyEarnedAchievements() throws Exception {
		String name = "dash" + System.nanoTime();
		// Lessons 1 to 3 of the 0 to 5 km scheme are expected to make up its first week, earning
		// training_completed and training_week_completed.
		completeLessons(Host.newMember(name), RunXMLData.run0to5, 1, 2, 3);

		MenuDashboard dashboard = Host.logIn(name, "secret");
		assertEquals(name, Host.text(dashboard, R.id.nameText));
		// The news arrives from a background fetch, so the test waits for a title before comparing
		// it.
		Host.waitFor(() -> Host.text(dashboard, R.id.rssTitle).length() > 0);
		assertEquals("Winter running", Host.text(dashboard, R.id.rssTitle));
		assertEquals("Dress in layers and warm up indoors before your run.", Host.text(dashboard, R.id.rssMsg));
		Host.waitFor(() -> dashboard.findViewById(R.id.layoutAvatar).getVisibility() == View.VISIBLE);
		assertNotNull(((ImageView) dashboard.findViewById(R.id.avatar)).getDrawable());

		// The lessons of week 1 were uploaded over https and came back as newly earned
		MenuAchievementsDetail detail = Host.next(dashboard, MenuAchievementsDetail.class);
		// The detail screen pages through the newly earned badges; 1 / 2 means the first of these
		// two.
		assertEquals("[\"training_completed\",\"training_week_completed\"]", MenuAchievementsDetail.achievementArray.toString());
		assertEquals("1 / 2", Host.text(detail, R.id.achievementCount));
	}

	@Test
	public void trainingAchievementsFollowTheCompletedLessons() throws Exception {
		String name = "rules" + System.nanoTime();
		String id = Host.newMember(name);
		// Marks lessons 1 to 30 of run0to5, which the test expects to earn training_schedule_half
		// and training_schedule_completed_5.
		int[] all = new int[30];
		for (int i = 0; i < 30; i++) all[i] = i + 1;
		completeLessons(id, RunXMLData.run0to5, all);
		// Lessons 1, 2 and 4 of the next scheme make no week
		completeLessons(id, RunXMLData.run5to10, 1, 2, 4);

		Host.next(Host.logIn(name, "secret"), MenuAchievementsDetail.class);
		// Three lessons of run5to10 that don't fill a week add no further achievement to the four
		// that the first scheme earns.
		assertEquals("[\"training_completed\",\"training_week_completed\",\"training_schedule_half\",\"training_schedule_completed_5\"]",
				MenuAchievementsDetail.achievementArray.toString());
	}

	@Test
	public void achievementsShowTheServersBadgesPageAndShare() throws Exception {
		String name = "badges" + System.nanoTime();
		String id = Host.newMember(name);
		// Earned in another order than the screen lists them in (training, time, distance, social)
		Host.post("updateAchievement.php", "userid=" + id + "&achievements=[\"distance_50km\",\"distance_100km\"]");
		Host.post("updateAchievement.php", "userid=" + id + "&achievements=[\"time_2_5hour\"]");
		MenuDashboard dashboard = Host.logIn(name, "secret");
		dashboard.findViewById(R.id.settingsButton).performClick();
		MenuAchievements achievements = Host.next(dashboard, MenuAchievements.class);

		// Earned badges sit at their slot and open the detail, the others don't
		LinearLayout time = (LinearLayout) achievements.findViewById(R.id.scrollLayoutTime);
		// The time row has five badge slots; time_2_5hour is expected in the first one, the only
		// slot of the two checked that has a click listener.
		assertEquals(5, time.getChildCount());
		assertTrue(time.getChildAt(0).findViewById(R.id.achievementImage).hasOnClickListeners());
		assertTrue(!time.getChildAt(1).findViewById(R.id.achievementImage).hasOnClickListeners());
		assertEquals(7, ((LinearLayout) achievements.findViewById(R.id.scrollLayoutTraining)).getChildCount());
		LinearLayout distance = (LinearLayout) achievements.findViewById(R.id.scrollLayoutDistance);
		// Tapping the second distance slot, 50 km, opens the detail screen on that badge.
		distance.getChildAt(1).findViewById(R.id.achievementImage).performClick();

		// The tapped badge opens, shows and shares itself
		MenuAchievementsDetail detail = Host.next(achievements, MenuAchievementsDetail.class);
		SnapScrollView pager = (SnapScrollView) ((RelativeLayout) detail.findViewById(R.id.scrollViewRun)).getChildAt(0);
		ViewGroup pages = (ViewGroup) pager.getChildAt(0);
		// The detail pages hold all three earned badges in the screen's order, the time badge
		// first and then 50 KM and 100 KM, so 50 KM is page 2 of 3.
		assertEquals("2 / 3", Host.text(detail, R.id.achievementCount));
		assertEquals("50 KM", ((TextView) pages.getChildAt(pager.activeItem).findViewById(R.id.textTitle)).getText().toString());
		// Sharing to Twitter starts a text intent and is expected to record social_share_twitter
		// for the user, which the waitFor below polls for through getUserAchievements.php.
		pages.getChildAt(1).findViewById(R.id.achievementTwitter).performClick();
		Intent text = shadowOf(detail).getNextStartedActivity();
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).startsWith(name + " has unlocked the achievement '50 KM'"));
		Host.waitFor(() -> {
			try {
				return Host.post("getUserAchievements.php", "userid=" + id).contains("social_share_twitter");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		// A direct page change also updates the counter, because scrollToPage notifies the
		// listener.
		pager.scrollToPage(2);
		assertEquals("3 / 3", Host.text(detail, R.id.achievementCount));
		pages.getChildAt(2).findViewById(R.id.achievementFacebook).performClick();
		Intent facebook = shadowOf(detail).getNextStartedActivity();
		// The Facebook button shares through a plain ACTION_SEND intent with the badge name in the
		// text.
		assertEquals(Intent.ACTION_SEND, facebook.getAction());
		assertTrue(facebook.getStringExtra(Intent.EXTRA_TEXT).contains("'100 KM'"));
	}

	@Test
	public void logShowsTheMembersSessionsWithTotals() {
		// runner's log is expected to hold two runs: a Free Run and week 1, lesson 1 of the 0 to 5
		// km scheme.
		MenuDashboard dashboard = Host.logIn("runner", "secret");
		dashboard.findViewById(R.id.statisticsButton).performClick();
		MenuMyLog log = Host.next(dashboard, MenuMyLog.class);

		Host.waitFor(() -> ((ListView) log.findViewById(android.R.id.list)).getAdapter() != null);
		ListView list = (ListView) log.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Free Run", ((RunObject) list.getAdapter().getItem(0)).runType);
		// The totals are read only after two seconds of main-looper time. 1:10:00 and 11.00 km are
		// the sums over both runs, and 11 km in 70 minutes gives 11 / (70 / 60) ≈ 9.4 km/h.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertEquals("1:10:00", Host.text(log, R.id.tijdText));
		assertEquals("11.00 km", Host.text(log, R.id.afstandText));
		assertEquals("9.4 km/h", Host.text(log, R.id.snelheidText));

		shadowOf(list).performItemClick(1);
		MenuMyLogRun run = Host.next(log, MenuMyLogRun.class);
		assertEquals("0 KM to 5 KM - Week 1 - Lesson 01", Host.text(run, R.id.typeText));
		assertEquals("0:40:00", Host.text(run, R.id.timeText));
		// This 40-minute run covered 6 km, which leaves 5 km in 30 minutes for the free run.
		assertEquals("6.00 km", Host.text(run, R.id.distanceText));
		// A run opened from the log has no save button, because justFinished is not set.
		assertEquals(View.GONE, run.findViewById(R.id.saveButton).getVisibility());

		// With the server down the log still opens, with the runs kept on the phone: none here
		System.setProperty("standin.down", "true");
		MenuMyLog offline = Host.open(MenuMyLog.class);
		Host.waitFor(() -> offline.getListAdapter() != null);
		assertEquals(0, offline.getListAdapter().getCount());
	}
}
