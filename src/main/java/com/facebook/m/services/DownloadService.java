package com.facebook.m.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs one download at a time and drives its DownloadNotification. Each button of the
 * notification reaches it with its own action.
 */
public class DownloadService extends Service {

	private static final String ACTION_STOP = "com.prohd.movies.action.STOP";
	private static final String ACTION_PAUSE = "com.prohd.movies.action.PAUSE";
	private static final String ACTION_RESUME = "com.prohd.movies.action.RESUME";

	public static Intent getIntentStop(Context context) {
		return new Intent(context, DownloadService.class).setAction(ACTION_STOP);
	}

	public static Intent getIntentPause(Context context) {
		return new Intent(context, DownloadService.class).setAction(ACTION_PAUSE);
	}

	public static Intent getIntentResume(Context context) {
		return new Intent(context, DownloadService.class).setAction(ACTION_RESUME);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
