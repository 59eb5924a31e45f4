package com.velravia.RunTrainer;

import java.util.ArrayList;

/**
 * The training schemes, loaded once by RunTrainer from RunXMLData.xml.
 */
public class RunXMLData {
	public static Scheme demo, run0to5, run5to10, run10to15, run15to20;

	public static class Scheme {
		public String trainingName;
		public ArrayList<Training> trainingList = new ArrayList<Training>();

		// Number of lessons in the weeks before the given week (weeks count from 1)
		public int getNrOfTrainingBefore(int week) {
			int count = 0;
			for (Training t : trainingList) {
				if (t.schemeWeek < week) count++;
			}
			return count;
		}

		public int getNrOfTraining(int week) {
			int count = 0;
			for (Training t : trainingList) {
				if (t.schemeWeek == week) count++;
			}
			return count;
		}

		public int nrOfWeeks() {
			int weeks = 0;
			for (Training t : trainingList) {
				weeks = Math.max(weeks, t.schemeWeek);
			}
			return weeks;
		}
	}

	public static class Training {
		public String schemeName;
		public int schemeWeek;
		public int schemeTime; // minutes, the sum of the step times
		public ArrayList<Step> stepList = new ArrayList<Step>();
		String trainingName;

		public String getID() {
			return trainingName + " - " + schemeWeek + " - " + schemeName;
		}
	}

	public static class Step {
		public String stepName;
		public int stepTime; // minutes
	}
}
