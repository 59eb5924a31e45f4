/*
 * Walks the training centre from the dashboard to a lesson's pre-run screen under Robolectric,
 * with Host.setUp and Host.tearDown around the test. Before opening any screen, it marks one
 * lesson as done in preferences. It then checks the scheme list, the week list of the second
 * scheme and the done and not-done backgrounds of two lessons. Last, it clicks a lesson and checks
 * that the pre-run screen lists that lesson's steps.
 */
package com.velravia.RunTrainer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrainingCentreTest {
	@After
	public void tearDown() throws Exception {
		Host.tearDown();
	}

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void lessonsShowDoneMarksAndOpenThePreRunScreen() {
		MenuDashboard dashboard = Host.logIn("runner", "secret");
		// Done marks are booleans keyed "<scheme> - <week> - <lesson title>". Here week 1's Lesson
		// 02 is marked, which child (0, 1) shows below. commit writes at once, so the week list
		// built later reads the mark.
		dashboard.getSharedPreferences("RunTrainer_Ran_1", 0).edit().putBoolean("0 KM to 5 KM - 1 - Lesson 02", true).commit();
		dashboard.findViewById(R.id.trainingCentreButton).performClick();
		MenuMyCoach coach = Host.next(dashboard, MenuMyCoach.class);
		ListView schemes = coach.getListView();
		assertEquals(5, schemes.getAdapter().getCount());
		assertEquals("0 KM to 5 KM", schemes.getAdapter().getItem(1));
		// Row 1 is the "0 KM to 5 KM" scheme, as asserted just above.
		shadowOf(schemes).performItemClick(1);

		MenuMyCoachSchema schema = Host.next(coach, MenuMyCoachSchema.class);
		assertEquals("0 KM to 5 KM", ((TextView) schema.findViewById(R.id.freeRunText)).getText().toString());
		// Runs everything queued on the main looper for one second of fake time before the week
		// adapter is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ExpandableListAdapter weeks = schema.getExpandableListAdapter();
		assertEquals(10, weeks.getGroupCount());
		// One group per week, so group 9 is week 10, with three lessons.
		assertEquals(3, weeks.getChildrenCount(9));
		View done = weeks.getChildView(0, 1, false, null, schema.getExpandableListView());
		View notDone = weeks.getChildView(0, 2, false, null, schema.getExpandableListView());
		assertEquals("Lesson 02", ((TextView) done.findViewById(R.id.titleText)).getText().toString());
		// getCreatedFromResId gives the drawable the background was inflated from: completed for
		// the lesson marked in preferences, incompleted for the next one.
		assertEquals(R.drawable.completed, shadowOf(done.findViewById(R.id.cellFrame).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.incompleted, shadowOf(notDone.findViewById(R.id.cellFrame).getBackground()).getCreatedFromResId());

		// Week 2, lesson 05
		schema.onChildClick(schema.getExpandableListView(), null, 1, 1, 1);
		// Lessons are numbered across the weeks, so group 1, child 1 is Lesson 05, which is index
		// 4 of run0to5.trainingList below.
		assertEquals("0 KM to 5 KM - Week 2 - Lesson 05", CurrentRun.runType);
		MenuFreeRun preRun = Host.next(schema, MenuFreeRun.class);
		// The pre-run screen sets its list adapter later, so the test waits for it before counting
		// rows.
		Host.waitFor(() -> preRun.getListAdapter() != null);
		RunXMLData.Training lesson = RunXMLData.run0to5.trainingList.get(4);
		// One row per step of the chosen lesson.
		assertEquals(lesson.stepList.size(), preRun.getListAdapter().getCount());
		assertEquals("Warm up", preRun.getListAdapter().getItem(0));
		assertEquals("0 KM to 5 KM - Week 2 - Lesson 05", ((TextView) preRun.findViewById(R.id.titleText)).getText().toString());
	}
}
