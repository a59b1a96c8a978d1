package com.elvano.sun1;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the game's open activities, so that leaving the game finishes all of them.
 */
public class AcManager {
	private static AcManager instance = null;
	private final List<Activity> activities = new ArrayList<Activity>();

	public static AcManager getInstance() {
		if (instance == null)
			instance = new AcManager();
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public void doExit() {
		for (Activity activity : new ArrayList<Activity>(activities))
			activity.finish();
		activities.clear();
	}
}
