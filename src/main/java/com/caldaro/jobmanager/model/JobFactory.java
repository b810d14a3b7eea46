/*
 * Maps a job type string to its model class, screen class and adapter view type; only "Zoned", in
 * any letter case, picks the zoned variants, and null or any other text picks the single-job ones.
 */
package com.caldaro.jobmanager.model;

import androidx.appcompat.app.AppCompatActivity;

import com.caldaro.jobmanager.activity.SingleJobActivity;
import com.caldaro.jobmanager.activity.ZonedJobActivity;

public class JobFactory {
	private static final String ZONED_JOB = "Zoned";
	private static final int JOB_TYPE_COUNT = 2;

	public static Class<? extends Job> getJobClass(String jobType) {
		if (jobType != null && jobType.equalsIgnoreCase(ZONED_JOB)) {
			return ZonedJob.class;
		}
		return Job.class;
	}

	public static Class<? extends AppCompatActivity> getJobActivity(String jobType) {
		if (jobType != null && jobType.equalsIgnoreCase(ZONED_JOB)) {
			return ZonedJobActivity.class;
		}
		return SingleJobActivity.class;
	}

	/**
	 * Gives 1 for zoned and 0 otherwise, the two view types counted by getJobTypeCount.
	 */
	public static int getJobTypeForJobAdapter(String jobType) {
		if (jobType != null && jobType.equalsIgnoreCase(ZONED_JOB)) {
			return 1;
		}
		return 0;
	}

	public static int getJobTypeCount() {
		return JOB_TYPE_COUNT;
	}
}
