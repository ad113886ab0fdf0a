/*
 * Turns intents into actions on a single OkDownload task, and turns the task's listener callbacks
 * into DownloadNotification updates. A START intent is accepted only while no task exists: it
 * builds the notification, moves the service to the foreground and enqueues the task into the
 * files directory. PAUSE, RESUME and STOP act only while a task exists. Every end of a task goes
 * through end. For a pause, end shows the paused state and keeps the task; otherwise it detaches
 * the notification, reports the outcome, clears the task and stops the service.
 */
package com.facebook.m.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ServiceCompat;

import com.facebook.ads.model.FilePlayer;
import com.facebook.m.utils.DownloadNotification;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;

/**
 * Runs one download at a time and drives its DownloadNotification. Each button of the
 * notification reaches it with its own action.
 */
public class DownloadService extends Service {

	private static final String ACTION_START = "com.prohd.movies.action.START";
	private static final String ACTION_STOP = "com.prohd.movies.action.STOP";
	private static final String ACTION_PAUSE = "com.prohd.movies.action.PAUSE";
	private static final String ACTION_RESUME = "com.prohd.movies.action.RESUME";
	/**
	 * Key for the serialized FilePlayer that a START intent carries.
	 */
	private static final String EXTRA_FILE_PLAYER = "EXTRA_FILE_PLAYER";

	/**
	 * Non-null from START until end clears it; onStartCommand uses this to tell whether a download
	 * exists, so a second START while one runs is ignored.
	 */
	private DownloadTask task = null;
	private DownloadNotification downloadNotification = null;
	/**
	 * Shared with the listener: fetchProgress feeds it byte counts, progress hands it to the
	 * notification, and taskStart resets it so a resumed task measures its speed anew.
	 */
	private final SpeedCalculator speedCalculator = new SpeedCalculator();
	// Pausing cancels the task and keeps its breakpoint: its CANCELED end then means paused.
	private boolean paused = false;

	public static Intent getIntentStart(Context context, FilePlayer filePlayer) {
		return new Intent(context, DownloadService.class).setAction(ACTION_START).putExtra(EXTRA_FILE_PLAYER, filePlayer);
	}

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
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (task == null) {
			if (ACTION_START.equals(intent.getAction())) {
				FilePlayer filePlayer = (FilePlayer) intent.getSerializableExtra(EXTRA_FILE_PLAYER);
				downloadNotification = new DownloadNotification(this, filePlayer);
				// Posts the builder's notification under the downloading id; the detach in end
				// later leaves this same notification in place.
				startForeground(DownloadNotification.NOTIFICATION_DOWNLOADING_ID, downloadNotification.getBuilder().build());
				// The file goes under getFilesDir(); the tests find it there under the URL's last
				// path segment, e.g. movie.mp4.
				task = new DownloadTask.Builder(filePlayer.getUrl(), getFilesDir()).build();
				task.enqueue(downloadListener);
			}
		} else if (ACTION_PAUSE.equals(intent.getAction())) {
			// paused is set before cancel, so end reads the CANCELED end that this cancel brings
			// as a pause rather than a stop.
			paused = true;
			task.cancel();
		} else if (ACTION_RESUME.equals(intent.getAction())) {
			paused = false;
			// Enqueues the same task, whose kept breakpoint lets the download continue after the
			// bytes already written.
			task.enqueue(downloadListener);
		} else if (ACTION_STOP.equals(intent.getAction())) {
			// While paused, the task already ended with CANCELED, so end is called directly;
			// paused is cleared first so end takes the canceled branch.
			if (paused) {
				paused = false;
				end(EndCause.CANCELED, null);
			} else {
				// Cancelling a running task brings a CANCELED taskEnd while paused is false, which
				// end treats as a stop.
				task.cancel();
			}
		}
		// The system will not restart the service after killing it, so every intent seen here is
		// one sent by the app.
		return START_NOT_STICKY;
	}

	private void end(EndCause cause, @Nullable Exception realCause) {
		// A cancel that came from PAUSE: the notification shows the paused state, and the task,
		// the file and the foreground state stay for RESUME or STOP.
		if (cause == EndCause.CANCELED && paused) {
			downloadNotification.pause();
			return;
		}
		// The downloading notification stays to show how the download ended, unless canceled.
		ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
		if (cause == EndCause.COMPLETED) {
			downloadNotification.completed();
		} else if (cause == EndCause.CANCELED) {
			// Only a canceled download loses its partial file; the error branch leaves the file as
			// it is.
			task.getFile().delete();
			downloadNotification.canceled();
		} else {
			downloadNotification.error(realCause);
		}
		// Cleared before stopSelf, so a START that arrives before the service is destroyed begins
		// a new download.
		task = null;
		stopSelf();
	}

	private final DownloadListener1 downloadListener = new DownloadListener1() {
		@Override
		public void taskStart(@NonNull DownloadTask task, @NonNull Listener1Assist.Listener1Model model) {
			speedCalculator.reset();
			downloadNotification.started();
		}

		@Override
		public void retry(@NonNull DownloadTask task, @NonNull ResumeFailedCause cause) {
			downloadNotification.retry();
		}

		@Override
		public void connected(@NonNull DownloadTask task, int blockCount, long currentOffset, long totalLength) {
			downloadNotification.connected();
		}

		@Override
		public void fetchProgress(@NonNull DownloadTask task, int blockIndex, long increaseBytes) {
			speedCalculator.downloading(increaseBytes);
			// DownloadListener1 sums the bytes and reports them through progress below;
			// speedCalculator is fed first, so that report includes the new bytes.
			super.fetchProgress(task, blockIndex, increaseBytes);
		}

		@Override
		public void progress(@NonNull DownloadTask task, long currentOffset, long totalLength) {
			downloadNotification.progress(currentOffset, totalLength, speedCalculator);
		}

		@Override
		public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull Listener1Assist.Listener1Model model) {
			end(cause, realCause);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}
}
