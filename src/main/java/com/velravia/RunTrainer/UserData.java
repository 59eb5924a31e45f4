package com.velravia.RunTrainer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * The data of the user that is logged in: the screen name in the preferences "RunTrainer_" + id,
 * and the runs, each in its own file "RunTrainer_" + id + "_run" + number.
 */
public class UserData {
	public static boolean isAnonymous;
	private static UserData currentData;

	public String userID;
	public String screenName;
	public ArrayList<RunObject> runObjects = new ArrayList<RunObject>();
	private Context context;

	private UserData(Context ctx, String id) {
		context = ctx;
		userID = id;
		SharedPreferences pref = ctx.getSharedPreferences("RunTrainer_" + id, Context.MODE_PRIVATE);
		screenName = pref.getString("screenName", null);
		for (int i = 0; i < pref.getInt("runAmount", 0); i++) {
			runObjects.add(new RunObject(ctx, i, "RunTrainer_" + id + "_run"));
		}
	}

	// Loads the data of this user unless it is the one already loaded
	public static UserData getUserData(Context ctx, String id) {
		if (currentData == null || !currentData.userID.equals(id)) {
			currentData = new UserData(ctx.getApplicationContext(), id);
		}
		return currentData;
	}

	public static UserData getUserData() {
		return currentData;
	}

	public void saveUserData(Context ctx, String id) {
		SharedPreferences.Editor editor = ctx.getSharedPreferences("RunTrainer_" + id, Context.MODE_PRIVATE).edit();
		editor.putString("screenName", screenName);
		editor.putInt("runAmount", runObjects.size());
		editor.commit();
		for (int i = 0; i < runObjects.size(); i++) {
			runObjects.get(i).saveRunObject(ctx, i, "RunTrainer_" + id + "_run");
		}
	}

	// Fills in the calories of runs that have none
	public void updateUserData() {
		for (RunObject run : runObjects) {
			run.fixCalories(context);
		}
	}
}
